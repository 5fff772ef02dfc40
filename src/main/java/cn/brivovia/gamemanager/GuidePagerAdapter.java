/*
 * Serves UserGuideActivity.guideItems to the ViewPager. showGuideItems fills that list before it
 * sets this adapter.
 */
package cn.brivovia.gamemanager;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

class GuidePagerAdapter extends PagerAdapter {
	final UserGuideActivity activity;

	GuidePagerAdapter(UserGuideActivity activity) {
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return activity.guideItems.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = (View) activity.guideItems.get(position);
		// Each page view is also its own key, which is why isViewFromObject compares by identity.
		container.addView(view, 0);
		return view;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) activity.guideItems.get(position));
	}
}
