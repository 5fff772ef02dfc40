/*
 * Tracks games the user has marked as interesting in the interested_game table, mapping rows to
 * InterestedGame objects. Lookups, deletes and updates key on game_id, while the full list is
 * ordered by _id descending. Reads take columns by position from a query that selects every
 * column. They therefore rely on the table order _id, game_id, package_name, title, summary,
 * icon_url, icon_dest_path that the indices imply. Failures are caught and turned into null, an
 * empty or partial list, -1 or 0.
 */
package cn.brivovia.gamemanager.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.brivovia.gamemanager.model.InterestedGame;
import cn.brivovia.gamemanager.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class InterestedGameDao extends BaseDao {

    public InterestedGameDao(SQLiteOpenHelper dbHelper) {
        super(dbHelper);
    }

    /**
     * Returns the first row with this game_id, or null when none exists or the query throws.
     * Column 1 is not read because the argument already holds the game id.
     */
    public InterestedGame getInterestedGame(int gameId) {
        Cursor c = null;
        InterestedGame g = null;
        try {
            c = getReadableDb().query("interested_game",
                    null,
                    "game_id=?",
                    new String[]{String.valueOf(gameId)},
                    null, null, null);
            if (c != null && c.moveToFirst()) {
                if (!c.isAfterLast()) {
                    int id = c.getInt(0);
                    String packageName = c.getString(2);
                    String title = c.getString(3);
                    String summary = c.getString(4);
                    String iconUrl = c.getString(5);
                    String iconDestPath = c.getString(6);

                    g = new InterestedGame(id, gameId, packageName, title, summary, iconUrl, iconDestPath);
                    Logger.verbose(g.toString());
                }
            }

            // g is still null when the cursor had no row, so the no-match case also returns null
            // from here, after finally closes the cursor.
            return g;
        } catch (Exception e) {
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /**
     * Returns all rows with the largest _id first; each cursor step builds one InterestedGame from
     * columns 0 to 6.
     */
    public List getAllInterestedGames() {
        Cursor c = null;
        List list = new ArrayList();
        try {
            c = getReadableDb().query("interested_game",
                    null,
                    null,
                    null,
                    null,
                    null,
                    "_id" + " DESC");

            if (c != null && c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    int id = c.getInt(0);
                    int gameId = c.getInt(1);
                    String packageName = c.getString(2);
                    String title = c.getString(3);
                    String summary = c.getString(4);
                    String iconUrl = c.getString(5);
                    String iconDestPath = c.getString(6);

                    InterestedGame g = new InterestedGame(id, gameId, packageName, title, summary, iconUrl, iconDestPath);

                    Logger.verbose(g.toString());
                    list.add(g);

                    c.moveToNext();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    /**
     * _id is left for the database to assign. Returns the new row ID, or -1 if the insert fails or
     * throws.
     */
    public long insertInterestedGame(InterestedGame gift) {
        long result = -1;
        try {

            SQLiteDatabase db = getWritableDb();
            ContentValues cv = new ContentValues();
            cv.put("game_id", gift.gameId);
            cv.put("package_name", gift.packageName);
            cv.put("title", gift.title);
            cv.put("summary", gift.summary);
            cv.put("icon_url", gift.iconUrl);
            cv.put("icon_dest_path", gift.iconDestPath);

            result = db.insert("interested_game", null, cv);
            Logger.verbose("result: " + result);

        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Deletes every row with this game_id and returns the count, 0 when nothing matched or an
     * error occurred.
     */
    public int deleteInterestedGame(int gameId) {
        int result = 0;
        try {
            SQLiteDatabase db = getWritableDb();
            String whereClause = "game_id=?";
            String[] whereArgs = new String[]{String.valueOf(gameId)};
            result = db.delete("interested_game", whereClause, whereArgs);
            Logger.verbose("result: " + result);

        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Writes only the columns present in the caller's ContentValues to rows with this game_id, and
     * returns the number of rows changed.
     */
    public int updateInterestedGame(ContentValues cv, int gameId) {
        int result = 0;
        try {
            SQLiteDatabase db = getReadableDb();
            String whereClause = "game_id=?";
            String[] whereArgs = new String[]{String.valueOf(gameId)};
            result = db.update("interested_game", cv, whereClause, whereArgs);
            Logger.verbose("result: " + result);

        } catch (Exception e) {
        }
        return result;
    }

}
