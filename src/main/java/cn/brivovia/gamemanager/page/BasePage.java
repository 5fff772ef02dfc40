/*
 * Base for screens. Each constructor takes a root view, either inflated from a layout id or passed
 * in ready-made, sets the page type to TYPE_NORMAL and copies the application's stats, event and
 * app singletons into protected fields. The hook methods do nothing or return false here, and
 * subclasses override the ones they need.
 */
package cn.brivovia.gamemanager.page;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.event.MessagePump;
import cn.brivovia.gamemanager.stats.StatUploader;

public class BasePage {

    private View rootView;
    protected Context context;
    protected StatUploader statsManager;
    protected BrivoViaClientApplication app;
    protected MessagePump eventBus;
    protected PageType pageType;

    public BasePage(Context context, int layoutId) {
        super();
        pageType = PageType.TYPE_NORMAL;
        this.context = context;
        // Inflating with a null parent leaves the root unattached to any container here.
        rootView = LayoutInflater.from(context).inflate(layoutId, null);
        
        initServices();
    }

    public BasePage(Context context2, View view) {
        super();
        pageType = PageType.TYPE_NORMAL;
        context = context2;
        rootView = view;
        
        initServices();
    }

    /**
     * Both constructors call this last, so a subclass constructor can use app, statsManager and
     * eventBus as soon as super returns.
     */
    private void initServices() {
        app = BrivoViaClientApplication.getInstance();
        statsManager = app.getStatsReporter();
        eventBus = app.getEventDispatcher();
    }

    public View getRootView() {
        return rootView;
    }

    public PageType getPageType() {
        return pageType;
    }

    public View findViewById(int id) {
        return rootView.findViewById(id);
    }

    public boolean isFullScreen() {
        return false;
    }

    public void onResume() {

    }

    public void onEvent(Object event) {

    }

    public boolean onBackPressed() {
        return false;
    }

    public void onDataSet(Object data) {

    }

    public void onDestroy() {

    }

    public void onTitleClick() {
        app.getStatsReporter().addStat("btn_top```");
    }
}
