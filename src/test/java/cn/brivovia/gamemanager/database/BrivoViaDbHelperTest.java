/*
 * Checks the SQLite helper for brivovia.db. A fresh database opens at version 9, and a download
 * row written through DatabaseManager reads back with all its fields. The second test creates a
 * version 3 database by hand, then opens it with the helper so the upgrade steps run. It checks
 * that the row moved to download_list_new2 and that its APK moved from the cache apks folder to
 * files/Download/apks. A plain Application stands in for the app's own, so no startup runs.
 */
package cn.brivovia.gamemanager.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cn.brivovia.gamemanager.model.DownloadTask;

/** brivovia.db is created at version 9, and a version 3 database is carried over to it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BrivoViaDbHelperTest {

    @Test
    public void newDatabaseIsVersion9AndKeepsDownloadRows() {
        // This is the plain Application from @Config, so the database is the only state involved.
        Application context = RuntimeEnvironment.getApplication();
        DatabaseManager db = new DatabaseManager(new BrivoViaDbHelper(context));
        // Fetching the writable database creates it, so the version is read only after creation.
        assertEquals(9, db.getWritableDb().getVersion());

        // The last constructor argument, 9, comes back as the row's id. The arguments 0L and 1000L
        // are the downloaded and total byte counts, later overwritten.
        db.addDownload(new DownloadTask(5, "com.example.game", "Example", "1.0", 3, "http://host/game.apk",
                "/sdcard/game.apk", "http://host/icon.png", "/sdcard/icon.png", "sig", 0L, 1000L, 0, 1, "rpg", 0, null, 9));
        // Progress is addressed by game id and package name; it sets 400 of 1000 bytes, in state
        // 2.
        db.updateDownloadProgress(5, "com.example.game", 400, 1000, 2);
        List rows = db.getDownloads();
        assertEquals(1, rows.size());
        DownloadTask row = (DownloadTask) rows.get(0);
        assertEquals("Example", row.appName);
        assertEquals("http://host/game.apk", row.downloadUrl);
        assertEquals("/sdcard/game.apk", row.apkPath);
        assertEquals(400, row.downloadedBytes);
        assertEquals(1000, row.fileLength);
        assertEquals(2, row.state);
        assertEquals(9, row.id);
    }

    @Test
    public void version3DatabaseMovesItsDownloadsToTheNewTableAndFolder() throws Exception {
        // Writes the old database and the APK where a device would keep them, then upgrades.
        final Application app = RuntimeEnvironment.getApplication();
        // the device's layout of app storage: <ext>/Android/data/<package>/cache
        final File cacheDir = new File(app.getExternalFilesDir(null), "Android/data/" + app.getPackageName() + "/cache");
        // The wrapper hands out this fixed cache directory, so both the setup and the upgrade see
        // the device-style path.
        Context context = new ContextWrapper(app) {
            public File getExternalCacheDir() {
                return cacheDir;
            }
        };
        // The old layout kept APKs in the apks folder under the external cache directory.
        File apks = new File(context.getExternalCacheDir(), "apks");
        apks.mkdirs();
        File apk = new File(apks, "game.apk");
        // An empty file is enough, since only the move is checked.
        new FileOutputStream(apk).close();

        // The database is opened at the helper's own path, so the helper finds it as an existing
        // database.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(BrivoViaDbHelper.DB_NAME), null);
        // The version 3 table has no id column; the key is (game_id, pkg_name).
        old.execSQL("CREATE TABLE download_list_new (game_id int, pkg_name text, app_name text, version_name text, version_code int, app_url text, app_dest_path text, app_icon_url text, app_icon_dest_path text, signature text, downloaded_bytes int DEFAULT 0, file_length int DEFAULT 0, state int DEFAULT 0, "
                + " timestamp DATETIME DEFAULT (datetime('now', 'localtime')), game_type tinyint, category text, primary key (game_id, pkg_name))");
        // The APK path is bound as a parameter, not spliced into the SQL text.
        old.execSQL("INSERT INTO download_list_new (game_id, pkg_name, app_name, app_dest_path, file_length, state) VALUES (5, 'com.example.game', 'Example', ?, 1000, 3)",
                new Object[] {apk.getPath()});
        // Setting the version to 3 makes the helper open it as an old database and run the upgrade
        // to 9.
        old.setVersion(3);
        old.close();

        // Opening through the helper runs the upgrade from 3 to 9.
        SQLiteDatabase db = new BrivoViaDbHelper(context).getWritableDatabase();
        assertEquals(9, db.getVersion());
        // The upgrade moves the row into download_list_new2.
        Cursor c = db.rawQuery("SELECT id, app_dest_path, state FROM download_list_new2 WHERE game_id=5", null);
        assertTrue(c.moveToFirst());
        // A path like …/Android/data/<pkg>/cache/apks/game.apk is expected to become
        // …/Android/data/<pkg>/files/Download/apks/game.apk.
        String moved = apk.getPath().replace("/cache/apks", "/files/Download/apks");
        // The new id column is filled from game_id, which here is 5.
        assertEquals(5, c.getInt(0));
        assertEquals(moved, c.getString(1));
        assertEquals(3, c.getInt(2));
        c.close();
        // The file has been moved, not copied: it exists at the new path and no longer at the old
        // one.
        assertTrue(new File(moved).exists());
        assertFalse(apk.exists());
    }
}
