/*
 * Runs the application's startup work on whatever thread executes this task. The first block holds
 * BrivoViaClientApplication.initLock, so code that synchronizes on the same lock waits until the
 * databases, config cache, install manager and receivers exist and download states are restored.
 * The second block runs after the lock is released.
 */
package cn.brivovia.gamemanager;

import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.install.InstallManager;
import cn.brivovia.gamemanager.install.ReceiverRegistrar;
import cn.brivovia.gamemanager.memcache.ExpiringCache;

/**
 * App startup: the core stores are built under the init lock, then the other setup runs outside
 * it.
 */
class AppStartupTask
  implements Runnable
{
  /**
   * Every step reads or writes fields of this application object; the task holds no state of its
   * own.
   */
  final BrivoViaClientApplication app;

  AppStartupTask(BrivoViaClientApplication app)
  {
    this.app = app;
  }

  @Override
  public void run()
  {
    // initLock is static, so this block excludes every other holder of that lock, not only code on
    // this app instance.
    synchronized (BrivoViaClientApplication.initLock)
    {
      // The ready flag is set at the start of the lock, so others that lock first see it only when
      // it is all done.
      app.initReady = true;
      app.openPkgsDb(true);
      app.eventDispatcher.register(MessageType.DOWNLOADED_SERVICE_CREATED, app);
      app.eventDispatcher.register(MessageType.DOWNLOADED_SERVICE_KILLED, app);
      app.prepareTemplate();
      app.ensureDeviceRegistered();
      app.openDatabases();
      // The cache needs the download database helper, so it follows openDatabases.
      app.configStore = new ExpiringCache(app.databaseManager, 204800);
      app.installManager = new InstallManager(app);
      app.receiverRegistrar = new ReceiverRegistrar();
      app.receiverRegistrar.registerReceivers();
      // Download states come back last, once the stores and receivers exist.
      app.restoreDownloadStates();
    }
    // These steps hold no lock and may overlap with other work that takes it.
    app.checkRootState();
    app.reportVersionUpgrade();
    app.startCheckServices();
    app.initMemoryCleaner();
    app.initTrafficMonitor();
    app.initAppLaunchMonitor();
    app.flushCrashLog(app.crashHandler);
    app.upgradeDownloadListTable();
    app.cleanExpiredFiles();
    app.updateSplashImage();
    app.checkTemplateUpdate();
  }
}
