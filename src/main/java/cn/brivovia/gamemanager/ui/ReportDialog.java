/*
 * A full-screen, no-title dialog for a report: a title, ten reason check boxes and two buttons.
 * Both buttons go to one caller-supplied click listener. Unlike MessageBox, no tag is set on the
 * buttons, so the listener must tell them apart by view and reach the dialog through its own
 * reference. On confirmation the caller reads the checked reasons as one string with
 * getSelectedReasons. clearAndDismiss resets every box before closing, so the next showing starts
 * with nothing checked.
 */
package cn.brivovia.gamemanager.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.brivovia.game1.R;

public class ReportDialog extends Dialog {

    /**
     * Only its tag is used here, to carry data the caller attaches.
     */
    private TextView titleView;

    /**
     * Reason boxes, read in order 1 to 10 by getSelectedReasons.
     */
    private CheckBox reportCheckBox1;
    private CheckBox reportCheckBox2;
    private CheckBox reportCheckBox3;
    private CheckBox reportCheckBox4;
    private CheckBox reportCheckBox5;
    private CheckBox reportCheckBox6;
    private CheckBox reportCheckBox7;
    private CheckBox reportCheckBox8;
    private CheckBox reportCheckBox9;
    private CheckBox reportCheckBox10;

    private Button reportButton1;
    private Button reportButton2;

    public ReportDialog(Activity ctx, View.OnClickListener listener) {
        super(ctx, android.R.style.Theme_NoTitleBar);
        // Translucent black backdrop behind the layout.
        getWindow().setBackgroundDrawable(new ColorDrawable(0x99000000));
        setContentView(R.layout.report_message_box);
        // Must follow setContentView, since the lookups search that layout.
        bindViews(listener);
    }

    private void bindViews(View.OnClickListener listener) {
        titleView = (TextView) this.findViewById(R.id.tvTitle);

        reportCheckBox1 = (CheckBox) this.findViewById(R.id.checkbox01);
        reportCheckBox2 = (CheckBox) this.findViewById(R.id.checkbox02);
        reportCheckBox3 = (CheckBox) this.findViewById(R.id.checkbox03);
        reportCheckBox4 = (CheckBox) this.findViewById(R.id.checkbox04);
        reportCheckBox5 = (CheckBox) this.findViewById(R.id.checkbox05);
        reportCheckBox6 = (CheckBox) this.findViewById(R.id.checkbox06);
        reportCheckBox7 = (CheckBox) this.findViewById(R.id.checkbox07);
        reportCheckBox8 = (CheckBox) this.findViewById(R.id.checkbox08);
        reportCheckBox9 = (CheckBox) this.findViewById(R.id.checkbox09);
        reportCheckBox10 = (CheckBox) this.findViewById(R.id.checkbox10);

        reportButton1 = (Button) this.findViewById(R.id.reportButton01);
        reportButton1.setOnClickListener(listener);

        reportButton2 = (Button) this.findViewById(R.id.reportButton02);
        reportButton2.setOnClickListener(listener);

    }

    public void setTitleTag(Object tag) {
        titleView.setTag(tag);
    }

    public Object getTitleTag() {
        return titleView.getTag();
    }

    /**
     * Appends the label of each checked box followed by ';' in box order, e.g. boxes 2 and 5
     * checked with labels A and B give "A;B;". With no box checked the result is "".
     */
    public String getSelectedReasons() {
        StringBuilder sb = new StringBuilder();
        if (reportCheckBox1.isChecked()) {
            sb.append(reportCheckBox1.getText()).append(";");
        }
        if (reportCheckBox2.isChecked()) {
            sb.append(reportCheckBox2.getText()).append(";");
        }
        if (reportCheckBox3.isChecked()) {
            sb.append(reportCheckBox3.getText()).append(";");
        }
        if (reportCheckBox4.isChecked()) {
            sb.append(reportCheckBox4.getText()).append(";");
        }
        if (reportCheckBox5.isChecked()) {
            sb.append(reportCheckBox5.getText()).append(";");
        }
        if (reportCheckBox6.isChecked()) {
            sb.append(reportCheckBox6.getText()).append(";");
        }
        if (reportCheckBox7.isChecked()) {
            sb.append(reportCheckBox7.getText()).append(";");
        }
        if (reportCheckBox8.isChecked()) {
            sb.append(reportCheckBox8.getText()).append(";");
        }
        if (reportCheckBox9.isChecked()) {
            sb.append(reportCheckBox9.getText()).append(";");
        }
        if (reportCheckBox10.isChecked()) {
            sb.append(reportCheckBox10.getText()).append(";");
        }
        return sb.toString();

    }

    /**
     * When the dialog isn't showing, returns false and leaves the boxes as they are. Otherwise it
     * clears all ten, dismisses and returns true.
     */
    public boolean clearAndDismiss() {
        boolean result = false;
        if (isShowing()) {
            result = true;
            reportCheckBox1.setChecked(false);
            reportCheckBox2.setChecked(false);
            reportCheckBox3.setChecked(false);
            reportCheckBox4.setChecked(false);
            reportCheckBox5.setChecked(false);
            reportCheckBox6.setChecked(false);
            reportCheckBox7.setChecked(false);
            reportCheckBox8.setChecked(false);
            reportCheckBox9.setChecked(false);
            reportCheckBox10.setChecked(false);
            dismiss();

        }
        return result;
    }

}
