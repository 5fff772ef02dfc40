package cn.brivovia.gamemanager.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens pkgs.db, the store's known packages. The file normally comes unpacked from the asset
 * "pkgs"; the table is created here when it is not there.
 */
public class PkgDbHelper extends SQLiteOpenHelper {

    public static String DB_NAME = "pkgs.db";

    public PkgDbHelper(Context context) {
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS keeps a table unpacked from the asset. onUpgrade reuses this, so an
        // upgrade never alters or drops the existing table.
        db.execSQL("CREATE TABLE IF NOT EXISTS pkgs(pkg_name text primary key, game_id int, type tinyint, category text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }
}
