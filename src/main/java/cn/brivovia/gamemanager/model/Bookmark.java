/*
 * A plain holder filled by its one constructor; the fields stay public and can be changed later.
 */
package cn.brivovia.gamemanager.model;

/**
 * A bookmarked page, a row of bookmarks.
 */
public class Bookmark {
	public int id;
	public String title;
	public String url;

	public Bookmark(int id, String title, String url) {
		this.id = id;
		this.title = title;
		this.url = url;
	}
}
