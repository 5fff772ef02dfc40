/*
 * Follows three games through the JavaScript bridge the way a web page would, then unfollows them
 * on the followed-games page. The first is removed by its row's delete button; the remaining two
 * are removed together through select all and cancel follow. Each unfollow asks for confirmation
 * in a dialog, answered by confirm(). Both the list adapter and InterestGameNotifier's followed
 * games must shrink to match.
 */
package cn.brivovia.gamemanager.page;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.brivovia.game1.R;
import cn.brivovia.game1.browser.BrowserTab;
import cn.brivovia.gamemanager.MainActivity;
import cn.brivovia.gamemanager.Screens;
import cn.brivovia.gamemanager.bridge.BrivoViaClientJSBridge;
import cn.brivovia.gamemanager.interest.InterestGameNotifier;

/** Followed games: games followed from a web page are listed; unfollow one, then the rest together. */
@RunWith(RobolectricTestRunner.class)
public class MyInterestedGamePageTest {

	@Rule
	public final ExternalResource store = Screens.store();

	/**
	 * Sends followApp the JSON a page would send: game id, package, name and a callback id built
	 * from the game id, e.g. cb1001 for 1001, so each call's id is distinct.
	 */
	private static void follow(BrowserTab tab, int gameId, String pkg, String name) throws Exception {
		BrivoViaClientJSBridge.followApp(tab, new JSONObject().put("gameId", gameId).put("packageName", pkg)
				.put("gameName", name).put("callbackId", "cb" + gameId));
	}

	/**
	 * Clicks messageBoxBtn2 on the latest dialog Robolectric recorded, so it must be called right
	 * after the action that opened the dialog.
	 */
	private static void confirm() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.messageBoxBtn2).performClick();
	}

	@Test
	public void unfollowOneThenTheRestTogether() throws Exception {
		MainActivity main = Screens.mainScreen();
		BrowserTab tab = new BrowserTab(main);
		follow(tab, 1001, "cn.example.starminer", "星际矿工");
		follow(tab, 1002, "cn.example.cloudkingdom", "云之王国");
		follow(tab, 1003, "cn.example.speedrally", "极速拉力");
		// Following completes asynchronously; the page is opened only after all three are
		// registered, so its list starts with three rows.
		Screens.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return InterestGameNotifier.getInstance().getInterestedGames().size() == 3;
			}
		});

		final MyInterestedGamePage page = Screens.open(main, PageId.PAGE_ID_MY_INSTERESTED_GAME, Boolean.TRUE,
				MyInterestedGamePage.class);
		final ListView list = (ListView) page.findViewById(R.id.lvInterestGame);
		Screens.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == 3;
			}
		});

		// Clicks delete on a freshly inflated view of the first row, then confirms in the dialog
		// it opens.
		list.getAdapter().getView(0, null, list).findViewById(R.id.btnItemDelete).performClick();
		confirm();
		Screens.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 2;
			}
		});
		assertEquals(2, InterestGameNotifier.getInstance().getInterestedGames().size());

		// Both select-all buttons are pressed, in this order, before cancel follow is pressed and
		// confirmed. The two remaining games must then leave both the list and the notifier.
		page.findViewById(R.id.btnSelectAll).performClick();
		page.findViewById(R.id.btnSelectAll2).performClick();
		page.findViewById(R.id.btnCancelFollow).performClick();
		confirm();
		Screens.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 0;
			}
		});
		assertEquals(0, InterestGameNotifier.getInstance().getInterestedGames().size());
	}
}
