package cn.brivovia.gamemanager.memcache;

import android.support.v4.util.LruCache;

import cn.brivovia.gamemanager.database.DatabaseManager;

/**
 * Key/value strings that expire after a given number of seconds. Values are kept in brivovia.db
 * and, up to maxChars characters in all, in memory; the least recently used leave memory first.
 */
public class ExpiringCache {

    private final DatabaseManager db;
    private final LruCache<String, CacheEntry> memory;

    public ExpiringCache(DatabaseManager db, int maxChars) {
        this.db = db;
        this.memory = new LruCache<String, CacheEntry>(maxChars) {
            @Override
            protected int sizeOf(String key, CacheEntry entry) {
                // Size counts key and value characters, so maxChars bounds both; e.g. key "ab"
                // with value "xyz" costs 5.
                return entry.value.length() + key.length();
            }
        };
    }

    public void put(String key, String value, int seconds) {
        // Expiry is whole seconds; e.g. a put at second 1000 with seconds 60 expires after second
        // 1060.
        CacheEntry entry = new CacheEntry(value, System.currentTimeMillis() / 1000 + seconds);
        memory.put(key, entry);
        db.putCache(key, value, entry.expires);
    }

    /**
     * The value, or null when there is none or it has expired.
     */
    public String get(String key) {
        CacheEntry entry = memory.get(key);
        if (entry == null) {
            // A memory miss falls back to the database and keeps what it finds in memory for the
            // next get.
            entry = db.getCache(key);
            if (entry != null) {
                memory.put(key, entry);
            }
        }
        if (entry == null) {
            return null;
        }
        if (entry.isExpired()) {
            // An expired entry leaves both memory and the database, so later gets miss without
            // reading it again.
            remove(key);
            return null;
        }
        return entry.value;
    }

    public void remove(String key) {
        memory.remove(key);
        db.removeCache(key);
    }
}
