package cn.brivovia.gamemanager.page.auxiliary;

import android.view.animation.Animation;

/**
 * Clears the bottom slide when a two-part close ends; finishing the close is left to the top
 * half's listener.
 */
class TopBottomBottomHideListener extends BaseAnimationListener {
    TopBottomBottomHideListener(SlideMenuController controller) {
        super(controller);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        slideMenu.bottomViewContainer.clearAnimation();
    }
}
