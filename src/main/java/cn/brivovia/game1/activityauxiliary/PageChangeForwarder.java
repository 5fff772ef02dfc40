package cn.brivovia.game1.activityauxiliary;

import android.support.v4.view.ai;

class PageChangeForwarder implements ai {

    final CustomViewPager pager;

    PageChangeForwarder(CustomViewPager vp) {
        this.pager = vp;
    }

    @Override
	public void a(int position, float positionOffset, int positionOffsetPixels) {
        if (pager.pageChangeListener != null) {
            pager.pageChangeListener.a(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
	public void a(int state) {
        if (pager.trackScrollIdle) {
        	if(state == 0){
        		pager.scrollIdle = true;
        	}else{
        		pager.scrollIdle = false;
        	}
        }
        if (pager.pageChangeListener != null) {
            pager.pageChangeListener.a(state);
        }
    }

    @Override
	public void b(int position) {
        if (pager.pageChangeListener != null) {
            pager.pageChangeListener.b(position);
        }
    }
}
