/*
 * Runs one round of syncing with the store against two fake installed packages, one game and one
 * not. syncPackageList and then uploadGameIds(false) must identify the game, fill in its store id
 * and label, and leave the other package out. They also write the game into the saved id list and
 * the upgrade list in preferences.
 */
package cn.brivovia.gamemanager.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.Screens;
import cn.brivovia.gamemanager.model.InstalledPackage;

/** The sync round with the store: installed games are told apart, get their ids, and upgrades are found. */
@RunWith(RobolectricTestRunner.class)
public class GameInfoManagerTest {
    private BrivoViaClientApplication app;

    @Rule
    public final ExternalResource store = Screens.store();

    @Before
    public void setUp() throws Exception {
        app = InstallManagerTest.startedApp();
    }

    private void install(String pkg, int versionCode) throws Exception {
        File apk = new File(app.getFilesDir(), pkg + ".apk");
        FileOutputStream out = new FileOutputStream(apk);
        out.write(new byte[100]);
        out.close();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void syncFindsInstalledGamesTheirIdsAndUpgrades() throws Exception {
        // Version 1 is low enough for the store to list an upgrade.
        install("cn.example.starminer", 1);
        install("com.example.notes", 5);
        GameInfoManager manager = app.getGameInfoManager();

        // one round of the two-minute sync thread
        manager.syncPackageList();
        // Must come after syncPackageList, which supplies the packages whose ids are sent.
        manager.uploadGameIds(false);

        InstalledPackage game = manager.getInstalledGame("cn.example.starminer");
        // The store's game id 1001 ends up in rank.
        assertEquals(1001, game.rank);
        assertEquals("星际矿工", game.label);
        // A package the store does not know as a game is not added to the installed games.
        assertNull(manager.getInstalledGame("com.example.notes"));
        // Both preferences hold JSON or text that names the package; only the package name is
        // checked.
        assertTrue(app.getPrefs().getString("pref_game_id_info", "").contains("cn.example.starminer"));
        assertTrue(app.getPrefs().getString("pref_upgradable_apps", "").contains("cn.example.starminer"));
    }
}
