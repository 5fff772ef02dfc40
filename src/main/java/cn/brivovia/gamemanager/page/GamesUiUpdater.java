/*
 * Publishes a freshly built item list and key map to the page on the UI thread. On first delivery
 * it creates the grid adapter and attaches it, and on later deliveries it only refreshes it.
 */
package cn.brivovia.gamemanager.page;

import java.util.List;
import java.util.Map;

class GamesUiUpdater implements Runnable {

    final MyGamesPage page;

    final Map itemMap;

    final List items;

    GamesUiUpdater(MyGamesPage page, Map itemMap, List items) {
        this.page = page;
        this.itemMap = itemMap;
        this.items = items;
    }

    @Override
    public void run() {
        page.itemMap = itemMap;
        page.items = items;

        // Only the first delivery builds the adapter; later rebuilds just invalidate it.
        if (page.adapter == null) {
            page.adapter = new GameListAdapter(page);
            page.gridView.setOnItemClickListener(page.adapter);
            page.gridView.setAdapter(page.adapter);
        } else {
            page.adapter.notifyDataSetChanged();
        }
    }
}
