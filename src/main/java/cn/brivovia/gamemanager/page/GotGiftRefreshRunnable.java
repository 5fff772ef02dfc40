/*
 * Posted to the UI thread to redraw GotGiftPage's list; getAdapter creates the adapter if it does
 * not exist yet.
 */
package cn.brivovia.gamemanager.page;

class GotGiftRefreshRunnable implements Runnable {
    final GotGiftPage page;

    GotGiftRefreshRunnable(GotGiftPage gotGiftPage) {
        page = gotGiftPage;
    }

    @Override
    public void run() {
        page.getAdapter().notifyDataSetChanged();
    }
}
