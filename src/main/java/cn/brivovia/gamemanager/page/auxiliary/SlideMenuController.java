/*
 * Shows an animated menu over a game entry: it snapshots the parent view, cuts the snapshot into
 * top and bottom slices used as backgrounds of two containers, and slides one or both apart to
 * uncover a menu bar beside the clicked item. The menu views are inflated from a ViewStub on the
 * first show. Button labels and enabled states come from the item's install and download state and
 * from a per-game flag read from a JSON object. Clicks post events, call the download service and
 * record stats. The open state lives in isOpen, which the package's open listeners set when a
 * slide ends; closing either reverses the slide and finishes in a hide listener, or drops the
 * overlay at once, and both end by recycling the slice bitmaps a second later.
 */
package cn.brivovia.gamemanager.page.auxiliary;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.model.DownloadTask;
import cn.brivovia.gamemanager.model.InstalledPackage;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.event.Pair;
import cn.brivovia.gamemanager.install.TouchBlocker;
import cn.brivovia.gamemanager.page.GameListItem;
import cn.brivovia.gamemanager.page.PageId;
import cn.brivovia.gamemanager.stats.StatUploader;
import cn.brivovia.gamemanager.ui.DialogCallback;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于显示“我的游戏”页面的游戏滑动菜单
 *
 */
@SuppressLint("SimpleDateFormat")
public class SlideMenuController implements View.OnClickListener, View.OnTouchListener {
	
	/**
	 * Set on every show and read by the button setup and by onClick, so it must be non-null before
	 * either runs.
	 */
	private GameListItem gameData;//对应的游戏数据
	/**
	 * Unboxed when flag bit 2 is set, so it must be non-null in that case.
	 */
	private Boolean showStrategyIcon;//是否显示攻略标记图标
	/**
	 * Maps an installed game's rank, as a decimal string, to an object whose int "flag" holds the
	 * button bits.
	 */
	private JSONObject flagJson;
	
	private ViewStub menuViewStub;//应用效果 ViewStub
	private View menuRoot;//应用效果根视图
	private View parentView;//父视图，用于显示的覆盖的效果视图
	private View slideMenuView;//效果的主菜单视图
	/**
	 * Package-visible because the hide listeners clear its animation when a close ends.
	 */
	View topViewContainer;//应用效果上半部分的遮罩
	View bottomViewContainer;//应用效果下半部分的遮罩
	private View triangleView;//三角形视图
	private View topViewMask;//上半部分的半透明遮罩
	private View bottomViewMask;//下半部分的半透明遮罩
	private Button btnLaunch1;
	private Button btnLaunch2;
	private Button btnLaunch3;
	private Button btnLaunch4;
	private Button btnLaunch5;
	private ImageView strategiesIcon;
	
	/**
	 * Shows a bitmap of the tapped item at the item's own position, so the item stays visible
	 * above the dimming masks.
	 */
	private ImageView clickedView;//应用效果显示的快照视图
	/**
	 * Fades a mask from 0 to 0.85 alpha in 300 ms; fill-after keeps the final alpha once it ends.
	 */
	private AlphaAnimation showAnimation;//半透明遮罩显示动画
	private AlphaAnimation hideAnimation;//半透明遮罩隐藏动画
	/**
	 * Read by hideWithAnimation to decide which containers slide back and which listener finishes
	 * the close.
	 */
	private AnimateMode animateMode;//当前动画模式
	/**
	 * Start offset of the top slide; every show sets it to 0.
	 */
	private float fromY;//应用效果的顶部遮罩的移动距离
	private float bottomStartY;//底部开始移动
	private float bottomEndY;//底部结束移动位置
	private int menuHeight;//菜单高度
	/**
	 * -1 means not measured yet; the value is subtracted from on-screen y values to get
	 * coordinates relative to the parent.
	 */
	private int parentWindowTop = -1;//父视图在窗口中的位置预先参数
	private boolean initialized = false;
	
	BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
	private StatUploader statistics = app.getStatsReporter();
	
	//应用效果是否已经显示
	boolean isOpen;
	/**
	 * End offset of the top slide, zero or negative, because the top half only moves upward.
	 */
	private float toY;//应用效果的底部遮罩的移动距离
	
	/**
	 * Only finds the stub; inflation waits until the first show.
	 */
	public SlideMenuController(View rootView, View parentView) {
		this.parentView = parentView;
		menuViewStub = (ViewStub)rootView.findViewById(R.id.slideMenuViewStub);
	}
	
