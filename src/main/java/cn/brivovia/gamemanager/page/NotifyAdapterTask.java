/*
 * Posted to the UI thread after icons are preloaded; it redraws the list, but only once an adapter
 * exists.
 */
package cn.brivovia.gamemanager.page;

class NotifyAdapterTask implements Runnable {
    final MyGiftPage page;

    NotifyAdapterTask(MyGiftPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        if(page.adapter != null) {
            page.adapter.notifyDataSetChanged();
        }
    }

}
