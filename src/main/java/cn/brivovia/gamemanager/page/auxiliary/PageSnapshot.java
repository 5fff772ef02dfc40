/*
 * Pairs an InterestedGame with a thumbnail Bitmap, both public fields filled by the constructor.
 */
package cn.brivovia.gamemanager.page.auxiliary;

import android.graphics.Bitmap;

import cn.brivovia.gamemanager.model.InterestedGame;

public class PageSnapshot {
	public Bitmap thumbnail;
	public InterestedGame page;
	
	public PageSnapshot( InterestedGame page, Bitmap thumbnail )
	{
		this.page = page;
		this.thumbnail = thumbnail;
	}
}
