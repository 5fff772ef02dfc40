/*
 * Builds and drives the side menu: createSlidingMenu attaches a SlidingMenu to the MainActivity,
 * inflates its layout, routes every entry's clicks to this controller and shows the stored update
 * status. Clicking an entry posts a SWITCH_PAGE event through the application's event dispatcher,
 * records a stat and closes the menu, while the bottom check entry starts an upgrade check
 * instead. checkNewVersion fetches upgrade info, stores the result as pref_has_new_version in the
 * BrivoViaClient preferences, refreshes the label on the UI thread through UpdateStatusRunnable
 * and posts SHOW_UPGRADE_MESSAGE_BOX. The remaining methods mostly forward to the SlidingMenu, so
 * createSlidingMenu has to run first.
 */
package cn.brivovia.gamemanager.page.auxiliary;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import cn.brivovia.game1.R;
import cn.brivovia.game1.page.auxiliary.SDcardInfo;
import cn.brivovia.gamemanager.MainActivity;
import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.event.Pair;
import cn.brivovia.gamemanager.log.Logger;
import cn.brivovia.gamemanager.network.ApiClient;
import cn.brivovia.gamemanager.page.PageId;
import cn.brivovia.gamemanager.service.UpgradeService;
import cn.brivovia.gamemanager.ui.SlidingMenu.SlidingMenu;
import cn.brivovia.gamemanager.util.AppEnvironmentUtil;
import cn.brivovia.gamemanager.util.FileUtil;
import cn.brivovia.gamemanager.util.ThreadUtil;
import cn.brivovia.gamemanager.util.UpgradeChecker;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

public class SlidingMenuController implements TextWatcher, OnClickListener {
    /**
     * context, prefs and app stay null until createSlidingMenu assigns them, and context has to be
     * the MainActivity the menu attaches to.
     */
    private Context context;
    private SharedPreferences prefs;
    private BrivoViaClientApplication app;

    private SlidingMenu slidingMenu;

    private SDcardInfo sdcardInfo;
    private Button button;

    /**
     * The bottom_check view, which is both the check button and the place where the update status
     * is shown.
     */
    private TextView updateText;

    public SlidingMenuController() {
    }

    /**
     * Must be called before any other method; the context is cast to MainActivity, so any other
     * Context fails with ClassCastException.
     */
    public SlidingMenu createSlidingMenu(Context context) {
        this.context = context;
        prefs = this.context.getSharedPreferences("BrivoViaClient", Context.MODE_PRIVATE);
        app = BrivoViaClientApplication.getInstance();

        slidingMenu = new SlidingMenu(this.context);
        slidingMenu.setMode(0);
        slidingMenu.setTouchModeAbove(1);
        slidingMenu.setShadowWidthRes(R.dimen.sliding_menu_shadow_width);
        slidingMenu.setShadowDrawable(R.drawable.shadow);
        slidingMenu.setBehindOffsetRes(R.dimen.sliding_menu_behind_offset);
        slidingMenu.setFadeDegree(0.6f);
        slidingMenu.attachToActivity((MainActivity) this.context, SlidingMenu.SLIDING_CONTENT);
        // The menu layout has to be set before bindViews, because every findViewById there looks
        // up views in this layout.
        slidingMenu.setMenu(R.layout.sliding_menu);
        slidingMenu.showContent(false);

        bindViews();

        return slidingMenu;
    }

    /**
     * setupListeners runs first because it assigns updateText, which refreshUpdateState then
     * writes to.
     */
    private void bindViews() {
        sdcardInfo = (SDcardInfo) slidingMenu.findViewById(R.id.sdcard_info);
        setupListeners();

        refreshUpdateState();
    }

    private void setupListeners() {
        slidingMenu.findViewById(R.id.packet_manager_lv).setOnClickListener(this);
        View giftMenu = slidingMenu.findViewById(R.id.my_gift_lv);
        giftMenu.setOnClickListener(this);
        slidingMenu.findViewById(R.id.my_follow_lv).setOnClickListener(this);
        slidingMenu.findViewById(R.id.network_monitor_lv).setOnClickListener(this);
        slidingMenu.findViewById(R.id.favorite_lv).setOnClickListener(this);
        slidingMenu.findViewById(R.id.feedback_lv).setOnClickListener(this);
        slidingMenu.findViewById(R.id.about_lv).setOnClickListener(this);
        slidingMenu.findViewById(R.id.bottom_setting).setOnClickListener(this);
        slidingMenu.findViewById(R.id.bottom_check).setOnClickListener(this);
        updateText = (TextView) slidingMenu.findViewById(R.id.bottom_check);

        // With a null or empty device id, the gift entry and its divider line are hidden, so
        // onClick never receives my_gift_lv.
        String deviceId = AppEnvironmentUtil.getDeviceId(app);
        if (null == deviceId || "".equals(deviceId)) {
            giftMenu.setVisibility(View.GONE);
            slidingMenu.findViewById(R.id.my_gift_line).setVisibility(View.GONE);
        }

        // The test entry is hidden whatever the device id.
        slidingMenu.findViewById(R.id.test_lv).setVisibility(View.GONE);
    }

