/*
 * A plain holder for a followed game, filled through either the empty constructor or the full one.
 */
package cn.brivovia.gamemanager.model;

/**
 * A followed game, a row of interested_game.
 */
public class InterestedGame {
	public int id;
	public int gameId;
	public String packageName;
	public String title;
	public String summary;
	public String iconUrl;
	public String iconDestPath;

	public InterestedGame() {
	}

	public InterestedGame(int id, int gameId, String packageName, String title, String summary, String iconUrl, String iconDestPath) {
		this.id = id;
		this.gameId = gameId;
		this.packageName = packageName;
		this.title = title;
		this.summary = summary;
		this.iconUrl = iconUrl;
		this.iconDestPath = iconDestPath;
	}

	public String toString() {
		// Lists id, gameId, packageName and title only; summary and the icon fields are left out.
		return "InterestedGame[" + id + ", " + gameId + ", " + packageName + ", " + title + "]";
	}
}
