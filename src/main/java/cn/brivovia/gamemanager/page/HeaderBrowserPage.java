/*
 * A browser page with a header bar that holds a back button, a search button and a title that
 * follows the web content. Title updates arrive as WEBVIEW_EVENT_SET_TITLE messages, registered
 * whenever data is set and unregistered on destroy. Only messages whose extra is this page's own
 * tab change the title. Back presses are not consumed here; the header back button posts POP_PAGE
 * instead.
 */
package cn.brivovia.gamemanager.page;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.event.PooledMessage;
import cn.brivovia.gamemanager.page.auxiliary.UrlRouteWebViewClient;
import cn.brivovia.gamemanager.util.PathUtil;

public class HeaderBrowserPage extends BrowserPage implements View.OnClickListener {
    private TextView titleView;

    public HeaderBrowserPage(Context context) {
        super(context, R.layout.main_special_page);
        browserTab.setWebViewClient(new UrlRouteWebViewClient());
        findViewById(R.id.btnHeaderBarBack).setOnClickListener(this);
        findViewById(R.id.btnSearch).setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.tvHeaderBarTitle);
        // Title taps go through HeaderClickListener to onTitleClick, which scrolls the tab.
        titleView.setOnClickListener(new HeaderClickListener(this));
    }

    @Override
    public void onDataSet(Object data) {
        // Registered here and not in the constructor, so titles are received only once data has
        // been set.
        eventBus.register(MessageType.WEBVIEW_EVENT_SET_TITLE, this);

        if (data != null) {
            browserTab.safeLoadUrl((String) data);
        }
    }

    @Override
    public void onDestroy() {
        eventBus.unregister(MessageType.WEBVIEW_EVENT_SET_TITLE, this);

        app.clearDownloadPrefs();
    }

    @Override
    public boolean onBackPressed() {
        // Always returns false, so this page never steps back through the tab's own history.
        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnHeaderBarBack:
                eventBus.post(MessageType.POP_PAGE, null, 3);
                break;

            case R.id.btnSearch:
                PathUtil.openSearch();
                statsManager.addStat("btn_newsearch`lby``");
                break;

            default:
                break;
        }
    }

    @Override
    public void onMessage(PooledMessage msg) {
        switch (msg.type) {
            case WEBVIEW_EVENT_SET_TITLE:
                if (msg.extra == browserTab) {
                    titleView.setText((String) msg.data);
                }
                break;

            default:
                super.onMessage(msg);
                break;
        }
    }
}
