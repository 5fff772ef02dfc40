package cn.brivovia.gamemanager.util;

import android.view.View;

/**
 * Status bar look of the two activities.
 */
public class StatusBarUtil {

    /**
     * The normal status bar above the main screen.
     */
    public static void setup(View decor) {
        // Replaces the whole flag set, so it also undoes setTranslucent.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    /**
     * The splash and guide images draw under the status bar.
     */
    public static void setTranslucent(View decor) {
        // Layout flags only; the bar itself stays shown.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
}
