package cn.brivovia.gamemanager.page;

import android.view.animation.Animation;

import cn.brivovia.gamemanager.util.FileUtil;

/**
 * Once the search bar has slid in, puts focus on the edit box and shows the keyboard.
 */
class SearchBarAnimationListener implements Animation.AnimationListener
{
	final SearchBarShowTask task;

	SearchBarAnimationListener(SearchBarShowTask task)
	{
		this.task = task;
	}

	@Override
	public void onAnimationStart(Animation animation)
	{
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{
	}

	@Override
	public void onAnimationEnd(Animation animation)
	{
		// Focus comes first so the soft input shown next opens on the edit box.
		task.page.searchEdit.requestFocus();
		FileUtil.showSoftInput(task.page.context);
	}
}
