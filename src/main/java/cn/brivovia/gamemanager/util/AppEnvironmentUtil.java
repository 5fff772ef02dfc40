/*
 * Gathers the app's environment values (template version, session id, version name, device id,
 * channel) and caches each in a static field after the first lookup, falling back to the
 * "BrivoViaClient" preferences, bundled files or APK assets. The channel comes from one Base64
 * line of UCGameConfig.ini that is decrypted with ByteCipher, and the same cipher and key encode
 * the device id. These values feed appendUserAgentInfo, which configureWebView adds to the WebView
 * user agent. Directory getters resolve and create storage folders, and the icon loaders use them
 * with the shared memory cache. Push notification ids are kept as JSON objects in preferences.
 */
package cn.brivovia.gamemanager.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.lorrivel.ByteCipher;
import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.log.Logger;
import cn.brivovia.gamemanager.memcache.BitmapCache;
import cn.brivovia.gamemanager.network.ApiClient;
import cn.brivovia.gamemanager.network.NetworkType;
import cn.brivovia.gamemanager.network.NetworkUtil;
import cn.brivovia.gamemanager.ui.RecyclingBitmapDrawable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提供应用基本信息依赖的获取方式
 *
 */
public class AppEnvironmentUtil {

	/**
	 * Identity caches are filled lazily by their getters and kept for the life of the process;
	 * null means not looked up yet, and templateVersion also treats "" as unset.
	 */
	private static String sessionId;
	private static String encodedDeviceId;
	private static String deviceId;
	private static String channelId;
	private static String versionName;
	private static String templateVersion;
	/**
	 * Directory caches hold the resolved path only, so every getter still calls mkdirs in case the
	 * folder was deleted since.
	 */
	private static File apksDir;
	private static File imagesDir;
	private static File upgradeDir;
	private static File favImagesDir;
	private static File commonGameImagesDir;
	private static File packetImagesDir;
	private static File webImagesDir;
	private static File giftImagesDir;

	// placeholder key
	static int[] decryptKey = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	/**
	 * Held for the whole channel lookup so that concurrent first callers read the asset and write
	 * the preference only once.
	 */
	private static final Object prefsLock = new Object();
	/**
	 * Serializes the in-place decrypt and parse of config bytes shared by getChannelId and
	 * readChannelFromApk.
	 */
	private static final Object configLock = new Object();

	/**
	 * Changes only the in-memory value; the copy saved in preferences is left as it was, so a new
	 * process reads the old preference value.
	 */
	public static void setTemplateVersion(String curTemplateVersion) {
		templateVersion = curTemplateVersion;
	}

	/**
	 * Looks in three places in turn: the static field, the "pref_template_version" preference,
	 * then the files/html/version file, which is copied into the preference once read.
	 */
	public static String getTemplateVersion(Context context) {
		if (templateVersion == null || "".equals(templateVersion)) {
			// try preferences
			SharedPreferences prefs = context.getSharedPreferences("BrivoViaClient", Context.MODE_PRIVATE);
			templateVersion = prefs.getString("pref_template_version", "");
			if (templateVersion.length() == 0) {
				FileInputStream inStream = null;

				try {
					File versionFile = new File(context.getFilesDir(), "html/version");
					if (!versionFile.exists()) {
						// With no version file the empty string is returned uncached, so the next
						// call looks again.
						return templateVersion;
					}
					inStream = new FileInputStream(versionFile);
					templateVersion = String.valueOf(FileUtil.readText(inStream));
					// save in pref
					prefs.edit().putString("pref_template_version", templateVersion).commit();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} finally {
					FileUtil.closeQuietly(inStream);
				}
			}
		}
		return templateVersion;
	}

	/**
	 * The id comes from the application's getOrCreateUuid on the BrivoViaClient preferences and is
	 * then fixed for the process.
	 */
	public static String getSessionId(Context context) {
		if (sessionId == null) {
			sessionId = BrivoViaClientApplication.getInstance().getOrCreateUuid(context.getSharedPreferences("BrivoViaClient", Context.MODE_PRIVATE));
		}
		return sessionId;
	}

	public static String getVersionName(Context context) {
		if (versionName == null) {
			PackageManager pkManager = context.getPackageManager();
			try {
				// On NameNotFoundException "unknown version" is returned but not cached, so later
				// calls retry the lookup.
				versionName = pkManager.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				return "unknown version";
			}
		}
		return versionName;
	}

