/*
 * A plain holder set by one constructor; json keeps a reference to a server object beside the
 * separate fields, stored as given.
 */
package cn.brivovia.gamemanager.model;

import org.json.JSONObject;

/**
 * A newer version the server offers for an installed game.
 */
public class UpgradeInfo {
	public String packageName;
	public String versionName;
	public String description;
	public long fileSize;
	public int gameId;
	public JSONObject json;

	public UpgradeInfo(String packageName, String versionName, String description, long fileSize, int gameId, JSONObject json) {
		this.packageName = packageName;
		this.versionName = versionName;
		this.description = description;
		this.fileSize = fileSize;
		this.gameId = gameId;
		this.json = json;
	}
}
