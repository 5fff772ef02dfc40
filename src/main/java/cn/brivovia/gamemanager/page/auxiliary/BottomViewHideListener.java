/*
 * Ends a bottom-only close by clearing the finished slide, then hides the overlay and schedules
 * bitmap recycling.
 */
package cn.brivovia.gamemanager.page.auxiliary;

import android.view.animation.Animation;

class BottomViewHideListener extends BaseAnimationListener {
    BottomViewHideListener(SlideMenuController controller) {
        super(controller);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        slideMenu.bottomViewContainer.clearAnimation();
        slideMenu.finishHide();
    }
}
