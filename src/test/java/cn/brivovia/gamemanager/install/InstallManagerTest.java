/*
 * Follows a downloaded game from the INSTALL_APP event to the system installer and on through the
 * package broadcasts. PACKAGE_ADDED makes it an installed game with a notification and, with
 * auto-delete on, removes the record and APK. PACKAGE_REMOVED drops the game and its download and
 * tells listeners. A data packet is extracted once before the installer opens. startedApp and
 * waitFor are shared with the other test classes: each waits for startup or a condition while
 * running the main looper.
 */
package cn.brivovia.gamemanager.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.MainActivity;
import cn.brivovia.gamemanager.model.DownloadTask;
import cn.brivovia.gamemanager.model.InstalledPackage;
import cn.brivovia.gamemanager.event.MessageListener;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.event.PooledMessage;
import cn.brivovia.gamemanager.util.AppEnvironmentUtil;

/** A downloaded game goes to the installer, and the package-added broadcast makes it an installed game. */
@RunWith(RobolectricTestRunner.class)
public class InstallManagerTest {
    /**
     * The package name shared by the download record, the fake installed package and the
     * broadcasts.
     */
    private static final String PKG = "com.example.game";

    private BrivoViaClientApplication app;
    private File apk;
    /**
     * The completed download record, in state 3, that each test installs from.
     */
    private DownloadTask task;

