/*
 * Builds the settings page. The constructor wires click and toggle listeners, restores each toggle
 * from the BrivoViaClient preferences and subscribes to style changes. A user toggle writes its
 * preference, records an on or off stat and, for some settings, posts an event-bus message. Cache
 * clearing crosses threads: onClick disables the button and starts ClearCacheRunnable in the
 * background, which calls clearCacheFiles and then posts ClearCacheDoneRunnable to re-enable it.
 * Enabling silent install hands a root check to SilentInstallRunnable, which either saves the
 * setting or reverts the toggle via RootDeniedRunnable.
 */
package cn.brivovia.gamemanager.page;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.event.MessageListener;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.event.Pair;
import cn.brivovia.gamemanager.event.PooledMessage;
import cn.brivovia.gamemanager.log.Logger;
import cn.brivovia.gamemanager.service.UpgradeService;
import cn.brivovia.gamemanager.util.AppEnvironmentUtil;
import cn.brivovia.gamemanager.util.FileUtil;
import cn.brivovia.gamemanager.util.ShortcutUtil;
import cn.brivovia.gamemanager.util.ThreadUtil;

import org.json.JSONObject;

public class SettingsFragment extends BasePage implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, MessageListener {

    private View shortCutButton;
    /**
     * Package-private so that ClearCacheDoneRunnable can re-enable it after a clear.
     */
    View clearCacheButton;
    private ScrollView scrollView;
    /**
     * Shared with ClearCacheRunnable and SilentInstallRunnable, which write to it from a
     * background thread.
     */
    SharedPreferences prefs;

    /**
     * Shows the current my-game style name and is updated in onMessage.
     */
    private TextView titleView;

    /**
     * Decides what the header back button posts. It starts true and changes only through onDataSet
     * with non-null data.
     */
    private boolean slidingMenuMode = true;

    public SettingsFragment(Context context) {
        super(context, R.layout.settings_main);

        // SearchHistoryAdapter uses this same file for search_history.
        prefs = context.getSharedPreferences("BrivoViaClient", Activity.MODE_PRIVATE);

        findViewById(R.id.btnHeaderBarBack).setOnClickListener(this);
        TextView headerTitle = (TextView) findViewById(R.id.tvHeaderBarTitle);
        headerTitle.setText(context.getResources().getString(R.string.settings));
        headerTitle.setOnClickListener(this);

        scrollView = (ScrollView) findViewById(R.id.settingScrollViewID);

        shortCutButton = findViewById(R.id.btnShortCut);
        shortCutButton.setOnClickListener(this);
        clearCacheButton = findViewById(R.id.btnClearCache);
        clearCacheButton.setOnClickListener(this);
        findViewById(R.id.llMyGameStyle).setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.tvMyGameStyle);
        // Style 1 is used when no style has been stored.
        titleView.setText(MyGameStylePage.getStyleName(prefs.getInt("my_game_style", 1)));

        ((ToggleButton) findViewById(R.id.cbNoneWifiAlertSetting)).setOnCheckedChangeListener(this);
        ((ToggleButton) findViewById(R.id.cbAutoCheckNewVersion)).setOnCheckedChangeListener(this);
        ((ToggleButton) findViewById(R.id.cbSilentInstall)).setOnCheckedChangeListener(this);
        ((ToggleButton) findViewById(R.id.cbAutoInstall)).setOnCheckedChangeListener(this);
        ((ToggleButton) findViewById(R.id.cbAutoDeletePkg)).setOnCheckedChangeListener(this);
        ((ToggleButton) findViewById(R.id.cbNoImages)).setOnCheckedChangeListener(this);
        ((ToggleButton) findViewById(R.id.cbRing)).setOnCheckedChangeListener(this);
        ((ToggleButton) findViewById(R.id.receiveNotification)).setOnCheckedChangeListener(this);
        ((ToggleButton) findViewById(R.id.cbNetworkMonitor)).setOnCheckedChangeListener(this);
        ((ToggleButton) findViewById(R.id.cbMemoryClear)).setOnCheckedChangeListener(this);
        ((ToggleButton) findViewById(R.id.cbUninstallAutoDeletePkg)).setOnCheckedChangeListener(this);

        // Listeners are already attached above, so setting the stored states next fires
        // onCheckedChanged. Its isPressed check keeps those calls from writing preferences or
        // stats.
        findViewById(R.id.btnExit).setOnClickListener(this);

