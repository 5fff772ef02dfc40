package cn.brivovia.gamemanager.page.auxiliary;

import android.view.animation.Animation;

/**
 * Marks the controller open when the top half's slide of a two-part opening ends; the bottom slide
 * has no listener.
 */
class TopBottomOpenListener extends BaseAnimationListener {
    TopBottomOpenListener(SlideMenuController controller) {
        super(controller);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        slideMenu.isOpen = true;
    }
}
