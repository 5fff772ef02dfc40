/*
 * Checks that the expiring cache keeps values in the database with an expiry time, so a new cache
 * over the same database still finds them. Expired and removed entries must come back as null.
 */
package cn.brivovia.gamemanager.memcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cn.brivovia.gamemanager.database.BrivoViaDbHelper;
import cn.brivovia.gamemanager.database.DatabaseManager;

/** The page cache (JS setCacheString/getCacheString, XHR cacheTime): values live in brivovia.db until they expire. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExpiringCacheTest {

    private static DatabaseManager db() {
        Application app = RuntimeEnvironment.getApplication();
        return new DatabaseManager(new BrivoViaDbHelper(app));
    }

    @Test
    public void valueOutlivesTheMemoryCacheUntilRemoved() {
        DatabaseManager db = db();
        new ExpiringCache(db, 204800).put("tpl/conf.json", "{\"a\":1}", 600);

        // A second instance over the same database stands for a restarted app.
        ExpiringCache restarted = new ExpiringCache(db, 204800);
        assertEquals("{\"a\":1}", restarted.get("tpl/conf.json"));
        restarted.remove("tpl/conf.json");
        assertNull(new ExpiringCache(db, 204800).get("tpl/conf.json"));
    }

    @Test
    public void expiredValuesAreNotReturned() {
        DatabaseManager db = db();
        // Stored directly with an expiry five seconds in the past, counted in epoch seconds.
        db.putCache("stored", "old", System.currentTimeMillis() / 1000 - 5);
        ExpiringCache cache = new ExpiringCache(db, 204800);
        assertNull(cache.get("stored"));

        // A negative lifetime must make the value expire at once, for this instance and for a
        // fresh one reading the database.
        cache.put("kept", "v", -1);
        assertNull(cache.get("kept"));
        assertNull(new ExpiringCache(db, 204800).get("kept"));
    }
}
