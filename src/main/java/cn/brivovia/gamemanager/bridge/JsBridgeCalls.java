/*
 * Bridges page JavaScript and Java. dispatchCall maps a call's module name to a bridge class,
 * finds a static method by name and argument shape, invokes it and returns its string result. The
 * other methods build JS snippets and hand them to executeScript. Class and Method lookups are
 * kept in static maps that are never cleared. Callbacks go to JSBridge.onCallback with the id
 * quoted as a JSON string, and each notify method checks that the BrivoViaClient hook exists
 * before calling it.
 */
package cn.brivovia.gamemanager.bridge;

import android.webkit.WebView;

import cn.brivovia.game1.browser.BrowserTab;
import cn.brivovia.gamemanager.log.Logger;
import cn.brivovia.gamemanager.util.FileUtil;
import cn.brivovia.gamemanager.util.ThreadUtil;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JS的相关处理
 */
public class JsBridgeCalls {
	/**
	 * Maps the module name from a call to a bridge class name. An unlisted name gives null,
	 * Class.forName then throws, and the call returns "".
	 */
	private static final HashMap moduleClasses = new HashMap();
	private static final HashMap loadedClasses;
	/**
	 * Holds Method objects under keys like "BrivoViaClient.getGift/2", where /2 marks a call with
	 * JSON args and /1 a call without.
	 */
	private static final HashMap methodCache;

	static {
		loadedClasses = new HashMap();
		methodCache = new HashMap();

		// 注册JS模块名与Java桥接类的对应关系
		moduleClasses.put("BrivoViaClient", "cn.brivovia.gamemanager.bridge.BrivoViaClientJSBridge");
		moduleClasses.put("XMLHttpRequest", "cn.brivovia.gamemanager.bridge.xhr.XMLHttpRequestDispatcher");
	}

	
	/**
	 * 将JS调用分发到对应桥接类的静态方法，返回其结果
	 */
	public static String dispatchCall(WebView webview, String url) {
		// An empty url returns "" without being parsed.
		if (!"".equals(url)) {
			JsCallRequest jsCallRequest = new JsCallRequest(url);
			try {
				// 找到桥接类
				String className = jsCallRequest.getClassName();
				Class cls = (Class) loadedClasses.get(className);
				if (cls == null) {
					cls = Class.forName((String) moduleClasses.get(className));
					loadedClasses.put(className, cls);
				}

				// 找到函数
				String methodName = jsCallRequest.getMethodName();
				// The suffix keeps the same method name with and without args as two separate
				// cache entries.
				String methodKey = className + "." + methodName + (jsCallRequest.getArgs() != null ? "/2" : "/1");
				Method method = (Method) methodCache.get(methodKey);
				if (method == null) {
					if (jsCallRequest.getArgs() != null) {
						// Bridge methods must be public and static, take (WebView, JSONObject) or
						// (WebView), and return String; otherwise getMethod or the cast throws and
						// the call returns "".
						method = cls.getMethod(methodName, new Class[] {
								WebView.class, JSONObject.class });
					} else {
						method = cls.getMethod(methodName,
								new Class[] { WebView.class });
					}
					methodCache.put(methodKey, method);
				}

				String result = "";

				// 反射调用
				if (method.getParameterTypes().length == 2) {// 2个参数
					// The null target works only because the method is static.
					result = (String) method.invoke(null, new Object[] {
							webview, jsCallRequest.getArgs() });
				} else {//1个参数
					result = (String) method.invoke(null,
							new Object[] { webview });
				}
				if (result == null) {
					result = "";
				}
				return result;
			} catch (Exception e) {
				Logger.error("ERROR JS call" + jsCallRequest.getClassName()
						+ "::" + jsCallRequest.getMethodName());
				e.printStackTrace();
			}
		}
		return "";
	}

	/**
	 * 拼接函数调用并发送到JS
	 */
	public static void callJs(BrowserTab tab, String action, String arg,
			boolean hasNext) {
		// E.g. action "f" with arg "1" gives "f(1)", and a null arg gives "f()"; arg goes in as
		// is, so it must already be valid JS.
		StringBuilder script = FileUtil.obtainStringBuilder().append(action).append('(');
		if (arg != null) {
			script.append(arg);
		}
		script.append(')');
		executeScript(tab, script.toString(), hasNext);
	}

