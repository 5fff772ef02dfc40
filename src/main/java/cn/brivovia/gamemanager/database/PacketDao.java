/*
 * Keeps data-packet download records in two SQLite tables with the same eight columns. The packets
 * table holds saved packets, looked up by package name and deleted by id together with package
 * name. The packets_cache table is a separate holding area: callers save entries into it, read
 * them all back, then clear it as a whole. Every SQL failure is printed and swallowed, so writes
 * fail silently and reads return null or an empty or partial list.
 */
package cn.brivovia.gamemanager.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.brivovia.gamemanager.model.DataPacket;
import cn.brivovia.gamemanager.util.FileUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 在数据库中持久化保存数据包的下载信息。
 *
 */
public class PacketDao extends BaseDao {

    public PacketDao(SQLiteOpenHelper databaseHelper) {
        super(databaseHelper);
    }

    /**
     * Writes one packet record, binding all eight fields as text in the column order named in the
     * statement.
     */
    public void savePacket(final DataPacket dataPacket) {
        try {
            final SQLiteDatabase db = getWritableDb();

            StringBuilder sb = FileUtil.obtainStringBuilder();
            // OR REPLACE deletes any row that conflicts on a uniqueness constraint and inserts
            // this one, so saving the same packet again overwrites it.
            sb.append("INSERT OR REPLACE INTO ").append("packets")
                    .append(" (id, game_id, pkg_name, app_name, packet_name, packet_path, app_icon_url, packet_bytes) VALUES ");
            sb.append("(?, ?, ?, ?, ?, ?, ?, ?)");
            // A null field is bound as the text "null" through String.valueOf, not as SQL NULL.
            db.execSQL(sb.toString(), new Object[]{String.valueOf(dataPacket.id), String.valueOf(dataPacket.gameId),
                    String.valueOf(dataPacket.pkgName), String.valueOf(dataPacket.appName),
                    String.valueOf(dataPacket.packetName), String.valueOf(dataPacket.packetPath),
                    String.valueOf(dataPacket.appIconUrl),
                    String.valueOf(dataPacket.packetBytes)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public DataPacket queryPacket(final String packageName) {
        Cursor cursor = null;
        try {
            final SQLiteDatabase db = getReadableDb();
            // The package name is bound as a parameter. A null name becomes the text "null" and so
            // matches only rows storing that text.
            cursor = db.rawQuery("SELECT id, game_id, pkg_name, app_name, packet_name, packet_path, app_icon_url, packet_bytes FROM packets"
                    + " WHERE pkg_name=?", new String[]{String.valueOf(packageName)});
            // Only the first matching row becomes a DataPacket; extra rows with the same pkg_name
            // are ignored.
            if (cursor.moveToFirst() && !cursor.isAfterLast()) {

                int index = 0;
                int id = cursor.getInt(index++);
                int gameId = cursor.getInt(index++);
                String pkgName = cursor.getString(index++);
                String appName = cursor.getString(index++);
                String packetName = cursor.getString(index++);
                String packetPath = cursor.getString(index++);
                String appIconUrl = cursor.getString(index++);
                // The last column is read without incrementing index, because index has already
                // reached 7.
                long packetBytes = cursor.getLong(index);

                return new DataPacket(id, gameId, pkgName, appName, packetName, packetPath, appIconUrl, packetBytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Returned both when no row matches and when the query throws.
        return null;
    }

    public void deletePacket(int id, String pkgName) {
        try {
            SQLiteDatabase db = getWritableDb();
            StringBuilder sb = new StringBuilder();
            sb.append("DELETE FROM ").append("packets")
                    .append(" WHERE id=").append(id).append(" AND pkg_name=?");
            db.execSQL(sb.toString(), new Object[]{String.valueOf(pkgName)});
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 缓存数据包信息
     *
     */
    public void saveCachedPacket(final DataPacket data) {
        try {
            SQLiteDatabase db = getWritableDb();

            StringBuilder sb = FileUtil.obtainStringBuilder();
            // Same columns and replace-on-conflict rule as savePacket, but into the separate
            // packets_cache table.
            sb.append("INSERT OR REPLACE INTO ").append("packets_cache")
                    .append(" (id, game_id, pkg_name, app_name, packet_name, packet_path, app_icon_url, packet_bytes) VALUES ");
            sb.append("(?, ?, ?, ?, ?, ?, ?, ?)");
            db.execSQL(sb.toString(), new Object[]{String.valueOf(data.id), String.valueOf(data.gameId),
                    String.valueOf(data.pkgName), String.valueOf(data.appName),
                    String.valueOf(data.packetName), String.valueOf(data.packetPath),
                    String.valueOf(data.appIconUrl),
                    String.valueOf(data.packetBytes)});
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 取出缓存的数据包信息
     *
     */
    public List queryCachedPackets() {
        List packets = new ArrayList();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDb();
            // Reads every cached row with no ORDER BY, so list order is whatever SQLite returns.
            // No rows gives an empty list.
            cursor = db.rawQuery("SELECT id, game_id, pkg_name, app_name, packet_name, packet_path, app_icon_url, packet_bytes FROM packets_cache",
                            null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    int index = 0;
                    int id = cursor.getInt(index++);
                    int gameId = cursor.getInt(index++);
                    String pkgName = cursor.getString(index++);
                    String appName = cursor.getString(index++);
                    String packetName = cursor.getString(index++);
                    String packetPath = cursor.getString(index++);
                    String appIconUrl = cursor.getString(index++);
                    long packetBytes = cursor.getLong(index);
                    final DataPacket data = new DataPacket(id, gameId, pkgName, appName, packetName, packetPath, appIconUrl, packetBytes);
                    packets.add(data);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return packets;
    }

    public void clearCachedPackets() {
        try {
            SQLiteDatabase db = getWritableDb();
            StringBuilder sb = new StringBuilder();
            // Removes every cached row at once; there is no per-entry delete for this table.
            sb.append("DELETE FROM ").append("packets_cache");
            db.execSQL(sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