        ((ToggleButton) findViewById(R.id.cbNoneWifiAlertSetting)).setChecked(prefs.getBoolean(
                "none_wifi_alert", true));
        ((ToggleButton) findViewById(R.id.cbAutoCheckNewVersion)).setChecked(prefs.getBoolean(
                "auto_check_new_version", true));
        ((ToggleButton) findViewById(R.id.cbSilentInstall)).setChecked(prefs.getBoolean(
                "silent_install", false));
        ((ToggleButton) findViewById(R.id.cbAutoInstall)).setChecked(prefs.getBoolean("auto_install",
                true));
        ((ToggleButton) findViewById(R.id.cbAutoDeletePkg)).setChecked(prefs.getBoolean("auto_delete_pkg",
                true));
        ((ToggleButton) findViewById(R.id.cbNoImages)).setChecked(prefs.getBoolean("pref_no_images",
                false));
        ((ToggleButton) findViewById(R.id.cbRing)).setChecked(prefs.getBoolean("prefs_key_ring",
                true));
        ((ToggleButton) findViewById(R.id.receiveNotification)).setChecked(prefs.getBoolean(
                "pref_receive_notifications", true));
        ((ToggleButton) findViewById(R.id.cbNetworkMonitor)).setChecked(prefs.getBoolean(
                "pref_network_monitor", true));
        ((ToggleButton) findViewById(R.id.cbMemoryClear)).setChecked(prefs.getBoolean("pref_memory_clear",
                true));
        ((ToggleButton) findViewById(R.id.cbUninstallAutoDeletePkg)).setChecked(prefs.getBoolean(
                "pref_uninstall_auto_delete_pkg", true));

