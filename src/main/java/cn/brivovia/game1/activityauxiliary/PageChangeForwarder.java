/*
 * Relays each ViewPager page-change callback to the CustomViewPager's own listener, skipping the
 * call when that listener is null. When the pager's tracking is switched on, scroll-state changes
 * also update its idle flag.
 */
package cn.brivovia.game1.activityauxiliary;

import android.support.v4.view.ViewPager;

class PageChangeForwarder implements ViewPager.OnPageChangeListener {

    final CustomViewPager pager;

    PageChangeForwarder(CustomViewPager vp) {
        this.pager = vp;
    }

    @Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (pager.pageChangeListener != null) {
            pager.pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
	public void onPageScrollStateChanged(int state) {
        // The idle flag is written before forwarding, so the pager's listener already sees the new
        // value; state 0 is ViewPager's idle state.
        if (pager.trackScrollIdle) {
        	if(state == 0){
        		pager.scrollIdle = true;
        	}else{
        		pager.scrollIdle = false;
        	}
        }
        if (pager.pageChangeListener != null) {
            pager.pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    @Override
	public void onPageSelected(int position) {
        if (pager.pageChangeListener != null) {
            pager.pageChangeListener.onPageSelected(position);
        }
    }
}