	/**
	 * Called once, guarded by initialized, because a ViewStub can be inflated only once.
	 */
	private void initViews() {
		menuRoot = menuViewStub.inflate();
		slideMenuView = menuRoot.findViewById(R.id.slideMenuView);
		slideMenuView.setOnTouchListener(TouchBlocker.getListener());
		topViewContainer = menuRoot.findViewById(R.id.topViewContainer);
		bottomViewContainer = menuRoot.findViewById(R.id.bottomViewContainer);
		triangleView = topViewContainer.findViewById(R.id.triangleView);
		topViewMask = menuRoot.findViewById(R.id.topViewMask);
		bottomViewMask = menuRoot.findViewById(R.id.bottomViewMask);
		clickedView = (ImageView)menuRoot.findViewById(R.id.clickedView);
		
		
		// Every mask shares these two animation objects.
		showAnimation = new AlphaAnimation(0f, 0.85f);
		showAnimation.setInterpolator(new LinearInterpolator());
		showAnimation.setDuration(300);
		showAnimation.setFillEnabled(true);
		showAnimation.setFillAfter(true);
		hideAnimation = new AlphaAnimation(0.85f, 0f);
		hideAnimation.setInterpolator(new LinearInterpolator());
		hideAnimation.setDuration(300);
		hideAnimation.setFillEnabled(true);
		hideAnimation.setFillAfter(true);
		
		btnLaunch1 = (Button)slideMenuView.findViewById(R.id.btnLaunch1);
		btnLaunch1.setOnClickListener(this);
		btnLaunch2 = (Button)slideMenuView.findViewById(R.id.btnLaunch2);
		btnLaunch2.setOnClickListener(this);
		btnLaunch3 = (Button)slideMenuView.findViewById(R.id.btnLaunch3);
		btnLaunch3.setOnClickListener(this);
		btnLaunch4 = (Button)slideMenuView.findViewById(R.id.btnLaunch4);
		btnLaunch4.setOnClickListener(this);
		btnLaunch5 = (Button)slideMenuView.findViewById(R.id.btnLaunch5);
		btnLaunch5.setOnClickListener(this);
		strategiesIcon = (ImageView)slideMenuView.findViewById(R.id.strategiesIcon);
		
		// Any touch on the overlay reaches onTouch, which closes the menu once it is open.
		menuRoot.setOnTouchListener(this);
		
		Resources r = app.getResources();
		// Pixel height of the menu bar, used by every layout mode.
		menuHeight = r.getDimensionPixelOffset(R.dimen.home_mygame_slide_menu_height_small);
	}
	
	/**
	 * 显示我的游戏菜单
	 * @param clickedView 用户点击的游戏菜单图标
	 * @param gameData 游戏数据
	 */
	public void show(View clickedView, GameListItem gameData, Boolean showStrategyIcon, JSONObject json) {
		// Inflates the views lazily on the first show.
		if(!initialized) {
			initViews();
			initialized = true;
		}
		this.gameData = gameData;
		this.showStrategyIcon = showStrategyIcon;
		
		this.flagJson = json;
		
		// Measured once and then reused, so later moves of the parent are not picked up.
		if(parentWindowTop == -1) {
			int[] location = new int[2];
			parentView.getLocationInWindow(location);
			parentWindowTop = location[1];
		}

		// 算出点击视图底部相对于父视图的位置
		int[] itemLocation = new int[2];
		clickedView.getLocationOnScreen(itemLocation);
		// Item bottom in parent coordinates, e.g. on-screen y 400, height 120 and parent top 100
		// give 420.
		int clickItemBottom = itemLocation[1] + clickedView.getHeight() - parentWindowTop;
		
		// The overlay is made visible before the mode-specific layout runs.
		menuRoot.setVisibility(View.VISIBLE);
		int menuHeight = this.menuHeight;
		// With parent height 1000 and menu height 300, a bottom of 420 fits (720 ≤ 1000) and gives
		// bottom-only, 850 gives top-and-bottom, and 1050 gives top-only; a bottom of 0 always
		// takes bottom-only.
		if (clickItemBottom == 0 || clickItemBottom + menuHeight <= parentView.getHeight()) {
			// 如果菜单底部位置没有超过parentView的高度，则只显示下半部分的菜单
			showBottomView(clickedView, itemLocation, clickItemBottom, menuHeight);
			
		} else {
			if (clickItemBottom >= parentView.getHeight()) {
				// 如果游戏名称底部位置都超出了parentView的高度，显示上半部分的View
				showTopView(clickedView, itemLocation, clickItemBottom, menuHeight);
				
			} else {
				// 如果游戏名称底部位置没有超出parentView的高度，则显示上半部分与下半部分的菜单
				showTopAndBottom(clickedView, itemLocation, clickItemBottom, menuHeight);
			}
		}
	}
	
