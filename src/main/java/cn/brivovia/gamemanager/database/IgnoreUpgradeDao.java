/*
 * Keeps a list of package names in the ignore_upgrade table, with add, remove and list operations.
 * Adding uses INSERT OR IGNORE, so a name that would violate a uniqueness constraint on the table
 * is skipped silently. The list returns names with the highest rowid first, which means newest
 * first under SQLite's usual rowid assignment.
 */
package cn.brivovia.gamemanager.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class IgnoreUpgradeDao extends BaseDao {
    public IgnoreUpgradeDao(SQLiteOpenHelper dbHelper) {
        super(dbHelper);
    }

    public void addIgnoredPackage(String packageName) {
        try {
            SQLiteDatabase db = getWritableDb();
            db.execSQL("INSERT OR IGNORE INTO ignore_upgrade (pkg_name) VALUES (?)", new Object[]{packageName});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeIgnoredPackage(String packageName) {
        try {
            SQLiteDatabase db = getWritableDb();
            db.execSQL("DELETE FROM ignore_upgrade WHERE pkg_name=?", new Object[]{packageName});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List getIgnoredPackages() {
        Cursor c = null;
        List packageNameList = new ArrayList();
        try {
            // Returning from inside try still runs the finally block, so the cursor is closed
            // before the list reaches the caller. On an exception, the names read so far are
            // returned.
            c = getReadableDb().rawQuery("SELECT pkg_name FROM ignore_upgrade ORDER BY rowid DESC", null);
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    String packageName = c.getString(0);// pkg_name

                    packageNameList.add(packageName);
                    c.moveToNext();
                }
            }
            return packageNameList;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return packageNameList;
    }
}