	/**
	 * 发送JS代码
	 */
	public static void executeScript(BrowserTab tab, String script,
			boolean hasNext) {
		if (tab != null) {
			// With hasNext the script loads on the calling thread; otherwise a ScriptRunnable is
			// posted to the UI thread. A null tab drops the script.
			if (hasNext) {
				tab.safeLoadUrl("javascript:" + script);
			} else {
				ThreadUtil.runOnUiThread(new ScriptRunnable(tab, script));
			}
		}
	}

	/**
	 * 发送JS代码 发送回调(各种code)
	 */
	public static void sendCallbackObject(BrowserTab tab, String id,
			JSONObject result) {
		StringBuilder script = FileUtil.obtainStringBuilder().append("JSBridge.onCallback(");
		// The result goes in as JSON text, e.g. JSBridge.onCallback("7",{"code":0}).
		script.append(JSONObject.quote(id)).append(',').append(result.toString()).append(')');
		executeScript(tab, script.toString(), false);
	}

	/**
	 * 发送JS代码 发送回调
	 */
	public static void sendCallbackArray(BrowserTab tab, String id,
			JSONArray result) {
		StringBuilder script = FileUtil.obtainStringBuilder().append("JSBridge.onCallback(");
		script.append(JSONObject.quote(id)).append(',').append(result.toString()).append(')');
		executeScript(tab, script.toString(), false);
	}

	/**
	 * 发送JS代码 发送回调
	 */
	public static void sendCallbackString(BrowserTab tab, String id,
			String result) {
		StringBuilder script = FileUtil.obtainStringBuilder().append("JSBridge.onCallback(");
		// Unlike the object and array forms, the result is quoted as a JS string.
		script.append(JSONObject.quote(id)).append(", ").append(JSONObject.quote(result)).append(')');
		executeScript(tab, script.toString(), false);
	}

	/**
	 * 发送JS代码 发送回调
	 */
	public static void sendCallback(BrowserTab tab, String cid) {
		// Sends only the id, with no result argument.
		StringBuilder script = FileUtil.obtainStringBuilder().append("JSBridge.onCallback(")
				.append(JSONObject.quote(cid)).append(')');
		executeScript(tab, script.toString(), false);
	}

	/**
	 * 通知JS 下载状态改变
	 */
	public static void notifyDownloadState(BrowserTab tab, int state,
			String packageName, String callbackId) {
		StringBuilder script = new StringBuilder(
				"if(BrivoViaClient && BrivoViaClient.onDownloadStateChange) BrivoViaClient.onDownloadStateChange('");
		// state and packageName sit in single quotes while callbackId goes in as is, e.g. state 2,
		// "a.b", 5 gives onDownloadStateChange('2','a.b',5);
		script.append(state).append("','").append(packageName).append("',")
				.append(callbackId).append(");");
		executeScript(tab, script.toString(), false);
	}

	/**
	 * HIT底部
	 */
	public static void notifyHitPageBottom(BrowserTab tab) {
		String script = "if(BrivoViaClient && BrivoViaClient.onHitPageBottom) BrivoViaClient.onHitPageBottom()";
		executeScript(tab, script, true);
	}

	/**
	 * 通知JS 设置改变
	 */
	public static void notifySettingsChanged(BrowserTab tab, String config) {
		// config goes in as is, so it must be a JS expression such as a JSON object.
		String script = "if(BrivoViaClient && BrivoViaClient.onSettingsChanged) BrivoViaClient.onSettingsChanged("
				+ config + ")";
		executeScript(tab, script, false);
	}

	/**
	 * 通知JS 初始化成功
	 */
	public static void notifyLayoutInitSuccess(BrowserTab tab) {
		String script = "if(BrivoViaClient && BrivoViaClient.onLayoutInitSuccess) BrivoViaClient.onLayoutInitSuccess()";
		executeScript(tab, script, true);
	}

	/**
	 * 通知JS 礼物 operator
	 */
	public static void notifyGiftOperation(BrowserTab tab, String param) {
		String script = "if(BrivoViaClient && BrivoViaClient.onGiftOperationListener) BrivoViaClient.onGiftOperationListener("
				+ param + ")";
		executeScript(tab, script, true);
	}
}
