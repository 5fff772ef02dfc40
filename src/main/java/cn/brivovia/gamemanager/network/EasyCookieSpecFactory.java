/*
 * Cookie spec factory that ignores the given parameters and returns a new LoggingCookieSpec bound
 * to itself on each call.
 */
package cn.brivovia.gamemanager.network;

import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecFactory;
import org.apache.http.params.HttpParams;

final class EasyCookieSpecFactory implements CookieSpecFactory {
    public CookieSpec newInstance(HttpParams httpParams) {
        return new LoggingCookieSpec(this);
    }
}
