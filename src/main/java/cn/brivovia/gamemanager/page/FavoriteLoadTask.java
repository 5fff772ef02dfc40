/*
 * Background step of the favorites load: reads the favorites from the database and creates an
 * empty selection list sized for them. It then hands off to the UI thread to attach the adapter.
 */
package cn.brivovia.gamemanager.page;

import java.util.ArrayList;

import cn.brivovia.gamemanager.util.ThreadUtil;

class FavoriteLoadTask implements Runnable {

    final FavoriteGamePage page;

    FavoriteLoadTask(FavoriteGamePage page) {
        this.page = page;
    }

    @Override
    public void run() {
        page.favorites = page.favoriteStore.getFavorites();
        page.selectedStates = new ArrayList(page.favorites.size());

        ThreadUtil.runOnUiThread(new FavoriteListUpdateTask(this));
    }
}
