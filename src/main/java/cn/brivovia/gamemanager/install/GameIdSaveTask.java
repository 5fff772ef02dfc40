/*
 * Runnable that writes one package's game id entry into the stored JSON while holding gameIdLock,
 * waiting until the lock is free. updateGameId schedules it on a background thread when it cannot
 * take the lock at once.
 */
package cn.brivovia.gamemanager.install;

import org.json.JSONObject;

class GameIdSaveTask implements Runnable {
    final GameInfoManager manager;
    final String key;
    final JSONObject value;

    GameIdSaveTask(GameInfoManager manager, String key, JSONObject value) {
        this.manager = manager;
        this.key = key;
        this.value = value;
    }

    @Override
    public void run() {
        manager.gameIdLock.lock();
        try {
            manager.saveGameIdInfo(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            manager.gameIdLock.unlock();
        }
    }
}
