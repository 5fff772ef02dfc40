/*
 * Records play time for games: once registered through startListening, each foreground report for
 * a package that isGameCandidate accepts becomes one stats line holding the whole seconds played.
 */
package cn.brivovia.gamemanager.stats;

import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.service.AppLaunchService;
import cn.brivovia.gamemanager.service.LaunchMonitor;

/**
 * Watches which app is in the foreground and records, for games, how long each one was played:
 * "gameplay`package`seconds`".
 */
public class AppLaunchMonitor extends LaunchMonitor {

    public void startListening() {
        AppLaunchService.addWatcher(this);
    }

    @Override
    public void onParamChanged(String packageName, String data) {
    }

    @Override
    public void onReport(String packageName, long start, long end) {
        BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
        if (packageName != null && app.getGameInfoManager().isGameCandidate(packageName)) {
            // The integer division drops partial seconds, e.g. start 1000 and end 62500 give
            // "gameplay`pkg`61`".
            app.getStatsReporter().addStat("gameplay`" + packageName + "`" + (end - start) / 1000 + "`");
        }
    }
}
