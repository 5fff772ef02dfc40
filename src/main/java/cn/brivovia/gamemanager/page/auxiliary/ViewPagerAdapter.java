/*
 * Adapts a ViewFactory to a ViewPager: the factory builds a fresh page view each time the pager
 * instantiates a position, and the adapter removes it from the container when the pager destroys
 * it. The page view itself is the key object, so isViewFromObject compares by identity.
 */
package cn.brivovia.gamemanager.page.auxiliary;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public class ViewPagerAdapter extends PagerAdapter {

    private ViewFactory viewFactory;

    private int count;

    public ViewPagerAdapter(int size,
            final ViewFactory viewFactory2) {
        count = size;
        viewFactory = viewFactory2;
    }

    /**
     * A changed count needs a following notifyDataSetChanged, because ViewPager checks that
     * getCount matches the value it last saw.
     */
    public void setCount(int size) {
        count = size;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = viewFactory.createView(position);
        // 将View加入对应viewPager的容器中
        container.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // instantiateItem(ViewGroup, int)返回的对象就是View本身
        return arg0 == arg1;
    }

    // 当该页面不可见的时候调用
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes notifyDataSetChanged discard every current page and build it again
        // through the factory.
        return POSITION_NONE;
    }
}
