/*
 * Shows up to ten images from a JSON list in a swipeable pager with a page indicator. onDataSet
 * parses the list and sizes the adapter, and the adapter calls createView per index. createView
 * reuses a cached item view and either decodes the local file or downloads it to a temp path
 * first, tracking downloads in pendingUrls so a URL is not fetched twice at once. A single tap
 * posts POP_PAGE once per data set, and onDestroy recycles loaded bitmaps and clears pending
 * downloads.
 */
package cn.brivovia.gamemanager.page;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import cn.brivovia.game1.R;
import cn.brivovia.game1.ui.SlideShowPageIndicator;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.page.auxiliary.ViewFactory;
import cn.brivovia.gamemanager.page.auxiliary.ViewPagerAdapter;
import cn.brivovia.gamemanager.util.NativeUtil;
import cn.brivovia.gamemanager.util.ThreadUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SlideShowPage extends BasePage implements ViewPager.OnPageChangeListener, GestureDetector.OnGestureListener, ViewFactory {

    ViewPager viewPager;

    private ViewPagerAdapter pagerAdapter;

    private JSONArray slideData;

    boolean fullScreen;

    private boolean popupShown;

    /**
     * Cached item views by index, sized ten to match the cap in updateAdapter; each item view's
     * tag holds its ImageView.
     */
    private View[] itemViews;

    Rect visibleFrame;

    /**
     * URLs with a download in flight, used as a set (values are empty strings);
     * ImageDownloadCallback removes its URL on completion or error.
     */
    Map pendingUrls;

    private SlideShowPageIndicator pageIndicator;

    public SlideShowPage(Context context) {
        super(context, R.layout.main_slideshow_page);
        itemViews = new View[10];
        visibleFrame = new Rect();
        pendingUrls = new ConcurrentHashMap();

        initViewPager();
        pageIndicator = (SlideShowPageIndicator) findViewById(R.id.pageIndicator);

        ((Activity)context).getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
    }

    private void initViewPager() {
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setOnPageChangeListener(this);

        GestureDetector gestureDetector = new GestureDetector(this);
        viewPager.setOnTouchListener(new TouchDetectorListener(this, gestureDetector));
    }

    @Override
    public void onDataSet(Object data) {
        int selectedIndex = 0;
        try {
            popupShown = false;

            // Expected keys: optional selectedIndex (default 0), json holding the image list as a
            // string, and optional isAllScreen (default false). A JSONException is logged and
            // skips the rest, but popupShown has already been reset.
            JSONObject intent = (JSONObject) data;
            if (intent.has("selectedIndex")) {
                selectedIndex = intent.getInt("selectedIndex");
            }
            slideData = new JSONArray(intent.getString("json"));
            fullScreen = intent.has("isAllScreen") && intent.getBoolean("isAllScreen");

            int dataCount = slideData.length();
            updateAdapter(dataCount);
            pageIndicator.setItemCount(dataCount);
            viewPager.setCurrentItem(selectedIndex);
            pageIndicator.setCurrentItem(selectedIndex);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Clearing first means downloads that finish later move their file but no longer load it
        // into a view.
        pendingUrls.clear();
        View itemView;
        ImageView img;
        for (int i = 0; i < 10; i++) {
            itemView = itemViews[i];
            if (itemView != null) {
                img = (ImageView) itemView.getTag();
                // a false tag marks a bitmap that was actually loaded, not the placeholder
                if (img != null && img.getTag() != null && !(Boolean) img.getTag() && img.getDrawable() != null) {
                    Bitmap bitmap = ((BitmapDrawable) img.getDrawable()).getBitmap();
                    img.setImageDrawable(null);
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            }
        }
        viewPager.removeAllViews();
        viewPager.setCurrentItem(0);
    }

    private void updateAdapter(int itemCount) {
        // The count is capped at ten because itemViews has ten slots; for example, 14 images show
        // only the first ten.
        if (itemCount >= 10) {
            itemCount = 10;
        }
        if (pagerAdapter == null) {
            pagerAdapter = new ViewPagerAdapter(itemCount, this);
            viewPager.setAdapter(pagerAdapter);
        } else {
            pagerAdapter.setCount(itemCount);
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onDown(MotionEvent event) {
        // GestureDetector returns this value for ACTION_DOWN, so the touch listener reports the
        // down event as consumed.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent event, MotionEvent event2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent event) {
    }

    @Override
    public boolean onScroll(MotionEvent event, MotionEvent event2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent event) {
    }

    @Override
    public View createView(int index) {
        View itemView = itemViews[index];
        ImageView imageView;
        if (itemView == null) {
            itemView = LayoutInflater.from(context).inflate(R.layout.main_slideshow_page_item, null);
            imageView = (ImageView) itemView.findViewById(R.id.image);
            itemView.setTag(imageView);
            itemViews[index] = itemView;
        } else {
            imageView = (ImageView) itemView.getTag();
        }

        String path;
        try {
            // Each entry is a URI whose path is the local file and whose url query parameter is
            // the download source; a missing url parameter makes containsKey on the concurrent map
            // throw, which the catch logs.
            Uri uri = Uri.parse(slideData.getString(index));
            path = uri.getPath();
            if (NativeUtil.fileExists(path)) {
                loadFromFile(imageView, path);
            } else {
                String url = uri.getQueryParameter("url");
                // If the URL is already downloading, the view is left as it is; the running
                // callback loads the file into the ImageView it was given.
                if (!pendingUrls.containsKey(url)) {
                    imageView.setImageResource(R.drawable.cm_ico);
                    // true: placeholder is shown until the download finishes
                    imageView.setTag(true);
                    loadFromNetwork(imageView, path, url);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return itemView;
    }

    private void loadFromNetwork(ImageView imageView, String targetPath, String url) {
        // Downloading to a .tmp sibling means fileExists on the final path turns true only once
        // ImageDownloadCallback has moved a finished file there.
        String tmpPath = targetPath + ".tmp";
        pendingUrls.put(url, "");
        app.getStatusHolder().downloadFile(url, tmpPath, new ImageDownloadCallback(this, tmpPath, targetPath, url, imageView));
    }

    final void loadFromFile(ImageView view, String path) {
        try {
            // LocalImageLoadTask does the decode and setImageBitmap; an exception while posting it
            // is only logged.
            ThreadUtil.runOnUiThread(new LocalImageLoadTask(this, path, view));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // State 0 is idle, so the indicator updates only after a swipe settles.
        if (state == 0) {
            pageIndicator.setCurrentItem(viewPager.getCurrentItem());
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // popupShown, reset in onDataSet, keeps repeated taps from posting POP_PAGE more than
        // once.
        if (!popupShown) {
            popupShown = true;
            eventBus.post(MessageType.POP_PAGE, null, 3);
        }
        return true;
    }
}
