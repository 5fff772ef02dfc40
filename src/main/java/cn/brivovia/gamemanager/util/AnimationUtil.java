package cn.brivovia.gamemanager.util;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * The edit panels at the bottom of the list pages slide in from below and out again.
 */
public class AnimationUtil {

    public static final Animation panelShowAnimation = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
            Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);

    public static final Animation panelHideAnimation = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
            Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);

    static {
        panelShowAnimation.setDuration(200);
        panelHideAnimation.setDuration(200);
    }
}
