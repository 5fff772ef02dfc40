/*
 * Stores download tasks in SQLite across two tables: download_list_new2 holds ordinary tasks keyed
 * by game_id plus pkg_name, and download_list_packet_new holds packet tasks that are mostly keyed
 * by id. Each method builds its SQL with StringBuilder or string concatenation, puts numbers
 * straight into the text, and either binds the package name, signature and category as parameters
 * or passes text through FileUtil.escapeSql inside quotes. Only the two insert methods and the two
 * load methods hold the shared static lock. Every method catches its own exceptions and prints
 * them, so callers see a default result instead of an error. Loaded rows become DownloadTask
 * objects carrying a flag of 0 for ordinary rows and 1 for packet rows.
 */
package cn.brivovia.gamemanager.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.brivovia.gamemanager.model.DownloadTask;
import cn.brivovia.gamemanager.util.FileUtil;
import cn.brivovia.gamemanager.util.NativeUtil;

import java.util.ArrayList;
import java.util.List;

public class DownloadDatabase extends BaseDao {
	/**
	 * Static, so one monitor is shared by every DownloadDatabase instance in the process, not just
	 * by one helper.
	 */
	private static final Object lock = new Object();

	public DownloadDatabase(SQLiteOpenHelper sqLiteOpenHelper) {
		super(sqLiteOpenHelper);
	}

