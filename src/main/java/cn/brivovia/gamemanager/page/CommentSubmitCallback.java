/*
 * Runs on the UI thread after CommentSubmitTask finishes, turns its result into a toast, and
 * dismisses the loading dialog on either outcome.
 */
package cn.brivovia.gamemanager.page;

class CommentSubmitCallback implements Runnable {
    final CommentSubmitTask task;

    CommentSubmitCallback(CommentSubmitTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (task.page.commentSuccess) {
            if (CommentPage.lastCommentTimes.containsKey(task.page.gameId))
                CommentPage.lastCommentTimes.remove(task.page.gameId);
            // Stamping the current time starts the 20-minute wait that onClick enforces for this
            // game; clearing the text then disables the button through onTextChanged.
            task.page.commentedGameId = task.page.gameId;
            task.page.commentTime = System.currentTimeMillis();
            CommentPage.lastCommentTimes.put(task.page.commentedGameId, task.page.commentTime);
            task.page.app.showShortToast("发表成功");
            task.page.statsManager.addStat("btn_comment`xqy_pl`" + task.page.gameId + "`");
            task.page.commentEdit.setText("");
        } else {
            task.page.app.showShortToast("发表失败");
        }
        task.page.loadingDialog.dismissIfShowing();
    }
}