    /**
     * Reads the flag last stored by checkNewVersion; before any check the flag defaults to false,
     * so the up-to-date state is shown.
     */
    public void refreshUpdateState() {
        showUpdateStatus(Boolean.valueOf(prefs.getBoolean("pref_has_new_version", false)));
    }

    /**
     * Package-private so UpdateStatusRunnable can call it; it changes views, so it has to run on
     * the UI thread.
     */
    final void showUpdateStatus(boolean hasNewVersion) {
        Drawable d;
        if (hasNewVersion) {
            d = context.getResources().getDrawable(R.drawable.side_bottom_update_has_selector);
            updateText.setText("有可更新版本");
        } else {
            d = context.getResources().getDrawable(R.drawable.side_bottom_update_selector);
            updateText.setText("已经是最新版本");
        }
        updateText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        // setCompoundDrawables draws with the drawable's own bounds, so they are set to its
        // minimum size here; without this the icon has empty bounds and does not appear.
        d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
        updateText.setCompoundDrawables(d, null, null, null);
    }

    /**
     * lickCheck true forces a check. With false, nothing happens at all, not even the message
     * post, while UpgradeService is running or auto_check_new_version (default true) is off;
     * otherwise app.shouldPromptUpgrade must also agree.
     */
    public void checkNewVersion(boolean lickCheck) {
        if (!lickCheck
                && (FileUtil.isServiceRunning(context, UpgradeService.class.getCanonicalName()) || !prefs.getBoolean("auto_check_new_version", true))) {
            return;
        }

        JSONObject jsonObject = null;
        try {
            if (lickCheck || app.shouldPromptUpgrade(context, prefs)) {
                HttpGet httpget = new HttpGet();
                jsonObject = ApiClient.getUpgradeInfo(context, Build.VERSION.SDK, context
                                .getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode,
                        httpget);
                // Any non-null object with at least one key counts as a new version; an empty {}
                // or a null result counts as none.
                boolean hasnew = null != jsonObject && jsonObject.length() > 0;
                if (hasnew) {
                    // commit writes the flag before the label is refreshed, so a later
                    // refreshUpdateState shows the same result.
                    prefs.edit().putBoolean("pref_has_new_version", true).commit();
                } else {
                    prefs.edit().putBoolean("pref_has_new_version", false).commit();
                }
                // The label changes through ThreadUtil.runOnUiThread rather than directly, so this
                // method itself never touches views.
                ThreadUtil.runOnUiThread(new UpdateStatusRunnable(this, hasnew));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The message is posted even when no check was made, with a null result
        try {
            Logger.error("" + jsonObject);
            app.getEventDispatcher()
                    .post(MessageType.SHOW_UPGRADE_MESSAGE_BOX, jsonObject, 3);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes true to toggle, unlike toggleMenuIfOpen, which calls toggle with no argument.
     */
    public void closeMenu() {
        if (null != slidingMenu) {
            slidingMenu.toggle(true);
        }
    }

    /**
     * Returns SlidingMenu.isSlidingEnabled(), or false before createSlidingMenu; isMenuOpen is the
     * method that queries isMenuShowing.
     */
    public boolean isMenuShowing() {
        return null != slidingMenu ? slidingMenu.isSlidingEnabled() : false;
    }

    public boolean isMenuOpen() {
        return null != slidingMenu && slidingMenu.isMenuShowing();
    }

    public void toggleMenuIfOpen() {
        if (null != slidingMenu && slidingMenu.isMenuShowing()) {
            slidingMenu.toggle();
        }
    }

    /**
     * Calls the same isMenuShowing() as isMenuOpen, but with no null check, so calling it before
     * createSlidingMenu throws.
     */
    public boolean isMenuAnimating() {
        return slidingMenu.isMenuShowing();
    }

    /**
     * This and the delegating methods below have no null check, so they need createSlidingMenu to
     * have run.
     */
    public void toggleMenu() {
        slidingMenu.toggle();
    }

    public void hideMenu() {
        slidingMenu.showContent();
    }

    public void setSlidingEnabled(boolean enable) {
        slidingMenu.setSlidingEnabled(enable);
    }

    public void setNeedEnable(boolean enable) {
        slidingMenu.setNeedEnable(enable);
    }

    public void setEnableResult(boolean result) {
        slidingMenu.setEnableResult(result);
    }

    public boolean isDispatchingTouchEvent() {
        return slidingMenu.getIsDispatchTouchEvent();
    }

    public void setNeedAutoEnable(boolean autoEnable) {
        slidingMenu.setNeedAutoEnable(autoEnable);
    }

    public void setNeedAddEvent(boolean addEvent) {
        slidingMenu.setNeedAddEvent(addEvent);
    }

    public void setNeedLock(boolean lock) {
        slidingMenu.setNeedLock(lock);
    }

    public SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }

    @Override
    public void onClick(View v) {
        // Each page entry posts SWITCH_PAGE with a Pair of the target page id and an extra value
        // (null or true), records its stat and then closes the menu.
        switch (v.getId()) {
            case R.id.packet_manager_lv:
                app.getEventDispatcher().post(MessageType.SWITCH_PAGE,
                        new Pair(PageId.PAGE_ID_SPACE_MANAGER, null),
                        3);
                app.getStatsReporter().addStat("btn_spacemanagement`gd``");
                closeMenu();
                break;
            case R.id.my_gift_lv:
                app.getEventDispatcher().post(MessageType.SWITCH_PAGE,
                        new Pair(PageId.PAGE_ID_MY_GIFT, Boolean.valueOf(true)),
                        3);
                app.getStatsReporter().addStat("btn_mygifts`gd``");
                closeMenu();
                break;
            case R.id.my_follow_lv:
                app.getEventDispatcher().post(MessageType.SWITCH_PAGE,
                        new Pair(PageId.PAGE_ID_MY_INSTERESTED_GAME, Boolean.valueOf(true)),
                        3);
                app.getStatsReporter().addStat("btn_myconcern`gd``");
                closeMenu();
                break;
            case R.id.network_monitor_lv:
                app.getEventDispatcher().post(MessageType.SWITCH_PAGE,
                        new Pair(PageId.PAGE_ID_NETWORK_MONITOR, Boolean.valueOf(true)),
                        3);
                app.getStatsReporter().addStat("btn_trafficdata`gd``");
                closeMenu();
                break;
            case R.id.favorite_lv:
                app.getEventDispatcher().post(MessageType.SWITCH_PAGE,
                        new Pair(PageId.PAGE_ID_FAVORITE, null),
                        3);
                app.getStatsReporter().addStat("btn_favoritefolder`gd``");
                closeMenu();
                break;
            case R.id.feedback_lv:
                app.getEventDispatcher().post(MessageType.SWITCH_PAGE,
                        new Pair(PageId.PAGE_ID_FEEDBACK, null),
                        3);
                app.getStatsReporter().addStat("btn_suggestion`gd``");
                closeMenu();
                break;
            case R.id.about_lv:
                app.getEventDispatcher().post(MessageType.SWITCH_PAGE,
                        new Pair(PageId.PAGE_ID_ABOUT, null),
                        3);
                app.getStatsReporter().addStat("btn_about`gd``");
                closeMenu();
                break;
            case R.id.bottom_setting:
                app.getEventDispatcher().post(MessageType.SWITCH_PAGE,
                        new Pair(PageId.PAGE_ID_SETTINGS_PAGE, Boolean.valueOf(true)),
                        3);
                app.getStatsReporter().addStat("btn_setting`gd``");
                closeMenu();
                break;
            // The check entry leaves the menu open; while UpgradeService is running it only shows
            // a toast instead of starting a second check, and the stat is recorded either way.
            case R.id.bottom_check:
                if (FileUtil.isServiceRunning(context, UpgradeService.class.getCanonicalName())) {
                    app.showShortToast("已启动后台下载,请稍候...");
                } else {
                    UpgradeChecker checker = new UpgradeChecker(context);
                    checker.checkUpgrade();
                }
                app.getStatsReporter().addStat("btn_checkselfupgrade`gd``");
                break;
            default:
                break;
        }
    }

    public SDcardInfo getSdcardInfo() {
        return sdcardInfo;
    }

    @Override
    public void afterTextChanged(final Editable s) {
        final String key = s.toString();
        // Enabled only on an exact, case-sensitive match with the fixed phrase; any other text,
        // including an empty field, disables it.
        button.setEnabled("hello acme".equals(key));
    }

    /**
     * The other two TextWatcher callbacks are required by the interface and do nothing.
     */
    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count,
            final int after) {
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before,
            final int count) {
    }
}
