/*
 * Holds one gift's columns, and the full constructor parses giftCode into a list of GiftProperty
 * lines for display. The empty constructor leaves properties null, while the full one always sets
 * a list, which may be empty.
 */
package cn.brivovia.gamemanager.model;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A gift the user got, a row of my_gifts. giftCode holds the server's code data (a JSON
 * object); its entries are the key/value lines shown as properties.
 */
public class GiftInfo {
	public int id;
	public long giftId;
	public int gameId;
	public String packageName;
	public String giftCode;
	public int pickupType;
	public int isTransfer;
	public int isMulti;
	public String title;
	public String summary;
	public String iconUrl;
	public String iconDestPath;
	/** 1 while the code can still be exchanged */
	public int expired;
	public long validTimeBegin;
	public long validTimeEnd;
	public List<GiftProperty> properties;

	public GiftInfo() {
	}

	public GiftInfo(int id, long giftId, int gameId, String packageName, String giftCode, int pickupType, int isTransfer,
			int isMulti, String title, String summary, String iconUrl, String iconDestPath, int expired,
			long validTimeBegin, long validTimeEnd) {
		this.id = id;
		this.giftId = giftId;
		this.gameId = gameId;
		this.packageName = packageName;
		this.giftCode = giftCode;
		this.pickupType = pickupType;
		this.isTransfer = isTransfer;
		this.isMulti = isMulti;
		this.title = title;
		this.summary = summary;
		this.iconUrl = iconUrl;
		this.iconDestPath = iconDestPath;
		this.expired = expired;
		this.validTimeBegin = validTimeBegin;
		this.validTimeEnd = validTimeEnd;
		// Parsed only here, so changing giftCode later does not refresh properties.
		this.properties = parseProperties(giftCode);
	}

	private static List<GiftProperty> parseProperties(String giftCode) {
		List<GiftProperty> list = new ArrayList<GiftProperty>();
		// A null or empty code gives an empty list without any attempt to parse.
		if (giftCode == null || giftCode.length() == 0) {
			return list;
		}
		try {
			JSONObject json = new JSONObject(giftCode);
			Iterator<?> keys = json.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				// Each top-level key becomes one line with its value as text; e.g. a code of
				// {"code":"AB12"} gives key code and value AB12.
				list.add(new GiftProperty(key, json.optString(key)));
			}
		} catch (Exception e) {
			// Text that is not a JSON object becomes one line with an empty key and the whole code
			// as its value, so a plain code still shows.
			list.add(new GiftProperty("", giftCode));
		}
		return list;
	}

	public String toString() {
		// Leaves out the code, the properties and the summary.
		return "GiftInfo[" + id + ", " + giftId + ", " + gameId + ", " + packageName + ", " + title + ", " + expired + "]";
	}
}
