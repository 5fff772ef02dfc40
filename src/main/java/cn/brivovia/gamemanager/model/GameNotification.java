/*
 * A plain holder for a server notice; the one constructor sets every public field.
 */
package cn.brivovia.gamemanager.model;

/**
 * A notice from the server, a row of notifications_tb.
 */
public class GameNotification {
	public int code;
	public int type;
	public String title;
	public String content;
	/**
	 * Times are kept in two forms, showTime, validStart and validEnd as longs and showStart and
	 * showEnd as strings, and nothing here converts between them.
	 */
	public long showTime;
	public String url;
	public int status;
	public long validStart;
	public long validEnd;
	public String showStart;
	public String showEnd;

	public GameNotification(int code, int type, String title, String content, long showTime, String url, int status,
			long validStart, long validEnd, String showStart, String showEnd) {
		this.code = code;
		this.type = type;
		this.title = title;
		this.content = content;
		this.showTime = showTime;
		this.url = url;
		this.status = status;
		this.validStart = validStart;
		this.validEnd = validEnd;
		this.showStart = showStart;
		this.showEnd = showEnd;
	}
}
