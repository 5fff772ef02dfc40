/*
 * Data access for the my_gifts table, on top of BaseDao's readable and writable databases. Reads
 * go through two private helpers: queryGifts maps every matching row into a list, and queryGift
 * maps only the first row. Writes insert, delete or update rows and return SQLite's result. Every
 * method swallows exceptions, so lists come back empty, lookups null, inserts -1 and deletes or
 * updates 0, and a caller cannot tell a failure from no match.
 */
package cn.brivovia.gamemanager.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.brivovia.gamemanager.model.GiftInfo;
import cn.brivovia.gamemanager.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores the user's gifts in my_gifts; queries return expired DESC, then newest _id first.
 */
public class MyGiftDao extends BaseDao {

    public MyGiftDao(SQLiteOpenHelper dbHelper) {
        super(dbHelper);
    }

    /**
     * Returns a new list on each call, empty when the table is empty or the query fails.
     */
    public List getAllGifts() {
        return queryGifts(null, null);
    }

    /**
     * pickup_type 0 and 1 are the two kinds of gift split by these helpers.
     */
    public List getGiftsPickupType0() {
        // The type goes in as a bound argument rather than being written into the selection text.
        return queryGifts("pickup_type=?", new String[]{String.valueOf(0)});
    }

    public GiftInfo getGift(int id) {
        // No orderBy is passed, so if several rows matched, the one returned would be whichever
        // SQLite yields first.
        return queryGift("_id=?", new String[]{String.valueOf(id)}, null);
    }

    public List getGiftsPickupType1() {
        return queryGifts("pickup_type=?", new String[]{String.valueOf(1)});
    }


