/*
 * Chrome client shared through a lazily created instance that the application event dispatcher
 * controls. Console messages are always posted as debug events, and a boolean toggle message
 * decides whether the WebView also writes them to its own log. JavaScript prompt() calls serve as
 * the native bridge, with the prompt text dispatched and the reply returned as the prompt result,
 * while alerts are confirmed without any dialog.
 */
package cn.brivovia.gamemanager.webview;

import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.bridge.JsBridgeCalls;
import cn.brivovia.gamemanager.event.MessageListener;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.event.PooledMessage;

public class WebChromeManager extends WebChromeClient implements MessageListener {
    private static WebChromeManager instance;

    private boolean consoleLogEnabled;

    public static WebChromeManager getInstance() {
        if (instance == null) {
            instance = new WebChromeManager();
        }
        return instance;
    }

    public WebChromeManager() {
        // Registration happens in the constructor, so each new instance starts receiving
        // console-log toggle messages.
        BrivoViaClientApplication.getInstance().getEventDispatcher().register(MessageType.SWITCH_WEBVIEW_CONSOLE_LOG, this);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        BrivoViaClientApplication.getInstance().getEventDispatcher().post(MessageType.WEBVIEW_JS_DEBUG, consoleMessage, 1);
        // A true return tells the WebView the message is handled and suppresses its default log
        // output, so logging only happens while the flag is on.
        return !consoleLogEnabled;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message,
                              String defaultValue, JsPromptResult result) {
        // The value from dispatchCall becomes the return value of prompt() in the page.
        result.confirm(JsBridgeCalls.dispatchCall(view, message));
        return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Confirming immediately and returning true lets the script continue without showing a
        // dialog.
        result.confirm();
        return true;
    }

    @Override
    public void onMessage(PooledMessage event) {
        switch (event.type) {
            case SWITCH_WEBVIEW_CONSOLE_LOG:
                // The event data must be a Boolean; its value replaces the current setting.
                consoleLogEnabled = (Boolean) event.data;
                break;
        }
    }
}
