/*
 * Builds the "client" JSON block describing the app and device, cached separately for native and
 * h5 callers, and merges it into request objects. attachClientInfo takes any existing "client"
 * value. mergeClientInfo copies it and adds missing top-level keys from the cached block, and the
 * result replaces "client".
 */
package cn.brivovia.gamemanager.network;

import android.content.Context;
import android.os.Build;

import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.util.AppEnvironmentUtil;
import cn.brivovia.gamemanager.util.FileUtil;

import java.util.Iterator;

import org.json.JSONObject;

public class ClientInfo {

	private static JSONObject nativeInfoCache;
	private static JSONObject h5InfoCache;

	public static JSONObject buildClientInfo(Context context, boolean forNative) {
		JSONObject clientObject = null;

		// After the first successful build, the same object is returned, so values such as network
		// type stay as they were then. A failed build caches nothing and is retried on the next
		// call.
		if (forNative && nativeInfoCache != null) {
			clientObject = nativeInfoCache;
		} else if (!forNative && h5InfoCache != null) {
			clientObject = h5InfoCache;
		} else {
			try {
				clientObject = new JSONObject();
				clientObject.put("caller", forNative ? "native" : "h5");
				clientObject.put("os", "android");
				clientObject.put("ver",
						AppEnvironmentUtil.getVersionName(context));
				clientObject.put("uuid",
						AppEnvironmentUtil.getSessionId(context));
				clientObject.put("ch", AppEnvironmentUtil.getChannelId(context));
				clientObject.put("tpl_ver",
						AppEnvironmentUtil.getTemplateVersion(context));

				JSONObject ex = new JSONObject();
				String imei = AppEnvironmentUtil.getDeviceId(context);
				ex.put("imei", imei == null ? "" : imei);
				ex.put("model", FileUtil.sanitize(Build.MODEL));
				ex.put("systemversion", Build.VERSION.SDK);
				ex.put("network",
						BrivoViaClientApplication.getInstance()
								.getNetworkType().getValue());
				clientObject.put("ex", ex);

				if (forNative) {
					nativeInfoCache = clientObject;
				} else {
					h5InfoCache = clientObject;
				}
			} catch (Exception e) {
				e.printStackTrace();
				clientObject = null;
			}
		}
		return clientObject;
	}

	private static JSONObject mergeClientInfo(JSONObject clientinfo,
			boolean forNative) {
		try {
			JSONObject clientObject = buildClientInfo(BrivoViaClientApplication.getInstance(), forNative);
			if (clientinfo != null) {
				// Copying through toString keeps the input and the cached object from being
				// changed when callers edit the merged result.
				JSONObject cliend = new JSONObject(clientinfo.toString());

				if (clientObject != null) {
					for (Iterator<String> keys = clientObject.keys(); keys
							.hasNext();) {
						String key = keys.next();
						// Caller keys win, and only top-level keys are added. Example: input
						// {"ver":"x"} keeps "x" and gains caller, os, uuid, ch, tpl_ver and ex,
						// while an input "ex" is kept whole and not merged.
						if (key != null && !cliend.has(key)) {
							cliend.put(key, clientObject.get(key));
						}
					}
				}
				return cliend;
			} else {
				if (clientObject != null) {
					return new JSONObject(clientObject.toString());
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns true once inputData holds the merged "client"; returns false for null input or when
	 * merging fails.
	 */
	public static boolean attachClientInfo(JSONObject inputData, boolean forNative) {
		if (inputData != null) {
			try {
				JSONObject clientObj = inputData.optJSONObject("client");
				clientObj = mergeClientInfo(clientObj, forNative);
				if (clientObj != null) {
					inputData.put("client", clientObj);
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
}
