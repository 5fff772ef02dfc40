/*
 * Holds a list row's child views so the adapter can rebind a recycled row without looking them up
 * again; it is stored as the row view's tag.
 */
package cn.brivovia.gamemanager.page;

import android.widget.ImageView;
import android.widget.TextView;

import cn.brivovia.game1.ui.CircularProgressBar;

/**
 * My Game Page 保持UI与状态的对象
 */
public class GameViewHolder {
	final MyGamesPage owner;
	
	/**
	 * Shows the app name, or the status text for a download task.
	 */
	public TextView nameView;
	/** 游戏图标 */
	public ImageView icon;
	/** 进度条 */
	public CircularProgressBar progressBar;
	/** 攻略图标 */
	public ImageView strategiesIcon;
	/** 礼包图标 */
	public ImageView giftIcon;
	
	public GameViewHolder(MyGamesPage owner) {
		this.owner = owner;
	}
}
