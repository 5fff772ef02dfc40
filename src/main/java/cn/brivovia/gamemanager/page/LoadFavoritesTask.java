/*
 * Reads the bookmarks into the page's fields off the UI thread, then passes binding to
 * BookmarkBindTask.
 */
package cn.brivovia.gamemanager.page;

import java.util.ArrayList;

import cn.brivovia.gamemanager.util.ThreadUtil;

// 后台读取收藏列表，完成后回到主线程绑定列表
class LoadFavoritesTask implements Runnable {
    final FavoriteBookmarkPage page;

    LoadFavoritesTask(FavoriteBookmarkPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        page.favorites = page.bookmarkRepository.getBookmarks();
        // The argument is only a capacity, so the flag list starts empty.
        page.checkedStates = new ArrayList(page.favorites.size());
        ThreadUtil.runOnUiThread(new BookmarkBindTask(this));
    }
}
