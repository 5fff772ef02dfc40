/*
 * A full-screen, no-title dialog with a progress bar and a text line, for callers that push
 * percent values and messages while work runs. The bar's range is fixed at 0 to 100 and starts at
 * 0.
 */
package cn.brivovia.gamemanager.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.brivovia.game1.R;

/**
 * Dialog displays progress information
 */
public class ProgressDialog extends Dialog {
    private ProgressBar progressBar;
    private TextView messageView;

    public ProgressDialog(Activity context) {
        super(context, android.R.style.Theme_NoTitleBar);
        getWindow().setBackgroundDrawable(new ColorDrawable(0x99000000));
        setContentView(R.layout.progress_bar_message_box);
        progressBar = (ProgressBar) this.findViewById(R.id.downloadBar);
        messageView = (TextView) this.findViewById(R.id.tvProgress);
        progressBar.setMax(100);
        progressBar.setProgress(0);
    }

    /**
     * Expects a percent; ProgressBar clamps values outside 0..100.
     */
    public void setProgressValue(int percent) {
        progressBar.setProgress(percent);
    }

    public void setMessageText(String msg) {
        messageView.setText(msg);
    }

    /**
     * Returns true only if the dialog was showing and was dismissed.
     */
    public boolean dismissIfShowing() {
        boolean result = false;
        if (isShowing()) {
            result = true;
            dismiss();
        }
        return result;
    }
}
