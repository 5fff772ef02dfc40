/*
 * Checks that once a registered game becomes the top task, the launch watcher runs the memory
 * cleaner, which adds a toast window showing a size in megabytes. The game is registered through
 * GameInfoManager and faked as the top task with the shadow ActivityManager. The test then waits,
 * using reflection on AppLaunchService's static watcher list, for the startup task to add the
 * cleaner. Only after that does it create the service and advance the main looper's clock so the
 * delayed toast appears.
 */
package cn.brivovia.gamemanager.cache;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.model.InstalledPackage;
import cn.brivovia.gamemanager.install.InstallManagerTest;
import cn.brivovia.gamemanager.service.AppLaunchService;

/** A game coming to the front, as the launch watcher sees it, gets the memory-clean toast. */
@RunWith(RobolectricTestRunner.class)
public class MemoryCleanerTest {

    @Test
    public void gameInFrontShowsTheMemoryCleanToast() throws Exception {
        // Startup must be finished before a game can be registered or the watcher list filled.
        BrivoViaClientApplication app = InstallManagerTest.startedApp();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.game";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // Only packages the game manager knows about count as games for the watcher.
        app.getGameInfoManager().addInstalledGame(new InstalledPackage(info));
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // The launch watcher checks the running tasks' top activity; here it belongs to the game's
        // package.
        task.topActivity = new ComponentName(info.packageName, info.packageName + ".Main");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));

        // the cleaner joins the watcher in the unlocked part of AppStartupTask
        Field watchers = AppLaunchService.class.getDeclaredField("watchers");
        // The field is static, so it is read with a null target.
        watchers.setAccessible(true);
        final List<?> list = (List<?>) watchers.get(null);
        InstallManagerTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Locks on the list itself while checking it, since the startup thread adds the
                // watcher on another thread.
                synchronized (list) {
                    return !list.isEmpty();
                }
            }
        });
        // Creating the service starts the watching, so it has to happen after a watcher is
        // registered.
        Robolectric.buildService(AppLaunchService.class).create();
        // the toast comes a second after the clean
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        final ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // The window may be added after the clock moves, so the test waits for it.
        InstallManagerTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !windows.getViews().isEmpty();
            }
        });
        List<View> views = windows.getViews();
        // The first window is assumed to be the toast; tvSize holds the amount shown.
        TextView size = (TextView) views.get(0).findViewById(R.id.tvSize);
        // Only the "M" unit suffix is checked, since the freed amount varies from run to run.
        assertTrue(size.getText().toString().endsWith("M"));
    }
}
