/*
 * Defines the app's SQLite schema at version 9 and migrates older databases to it. onCreate and
 * onUpgrade both call createTables, whose statements all use IF NOT EXISTS, so an upgrade first
 * adds any missing table and then runs steps chosen by oldVersion that alter, copy or drop older
 * tables. Each step catches and prints its own exception, so a failing step does not stop the
 * later ones or fail the upgrade. For a version-1 database the download list is not migrated here;
 * a shared-preference flag is set instead.
 */
package cn.brivovia.gamemanager.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.brivovia.gamemanager.util.FileUtil;

import java.io.File;

/**
 * Opens brivovia.db. Every table is created with IF NOT EXISTS, so the same creation code runs
 * both on first install and on every upgrade.
 */
public class BrivoViaDbHelper extends SQLiteOpenHelper {
    /**
     * Used only in onUpgrade, to reach shared preferences and the external cache directory.
     */
    private Context context;

    public static String DB_NAME = "brivovia.db";


    public BrivoViaDbHelper(Context context) {
        // SQLiteOpenHelper calls onCreate for a new file and onUpgrade with the stored version
        // when that version is below 9, on the first open of the database.
        super(context, DB_NAME, null, 9);
        this.context = context;
    }

    /**
     * 创建表
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Tables are created first so the copy into download_list_new2 below has a target. A
        // notifications_tb created here already has the validity columns, so the later ALTER
        // statements on it fail and their exception is caught.
        createTables(db);
        //goto download list new table if need
        if (oldVersion == 1) {
            Cursor rs = null;
            try {
                // A count(*) query always yields one row, so moveToFirst succeeds and the flag is
                // set whenever download_list exists, even when it is empty. If the table is
                // missing, rawQuery throws and the flag stays unset.
                rs = db.rawQuery("SELECT count(*) from download_list", null);
                if (rs.moveToFirst()) {
                    SharedPreferences prefs = this.context.getSharedPreferences("BrivoViaClient", Context.MODE_PRIVATE);
                    Editor edit = prefs.edit();
                    edit.putBoolean("pref_need_upgrade_download_list_table", true).commit();
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (rs != null)
                    rs.close();
            }

        }

        // For versions 1 to 3, an id column is added and seeded from game_id. The copy that
        // follows uses SELECT *, which matches columns by position, not by name.
        if (oldVersion < 4) {
            try {
                db.execSQL("ALTER TABLE download_list_new ADD COLUMN id int");
                db.execSQL("UPDATE download_list_new SET id=game_id");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // For versions below 5, rows move into download_list_new2 and the old table is dropped. If
        // the INSERT throws, for example on a duplicate (game_id, pkg_name) key, the DROP is never
        // reached and the old rows stay.
        if (oldVersion < 5) {
            try {
                db.execSQL("INSERT INTO download_list_new2 SELECT * FROM download_list_new");
                db.execSQL("DROP TABLE download_list_new");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Only an upgrade from exactly version 3 runs this. It comes after the copy above, so
        // download_list_new2 already holds the copied rows whose paths are rewritten here.
        if (oldVersion == 3) {
            Cursor rs = null;
            try {
                db.execSQL("DELETE FROM download_list_packet_new");
                rs = db.rawQuery("select count(*) from " + "download_list_new2", null);
                if (rs.moveToFirst() && rs.getInt(0) > 0) {
                    // Stored paths change from the cache folder to files/Download/apks. The files
                    // are moved next, so each row still points at its file.
                    db.execSQL("update download_list_new2 set app_dest_path=REPLACE(app_dest_path, '/cache/apks', '/files/Download/apks')");
                    File directory = new File(context.getExternalCacheDir() + "/apks");
                    String[] fs = directory.list();
                    for (String name : fs) {
                        String path = directory + "/" + name;
                        // Each file keeps its name. For example, <cache>/apks/a.apk moves to the
                        // same path with /cache/apks replaced by /files/Download/apks.
                        FileUtil.moveFile(path, path.replace("/cache/apks", "/files/Download/apks"));
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (rs != null)
                    rs.close();
            }

        }

        // Only versions 4 to 7 get the four columns. Existing rows get valid_start and valid_end
        // set to 0, the same DEFAULT 0 the create statement gives new tables.
        if ((oldVersion > 3) && (oldVersion < 8)) {
            try {
                db.execSQL("ALTER TABLE notifications_tb ADD COLUMN " + "valid_start DATETIME");
                db.execSQL("ALTER TABLE notifications_tb ADD COLUMN " + "valid_end DATETIME");
                db.execSQL("ALTER TABLE notifications_tb ADD COLUMN " + "show_start text");
                db.execSQL("ALTER TABLE notifications_tb ADD COLUMN " + "show_end text");
                db.execSQL("UPDATE notifications_tb SET valid_start=0, valid_end=0");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rerunning this on an existing database leaves present tables untouched, including any that
     * still have older column sets, which is why onUpgrade adds columns separately.
     */
    private void createTables(SQLiteDatabase db) {
        //下载数据库
        createDownloadListTable(db);
        //书签数据库
        createBookmarksTable(db);
        //收藏
        createFavoritesTable(db);
        //缓存
        createCacheTable(db);
        //不接受通知升级
        createIgnoreUpgradeTable(db);
        //下载数据库(包数据库)
        createDownloadPacketTable(db);
        //通知数据表
        createNotificationsTable(db);
        //流量监控
        createNetworkMonitorAppsTable(db);



        //礼包
        createPacketsTable(db);
        createPacketsCacheTable(db);

        //我的礼包 , 预约礼包, 我关注的游戏, 我关注的通知等表
        createMyGiftsTable(db);
        createBookGiftsTable(db);
        createInterestedGameTable(db);
        createNetGameNotificationTable(db);
    }


