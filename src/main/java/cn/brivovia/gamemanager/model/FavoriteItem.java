/*
 * A plain holder for a favourite game; the one constructor sets all eleven public fields in
 * argument order.
 */
package cn.brivovia.gamemanager.model;

/**
 * A favourite game, a row of favorites.
 */
public class FavoriteItem {
	public int gameId;
	public String title;
	public String versionName;
	public int versionCode;
	public String url;
	public String appUrl;
	public String appIconUrl;
	public String appIconDestPath;
	/**
	 * A long, unlike the int versionCode, so file sizes beyond the int range fit.
	 */
	public long fileLength;
	public int gameType;
	public String category;

	public FavoriteItem(int gameId, String title, String versionName, int versionCode, String url, String appUrl,
			String appIconUrl, String appIconDestPath, long fileLength, int gameType, String category) {
		this.gameId = gameId;
		this.title = title;
		this.versionName = versionName;
		this.versionCode = versionCode;
		this.url = url;
		this.appUrl = appUrl;
		this.appIconUrl = appIconUrl;
		this.appIconDestPath = appIconDestPath;
		this.fileLength = fileLength;
		this.gameType = gameType;
		this.category = category;
	}
}
