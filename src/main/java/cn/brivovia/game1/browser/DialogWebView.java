/*
 * A BrowserTab for dialogs with wide viewport, zoom and long-click turned off. Each constructor
 * applies these after the superclass has run setClients, which would otherwise turn long-click
 * back on.
 */
package cn.brivovia.game1.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;

/**
 * 对话框中的WebView
 *
 */
public class DialogWebView extends BrowserTab {
    public DialogWebView(Context context) {
        super(context);
        configureSettings();
    }

    public DialogWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureSettings();
    }

    public DialogWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        configureSettings();
    }

    private void configureSettings() {
        WebSettings ws = getSettings();
        ws.setUseWideViewPort(false);
        ws.setBuiltInZoomControls(false);
        ws.setSupportZoom(false);
        // This undoes the shared long-click listener that BrowserTab installs.
        setLongClickable(false);
        setOnLongClickListener(null);
    }
}
