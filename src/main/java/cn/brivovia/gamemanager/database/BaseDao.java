/*
 * Holds one shared SQLiteOpenHelper for the DAO subclasses and hands out its writable or readable
 * database, so every subclass opens connections through the same helper.
 */
package cn.brivovia.gamemanager.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BaseDao {
    protected SQLiteOpenHelper helper;

    public BaseDao(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    public SQLiteOpenHelper getHelper() {
        return helper;
    }

    public SQLiteDatabase getWritableDb() {
        return helper.getWritableDatabase();
    }

    public SQLiteDatabase getReadableDb() {
        return helper.getReadableDatabase();
    }
}