        // The style row's text follows the choice made in MyGameStylePage.
        eventBus.register(MessageType.MY_GAME_STYLE_CHANGED, this);
    }

    /**
     * Deletes the cache files and returns the freed byte count. The upgrade directory is skipped
     * while UpgradeService runs so an in-progress download is not removed. Runs on a background
     * thread.
     */
    final long clearCacheFiles() {
        long size = 0;
        if (!FileUtil.isServiceRunning(context, UpgradeService.class.getCanonicalName())) {
            size += FileUtil.clearDirectory(AppEnvironmentUtil.getUpgradeDir(context), false);
        }
        // The web image directory is cleared in every case, and its freed bytes are added to the
        // total.
        size += FileUtil.clearDirectory(AppEnvironmentUtil.getWebImagesDir(context), false);
        return size;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnHeaderBarBack: {
                // When slidingMenuMode is true this posts SLIDING_MENU_REBOUND; when it is false
                // it posts POP_PAGE.
                if (slidingMenuMode) {
                    eventBus.post(MessageType.SLIDING_MENU_REBOUND, null, 3);
                } else {
                    eventBus.post(MessageType.POP_PAGE, null, 3);
                }
                break;
            }
            case R.id.tvHeaderBarTitle: {
                onTitleClick();
                break;
            }
            case R.id.btnClearCache: {
                app.getStatsReporter().addStat("btn_clearcache`gd_sz``");
                app.showShortToast("开始清除缓存...");
                // The button is disabled before the background job starts, so a second tap cannot
                // launch another clear. ClearCacheDoneRunnable re-enables it when the job returns,
                // whether or not the app is in the foreground.
                clearCacheButton.setEnabled(false);
                ThreadUtil.runInBackground(new ClearCacheRunnable(this));
                break;
            }
            case R.id.btnShortCut: {
                // The stat is recorded after the shortcut check, whatever its outcome.
                createShortCut();

                app.getStatsReporter().addStat("btn_shortcut`gd_sz``");
                break;
            }
            case R.id.btnExit: {
                eventBus.post(MessageType.EXIT, null, 3);
                break;
            }
            case R.id.llMyGameStyle: {
                // Opens the style page; the chosen name comes back through MY_GAME_STYLE_CHANGED
                // in onMessage.
                eventBus.post(MessageType.SWITCH_PAGE, new Pair(PageId.PAGE_ID_MYGAME_STYLE_PAGE, null), 3);
                break;
            }
        }
    }

    private void createShortCut() {
        int result = ShortcutUtil.hasShortcut(context, context.getString(R.string.mygame_name),
                context.getPackageName());
        // A positive result means the shortcut already exists. Zero, also when the launcher does
        // not tell, creates it.
        if (result > 0) {
            app.showShortToast("快捷方式已添加");
        } else {
            // A negative result skips creation but still shows the same toast as a newly created
            // shortcut.
            if (result == 0) {
                ShortcutUtil.createMyGameShortcut(context, context.getResources().getString(R.string.mygame_name),
                        R.drawable.icon_mygame);
            }
            app.showShortToast("我的游戏快捷方式已创建");
        }
    }

    private void sendNoImagesSetting() {
        try {
            JSONObject msg = new JSONObject();
            // The value is read back from prefs, so this must run after the pref_no_images commit.
            // The payload is {"no_images": true} or false.
            msg.put("no_images", prefs.getBoolean("pref_no_images", false));
            eventBus.post(MessageType.SETTINGS_CHANGED, msg.toString(), 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only user presses count. Programmatic setChecked calls from the constructor or from
        // RootDeniedRunnable leave preferences and stats untouched.
        if (buttonView.isPressed()) {
            switch (buttonView.getId()) {
                case R.id.cbNoneWifiAlertSetting: {
                    prefs.edit().putBoolean("none_wifi_alert", isChecked).commit();

                    if (isChecked) {
                        statsManager.addStat("btn_turnon`gd_sz_fwf``");
                    } else {
                        statsManager.addStat("btn_turnoff`gd_sz_fwf``");
                    }
                    break;
                }
                case R.id.receiveNotification: {
                    prefs.edit().putBoolean("pref_receive_notifications", isChecked).commit();
                    if (isChecked) {
                        statsManager.addStat("btn_turnon`gd_sz_tzlxx``");
                    } else {
                        statsManager.addStat("btn_turnoff`gd_sz_tzlxx``");
                    }
                    // Posted after the commit, so a listener that reads pref_receive_notifications
                    // sees the new value.
                    eventBus.post(MessageType.SETTING_CONFIG_NOTIFICATIONS_RECEIVE, null, 2);
                    break;
                }
                case R.id.cbNetworkMonitor: {
                    prefs.edit().putBoolean("pref_network_monitor", isChecked).commit();
                    if (isChecked) {
                        statsManager.addStat("btn_turnon`gd_sz_lljk``");
                    } else {
                        statsManager.addStat("btn_turnoff`gd_sz_lljk``");
                    }
                    Logger.verbose("R.id.cbNetworkMonitor");
                    break;
                }
                case R.id.cbMemoryClear: {
                    prefs.edit().putBoolean("pref_memory_clear", isChecked).commit();
                    if (isChecked) {
                        statsManager.addStat("btn_turnon`gd_sz_qlnc``");
                    } else {
                        statsManager.addStat("btn_turnoff`gd_sz_qlnc``");
                    }
                    Logger.verbose("R.id.cbMemoryClear");
                    break;
                }
                case R.id.cbSilentInstall: {
                    // Turning the toggle on writes nothing here; SilentInstallRunnable checks for
                    // root off the UI thread and stores true only if root is available. Turning it
                    // off stores false at once.
                    if (isChecked) {
                        ThreadUtil.runInBackground(new SilentInstallRunnable(this, buttonView));
                    } else {
                        prefs.edit().putBoolean("silent_install", false).commit();
                        statsManager.addStat("btn_turnoff`gd_sz_jmaz``");
                    }
                    break;
                }
                case R.id.cbAutoInstall: {
                    prefs.edit().putBoolean("auto_install", isChecked).commit();

                    if (isChecked) {
                        statsManager.addStat("btn_turnon`gd_sz_zdaz``");
                    } else {
                        statsManager.addStat("btn_turnoff`gd_sz_zdaz``");
                    }
                    break;
                }
                case R.id.cbAutoDeletePkg: {
                    prefs.edit().putBoolean("auto_delete_pkg", isChecked).commit();

                    if (isChecked) {
                        statsManager.addStat("btn_turnon`gd_sz_zdscazb``");
                    } else {
                        statsManager.addStat("btn_turnoff`gd_sz_zdscazb``");
                    }
                    break;
                }
                case R.id.cbUninstallAutoDeletePkg: {
                    // The only toggle that records no stat.
                    prefs.edit().putBoolean("pref_uninstall_auto_delete_pkg", isChecked).commit();
                    break;
                }
                case R.id.cbNoImages: {
                    prefs.edit().putBoolean("pref_no_images", isChecked).commit();

                    if (isChecked) {
                        statsManager.addStat("btn_turnon`gd_sz_wtsll``");
                    } else {
                        statsManager.addStat("btn_turnoff`gd_sz_wtsll``");
                    }

                    // Two messages go out: the raw boolean first, then the JSON form built by
                    // sendNoImagesSetting.
                    eventBus.post(MessageType.TOGGLE_SETTING_WEBVIEW_NO_IMAGE_MODE, isChecked, 2);

                    sendNoImagesSetting();
                    break;
                }
                case R.id.cbRing: {
                    prefs.edit().putBoolean("prefs_key_ring", isChecked).commit();

                    if (isChecked) {
                        statsManager.addStat("btn_turnon`gd_sz_tsy``");
                    } else {
                        statsManager.addStat("btn_turnoff`gd_sz_tsy``");
                    }
                    break;
                }
                case R.id.cbAutoCheckNewVersion: {
                    prefs.edit().putBoolean("auto_check_new_version", isChecked).commit();

                    if (isChecked) {
                        statsManager.addStat("btn_turnon`gd_sz_zdjc``");
                    } else {
                        statsManager.addStat("btn_turnoff`gd_sz_zdjc``");
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onMessage(PooledMessage msg) {
        switch (msg.type) {
            case MY_GAME_STYLE_CHANGED: {
                // pair.first carries the style name text. Other message types are ignored.
                Pair pair = (Pair) msg.data;
                titleView.setText((CharSequence) pair.first);
                break;
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Posts the rebound whatever slidingMenuMode holds, and returns false.
        eventBus.post(MessageType.SLIDING_MENU_REBOUND, null, 3);
        return false;
    }

    @Override
    public void onDataSet(Object data) {
        super.onDataSet(data);
        if (data != null) {
            // Non-null data must be a Boolean; null keeps the current mode.
            slidingMenuMode = (Boolean) data;
        }
    }

    @Override
    public void onTitleClick() {
        super.onTitleClick();

        // Scrolls the settings view back to the top after the base handling.
        scrollView.scrollTo(0, 0);
    }
}
