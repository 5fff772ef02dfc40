/*
 * A full-screen, no-title dialog built from the message_box layout, with a title, message text,
 * two buttons and an optional check box. Both buttons report to one caller-supplied click listener
 * and carry the dialog as their tag, so the listener can reach the dialog from the clicked view.
 * Callers fill in texts and tags through the setters, then call showWithOptions to choose whether
 * the second button and the check box row appear. The title and message tags let callers attach
 * their own data to a dialog instance.
 */
package cn.brivovia.gamemanager.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.brivovia.game1.R;

/**
 * Dialog to show message
 */
public class MessageBox extends Dialog {
    private TextView titleView;
    private TextView messageView;
    private Button button1;
    private Button button2;
    private CheckBox checkBox;
	private LinearLayout checkBoxWrapper;

    /**
     * Keeps the title and button texts defined in the layout.
     */
    public MessageBox(Context context, View.OnClickListener listener) {
        this(context, listener, null, null, null);
    }

    public MessageBox(Context context, View.OnClickListener listener, String title, String text1,
            String text2) {
        super(context, android.R.style.Theme_NoTitleBar);
        // Translucent black backdrop behind the layout.
        getWindow().setBackgroundDrawable(new ColorDrawable(0x99000000));
        setContentView(R.layout.message_box);
        // View lookups must follow setContentView, since they search that layout.
        checkBox = (CheckBox) this.findViewById(R.id.checkbox);
        titleView = (TextView) this.findViewById(R.id.tvTitle);
        // Null arguments leave the layout's own texts in place.
        if (title != null) {
            titleView.setText(title);
        }
        button1 = (Button) this.findViewById(R.id.messageBoxBtn1);
        button1.setOnClickListener(listener);
        // Lets the shared listener get this dialog through view.getTag().
        button1.setTag(this);
        if (text1 != null) {
            button1.setText(text1);
        }

        button2 = (Button) this.findViewById(R.id.messageBoxBtn2);
        button2.setOnClickListener(listener);
        button2.setTag(this);
        if (text2 != null) {
            button2.setText(text2);
        }
        messageView = (TextView) this.findViewById(R.id.tvMsg);
        checkBoxWrapper=(LinearLayout) this.findViewById(R.id.checkboxwrapper);
    }

    public void setButton1Text(String text) {
        button1.setText(text);
    }

    public void setButton2Text(String text) {
        button2.setText(text);
    }

    public void setTitleText(String text) {
        titleView.setText(text);
    }

    public void setMessageText(String text) {
        messageView.setText(text);
    }

    public void setMessageTag(Object tag) {
        messageView.setTag(tag);
    }

    public Object getMessageTag() {
        return messageView.getTag();
    }

    public void setTitleTag(Object tag) {
        titleView.setTag(tag);
    }

    public Object getTitleTag() {
        return titleView.getTag();
    }

    public void setCheckBoxText(String text) {
        checkBox.setText(text);
    }

    public void setCheckBoxChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    /**
     * Reads the visibility of the check box itself, not of checkBoxWrapper, which is what
     * showWithOptions changes.
     */
    public boolean isCheckBoxVisible() {
        return checkBox.getVisibility() == View.VISIBLE;
    }

    public boolean isCheckBoxChecked() {
        return checkBox.isChecked();
    }

    public void setCheckBoxTag(Object tag) {
        checkBox.setTag(tag);
    }

    /**
     * Returns true only when the dialog was showing and dismiss was called.
     */
    public boolean dismissIfShowing() {
        boolean result = false;
        if (isShowing()) {
            result = true;
            dismiss();
        }
        return result;
    }

    /**
     * When already showing, returns false and changes nothing. Otherwise it sets the visibility of
     * button 2 and the check box row and returns true, even if show() throws, because that
     * exception is only printed.
     */
    public boolean showWithOptions(boolean showButton2, boolean showCheckBox) {
        boolean result = false;
        if (!isShowing()) {
            result = true;
            if (showButton2) {
                button2.setVisibility(View.VISIBLE);
            } else {
                button2.setVisibility(View.GONE);
            }
            if (showCheckBox) {
				checkBoxWrapper.setVisibility(View.VISIBLE);
            } else {
				checkBoxWrapper.setVisibility(View.GONE);
            }
            try {
                show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

}
