/*
 * Runnable posted by SearchHistoryPage.onDataSet. It reveals the hidden search bar by sliding it
 * from a third of the screen width to its place in 150 ms with deceleration. It also clears the
 * search text and sets the clear button to match the field's length.
 */
package cn.brivovia.gamemanager.page;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;

class SearchBarShowTask implements Runnable
{
	final SearchHistoryPage page;
	final View bar;
	
	SearchBarShowTask(SearchHistoryPage page, View bar)
	{
		this.page = page;
		this.bar = bar;
	}
	
	@Override
	public void run()
	{
		bar.setVisibility(View.VISIBLE);
		WindowManager wm = (WindowManager) page.context
				.getSystemService(Context.WINDOW_SERVICE);
		int screenWidth = wm.getDefaultDisplay().getWidth();
		// The start offset uses integer division, e.g. a 1080 px wide screen gives 360.
		TranslateAnimation trans = new TranslateAnimation(
				(screenWidth / 3), 0, 0, 0);
		trans.setInterpolator(page.context,
				android.R.anim.decelerate_interpolator);
		trans.setDuration(150);
		bar.setAnimation(trans);
		trans.startNow();
		page.searchEdit.setText("");
		trans.setAnimationListener(new SearchBarAnimationListener(this));
		// Right after setText("") the length is normally 0, so the clear button is hidden.
		int textLength = page.searchEdit.getText().length();
		if (textLength > 0)
		{
			page.clearButton.setVisibility(View.VISIBLE);
			page.searchEdit.setSelection(textLength);
		} else
		{
			page.clearButton.setVisibility(View.GONE);
		}
	}
}
