/*
 * Background loop that runs while the manager's running flag is set. When a network is available
 * it syncs the package list, and if games are installed it uploads ids and requests an info
 * refresh. It then sleeps 120,000 ms. An interrupt only cuts the sleep short, other exceptions are
 * printed, and the loop exits when running is false at its next check.
 */
package cn.brivovia.gamemanager.install;

import cn.brivovia.gamemanager.network.NetworkType;

class SyncThread extends Thread {
    final GameInfoManager manager;

    SyncThread(GameInfoManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        while (manager.running) {
            try {
                if (manager.app.getNetworkType() != NetworkType.UNAVAILABLE) {
                    manager.syncPackageList();

                    if (manager.getInstalledGames().size() > 0) {
                        manager.uploadGameIds(false);
                        manager.requestGameInfoUpdate(false);
                    }
                }
                sleep(120000L);
            } catch (InterruptedException e) {
                // Nothing need to do here.
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
