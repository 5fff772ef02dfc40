/*
 * Collects feedback text and an optional email and submits them to the server. Submit checks the
 * network, the 512-character limit and the email format, copies both fields into content and
 * email, shows a spinner and runs FeedbackSubmitTask in the background. That task stores the
 * outcome in submitSucceeded, and FeedbackResultTask reports it on the UI thread. The email is
 * restored from shared preferences when the page receives data and is saved back when the page is
 * destroyed.
 */
package cn.brivovia.gamemanager.page;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.network.ApiClient;
import cn.brivovia.gamemanager.network.NetworkType;
import cn.brivovia.gamemanager.ui.SpinningDialog;
import cn.brivovia.gamemanager.util.FileUtil;
import cn.brivovia.gamemanager.util.ThreadUtil;

import org.json.JSONObject;

/**
 * 问题反馈页 用于向服务器提交反馈内容
 */
public class FeedbackPage extends BasePage implements TextWatcher, View.OnClickListener {

    private Button submitButton;
    EditText contentEdit;
    private EditText emailEdit;

    /**
     * A snapshot read by the background task; it is set on the UI thread before the task is
     * scheduled.
     */
    String email;
    String content;

    /**
     * Written by FeedbackSubmitTask on the background thread and read afterwards by
     * FeedbackResultTask on the UI thread.
     */
    boolean submitSucceeded = false;

    SpinningDialog loadingDialog;

    /**
     * One task instance is reused for every submission.
     */
    Runnable submitTask = new FeedbackSubmitTask(this);

    private SharedPreferences prefs = context.getSharedPreferences("BrivoViaClient", Context.MODE_PRIVATE);

    public FeedbackPage(Context context) {
        super(context, R.layout.feedback);
        initViews();
    }

    private void initViews() {
        findViewById(R.id.btnHeaderBarBack).setOnClickListener(this);
        ((TextView) findViewById(R.id.tvHeaderBarTitle)).setText("意见反馈");

        submitButton = (Button) findViewById(R.id.btnFeedBackSubmit);
        submitButton.setOnClickListener(this);

        contentEdit = (EditText) findViewById(R.id.et_feedback_content);
        contentEdit.addTextChangedListener(this);

        emailEdit = (EditText) findViewById(R.id.et_feedback_email);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btnHeaderBarBack: {
            eventBus.post(MessageType.SLIDING_MENU_REBOUND, null, 3);
            break;
        }

        case R.id.btnFeedBackSubmit: {
            // The offline check breaks out before the stats call below, so no stat is recorded
            // when the network is unavailable.
            if (app.getNetworkType() == NetworkType.UNAVAILABLE) {
                app.showShortToast("网络已断开,反馈提交失败");
                break;
            }

            content = contentEdit.getText().toString();
            email = emailEdit.getText().toString();

            // String length counts UTF-16 units; for example, a 513-character message is rejected
            // before the email is checked.
            if (content.length() > 512) {
                app.showShortToast("最多可以输入512字");
            } else if ("".equals(email) || FileUtil.isValidEmail(email)) {
                showLoadingDialog("正在提交反馈...");
                ThreadUtil.runInBackground(submitTask);
            } else {
                app.showShortToast("输入的Email格式不正确");
            }
            // Logged on every online submit press, whether the input was accepted or rejected.
            statsManager.addStat("btn_commit`gd_yjfk``");
            break;
        }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Reads the text box rather than s and also overwrites the content field. The submit
        // button is enabled only while the text is non-empty.
        content = contentEdit.getText().toString();
        if (content == null || "".equals(content)) {
            submitButton.setEnabled(false);
        } else {
            submitButton.setEnabled(true);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onDataSet(Object data) {
        // Each time data arrives, the content box is cleared and the last saved email is restored.
        super.onDataSet(data);
        contentEdit.requestFocus();
        contentEdit.setText("");
        emailEdit.setText(prefs.getString("pref_key_feedback_email", ""));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // commit writes synchronously; the value saved here is what onDataSet restores the next
        // time.
        prefs.edit().putString("pref_key_feedback_email", emailEdit.getText().toString()).commit();

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);

        // Detaches the listeners so the destroyed page stops receiving text and click callbacks.
        contentEdit.removeTextChangedListener(this);
        submitButton.setOnClickListener(null);
        findViewById(R.id.btnHeaderBarBack).setOnClickListener(null);
    }

    public void showLoadingDialog(String message) {
        // Created lazily and reused; the context is cast to Activity.
        if (loadingDialog == null)
            loadingDialog = new SpinningDialog((Activity) context);
        loadingDialog.setMessageText(message);
        loadingDialog.show();
    }

    /**
     * Called on the background thread. Returns true only when the response has status "000000"; a
     * null response, any other status, or an exception (which is printed) gives false.
     */
    final boolean submitFeedback(String content, String email) {
        try {
            JSONObject response = ApiClient.reportIssue(context, content, email);
            if (response != null && "000000".equals(response.getString("status"))) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean onBackPressed() {
        // Posts the same SLIDING_MENU_REBOUND message as the header back button, then returns
        // false.
        eventBus.post(MessageType.SLIDING_MENU_REBOUND, null, 3);
        return false;
    }
}
