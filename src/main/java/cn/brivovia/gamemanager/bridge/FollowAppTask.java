/*
 * Reads a game description sent from the web page, registers it as an interested game when it
 * carries a gameId, and always answers the page through its callback. run() first pulls the
 * optional fields out of the JSON, keeping defaults for any that are absent. It then builds an
 * InterestedGame from them and reports success as whether a gameId was found.
 */
package cn.brivovia.gamemanager.bridge;

import android.webkit.WebView;

import cn.brivovia.game1.R;
import cn.brivovia.game1.browser.BrowserTab;
import cn.brivovia.gamemanager.model.InterestedGame;
import cn.brivovia.gamemanager.interest.InterestGameNotifier;
import cn.brivovia.gamemanager.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 返回此次应用跟进是否成功
 * <p/>
 * "followApp"
 * <p/>
 * params={"gameId":1, "callbackId":"cb12345"}
 * <p/>
 * 返回值={"gameId":1, "result":true}
 * 若失败则 {"gameId":1, "result":false, "msg":"失败的原因"}
 */
final /* package */ class FollowAppTask implements Runnable {

    /**
     * Request from the page, which may be null; in that case nothing is registered and a failure
     * result is sent with an empty callbackId.
     */
    private final JSONObject gameJson;
    private final WebView web;

    FollowAppTask(JSONObject jsonObject, WebView webView) {
        gameJson = jsonObject;
        web = webView;
    }

    @Override
    public void run() {
        // -1 means "no game id" and drives both the registration check and the result flag below.
        int gameId = -1;
        String callbackId = "";
        String gameLogo = "";
        String packageName = null;
        String gameName = "";
        if (gameJson != null) {
            Logger.verbose("follow app json:" + gameJson.toString());
            // Fields are read in order inside one try, so a bad value stops parsing there: if
            // gameId is not an int it stays -1, and no later field is read.
            try {
                if (gameJson.has("gameId")) {
                    gameId = gameJson.getInt("gameId");
                }
                if (gameJson.has("callbackId")) {
                    callbackId = gameJson.getString("callbackId");
                }
                if (gameJson.has("packageName")) {
                    packageName = gameJson.getString("packageName");
                }
                if (gameJson.has("gameName")) {
                    gameName = gameJson.getString("gameName");
                }
                if (gameJson.has("gameLogo")) {
                    gameLogo = gameJson.getString("gameLogo");
                }
            } catch (JSONException e1) {
                // 解析失败的字段保留默认值
            }
            if (gameId != -1) {
                InterestedGame interestedGame = new InterestedGame();
                interestedGame.title = gameName;
                // The summary always comes from a string resource, never from the request.
                interestedGame.summary = web.getContext().getString(R.string.interested_game_no_summary);
                interestedGame.iconUrl = gameLogo;
                interestedGame.gameId = gameId;
                interestedGame.packageName = packageName;
                InterestGameNotifier.getInstance().addInterestedGame(interestedGame);
            }
        }
        JSONObject result = new JSONObject();

        try {
            result.put("gameId", gameId);
            // Example: a request without gameId yields {"gameId":-1,"result":false,"msg":...} and
            // registers nothing.
            result.put("result", gameId != -1);
            if (gameId == -1) {
                result.put("msg", "the game we received from web side is none!");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Logger.verbose("followApp success : " + result.toString());
        // The cast requires web to be a BrowserTab.
        JsBridgeCalls.sendCallbackObject((BrowserTab) web, callbackId, result);
    }

}
