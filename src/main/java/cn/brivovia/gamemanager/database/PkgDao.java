/*
 * Keeps a set of package names in the pkgs table of the database PkgDbHelper opens. savePkgs
 * writes a whole JSON array in one transaction, savePkg and remove handle one name, and
 * isPkgExists checks membership. Every method catches and prints exceptions and reports failure as
 * false or not at all.
 */
package cn.brivovia.gamemanager.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import cn.brivovia.gamemanager.util.FileUtil;

import org.json.JSONArray;

/**
 * pkgs 表中包名的存取
 */
public class PkgDao extends BaseDao {
	public PkgDao(PkgDbHelper databaseHelper) {
		super(databaseHelper);
	}

	public boolean isPkgExists(String pkgName) {
		boolean exists = false;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = getReadableDb();
			// Here the name is escaped and inlined between quotes, while the write methods bind it
			// as a parameter.
			String sql = "SELECT 1 FROM pkgs WHERE pkg_name='" + FileUtil.escapeSql(pkgName) + "'";
			cursor = db.rawQuery(sql, null);
			// A matching row makes exists true. No row, or an exception, leaves it false.
			if (cursor.moveToFirst()) {
				if (!cursor.isAfterLast()) {
					exists = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return exists;
	}

	public boolean savePkgs(JSONArray pkgs) {
		boolean dbTransactionStarted = false;
		SQLiteDatabase db = null;
		try {
			db = getWritableDb();
			// If any bind or insert throws, setTransactionSuccessful is never reached,
			// endTransaction rolls back every name inserted so far, and false is returned. An
			// empty array commits nothing and returns true.
			db.beginTransaction();
			dbTransactionStarted = true;

			SQLiteStatement statement = db.compileStatement("INSERT OR REPLACE INTO pkgs (pkg_name) VALUES (?)");
			for (int i = 0; i < pkgs.length(); i++) {
				statement.bindString(1, pkgs.getString(i));
				statement.executeInsert();
			}
			db.setTransactionSuccessful();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The flag keeps endTransaction from running when getWritableDb or beginTransaction
			// failed.
			if (dbTransactionStarted) {
				db.endTransaction();
			}
		}
		return false;
	}

	/***
	 * 保存包名
	 */
	public boolean savePkg(String pkg) {
		boolean savePkgs = false;
		try {
			SQLiteDatabase db = getWritableDb();
			db.execSQL("INSERT OR REPLACE INTO pkgs (pkg_name) VALUES (?)", new Object[]{pkg});
			savePkgs = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return savePkgs;
	}

	/**
	 * 删除包名
	 */
	public void remove(String pkg) {
		try {
			getWritableDb().execSQL("DELETE FROM pkgs WHERE pkg_name=?", new Object[]{pkg});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
