/*
 * Has only the implicit empty constructor, so every field starts at zero or null and is set
 * directly by the code that uses it.
 */
package cn.brivovia.gamemanager.model;

/**
 * A reminder about a followed game (news, gift time), a row of net_game_notification.
 */
public class NetGameNotification {
	public int id;
	public int gameId;
	public long targetId;
	public int alarmType;
	public String title;
	public String content;
	public long giftTime;
	public String url;
	public int status;
	public long validStart;
	public long validEnd;
	public String showStart;
	public String showEnd;
}
