/*
 * Dialog callback that resumes the download of the detail page's current game and package on
 * confirm; cancel does nothing.
 */
package cn.brivovia.gamemanager.page;

import cn.brivovia.gamemanager.ui.DialogCallback;

class ReloadListener implements DialogCallback {


    final GameDetailPage page;

    ReloadListener(GameDetailPage page) {
        this.page = page;
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onConfirm() {
        page.resumeDownload(page.gameId, page.packageName);
    }
}
