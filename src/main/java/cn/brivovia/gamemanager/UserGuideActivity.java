/*
 * Shows a splash and, when a newer guide-image folder exists, a swipeable guide before handing off
 * to MainActivity. onCreate forwards at once if MainActivity.ready is set. Otherwise it sets up
 * the views, loads a time-limited splash image and runs GuideResumeTask, which calls showGuide;
 * that method decodes the images and posts GuideImageLoadTask to build the pages. The button, or a
 * swipe past the last page, schedules GuideRecycleTask and starts MainActivity with the launching
 * intent's extras. The shown version is saved to prefs, so each version appears once.
 */
package cn.brivovia.gamemanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import cn.brivovia.game1.R;
import cn.brivovia.game1.ui.SlideShowPageIndicator;
import cn.brivovia.gamemanager.install.TouchBlocker;
import cn.brivovia.gamemanager.util.BitmapUtils;
import cn.brivovia.gamemanager.util.NativeUtil;
import cn.brivovia.gamemanager.util.ShortcutUtil;
import cn.brivovia.gamemanager.util.StatusBarUtil;
import cn.brivovia.gamemanager.util.ThreadUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UserGuideActivity extends Activity implements ViewPager.OnPageChangeListener, View.OnClickListener,
		View.OnTouchListener {

	View userGuideFrame;
	private ViewPager viewPager;
	SlideShowPageIndicator pageIndicator;
	private View splashView;
	private ImageView splashImage;
	ImageButton goButton;
	/**
	 * A raw list of inflated page views. It is null until showGuideItems runs, and it is read by
	 * GuidePagerAdapter and GuideRecycleTask.
	 */
	List guideItems;
	private SharedPreferences prefs;
	private String guideDir;
	/**
	 * The X position of the last ACTION_DOWN on the pager, which onTouch uses to measure a swipe.
	 */
	private int touchStartX = 0;
	BrivoViaClientApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		StatusBarUtil.setTranslucent(getWindow().getDecorView());
		// When MainActivity.ready is set, no layout is inflated and the view fields stay null.
		if (MainActivity.ready) {
			ThreadUtil.runInBackground(new GuideStartTask(this));
		} else {
			setContentView(R.layout.user_guide);

			app = (BrivoViaClientApplication) getApplication();
			// prefs must be set before loadSplashImage and checkBuildSeries, because both read it.
			prefs = this.getSharedPreferences("BrivoViaClient",
					Context.MODE_PRIVATE);
			userGuideFrame = findViewById(R.id.user_guide_frame);
			pageIndicator = (SlideShowPageIndicator) userGuideFrame
					.findViewById(R.id.pageIndicator);
			goButton = (ImageButton) userGuideFrame.findViewById(R.id.btnGo);
			goButton.setOnClickListener(this);

			splashView = findViewById(R.id.splash);
			splashImage = (ImageView) this.findViewById(R.id.splash_image);
			splashView.setOnTouchListener(TouchBlocker.getListener());
			guideDir = getFilesDir().getAbsolutePath() + "/html";
			loadSplashImage();
			// The saved state is passed on, so a restored activity skips the guide and only
			// removes the splash.
			ThreadUtil.runInBackground(new GuideResumeTask(this, savedInstanceState));
			checkBuildSeries();
		}
	}

	/**
	 * Creates the shortcuts on first run, when prefs_key_shortcut still has its default of true,
	 * or when the stored build series differs from the current one; both cases store the new
	 * series. Example: stored A with current B creates them again, and stored B with current B
	 * does nothing. A missing stored series after the first run also does nothing.
	 */
	private void checkBuildSeries() {
		String newBuild = ShortcutUtil.getBuildSeries(this);
		String oldBuild = prefs.getString("prefs_key_build_series_number", null);
		boolean firstRun = prefs.getBoolean("prefs_key_shortcut", true);
		if (firstRun) {
			prefs.edit().putBoolean("prefs_key_shortcut", false).commit();
			prefs.edit().putString("prefs_key_build_series_number", newBuild)
					.commit();
			createShortcuts();
		} else if (oldBuild != null && !oldBuild.equals(newBuild)) {
			prefs.edit().putBoolean("prefs_key_shortcut", false).commit();
			prefs.edit().putString("prefs_key_build_series_number", newBuild)
					.commit();
			createShortcuts();
		}
	}

	/**
	 * Each shortcut is created only when hasShortcut returns 0; any other result skips it.
	 */
	private void createShortcuts() {
		String shortCutName = getResources().getString(R.string.app_name);
		String pkgName = getPackageName();
		int hasAppShortcut = ShortcutUtil.hasShortcut(this, shortCutName,
				pkgName);
		String myGameShortcutName = getString(R.string.mygame_name);
		int hasMygameShortcut = ShortcutUtil.hasShortcut(this,
				myGameShortcutName, pkgName);

		if (hasAppShortcut == 0) {
			ShortcutUtil.createShortcut(this,
					getResources().getString(R.string.app_name),
					R.drawable.icon);
		}

		if (hasMygameShortcut == 0) {
			ShortcutUtil.createMyGameShortcut(this,
					getResources().getString(R.string.mygame_name),
					R.drawable.icon_mygame);
		}
	}

	/**
	 * A new intent goes straight to MainActivity with fromGuide false.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		openMainActivity(intent, false);
	}

	/**
	 * Hides the splash, drops its background and recycles the splash bitmap if it is still live,
	 * then nulls both view fields. It must run at most once, since a second call would dereference
	 * the nulled splashView.
	 */
	final void releaseSplash() {
		splashView.setVisibility(View.GONE);
		splashView.setBackgroundDrawable(null);
		splashView = null;

		BitmapDrawable oldBitmapDrawable = (BitmapDrawable) splashImage
				.getDrawable();
		splashImage.setImageDrawable(null);
		if (oldBitmapDrawable != null
				&& oldBitmapDrawable.getBitmap() != null
				&& !oldBitmapDrawable.getBitmap().isRecycled()) {
			oldBitmapDrawable.getBitmap().recycle();
		}
		splashImage = null;
	}

	/**
	 * Runs on GuideResumeTask's thread. startTime is taken just before ensureMinimumDelay, so the
	 * splash stays for about 500 ms. When no guide is shown, viewPager is still null, so opening
	 * MainActivity logs no guide stat.
	 */
	final void showGuide() {
		long startTime = System.currentTimeMillis();
		ensureMinimumDelay(startTime);
		boolean usePopupWindow = loadGuideImages();
		if (!usePopupWindow) {
			openMainActivity(null, true);
		}
	}

	/**
	 * Returns true only when a newer version's images were decoded and handed to
	 * GuideImageLoadTask. Example: folder tiro_guide_images-3 with stored version 2 loads from
	 * .../tiro_guide_images-3/. A stored 3, no folder (-1), no user_guide_ files or an exception
	 * all return false.
	 */
	private boolean loadGuideImages() {
		int latestTiroVersion = findLatestGuideVersion();
		int currentTiroVersion = Integer.valueOf(prefs.getInt("tiro_guide_images", -1));
		if (latestTiroVersion != -1
				&& latestTiroVersion > currentTiroVersion) {
			String userGuideDir = guideDir + "/tiro_guide_images-"
					+ latestTiroVersion + "/";

			String[] pages = listGuideItems(userGuideDir);

			if (pages != null && pages.length > 0) {
				try {
					BitmapFactory.Options opt = new BitmapFactory.Options();
					// Equal source and target densities keep BitmapFactory from rescaling these
					// images.
					opt.inTargetDensity = 240;
					opt.inDensity = 240;
					String filepath = userGuideDir + "btn_start.png";
					Bitmap startBitmap = BitmapFactory.decodeFile(filepath, opt);
					String offString = userGuideDir
							+ "page_indicator_off.png";
					String onString = userGuideDir
							+ "page_indicator_on.png";
					BitmapDrawable offDot = null;
					if (NativeUtil.fileExists(offString)) {
						Bitmap offDotBitmap = BitmapFactory.decodeFile(
								offString, opt);
						offDot = new BitmapDrawable(getResources(),
								offDotBitmap);
					}
					BitmapDrawable onDot = null;
					if (NativeUtil.fileExists(onString)) {
						Bitmap onDotBitmap = BitmapFactory.decodeFile(onString,
								opt);
						onDot = new BitmapDrawable(getResources(), onDotBitmap);
					}
					filepath = userGuideDir + "bg.png";
					Bitmap backgroundBitmap = BitmapFactory.decodeFile(
							filepath, opt);
					BitmapDrawable background = new BitmapDrawable(getResources(),
							backgroundBitmap);
					background.setTileModeXY(Shader.TileMode.REPEAT,
							Shader.TileMode.REPEAT);

					// The view work is posted to the UI thread, while the decoding stays on this
					// thread.
					ThreadUtil.runOnUiThread(new GuideImageLoadTask(this, startBitmap,
							background, offDot, onDot, pages, userGuideDir));
					// The version is saved before the pages are built, so it counts as shown from
					// here on.
					prefs.edit().putInt("tiro_guide_images", latestTiroVersion).commit();
					return true;
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
		return false;
	}

	/**
	 * Sleeps for whatever remains of 500 ms since startTime. Example: with 120 ms elapsed it
	 * sleeps 380 ms; with 600 ms elapsed the delay is negative and there is no sleep.
	 */
	private void ensureMinimumDelay(long startTime) {
		int delay = 500 - (int) (System.currentTimeMillis() - startTime);
		if (delay > 0) {
			try {
				Thread.sleep(delay);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shows a downloaded splash only inside its time window and only when both image paths are
	 * stored. Otherwise, or on any Throwable, the layout's own splash stays.
	 */
	private void loadSplashImage() {
		getResources();
		final String pref_splash_img_start_time = "pref_splash_img_start_time";
		final String pref_splash_img_expire_time = "pref_splash_img_expire_time";
		final String pref_splash_img_path = "pref_splash_img_path";
		final String pref_splash_img_bg_path = "pref_splash_img_bg_path";

		long startTime = this.prefs.getLong(pref_splash_img_start_time,
				0);
		long endTime = this.prefs.getLong(pref_splash_img_expire_time, 0);
		long time = System.currentTimeMillis();
		// Example: a start of 1000 and an expiry of 2000 show the splash at 1500 but not at 2000.
		// The default of 0 for both makes the window empty.
		if (startTime <= time && endTime > time) {
			String splashImagePath = this.prefs.getString(pref_splash_img_path,
					null);
			String splashImageBgPath = this.prefs.getString(
					pref_splash_img_bg_path, null);
			if (splashImagePath != null && splashImageBgPath != null) {
				try {
					InputStream splashImageStream = new FileInputStream(
							splashImagePath);
					InputStream splashImageBgStream = new FileInputStream(
							splashImageBgPath);
					setSplashImages(splashImageStream, splashImageBgStream);
					return;
				} catch (Exception e) {
					e.printStackTrace();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The background is tiled, and the foreground is scaled and cropped to the window's visible
	 * display frame.
	 */
	private void setSplashImages(InputStream splashImageStream,
			InputStream splashImageBgStream) {
		BitmapDrawable splashBg = new BitmapDrawable(
				BitmapFactory.decodeStream(splashImageBgStream));
		splashBg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		splashView.setBackgroundDrawable(splashBg);

		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		Bitmap splash = BitmapUtils.scaleAndCropBitmap(frame,
				BitmapFactory.decodeStream(splashImageStream), true, true);
		splashImage.setImageBitmap(splash);
	}

	/**
	 * Inflates one page per file name and decodes userGuideDir plus that name, so the folder path
	 * must end in a slash. guideItems is filled before the adapter is set, because the adapter
	 * reads its size.
	 */
	void showGuideItems(String userGuideDir, String[] pages) {
		userGuideFrame.setVisibility(View.VISIBLE);
		viewPager = (ViewPager) userGuideFrame.findViewById(R.id.viewPager);
		viewPager.setOnPageChangeListener(this);
		viewPager.setOnTouchListener(this);

		LayoutInflater inflater = this.getLayoutInflater();
		guideItems = new ArrayList();
		for (int i = 0; i < pages.length; i++) {
			View item = inflater.inflate(R.layout.user_guide_items, null);
			ImageView image = (ImageView) item.findViewById(R.id.image);
			image.setImageBitmap(BitmapFactory.decodeFile(userGuideDir
					+ pages[i]));
			guideItems.add(item);
		}

		GuidePagerAdapter guidePagerAdapter = new GuidePagerAdapter(this);
		viewPager.setAdapter(guidePagerAdapter);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnGo:
			openMainAfterDelay(null, true);
			break;
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {

	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// The indicator moves only when scrolling settles, so it changes once per page change
		// rather than on every frame.
		if (state == ViewPager.SCROLL_STATE_IDLE) {
			pageIndicator.setCurrentItem(viewPager.getCurrentItem());
		}
	}

	/**
	 * On ACTION_MOVE, a leftward travel of more than 100 pixels on the last page leaves the guide.
	 * Example: down at 500 and move to 390 gives 110, which triggers it. finished stops later MOVE
	 * events from opening MainActivity again, and returning false lets the pager still scroll.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		try {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchStartX = (int) event.getX();
				break;
			case MotionEvent.ACTION_MOVE:
				// swiping left past the last page leaves the guide
				if ((touchStartX - event.getX()) > 100
						&& ((ViewPager) view).getCurrentItem() == guideItems
								.size() - 1 && !finished) {
					openMainAfterDelay(null, true);
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	// all keys are swallowed while this screen is shown
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return true;
	}

	/**
	 * Returns the number after the last '-' in the first matching directory, in File.list order,
	 * without comparing versions; tiro_guide_images-7 gives 7. A missing folder, or a name with no
	 * parsable number, ends the search with -1.
	 */
	public int findLatestGuideVersion() {
		try {
			File root = new File(guideDir);
			String[] files = root.list();
			for (int i = 0; i < files.length; i++) {
				String filename = files[i];
				if (filename.startsWith("tiro_guide_images")) {
					File dir = new File(root, filename);
					if (dir.isDirectory()) {
						return Integer.parseInt(filename.substring(filename
								.lastIndexOf('-') + 1));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Returns null when the folder is missing. Names are sorted as strings, so user_guide_10 comes
	 * before user_guide_2.
	 */
	private String[] listGuideItems(String userGuideDir) {
		String[] pages = null;
		File overlayDir = new File(userGuideDir);
		if (overlayDir.exists() && overlayDir.isDirectory()) {
			pages = overlayDir.list(new GuideFileFilter(this));
			Arrays.sort(pages);
		}
		return pages;
	}

	private boolean finished = false;

	/**
	 * Logs the guide stat only when leaving a shown guide: 0 on the last page, 1 otherwise.
	 * Example: with 4 pages, position 3 gives 0 and position 1 gives 1. A null intent means this
	 * activity's own launching intent.
	 */
	public void openMainActivity(Intent intent, boolean fromGuide) {
		if (fromGuide && viewPager != null) {
			int position = viewPager.getCurrentItem();
			String name = (position + 1 == guideItems.size()) ? "0" : "1";
			BrivoViaClientApplication.getInstance().getStatsReporter()
					.addStat("guide`" + name + "``");
		}

		Intent newIntent = new Intent(this, MainActivity.class);
		if (intent == null) {
			intent = getIntent();
		}
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
			// extras are not copied when launched from the recent tasks list
			newIntent.putExtras(intent);
		}
		startActivity(newIntent);
		finished = true;
		finish();
	}

	/**
	 * Schedules GuideRecycleTask with a 5000L delay before leaving, so the page images are
	 * released after the switch to MainActivity instead of during it.
	 */
	private void openMainAfterDelay(Intent intent, boolean fromGuide) {
		ThreadUtil.postDelayed(5000L, new GuideRecycleTask(this));
		openMainActivity(intent, fromGuide);
	}
}
