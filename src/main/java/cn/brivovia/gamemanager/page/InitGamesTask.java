/*
 * Background job that measures the dot width, then rebuilds the page's game list.
 */
package cn.brivovia.gamemanager.page;

class InitGamesTask implements Runnable {

    final MyGamesPage page;

    InitGamesTask(MyGamesPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        page.measureDotWidth();
        page.rebuildItems();
    }
}