	/**
	 * 显示上半部分与下半部分的菜单
	 * @param clickedView 用户点击的游戏图标
	 * @param itemLocation 用户点击的视图位置
	 * @param menuTopY 滑动菜单的顶部位置
	 * @param menuHeight 滑动菜单的高度
	 */
	private void showTopAndBottom(View clickedView, int[] itemLocation, int menuTopY, int menuHeight) {
		// The item's bottom lies inside the parent but the menu does not fit below it, so the menu
		// is pinned to the parent's bottom, the top half slides up by the shortfall and the bottom
		// half slides down off the parent.
		prepareClickedView(clickedView, itemLocation);
		
		// 准备屏幕缓存图像，后面会分割图像为上半部分与下半部分
		Bitmap bitmap = captureParentBitmap();
		// 设置上半部分遮罩背景
		drawSlice(topViewContainer, 0, menuTopY, bitmap);
		// 设置下半部分遮罩背景
		drawSlice(bottomViewContainer, menuTopY, parentView.getHeight() - menuTopY, bitmap);
		// 设置菜单位置与高度
		setMenuLayout(parentView.getHeight() - menuHeight, menuHeight);
		
		// 设置动画类型
		animateMode = AnimateMode.ANIMATE_TOP_BOTTOM_VIEW;

		// 向上移动
		fromY = 0;
		// Shortfall between the menu height and the space below the item, e.g. menu 300, snapshot
		// 1000 and item bottom 850 leave 150 below, so the top slides to -150.
		toY = - (menuHeight - (bitmap.getHeight() - menuTopY));		
		// 创建上半部分遮罩动画
		Animation topAnim = createSlideAnimation(fromY, toY, new TopBottomOpenListener(this));
		// 开始播放动画
		topViewContainer.startAnimation(topAnim);
		topViewMask.startAnimation(showAnimation);		
		
		// 向下移动
		bottomStartY = menuTopY;
		// With the same numbers the bottom slides from 850 to 850 + 300 - 150 = 1000, past the
		// parent's bottom.
		bottomEndY = menuTopY + menuHeight + toY;
		// 创建下半部分遮罩动画
		Animation bottomViewAnim = createSlideAnimation(bottomStartY, bottomEndY, null);
		// 开始播放动画
		bottomViewContainer.startAnimation(bottomViewAnim);
		bottomViewMask.startAnimation(showAnimation);
	}

	/**
	 * 只显示上半部分菜单
	 * @param clickedView 用户点击的游戏图标
	 * @param itemLocation 用户点击的视图位置
	 * @param menuBottomY 滑动菜单的底部位置
	 * @param menuHeight 滑动菜单的高度
	 */
	private void showTopView(View clickedView, int[] itemLocation, int menuBottomY, int menuHeight) {
		// Top-only mode never shows the bottom half, and it uses the whole snapshot instead of
		// slices.
		bottomViewContainer.setVisibility(View.GONE);
		// If the item's bottom is below the parent, the list scrolls by the overflow, e.g. 1050
		// against 1000 scrolls 50 and moves both y values up by 50.
		int totalScroll = menuBottomY - parentView.getHeight();
		if (totalScroll > 0) {
			// 列表需滚动，将窗口向下移动游戏名称底部超出窗口的高度
			parentView.scrollBy(0, totalScroll);
			menuBottomY -= totalScroll;
			// Changes the caller's array so that the item image is placed at the scrolled
			// position.
			itemLocation[1] -= totalScroll;
		}
		
		prepareClickedView(clickedView, itemLocation);

		// The top container is sized down to the item's bottom and gets the full snapshot as its
		// background.
		RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(parentView.getWidth(), menuBottomY);
		topViewContainer.setLayoutParams(topParams);
		Bitmap bitmap = captureParentBitmap();
		bitmap = Bitmap.createBitmap(bitmap);
		topViewContainer.setBackgroundDrawable(new BitmapDrawable(bitmap));
		
		// The menu sits just above the item's bottom, so sliding the top half up by menuHeight
		// uncovers it.
		setMenuLayout(menuBottomY - menuHeight, menuHeight);
		
		// 设置动画类型
		animateMode = AnimateMode.ANIMATE_TOP_VIEW;
		// 向上移动
		fromY = 0;
		toY = -menuHeight;
		Animation topAnim = createSlideAnimation(fromY, toY, new TopOpenListener(this));
		// 开始播放动画
		topViewContainer.startAnimation(topAnim);
		topViewMask.startAnimation(showAnimation);
	}
	
