/*
 * Persists game notifications in the net_game_notification table and maps rows to
 * NetGameNotification objects. Rows are found by _id or by the pair target_id plus alarm_type, and
 * getEarliestNotification picks the row with the smallest get_gift_time. Reads fill objects by
 * column position, so they depend on the table's column order matching the order of the fields
 * used here. Writes return the new row ID or the number of affected rows and swallow exceptions,
 * giving -1 or 0 on failure; reads give null.
 */
package cn.brivovia.gamemanager.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.brivovia.gamemanager.model.NetGameNotification;
import cn.brivovia.gamemanager.log.Logger;

public class GameNotificationDao extends BaseDao {
    public GameNotificationDao(SQLiteOpenHelper dbHelper) {
        super(dbHelper);
    }

    public NetGameNotification getNotification(int id) {
        // Matches on _id, with the id passed as a bound string argument to the shared mapping
        // query.
        return queryNotification("_id" + "=?", new String[]{String.valueOf(id)});

    }

    public NetGameNotification getNotificationByTarget(long target_id, int alarm_type) {
        // Both values are bound as strings; alarm_type + "" gives the same decimal text as
        // String.valueOf. If several rows share the pair, only the first one the cursor returns is
        // mapped.
        return queryNotification("target_id" + "=?" + " and " + "alarm_type" + "=?", new String[]{String.valueOf(target_id), alarm_type + ""});
    }

