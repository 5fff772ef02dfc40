/*
 * Runnable that collapses the host client's progress bar by setting its layout width to zero and
 * re-laying it out.
 */
package cn.brivovia.gamemanager.page;

class ProgressResetTask implements Runnable {
    final WebPageChromeClient host;

    ProgressResetTask(WebPageChromeClient client) {
        this.host = client;
    }

    @Override
    public void run() {
        // Only editing the layout params field does not redraw the view, so requestLayout on the
        // next line is what applies the zero width.
        host.progressBar.getLayoutParams().width = 0;
        host.progressBar.requestLayout();
    }
}
