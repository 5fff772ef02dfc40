/*
 * Stores string values under string keys in the cache table, each with an expiry stamp compared
 * against epoch seconds. Writes use INSERT OR REPLACE, so a row that conflicts on a unique column
 * is overwritten. getCache deletes an entry it finds expired and returns null for it, while
 * removeExpired clears all stale rows in one statement. Keys and values are passed through
 * FileUtil.escapeSql and spliced into SQL text; errors are printed and swallowed.
 */
package cn.brivovia.gamemanager.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.brivovia.gamemanager.memcache.CacheEntry;
import cn.brivovia.gamemanager.util.FileUtil;

public class CacheDao extends BaseDao {
    
    public CacheDao(SQLiteOpenHelper helper) {
        super(helper);
    }

    /**
     * expires is appended unquoted as a number and later compared with the current time in
     * seconds, so callers pass an epoch-seconds value, e.g. now plus 3600 for one hour.
     */
    public void putCache(String key, String value, long expires) {
        try {
            SQLiteDatabase db = getWritableDb();
            key = FileUtil.escapeSql(key);
            value = FileUtil.escapeSql(value);
            StringBuilder sb = FileUtil.obtainStringBuilder();
            sb.append("INSERT OR REPLACE INTO cache (key, value, expire_time) VALUES ").append("('").append(key)
            .append("', '").append(value).append("', ").append(expires).append(')');
            db.execSQL(sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void removeCache(String key) {
        try {
            SQLiteDatabase db = getWritableDb();
            String sql = "DELETE FROM cache WHERE key='" + FileUtil.escapeSql(key) + "'";
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns null when the key is absent, when the entry has expired (its row is then deleted),
     * or when any step fails. Example: an expire_time of 1000 read at second 1001 is deleted, but
     * read at second 1000 it is still returned, because the test is strictly less-than.
     */
    public CacheEntry getCache(String key) {
        CacheEntry entry = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getWritableDb();
            key = FileUtil.escapeSql(key);
            String sql = "SELECT value, expire_time FROM cache WHERE key='" + FileUtil.escapeSql(key) + "'";
            cursor = db.rawQuery(sql, null);
            if (cursor.moveToFirst() && !cursor.isAfterLast()) {
                String value = cursor.getString(0);
                long expires = cursor.getLong(1);
                // expire_time is in seconds; stale entries are dropped on read
                if (expires < System.currentTimeMillis()/1000) {
                    sql = "DELETE FROM cache WHERE key='" + FileUtil.escapeSql(key) + "'";
                    db.execSQL(sql);
                } else {
                    entry = new CacheEntry(value, expires);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return entry;
    }
    
    /**
     * Uses the same strict less-than rule as getCache, so rows expiring exactly at the current
     * second are kept.
     */
    public void removeExpired() {
        try {
            SQLiteDatabase db = getWritableDb();
            String sql = "DELETE FROM cache WHERE expire_time<" + System.currentTimeMillis()/1000;
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
