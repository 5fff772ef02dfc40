/*
 * A HeaderBrowserPage that reports itself as full screen and inherits everything else.
 */
package cn.brivovia.gamemanager.page;

import android.content.Context;

public class FullScreenHeaderPage extends HeaderBrowserPage {
    public FullScreenHeaderPage(Context context) {
        super(context);
    }

    @Override
    public boolean isFullScreen() {
        return true;
    }
}
