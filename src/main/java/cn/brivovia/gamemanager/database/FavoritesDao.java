/*
 * Stores the user's favorite games in the favorites table and reads them back as FavoriteItem
 * objects, using database handles obtained from BaseDao. Saving writes a whole row from a
 * FavoriteItem; removal and membership checks key on game_id. The list query returns rows with the
 * highest timestamp first. Every method catches its own exceptions, so callers get an empty or
 * partial list, false, or a silent no-op instead of an error.
 */
package cn.brivovia.gamemanager.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.brivovia.gamemanager.model.FavoriteItem;
import cn.brivovia.gamemanager.util.FileUtil;

import java.util.ArrayList;
import java.util.List;

public class FavoritesDao extends BaseDao {

    public FavoritesDao(SQLiteOpenHelper dbHelper) {
        super(dbHelper);
    }

    /**
     * Builds one FavoriteItem per row. The getX indices follow the order of the SELECT column
     * list, so adding or reordering a selected column means shifting every index after it.
     */
    public List getFavorites() {
        Cursor c = null;
        List list = new ArrayList();
        try {
            c = getReadableDb().rawQuery(
                    "SELECT game_id, title, version_name, version_code, url, app_url, app_icon_url, app_icon_dest_path, file_length, game_type, category FROM favorites ORDER BY timestamp DESC", null);
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    int gameId = c.getInt(0);
                    String gameTitle = c.getString(1);
                    String versionName = c.getString(2);
                    int versionCode = c.getInt(3);
                    String url = c.getString(4);
                    String appUrl = c.getString(5);
                    String appIconUrl = c.getString(6);
                    String appIconDestPath = c.getString(7);
                    int fileLength = c.getInt(8);
                    int gameType = c.getInt(9);
                    String category = c.getString(10);

                    FavoriteItem item = new FavoriteItem(gameId, gameTitle, versionName, versionCode, url, appUrl, appIconUrl, appIconDestPath, fileLength,
                            gameType, category);

                    list.add(item);

                    c.moveToNext();
                }
            }

        } catch (Exception e) {
            // If reading fails partway through, the items collected before the failure are still
            // returned.
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    public void saveFavorite(FavoriteItem item) {
        try {
            SQLiteDatabase db = getWritableDb();
            StringBuilder sb = FileUtil.obtainStringBuilder();
            // With INSERT OR REPLACE, a new row that conflicts with a uniqueness constraint on the
            // table makes SQLite delete the stored row and insert this one, so a conflicting save
            // overwrites rather than throws.
            sb.append("INSERT OR REPLACE INTO favorites (game_id, title, version_name, version_code, url, app_url, app_icon_url, app_icon_dest_path, file_length, game_type, category) VALUES ")
                    .append("(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

            // values are bound as arguments, so no manual quoting is needed
            db.execSQL(sb.toString(), new Object[]{item.gameId, item.title, item.versionName, item.versionCode,
                    item.url, item.appUrl, item.appIconUrl, item.appIconDestPath, item.fileLength, item.gameType,
                    item.category});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeFavorite(int gameId) {
        try {
            SQLiteDatabase db = getWritableDb();
            // Deletes every row with this game_id; when no row matches, nothing changes and no
            // error is raised.
            db.execSQL("DELETE FROM favorites WHERE game_id=" + gameId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isFavorite(int gameId) {
        Cursor c = null;
        try {
            // Any matching row makes the result true. SELECT 1 fetches a constant instead of
            // column data, since only the row's existence matters.
            c = getReadableDb().rawQuery("SELECT 1 FROM favorites WHERE game_id=" + gameId, null);
            if (c.moveToFirst()) {
                if (!c.isAfterLast()) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return false;
    }
}