    /**
     * This test's application started as a new process, once AppStartupTask has built the install
     * manager and the receivers (waited for as app.initialize() does).
     */
    public static BrivoViaClientApplication startedApp() throws Exception {
        // A new application object each test; the static fields below may still point at an
        // earlier one.
        BrivoViaClientApplication app = (BrivoViaClientApplication) RuntimeEnvironment.getApplication();
        // statics of an earlier test's process
        MainActivity.ready = false;
        // If the static instance is not this test's application, clearing it and rerunning
        // onCreate starts everything again for this one.
        Field instance = BrivoViaClientApplication.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != app) {
            instance.set(null, null);
            app.onCreate();
        }
        Field ready = BrivoViaClientApplication.class.getDeclaredField("initReady");
        ready.setAccessible(true);
        // Waits with no time limit until startup sets initReady.
        while (!ready.getBoolean(app)) {
            Thread.sleep(5);
        }
        Field lock = BrivoViaClientApplication.class.getDeclaredField("initLock");
        lock.setAccessible(true);
        // Taking the lock blocks until startup's locked part releases it; the lock is released
        // again right after.
        synchronized (lock.get(null)) {
            return app;
        }
    }

    /**
     * Checks the condition, running the main looper and sleeping 10 ms between tries. It fails
     * with "timed out" once 10 s have passed.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            // Checked before each new round, so a condition that becomes true just as the limit
            // passes still succeeds.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Before
    public void setUp() throws Exception {
        app = startedApp();
        apk = new File(app.getFilesDir(), "game.apk");
        FileOutputStream out = new FileOutputStream(apk);
        // 1234 bytes, to match the file length and downloaded bytes in the record.
        out.write(new byte[1234]);
        out.close();
        // Game id 101, version code 3, 1234 of 1234 bytes in state 3, with the record id 101 as
        // the last argument.
        task = new DownloadTask(101, PKG, "Example", "1.0", 3, "http://127.0.0.1:18080/game.apk", apk.getPath(),
                "", "", "", 1234, 1234, 3, 0, "", 0, "", 101);
        app.getDatabaseManager().addDownload(task);
        // Repeats the progress after insertion, so the stored row surely has the downloaded state
        // 3.
        app.getDatabaseManager().updateDownloadProgress(task.gameId, task.packageName, 1234, 1234, 3);
    }

    private void installPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        // Version code 3, the same as the downloaded task's.
        info.versionCode = 3;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void downloadedApkReachesInstallerAndBecomesInstalledGame() throws Exception {
        // Posts the install request for the task on the app's event dispatcher, which leads to the
        // installer being opened.
        app.getEventDispatcher().post(MessageType.INSTALL_APP, task, 3);
        Intent started = awaitInstaller();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The installer is opened with a VIEW intent of the APK MIME type.
        assertEquals("application/vnd.android.package-archive", started.getType());
        assertEquals(apk.getPath(), started.getData().getPath());

        installPackage();
        // This broadcast turns the installed package into an installed game.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", PKG, null)));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // With auto-delete on, the APK is gone too by the time the game appears.
                return app.getGameInfoManager().getInstalledGame(PKG) != null && !apk.exists();
            }
        });
        InstalledPackage game = app.getGameInfoManager().getInstalledGame(PKG);
        // The game's rank takes the download's game id, 101.
        assertEquals(101, game.rank);
        assertEquals("Example", game.label);
        // The installed notification replaces the install's own, under the same id
        int id = AppEnvironmentUtil.joinIntAndString(task.gameId, task.packageName).hashCode();
        assertNotNull(shadowOf(app.getNotificationManager()).getNotification(id));
        // Auto-delete (on by default) removes the download record with its APK
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.getDatabaseManager().findDownload(101, PKG) == null;
            }
        });
    }

    @Test
    public void removedPackageLeavesTheInstalledGamesWithItsDownload() throws Exception {
        // Auto-delete is turned off so PACKAGE_ADDED keeps the download record for the removal
        // step to take.
        app.getPrefs().edit().putBoolean("auto_delete_pkg", false).commit();
        installPackage();
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", PKG, null)));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.getGameInfoManager().getInstalledGame(PKG) != null;
            }
        });

        // Synchronized, since the dispatcher may call the listener from another thread than the
        // test's.
        final List<Object> completed = Collections.synchronizedList(new ArrayList<Object>());
        MessageListener pages = new MessageListener() {
            public void onMessage(PooledMessage message) {
                // The message data is a list of the deleted download records.
                completed.addAll((List) message.data);
            }
        };
        app.getEventDispatcher().register(MessageType.DELETE_DOWNLOAD_RECORD_COMPLETE, pages);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", PKG, null)));
        // "delete package on uninstall" (on by default) takes the download record and its APK,
        // and tells the pages, which drop the game's cell
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.getGameInfoManager().getInstalledGame(PKG) == null
                        && app.getDatabaseManager().findDownload(101, PKG) == null && !apk.exists();
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Exactly one record was reported, the one for this package.
                return completed.size() == 1 && ((DownloadTask) completed.get(0)).packageName.equals(PKG);
            }
        });
        // Unregistered so the listener stops collecting after the test.
        app.getEventDispatcher().unregisterAll(pages);
    }

    private Intent awaitInstaller() throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // getNextStartedActivity removes the intent it returns, so each call to
                // awaitInstaller needs a new start.
                started[0] = shadowOf(app).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    @Test
    public void dataPacketIsExtractedOnceBeforeTheInstaller() throws Exception {
        // External storage must be mounted for the extraction.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File zip = new File(app.getFilesDir(), "packet.zip");
        // One 300-byte entry, at com.example.game/data.bin.
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("com.example.game/data.bin"));
        out.write(new byte[300]);
        out.closeEntry();
        out.close();
        File dir = new File(app.getFilesDir(), "obb");
        // Type 1 marks a data packet, extracted into the dir given, under record id 77.
        DownloadTask packet = new DownloadTask(101, PKG, "Example", "1.0", 3, "http://127.0.0.1:18080/packet.zip",
                zip.getPath(), "", "", "", 0, zip.length(), 0, 0, "", 1, dir.getPath(), 77);
        app.getDatabaseManager().insertPacketTask(packet);
        // The packet is marked fully downloaded, state 3, by its id 77.
        app.getDatabaseManager().getDownloadDao().updatePacketProgress(77, zip.length(), zip.length(), 3);

        app.getEventDispatcher().post(MessageType.INSTALL_APP, task, 3);
        // Extraction happens before the installer opens, so the file is already in place once the
        // intent is seen.
        assertEquals(apk.getPath(), awaitInstaller().getData().getPath());
        // The entry's path inside the zip is kept under the target directory.
        assertEquals(300, new File(dir, "com.example.game/data.bin").length());
        assertTrue(app.getPrefs().getBoolean("pref_extracted_data_package_" + PKG, false));
        // then the packet is recorded for the space manager
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.getDatabaseManager().getPacket(PKG) != null;
            }
        });

        // The flag is read back under the same key: with the packet gone, the install goes on
        zip.delete();
        // With the flag set and the zip deleted, the install skips extraction and still reaches
        // the installer.
        app.getEventDispatcher().post(MessageType.INSTALL_APP, task, 3);
        assertEquals(apk.getPath(), awaitInstaller().getData().getPath());
    }
}
