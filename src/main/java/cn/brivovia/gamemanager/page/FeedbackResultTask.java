/*
 * Runs on the UI thread after a submission. On success it shows a toast, clears the content and
 * posts POP_PAGE; on failure it shows a failure toast. In both cases it dismisses the spinner
 * shown before the submission.
 */
package cn.brivovia.gamemanager.page;

import cn.brivovia.gamemanager.event.MessageType;

class FeedbackResultTask implements Runnable {

    final FeedbackSubmitTask submitTask;

    FeedbackResultTask(FeedbackSubmitTask submitTask) {
        this.submitTask = submitTask;
    }

    @Override
    public void run() {
        if (submitTask.page.submitSucceeded) {
            submitTask.page.app.showShortToast("反馈提交成功");
            submitTask.page.contentEdit.setText("");
            submitTask.page.eventBus.post(MessageType.POP_PAGE, null, 3);
        } else {
            submitTask.page.app.showShortToast("反馈提交失败");
        }
        submitTask.page.loadingDialog.dismissIfShowing();
    }

}