    //下载任务
    private void createDownloadListTable(SQLiteDatabase db) {

        // Keyed by (game_id, pkg_name), so the same game id with another package name is a
        // separate row. id is the last column and is filled from game_id for migrated rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS download_list_new2 (game_id int, pkg_name text, app_name text, version_name text, version_code int, app_url text, app_dest_path text, app_icon_url text, app_icon_dest_path text, signature text, downloaded_bytes int DEFAULT 0, file_length int DEFAULT 0, state int DEFAULT 0, " +
                " timestamp DATETIME DEFAULT (datetime('now', 'localtime')), game_type tinyint, category text, id int, primary key (game_id, pkg_name))");
    }

    private void createDownloadPacketTable(SQLiteDatabase db) {

        // Unlike the main download table, this one is keyed by id alone and also stores
        // versionUpdateDesc.
        db.execSQL("CREATE TABLE IF NOT EXISTS download_list_packet_new (id int primary key ,game_id int, pkg_name text, app_name text, version_name text, version_code int, " +
                "app_url text, app_dest_path text, app_icon_url text, app_icon_dest_path text, signature text, downloaded_bytes int DEFAULT 0, file_length int DEFAULT 0, state int DEFAULT 0, " +
                "timestamp DATETIME DEFAULT (datetime('now', 'localtime')), game_type tinyint, category text, versionUpdateDesc text" +
                ")");
    }

    //书签数据库
    private void createBookmarksTable(SQLiteDatabase db) {

        db.execSQL("CREATE TABLE IF NOT EXISTS bookmarks (_id integer primary key AUTOINCREMENT, title text, url text, url_hash text, "
                + "timestamp DATETIME DEFAULT (datetime('now', 'localtime')))");
        
        // Unique on url_hash, so a second bookmark with the same hash fails to insert.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS bookmarks_url_hash_idx ON bookmarks(url_hash)");
    }

    //收藏
    private void createFavoritesTable(SQLiteDatabase db) {

        db.execSQL("CREATE TABLE IF NOT EXISTS favorites(game_id int primary key, title text, " +
                "version_name text, version_code int, url text, app_url text, app_icon_url text, app_icon_dest_path text, file_length int, game_type tinyint, category text, timestamp DATETIME DEFAULT (datetime('now', 'localtime')))");
    }

    //缓存key 过期时间
    private void createCacheTable(SQLiteDatabase db) {

        // One row per key. expire_time falls back to the local insert time when no value is given.
        db.execSQL("CREATE TABLE IF NOT EXISTS cache(key text, value text, expire_time DATETIME DEFAULT (datetime('now', 'localtime')), primary key (key))");
    }

    //不接受通知升级
    private void createIgnoreUpgradeTable(SQLiteDatabase db) {

        db.execSQL("CREATE TABLE IF NOT EXISTS ignore_upgrade(pkg_name text primary key)");
    }

    //通知数据库
    private void createNotificationsTable(SQLiteDatabase db) {

        db.execSQL("CREATE TABLE IF NOT EXISTS notifications_tb(" +
                "_id integer primary key AUTOINCREMENT, " +
                "code int , " +
                "type int, " +
                "title text, " +
                "content text, " +
                "show_time DATETIME DEFAULT (datetime('now', 'localtime')), " +
                "url text, " +
                "status int DEFAULT 0, " +

                " valid_start DATETIME DEFAULT 0, " +
                "valid_end DATETIME DEFAULT 0, " +
                "show_start text, " +
                "show_end text " +
                ", alarm_type int" +

                ")");
    }

    //流量监控
    private void createNetworkMonitorAppsTable(SQLiteDatabase db) {
        // One row per package. Both times default to the local insert time.
        db.execSQL("CREATE TABLE IF NOT EXISTS network_monitor_apps(pkg_name text primary key, wifi int, gprs int, start_time DATETIME DEFAULT (datetime('now', 'localtime')), "
                + "end_time DATETIME DEFAULT (datetime('now', 'localtime')))");
    }

    //礼包
    private void createPacketsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS packets(id int primary key, game_id int, pkg_name text, app_name text, packet_name text, packet_path text, app_icon_url text, packet_bytes int DEFAULT 0)");
    }
    private void createPacketsCacheTable(SQLiteDatabase db) {
        // Same columns and key as packets, kept in a separate table.
        db.execSQL("CREATE TABLE IF NOT EXISTS packets_cache(id int primary key, game_id int, pkg_name text, app_name text, packet_name text, packet_path text, app_icon_url text, packet_bytes int DEFAULT 0)");
    }

    //我的礼包 , 预约礼包, 我关注的游戏, 我关注的通知等表
    private void createMyGiftsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS my_gifts(_id integer primary key AUTOINCREMENT, gift_id long, game_id int, "
                + "package_name text, gift_code text, pickup_type int DEFAULT 0, is_transfer int DEFAULT 0, is_multi int DEFAULT 0, title text, summary text, "
                + "icon_url text, icon_dest_path text, expired int DEFAULT 0, valid_time_begin long, valid_time_end long)");
    }

    private void createBookGiftsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS book_gifts(_id integer primary key AUTOINCREMENT, gift_id long, game_id int, package_name text, "
                + "title text, summary text, icon_url text, icon_dest_path text, expired int DEFAULT 0, get_gift_time long)");
    }

    private void createInterestedGameTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS interested_game(_id integer primary key AUTOINCREMENT, game_id int, package_name text, title text, summary text, icon_url text, icon_dest_path text)");
    }

    private void createNetGameNotificationTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS net_game_notification(_id integer primary key AUTOINCREMENT, game_id int, target_id long, alarm_type int, "
                + "title text, content text, get_gift_time long, url text, status int DEFAULT 0, valid_start long, valid_end long, show_start text, show_end text)");
    }
}
