/*
 * A plain data object with public fields, filled either one field at a time after the empty
 * constructor or all at once through the full one.
 */
package cn.brivovia.gamemanager.model;

/**
 * A booked (subscribed) gift, a row of book_gifts.
 */
public class BookGift {
	public int id;
	public long giftId;
	public int gameId;
	public String packageName;
	public String title;
	public String summary;
	public String iconUrl;
	public String iconDestPath;
	/** 1 while the subscription is valid */
	public int expired;
	public long getGiftTime;

	public BookGift() {
	}

	public BookGift(int id, long giftId, int gameId, String packageName, String title, String summary, String iconUrl,
			String iconDestPath, int expired, long getGiftTime) {
		this.id = id;
		this.giftId = giftId;
		this.gameId = gameId;
		this.packageName = packageName;
		this.title = title;
		this.summary = summary;
		this.iconUrl = iconUrl;
		this.iconDestPath = iconDestPath;
		this.expired = expired;
		this.getGiftTime = getGiftTime;
	}

	public String toString() {
		// Lists id, giftId, gameId, packageName, title, expired and getGiftTime; summary and the
		// icon fields are left out.
		return "BookGift[" + id + ", " + giftId + ", " + gameId + ", " + packageName + ", " + title + ", " + expired + ", " + getGiftTime + "]";
	}
}