	/**
	 * 显示下半部分菜单
	 * @param clickedView 用户点击的游戏图标
	 * @param itemLocation 用户点击的视图位置
	 * @param menuTopY 滑动菜单的顶部位置
	 * @param menuHeight 滑动菜单的高度
	 */
	private void showBottomView(View clickedView, int[] itemLocation, int menuTopY, int menuHeight) {
		// Menu fits below the item: it is placed at the item's bottom and only the bottom half
		// slides down by its height.
		prepareClickedView(clickedView, itemLocation);

		Bitmap bitmap = captureParentBitmap();
		drawSlice(topViewContainer, 0, menuTopY, bitmap);
		drawSlice(bottomViewContainer, menuTopY, parentView.getHeight() - menuTopY, bitmap);

		setMenuLayout(menuTopY, menuHeight);
		
		// 设置动画类型
		animateMode = AnimateMode.ANIMATE_BOTTOM_VIEW;
		// 向下移动
		bottomStartY = menuTopY;
		// E.g. an item bottom of 420 and a menu of 300 slide the bottom half from 420 to 720.
		bottomEndY = menuTopY + menuHeight;
		Animation bottomViewAnim = createSlideAnimation(bottomStartY, bottomEndY, new BottomOpenListener(this));
		bottomViewContainer.startAnimation(bottomViewAnim);
		// Both masks fade in, although only the bottom half moves.
		topViewMask.startAnimation(showAnimation);
		bottomViewMask.startAnimation(showAnimation);
	}

