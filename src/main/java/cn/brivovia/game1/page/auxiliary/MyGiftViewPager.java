/*
 * Reuses FavoriteViewPager's switchable paging under another class name, adding no behavior of its
 * own.
 */
package cn.brivovia.game1.page.auxiliary;

import android.content.Context;
import android.util.AttributeSet;

public class MyGiftViewPager extends FavoriteViewPager {
	/**
	 * 构造函数
	 */
	public MyGiftViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
