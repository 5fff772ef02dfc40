package cn.brivovia.gamemanager.page;

/**
 * Adds the detail page's game to favourites under the given page URL, off the UI thread.
 */
class LoadPageTask implements Runnable {
    final GameDetailPage page;
    final String url;

    LoadPageTask(GameDetailPage page, String url) {
        this.page = page;
        this.url = url;
    }

    @Override
    public void run() {
        page.addFavorite(url);
    }
}
