package cn.brivovia.gamemanager.page.auxiliary;

import android.view.animation.Animation;

/**
 * Ends a two-part close when the top slide finishes: it clears that animation, then hides the
 * overlay and schedules bitmap recycling.
 */
class TopBottomTopHideListener extends BaseAnimationListener {
    TopBottomTopHideListener(SlideMenuController controller) {
        super(controller);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        slideMenu.topViewContainer.clearAnimation();
        slideMenu.finishHide();
    }
}
