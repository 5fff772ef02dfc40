/*
 * Runs on the UI thread after FavoriteLoadTask has filled the page's list. It creates the adapter,
 * attaches it to the list view, and shows or hides the empty notice based on the loaded size.
 */
package cn.brivovia.gamemanager.page;

import android.view.View;

class FavoriteListUpdateTask implements Runnable {

    final FavoriteLoadTask loadTask;

    FavoriteListUpdateTask(FavoriteLoadTask loadTask) {
        this.loadTask = loadTask;
    }

    @Override
    public void run() {
        loadTask.page.adapter = new FavoriteGameAdapter(loadTask.page);
        loadTask.page.listView.setAdapter(loadTask.page.adapter);

        if (loadTask.page.favorites.size() == 0) {
            loadTask.page.emptyNoticeView.setVisibility(View.VISIBLE);
        } else {
            loadTask.page.emptyNoticeView.setVisibility(View.GONE);
        }
    }
}
