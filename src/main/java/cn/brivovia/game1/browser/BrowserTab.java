/*
 * A WebView that installs shared or caller-given clients, catches exceptions from URL loading,
 * reload and touch handling, and reports when the user scrolls near the page bottom. setClients
 * also assigns fileUrlMapper, which rewrites file URLs, and every constructor except the one given
 * isWebShell false calls it. After destroy sets the destroyed flag, safeLoadUrl calls do nothing.
 * onScrollChanged, reload and setHitPageBottomThreshold share lastPageHeight and reloading so that
 * only one bottom notification is sent per content height.
 */
package cn.brivovia.game1.browser;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.bridge.JsBridgeCalls;
import cn.brivovia.gamemanager.mapping.UrlMapping;
import cn.brivovia.gamemanager.util.AppEnvironmentUtil;
import cn.brivovia.gamemanager.webview.BrowserWebViewClient;
import cn.brivovia.gamemanager.webview.WebChromeManager;

import java.util.Map;

public class BrowserTab extends WebView {
	
	/**
	 * Scaled content height at the last bottom notification; it is reset to 0 by reload and by a
	 * threshold change so the next hit is reported again.
	 */
	private float lastPageHeight;
	
	private int hitPageBottomThreshold;
	
	private boolean destroyed = false;
	
	private boolean reloading = false;
	
	/**
	 * It holds no state, so one instance is shared by every tab.
	 */
	private static final View.OnLongClickListener longClickListener  =  new LongClickShiftListener(); 
	
	private UrlMapping fileUrlMapper;
	
	public BrowserTab(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setClients(BrowserWebViewClient.getInstance(), WebChromeManager.getInstance());
 	}

    public BrowserTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClients(BrowserWebViewClient.getInstance(), WebChromeManager.getInstance());
    }
    
    public BrowserTab(Context context, WebViewClient client, WebChromeClient chromeClient) {
    	super(context);
    	setClients(client, chromeClient);
    }
    
    /**
     *
     * @param context
     * @param isWebShell 是否设置默认的 WebViewClient 和 WebChromeClient
     */
    public BrowserTab(Context context, boolean isWebShell) {
        super(context);
        if (isWebShell) {
            setClients(BrowserWebViewClient.getInstance(), WebChromeManager.getInstance());
        }
    }
	
    public BrowserTab(Context context) {
    	this(context, true);
    }
    
    public void setClients(WebViewClient client, WebChromeClient chromeClient) {
    	// This must run before safeLoadUrl is given a file URL, because fileUrlMapper is only
    	// assigned here.
    	fileUrlMapper = BrivoViaClientApplication.getInstance().getUrlMapping();
    	
    	setBackgroundColor(getContext().getResources().getColor(R.color.light_gray2));
        setWebViewClient(client);
        setWebChromeClient(chromeClient);
		AppEnvironmentUtil.configureWebView(this);
		setSoundEffectsEnabled(false);

        setLongClickable(true);
        setOnLongClickListener(longClickListener);
    }
    
    /**
     * API 11 及以上通过 JSBridge 通知原生层销毁，否则直接销毁
     */
    @Override
	public void destroy() {
    	if(!destroyed) {
    		destroyed = true;
    		if (Build.VERSION.SDK_INT > 10) {
    			// Plain loadUrl is used rather than safeLoadUrl, because destroyed is already true
    			// and safeLoadUrl would drop the call.
    			loadUrl("javascript:JSBridge.callNative('BrivoViaClient', 'hackDestroyWebView')");
    		} else {
    			super.stopLoading();
    			super.destroy();
    		}
    	}
    }
    
    /**
     * 直接停止加载并销毁，不经过 JSBridge
     */
    public void releaseView() {
    	super.stopLoading();
    	super.destroy();
    }
    
    public void safeLoadUrlWithHeaders(String url, Map additionalHttpHeaders) {
    	if(!destroyed) {
    		if (url != null) {
    			// Only URLs starting with "file" go through the mapper; all others load unchanged.
    			if(url.startsWith("file")) {
        			url = fileUrlMapper.mapUrl(url);
        		}
    			
    			try {
    				super.loadUrl(url, additionalHttpHeaders);
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    	}
    }
    
    public void safeLoadUrl(String url) {
    	if(!destroyed) {
    		if (url != null) {
    			if(url.startsWith("file")) {
        			url = fileUrlMapper.mapUrl(url);
        		}
    			
    			try {
    				super.loadUrl(url);
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    	}
    }
    
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    	try {
    		super.onScrollChanged(l, t, oldl, oldt);
    		// Rendered page height in pixels, e.g. a content height of 1000 at scale 1.5 gives
    		// 1500.
    		float _lastPageHeight = getContentHeight() * getScale();
    		if(lastPageHeight != _lastPageHeight) {
    			// Fires when the viewport bottom plus the threshold reaches the page end: with
    			// height 800, threshold 100 and scrollY 600, 600+800+100=1500 reaches 1500.
    			// Recording lastPageHeight stops repeats until the content height changes.
    			if(_lastPageHeight <= (getScrollY() + getHeight() + hitPageBottomThreshold)) {
    				// After a reload the first bottom hit is swallowed and only clears reloading,
    				// leaving lastPageHeight at 0 so a later hit still notifies.
    				if(!reloading) {
    					JsBridgeCalls.notifyHitPageBottom(BrowserTab.this);
        				lastPageHeight = _lastPageHeight;
    				} else reloading = false;
    			}
    		}
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    @Override
	public void reload() {
    	lastPageHeight = 0f;
    	reloading = true;
    	try {
    		super.reload();
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    public void setHitPageBottomThreshold(int pixel) {
    	lastPageHeight = 0f;
    	hitPageBottomThreshold = pixel;
    }
    
    public boolean isDestroyed() {
    	return destroyed;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// If the base handling throws, the event is reported as not consumed.
    	boolean ret = false;
		try {
			ret = super.onTouchEvent(event);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
    }
}