	/**
	 * Looks for a row with the same game_id and pkg_name. If one exists, it moves that row from
	 * state 2 to state 0, leaves a row in any other state as it is, and returns false. If none
	 * exists, it inserts a new row and returns true. Columns the insert does not name, such as
	 * downloaded_bytes, state and timestamp, take the table's defaults.
	 */
	public boolean saveOrUpdateTask(DownloadTask downloadInfo) 
	{
		synchronized (lock) {
			Cursor cursor = null;
			boolean added = false;
			try {
				SQLiteDatabase db = getWritableDb();
				StringBuilder sb = FileUtil.obtainStringBuilder();
				// game_id is appended as a number, while pkg_name is bound. String.valueOf turns a
				// null package name into the text "null", so the bound argument is never null.
				sb.append("SELECT 1 FROM ").append("download_list_new2").append(" WHERE game_id=").append(downloadInfo.gameId).append(" AND pkg_name=?");
				cursor = db.rawQuery(sb.toString(), new String[]{String.valueOf(downloadInfo.packageName)});
				// moveToFirst is true only when the query returned at least one row, which is how
				// existence is tested here.
				if(cursor.moveToFirst() && !cursor.isAfterLast()){
					sb.delete(0, sb.length());
					sb.append("UPDATE ").append("download_list_new2").append(" SET state=").append(0)
						.append(" WHERE game_id=").append(downloadInfo.gameId).append(" AND pkg_name=?")
						.append(" AND state=").append(2);
					db.execSQL(sb.toString(), new Object[]{String.valueOf(downloadInfo.packageName)});
				}else{
					sb.delete(0, sb.length());
					// Positional placeholders fall on pkg_name, signature and category, in that
					// order. The array on the execSQL line must list them in the same order, or
					// values will land in the wrong columns. With OR IGNORE, a constraint conflict
					// makes SQLite skip the row without throwing.
					sb.append("INSERT OR IGNORE INTO ").append("download_list_new2").append(" (game_id, pkg_name, app_name, version_name, version_code,")
						.append(" app_url, app_dest_path, app_icon_url, app_icon_dest_path, signature, file_length, game_type,")
						.append(" category, id)").append(" VALUES (").append(downloadInfo.gameId).append(", ?, ")
						.append('\'').append(FileUtil.escapeSql(downloadInfo.appName)).append("', ").append('\'')
						.append(FileUtil.escapeSql(downloadInfo.versionName)).append("', ").append('\'').append(downloadInfo.versionCode).append("', ")
						.append('\'').append(FileUtil.escapeSql(downloadInfo.downloadUrl)).append("', ").append('\'').append(FileUtil.escapeSql(downloadInfo.apkPath))
						.append("', ").append('\'').append(FileUtil.escapeSql(downloadInfo.iconUrl)).append("', ").append('\'').append(FileUtil.escapeSql(downloadInfo.iconPath))
						.append("', ?, ").append(downloadInfo.fileLength).append(", ").append(downloadInfo.gameType)
						.append(", ?, ").append(downloadInfo.id).append(')');
					db.execSQL(sb.toString(), new Object[]{String.valueOf(downloadInfo.packageName), String.valueOf(downloadInfo.signature),
						String.valueOf(downloadInfo.category)});
					added = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				added = true;
			} finally {
				if (cursor != null)
					cursor.close();
			}
			return added;
		}
	}
	
	/**
	 * Returns false only when a row with this id already exists, after resetting its state from 2
	 * to 0. The INSERT OR IGNORE below runs whether or not the row existed, so any duplicate is
	 * settled by the table's constraints.
	 */
	public boolean insertPacketTask(DownloadTask downloadInfo) {
		synchronized (lock) {
			Cursor cursor = null;
			boolean isInsert = true;
			try {
				SQLiteDatabase db = getWritableDb();
				StringBuilder sb = FileUtil.obtainStringBuilder();
				sb.append("SELECT 1 FROM ").append("download_list_packet_new").append(" WHERE id=").append(downloadInfo.id);
				cursor = db.rawQuery(sb.toString(), null);
				if(cursor.moveToFirst() && !cursor.isAfterLast()){
					sb.delete(0, sb.length());
					sb.append("UPDATE ").append("download_list_packet_new").append(" SET state=").append(0)
						.append(" WHERE id=").append(downloadInfo.id).append(" AND state=").append(2);
					db.execSQL(sb.toString());
					isInsert = false;
				}
				
				sb.delete(0, sb.length());
				// Unlike the ordinary table, there is no file_length here. The four placeholders
				// map to pkg_name, signature, category and versionUpdateDesc, the last one taking
				// dataPkgPath, in the order of the bind array.
				sb.append("INSERT OR IGNORE INTO ").append("download_list_packet_new").append(" (id, game_id, pkg_name, app_name, version_name, version_code,")
					.append(" app_url, app_dest_path, app_icon_url, app_icon_dest_path, signature, game_type,")
					.append(" category, versionUpdateDesc)").append(" VALUES (").append(downloadInfo.id).append(", ").append(downloadInfo.gameId).
					append(", ?, ").append('\'').append(FileUtil.escapeSql(downloadInfo.appName)).append("', ").
					append('\'').append(FileUtil.escapeSql(downloadInfo.versionName)).append("', ").append('\'').append(downloadInfo.versionCode).append("', ")
					.append('\'').append(FileUtil.escapeSql(downloadInfo.downloadUrl)).append("', ").append('\'').append(FileUtil.escapeSql(downloadInfo.apkPath))
					.append("', ").append('\'').append(FileUtil.escapeSql(downloadInfo.iconUrl)).append("', ").append('\'').append(FileUtil.escapeSql(downloadInfo.iconPath))
					.append("', ?, ").append(downloadInfo.gameType)
					.append(", ?, ?").append(')');
				db.execSQL(sb.toString(), new Object[]{String.valueOf(downloadInfo.packageName), String.valueOf(downloadInfo.signature),
					String.valueOf(downloadInfo.category), String.valueOf(downloadInfo.dataPkgPath)});
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null)
					cursor.close();
			}
			return isInsert;
		}
	}
	
