/*
 * On first start the main screen shows the recommend page with every game ticked. Here one game is
 * unticked, and the ticked count is checked after a filler tap, a fresh row view and a second tap.
 * After download is pressed, the main page must appear with one download per ticked game, and the
 * saved recommend data must be cleared from preferences.
 */
package cn.brivovia.gamemanager.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.MainActivity;
import cn.brivovia.gamemanager.Screens;
import cn.brivovia.gamemanager.network.NetworkType;

/** First start: the recommended games, all ticked; the user unticks one and downloads the rest. */
@RunWith(RobolectricTestRunner.class)
public class RecommendPageTest {

	@Rule
	public final ExternalResource store = Screens.store();

	@Test
	public void tickedGamesAreDownloadedAndThePageCloses() throws Exception {
		MainActivity main = Screens.mainScreen();
		RecommendPage page = Screens.await(main, RecommendPage.class);
		BrivoViaClientApplication.getInstance().setNetworkType(NetworkType.WIFI);
		GridView grid = (GridView) page.findViewById(R.id.gvMyGames);
		ListAdapter adapter = grid.getAdapter();
		// The grid may pad itself with filler cells whose item is an empty JSONObject; only
		// non-empty items count as games.
		int games = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			if (((JSONObject) adapter.getItem(i)).length() > 0) {
				games++;
			}
		}
		assertTrue(games > 1);

		// untick the first game; a filler cell cannot be ticked
		grid.performItemClick(adapter.getView(0, null, grid), 0, 0);
		// A count above games means filler cells exist; the last cell is tapped as a filler and
		// must leave the ticked count unchanged.
		if (adapter.getCount() > games) {
			grid.performItemClick(adapter.getView(adapter.getCount() - 1, null, grid), adapter.getCount() - 1, 0);
		}
		// After one untick and any filler tap, exactly games - 1 stay ticked.
		assertEquals(games - 1, ((RecommendGamesAdapter) adapter).getCheckedCount());
		// a row laid out again shows it unticked, and a tap ticks it again
		View again = adapter.getView(0, null, grid);
		assertFalse(((CheckBox) again.findViewById(R.id.mCheckbox)).isChecked());
		// Tapping the reinflated row ticks the game again, back to all games; the next tap unticks
		// it once more, so games - 1 downloads are expected.
		grid.performItemClick(again, 0, 0);
		assertEquals(games, ((RecommendGamesAdapter) adapter).getCheckedCount());
		grid.performItemClick(adapter.getView(0, null, grid), 0, 0);

		page.findViewById(R.id.btn_download).performClick();
		Screens.await(main, MainPage.class);
		final int expected = games - 1;
		Screens.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return BrivoViaClientApplication.getInstance().getDatabaseManager().getDownloads().size() == expected;
			}
		});
		// Once downloading starts, the recommend_jsonarray_data preference is removed, so
		// getString falls back to null.
		assertNull(BrivoViaClientApplication.getInstance().getPrefs().getString("recommend_jsonarray_data", null));
	}
}
