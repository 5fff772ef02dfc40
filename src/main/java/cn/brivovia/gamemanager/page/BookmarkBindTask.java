/*
 * Runs on the UI thread after LoadFavoritesTask has filled the page's favorites, giving the list
 * view a fresh adapter over them and then showing or hiding the empty notice.
 */
package cn.brivovia.gamemanager.page;

import android.view.View;

/**
 * Binds the adapter on the UI thread once the favorites are loaded, and sets empty notice
 * visibility from that data.
 */
class BookmarkBindTask implements Runnable {
    final LoadFavoritesTask task;

    BookmarkBindTask(LoadFavoritesTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // The adapter is created only here, so it stays null until loading finishes.
        task.page.adapter = new BookmarkListAdapter(task.page);
        task.page.listView.setAdapter(task.page.adapter);
        // An empty favorites list shows the notice, and any entries hide it.
        if (task.page.favorites.size() == 0)
            task.page.emptyView.setVisibility(View.VISIBLE);
        else
            task.page.emptyView.setVisibility(View.GONE);
    }
}
