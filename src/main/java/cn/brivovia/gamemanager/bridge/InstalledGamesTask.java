/*
 * Builds, for the web page, a list of installed packages that are bound to a game id and sends it
 * back through the request's callback. run() reads the installed list from the application's game
 * info manager, keeps entries whose rank is not -1, and returns them as gameId/packageName pairs.
 */
package cn.brivovia.gamemanager.bridge;

import android.webkit.WebView;

import cn.brivovia.game1.browser.BrowserTab;
import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.model.InstalledPackage;
import cn.brivovia.gamemanager.log.Logger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 返回本地已经安装且绑定了gameId的游戏
 * <p/>
 * result=[{"gameId":1,"packageName":"xx"},{"gameId":2,"packageName":"xx"}]
 */
final /* package */ class InstalledGamesTask implements Runnable {

    private final WebView webView;
    private final JSONObject params;

    InstalledGamesTask(WebView webView, JSONObject params) {
        this.webView = webView;
        this.params = params;
    }

    @Override
    public void run() {
        List<InstalledPackage> installGame = BrivoViaClientApplication.getInstance().getGameInfoManager().getInstalledGames();

        try {
            Logger.verbose("into getInstallGame");
            JSONArray array = new JSONArray();
            for (InstalledPackage pkg : installGame) {
                // A rank of -1 marks an unbound package; any other value is sent as its gameId.
                // With no bound packages, an empty array is sent.
                if (-1 != pkg.rank) {
                    Logger.verbose("gameId : " + pkg.rank);
                    JSONObject content = new JSONObject();
                    content.put("gameId", pkg.rank);//筛选出已经绑定过gameId的游戏
                    content.put("packageName", pkg.packageInfo.packageName);
                    array.put(content);
                }
            }
            // A missing callbackId throws here after the array is built, and because of the catch
            // no callback is sent.
            JsBridgeCalls.sendCallbackArray((BrowserTab) webView, params.getString("callbackId"), array);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
