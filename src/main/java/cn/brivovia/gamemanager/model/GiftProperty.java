/*
 * A key/value pair built by GiftInfo; the key is empty when the code data was not JSON.
 */
package cn.brivovia.gamemanager.model;

/**
 * One key/value line of a gift's code data.
 */
public class GiftProperty {
	public String key;
	public String value;

	public GiftProperty(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
