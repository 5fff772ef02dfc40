/*
 * Exercises the search screen on a fresh main screen made in start(). A searched word is stored in
 * the search_history preference and listed, with a clear row, when the screen opens again. A
 * keyword with query characters reaches the result page's kwds parameter intact, and a blank
 * keyword is refused with a toast. Typed text swaps the history for server suggestions, one of
 * which opens a game detail page.
 */
package cn.brivovia.gamemanager.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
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
import cn.brivovia.gamemanager.MainActivity;
import cn.brivovia.gamemanager.Screens;

/** Search: the history kept and cleared, server suggestions, an empty keyword. */
@RunWith(RobolectricTestRunner.class)
public class SearchHistoryPageTest {

	private MainActivity main;

	@Rule
	public final ExternalResource store = Screens.store();

	@Before
	public void start() throws Exception {
		main = Screens.mainScreen();
	}

	/**
	 * The BrivoViaClient preference file the history is stored in, read directly to check what was
	 * saved.
	 */
	private SharedPreferences prefs() {
		return main.getSharedPreferences("BrivoViaClient", Context.MODE_PRIVATE);
	}

	@Test
	public void searchedWordIsKeptInHistoryAndClearingEmptiesIt() throws Exception {
		SearchHistoryPage search = Screens.open(main, PageId.PAGE_ID_SEARCH_VIEW, null, SearchHistoryPage.class);
		search.searchEdit.setText("星际");
		search.findViewById(R.id.btnSearch).performClick();

		SearchPage result = Screens.await(main, SearchPage.class);
		// The result page's header is the 搜索: prefix followed by the word.
		assertEquals("搜索:星际", ((TextView) result.findViewById(R.id.tvHeaderBarTitle)).getText().toString());
		// After a single search, the stored history is just that word.
		assertEquals("星际", prefs().getString("search_history", null));

		// opened again: the word and the clear row; the clear row empties the history
		SearchHistoryPage again = Screens.open(main, PageId.PAGE_ID_SEARCH_VIEW, null, SearchHistoryPage.class);
		ListView list = (ListView) again.findViewById(R.id.lvSearchHistory);
		// Two rows: the stored word, then the clear row after it.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("星际", list.getAdapter().getItem(0));
		// Clicking position 1, the clear row, empties the list and removes the preference, so
		// getString returns the null default.
		list.performItemClick(null, 1, 1);
		assertEquals(0, list.getAdapter().getCount());
		assertNull(prefs().getString("search_history", null));
	}

	@Test
	public void keywordWithQuerySignsReachesTheResultPageWhole() throws Exception {
		SearchHistoryPage search = Screens.open(main, PageId.PAGE_ID_SEARCH_VIEW, null, SearchHistoryPage.class);
		// An unencoded #, & or space would cut or split a URL query. Reading kwds back through
		// Uri.parse shows the keyword arrived whole.
		search.searchEdit.setText("C# & 攻略");
		search.findViewById(R.id.btnSearch).performClick();

		SearchPage result = Screens.await(main, SearchPage.class);
		assertEquals("C# & 攻略", Uri.parse(shadowOf(result.browserTab).getLastLoadedUrl()).getQueryParameter("kwds"));
	}

	@Test
	public void emptyKeywordIsRefusedAndNotAddedToHistory() throws Exception {
		// A history entry is stored first, so the test can check that the refused search leaves it
		// unchanged.
		prefs().edit().putString("search_history", "拼图").commit();
		SearchHistoryPage search = Screens.open(main, PageId.PAGE_ID_SEARCH_VIEW, null, SearchHistoryPage.class);
		// Two spaces are refused just like an empty keyword.
		search.searchEdit.setText("  ");
		search.findViewById(R.id.btnSearch).performClick();

		assertEquals("搜索关键字不能为空.", ShadowToast.getTextOfLatestToast());
		// The search screen is still current: no result page was opened.
		assertTrue(Screens.current(main) == search);
		assertEquals("拼图", prefs().getString("search_history", null));
	}

	@Test
	public void typedTextShowsServerSuggestionsAndOneOpensTheGame() throws Exception {
		final SearchHistoryPage search = Screens.open(main, PageId.PAGE_ID_SEARCH_VIEW, null, SearchHistoryPage.class);
		// typing once the search bar has slid in
		Screens.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return search.findViewById(R.id.layoutSearchBar).getVisibility() == android.view.View.VISIBLE;
			}
		});
		search.searchEdit.setText("拼图");
		// Suggestions arrive asynchronously: the adapter leaves history mode and fills with server
		// entries.
		Screens.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !search.historyAdapter.isShowingHistory() && search.historyAdapter.getCount() > 0;
			}
		});
		assertFalse(search.historyAdapter.isShowingHistory());
		assertEquals("拼图花园", search.historyAdapter.getItem(0));

		ListView list = (ListView) search.findViewById(R.id.lvSearchHistory);
		// Tapping the first suggestion opens the game detail page. It also stores the suggestion,
		// not the typed text, as the history.
		list.performItemClick(null, 0, 0);
		GameDetailTabPage detail = Screens.await(main, GameDetailTabPage.class);
		assertTrue(detail != null);
		assertEquals("拼图花园", prefs().getString("search_history", null));
	}
}