	public void deletePacketTask(int id) {
		try {
			getWritableDb().execSQL("DELETE FROM " + "download_list_packet_new" + " WHERE id=" + id);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns every ordinary task, newest timestamp first. If an exception occurs partway through,
	 * the rows read so far are still returned.
	 */
	public List loadDownloadTasks() 
	{
		synchronized (lock) {
			Cursor cursor = null;
			List downloadInfos = new ArrayList();
			try {
				SQLiteDatabase db = getReadableDb();
				// strftime('%s', timestamp) yields Unix seconds as text. Column 13 reads it with
				// getLong, so a stored time of one minute after the epoch becomes 60.
				cursor = db.rawQuery("SELECT game_id, pkg_name, app_name, version_name, version_code, app_url, app_dest_path, app_icon_url, app_icon_dest_path,"
					+ " signature, downloaded_bytes, file_length, state, strftime('%s', timestamp), game_type, category, id FROM " + "download_list_new2"
					+ " ORDER BY timestamp DESC", null);
				if(cursor.moveToFirst()){
					while (!cursor.isAfterLast()) {
						// Unlike getTask, this constructor also receives the timestamp. It passes
						// 0 and null for the flag and description, and the id from column 16 goes
						// last.
						DownloadTask downloadInfo = new DownloadTask(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor
								.getString(3), cursor.getInt(4), cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor
								.getString(8), cursor.getString(9), cursor.getLong(10), cursor.getLong(11), cursor.getInt(12), cursor
								.getLong(13), cursor.getInt(14), cursor.getString(15), 0, null, cursor.getInt(16));
						downloadInfos.add(downloadInfo);
						cursor.moveToNext();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null)
					cursor.close();
			}
			return downloadInfos;
		}
	}
	
	/**
	 * Packet tasks have no timestamp column in the select, so the shorter constructor is used. The
	 * flag is 1, and versionUpdateDesc is passed as the description.
	 */
	public List loadPacketTasks() 
	{
		synchronized (lock) {
			Cursor cursor = null;
			List downloadInfos = new ArrayList();
			try {
				SQLiteDatabase db = getReadableDb();
				cursor = db.rawQuery("SELECT id, game_id, pkg_name, app_name, version_name, version_code, app_url, app_dest_path, app_icon_url, app_icon_dest_path,"
					+ " signature, downloaded_bytes, file_length, state, game_type, category, versionUpdateDesc FROM " + "download_list_packet_new"
					+ " ORDER BY timestamp DESC", null);
				if(cursor.moveToFirst()){
					while (!cursor.isAfterLast()) {
						// The indexes start at 1 because column 0 holds id, which this constructor
						// takes as its last argument.
						DownloadTask downloadInfo = new DownloadTask(cursor.getInt(1), cursor.getString(2), cursor.getString(3), cursor
								.getString(4), cursor.getInt(5), cursor.getString(6), cursor.getString(7), cursor.getString(8), cursor
								.getString(9), cursor.getString(10), cursor.getLong(11), cursor.getLong(12), cursor.getInt(13), cursor
								.getInt(14), cursor.getString(15), 1, cursor.getString(16), cursor.getInt(0));
						downloadInfos.add(downloadInfo);
						cursor.moveToNext();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null)
					cursor.close();
			}
			return downloadInfos;
		}
	}

	/**
	 * Any of done, total or state equal to -1 leaves that column unchanged. For example, done=500,
	 * total=-1, state=4 gives "SET downloaded_bytes=500, state=4". When all three are -1, no
	 * statement runs.
	 */
	public void updateTaskProgress(int id, String pkgName, long done, long total, int state) 
	{
		try {
			SQLiteDatabase db = getWritableDb();
			StringBuilder sb = null;
			if (done != -1) {
				sb = new StringBuilder("UPDATE ").append("download_list_new2").append(" SET downloaded_bytes=").append(done);
			}
			if (total != -1) {
				if (sb != null) {
					sb.append(", file_length=").append(total);
				} else {
					sb = new StringBuilder("UPDATE ").append("download_list_new2").append(" SET file_length=").append(total);
				}
			}
			if (state != -1) {
				if (sb != null) {
					sb.append(", state=").append(state);
				} else {
					sb = new StringBuilder("UPDATE ").append("download_list_new2").append(" SET state=").append(state);
				}
			}
			if (sb != null) {
				// Here the package name is escaped and quoted into the text instead of being
				// bound, so it must go through FileUtil.escapeSql.
				sb.append(" WHERE game_id=").append(id).append(" AND pkg_name=").append('\'').append(FileUtil.escapeSql(pkgName)).append('\'');
				db.execSQL(sb.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same -1 skipping as updateTaskProgress, but rows are matched only on id, so pkg_name plays
	 * no part.
	 */
	public void updatePacketProgress(int id, long done, long total, int state) {
		try {
			SQLiteDatabase db = getWritableDb();
			StringBuilder sb = null;
			if (done != -1) {
				sb = new StringBuilder("UPDATE ").append("download_list_packet_new").append(" SET downloaded_bytes=").append(done);
			}
			if (total != -1) {
				if (sb != null) {
					sb.append(", file_length=").append(total);
				} else {
					sb = new StringBuilder("UPDATE ").append("download_list_packet_new").append(" SET file_length=").append(total);
				}
			}
			if (state != -1) {
				if (sb != null) {
					sb.append(", state=").append(state);
				} else {
					sb = new StringBuilder("UPDATE ").append("download_list_packet_new").append(" SET state=").append(state);
				}
			}
			if (sb != null) {
				sb.append(" WHERE id=").append(id);
				db.execSQL(sb.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes only the ordinary row for this game and package. Any packet row with the same
	 * game_id is left untouched.
	 */
	public void deleteTask(int gameId, String pkgName) 
	{
		try {
			getWritableDb().execSQL("DELETE FROM " + "download_list_new2" + " WHERE game_id=" + gameId + " AND pkg_name=?", new Object[]{String.valueOf(pkgName)});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Moves rows in state 0 or 1 to state 2 in both tables. Rows in any other state are not
	 * changed.
	 */
	public void pauseUnfinishedTasks() 
	{
		try {
			SQLiteDatabase db = getWritableDb();
			StringBuilder sb = new StringBuilder();
			sb.append("UPDATE ").append("download_list_new2").append(" SET state=").append(2).append(" WHERE state=")
				.append(0).append(" OR state=").append(1);
			db.execSQL(sb.toString());
			sb.delete(0, sb.length());
			sb.append("UPDATE ").append("download_list_packet_new").append(" SET state=").append(2).append(" WHERE state=")
				.append(0).append(" OR state=").append(1);
			db.execSQL(sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the ordinary table is touched: rows in state 5 or 6 become state 3.
	 */
	public void markFinishedTasksInstalled() 
	{
		try {
			SQLiteDatabase db = getWritableDb();
			StringBuilder sb = new StringBuilder();
			sb.append("UPDATE ").append("download_list_new2").append(" SET state=").append(3).append(" WHERE state=")
				.append(5).append(" OR state=").append(6);
			db.execSQL(sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For each ordinary row whose app_dest_path NativeUtil.fileExists reports as missing, it
	 * resets downloaded_bytes to 0 and state to 2. It does this both on that row and on packet
	 * rows with the same game_id and pkg_name. The updates run while the cursor over the same
	 * table is still open.
	 */
	public void checkMissingFiles() 
	{
		Cursor cursor = null;
		try {
			SQLiteDatabase db = getWritableDb();
			StringBuilder sb;
			cursor = db.rawQuery("SELECT game_id, pkg_name, app_dest_path FROM " + "download_list_new2", null);
			if (cursor.moveToFirst()) {
				sb = new StringBuilder();
				while (!cursor.isAfterLast()) {
					int gameId = cursor.getInt(0);
					String pkgName = cursor.getString(1);
					String fileNames = cursor.getString(2);
					if (!NativeUtil.fileExists(fileNames)) {
						sb.append("UPDATE ").append("download_list_new2").append(" SET downloaded_bytes=0, state=").append(2)
							.append(" WHERE game_id=").append(gameId).append(" AND pkg_name=?");
						db.execSQL(sb.toString(), new Object[]{String.valueOf(pkgName)});
						// The builder must be emptied between the two statements and again after
						// the second. Otherwise the next update would be appended to the old text,
						// and the next row's SQL would be malformed.
						sb.delete(0, sb.length());
						sb.append("UPDATE ").append("download_list_packet_new").append(" SET downloaded_bytes=0, state=").append(2)
							.append(" WHERE game_id=").append(gameId).append(" AND pkg_name=?");
						db.execSQL(sb.toString(), new Object[]{String.valueOf(pkgName)});
						sb.delete(0, sb.length());
					}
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
	}

	/**
	 * True when at least one ordinary row matches the game and package. Errors yield false.
	 */
	public boolean hasTask(int appId, String pkgName) 
	{
		Cursor cursor = null;
		boolean has = false;
		try {
			SQLiteDatabase db = getReadableDb();
			cursor = db.rawQuery("SELECT 1 FROM " + "download_list_new2" + " WHERE game_id=" + appId + " AND pkg_name=?", new String[]{String.valueOf(pkgName)});
			if(cursor.moveToFirst() && !cursor.isAfterLast()){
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
	
	/**
	 * gameId and pkgName in the result come from the arguments rather than columns 0 and 1. The
	 * flag is 0 and the description is "". Returns null when no row matches or the query fails.
	 */
	public DownloadTask getTask(int gameId, String pkgName)
	{
		Cursor cursor = null;
		try {
			SQLiteDatabase db = getReadableDb();
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT game_id, pkg_name, app_name, version_name, version_code, app_url, app_dest_path, app_icon_url, app_icon_dest_path,")
				.append(" signature, downloaded_bytes, file_length, state, game_type, category, id FROM ").append("download_list_new2").append(" WHERE game_id=")
				.append(gameId).append(" AND pkg_name=?");
			cursor = db.rawQuery(sb.toString(), new String[]{String.valueOf(pkgName)});
			if(cursor.moveToFirst() && !cursor.isAfterLast()){
				return new DownloadTask(gameId, pkgName, cursor.getString(2), cursor.getString(3), cursor.getInt(4), cursor
						.getString(5), cursor.getString(6), cursor.getString(7), cursor.getString(8), cursor.getString(9), cursor
						.getLong(10), cursor.getLong(11), cursor.getInt(12), cursor.getInt(13), cursor.getString(14), 0, "", cursor.getInt(15));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
	
	/**
	 * First counts ordinary rows with this package and version. Zero gives null. Exactly one is
	 * returned whatever its file_length. With more than one, the file_length filter is added, and
	 * the result can be null if none match.
	 */
	public DownloadTask findTaskByVersion(String pkgName, int versionCode, long fileSize) {
		Cursor cursor = null;
		try {
			SQLiteDatabase db = getReadableDb();
			cursor = db.rawQuery("SELECT count(*) from " + "download_list_new2" + " WHERE pkg_name=?"
					+ " AND version_code=" + versionCode, new String[]{String.valueOf(pkgName)});
			if(cursor.moveToFirst() && !cursor.isAfterLast()){
				int count = cursor.getInt(0);
				if(count > 0) {
					// The count cursor is closed before the variable is reused. That way, the
					// finally block only has to close the second cursor.
					cursor.close();
					StringBuilder sb = new StringBuilder();
					sb.append("SELECT game_id, pkg_name, app_name, version_name, version_code, app_url, app_dest_path, app_icon_url, app_icon_dest_path,")
							.append(" signature, downloaded_bytes, file_length, state, game_type, category, id FROM ").append("download_list_new2")
							.append(" WHERE pkg_name=?")
							.append(" AND version_code=").append(versionCode);
					// Several rows share package and version: narrow down by file length
					if(count != 1){
						// For example, count=3 and fileSize=1024 appends " AND file_length=1024".
						// If several rows still match, the first row SQLite returns is used.
						sb.append(" AND file_length=").append(fileSize);
					}
					cursor = db.rawQuery(sb.toString(), new String[]{String.valueOf(pkgName)});
					if(cursor.moveToFirst() && !cursor.isAfterLast()){
						// The returned version code and file length are the arguments, not columns
						// 4 and 11. In the single-row case, file length can therefore differ from
						// what is stored.
						return new DownloadTask(cursor.getInt(0), pkgName, cursor.getString(2), cursor.getString(3), versionCode, cursor
							.getString(5), cursor.getString(6), cursor.getString(7), cursor.getString(8), cursor.getString(9), cursor
							.getLong(10), fileSize, cursor.getInt(12), cursor.getInt(13), cursor.getString(14), 0, "", cursor.getInt(15));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
	
	/**
	 * UNION removes duplicates, so this counts distinct game_id values that have a row in state
	 * other than 3 in either table. For example, game 7 unfinished in both tables and game 9 only
	 * in packets gives 2.
	 */
	public int countUnfinishedTasks()
	{
		Cursor cursor = null;
		int count = 0;
		try {
			SQLiteDatabase db = getReadableDb();
			cursor = db.rawQuery("select count(*) from (select game_id from download_list_new2 where  state!=3 union select game_id from download_list_packet_new where  state!=3)", null);
			if(cursor.moveToFirst() && !cursor.isAfterLast()){
				count = cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return count;
	}
	
	/**
	 * Looks the packet up by game_id and pkg_name rather than by id. The id read from column 0 is
	 * passed as the last constructor argument.
	 */
	public DownloadTask getPacketTask(int gameId, String pkgName)
	{
		Cursor cursor = null;
		try {
			SQLiteDatabase db = getReadableDb();
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT id, game_id, pkg_name, app_name, version_name, version_code, app_url, app_dest_path, app_icon_url, app_icon_dest_path,")
				.append(" signature, downloaded_bytes, file_length, state, game_type, category, versionUpdateDesc FROM ").append("download_list_packet_new")
				.append(" WHERE game_id=").append(gameId).append(" AND pkg_name=?");
			cursor = db.rawQuery(sb.toString(), new String[]{String.valueOf(pkgName)});
			if(cursor.moveToFirst() && !cursor.isAfterLast()){
				return new DownloadTask(gameId, pkgName, cursor.getString(3), cursor.getString(4), cursor.getInt(5), cursor
						.getString(6), cursor.getString(7), cursor.getString(8), cursor.getString(9), cursor.getString(10), cursor
						.getLong(11), cursor.getLong(12), cursor.getInt(13), cursor.getInt(14), cursor.getString(15), 1, cursor.getString(16), cursor.getInt(0));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Returns {state, version_code} from the first matching ordinary row. Returns null when
	 * nothing matches or the query fails.
	 */
	public int[] getTaskStateAndVersion(int appId, String pkgName)
	{
		Cursor cursor = null;
		try {
			SQLiteDatabase db = getReadableDb();
			cursor = db.rawQuery("SELECT state, version_code FROM " + "download_list_new2" + " WHERE game_id=" + appId + " AND pkg_name=?", new String[]{String.valueOf(pkgName)});
			if(cursor.moveToFirst() && !cursor.isAfterLast()){
				return new int[]{cursor.getInt(0), cursor.getInt(1)};
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
	
	/**
	 * Matches on game_id alone, so a row for any package counts.
	 */
	public boolean hasTaskForGame(int gameId)
	{
		Cursor cursor = null;
		boolean has = false;
		try {
			SQLiteDatabase db = getReadableDb();
			cursor = db.rawQuery("SELECT 1 FROM " + "download_list_new2" + " WHERE game_id=" + gameId, null);
			if(cursor.moveToFirst() && !cursor.isAfterLast()){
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
	
	/**
	 * pktId is compared against the game_id column. Integer.MAX_VALUE is returned when no row
	 * matches or the query fails, which keeps absence apart from any stored state.
	 */
	public int getPacketState(int pktId, String fromPkg)
	{
		Cursor cursor = null;
		int state = Integer.MAX_VALUE;
		try {
			SQLiteDatabase db = getReadableDb();
			cursor = db.rawQuery("SELECT state, version_code FROM " + "download_list_packet_new" + " WHERE game_id=" + pktId + " AND pkg_name=?", new String[]{String.valueOf(fromPkg)});
			if(cursor.moveToFirst() && !cursor.isAfterLast()){
				state = cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return state;
	}
}
