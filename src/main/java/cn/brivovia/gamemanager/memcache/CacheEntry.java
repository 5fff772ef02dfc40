package cn.brivovia.gamemanager.memcache;

/**
 * One cached value and the time it expires, in seconds since the epoch.
 */
public class CacheEntry {

    public final String value;
    public final long expires;

    public CacheEntry(String value, long expires) {
        this.value = value;
        this.expires = expires;
    }

    /**
     * Live through the second equal to expires; expired only once the current second is past it.
     */
    public boolean isExpired() {
        return expires < System.currentTimeMillis() / 1000;
    }
}
