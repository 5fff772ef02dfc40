/*
 * Cancels the interest notification for one game named in the page's JSON, then reports the
 * outcome to the page under its callback id. Missing or unreadable fields keep their defaults
 * (gameId -1, empty callbackId). A gameId of -1 skips the cancel call, so the reply reports
 * failure with a message.
 */
package cn.brivovia.gamemanager.bridge;

import android.webkit.WebView;

import cn.brivovia.game1.browser.BrowserTab;
import cn.brivovia.gamemanager.interest.InterestGameNotifier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用跟进，删除一个游戏
 * <p/>
 * params={"gameId":1, "callbackId":"cb12345"}
 * <p/>
 * 返回值={"gameId":1, "result":true}
 * 若失败则 {"gameId":1, "result":false, "msg":"失败的原因"}
 */
final /* package */ class DeleteInterestedGameTask implements Runnable {

    private final JSONObject gameJson;
    private final WebView web;

    DeleteInterestedGameTask(JSONObject jsonObject, WebView webView) {
        gameJson = jsonObject;
        web = webView;
    }

    @Override
    public void run() {
        int gameId = -1;
        String callbackId = "";
        boolean bSuccess = false;

        if (gameJson != null) {
            try {
                if (gameJson.has("gameId")) {
                    // Both reads share one try, so if getInt throws, callbackId is never read and
                    // stays empty.
                    gameId = gameJson.getInt("gameId");
                }
                if (gameJson.has("callbackId")) {
                    callbackId = gameJson.getString("callbackId");
                }
            } catch (JSONException e1) {
                // 解析失败的字段保留默认值
            }
            // -1 stands for "no id given"; a page that actually sends -1 gets the same failure
            // reply.
            if (gameId != -1) {
                bSuccess = InterestGameNotifier.getInstance().cancelNotification(web.getContext(), gameId);
            }
        }

        JSONObject result = new JSONObject();
        try {
            result.put("gameId", gameId);
            result.put("result", bSuccess);
            if (!bSuccess) {
                result.put("msg", "delete interested game failed! gameId:" + gameId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A reply is sent even when gameJson is null, carrying gameId -1, result false and an
        // empty callback id.
        JsBridgeCalls.sendCallbackObject((BrowserTab) web, callbackId, result);

    }

}
