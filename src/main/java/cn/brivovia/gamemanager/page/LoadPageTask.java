package cn.brivovia.gamemanager.page;

/**
 * Posts a URL load on the given detail page as a Runnable.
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
