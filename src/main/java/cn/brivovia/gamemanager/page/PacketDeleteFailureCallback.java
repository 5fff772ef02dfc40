/*
 * Runs on the UI thread after a failed delete: closes the page's progress dialog and shows a short
 * toast with a fixed message.
 */
package cn.brivovia.gamemanager.page;

class PacketDeleteFailureCallback implements Runnable {

    final PacketDeleteTask task;

    PacketDeleteFailureCallback(PacketDeleteTask packetDeleteTask) {
        super();
        this.task = packetDeleteTask;
    }

    public void run() {
        task.owner.page.progressDialog.dismiss();
        task.owner.page.app.showShortToast("\u5220\u9664\u5931\u8d25,\u8bf7\u91cd\u8bd5");
    }
}
