/*
 * A serializable record of one download, with no behaviour beyond its two constructors. The
 * shorter constructor forwards to the longer one with a timestamp of 0.
 */
package cn.brivovia.gamemanager.model;

import java.io.Serializable;

/**
 * One download record, a row of download_list_new2 (type 0) or download_list_packet_new
 * (type 1, a data packet). Handed to DownloadService in the "downloadRecord" extra.
 */
public class DownloadTask implements Serializable {
	/**
	 * Declared explicitly, so serialization does not rely on an id computed from the class layout.
	 */
	private static final long serialVersionUID = 1L;

	/** game_id */
	public int gameId;
	/** pkg_name */
	public String packageName;
	/** app_name */
	public String appName;
	/** version_name */
	public String versionName;
	/** version_code */
	public int versionCode;
	/** app_url, the remote file */
	public String downloadUrl;
	/** app_dest_path, the local file */
	public String apkPath;
	/** app_icon_url */
	public String iconUrl;
	/** app_icon_dest_path */
	public String iconPath;
	/** signature */
	public String signature;
	/** downloaded_bytes */
	public long downloadedBytes;
	/** file_length */
	public long fileLength;
	/** 0 waiting, 1 running, 2 paused, 3 done, 5 installing, 6 extracting */
	public int state;
	/** timestamp, seconds */
	public long timestamp;
	/** game_type */
	public int gameType;
	/** category */
	public String category;
	/** 0 an app, 1 a data packet */
	public int type;
	/** versionUpdateDesc, the data packet's install dir */
	public String dataPkgPath;
	/** id, the game or packet id */
	public int id;

	public DownloadTask(int gameId, String packageName, String appName, String versionName, int versionCode,
			String downloadUrl, String apkPath, String iconUrl, String iconPath, String signature, long downloadedBytes,
			long fileLength, int state, int gameType, String category, int type, String dataPkgPath, int id) {
		// Passes 0L as the timestamp, placed between state and gameType to match the full
		// constructor's order.
		this(gameId, packageName, appName, versionName, versionCode, downloadUrl, apkPath, iconUrl, iconPath, signature,
				downloadedBytes, fileLength, state, 0L, gameType, category, type, dataPkgPath, id);
	}

	public DownloadTask(int gameId, String packageName, String appName, String versionName, int versionCode,
			String downloadUrl, String apkPath, String iconUrl, String iconPath, String signature, long downloadedBytes,
			long fileLength, int state, long timestamp, int gameType, String category, int type, String dataPkgPath, int id) {
		// Every argument is copied to its field one to one with no checks, so a null URL or path,
		// or downloadedBytes larger than fileLength, is stored as given.
		this.gameId = gameId;
		this.packageName = packageName;
		this.appName = appName;
		this.versionName = versionName;
		this.versionCode = versionCode;
		this.downloadUrl = downloadUrl;
		this.apkPath = apkPath;
		this.iconUrl = iconUrl;
		this.iconPath = iconPath;
		this.signature = signature;
		this.downloadedBytes = downloadedBytes;
		this.fileLength = fileLength;
		this.state = state;
		this.timestamp = timestamp;
		this.gameType = gameType;
		this.category = category;
		this.type = type;
		this.dataPkgPath = dataPkgPath;
		this.id = id;
	}
}
