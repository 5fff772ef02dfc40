/*
 * Blocks its thread until MainActivity.ready is true, then posts a LOTTERY_STATE event with params
 * to the event dispatcher, aimed at the given web view.
 */
package cn.brivovia.gamemanager.bridge;

import android.os.SystemClock;
import android.webkit.WebView;

import cn.brivovia.gamemanager.MainActivity;
import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.event.MessageType;

import org.json.JSONObject;

/**
 * 等主界面准备好后，把抽奖状态消息连同参数发给当前 webview
 * <p/>
 * 不需要返回值
 */
final /* package */ class LotteryStateTask implements Runnable {

    private final JSONObject params;
    private final WebView webView;

    LotteryStateTask(JSONObject params, WebView webView) {
        this.params = params;
        this.webView = webView;
    }

    @Override
    public void run() {
        // 等待主界面已经准备好，再进行后续的步骤
        while (MainActivity.ready == false) {
            // Polls every 50 ms with no upper bound, so the task never ends while ready stays
            // false.
            SystemClock.sleep(50);
        }
        BrivoViaClientApplication.getInstance().getEventDispatcher().post(MessageType.LOTTERY_STATE, params, 3, webView);
    }

}
