package cn.brivovia.gamemanager.model;

import java.io.Serializable;

/**
 * One download record, a row of download_list_new2 (size 0) or download_list_packet_new
 * (size 1, a data packet). Handed to DownloadService in the "downloadRecord" extra.
 */
public class DownloadTask implements Serializable {
	private static final long serialVersionUID = 1L;

	/** game_id */
	public int id;
	/** pkg_name */
	public String name;
	/** app_name */
	public String iconUrl;
	/** version_name */
	public String packageName;
	/** version_code */
	public int versionCode;
	/** app_url, the remote file */
	public String versionName;
	/** app_dest_path, the local file */
	public String downloadUrl;
	/** app_icon_url */
	public String apkPath;
	/** app_icon_dest_path */
	public String signature;
	/** signature */
	public String fileHash;
	/** downloaded_bytes */
	public long startTime;
	/** file_length */
	public long endTime;
	/** 0 waiting, 1 running, 2 paused, 3 done, 5 installing, 6 extracting */
	public int state;
	/** timestamp, seconds */
	public long timestamp;
	/** game_type */
	public int flags;
	/** category */
	public String description;
	/** 0 an app, 1 a data packet */
	public int size;
	/** versionUpdateDesc, the data packet's install dir */
	public String category;
	/** id, the game or packet id */
	public int type;

	public DownloadTask(int id, String name, String iconUrl, String packageName, int versionCode, String versionName,
			String downloadUrl, String apkPath, String signature, String fileHash, long startTime, long endTime, int state,
			int flags, String description, int size, String category, int type) {
		this(id, name, iconUrl, packageName, versionCode, versionName, downloadUrl, apkPath, signature, fileHash,
				startTime, endTime, state, 0L, flags, description, size, category, type);
	}

	public DownloadTask(int id, String name, String iconUrl, String packageName, int versionCode, String versionName,
			String downloadUrl, String apkPath, String signature, String fileHash, long startTime, long endTime, int state,
			long timestamp, int flags, String description, int size, String category, int type) {
		this.id = id;
		this.name = name;
		this.iconUrl = iconUrl;
		this.packageName = packageName;
		this.versionCode = versionCode;
		this.versionName = versionName;
		this.downloadUrl = downloadUrl;
		this.apkPath = apkPath;
		this.signature = signature;
		this.fileHash = fileHash;
		this.startTime = startTime;
		this.endTime = endTime;
		this.state = state;
		this.timestamp = timestamp;
		this.flags = flags;
		this.description = description;
		this.size = size;
		this.category = category;
		this.type = type;
	}
}
