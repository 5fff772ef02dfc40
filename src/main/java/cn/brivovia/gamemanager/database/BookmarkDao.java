/*
 * Reads and writes rows of the bookmarks table through the inherited helper: it lists all
 * bookmarks newest first, adds one, deletes by row id or by URL, and checks whether a URL is
 * stored. Lookups by URL go through the url_hash column, which insert fills with
 * FileUtil.hash(url), so adding, deleting by URL and the presence check must all hash the URL the
 * same way. Each method catches its own exceptions and prints them, then returns an empty or
 * partial list, -1 or false instead of throwing.
 */
package cn.brivovia.gamemanager.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.brivovia.gamemanager.model.Bookmark;
import cn.brivovia.gamemanager.util.FileUtil;

import java.util.ArrayList;
import java.util.List;

public class BookmarkDao extends BaseDao {

    public BookmarkDao(SQLiteOpenHelper helper) {
        super(helper);
    }

    /**
     * Returns bookmarks ordered by timestamp, latest first; the timestamp column is selected but
     * not passed to Bookmark. If a failure happens mid-scan, the rows read so far are returned.
     */
    public List getAllBookmarks() {
        final List bookmarks = new ArrayList();
        Cursor cursor = null;
        try {
            cursor = getReadableDb().rawQuery("SELECT _id, title, url, timestamp FROM bookmarks ORDER BY timestamp DESC", null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    final int id = cursor.getInt(0);
                    final String title = cursor.getString(1);
                    final String url = cursor.getString(2);
                    bookmarks.add(new Bookmark(id, title, url));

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
        return bookmarks;
    }

    /**
     * Returns the new row id, or -1 when the insert was ignored as a conflict or any step threw.
     * Title and URL are escaped with FileUtil.escapeSql before being spliced into the SQL text.
     */
    public int addBookmark(String title, String url) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getWritableDb();
            StringBuilder sb = FileUtil.obtainStringBuilder();
            sb.append("INSERT OR IGNORE INTO bookmarks (title, url, url_hash) VALUES ").append("('").append(FileUtil.escapeSql(title)).append("', '").append(FileUtil.escapeSql(url)).append("', '").append(FileUtil.hash(url)).append("')");
            db.execSQL(sb.toString());
            // last_insert_rowid is per connection and does not change when the insert is ignored,
            // so changes() is read as well and a duplicate returns -1.
            final String query = "SELECT last_insert_rowid(), changes()";
            cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst() && !cursor.isAfterLast() && cursor.getInt(1) > 0) {
                return cursor.getInt(0);
            } else {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }

    public void deleteBookmark(int id) {
        try {
            final SQLiteDatabase db = getWritableDb();
            db.execSQL("DELETE FROM bookmarks WHERE _id=" + id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the first row whose url_hash matches, deletes it by _id and returns that id. Returns
     * -1 when no row matches or when a step fails.
     */
    public int deleteByUrl(String url) {
        int affectedId = -1;
        Cursor cursor = null;
        try {
            final SQLiteDatabase db = getWritableDb();
            final String query = "SELECT _id FROM bookmarks WHERE url_hash='" + FileUtil.hash(url) + "'";
            cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst() && !cursor.isAfterLast()) {
                affectedId = cursor.getInt(0);
                db.execSQL("DELETE FROM bookmarks WHERE _id =" + affectedId);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return affectedId;
    }

    /**
     * True when at least one row carries this URL's hash; false on no match or on failure.
     */
    public boolean hasBookmark(String url) {
        boolean has = false;
        Cursor cursor = null;
        try {
            final String query = "SELECT 1 FROM bookmarks WHERE url_hash='" + FileUtil.hash(url) + "'";
            cursor = getReadableDb().rawQuery(query, null);
            if (cursor.moveToFirst() && !cursor.isAfterLast()) {
                has = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return has;
    }
}
