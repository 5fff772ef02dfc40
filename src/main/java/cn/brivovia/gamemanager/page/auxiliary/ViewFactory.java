/*
 * Supplies ViewPagerAdapter with the page view for a given position.
 */
package cn.brivovia.gamemanager.page.auxiliary;

import android.view.View;

public interface ViewFactory {
    View createView(int position);
}
