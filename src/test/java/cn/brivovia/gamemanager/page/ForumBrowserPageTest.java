/*
 * Opens the forum browser on a URL and presses its bookmark box. It then finds the bookmark in the
 * favourites bookmarks tab, taps the row to reopen the forum page, and presses the box again to
 * remove the bookmark, checking the toasts and the database along the way.
 */
package cn.brivovia.gamemanager.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.MainActivity;
import cn.brivovia.gamemanager.Screens;

/** The forum browser as an http link opens it: its bookmark box, and the bookmark listed in favourites. */
@RunWith(RobolectricTestRunner.class)
public class ForumBrowserPageTest {

	/**
	 * This URL is both the title the bookmarks list shows and the key that hasBookmark checks.
	 */
	static final String FORUM = "http://127.0.0.1:18080/forum/1001.html";

	private MainActivity main;

	@Rule
	public final ExternalResource store = Screens.store();

	@Before
	public void setUp() throws Exception {
		main = Screens.mainScreen();
	}

	@Test
	public void bookmarkedForumPageIsListedInFavouritesAndOpensAgain() throws Exception {
		Screens.open(main, PageId.PAGE_ID_FORUM, FORUM, ForumBrowserPage.class);
		press((CheckBox) main.findViewById(R.id.cbBrowserBookmark));
		// The add is confirmed by toast at once, with no polling, so the bookmark is stored during
		// the click.
		assertEquals("收藏成功!", ShadowToast.getTextOfLatestToast());

		Screens.open(main, PageId.PAGE_ID_FAVORITE, null, FavoritePage.class);
		main.findViewById(R.id.rbFavoriteBookmarks).performClick();
		final ListView list = (ListView) main.findViewById(R.id.lvFavoriteBookmarks);
		Screens.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The list must be visible after the radio click and laid out with its one row
				// before that row can be read.
				return list.isShown() && list.getChildCount() == 1;
			}
		});
		View row = list.getChildAt(0);
		assertEquals(FORUM, ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
		list.performItemClick(row, 0, 0);

		Screens.await(main, ForumBrowserPage.class);
		WebView forum = (WebView) main.findViewById(R.id.webview);
		// Tapping the row must load exactly the bookmarked URL in the reopened page's WebView.
		assertEquals(FORUM, shadowOf(forum).getLastLoadedUrl());
		CheckBox bookmark = (CheckBox) main.findViewById(R.id.cbBrowserBookmark);
		// The box is set checked first, so the following press toggles it off, which is what
		// removes the bookmark.
		bookmark.setChecked(true);
		press(bookmark);
		assertEquals("取消成功!", ShadowToast.getTextOfLatestToast());
		assertFalse(BrivoViaClientApplication.getInstance().getDatabaseManager().hasBookmark(FORUM));
	}

	/**
	 * The click is made while the box reports pressed, as a real touch would; the favourite box in
	 * GameDetailPageTest is pressed the same way.
	 */
	private static void press(CheckBox box) {
		box.setPressed(true);
		box.performClick();
		box.setPressed(false);
	}
}
