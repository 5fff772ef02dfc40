/*
 * Stores per-app traffic counters in network_monitor_apps, one row per package name. insert
 * overwrites any existing row for that package. queryAll returns every row as a MonitorItem,
 * latest end_time first. Both methods print and swallow exceptions, so queryAll then returns
 * whatever it collected, possibly an empty list.
 */
package cn.brivovia.gamemanager.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.brivovia.gamemanager.model.MonitorItem;
import cn.brivovia.gamemanager.util.FileUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 流量数据库缓存
 */
public class NetworkMonitorDao extends BaseDao {


    public NetworkMonitorDao(SQLiteOpenHelper databaseHelper) {
        super(databaseHelper);
    }

    /**
     * 获取缓存的流量信息
     */
    public List queryAll() {
        List datapackets = new ArrayList();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDb();
            cursor = db.rawQuery("SELECT pkg_name, wifi, gprs, start_time, end_time FROM network_monitor_apps ORDER BY end_time DESC", null);
            if (cursor.moveToFirst()) {
                for (; !cursor.isAfterLast(); cursor.moveToNext()) {
                    String pkgName = cursor.getString(0);
                    long wifi = cursor.getLong(1);
                    long gprs = cursor.getLong(2);
                    // Both times are read as longs, matching the values insert binds from the
                    // item.
                    long startTime = cursor.getLong(3);
                    long endTime = cursor.getLong(4);
                    MonitorItem item = new MonitorItem(pkgName, wifi, gprs, startTime, endTime);
                    datapackets.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return datapackets;
    }


    /**
     * 插入缓存的信息
     */
    public void insert(MonitorItem item) {
        try {
            SQLiteDatabase db = getWritableDb();
            StringBuilder sql = FileUtil.obtainStringBuilder();
            // pkg_name is the primary key, so a second insert for the same package replaces its
            // earlier counters instead of adding to them.
            sql.append("INSERT OR REPLACE INTO network_monitor_apps (pkg_name, wifi, gprs, start_time, end_time) VALUES ");
            sql.append("(?, ?, ?, ?, ?)");
            db.execSQL(sql.toString(), new Object[]{item.packageName, item.wifi, item.gprs, item.startTime, item.endTime});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