    /**
     * A null selection with null args returns every row.
     */
    private List queryGifts(String selection, String[] selectionArgs) {
        Cursor c = null;
        // Created before the try, so a failing query still returns an empty list and never null.
        List list = new ArrayList();
        try {
            // Selecting every column ties the indexes below to the table layout: 0 is _id, 1
            // gift_id, on through valid_time_end at 14. Changing the schema means updating both
            // readers here.
            c = getReadableDb().query("my_gifts",
                    null,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    "expired DESC, _id DESC");

            // moveToFirst is false for an empty result, which skips the loop and returns the empty
            // list.
            if (c != null && c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    int id = c.getInt(0);
                    long giftId = c.getLong(1);
                    int gameId = c.getInt(2);
                    String packageName = c.getString(3);
                    String giftCode = c.getString(4);
                    int pickupType = c.getInt(5);
                    int isTransfer = c.getInt(6);
                    int isMulti = c.getInt(7);
                    String title = c.getString(8);
                    String summary = c.getString(9);
                    String iconUrl = c.getString(10);
                    String iconDestPath = c.getString(11);
                    int expired = c.getInt(12);
                    long validTimeBegin = c.getLong(13);
                    long validTimeEnd = c.getLong(14);

                    // The GiftInfo constructor also parses giftCode into properties, so each row's
                    // code is parsed here.
                    GiftInfo gift = new GiftInfo(id, giftId, gameId, packageName, giftCode, pickupType, isTransfer, isMulti, title, summary, iconUrl, iconDestPath, expired, validTimeBegin, validTimeEnd);
                    Logger.verbose(gift.toString());
                    list.add(gift);
                    // Without this step the loop would never reach isAfterLast.
                    c.moveToNext();
                }
            }
        } catch (Exception e) {
        } finally {
            if (c != null) {
                // Closed in finally, so the cursor is released on success and on failure.
                c.close();
            }
        }
        return list;

    }

    public GiftInfo getGiftByGiftId(long giftId) {
        // gift_id may match several rows. queryGift passes the orderBy argument to the query, so
        // the first row by expired DESC, then newest _id, comes back.
        return queryGift("gift_id=?", new String[]{String.valueOf(giftId)}, "expired DESC, _id DESC");
    }

    private GiftInfo queryGift(String selection, String[] selectionArgs, String orderBy) {
        Cursor c = null;
        // Stays null when no row matches.
        GiftInfo gift = null;
        try {
            c = getReadableDb().query("my_gifts",
                    null,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    orderBy);

            if (c != null && c.moveToFirst()) {
                // Only the first row of the result is turned into a GiftInfo.
                if (!c.isAfterLast()) {
                    int id = c.getInt(0);
                    long giftId = c.getLong(1);
                    int gameId = c.getInt(2);
                    String packageName = c.getString(3);
                    String giftCode = c.getString(4);
                    int pickupType = c.getInt(5);
                    int isTransfer = c.getInt(6);
                    int isMulti = c.getInt(7);
                    String title = c.getString(8);
                    String summary = c.getString(9);
                    String iconUrl = c.getString(10);
                    String iconDestPath = c.getString(11);
                    int expired = c.getInt(12);
                    long validTimeBegin = c.getLong(13);
                    long validTimeEnd = c.getLong(14);

                    gift = new GiftInfo(id, giftId, gameId, packageName, giftCode, pickupType, isTransfer, isMulti, title, summary, iconUrl, iconDestPath, expired, validTimeBegin, validTimeEnd);

                    Logger.verbose(gift.toString());
                }
            }

            // Returning inside the try still runs the finally block, so the cursor is closed
            // first.
            return gift;
        } catch (Exception e) {
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // Reached only on an exception; a query that finds nothing returns null from inside the
        // try block.
        return null;
    }

    public long insertGift(GiftInfo gift) {
        // Stays -1 when an exception occurs; SQLiteDatabase.insert also returns -1 when the insert
        // itself fails, so both cases look the same to the caller.
        long result = -1;
        try {

            SQLiteDatabase db = getWritableDb();
            // _id is never put, so the database assigns it and the gift's id field is ignored.
            ContentValues cv = new ContentValues();
            cv.put("gift_id", gift.giftId);
            cv.put("game_id", gift.gameId);
            cv.put("package_name", gift.packageName);
            cv.put("gift_code", gift.giftCode);
            cv.put("pickup_type", gift.pickupType);
            cv.put("is_transfer", gift.isTransfer);
            cv.put("is_multi", gift.isMulti);
            cv.put("title", gift.title);
            cv.put("summary", gift.summary);
            cv.put("icon_url", gift.iconUrl);
            cv.put("icon_dest_path", gift.iconDestPath);
            cv.put("expired", gift.expired);
            cv.put("valid_time_begin", gift.validTimeBegin);
            cv.put("valid_time_end", gift.validTimeEnd);

            result = db.insert("my_gifts", null, cv);
            Logger.verbose("result: " + result);

        } catch (Exception e) {
        }
        return result;
    }

    public int deleteGift(long giftId) {
        int result = 0;
        try {
            SQLiteDatabase db = getWritableDb();
            String whereClause = "gift_id=?";
            String[] whereArgs = new String[]{String.valueOf(giftId)};
            // Removes every row with this gift_id, of both pickup types, and returns how many
            // went; 0 when none matched.
            result = db.delete("my_gifts", whereClause, whereArgs);
            Logger.verbose("result: " + result);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Deletes only pickup-type-1 rows for this gift, leaving type-0 rows with the same gift_id.
     */
    public int deletePickupType1Gift(long giftId) {
        int result = 0;
        try {
            SQLiteDatabase db = getWritableDb();
            String whereClause = "pickup_type=? AND gift_id=?";
            // The arguments follow the placeholders in order: pickup_type first, then gift_id.
            String[] whereArgs = new String[]{String.valueOf(1), String.valueOf(giftId)};
            result = db.delete("my_gifts", whereClause, whereArgs);
            Logger.verbose("result: " + result);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Matches on the local _id, not on gift_id, so only one row changes.
     */
    public int updateGiftValidity(int id, int expired, long validTimeBegin, long validTimeEnd) {
        int result = 0;
        try {
            SQLiteDatabase db = getReadableDb();
            ContentValues cv = new ContentValues();
            // Only these three columns change; the code, title and other columns keep their
            // values.
            cv.put("expired", expired);
            cv.put("valid_time_begin", validTimeBegin);
            cv.put("valid_time_end", validTimeEnd);
            String whereClause = "_id=?";
            String[] whereArgs = new String[]{String.valueOf(id)};
            // The result is the count of changed rows, 0 when no row has this _id or the update
            // fails.
            result = db.update("my_gifts", cv, whereClause, whereArgs);
            Logger.verbose("result: " + result);

        } catch (Exception e) {
        }
        return result;
    }

}
