/*
 * Base for the menu's animation listeners: it holds the controller they update and leaves the
 * start and repeat callbacks empty, so subclasses handle only the end.
 */
package cn.brivovia.gamemanager.page.auxiliary;

import android.view.animation.Animation;

abstract class BaseAnimationListener implements Animation.AnimationListener {
    final SlideMenuController slideMenu;

    BaseAnimationListener(SlideMenuController controller) {
        slideMenu = controller;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

}
