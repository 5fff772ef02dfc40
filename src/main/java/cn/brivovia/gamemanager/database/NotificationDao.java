/*
 * Stores game notifications in the SQLite table notifications_tb and reads them back as
 * GameNotification objects. Each method gets its own database handle from the BaseDao helpers and
 * builds one SQL statement. Writes and reads all use the same eleven columns in the same order.
 * Insert, update and query are independent calls with no shared state, so they may run in any
 * order. Every SQL failure is printed and swallowed: writes fail silently, and reads return what
 * they collected so far, or null.
 */
package cn.brivovia.gamemanager.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.brivovia.gamemanager.model.GameNotification;
import cn.brivovia.gamemanager.util.FileUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 在数据库中持久化保存通知.
 *
 */
public class NotificationDao extends BaseDao {

    public NotificationDao(SQLiteOpenHelper databaseHelper) {
        super(databaseHelper);
    }

    /**
     * Inserts one notification row, binding all eleven fields as text parameters in the column
     * order named in the statement.
     */
    public void saveNotification(final GameNotification notification) {
        final SQLiteDatabase db = getWritableDb();
        try {
            StringBuilder sb = FileUtil.obtainStringBuilder();
            // With OR IGNORE, a row that hits a uniqueness constraint is skipped without error, so
            // saving an existing notification again leaves the stored row as it was; changes go
            // through updateNotification or updateStatus.
            sb.append("INSERT OR IGNORE INTO ").append("notifications_tb")
                    .append(" (code, type, title, content, show_time, url, status, valid_start, valid_end, show_start, show_end) VALUES ");
            sb.append("(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            // String.valueOf turns a null field into the text "null", so a missing title or url is
            // stored as that word and not as SQL NULL.
            db.execSQL(sb.toString(), new Object[]{String.valueOf(notification.code), String.valueOf(notification.type),
                    String.valueOf(notification.title), String.valueOf(notification.content),
                    String.valueOf(notification.showTime), String.valueOf(notification.url),
                    String.valueOf(notification.status),
                    String.valueOf(notification.validStart), String.valueOf(notification.validEnd),
                    String.valueOf(notification.showStart),
                    String.valueOf(notification.showEnd)});
        } catch (Exception e) {
            // Failures are only printed, so callers get no signal that the row was not written.
            e.printStackTrace();
        }
    }

    /**
     * update notification status field
     */
    public void updateStatus(final int code, final int status) {
        final SQLiteDatabase db = getWritableDb();
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("UPDATE ").append("notifications_tb")
                    .append(" SET ").append("status=").append(status).append(" WHERE ")
                    .append("code=").append(code);
            // Both values are ints written straight into the SQL, so no parameters are needed; a
            // code that matches no row changes nothing and raises no error.
            db.execSQL(sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * update notification fields
     */
    public void updateNotification(final int code, final int type, final String title, final String content, final long showTime,
                                   final String url, final int status, final long validStart, final long validEnd,
                                   final String showStart, final String showEnd) {
        final SQLiteDatabase db = getWritableDb();
        try {
            StringBuilder sb = new StringBuilder();
            // Numeric fields go into the SQL text directly, and the five string fields use ?
            // placeholders. The order of those placeholders must match the argument array below.
            sb.append("UPDATE ").append("notifications_tb").append(" SET ")
                    .append("type=").append(type).append(" , ")
                    .append("title=?").append(" , ")
                    .append("content=?").append(" , ")
                    .append("show_time=").append(showTime).append(" , ")
                    .append("url=?").append(" , ")
                    .append("status=").append(status).append(" , ")
                    .append("valid_start=").append(validStart).append(" , ")
                    .append("valid_end=").append(validEnd).append(" , ")
                    .append("show_start=?").append(" , ")
                    .append("show_end=?").append(" ")
                    .append("WHERE code=").append(code);
            // Bound in placeholder order: title, content, url, showStart, showEnd. Reordering
            // either side writes values into the wrong columns.
            db.execSQL(sb.toString(), new Object[]{String.valueOf(title), String.valueOf(content), String.valueOf(url),
                    String.valueOf(showStart), String.valueOf(showEnd)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List queryNotifications(final int status, final Integer type) {
        final List notifications = new ArrayList();
        Cursor cursor = null;
        SQLiteDatabase db = getReadableDb();
        try {
            StringBuilder sb = new StringBuilder();
            // This column order must match the GameNotification constructor's argument order,
            // because the loop reads columns by position and not by name.
            sb.append("SELECT code, type, title, content, show_time, url, status, valid_start, valid_end, show_start, show_end FROM ")
                    .append("notifications_tb")
                    .append(" WHERE ")
                    .append("status=").append(status).append(" ");
            // A null type means no type filter, so the query returns every notification with the
            // given status.
            if (type != null) {
                sb.append("  and type=").append(type);
            }
            cursor = db.rawQuery(sb.toString(), null);
            // moveToFirst is false on an empty result, so no rows gives an empty list and never
            // null.
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    int index = 0;
                    // index++ moves through columns 0 to 10; the last read uses index without
                    // incrementing because it is the final column.
                    GameNotification notification = new GameNotification(cursor.getInt(index++), cursor.getInt(index++),
                            cursor.getString(index++), cursor.getString(index++), cursor.getLong(index++),
                            cursor.getString(index++), cursor.getInt(index++),
                            cursor.getLong(index++), cursor.getLong(index++),
                            cursor.getString(index++), cursor.getString(index));
                    notifications.add(notification);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            // An exception partway through still returns the notifications read before it.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return notifications;
    }

    public GameNotification queryNotification(int notificationCode) {
        GameNotification notification = null;
        Cursor cursor = null;
        SQLiteDatabase db = getReadableDb();
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT code, type, title, content, show_time, url, status, valid_start, valid_end, show_start, show_end FROM ")
                    .append("notifications_tb").append(" WHERE ")
                    .append("code=").append(notificationCode).append(" ");
            cursor = db.rawQuery(sb.toString(), null);
            // Only the first matching row is used; with no match or an error the method returns
            // null.
            if (cursor.moveToFirst()) {
                int index = 0;
                notification = new GameNotification(cursor.getInt(index++), cursor.getInt(index++), cursor.getString(index++), cursor.getString(index++),
                        cursor.getLong(index++), cursor.getString(index++), cursor.getInt(index++), cursor.getLong(index++), cursor.getLong(index++),
                        cursor.getString(index++), cursor.getString(index));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return notification;
    }
}