	public static String getDeviceId(Context context) {
		if (deviceId == null) {
			// Uses the application's TelephonyManager, not the passed context; a null result is
			// not cached and is asked for again next time.
			TelephonyManager tm = (TelephonyManager) BrivoViaClientApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = tm.getDeviceId();
		}
		return deviceId;
	}

	public static String getEncodedDeviceId(Context context) {
		if (encodedDeviceId == null) {
			String devId = getDeviceId(context);
			// A missing device id is cached as "", so no encoding is tried again in this process.
			if (devId == null || devId.length() == 0) {
				encodedDeviceId = "";
			} else {
				try {
					// The UTF-8 bytes are encrypted with encryptBytes and then Base64 encoded; if
					// this throws, the field stays null and null is returned.
					byte[] result = encryptBytes(devId.getBytes("utf-8"));
					encodedDeviceId = new String(Base64.encode(result, Base64.DEFAULT), "utf-8");
					// Base64.DEFAULT wraps its output with newlines, and these are stripped so
					// that the id is one line.
					encodedDeviceId = encodedDeviceId.replaceAll("(\r?\n)+", "");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return encodedDeviceId;
	}

	public static String getChannelId(Context context) {
		synchronized (prefsLock) {
			if (channelId == null) {
				SharedPreferences prefs = context.getSharedPreferences("BrivoViaClient", Context.MODE_PRIVATE);
				// A channel saved earlier wins over the asset, so the asset is decoded at most
				// once per install unless decoding fails.
				channelId = prefs.getString("pref_channel_id", null);
				if (channelId == null) {
					BufferedReader buffReader = null;
					try {
						buffReader = new BufferedReader(new InputStreamReader(context.getAssets().open("UCGameConfig.ini")));
						// Only the first line of the asset is used; it holds the Base64 text of
						// the encrypted config.
						String encodedString = buffReader.readLine();
						if (encodedString != null) {
							synchronized (configLock) {
								byte[] configBytes = Base64.decode(encodedString, Base64.DEFAULT);
								// decode it
								ByteCipher.decrypt(configBytes, decryptKey);
								// Skips the first 8 decrypted bytes and drops the last 2; for 30
								// bytes this keeps bytes 8 to 27, the same range that
								// getDecodeRange reports.
								String configString = new String(configBytes, 8, configBytes.length - 10);
								// Keeps the text after the first '='; with no '=' the index
								// throws, the catch below runs, and the channel ends as "unknown".
								channelId = configString.split("=")[1];
							}
							// save in pref
							prefs.edit().putString("pref_channel_id", channelId).commit();
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (buffReader != null) {
							try {
								buffReader.close();
							} catch (Exception e) {
							}
						}
					}
					// Any failure (missing asset, empty line, bad data) ends here as "unknown",
					// which is cached in memory but not saved to preferences.
					if (channelId == null) {
						channelId = "unknown";
					}
				}
			}
		}
		return channelId;
	}

	/**
	 * Reads the channel of another APK file by opening its assets/UCGameConfig.ini zip entry and
	 * decoding it as getChannelId does, returning "" when the entry, the line or the parse is
	 * missing.
	 */
	public static String readChannelFromApk(File inFile) {

		ZipFile zipFile = null;
		ZipEntry configFileEntry = null;

		BufferedReader buffReader = null;
		try {
			zipFile = new ZipFile(inFile);
			if (zipFile != null) {
				configFileEntry = zipFile.getEntry("assets/UCGameConfig.ini");
				if (configFileEntry != null) {
					buffReader = new BufferedReader(new InputStreamReader(zipFile.getInputStream(configFileEntry)));
					String encodedString = buffReader.readLine();
					if (encodedString != null) {
						synchronized (configLock) {
							byte[] configBytes = Base64.decode(encodedString, Base64.DEFAULT);
							// decode it
							ByteCipher.decrypt(configBytes, decryptKey);
							String configString = new String(configBytes, 8, configBytes.length - 10);
							// Returning inside the try still runs the finally block, which closes
							// the reader and the zip file.
							return configString.split("=")[1];
						}
					}
				}
			}
		} catch (Exception e) {
			e.getMessage();
		} finally {
			FileUtil.closeQuietly(buffReader);
			if (configFileEntry != null) {
				try {
					zipFile.close();
				} catch (Exception e) {
				}
			}
		}

		return "";
	}

	public static byte[] encryptBytes(byte[] inBuf) {
		// Reversible by ByteCipher.decrypt with the same decryptKey, which is how the channel
		// config is decoded.
		return ByteCipher.encrypt(5, inBuf, decryptKey);
	}

	/**
	 * Decrypts the buffer in place and returns {offset, length} of the payload; for a 30-byte
	 * buffer that is {8, 20}, matching the slice used for the channel config.
	 */
	public synchronized static int[] getDecodeRange(byte[] inBuf) {
		ByteCipher.decrypt(inBuf, decryptKey);
		return new int[]{8, inBuf.length - 10};
	}

	public static void appendUserAgentInfo(Context context, StringBuilder ua) {
		// BrivoViaClient/android ve/<version> si/<session> ch/<channel> ss/<screen> nt/<network>
		ua.append("BrivoViaClient/android");
		// The version comes from AppInfoUtil rather than this class's cached getVersionName.
		ua.append(" ve/").append(AppInfoUtil.getVersionName(context));
		// Calls getOrCreateUuid directly instead of the cached sessionId, so it reflects the
		// current preference value.
		ua.append(" si/").append(BrivoViaClientApplication.getInstance().getOrCreateUuid(context.getSharedPreferences("BrivoViaClient", Context.MODE_PRIVATE)));
		// The first call may block on prefsLock while the channel asset is decoded.
		ua.append(" ch/").append(AppEnvironmentUtil.getChannelId(context));
		ua.append(" ss/").append(FileUtil.getScreenSize(context));
		ua.append(" nt/").append(NetworkUtil.getNetworkType(context).getValue());
	}

	private static void applyUserAgent(WebSettings websets) {
		BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
		// The client info is appended after the WebView's default user agent, joined by "; ", so
		// the string keeps the default tokens.
		final StringBuilder ua = new StringBuilder(websets.getUserAgentString()).append("; ");
		AppEnvironmentUtil.appendUserAgentInfo(app, ua);
		websets.setUserAgentString(ua.toString());
	}

	public static void configureWebView(final WebView webView) {
		final WebSettings websets = webView.getSettings();
		// Applied before the other settings; the user agent is built from the application
		// instance, not the WebView's own context.
		AppEnvironmentUtil.applyUserAgent(websets);

		websets.setJavaScriptEnabled(true);// 启用js
		websets.setLoadWithOverviewMode(true);// 当内容宽度大于WebView控件的宽度，自动缩 放至适合WebView的宽度
		websets.setUseWideViewPort(true);// 启用此设置，加载进来的页面自适应手机屏幕

		// zoom settings
		websets.setBuiltInZoomControls(false);// 禁用内置缩放
		websets.setSupportZoom(true); // 支持缩放
		websets.setRenderPriority(WebSettings.RenderPriority.HIGH);// 提高渲染的优先级

		// cache settings
		websets.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);// 优先使用缓存
		// App cache and database paths are both under the app's internal files directory, so they
		// are removed with the app data.
		websets.setAppCachePath(webView.getContext().getFilesDir() + "/webcache"); // 设置应用缓存文件路径
		websets.setAppCacheEnabled(true);// 启用应用缓存

		websets.setLoadsImagesAutomatically(true);
		websets.setLightTouchEnabled(false);

		websets.setDomStorageEnabled(true);
		websets.setDatabaseEnabled(true);
		websets.setDatabasePath(webView.getContext().getFilesDir() + "/localstorage");
		// don't save passwords
		websets.setSavePassword(false);

		// disable the horizontal scroll bar
		webView.setHorizontalScrollBarEnabled(false);
		webView.setScrollbarFadingEnabled(true);

		// overlay scroll bars at the view edge
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
	}

	public static File getApksDir(Context context) {
		// Make sure the root directory itself exists
		if (apksDir == null) {
			// Unlike the image folders there is no internal-storage fallback: with no external
			// storage this returns null and caches nothing, so callers must check for null.
			File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			if (dir == null) {
				return null;
			}
			dir.mkdirs();
			apksDir = new File(dir, "apks");
		}
		apksDir.mkdirs();
		return apksDir;
	}

	public static File getImagesDir(Context context) {
		// Make sure the root directory itself exists
		if (imagesDir == null) {
			// Image folders go under the external Downloads files dir, or files/cache when that is
			// unavailable; the chosen root stays cached even if external storage comes back later.
			File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			if (dir == null) {
				// external storage unavailable, fall back to internal storage
				dir = new File(context.getFilesDir(), "cache");
			}
			dir.mkdirs();
			imagesDir = new File(dir, "images");
		}
		imagesDir.mkdirs();
		return imagesDir;
	}

	public static File getPacketImagesDir(Context context) {
		// Make sure the root directory itself exists
		if (packetImagesDir == null) {
			File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			if (dir == null) {
				// external storage unavailable, fall back to internal storage
				dir = new File(context.getFilesDir(), "cache");
			}
			dir.mkdirs();
			packetImagesDir = new File(dir, "packetimages");
		}
		packetImagesDir.mkdirs();
		return packetImagesDir;
	}

	public static File getFavImagesDir(Context context) {
		// Make sure the root directory itself exists
		if (favImagesDir == null) {
			File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			if (dir == null) {
				// external storage unavailable, fall back to internal storage
				dir = new File(context.getFilesDir(), "cache");
			}
			dir.mkdirs();
			favImagesDir = new File(dir, "fav_images");
		}
		favImagesDir.mkdirs();
		return favImagesDir;
	}


	public static File getGiftImagesDir(Context context) {
		// Make sure the root directory itself exists
		if (giftImagesDir == null) {
			File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			if (dir == null) {
				// external storage unavailable, fall back to internal storage
				dir = new File(context.getFilesDir(), "cache");
			}
			dir.mkdirs();
			giftImagesDir = new File(dir, "gift_images");
		}
		giftImagesDir.mkdirs();
		return giftImagesDir;
	}


	public static File getCommonGameImagesDir(Context context) {
		// Make sure the root directory itself exists
		if (commonGameImagesDir == null) {
			File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			if (dir == null) {
				// external storage unavailable, fall back to internal storage
				dir = new File(context.getFilesDir(), "cache");
			}
			dir.mkdirs();
			commonGameImagesDir = new File(dir, "commongameimages");
		}
		commonGameImagesDir.mkdirs();
		return commonGameImagesDir;
	}

	public static File getWebImagesDir(Context context) {
		// Make sure the root directory itself exists
		if (webImagesDir == null) {
			// Uses the external cache dir instead of Downloads, and the icon loaders below look
			// here for pages' cached images.
			File dir = context.getExternalCacheDir();
			if (dir == null) {
				// external storage unavailable, fall back to internal storage
				dir = new File(context.getFilesDir(), "cache");
			}
			dir.mkdirs();
			webImagesDir = new File(dir, "webimages");
		}
		webImagesDir.mkdirs();
		return webImagesDir;
	}

	public static File getUpgradeDir(Context context) {
		// Make sure the root directory itself exists
		if (upgradeDir == null) {
			File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			if (dir == null) {
				// external storage unavailable, fall back to internal storage
				dir = new File(context.getFilesDir(), "cache");
			}
			dir.mkdirs();
			upgradeDir = new File(dir, "upgrade");
		}
		upgradeDir.mkdirs();
		return upgradeDir;
	}

	public static File getCrashDir(Context context) {
		// Make sure the root directory itself exists
		File dir = new File(context.getFilesDir(), "crash");
		dir.mkdirs();
		return dir;
	}

	public static File getJniCrashDir(Context context) {
		// Make sure the root directory itself exists
		File dir = new File(context.getFilesDir(), "jnicrash");
		dir.mkdirs();
		return dir;
	}

	public static String joinIntAndString(int id, String str) {
		// Plain concatenation: id 7 and "_big" give "7_big".
		return id + str;
	}

	public static String copyWebCachedFile(String url) {
		String imgFilePath = "";
		BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
		// The cached web image is matched by file name only, taken from the URL path with its
		// leading '/' kept so that it can be appended straight to a folder path.
		String cacheImagesFolder = getWebImagesDir(app).getAbsolutePath();
		URI uric = URI.create(url);
		String iconUrl = uric.getPath();
		int index = iconUrl.lastIndexOf('/');
		// A path with no '/' yields "", the same result as when no cached file is found.
		if (-1 == index) {
			return imgFilePath;
		}
		String imageFileName = iconUrl.substring(index);
		String cachedImageFile = cacheImagesFolder + imageFileName;
		if (NativeUtil.fileExists(cachedImageFile)) {
			// A direct match is copied into the gift images folder, and the new path is returned.
			imgFilePath = getGiftImagesDir(app) + imageFileName;
			FileUtil.copyFile(cachedImageFile, imgFilePath);
		} else {
			// try again
			String searchFileName = "";
			// Fallback naming for a second look: "/a.png" becomes "/a_.png", while a name
			// containing '-', such as "/a-b_.png", loses its underscores and becomes "/a-b.png".
			if (imageFileName.indexOf('-') == -1) {
				searchFileName = imageFileName.replace(".", "_.");
			} else {
				searchFileName = imageFileName.replace("_", "");
			}
			String searchCachedImageFile = cacheImagesFolder + searchFileName;
			if (NativeUtil.fileExists(searchCachedImageFile)) {
				imgFilePath = getGiftImagesDir(app) + searchFileName;
				FileUtil.copyFile(searchCachedImageFile, imgFilePath);
			}
		}
		return imgFilePath;
	}

	/**
	 * Finds an icon in three tiers: the common game images folder, then a copy from the web image
	 * cache, then a download when the network is available; each hit is decoded to a square of the
	 * game_icon_width_height dimension.
	 */
	private static Bitmap loadIconFromUrl(Context context, String iconUrl) {
		Bitmap icon = null;
		Logger.verbose("iconUrl: " + iconUrl);
		if (!TextUtils.isEmpty(iconUrl)) {
			int mIconWidthAndHeight = context.getResources().getDimensionPixelSize(R.dimen.game_icon_width_height);
			Logger.verbose("mIconWidthAndHeight: " + mIconWidthAndHeight);
			URI uric = URI.create(iconUrl);
			String iconUrlPath = uric.getPath();
			String imageFileName = "";
			String destPath = "";
			int index = iconUrlPath.lastIndexOf('/');
			// Only the part after the last '/' names the file, so icons from different hosts with
			// the same file name share one disk file.
			if (index >= 0) {
				imageFileName = iconUrlPath.substring(index);
				destPath = getCommonGameImagesDir(context) + imageFileName;
				Logger.verbose("destPath: " + destPath);

				if (NativeUtil.fileExists(destPath)) {
					icon = BitmapUtils.decodeSampledBitmap(destPath, mIconWidthAndHeight, mIconWidthAndHeight);
					Logger.verbose("decodeSampledBitmapFromFileName: " + icon);
				} else {
					final String webCachedIcon = getWebImagesDir(context).getAbsolutePath()
							+ imageFileName;
					Logger.verbose("webCachedIcon: " + webCachedIcon);
					if (NativeUtil.fileExists(webCachedIcon)) {
						// A web-cached file is copied into the common folder first, so later calls
						// hit the first tier.
						FileUtil.copyFile(webCachedIcon, destPath);
						icon = BitmapUtils.decodeSampledBitmap(destPath, mIconWidthAndHeight, mIconWidthAndHeight);
						Logger.verbose("copyFile decodeSampledBitmapFromFileName: " + icon);
					} else {
						// load from host
						if (BrivoViaClientApplication.getInstance().getNetworkType() != NetworkType.UNAVAILABLE) {
							// A failed download returns null, and the caller substitutes the
							// default icon.
							boolean result = ApiClient.downloadToFile(iconUrl, new File(destPath), null);
							Logger.verbose("downloadFile success: " + result);
							if (result) {
								icon = BitmapUtils.decodeSampledBitmap(destPath, mIconWidthAndHeight, mIconWidthAndHeight);
							}
						}
					}
				}
			}

		}
		return icon;
	}

	public static Bitmap getGameIconBitmap(Context context, final String iconUrl, final String appId) {
		Bitmap icon = null;
		try {
			final BitmapCache memoryCache = BrivoViaClientApplication.getInstance().getMemoryCache();
			// Icons are keyed by app id, not URL, so a changed icon URL for the same app still
			// returns the bitmap already in memory.
			String key = "gameIcon" + appId;
			Logger.verbose("key: " + key);
			final BitmapDrawable iconDrawable = memoryCache.get(key);
			Logger.verbose("iconDrawable: " + iconDrawable);
			// A recycled bitmap is treated as a miss and reloaded, because drawing it would fail.
			if (iconDrawable != null && !iconDrawable.getBitmap().isRecycled()) {
				icon = iconDrawable.getBitmap();
			} else {
				icon = loadIconFromUrl(context, iconUrl);
				Logger.verbose("icon: " + icon);
				if (icon != null) {
					memoryCache.put(key, new RecyclingBitmapDrawable(context.getResources(), icon));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Exceptions and misses both end with the bundled default icon, so callers get a bitmap
		// instead of null.
		if (icon == null) {
			// fall back to the default icon
			icon = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.default_icon_9u)).getBitmap();
		}
		return icon;

	}

	/**
	 * Like getGameIconBitmap but looks only in memory and the common game images folder; it never
	 * copies or downloads, so it can run without network access.
	 */
	public static Bitmap getCachedGameIconBitmap(Context context, final String iconUrl, final String appId) {
		Bitmap icon = null;
		try {
			final BitmapCache memoryCache = BrivoViaClientApplication.getInstance().getMemoryCache();
			String key = "gameIcon" + appId;
			Logger.verbose("key: " + key);
			final BitmapDrawable iconDrawable = memoryCache.get(key);
			Logger.verbose("iconDrawable: " + iconDrawable);
			if (iconDrawable != null && !iconDrawable.getBitmap().isRecycled()) {
				icon = iconDrawable.getBitmap();
			} else if (!TextUtils.isEmpty(iconUrl)) {
				int mIconWidthAndHeight = context.getResources().getDimensionPixelSize(R.dimen.game_icon_width_height);
				Logger.verbose("mIconWidthAndHeight: " + mIconWidthAndHeight);
				URI uric = URI.create(iconUrl);
				String iconUrlPath = uric.getPath();
				// A path without '/' makes substring(-1) throw; the catch below turns that into
				// the default icon.
				String imageFileName = iconUrlPath.substring(iconUrlPath.lastIndexOf('/'));
				String destPath = getCommonGameImagesDir(context) + imageFileName;
				Logger.verbose("destPath: " + destPath);

				if (NativeUtil.fileExists(destPath)) {
					icon = BitmapUtils.decodeSampledBitmap(destPath, mIconWidthAndHeight, mIconWidthAndHeight);
				}
				if (icon != null) {
					Logger.verbose("addToMemoryCache");
					memoryCache.put(key, new RecyclingBitmapDrawable(context.getResources(), icon));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (icon == null) {
			// fall back to the default icon
			icon = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.default_icon_9u)).getBitmap();
		}
		return icon;

	}

	public static JSONObject getPushNotificationIds(boolean isNetwork) {
		JSONObject ids;
		try {
			// Two separate JSON objects are kept, one for network and one for normal
			// notifications; a missing or malformed entry gives an empty object.
			String idsString = isNetwork ? BrivoViaClientApplication.getInstance().getPrefs()
					.getString("notifications_push_network_ids", "{}") : BrivoViaClientApplication
					.getInstance().getPrefs().getString("notifications_push_normal_ids", "{}");
			ids = new JSONObject(idsString);
		} catch (JSONException e1) {
			e1.printStackTrace();
			ids = new JSONObject();
		}
		return ids;
	}

	public static void addPushNotificationIds(List<Integer> notificationIds, boolean isNetwork) {
		try {
			String prefKey = isNetwork ? "notifications_push_network_ids" : "notifications_push_normal_ids";
			String idsString = BrivoViaClientApplication.getInstance().getPrefs().getString(prefKey, "{}");
			JSONObject ids = new JSONObject(idsString);
			Iterator<Integer> iterator = notificationIds.iterator();
			while (iterator.hasNext()) {
				// Maps each id, as a string, to the time it was added in milliseconds; adding an
				// id twice only refreshes its time.
				ids.put(iterator.next() + "", System.currentTimeMillis());
			}
			// If the stored JSON cannot be parsed, the exception skips this commit and the
			// preference keeps its old value.
			BrivoViaClientApplication.getInstance().getPrefs().edit().putString(prefKey, ids.toString()).commit();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	public static void removePushNotificationId(int notificationId, boolean isNetwork) {
		try {
			String prefKey = isNetwork ? "notifications_push_network_ids" : "notifications_push_normal_ids";
			String idsString = BrivoViaClientApplication.getInstance().getPrefs().getString(prefKey, "{}");
			JSONObject ids = new JSONObject(idsString);
			// Removing an id that is not present changes nothing, but the same JSON is still
			// written back.
			ids.remove(notificationId + "");
			BrivoViaClientApplication.getInstance().getPrefs().edit().putString(prefKey, ids.toString()).commit();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
}