    /**
     * Returns the first row matching the selection as a NetGameNotification, or null when nothing
     * matches or the query throws. Passing null as the column list selects every column in table
     * order, which is what lets the fixed indices 0 to 12 line up with fields.
     */
    private NetGameNotification queryNotification(String selection, String[] selectionArgs) {
        Cursor c = null;
        NetGameNotification n;
        try {
            c = getReadableDb().query("net_game_notification", null, selection, selectionArgs, null, null, null);
            // moveToFirst is false on an empty result, so a lookup with no match falls through to
            // the null return after the cursor is closed.
            if (c != null && c.moveToFirst() && !c.isAfterLast()) {
                n = new NetGameNotification();
                n.id = c.getInt(0);
                n.gameId = c.getInt(1);
                n.targetId = c.getLong(2);
                n.alarmType = c.getInt(3);
                n.title = c.getString(4);
                n.content = c.getString(5);
                n.giftTime = c.getLong(6);
                n.url = c.getString(7);

                n.status = c.getInt(8);
                n.validStart = c.getLong(9);
                n.validEnd = c.getLong(10);
                n.showStart = c.getString(11);
                n.showEnd = c.getString(12);

                Logger.verbose(n.toString());
                return n;
            }
        } catch (Exception e) {
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }


    /**
     * Uses the same column mapping as queryNotification but sorts by get_gift_time ascending with
     * LIMIT 1, so it returns the notification with the earliest time. In SQLite, NULL times sort
     * before any number. An empty table gives null.
     */
    public NetGameNotification getEarliestNotification() {
        Cursor c = null;
        NetGameNotification n;
        try {
            String sql = "SELECT * FROM net_game_notification ORDER BY get_gift_time ASC LIMIT 1";
            c = getReadableDb().rawQuery(sql, null);
            if (c != null && c.moveToFirst() && !c.isAfterLast()) {
                n = new NetGameNotification();
                n.id = c.getInt(0);
                n.gameId = c.getInt(1);
                n.targetId = c.getLong(2);
                n.alarmType = c.getInt(3);
                n.title = c.getString(4);
                n.content = c.getString(5);
                n.giftTime = c.getLong(6);
                n.url = c.getString(7);

                n.status = c.getInt(8);
                n.validStart = c.getLong(9);
                n.validEnd = c.getLong(10);
                n.showStart = c.getString(11);
                n.showEnd = c.getString(12);

                Logger.verbose(n.toString());

                return n;
            }
        } catch (Exception e) {
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /**
     * _id is not put, so the database assigns it. The returned value is the new row ID from
     * SQLiteDatabase.insert, which returns -1 on error; the initial -1 also stands when an
     * exception is thrown.
     */
    public long insertNotification(NetGameNotification notification) {
        long result = -1;
        try {
            SQLiteDatabase db = getWritableDb();
            ContentValues cv = new ContentValues();
            cv.put("target_id", notification.targetId);
            cv.put("game_id", notification.gameId);
            cv.put("alarm_type", notification.alarmType);
            cv.put("title", notification.title);
            cv.put("content", notification.content);
            cv.put("get_gift_time", notification.giftTime);
            cv.put("url", notification.url);

            cv.put("status", notification.status);
            cv.put("valid_start", notification.validStart);
            cv.put("valid_end", notification.validEnd);
            cv.put("show_start", notification.showStart);
            cv.put("show_end", notification.showEnd);

            result = db.insert("net_game_notification", null, cv);
            Logger.verbose("result: " + result);

        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Removes every notification for this target and alarm type and returns how many rows went; 0
     * means none matched or the delete threw.
     */
    public int deleteByTargetAndType(long target_id, int alarm_type) {
        int result = 0;
        try {
            SQLiteDatabase db = getWritableDb();
            String whereClause = "target_id=? and " +
                    "alarm_type=?";
            String[] whereArgs = new String[]{String.valueOf(target_id), String.valueOf(alarm_type)};
            result = db.delete("net_game_notification", whereClause, whereArgs);
            Logger.verbose("result: " + result);

        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Works like deleteByTargetAndType but is keyed on game_id, clearing all notifications of one
     * alarm type for a game.
     */
    public int deleteByGameAndType(int gameId, int alarm_type) {
        int result = 0;
        try {
            SQLiteDatabase db = getWritableDb();
            String whereClause = "game_id=? and " +
                    "alarm_type=?";
            String[] whereArgs = new String[]{String.valueOf(gameId), String.valueOf(alarm_type)};
            result = db.delete("net_game_notification", whereClause, whereArgs);
            Logger.verbose("result: " + result);

        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Deletes rows whose _id equals id and returns the count removed, 0 when none matched or the
     * call threw.
     */
    public int deleteNotification(int id) {
        int result = 0;
        try {
            SQLiteDatabase db = getWritableDb();
            String whereClause = "_id=?";
            String[] whereArgs = new String[]{String.valueOf(id)};
            result = db.delete("net_game_notification", whereClause, whereArgs);
            Logger.verbose("result: " + result);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Overwrites every column except _id in rows whose _id equals notification.id. Callers must
     * therefore pass an object carrying the stored id, or the update matches nothing and returns
     * 0.
     */
    public int updateNotification(NetGameNotification notification) {
        int result = 0;
        try {
            SQLiteDatabase db = getReadableDb();
            ContentValues cv = new ContentValues();
            cv.put("target_id", notification.targetId);
            cv.put("game_id", notification.gameId);
            cv.put("alarm_type", notification.alarmType);
            cv.put("title", notification.title);
            cv.put("content", notification.content);
            cv.put("get_gift_time", notification.giftTime);
            cv.put("url", notification.url);
            cv.put("status", notification.status);
            cv.put("valid_start", notification.validStart);
            cv.put("valid_end", notification.validEnd);
            cv.put("show_start", notification.showStart);
            cv.put("show_end", notification.showEnd);
            String whereClause = "_id=?";
            String[] whereArgs = new String[]{String.valueOf(notification.id)};
            result = db.update("net_game_notification", cv, whereClause, whereArgs);
            Logger.verbose("result: " + result);

        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Changes only get_gift_time, on all rows sharing this target and alarm type, and returns the
     * number of rows changed.
     */
    public int updateGetGiftTime(long targetId, long giftTime, int alarmType) {
        int result = 0;
        try {
            SQLiteDatabase db = getReadableDb();
            ContentValues cv = new ContentValues();
            cv.put("get_gift_time", giftTime);
            String whereClause = "target_id=? and " +
                    "alarm_type=?";
            String[] whereArgs = new String[]{String.valueOf(targetId), String.valueOf(alarmType)};
            result = db.update("net_game_notification", cv, whereClause, whereArgs);
            Logger.verbose("result: " + result);
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Applies caller-built ContentValues to rows matching the target and alarm type, so callers
     * can update any subset of columns. Keys must be column names of net_game_notification.
     */
    public int updateNotificationValues(ContentValues cv, long targetId, int alarmType) {
        int result = 0;
        try {
            SQLiteDatabase db = getReadableDb();
            String whereClause = "target_id=? and " +
                    "alarm_type=?";
            String[] whereArgs = new String[]{String.valueOf(targetId), String.valueOf(alarmType)};
            result = db.update("net_game_notification", cv, whereClause, whereArgs);
            Logger.verbose("result: " + result);
        } catch (Exception e) {
        }

        return result;
    }
}