	/**
	 * Places the item image and pointer, then sets every button from the item's state and flags;
	 * all three show modes call it before taking the parent snapshot.
	 */
	private void prepareClickedView(View clickedView, int[] itemLocation) {
		FrameLayout.LayoutParams clickedViewParams = (FrameLayout.LayoutParams)this.clickedView.getLayoutParams();
		clickedViewParams.width = clickedView.getWidth();
		clickedViewParams.height = clickedView.getHeight();
		clickedViewParams.gravity = Gravity.TOP;
		clickedViewParams.leftMargin = itemLocation[0];
		// Converted to parent coordinates because the overlay is laid out inside the parent's
		// area.
		clickedViewParams.topMargin = itemLocation[1] - parentWindowTop;
		//显示用户点击的游戏图标
		Bitmap clickBitmap = clickedView.getDrawingCache();
		if(clickBitmap != null && !clickBitmap.isRecycled()) {
			clickedView.destroyDrawingCache();
		}
		clickedView.buildDrawingCache();
		clickBitmap = clickedView.getDrawingCache();
		this.clickedView.setImageBitmap(Bitmap.createBitmap(clickBitmap));
		
		// 设置滑动菜单中的三角形指针的位置
		FrameLayout.LayoutParams truangleViewParams = (FrameLayout.LayoutParams)triangleView.getLayoutParams();
		// Centres the pointer under the item, e.g. x 40, width 200 and pointer width 30 give 40 +
		// 85 = 125.
		truangleViewParams.leftMargin = itemLocation[0] + (clickedView.getWidth() - triangleView.getWidth()) / 2;
		
		// 设置启动按钮
		Resources r = app.getResources();
		// Re-enabled on every show because states 5 and 6 below turn it off.
		btnLaunch1.setEnabled(true);
		
		InstalledPackage pkg = gameData.installedApp;
		DownloadTask task = gameData.downloadTask;

		// Installed with no task, or with a finished task no newer than the installed version,
		// gives launch and uninstall. The else branch reads task.state, so an item needs at least
		// one of the two set.
		if( pkg != null && (task == null || (task.state == 3 && task.versionCode <= pkg.packageInfo.versionCode)) ){// 已安装，任务已删除
			btnLaunch1.setText(r.getString(R.string.launch));
			btnLaunch5.setText(r.getString(R.string.uninstall));
			btnLaunch5.setEnabled(true);
			btnLaunch1.setCompoundDrawablesWithIntrinsicBounds(null, r.getDrawable(R.drawable.main_mygame_slide_menu_btn_open_selector), null, null);
		}else{
			boolean deleteEnabled = true;
			switch (task.state) {
			case 0:
			case 1:// 可暂停
				btnLaunch1.setText(r.getString(R.string.stop));
				btnLaunch1.setCompoundDrawablesWithIntrinsicBounds(null, r.getDrawable(R.drawable.main_mygame_slide_menu_btn_pause_selector), null, null);
				break;
			case 2:
			case 4:// 可继续
				btnLaunch1.setText(r.getString(R.string.resume));
				btnLaunch1.setCompoundDrawablesWithIntrinsicBounds(null, r.getDrawable(R.drawable.main_mygame_slide_menu_btn_start_selector), null, null);
				break;
			case 3:// 已完成
				if(pkg != null && pkg.packageInfo.versionCode >= task.versionCode){
					btnLaunch1.setText(r.getString(R.string.launch));
					btnLaunch1.setCompoundDrawablesWithIntrinsicBounds(null, r.getDrawable(R.drawable.main_mygame_slide_menu_btn_open_selector), null, null);
				}else{
					btnLaunch1.setText(r.getString(R.string.install));
					btnLaunch1.setCompoundDrawablesWithIntrinsicBounds(null, r.getDrawable(R.drawable.main_mygame_slide_menu_btn_install_selector), null, null);
				}
				break;
			// No break here, so these states also fall into default: the install label with the
			// button and delete both disabled.
			case 5:
			case 6:// 不可操作，安装与删除都禁用
				btnLaunch1.setEnabled(false);
				deleteEnabled = false;
			default:
				btnLaunch1.setText(r.getString(R.string.install));
				btnLaunch1.setCompoundDrawablesWithIntrinsicBounds(null, r.getDrawable(R.drawable.main_mygame_slide_menu_btn_install_selector), null, null);
				break;
			}
			// Whenever a task drives the menu, the fifth button deletes the task instead of
			// uninstalling.
			btnLaunch5.setText(r.getString(R.string.delete));
			btnLaunch5.setEnabled(deleteEnabled);
		}
		
		// A flag of -1 means no entry, and then only the details button is decided, by whether the
		// game is known at all.
		int flag = getFlag();
		if(flag == -1){
			// Short-circuit: installedApp is read only when there is no task.
			if(gameData.downloadTask == null && gameData.installedApp.rank == -1){
				btnLaunch2.setEnabled(false);
			} else {
				btnLaunch2.setEnabled(true);
			}
			btnLaunch3.setEnabled(false);
			btnLaunch4.setEnabled(false);
			strategiesIcon.setVisibility(View.GONE);
			
		} else {
			// Bit 1 enables btnLaunch4, bit 2 enables btnLaunch3 and the strategy icon, and bit 4
			// enables btnLaunch2; e.g. flag 6 enables btnLaunch3 and btnLaunch2 but not
			// btnLaunch4.
			if((flag & 1) > 0) btnLaunch4.setEnabled(true); else btnLaunch4.setEnabled(false);
			if((flag & 2) > 0) {
				btnLaunch3.setEnabled(true);
				if(showStrategyIcon){
					strategiesIcon.setVisibility(View.VISIBLE);
					
				}else{
					strategiesIcon.setVisibility(View.GONE);
				}
				
			}else{
				btnLaunch3.setEnabled(false);
				strategiesIcon.setVisibility(View.GONE);
			}
			if((flag & 4) > 0) btnLaunch2.setEnabled(true); else btnLaunch2.setEnabled(false);
		}
		
	}

