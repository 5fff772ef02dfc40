/*
 * Opens the game detail page from a pagetype=01 link and has its WebView script hand over the
 * game's JSON through the bridge prompt. Once the download button offers the download, the tests
 * work through three things: adding a favourite and deleting it in the favourites page, the
 * comment tab's length and rate limits (checked by toast and by what the server kept), and that
 * closing the page leaves a drawable shared through the resources with an unrecycled bitmap.
 */
package cn.brivovia.gamemanager.page;

import static cn.brivovia.gamemanager.bridge.BrivoViaClientJSBridgeTest.prompt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.brivovia.game1.R;
import cn.brivovia.game1.ui.TextProcessBar;
import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.MainActivity;
import cn.brivovia.gamemanager.Screens;
import stubs.store.StoreServer;

/** The game detail page as a pagetype=01 link opens it: the favourite box, and the comment tab's rules. */
@RunWith(RobolectricTestRunner.class)
public class GameDetailPageTest {

	/** Star Miner in the store stand-in's catalogue, as the detail page's script hands it over. */
	static final String GAME = "{\"gameId\":1001,\"playType\":1,\"packageName\":\"cn.example.starminer\",\"versionCode\":3,"
			+ "\"versionName\":\"1.2.0\",\"gameName\":\"星际矿工\",\"category\":\"休闲\",\"fileSize\":1024,"
			+ "\"logoImagePath\":\"http://127.0.0.1:18080/files/icon/1001.png\",\"downUrl\":\"http://127.0.0.1:18080/files/apk/cn.example.starminer.apk\"}";

	private MainActivity main;
	private BrivoViaClientApplication app;

	@Rule
	public final ExternalResource store = Screens.store();

	@Before
	public void setUp() throws Exception {
		main = Screens.mainScreen();
		app = BrivoViaClientApplication.getInstance();
		// Every test starts on this page; GameDetailTabPage is the class that must end up on top.
		Screens.open(main, PageId.PAGE_ID_GAME_DETAIL, "file:///detail.html?pagetype=01&gid=1001", GameDetailTabPage.class);
	}

	@Test
	public void favouriteAddedOnDetailIsDeletedFromFavourites() throws Exception {
		CheckBox favourite = gameShown();
		assertFalse(favourite.isChecked());

		// The favourite box is clicked while pressed, as a touch would do.
		favourite.setPressed(true);
		favourite.performClick();
		// Adding completes later than the click, so the toast is polled before the database is
		// checked for game 1001.
		Screens.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "收藏成功!".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertTrue(app.getDatabaseManager().isFavorite(1001));

		Screens.open(main, PageId.PAGE_ID_FAVORITE, null, FavoritePage.class);
		final ListView list = (ListView) await(R.id.lvFavoritesGame);
		Screens.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getChildCount() == 1;
			}
		});
		View row = list.getChildAt(0);
		// Calling the long-click listener directly starts selection of row 0, and that enables the
		// delete button.
		list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
		Button delete = (Button) main.findViewById(R.id.btnDeleteFavorites);
		assertTrue(delete.isEnabled());
		delete.performClick();
		// Confirming in the dialog removes the favourite from the database and from the adapter.
		ShadowDialog.getLatestDialog().findViewById(R.id.messageBoxBtn2).performClick();

		assertFalse(app.getDatabaseManager().isFavorite(1001));
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void commentMustBeThreeToTwoHundredCharactersAndOncePerTwentyMinutes() throws Exception {
		gameShown();
		main.findViewById(R.id.rbButton1).performClick();
		EditText box = (EditText) await(R.id.etComment);
		Button commit = (Button) main.findViewById(R.id.btnCommit);

		// Two characters fall under the three-character minimum and 201 exceed the 200 maximum;
		// both are rejected by toast at once, and nothing reaches the server.
		assertEquals("字数不给力,多加几个吧", commitWith(box, commit, "好玩"));
		assertEquals("文字太多啦,精简一些吧", commitWith(box, commit, repeat('好', 201)));

		// Six characters pass; posting completes later, so the success toast is awaited before
		// reading the server's kept comments.
		commitWith(box, commit, "很好玩的游戏");
		Screens.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "发表成功".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals("很好玩的游戏", StoreServer.kept("comment").get(0).get("comment"));

		// A second comment right after the first is refused by the twenty-minute rule, and the
		// server still holds a single comment.
		assertEquals("发表评论太频繁,不要太贪心哦", commitWith(box, commit, "再来一条评论"));
		assertEquals(1, StoreServer.kept("comment").size());
	}

	@Test
	public void closingTheDetailPageLeavesTheSharedButtonIconUsable() throws Exception {
		gameShown();
		final BasePage detail = Screens.current(main);
		detail.findViewById(R.id.btnHeaderBarBack).performClick();
		// Waits until a different page is on top, so the detail page is fully closed before the
		// resource is checked.
		Screens.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Screens.current(main) != detail;
			}
		});
		// The drawable comes from the shared resources, so a recycled bitmap here would mean
		// closing the page recycled a bitmap other views still use.
		assertFalse(((BitmapDrawable) main.getResources().getDrawable(R.drawable.game_detail_btn_icon_download))
				.getBitmap().isRecycled());
	}

	/** The detail page's script hands the game over (the comment tab hears it too); the button then offers the download. */
	private CheckBox gameShown() throws Exception {
		CheckBox favourite = (CheckBox) await(R.id.cbBookmark);
		// The detail WebView is found through the box's grandparent, the container both views
		// share.
		WebView detailView = (WebView) ((View) favourite.getParent().getParent()).findViewById(R.id.webview);
		// Simulates the script's bridge call; GAME is passed as a JSON string inside the info
		// field rather than as a nested object.
		prompt(detailView, "BrivoViaClient", "setCurrentDownloadInfo", new JSONObject().put("info", GAME));
		final TextProcessBar button = (TextProcessBar) main.findViewById(R.id.pbDownloadProgress);
		Screens.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "下载".equals(button.getText());
			}
		});
		return favourite;
	}

	/**
	 * Returns the latest toast, which for a rejected comment is its validation message; for an
	 * accepted one the success toast may come later, so callers poll.
	 */
	private static String commitWith(EditText box, Button commit, String text) {
		box.setText(text);
		commit.performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	private static String repeat(char c, int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Waits until the view exists and is shown, then looks it up again to return it.
	 */
	private View await(final int id) throws Exception {
		Screens.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				View v = main.findViewById(id);
				return v != null && v.isShown();
			}
		});
		return main.findViewById(id);
	}
}
