/*
 * Shows a web page as a dialog placed from caller-supplied options and reports a JSON result back
 * to the web view that opened it. The constructor reads owner, url, callbackId and options from
 * the params map. It converts the dip options to pixels and lays out the content container through
 * layoutDialog, which also picks the page type. onDataSet loads the URL, and setResult may replace
 * the result at any time. onDestroy sends whatever result is held to the owner under callbackId,
 * and tapping the background posts POP_DIALOG.
 */
package cn.brivovia.gamemanager.page;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import cn.brivovia.game1.R;
import cn.brivovia.game1.browser.BrowserTab;
import cn.brivovia.game1.browser.DialogWebView;
import cn.brivovia.gamemanager.bridge.JsBridgeCalls;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.log.Logger;
import cn.brivovia.gamemanager.network.NetworkType;
import cn.brivovia.gamemanager.util.FileUtil;
import cn.brivovia.gamemanager.util.PathUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogPage extends WebPageBase implements View.OnClickListener {
    private DialogWebView dialogWebView;

    private ViewGroup backgroundView;

    private ViewGroup contentContainer;

    private Animation animation;

    /**
     * The web view that opened the dialog. It is cast to BrowserTab when the result is sent, so it
     * must be one.
     */
    private WebView ownerWebView;

    private String callbackId;

    private String url;

    /**
     * Starts as an empty object, so the owner gets an empty result if setResult never replaces it.
     */
    private JSONObject result = new JSONObject();

    /**
     * Width, height, left and top are pixels once set, and -1 means default. A size of -1 becomes
     * MATCH_PARENT, and an offset of -1 adds a centring rule in layoutDialog.
     */
    private int width = -1;

    private int height = -1;

    private int left = -1;

    private int top = -1;

    private boolean animate = false;

    /**
     * @param context Activity
     * @param params owner，url，callbackId,
     */
    public DialogPage(Context context, HashMap params) {
        super(context, R.layout.web_dialog);
        initFromParams(params);
    }

    private void initFromParams(HashMap params) {
        pageType = PageType.TYPE_DIALOG;
        dialogWebView = (DialogWebView) findViewById(R.id.webview);
        // On one specific device model the background is set to transparent white instead of
        // transparent black. Both colours have zero alpha.
        if ("HTC Sensation XE with Beats Audio".equals(Build.MODEL)) {
            dialogWebView.setBackgroundColor(0x00ffffff);
        } else {
            dialogWebView.setBackgroundColor(0x00000000);
        }
        contentContainer = (ViewGroup) findViewById(R.id.web_container);
        backgroundView = (ViewGroup) findViewById(R.id.web_dialog_background);
        backgroundView.setOnClickListener(this);
        if (params != null) {
            ownerWebView = (WebView) params.get("owner");
            // The url option is appended to the app's base URL. The result is a non-null string
            // whenever params is present, so url is null only when params is null.
            url = PathUtil.getBaseUrl(context) + (String) params.get("url");
            Logger.verbose("webdialog url:" + url);
            callbackId = (String) params.get("callbackId");
            Logger.verbose("callbackId:" + callbackId + "," + url);
            JSONObject jsonObject = (JSONObject) params.get("options");
            if (jsonObject != null) {
                // Each option is read in its own try, so a missing or non-numeric key leaves only
                // that value at -1 and the others still apply.
                try {
                    width = FileUtil.dipToPx(context, jsonObject.getInt("width"));
                } catch (JSONException ignore) {
                }
                try {
                    height = FileUtil.dipToPx(context, jsonObject.getInt("height"));
                } catch (JSONException ignore) {
                }
                try {
                    left = FileUtil.dipToPx(context, jsonObject.getInt("left"));
                } catch (JSONException ignore) {
                }
                try {
                    top = FileUtil.dipToPx(context, jsonObject.getInt("top"));
                } catch (JSONException ignore) {
                }
            }
        }
        // Runs even without params, so the container is always laid out. With all four values at
        // -1 the page becomes TYPE_NORMAL.
        layoutDialog(left, top, width, height, false);
    }

    /**
     * 保证对话框是在屏幕内显示，否则使用-1
     * @param left 左边距
     * @param top 上边距
     * @param width 宽度
     * @param height 高度
     * @param reset 是否忽略pageType
     */
    private void layoutDialog(int left, int top, int width, int height, boolean reset) {
        // Each axis is clamped on its own. A size larger than the screen falls back to -1 with
        // offset 0, and a size that fits but runs off the edge with its offset has the offset
        // pulled back. For example, on a 1080 px wide screen, width 600 with left 700 gives left
        // 480, and width 1200 gives width -1 with left 0.
        boolean widthDefault = true;
        boolean heightDefault = true;


        if (width > 0) {
            int screenWidth = FileUtil.getScreenWidth(context);
            if (width > screenWidth) {
                // width 大于 screenWidth 以screenWidth为默认宽度
                width = -1;
                left = 0;
                widthDefault = true;
            } else if (width + left > screenWidth) {
                // left + width 大于 screenWidth 调整 left
                left = screenWidth - width;
                widthDefault = false;
            } else {
                widthDefault = false;
            }
        } else {
            // width 不大于0 以screenWidth为 默认宽度
            width = -1;
            left = 0;
            widthDefault = true;
        }

        if (height > 0) {
            int screenHeight = FileUtil.getScreenHeight(context);
            if (height > screenHeight) {
                height = -1;
                top = 0;
                heightDefault = true;
            } else if (height + top > screenHeight) {
                top = screenHeight - height;
                heightDefault = false;
            } else {
                heightDefault = false;
            }
        } else {
            // height 不大于0 以screenHeight为 默认
            height = -1;
            top = 0;
            heightDefault = true;
        }

        this.left = left;
        this.top = top;
        this.height = height;
        this.width = width;
        Logger.verbose("dialog width:" + this.width + " , height:" + this.height + " , left:" + this.left + " , top:" + this.top);
        // With reset false the page type follows the clamping: if both axes fell back to full size
        // the page is normal, otherwise it is a dialog.
        if (!reset) {
            if (widthDefault && heightDefault) {
                pageType = PageType.TYPE_NORMAL;
            } else {
                pageType = PageType.TYPE_DIALOG;
            }
        }

        // Sizes of -1 map to MATCH_PARENT. An offset still at -1 here adds a centring rule on that
        // axis, and both together give CENTER_IN_PARENT.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.width, this.height);
        if (this.left == -1 && this.top == -1) {
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
        } else if (this.left == -1) {
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        } else if (this.top == -1) {
            params.addRule(RelativeLayout.CENTER_VERTICAL);
        }
        params.setMargins(this.left, this.top, 0, 0);
        contentContainer.setLayoutParams(params);
        contentContainer.requestLayout();
    }

    public void setResult(Object data) {
        if (data != null) {
            try {
                // A value that is not a JSONObject throws ClassCastException, which is caught and
                // logged, so the previous result stays. Null is ignored.
                result = (JSONObject) data;
            } catch (Exception e) {
                Logger.error("confirmDialog error : " + e);
            }
        }
    }

    @Override
    public void onDataSet(Object data) {
        if (url != null) {
            dialogWebView.safeLoadUrl(url);
        }
        startContentAnimation();
    }

    private void startContentAnimation() {
        if (animate) {
            if (animation == null) {

            }
            contentContainer.startAnimation(animation);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The result goes out whenever the page is destroyed. Without an owner nothing is sent.
        if (ownerWebView != null) {
            Logger.verbose("id:" + callbackId + " , " + result);
            JsBridgeCalls.sendCallbackObject((BrowserTab) ownerWebView, callbackId, result);
        }
    }

    /**
     * The dialog ignores package, settings and network events.
     */
    @Override
    public void onPackageStateChanged(int stateCode, String packageName, String cookie) {
    }

    @Override
    public void onSettingsChanged(String settingKey) {
    }

    @Override
    public void onNetworkChanged(NetworkType newNetworkType) {
    }

    @Override
    public void destroyWebViews() {
        if (dialogWebView != null) {
            dialogWebView.destroy();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.web_dialog_background:
                // A tap on the background outside the content container posts POP_DIALOG with no
                // data.
                eventBus.post(MessageType.POP_DIALOG, null, 3);
                break;

            default:
                break;
        }
    }
}
