/*
 * Routes the page script's XMLHttpRequest calls to native XhrRequest objects, keyed first by
 * WebView and then by the numeric id each call carries. open creates and registers a request. The
 * other entry points look it up by id and do nothing when that view has no request with that id.
 * The three registry methods share the class lock, so inserts, lookups and removals from different
 * threads do not interleave.
 */
package cn.brivovia.gamemanager.bridge.xhr;

import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;

/**
 * JS模块 XMLHttpRequest 的原生实现
 * <p/>
 * 页面里每个 XMLHttpRequest 对象以 id 对应一个 XhrRequest，结果通过 XMLHttpRequest.setProperties 回到页面
 * <p/>
 * open: {"id":1, "method":"GET", "url":"file:///tpl/a.tpl", "async":true, "userAgent":"..", "referer":"..", "cookie":".."}
 * setRequestHeader: {"id":1, "name":"jycache-time", "value":"60"}
 * overrideMimeType: {"id":1, "mimeType":"text/html; charset=GBK"}
 * send: {"id":1, "data":"a=1&b=2"}
 * abort: {"id":1}
 */
public class XMLHttpRequestDispatcher {
	/**
	 * Weak keys, so the registry's own map does not keep a WebView reachable; the inner id map is
	 * created on the first open for a view.
	 */
	private static final Map requests = new WeakHashMap();

	private static synchronized XhrRequest getXMLHttpRequestObject(WebView view, int id) {
		Map objects = (Map) requests.get(view);
		return objects == null ? null : (XhrRequest) objects.get(Integer.valueOf(id));
	}

	private static synchronized void putXMLHttpRequestObject(WebView view, XhrRequest xhr) {
		Map objects = (Map) requests.get(view);
		if (objects == null) {
			objects = new HashMap();
			requests.put(view, objects);
		}
		objects.put(Integer.valueOf(xhr.id), xhr);
	}

	/**
	 * Removing an id or view that is not registered does nothing.
	 */
	static synchronized void freeXMLHttpRequestObject(WebView view, int id) {
		Map objects = (Map) requests.get(view);
		if (objects != null) {
			objects.remove(Integer.valueOf(id));
		}
	}

	public static void open(WebView view, JSONObject args) {
		int id = args.optInt("id");
		String url = args.optString("url");
		// A second open with an id already in use replaces the earlier entry in the view's map.
		XhrRequest xhr = new XhrRequest(id, url);
		putXMLHttpRequestObject(view, xhr);
		// A missing method or async falls back to GET and true; an absent userAgent, referer or
		// cookie is passed as null rather than as an empty string.
		xhr.open(view, args.optString("method", "GET"), url, args.optBoolean("async", true),
				args.has("userAgent") ? args.optString("userAgent") : null,
				args.has("referer") ? args.optString("referer") : null,
				args.has("cookie") ? args.optString("cookie") : null);
	}

	public static void setRequestHeader(WebView view, JSONObject args) {
		XhrRequest xhr = getXMLHttpRequestObject(view, args.optInt("id"));
		if (xhr != null) {
			xhr.setHeader(args.optString("name"), args.optString("value"));
		}
	}

	public static void overrideMimeType(WebView view, JSONObject args) {
		XhrRequest xhr = getXMLHttpRequestObject(view, args.optInt("id"));
		if (xhr != null) {
			xhr.parseCharset(args.optString("mimeType"));
		}
	}

	public static void send(WebView view, JSONObject args) {
		XhrRequest xhr = getXMLHttpRequestObject(view, args.optInt("id"));
		if (xhr != null) {
			// A body is sent only for a POST request with a non-null data field; a GET with data,
			// or a POST without data, takes the plain send.
			if (args.has("data") && !args.isNull("data") && xhr.request instanceof HttpPost) {
				xhr.sendPost(view, args.optString("data"));
			} else {
				xhr.send(view);
			}
		}
	}

	public static void abort(WebView view, JSONObject args) {
		int id = args.optInt("id");
		XhrRequest xhr = getXMLHttpRequestObject(view, id);
		if (xhr != null) {
			xhr.abort();
			// Dropped after aborting, so later calls with this id find nothing until it is opened
			// again.
			freeXMLHttpRequestObject(view, id);
		}
	}
}
