/*
 * Maps rows of the book_gifts table to BookGift objects and back: it lists all gifts, fetches one
 * by local _id or by gift_id, inserts, deletes by either id, and updates the expired column. Reads
 * call query with a null column list and then read columns by position 0 to 9. The mapping
 * therefore depends on the table's column order being _id, gift_id, game_id, package_name, title,
 * summary, icon_url, icon_dest_path, expired, get_gift_time, the same order as the BookGift
 * constructor. Writes use ContentValues and bound selection arguments. Exceptions are swallowed
 * and become an empty or partial list, null, -1 or 0.
 */
package cn.brivovia.gamemanager.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.brivovia.gamemanager.model.BookGift;
import cn.brivovia.gamemanager.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class GiftDao extends BaseDao {

    public GiftDao(SQLiteOpenHelper helper) {
        super(helper);
    }

    /**
     * Orders rows by expired descending, then by _id descending, so among rows with equal expired
     * values the higher _id comes first. Each gift is logged verbosely as it is read, and a
     * failure returns the gifts built before it.
     */
    public List getAllGifts() {
        final List gifts = new ArrayList();
        Cursor cursor = null;
        try {
            cursor = getReadableDb().query("book_gifts", null, null, null, null, null, "expired DESC, _id DESC");
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    final int localId = cursor.getInt(0);
                    final long giftId = cursor.getLong(1);
                    final int gameId = cursor.getInt(2);
                    final String packageName = cursor.getString(3);
                    final String title = cursor.getString(4);
                    final String summary = cursor.getString(5);
                    final String iconUrl = cursor.getString(6);
                    final String iconDestPath = cursor.getString(7);
                    final int expired = cursor.getInt(8);
                    final long getGiftTime = cursor.getLong(9);
                    BookGift book = new BookGift(localId, giftId, gameId, packageName, title, summary, iconUrl, iconDestPath, expired, getGiftTime);
                    Logger.verbose(book.toString());
                    gifts.add(book);

                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            // return whatever was read before the failure
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return gifts;
    }

    /**
     * Returns null when no row has this _id or when the query fails.
     */
    public BookGift getGiftById(int id) {
        return queryGift("_id=?", new String[]{String.valueOf(id)}, null);
    }

    public BookGift getGiftByGiftId(long giftId) {
        return queryGift("gift_id=?", new String[]{String.valueOf(giftId)}, null);
    }

    /**
     * Builds a BookGift from the first matching row only, so if several rows share a gift_id, the
     * one returned is whichever SQLite yields first.
     */
    private BookGift queryGift(String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        BookGift book = null;
        try {
            cursor = getReadableDb().query("book_gifts", null, selection, selectionArgs, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                final int localId = cursor.getInt(0);
                final long giftId = cursor.getLong(1);
                final int gameId = cursor.getInt(2);
                final String packageName = cursor.getString(3);
                final String title = cursor.getString(4);
                final String summary = cursor.getString(5);
                final String iconUrl = cursor.getString(6);
                final String iconDestPath = cursor.getString(7);
                final int expired = cursor.getInt(8);
                final long getGiftTime = cursor.getLong(9);

                book = new BookGift(localId, giftId, gameId, packageName, title, summary, iconUrl, iconDestPath, expired, getGiftTime);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return book;
    }

    /**
     * Returns the row id from SQLiteDatabase.insert, which is -1 when the insert fails; a thrown
     * exception also gives -1. The object's local id is left out of the values, so _id is not set
     * from it.
     */
    public long insertGift(BookGift book) {
        long insertId = -1;
        try {
            final SQLiteDatabase db = getWritableDb();

            final ContentValues values = new ContentValues();
            values.put("gift_id", book.giftId);
            values.put("game_id", book.gameId);
            values.put("package_name", book.packageName);
            values.put("title", book.title);
            values.put("summary", book.summary);
            values.put("icon_url", book.iconUrl);
            values.put("icon_dest_path", book.iconDestPath);
            values.put("expired", book.expired);
            values.put("get_gift_time", book.getGiftTime);
            insertId = db.insert("book_gifts", null, values);
            Logger.verbose("result: " + insertId);
        } catch (Exception e) {
            insertId = -1;
        }
        return insertId;
    }

    /**
     * Returns how many rows with this gift_id were removed, or 0 on failure.
     */
    public int deleteByGiftId(long giftId) {
        int count = 0;
        try {
            final SQLiteDatabase db = getWritableDb();
            count = db.delete("book_gifts", "gift_id=?", new String[]{String.valueOf(giftId)});
            Logger.verbose("result: " + count);
        } catch (Exception e) {
            count = 0;
        }
        return count;
    }

    /**
     * Returns the number of rows deleted, which is 0 when none match or the call fails.
     */
    public int deleteById(int id) {
        int count = 0;
        try {
            final SQLiteDatabase db = getWritableDb();
            count = db.delete("book_gifts", "_id=?", new String[]{String.valueOf(id)});
            Logger.verbose("result: " + count);
        } catch (Exception e) {
            count = 0;
        }
        return count;
    }

    /**
     * Writes the given expired value to the row with this _id and returns the number of rows
     * updated, which is 0 on no match or on failure.
     */
    public int updateExpired(int id, int expired) {
        int count = 0;
        try {
            final SQLiteDatabase db = getReadableDb();
            final ContentValues values = new ContentValues();
            values.put("expired", expired);
            count = db.update("book_gifts", values, "_id=?", new String[]{String.valueOf(id)});
            Logger.verbose("result: " + count);
        } catch (Exception e) {
            count = 0;
        }
        return count;
    }
}