	/**
	 * Returns -1 when there is no JSON, no installed app, no entry for the rank, or when reading
	 * "flag" throws a JSONException.
	 */
	private int getFlag() {
		int flag = -1;
		if(flagJson != null && gameData.installedApp != null){
			String rank = String.valueOf(gameData.installedApp.rank);
			if(flagJson.has(rank)){
				try {
					flag = flagJson.getJSONObject(rank).getInt("flag");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return flag;
	}

	/**
	 * Rebuilds the parent's drawing cache so the snapshot shows the current screen; the result may
	 * be null, which drawSlice skips.
	 */
	private Bitmap captureParentBitmap(){
		Bitmap bitmap = parentView.getDrawingCache();
		if(bitmap != null && !bitmap.isRecycled()) {
			parentView.destroyDrawingCache();
		}
		parentView.buildDrawingCache();
		bitmap = parentView.getDrawingCache();
		
		return bitmap;
	}
	
	/**
	 * Edits the menu's existing params in place: y becomes the top margin and h the height.
	 */
	private void setMenuLayout(int y, int h) {
		RelativeLayout.LayoutParams slideMenuViewParams = (RelativeLayout.LayoutParams)slideMenuView.getLayoutParams();
		slideMenuViewParams.height = h;
		slideMenuViewParams.topMargin = y;
	}
	
	/**
	 * 准备背景切片图片
	 * @param view 背景视图
	 * @param dy 开始Y坐标
	 * @param dh 高度
	 * @param bitmap 背景图片
	 */
	private void drawSlice(View view, int dy, int dh, Bitmap bitmap) {
		// Does nothing for a null bitmap or a height of zero or less, which leaves the view's
		// earlier visibility and background. createBitmap needs dy + dh within the bitmap's
		// height.
		if(bitmap != null && dh > 0) {
			view.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(bitmap.getWidth(), dh);
			view.setLayoutParams(bottomParams);
			Bitmap backgroupBitmap = null;
			try {
				backgroupBitmap = Bitmap.createBitmap(bitmap, 0, dy, bitmap.getWidth(), dh);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				return;
			}
			view.setBackgroundDrawable(new BitmapDrawable(app.getResources(), backgroupBitmap));
		}
	}

	@Override
	public void onClick(View view) {
		// btnLaunch1 and btnLaunch5 choose their action by comparing their current label with the
		// resource strings, so the label set in prepareClickedView is the state they act on.
		switch (view.getId()) {
		case R.id.btnLaunch1:// 启动/安装游戏、暂停游戏、恢复游戏
			String btnText = btnLaunch1.getText().toString();
			Resources r = app.getResources();
			DownloadTask task = gameData.downloadTask;
			
			// Stat id: the task's gameId if there is a task, otherwise the installed rank.
			int id = task != null ? task.gameId : gameData.installedApp.rank;
			
			if(btnText.equals(r.getString(R.string.launch))){// 启动游戏
				app.getEventDispatcher().post(MessageType.LAUNCH_APP, gameData.installedApp.packageInfo.packageName, 3);
				// Records two stat entries, the second with a yyyyMMddHHmmss timestamp appended.
				statistics.addStat("btn_open`wdyx_qbyx_pp`" + id + "`");
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				Date now = new Date(System.currentTimeMillis());
				statistics.addStat("btn_open`wdyx_qbyx_pp`" + id + "`" + sdf.format(now) );
				hide();// 启动后菜单隐藏
			} else if(btnText.equals(r.getString(R.string.stop))){// 暂停游戏
				// Slides closed, stops the task and flips the label to resume.
				hideWithAnimation();
				if(task != null){
					app.getDownloadService().stopTask(task.gameId, task.packageName, true);
					statistics.addStat("btn_pause`wdyx_qbyx_pp`" + id + "`");
					btnLaunch1.setText(r.getString(R.string.resume));
					btnLaunch1.setCompoundDrawablesWithIntrinsicBounds(null, r.getDrawable(R.drawable.main_mygame_slide_menu_btn_start_selector), null, null);
				}
			} else if(btnText.equals(r.getString(R.string.resume))){// 恢复游戏
				hideWithAnimation();
				if(task != null){
					DialogCallback cb = new DownloadTaskCallback(this, task);
					// Passes the bytes still to download; if promptDownload returns true the task
					// resumes here, and otherwise the callback passed along makes the same
					// resumeTask call when confirmed.
					if(app.promptDownload(task.fileLength - task.downloadedBytes, cb)){
						app.getDownloadService().resumeTask(task.gameId, task.packageName, true);
					}
					statistics.addStat("btn_continue`wdyx_qbyx_pp`" + id + "`");
					btnLaunch1.setText(r.getString(R.string.stop));
					btnLaunch1.setCompoundDrawablesWithIntrinsicBounds(null, r.getDrawable(R.drawable.main_mygame_slide_menu_btn_pause_selector), null, null);
				}
			} else if(btnText.equals(r.getString(R.string.install))){// 安装游戏
				app.getEventDispatcher().post(MessageType.INSTALL_APP, task, 3);
				statistics.addStat("btn_install`wdyx_qbyx_pp`" + id + "`");
				hide();// 安装后菜单隐藏
			} else {
				app.getEventDispatcher().post(MessageType.LAUNCH_APP, gameData.installedApp.packageInfo.packageName, 3);
				hide();// 启动后菜单隐藏
			}
			break;
			
		case R.id.btnLaunch2:// 游戏详情
			
			hide();
			
			int gameId;
			// Unlike the strategy and forum buttons, this prefers the installed rank over the
			// task's gameId.
			if(gameData.installedApp != null){
				gameId = gameData.installedApp.rank;
			} else {
				gameId = gameData.downloadTask.gameId;
			}
			// The local detail page URL is passed through the app's URL mapping before the page
			// switch.
			String url2 = "file://" + app.getHtmlDir() + "/cdetaillink/sipgamedetail.html?gid=" + gameId;
			String url = app.getUrlMapping().mapUrl(url2);
			app.getEventDispatcher().post(MessageType.SWITCH_PAGE, new Pair(PageId.PAGE_ID_GAME_DETAIL, url), 3);
			statistics.addStat("detail_game`wdyx_qbyx_pp`" + gameId + "`");
			
			
			break;
			
		case R.id.btnLaunch3:// 游戏攻略
			hide();
			
			String packageName;
			if(gameData.downloadTask != null){
				gameId = gameData.downloadTask.gameId;
				packageName = gameData.downloadTask.packageName;
			} else {
				gameId = gameData.installedApp.rank;
				packageName = gameData.installedApp.packageInfo.packageName;
			}

			url2 = "file://" + app.getHtmlDir() + "/cdetaillink/newslist.html?gid=" + gameId
					+ "&fid=1";
			url = app.getUrlMapping().mapUrl(url2);
			
			// Opening strategies clears the visible marker and posts the game id and package so it
			// can be hidden elsewhere.
			if(strategiesIcon.getVisibility() == View.VISIBLE) {
				strategiesIcon.setVisibility(View.GONE);
				app.getEventDispatcher().post(MessageType.HIDE_STRATEGIES_MARKED_ICON,
						new Pair(Integer.valueOf(gameId), packageName), 3);
			}
						
			
			app.getEventDispatcher().post(MessageType.SWITCH_PAGE, new Pair(PageId.PAGE_ID_SPECIAL_DOWNLOAD, url), 3);
			statistics.addStat("btn_strategy`wdyx_qbyx_pp`" + gameId +"`");
			
			
			break;
			
		case R.id.btnLaunch4:// 游戏论坛
			hide();
			
			if(gameData.downloadTask != null){
				gameId = gameData.downloadTask.gameId;
			} else{
				gameId = gameData.installedApp.rank;
			}
			// Builds the forum address from the game id; unlike the other pages it skips the URL
			// mapping.
			url = "http://forum.example/tclient/gobbs.html?gid=" + gameId +"&from=kd_a_wodeyouxi";
			
			app.getEventDispatcher().post(MessageType.SWITCH_PAGE, new Pair(PageId.PAGE_ID_FORUM, url), 3);
			statistics.addStat("btn_bbs`wdyx_qbyx_pp`" + gameId + "`");
			
			break;
			
		case R.id.btnLaunch5:// 卸载游戏、删除游戏任务
			btnText = btnLaunch5.getText().toString();
			r = app.getResources();
			
			// Stays -1 for the stat when the item has neither a task nor an installed app.
			gameId = -1;
			if(gameData.downloadTask != null){
				gameId = gameData.downloadTask.gameId;
			} else if(gameData.installedApp != null){
				gameId = gameData.installedApp.rank;
			}
			if(btnText.equals(r.getString(R.string.uninstall))){// 卸载游戏
				hide();
				
				if(gameData.installedApp != null && gameData.installedApp.packageInfo != null){
					app.getEventDispatcher().post(MessageType.UNINSTALL_APP, gameData.installedApp.packageInfo.packageName, 3);
				}
				statistics.addStat("btn_uninstall`wdyx_qbyx_pp`" + gameId + "`");
				
			} else if(btnText.equals(r.getString(R.string.delete))){// 删除游戏
				// Deleting does not happen here: it only posts a request to ask about deleting the
				// download record.
				hideWithAnimation();
				
				if(gameData.downloadTask != null){
					app.getEventDispatcher().post(MessageType.PROMPT_TO_ASK_DELETE_DOWNLOAD_RECORD, gameData.downloadTask, 3);
				}
				
			}
			
			break;

		default:
			break;
		}
	}

	/**
	 * Each show overwrites this field with its own argument, and the flags are read only while
	 * show sets up the buttons.
	 */
	public void setFlagJson(JSONObject json) {
		this.flagJson = json;
	}

	/*
	 * 创建滑动动画
	 */
	private Animation createSlideAnimation(float fromY, float toY, Animation.AnimationListener animationListener) {
		// Moves vertically by pixel offsets for 300 ms, slowing down; fill-after keeps the
		// container at the end offset until clearAnimation.
		TranslateAnimation anim = new TranslateAnimation(0, 0, fromY, toY);
		anim.setInterpolator(new DecelerateInterpolator());
		anim.setDuration(300);
		anim.setFillEnabled(true);
		anim.setFillAfter(true);
		if(animationListener != null) {
			anim.setAnimationListener(animationListener);
		}
		return anim;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Consumes every touch; one that arrives while an opening or closing slide is running is
		// ignored.
		if(isOpen) {
			hideWithAnimation();
		}
		return true;
	}	
	
	/**
	 * Returns true if it started a close and false when the menu is not open, including during the
	 * opening slide. It reverses the stored offsets of the current mode.
	 */
	public boolean hideWithAnimation() {
		
		if(isOpen) {
			// Cleared first so further touches during the closing slide do not start it again.
			isOpen = false;

			if(animateMode == AnimateMode.ANIMATE_TOP_VIEW) {
				Animation topViewHideAnim = createSlideAnimation(toY, fromY, new TopViewHideListener(this));
				topViewContainer.startAnimation(topViewHideAnim);

			} else if(animateMode == AnimateMode.ANIMATE_BOTTOM_VIEW) {
				Animation bottomViewHideAnim = createSlideAnimation(bottomEndY, bottomStartY, new BottomViewHideListener(this));
				bottomViewContainer.startAnimation(bottomViewHideAnim);

			} else {// ANIMATE_TOP_BOTTOM_VIEW
				// Both halves take 300 ms, but only the top half's listener finishes the close;
				// the bottom one just clears its animation.
				Animation topViewHideAnim = createSlideAnimation(toY, fromY, new TopBottomTopHideListener(this));
				topViewContainer.startAnimation(topViewHideAnim);
				
				Animation bottomViewHideAnim = createSlideAnimation(bottomEndY, bottomStartY, new TopBottomBottomHideListener(this));
				bottomViewContainer.startAnimation(bottomViewHideAnim);
			}

			// Both masks fade out even if only one half moved.
			topViewMask.startAnimation(hideAnimation);
			bottomViewMask.startAnimation(hideAnimation);
			return true;
		}
		
		
		return false;
	}

	/**
	 * Closes at once without animation; the visibility guard makes repeat calls, or calls before
	 * the first show, only clear isOpen.
	 */
	public void hide() {
		isOpen = false;
		if(menuRoot != null && menuRoot.getVisibility() == View.VISIBLE) {
			menuRoot.setVisibility(View.GONE);
			// Clearing the fill-after slides puts both containers back at their laid-out places
			// for the next show.
			topViewContainer.clearAnimation();
			bottomViewContainer.clearAnimation();
			recycleBitmaps();
		}
	}
	
	/**
	 * Called by the hide listeners once the closing slide ends.
	 */
	final void finishHide() {
		if(menuRoot != null) {
			menuRoot.setVisibility(View.GONE);
		}
		recycleBitmaps();
	}

	/**
	 * Drops the parent's drawing cache and collects both slice bitmaps from the container
	 * backgrounds, skipping any already recycled. This relies on both backgrounds being
	 * BitmapDrawables.
	 */
	private void recycleBitmaps() {
		Bitmap parentBitmap = parentView.getDrawingCache();
		if(parentBitmap != null && !parentBitmap.isRecycled()) {
			parentView.destroyDrawingCache();
		}
		
		BitmapDrawable topViewBitmap = (BitmapDrawable)topViewContainer.getBackground();
		Bitmap topBitmap = null;
		if(topViewBitmap != null && !topViewBitmap.getBitmap().isRecycled()) {
			topBitmap = topViewBitmap.getBitmap();
		}
		BitmapDrawable bottomViewBitmap = (BitmapDrawable)bottomViewContainer.getBackground();
		Bitmap bottomBitmap = null;
		if(bottomViewBitmap != null && !bottomViewBitmap.getBitmap().isRecycled()) {
			bottomBitmap = bottomViewBitmap.getBitmap();
		}
		// Recycling runs 1000 ms later through the top container's message queue rather than right
		// away.
		topViewContainer.postDelayed(new BitmapRecycleTask(this, topBitmap, bottomBitmap), 1000);
	}
}
