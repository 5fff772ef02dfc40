/*
 * Holds the views of one recommended-game row; RecommendGamesAdapter.getView fills it and stores
 * it as the row's tag, so onItemClick can reach the checkbox.
 */
package cn.brivovia.gamemanager.page;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.brivovia.game1.ui.RecyclingImageView;

public class RecommendGameViewHolder
{
	public RecyclingImageView icon;

    public TextView nameText;

    public TextView descText;
    
    public CheckBox checkBox;
    
    public View bottomLine;
    
    final RecommendPage page;
    
    public RecommendGameViewHolder(RecommendPage page)
    {
    	this.page = page;
    }
}
