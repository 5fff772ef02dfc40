/*
 * A full-screen, no-title dialog with a spinner layout and one message line, for waits of unknown
 * length.
 */
package cn.brivovia.gamemanager.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import cn.brivovia.game1.R;

/**
 * Spinning wait dialog
 */
public class SpinningDialog extends Dialog {
    private TextView messageView;

    public SpinningDialog(Activity activity, String msg) {
        super(activity, android.R.style.Theme_NoTitleBar);
        getWindow().setBackgroundDrawable(new ColorDrawable(0x99000000));
        setContentView(R.layout.spinning_dialog);
        messageView = (TextView) this.findViewById(R.id.tvMsg);
        messageView.setText(msg);
    }

    public SpinningDialog(Activity activity) {
        // A null message makes the TextView show empty text.
        this(activity, null);
    }

    public void setMessageText(String msg) {
        messageView.setText(msg);
    }

    /**
     * Exceptions from dismiss are swallowed, and the method still returns true because the dialog
     * was showing.
     */
    public boolean dismissIfShowing() {
        boolean result = false;
        if (this.isShowing()) {
            result = true;
            try {
                this.dismiss();
            } catch (Exception e) {
                // ignored
            }
        }
        return result;
    }
}
