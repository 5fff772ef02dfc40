/*
 * Background half of a feedback submission: sends the page's saved content and email, stores the
 * result on the page and queues FeedbackResultTask on the UI thread.
 */
package cn.brivovia.gamemanager.page;

import cn.brivovia.gamemanager.util.ThreadUtil;

class FeedbackSubmitTask implements Runnable {

    final FeedbackPage page;

    FeedbackSubmitTask(FeedbackPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        page.submitSucceeded = page.submitFeedback(page.content, page.email);
        ThreadUtil.runOnUiThread(new FeedbackResultTask(this));
    }
}
