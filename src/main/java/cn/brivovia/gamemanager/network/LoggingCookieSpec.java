/*
 * Browser-compatible cookie spec used by the shared client's "easy" policy: parsing and matching
 * come from BrowserCompatSpec, while validate is overridden to write the cookie domain and request
 * host to the verbose log.
 */
package cn.brivovia.gamemanager.network;

import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.impl.cookie.BrowserCompatSpec;

import cn.brivovia.gamemanager.log.Logger;

class LoggingCookieSpec extends BrowserCompatSpec {
    final EasyCookieSpecFactory factory;

    LoggingCookieSpec(EasyCookieSpecFactory easyCookieSpecFactory) {
        this.factory = easyCookieSpecFactory;
    }


    // Only logs the cookie; no cookie is rejected.
    @Override
    public void validate(Cookie cookie, CookieOrigin cookieOrigin) {
        String msg = "BrowserCompatSpec validate cookie.getDomain: " + cookie.getDomain() + " origin.getHost: " + cookieOrigin.getHost();
        Logger.verbose(msg);
    }
}
