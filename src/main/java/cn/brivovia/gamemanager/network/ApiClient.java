/*
 * Wraps the game client's calls to its API server as static methods that share one HTTP client
 * from HttpClientHolder. Endpoint URLs come from buildApiUrl, which joins the host, the endpoint
 * path and device query parameters. JSON bodies go out either gzipped with a Content-Encoding
 * header (postGzipRequest), or gzipped and then passed through AppEnvironmentUtil.encryptBytes
 * (postBinaryRequest). Replies to the first kind are read through GZIPInputStream, and replies to
 * the second through readGzipString. Most methods catch failures, print them, and hand back null
 * or false. The only shared static state is the upgradable-apps cache, kept in memory and in
 * SharedPreferences under one lock.
 */
package cn.brivovia.gamemanager.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.log.Logger;
import cn.brivovia.gamemanager.util.AppEnvironmentUtil;
import cn.brivovia.gamemanager.util.AppInfoUtil;
import cn.brivovia.gamemanager.util.FileUtil;
import cn.brivovia.gamemanager.util.GzipUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {

	/**
	 * Time in ms of the last successful upgradable-apps fetch, or of the stored copy that was
	 * adopted. 0 means nothing yet or that the last fetch failed, and either makes shouldRefresh
	 * return true.
	 */
	private static long lastCheckTime = 0;
	/**
	 * Last result of getUpgradableApps, returned as is while the cache is fresh. It can be null,
	 * and a failed fetch leaves the previous value in place.
	 */
	private static JSONObject upgradableApps;
	/**
	 * Guards the two fields above and serializes getUpgradableApps, so at most one upgrade check
	 * runs at a time.
	 */
	private static final Object lock = new Object();

	/** 缓存可更新游戏一段时间 */
	private static boolean isStale(long lastTimeStamp) {
		final int CACHE_EXPIRED_DURATION = 1000 * 60 * 10; // 10分钟
		// Strictly greater: a stamp exactly 600000 ms old still counts as fresh.
		return System.currentTimeMillis() - lastTimeStamp > CACHE_EXPIRED_DURATION;
	}

	/** 缓存是否需要刷新 */
	public static boolean shouldRefresh() {
		// lastCheckTime is set back to 0 after a failed fetch, so a failure forces the next call
		// to refresh instead of waiting out the interval.
		return lastCheckTime == 0 || ApiClient.isStale(lastCheckTime);
	}

	/**
	 * 检测已安装应用是否存在更新
	 */
	public static JSONObject getUpgradableApps(JSONArray apps, boolean skipCache, Context context) {

		// Lookup order is the in-memory copy, then the SharedPreferences copy, then the server.
		// skipCache=true skips both copies and goes straight to the server.
		synchronized (lock) {

			if (!skipCache && !ApiClient.shouldRefresh()) {
				return upgradableApps;
			}

			SharedPreferences prefs = context.getSharedPreferences("BrivoViaClient",
					Context.MODE_PRIVATE);

			// The stored timestamp survives restarts. With a stored stamp of 1,000,000 and a
			// current time of 1,300,000, 1,600,000 is later than now, so the stored copy is reused
			// and its stamp becomes lastCheckTime.
			if (!skipCache) {
				long _lastCheckTime = prefs.getLong("pref_upgradable_apps_last_check_time", 0);

				if (_lastCheckTime + 60 * 10 * 1000 > System.currentTimeMillis()) {
					lastCheckTime = _lastCheckTime;
					String upgradableAppsString = prefs.getString("pref_upgradable_apps", null);
					
					// If the timestamp is recent but no string was stored, the in-memory value,
					// possibly null, is returned without a request.
					if (upgradableAppsString != null) {

						try {
							upgradableApps = new JSONObject(upgradableAppsString);

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					return upgradableApps;
				}
			}

			InputStream is = null;
			HttpEntity entity = null;
			try {
				// apps is sent as UTF-8 JSON text. postGzipRequest gets 2 attempts and returns
				// null if both throw.
				HttpResponse httpResponse = postGzipRequest(context, "/tclient/getupdatableapps.html",
						apps.toString().getBytes("utf-8"), 2);

				// entity is captured before the status check so the finally block can consume it
				// and free the connection, even on a non-200 reply.
				entity = httpResponse == null ? null : httpResponse.getEntity();
				if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

					// The reply is always unzipped here, whatever its Content-Encoding header
					// says.
					String responseString = readString(new GZIPInputStream(entity.getContent()));

					SharedPreferences.Editor editor = prefs.edit();

					if (responseString != null) {
						upgradableApps = new JSONObject(responseString);

						// A reply carrying a data key is not kept: memory and the stored copy are
						// both cleared. The timestamp is still renewed below, so calls in the next
						// ten minutes return null without asking the server.
						if (!upgradableApps.has("data")) {
							editor.putString("pref_upgradable_apps", responseString);
						} else {
							upgradableApps = null;
							editor.remove("pref_upgradable_apps");
						}

					} else {
						upgradableApps = null;
						editor.remove("pref_upgradable_apps");
					}

					lastCheckTime = System.currentTimeMillis();
					editor.putLong("pref_upgradable_apps_last_check_time", lastCheckTime);

					// The timestamp and the stored string go in one edit, and commit writes it
					// synchronously.
					editor.commit();
				} else {
					// Resetting to 0 makes the next call retry the server. upgradableApps keeps
					// its older value, and that is what this call returns.
					lastCheckTime = 0;
				}

			} catch (Exception e) {
				lastCheckTime = 0;
				e.printStackTrace();

			} finally {
				FileUtil.closeQuietly(is);
				FileUtil.consumeQuietly(entity);
			}

			return upgradableApps;
		}
	}

	/**
	 * Posts the apps array gzipped and returns the gunzipped reply parsed as JSON. It returns null
	 * on a failed request, a non-200 status, an empty body or unparsable text. Nothing is cached.
	 */
	public static JSONObject getGameInfos(JSONArray apps, Context context) {

		JSONObject resultJsonObject = null;

		InputStream is = null;
		HttpEntity entity = null;
		try {
			HttpResponse httpResponse = postGzipRequest(context, "/getgameinfos.html",
					apps.toString().getBytes("utf-8"), 2);

			entity = httpResponse == null ? null : httpResponse.getEntity();
			if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				String responseString = ApiClient.readString(new GZIPInputStream(entity.getContent()));

				if (responseString != null) {
					resultJsonObject = new JSONObject(responseString);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			FileUtil.closeQuietly(is);
			FileUtil.consumeQuietly(entity);
		}

		return resultJsonObject;
	}

	/**
	 * Returns null without a request when dataObject is null. Otherwise it sends a wrapper of data
	 * plus an id from FileUtil.generateId(), after ClientInfo.attachClientInfo has run on it. The
	 * wrapper goes compressed and encrypted through postBinaryRequest, and the reply goes through
	 * readGzipString.
	 */
	public static JSONObject postJson(JSONObject dataObject, Context ctx, String api) {
		JSONObject resultJsonObject = null;

		InputStream is = null;
		HttpEntity entity = null;
		try {
			if (dataObject == null) {
				return null;
			}

			JSONObject wrapper = new JSONObject();
			wrapper.put("data", dataObject);
			wrapper.put("id", FileUtil.generateId());
			ClientInfo.attachClientInfo(wrapper, true);

			HttpResponse httpResponse = postBinaryRequest(ctx, api, wrapper.toString().getBytes("utf-8"), 2);

			entity = httpResponse == null ? null : httpResponse.getEntity();
			if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				String responseString = null;
				if (entity != null) {
					responseString = ApiClient.readGzipString(entity.getContent());
				}

				if (responseString != null) {
					Logger.verbose("result= " + responseString);
					resultJsonObject = new JSONObject(responseString + "");
				}
			}

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			FileUtil.closeQuietly(is);
			FileUtil.consumeQuietly(entity);
		}

		return resultJsonObject;
	}

	/**
	 * Same flow as postJson, except that the packages array is sent bare, with no data/id wrapper.
	 */
	public static JSONObject checkAppIsGame(JSONArray packages, Context context) {
		JSONObject resultJsonObject = null;

		InputStream is = null;
		HttpEntity entity = null;
		try {
			HttpResponse httpResponse = postBinaryRequest(context, "/tclient/checkappisgame.html", packages.toString()
					.getBytes("utf-8"), 2);

			entity = httpResponse == null ? null : httpResponse.getEntity();
			if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				String responseString = ApiClient.readGzipString(entity.getContent());

				if (responseString != null) {
					resultJsonObject = new JSONObject(responseString);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			FileUtil.closeQuietly(is);
			FileUtil.consumeQuietly(entity);
		}

		return resultJsonObject;
	}

	/**
	 * retries is clamped to 1..5 and counts attempts. With 2, the first failure sleeps (5-1)*2000
	 * = 8000 ms, and the second failure ends the loop and returns null. With 3, the waits are 6000
	 * then 8000 ms. Only exceptions cause a retry; any HTTP response, even an error status, is
	 * returned at once.
	 */
	public static HttpResponse postGzipRequest(Context ctx, String api, byte[] content, int retries) {
		if (retries <= 0) {
			retries = 1;
		} else if (retries > 5) {
			retries = 5;
		}
		while (--retries >= 0) {
			try {
				String url = buildApiUrl(ctx, api).toString();

				HttpPost httpPost = new HttpPost(url);
				// The content is compressed again on each attempt. The header tells the server the
				// body is gzip.
				byte[] gzipped = gzipCompress(content);
				httpPost.setHeader("Content-Encoding", "gzip");
				httpPost.setEntity(new ByteArrayEntity(gzipped));

				return HttpClientHolder.getClient().execute(httpPost);
			} catch (Exception e) {
				e.printStackTrace();

				if (retries > 0) {
					SystemClock.sleep((5 - retries) * 2000);
				}
			}
		}
		return null;
	}

	/**
	 * Retry limits and waits match postGzipRequest. The body is gzipped first and then handed to
	 * AppEnvironmentUtil.encryptBytes, and replies to these requests are read with readGzipString.
	 */
	private static HttpResponse postBinaryRequest(Context ctx, String api, byte[] content, int retries) {
		if (retries <= 0) {
			retries = 1;
		} else if (retries > 5) {
			retries = 5;
		}
		while (--retries >= 0) {
			try {
				String url = buildApiUrl(ctx, api).toString();

				HttpPost httpPost = new HttpPost(url);
				byte[] encBuff = AppEnvironmentUtil.encryptBytes(gzipCompress(content));
				httpPost.setHeader("Content-Type", "binary/octet-stream");
				httpPost.setEntity(new ByteArrayEntity(encBuff));

				return HttpClientHolder.getClient().execute(httpPost);
			} catch (Exception e) {
				e.printStackTrace();

				if (retries > 0) {
					SystemClock.sleep((5 - retries) * 2000);
				}
			}
		}
		return null;
	}

	/**
	 * close finishes the gzip stream and writes its trailer, so toByteArray must come after it;
	 * reading bos earlier would give an incomplete archive.
	 */
	private static byte[] gzipCompress(byte[] data) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		OutputStream os = new GZIPOutputStream(bos);
		os.write(data);
		os.flush();
		os.close();
		return bos.toByteArray();
	}

	/**
	 * Host and network type come from the application singleton, and the other values from ctx.
	 * The query already starts with ?platform=android, so callers append their own parameters with
	 * a leading &.
	 */
	public static StringBuilder buildApiUrl(Context ctx, String api) {
		final BrivoViaClientApplication context = BrivoViaClientApplication.getInstance();
		StringBuilder url = new StringBuilder(context.getApiHost());

		url.append(api);

		url.append("?platform=android");
		url.append("&version=").append(AppInfoUtil.getVersionName(ctx));
		url.append("&uuid=").append(AppEnvironmentUtil.getSessionId(ctx));
		url.append("&ch=").append(AppEnvironmentUtil.getChannelId(ctx));
		url.append("&template_version=").append(AppEnvironmentUtil.getTemplateVersion(ctx));
		url.append("&build=").append(ctx.getString(R.string.build));
		url.append("&app_name=jy_gamemanager");
		url.append("&app_flag=0");
		url.append("&network=").append(context.getNetworkType().getValue());
		return url;
	}

	public static boolean initDevice(Context ctx, String imei, String imsi, String model, String mac) {
		boolean result = false;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("imei=").append(imei);
			sb.append("&imsi=").append(imsi);
			sb.append("&model=").append(model);
			sb.append("&mac=").append(mac);
			byte[] data = GzipUtil.compress(sb.toString());

			// The body is gzip, then Base64, then sent as the form field "data". Only the status
			// code is checked; the response body is read off and dropped, which frees the connection.
			StringEntity se = new StringEntity("data=" + new String(Base64.encode(data, Base64.DEFAULT)));
			se.setContentType("application/x-www-form-urlencoded");
			HttpPost httpPost = new HttpPost(URI.create(buildApiUrl(ctx, "/init.html").toString()));
			httpPost.setEntity(se);
			HttpResponse response = HttpClientHolder.getClient().execute(httpPost);

			// There is no retry. Any exception, including a failed request, is logged and leaves
			// result false.
			result = response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
			FileUtil.consumeQuietly(response.getEntity());
		} catch (Exception e) {
			Logger.error(e.toString());
		}

		return result;
	}

	/**
	 * The caller's HttpGet is the one executed, through getJson and getText, so the caller can
	 * abort it.
	 */
	public static JSONObject getUpgradeInfo(Context ctx, String apiVersion, int versionCode, HttpGet request) {
		StringBuilder url = buildApiUrl(ctx, "/upgrade.html");
		url.append("&api_version=").append(apiVersion);
		url.append("&vc=").append(versionCode);
		return getJson(url.toString(), request);
	}

	/**
	 * Same flow as getGameInfos, but with 3 attempts, so after two failures it waits 6000 and then
	 * 8000 ms.
	 */
	public static JSONObject getGameIdForPackage(Context ctx, JSONObject dataObject) {

		InputStream is = null;
		HttpEntity entity = null;

		JSONObject resultJsonObject = null;

		try {
			HttpResponse httpResponse = postGzipRequest(ctx, "/tclient/getgameidforpkg.html",
					dataObject.toString().getBytes("utf-8"), 3);

			entity = httpResponse == null ? null : httpResponse.getEntity();
			if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				String responseString = ApiClient.readString(new GZIPInputStream(entity.getContent()));

				if (responseString != null) {
					resultJsonObject = new JSONObject(responseString + "");
				}
			}

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			FileUtil.closeQuietly(is);
			FileUtil.consumeQuietly(entity);
		}

		return resultJsonObject;
	}

	/**
	 * A fresh HttpGet is used here, so unlike getUpgradeInfo no outside code holds the request.
	 */
	public static JSONObject getUpgradeTemplates(Context ctx, int tv) {
		StringBuilder url = buildApiUrl(ctx, "/upgrade_templates.html");
		url.append("&tv=").append(tv);
		return getJson(url.toString(), new HttpGet());
	}

	public static JSONObject getSplashUpdate(Context ctx) {
		StringBuilder url = buildApiUrl(ctx, "/tclient/splashupdate.html");
		url.append("&res=").append(FileUtil.getScreenSize(ctx));
		return getJson(url.toString(), new HttpGet());
	}

	/**
	 * keywords is URL-encoded before it joins the query. Returns the reply parsed as a JSON array,
	 * or null when the request fails, the body is empty or it is not an array.
	 */
	public static JSONArray getSearchSuggestions(Context ctx, String keywords, HttpGet request) {
		StringBuilder url = buildApiUrl(ctx, "/autocomplete.html").append("&kwd=").append(FileUtil.urlEncode(keywords));
		try {
			String result = getText(url.toString(), request);

			if (result != null) {
				return new JSONArray(result);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * All fields go in the query string of a GET, and uid and nickname are sent present but empty.
	 * The raw reply text is returned, or null on failure or an empty body.
	 */
	public static String postComment(Context ctx, String id, String comment, String version) {
		StringBuilder url = buildApiUrl(ctx, "/comment.html");
		url.append("&game_id=").append(id);
		url.append("&comment=").append(FileUtil.urlEncode(comment));
		url.append("&game_version=").append(FileUtil.urlEncode(version));
		url.append("&model=").append(FileUtil.urlEncode(Build.MODEL));
		url.append("&platform_id=2");
		url.append("&uid=").append("");
		url.append("&nickname=").append("");
		url.append("&comment_source=1");
		return getText(url.toString(), new HttpGet());
	}

	public static JSONObject reportIssue(Context ctx, String comments, String link) {
		StringBuilder url = buildApiUrl(ctx, "/tpl/android/tclient/evolution/other/report.html");
		url.append("&content=").append(FileUtil.urlEncode(comments));
		url.append("&email=").append(link);
		url.append("&model=").append(FileUtil.urlEncode(Build.MODEL));
		return getJson(url.toString(), new HttpGet());
	}

	/**
	 * Uses the same endpoint as reportIssue, adding the game fields and reporttype=1.
	 */
	public static JSONObject reportGame(Context ctx, String id, String name, String version, String comments) {
		StringBuilder url = buildApiUrl(ctx, "/tpl/android/tclient/evolution/other/report.html");
		url.append("&gameid=").append(FileUtil.urlEncode(id));
		url.append("&gamename=").append(FileUtil.urlEncode(name));
		url.append("&gameversion=").append(FileUtil.urlEncode(version));
		url.append("&content=").append(FileUtil.urlEncode(comments));
		url.append("&model=").append(FileUtil.urlEncode(Build.MODEL));
		url.append("&reporttype=1");
		url.append("&uid=").append("");
		url.append("&tel=").append("");
		url.append("&email=").append("");
		return getJson(url.toString(), new HttpGet());
	}

	/**
	 * The install paths travel in the URL. The POST carries no body unless the caller's request
	 * already had one.
	 */
	public static String getDataPkgInfo(Context ctx, String dataPkgInstallPaths, HttpPost request) {
		StringBuilder url = buildApiUrl(ctx, "/tclient/getdatapkginfo.html");
		url.append("&datapkgInstallPaths=").append(FileUtil.urlEncode(dataPkgInstallPaths));

		// The caller's request is the one executed, so the caller can abort it.
		if (request == null) {
			request = new HttpPost(url.toString());
		} else {
			request.setURI(URI.create(url.toString()));
		}

		String responseString = null;
		HttpEntity entity = null;
		try {
			HttpResponse response = HttpClientHolder.getClient().execute(request);

			entity = response.getEntity();
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// The body is gunzipped without checking Content-Encoding. A non-200 status
				// returns null.
				InputStream is = new GZIPInputStream(entity.getContent());
				responseString = ApiClient.readString(is);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			FileUtil.consumeQuietly(entity);
		}
		return responseString;
	}

	/**
	 * An empty object {} is treated like no reply. Callers get null for it, as they do for a
	 * failed request or unparsable text.
	 */
	public static JSONObject getJson(String url, HttpGet request) {
		JSONObject json = null;
		try {
			String result = getText(url, request);

			if (result != null && !result.equals("{}")) {
				json = new JSONObject(result);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * request is reused: its URI is overwritten with url before it is executed.
	 */
	private static String getText(String url, HttpGet request) {
		String result = null;

		InputStream is = null;
		HttpEntity entity = null;
		try {
			request.setURI(URI.create(url));

			HttpResponse response = HttpClientHolder.getClient().execute(request);

			entity = response.getEntity();
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				is = entity.getContent();

				Header encoding = response.getFirstHeader("Content-Encoding");
				if (encoding != null && "gzip".equals(encoding.getValue())) {
					// The instanceof check avoids wrapping twice when the entity already hands out
					// a GZIPInputStream.
					if (!(is instanceof GZIPInputStream)) {
						is = new GZIPInputStream(is);
					}
				}

				result = ApiClient.readString(is);
			}
		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			FileUtil.closeQuietly(is);
			FileUtil.consumeQuietly(entity);
		}
		return result;
	}

	/**
	 * Reads to the end of the stream and decodes it as UTF-8. An empty stream yields null rather
	 * than an empty string, which callers check for. The stream is not closed here.
	 */
	public static String readString(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int length;
		while ((length = is.read(buffer)) != -1) {
			if (length > 0) {
				bos.write(buffer, 0, length);
			}
		}
		if (bos.size() > 0) {
			return bos.toString("utf-8");
		}
		return null;
	}

	/**
	 * Reads the whole body and asks AppEnvironmentUtil.getDecodeRange for an offset and a length
	 * within it. Only that slice is gunzipped; a range of {4, 100}, for example, unzips bytes 4
	 * through 103. Returns null for an empty body.
	 */
	public static String readGzipString(InputStream is) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int length;
		while ((length = is.read(buffer)) != -1) {
			if (length > 0) {
				output.write(buffer, 0, length);
			}
		}

		if (output.size() > 0) {
			byte[] data = output.toByteArray();

			int[] range = AppEnvironmentUtil.getDecodeRange(data);
			ByteArrayInputStream bais = new ByteArrayInputStream(data, range[0], range[1]);
			is = new GZIPInputStream(bais);

			// The buffer is reused for the unzipped text. reset drops the raw bytes, which data
			// still holds.
			output.reset();

			while ((length = is.read(buffer)) != -1) {
				if (length > 0) {
					output.write(buffer, 0, length);
				}
			}

			is.close();

			return output.toString("utf-8");
		}
		return null;
	}

	/**
	 * Opening targetFile creates or truncates it. One attempt is made, and download closes the
	 * file stream. An exception while opening returns false without calling the listener.
	 */
	public static boolean downloadToFile(String url, File targetFile, ProgressListener listener) {
		boolean result = false;

		try {
			FileOutputStream fos = new FileOutputStream(targetFile);
			result = download(url, fos, 1, listener);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * retries below 1 becomes 1, and there is no upper clamp. onError fires only on the final
	 * attempt, with null for a non-200 status and the exception otherwise. os is closed once all
	 * attempts are over.
	 */
	public static boolean download(String url, OutputStream os, int retries, ProgressListener listener) {
		boolean result = false;

		if (retries <= 0) {
			retries = 1;
		}
		while (--retries >= 0) {
			InputStream is = null;
			HttpEntity entity = null;

			try {
				HttpGet request = new HttpGet(URI.create(url));

				HttpResponse response = HttpClientHolder.getClient().execute(request);

				entity = response.getEntity();
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					is = entity.getContent();

					int length;
					byte[] buffer = new byte[8192];
					long bytesCopied = 0;
					long totalBytes = 0;

					// Without a Content-Length header totalBytes stays 0, so listeners must accept
					// a total of 0. With a length of 20000 and full 8192-byte reads, onProgress
					// sees 8192, 16384, then 20000.
					Header slen = response.getFirstHeader("Content-Length");
					String v = slen == null ? null : slen.getValue();
					if (v != null) {
						totalBytes = Long.parseLong(v);
					}

					// onProgress runs before the chunk is written to os.
					while ((length = is.read(buffer)) != -1) {
						bytesCopied += length;

						if (listener != null) {
							listener.onProgress(bytesCopied, totalBytes);
						}

						os.write(buffer, 0, length);
					}

					result = true;

					if (listener != null) {
						listener.onComplete();
					}

					// Leaving the loop here skips any remaining attempts once a download succeeds.
					break;

				} else if (retries == 0 && listener != null) {
					listener.onError(null);
				}

			} catch (Exception e) {
				e.printStackTrace();

				if (retries == 0 && listener != null) {
					listener.onError(e);
				}

			} finally {
				FileUtil.closeQuietly(is);
				FileUtil.consumeQuietly(entity);
			}
		}
		FileUtil.closeQuietly(os);

		return result;
	}

	/**
	 * The id is the current time in ms. The reply is accepted only when it echoes that id and its
	 * state code is 2000000, and then its data object is returned; anything else returns null.
	 */
	public static JSONObject getKaBasicList(JSONObject dataObject, Context ctx) {

		InputStream is = null;
		HttpEntity entity = null;

		JSONObject resultJsonObject = null;

		try {
			JSONObject request = new JSONObject();
			long jsonId = System.currentTimeMillis();
			request.put("id", jsonId);
			request.put("client", ClientInfo.buildClientInfo(ctx, true));
			request.put("data", dataObject);

			HttpResponse httpResponse = postBinaryRequest(ctx, "/api/op.ka.basic.listByKaIds", request.toString()
					.getBytes("utf-8"), 2);

			entity = httpResponse == null ? null : httpResponse.getEntity();
			if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				String responseString = ApiClient.readGzipString(entity.getContent());

				if (responseString != null) {
					JSONObject responseObject = new JSONObject(responseString);
					if (FileUtil.getLong(responseObject, "id") == jsonId) {
						JSONObject stateObject = responseObject.getJSONObject("state");
						int code = stateObject.getInt("code");
						if (code == 2000000) {
							resultJsonObject = responseObject.getJSONObject("data");
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			FileUtil.closeQuietly(is);
			FileUtil.consumeQuietly(entity);
		}

		return resultJsonObject;
	}

	/**
	 * Returns false without a request for a null or empty list, or when the network type is
	 * UNAVAILABLE.
	 */
	public static boolean cancelActivity(Context ctx, List<Long> sceneIds) {
		boolean isCancel = false;
		if (sceneIds == null || sceneIds.size() == 0) {
			return false;
		}

		if (BrivoViaClientApplication.getInstance().getNetworkType() != NetworkType.UNAVAILABLE) {
			JSONObject resultJsonObject = null;
			try {
				JSONObject dataObject = new JSONObject();
				// The ids go as one comma-joined string, and a missing device id is sent as an
				// empty string.
				dataObject.put("sceneIds", joinIds(sceneIds));
				String imei = AppEnvironmentUtil.getDeviceId(ctx);
				dataObject.put("imei", imei == null ? "" : imei);
				dataObject.put("uuid", AppEnvironmentUtil.getSessionId(ctx));

				resultJsonObject = postJson(dataObject, ctx, "/api/op.ka.activity.cancel");
				Logger.verbose("resultObject : " + resultJsonObject);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (resultJsonObject != null && resultJsonObject.has("state")) {
				try {
					JSONObject stateObj = resultJsonObject.getJSONObject("state");
					if (stateObj != null && stateObj.has("code")) {
						// getString also renders a numeric code as text. A code of 2000000 gives
						// "2000000", which starts with "200" and counts as cancelled; 4000000 does
						// not.
						String code = stateObj.getString("code");
						if (code.startsWith("200")) {
							isCancel = true;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return isCancel;
	}

	/**
	 * [3, 7, 9] becomes "3,7,9", a single id gives "3" with no comma, and an empty list gives "".
	 * A null element is appended as the text null.
	 */
	private static String joinIds(List<Long> sceneIds) {
		StringBuilder sb = new StringBuilder();
		boolean firstItem = true;

		for (Long sceneId : sceneIds) {
			if (firstItem) {
				firstItem = false;
			} else {
				sb.append(',');
			}

			sb.append(sceneId);
		}

		return sb.toString();
	}

	/**
	 * Asks for page 1, 20 items, of column 2001585. Returns the list array, or an empty array when
	 * data has no list. It returns null for a mismatched id, another state code, a failed request
	 * or a parse error.
	 */
	public static JSONArray getRecommendList(Context ctx) {

		InputStream is = null;
		HttpEntity entity = null;

		JSONArray recommendList = null;

		try {
			JSONObject request = new JSONObject();
			// 请求的Json不是用一个id，api返回的时候也会一个id
			long jsonId = System.currentTimeMillis();
			request.put("id", jsonId);
			request.put("client", ClientInfo.buildClientInfo(ctx, true));
			JSONObject dataObject = new JSONObject();
			dataObject.put("columnId", 2001585);
			request.put("data", dataObject);
			JSONObject pageObject = new JSONObject();
			pageObject.put("page", 1);
			pageObject.put("size", 20);
			request.put("page", pageObject);
			
			Logger.verbose(">>>>>>>>>>>>>>>>>>getRecommendData request: " + request.toString());
			
			// 记录请求用时，用于统计
			long requestSent = System.currentTimeMillis();
			HttpResponse httpResponse = postBinaryRequest(ctx, "/api/op.collection.column.getGameList", request
					.toString().getBytes("utf-8"), 2);

			long responseReceived = System.currentTimeMillis();
			// The stat is added even when postBinaryRequest returned null, so the measured time
			// can include retry waits. For a 350 ms round trip, the stat ends with the network
			// type value, a backtick, then 350.
			BrivoViaClientApplication.getInstance().getStatsReporter()
					.addStat("requesttime`yjanck`"
							+ BrivoViaClientApplication.getInstance().getNetworkType().getValue() + '`'
							+ (responseReceived - requestSent));
			
			entity = httpResponse == null ? null : httpResponse.getEntity();
			if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				String responseString = ApiClient.readGzipString(entity.getContent());

				if (responseString != null) {
					
					Logger.verbose(">>>>>>>>>>>>>>>>>>getRecommendData result: " + responseString);

					JSONObject responseObject = new JSONObject(responseString);
					
					/** 服务器返回结果的解析 */
					if (responseObject.getLong("id") == jsonId) {
						JSONObject stateObject = responseObject.getJSONObject("state");
						int code = stateObject.getInt("code");// api也有规定的code
						if (code == 2000000) {
							JSONObject dataResultObject = responseObject.getJSONObject("data");
							if (dataResultObject != null && dataResultObject.has("list")) {
								// The receipt time is saved only when a list is present, not in
								// the empty-array case.
								BrivoViaClientApplication.getInstance()
								.getPrefs().edit()
								.putLong("recommend_response_received_time", responseReceived)
								.commit();

								recommendList = dataResultObject.getJSONArray("list");
							}else{
								recommendList = new JSONArray();
							}
						}
					}

				}
			}

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			FileUtil.closeQuietly(is);
			FileUtil.consumeQuietly(entity);
		}

		return recommendList;
	}
}
