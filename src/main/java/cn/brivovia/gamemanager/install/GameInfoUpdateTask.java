/*
 * Runnable, started by requestGameInfoUpdate, that collects the ids of installed games that have
 * one and fetches their info from the server. On a non-null reply it stores the JSON in
 * pref_game_info with the fetch time, posts UPDATE_GAME_INFO and replaces the manager's in-memory
 * cache. gameIdLock is held for the whole request and released in finally, even when an exception
 * leaves run.
 */
package cn.brivovia.gamemanager.install;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.brivovia.gamemanager.model.InstalledPackage;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.network.ApiClient;

class GameInfoUpdateTask implements Runnable {
    final GameInfoManager manager;

    GameInfoUpdateTask(GameInfoManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        try {
            manager.gameIdLock.lock();

            JSONObject gamePropertiesJsonCollection;
            JSONArray array = new JSONArray();

            for (InstalledPackage installedPackage : (List<InstalledPackage>) manager.installedGames) {
                if (installedPackage.rank != -1) {
                    array.put(installedPackage.rank);
                }
            }

            // With no ids there is no request, and the stored time stays old, so the next pass may
            // start the task again.
            if (array.length() > 0) {
                gamePropertiesJsonCollection = ApiClient.getGameInfos(array, manager.app);

                if (gamePropertiesJsonCollection != null) {
                    manager.prefs.edit().putString("pref_game_info", gamePropertiesJsonCollection.toString()).commit();
                    // requestGameInfoUpdate measures its two-hour gap from this value; a null
                    // reply leaves it unchanged, so a later pass retries.
                    manager.prefs.edit().putLong("pref_game_info_last_update_time", System.currentTimeMillis()).commit();

                    manager.eventBus.post(MessageType.UPDATE_GAME_INFO, gamePropertiesJsonCollection, 1);
                    manager.gameInfoCache = gamePropertiesJsonCollection;
                }
            }


        } finally {
            manager.gameIdLock.unlock();
        }
    }
}
