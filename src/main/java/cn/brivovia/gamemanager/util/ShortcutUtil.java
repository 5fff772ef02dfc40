package cn.brivovia.gamemanager.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.UserGuideActivity;

/**
 * Home-screen shortcuts through the launcher's INSTALL_SHORTCUT broadcast, and the launcher's
 * favourites table to find existing ones.
 */
public class ShortcutUtil {

    /**
     * Fire-and-forget broadcast: a launcher that ignores it makes no shortcut, and nothing reports
     * that.
     */
    private static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

    /**
     * Tried in this order; the first that returns a cursor decides the count.
     */
    private static final String[] LAUNCHER_AUTHORITIES = {"com.android.launcher2.settings",
            "com.android.launcher.settings", "com.android.launcher3.settings"};

    /**
     * The build series of this client; shortcuts are made again when it changes.
     */
    public static String getBuildSeries(Context context) {
        return context.getString(R.string.build);
    }

    /**
     * How many shortcuts of this name the launcher holds; 0 also when the launcher does not tell.
     */
    public static int hasShortcut(Context context, String name, String packageName) {
        // -1 is clamped to 0, so callers cannot tell an absent shortcut from a launcher that gives
        // no answer.
        return Math.max(queryShortcut(context, name, packageName), 0);
    }

    /**
     * How many shortcuts of this name the launcher holds, or -1 when the launcher does not tell.
     */
    public static int queryShortcut(Context context, String name, String packageName) {
        for (String authority : LAUNCHER_AUTHORITIES) {
            Cursor cursor = null;
            // A missing provider or a denied permission throws; the loop then tries the next
            // authority.
            try {
                Uri uri = Uri.parse("content://" + authority + "/favorites?notify=true");
                // The title must match exactly; the intent column (index 1) then narrows the rows
                // to this package.
                cursor = context.getContentResolver().query(uri, new String[] {"title", "intent"}, "title=?",
                        new String[] {name}, null);
                if (cursor != null) {
                    int count = 0;
                    while (cursor.moveToNext()) {
                        String intent = cursor.getString(1);
                        // Rows with no stored intent count as matches; two same-titled rows, one
                        // for another package, give 1.
                        if (intent == null || intent.contains(packageName)) {
                            count++;
                        }
                    }
                    // Any cursor ends the search here, even one with no rows, which gives 0.
                    return count;
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return -1;
    }

    /**
     * A shortcut that starts the client.
     */
    public static void createShortcut(Context context, String name, int iconRes) {
        install(context, name, iconRes, launchIntent(context));
    }

    /**
     * A shortcut that opens the client on the my-games page.
     */
    public static void createMyGameShortcut(Context context, String name, int iconRes) {
        Intent intent = launchIntent(context);
        // The request extra marks this launch for the my-games page.
        intent.putExtra("request", "request_jump_to_my_games_page");
        install(context, name, iconRes, intent);
    }

    private static Intent launchIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Both shortcut kinds enter the client through UserGuideActivity.
        intent.setClass(context, UserGuideActivity.class);
        return intent;
    }

    private static void install(Context context, String name, int iconRes, Intent target) {
        Intent shortcut = new Intent(ACTION_INSTALL_SHORTCUT);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        // Asks the launcher not to add a second shortcut with the same name.
        shortcut.putExtra("duplicate", false);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, target);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(context, iconRes));
        context.sendBroadcast(shortcut);
    }
}
