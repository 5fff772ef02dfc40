/*
 * Dialog callback that resumes the page's download for its current gameId and packageName when
 * confirmed; cancelling changes nothing.
 */
package cn.brivovia.gamemanager.page;

import cn.brivovia.gamemanager.ui.DialogCallback;

class DownloadResumeListener implements DialogCallback {
    final SpecialDownloadPage page;

    DownloadResumeListener(SpecialDownloadPage page) {
        this.page = page;
    }

    @Override
    public void onConfirm() {
        page.resumeDownload(page.gameId, page.packageName);
    }

    @Override
    public void onCancel() {
        // do nothing
    }
}
