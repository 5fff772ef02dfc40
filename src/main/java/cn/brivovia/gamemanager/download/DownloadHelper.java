/*
 * Turns download requests held as JSON into DownloadTask records and starts them. Each request
 * passes through a size-based network prompt and a storage check. Its fields are parsed into a
 * task, and the task's file paths are kept inside the app's download directory. The task is then
 * saved to the database manager, announced on the event dispatcher, and handed to DownloadService.
 * Requests carrying a "jsonObj" use the game field names; others use the flat task names. A game
 * may also bring one data packet, which is downloaded as its own task that takes its package name
 * and version code from the game. For new game tasks, icons are copied from the web image cache
 * when possible; otherwise they are downloaded through IconDownloadListener.
 */
package cn.brivovia.gamemanager.download;

import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;

import cn.brivovia.game1.browser.BrowserTab;
import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.bridge.JsBridgeCalls;
import cn.brivovia.gamemanager.model.DownloadTask;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.service.DownloadService;
import cn.brivovia.gamemanager.util.AppEnvironmentUtil;
import cn.brivovia.gamemanager.util.FileUtil;
import cn.brivovia.gamemanager.util.NativeUtil;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadHelper {

    /**
     * Matches "/sdcard" with any number of "/mnt" prefixes, ignoring case. For example,
     * "/mnt/sdcard/Android/obb/x" and "/SDCARD/x" both have that part replaced by the real
     * external storage path.
     */
    private final static Pattern SDCARD_PATTERN = Pattern.compile("(?:/mnt)*/sdcard", Pattern.CASE_INSENSITIVE);

    /**
     * 添加一个下载任务
     *
     */
    public static void startDownload(final JSONObject jsonObject) {
        // Same flow as the WebView variant, but with no view, so no JavaScript callback is ever
        // sent.
        startDownloadWithView(null, jsonObject);
    }

    /**
     * 添加多个同时下载的任务.
     *
     * @param downloadList 下载列表
     * @param callback     下载任务回调
     */
    public static void startDownloads(final List downloadList, final DownloadCallback callback) {
        final BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
        // One shared callback covers the whole list and is passed to every promptDownload call
        // below.
        DownloadListCallback promptDownloadCallback = new DownloadListCallback(downloadList, callback);
        for (final Object obj : downloadList) {
            final JSONObject json = (JSONObject) obj;
            long apkSize = 0;
            try {
                // The size comes from "size" if present, otherwise from jsonObj.fileSize. If
                // neither key exists the exception is printed and the prompt sees a size of 0.
                apkSize = json.has("size") ? json.getLong("size") : json.getJSONObject("jsonObj").getLong("fileSize");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Checked once per item. Only items for which promptDownload returns true start now
            // and are reported to onTaskParsed.
            final boolean netConditionSafe = app.promptDownload(apkSize, promptDownloadCallback);
            if (netConditionSafe) { // 网络状况允许下载
                startDownloadTask(null, json); // view用于后续执行回调函数
                // Called even when startDownloadTask creates no task, for example when storage is
                // short.
                callback.onTaskParsed(json);
            }
        }
    }

    /**
     * 添加一个下载任务，并将相应的回调函数传给webView
     *
     */
    public static void startDownloadWithView(final WebView view, final JSONObject jsonObject) {
        final BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
        long apkSize = 0;
        try {
            // The size lookup uses the same fallback as in startDownloads, with 0 used when it
            // fails.
            apkSize = jsonObject.has("size") ? jsonObject.getLong("size") : jsonObject.getJSONObject("jsonObj").getLong("fileSize");
        } catch (Exception e) {
            e.printStackTrace();
        }
        DownloadViewCallback promptDownloadCallback = new DownloadViewCallback(view, jsonObject);
        // The download starts here only when the prompt allows it right away; the callback object
        // receives the view and JSON for any later handling.
        final boolean netConditionSafe = app.promptDownload(apkSize, promptDownloadCallback);
        if (netConditionSafe) { // 网络状况允许下载
            startDownloadTask(view, jsonObject); // view用于后续执行回调函数
        }

    }

    /**
     * Decides which JSON layout the record uses, checks storage, creates the main task, and then
     * creates any data-packet task. Any exception, including a missing required key, ends the
     * whole request with a failure toast.
     */
    static void startDownloadTask(final WebView view, final JSONObject record) {
        try {
            boolean containDatapkg = false;
            JSONObject datapkgJson = null;

            // The presence of "jsonObj" selects the game-JSON layout; otherwise the record itself
            // is read with the task field names.
            Boolean fromH5 = record.has("jsonObj");
            if (fromH5) {
                final JSONObject gameJson = record.getJSONObject("jsonObj");
                if (gameJson.has("dataPkgsField")) {
                    final JSONArray datapkgsArray = gameJson.getJSONArray("dataPkgsField");
                    if (datapkgsArray != null && datapkgsArray.length() > 0) {
                        // Only the first entry of dataPkgsField is used; any further packets in
                        // the array are ignored.
                        datapkgJson = datapkgsArray.getJSONObject(0);
                        // 对数据包和应用一起检查剩余空间. 这里只要主应用的fileSize和数据包的fileSize一起符合空间要求就可以下载了。细节等解析完数据包之后再判断.
                        if (!checkStorage(datapkgJson.getLong("fileSize") + gameJson.getLong("fileSize"), gameJson.getString("gameName"))) {
                            // On failure checkStorage has already shown a toast, so nothing is
                            // downloaded and no callback is sent.
                            return;
                        }
                        containDatapkg = true;
                    }
                }
            }

            DownloadTask task = null;
            if (fromH5) {
                task = parseGameJson(record.getJSONObject("jsonObj"));
            } else {
                task = parseTaskJson(record);
            }

            if (task != null) {
                // The JavaScript callback fires only when the main task was created. It needs both
                // a view and a callbackId, and it relies on the view being a BrowserTab.
                if (view != null && record.has("callbackId")) {
                    final BrowserTab tab = (BrowserTab) view;
                    JsBridgeCalls.sendCallback(tab, record.getString("callbackId"));
                }

                // The packet is parsed only after the main task exists, because it takes
                // packageName and versionCode from that task. A main task returning null skips the
                // packet too.
                if (containDatapkg) { // 数据包中的packageName和versionCode信息在parseGameJson主应用的信息一致
                    datapkgJson.put("packageName", task.packageName);
                    datapkgJson.put("versionCode", task.versionCode);
                    parseGameJson(datapkgJson);
                }
            }

        } catch (Exception e) {
            final BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
            app.showShortToast("启动下载任务失败.");
            e.printStackTrace();
        }
    }

    /**
     * Reads the flat task layout. gameId, pkgName, versionName, versionCode, appUrl, appIconUrl,
     * gameType and category are required and throw JSONException when absent. sig, size, type,
     * datapkgInstallPath and id fall back to "", 0, 0, "" and 0.
     */
    public static DownloadTask parseTaskJson(final JSONObject record) throws JSONException {
        final int gameId = record.getInt("gameId");
        final String pkgName = record.getString("pkgName");
        final String versionName = record.getString("versionName");
        final int versionCode = record.getInt("versionCode");
        final String downUrl = record.getString("appUrl");
        final String logoPath = record.getString("appIconUrl");
        final String signature = record.has("sig") ? record.getString("sig") : "";
        final long fileSize = record.has("size") ? record.getLong("size") : 0;
        final int gameType = record.getInt("gameType");
        final String category = record.getString("category");
        final int type = record.has("type") ? record.getInt("type") : 0;
        final String installPath = record.has("datapkgInstallPath") ? record.getString("datapkgInstallPath") : "";
        final int id = record.has("id") ? record.getInt("id") : 0;

        // The display name comes from "name" when type is 1 and from "appName" otherwise; the
        // chosen key must exist.
        return createDownloadTask(gameId, pkgName, type == 1? record.getString("name") : record.getString("appName"),
                versionName, versionCode, downUrl, logoPath, signature, fileSize, gameType, category, type, installPath, id);
    }

    /**
     * Reads the game layout, which uses different keys for the same values (packageName, downUrl,
     * logoImagePath, signMD5, fileSize). Defaults for the optional fields are the same as in
     * parseTaskJson.
     */
    public static DownloadTask parseGameJson(final JSONObject gameJson) throws JSONException {
        final int gameId = gameJson.getInt("gameId");
        final String packageName = gameJson.getString("packageName");
        final String versionName = gameJson.getString("versionName");
        final int versionCode = gameJson.getInt("versionCode");
        final String downUrl = gameJson.getString("downUrl");
        final String logoPath = gameJson.getString("logoImagePath");
        final String signMD5 = gameJson.has("signMD5") ? gameJson.getString("signMD5") : "";
        final long fileSize = gameJson.has("fileSize") ? gameJson.getLong("fileSize") : 0;
        final int gameType = gameJson.getInt("gameType");
        final String category = gameJson.getString("category");
        final int type = gameJson.has("type") ? gameJson.getInt("type") : 0;
        final String installPath = gameJson.has("datapkgInstallPath") ? gameJson.getString("datapkgInstallPath") : "";
        final int id = gameJson.has("id") ? gameJson.getInt("id") : 0;

        // Type 1 reads "name"; any other type reads "gameName".
        return createDownloadTask(gameId, packageName, type == 1? gameJson.getString("name") : gameJson.getString("gameName"),
                versionName, versionCode, downUrl, logoPath, signMD5, fileSize, gameType, category, type, installPath, id);
    }

    /**
     * 检查存储卡空间是否足够
     *
     */
    public static boolean checkStorage(final long fileSize, String name) {
        // Returns true only when a card is present and FileUtil reports enough space for fileSize.
        // Otherwise it shows a toast naming the cause and returns false.
        final BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
        boolean notEnoughSpace = false;
        // Notify the situation immediately
        if (!FileUtil.hasSdCard()) {
            app.showShortToast("未找到存储卡,请启用后重试.");
        } else if (!FileUtil.hasEnoughSpace(fileSize)) {
            // Notify the low storage situation immediately
            app.showShortToast("存储卡容量不足," + name + "未能下载");
        } else {
            notEnoughSpace = true;
        }

        return notEnoughSpace;
    }

    /**
     * 创建下载任务并启动下载服务
     *
     * @param gameId       游戏ID
     * @param packageName  包名
     * @param gameName     游戏名
     * @param versionName  版本
     * @param versionCode  版本code
     * @param downUrl      下载url
     * @param logoPath     图标地址
     * @param fileSize     文件大小
     * @param gameType     游戏类型
     * @param category     游戏分类
     * @param type         游戏种类，游戏:0，数据包:1
     * @param installPath  数据包安装路径
     * @param id           游戏或数据包id
     */
    public static DownloadTask createDownloadTask(final int gameId, final String packageName,
                                                  final String gameName, final String versionName,
                                                  final int versionCode, final String downUrl,
                                                  final String logoPath, final String signMD5,
                                                  final long fileSize, final int gameType,
                                                  final String category, final int type,
                                                  final String installPath, final int id) {
        // Each task checks its own size again here, even after the combined game-and-packet check
        // in startDownloadTask.
        if (!checkStorage(fileSize, gameName)) {
            return null;
        }

        final DownloadTask task;
        DownloadTask resultTask = null;
        final BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
        final String downDir = AppEnvironmentUtil.getApksDir(app).toString();
        final String apkPath;
        final String dataPkgPath;
        if (type == 0) { // 应用
            // Example: download directory "/d", package "com.x", versionCode 3 and id 7 give
            // "/d/com.x.3_7.apk". For a game, dataPkgPath is just the given installPath.
            apkPath = FileUtil.obtainStringBuilder().append(downDir).append('/').append(packageName)
                    .append('.').append(versionCode).append('_').append(id).append(".apk").toString();
            dataPkgPath = installPath;
        } else { // 数据包
            apkPath = FileUtil.obtainStringBuilder().append(downDir).append('/').append(packageName)
                    .append('.').append(versionCode).append('_').append(id).append(".zip").toString();
            // Data packets are saved as .zip with the same naming scheme, and need a path to
            // unpack to on external storage.
            final String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            if (installPath != null && installPath.length() > 0) {
                // Any "/sdcard" or "/mnt/sdcard" prefix in the given path is rewritten to the
                // device's actual external storage path. An empty or null path falls back to
                // Android/obb under that storage.
                dataPkgPath = SDCARD_PATTERN.matcher(installPath).replaceAll(sdcardPath);
            } else {
                dataPkgPath = sdcardPath + "/Android/obb";
            }
        }
        // Rejects the task when the built file path does not resolve inside the download
        // directory, for example when the package name contains "../".
        if (!isInsideDir(downDir, apkPath)) {
            return null;
        }

        String iconPath = "";
        if (logoPath != null && logoPath.length() > 0) {
            try {
                final String path = URI.create(logoPath).getPath();
                final String fileName = path.substring(path.lastIndexOf('/'));
                iconPath = FileUtil.obtainStringBuilder().append(AppEnvironmentUtil.getImagesDir(app).toString())
                        .append(fileName).toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // New tasks start at 0 downloaded bytes and status 0.
        task = new DownloadTask(gameId, packageName, gameName, versionName, versionCode, downUrl, apkPath, logoPath,
                iconPath, signMD5, 0L, fileSize, 0, gameType, category, type, dataPkgPath, id);

        boolean saveRet = false;
        // Games and data packets are saved through different database-manager calls. Only games
        // get an icon fetch.
        if (type == 0) { // 应用，游戏
            saveRet = app.getDatabaseManager().addDownload(task); // 保存到db中
            if (saveRet) {
                app.getStatsReporter().addStat("btn_downgame`" + task.gameId + "``");
                cacheIcon(task);
            }
        } else { // 数据包
            saveRet = app.getDatabaseManager().insertPacketTask(task);
            if (saveRet) {
                app.getStatsReporter().addStat("downdatapacket`1`" + task.gameId + "`");
            }
        }
        // The event, the service start and the returned task all depend on the save succeeding, so
        // a failed save returns null and nothing is downloaded.
        if (saveRet) {
            app.getEventDispatcher().post(MessageType.DOWNLOAD_EVENT_NEW_DOWNLOAD_TASK, task, 2);
            final Intent downloadServiceIntent = new Intent(app, DownloadService.class);
            downloadServiceIntent.putExtra("downloadRecord", task);
            app.startService(downloadServiceIntent);
            resultTask = task;
        }
        return resultTask;
    }

    /**
     * Both paths are made canonical first, so ".." segments and symlinks are resolved before the
     * prefix test.
     */
    private static boolean isInsideDir(final String dir, final String path) {
        try {
            final String base = new File(dir).getCanonicalPath();
            final String target = new File(path).getCanonicalPath();
            // A trailing separator is added so that "/d" does not count as containing "/dx/file".
            // Any IOException counts as outside.
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 下载icon放在应用里. 这里的逻辑是先到缓存目录中找, 如果找到了就不用下载了！. 找不到再重新下载
     *
     */
    private static void cacheIcon(final DownloadTask task) {
        // Tries to fill task.iconPath from the web image cache, first under the same file name and
        // then under an alternate name. When neither copy is found, it downloads the icon through
        // a temporary file.
        try {
            final String iconId = task.iconPath;
            final boolean iconExists = NativeUtil.fileExists(iconId);
            final BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
            if (!iconExists) {
                final String cacheDir = AppEnvironmentUtil.getWebImagesDir(app).getAbsolutePath();
                // Keeps the leading slash, so joining it to cacheDir gives a full path.
                final String iconFileName = iconId.substring(iconId.lastIndexOf('/'));
                final String tempFilePath = cacheDir + iconFileName;
                // 检测缓存目录中是否有该文件
                if (NativeUtil.fileExists(tempFilePath)) {
                    FileUtil.copyFile(tempFilePath, iconId);
                    app.getEventDispatcher().post(MessageType.DOWNLOAD_EVENT_ICON_DOWNLOADED, task, 1);
                    return; // 缓存目录找到了，不需要再下载了
                }

                // 再按另一种icon文件名格式查找
                final String altIconFileName = iconFileName.indexOf('-') == -1 ? iconFileName.replace(".", "_.") : iconFileName.replace("_", "");
                final String altIconFilePath = cacheDir + altIconFileName;
                if (NativeUtil.fileExists(altIconFilePath)) {
                    FileUtil.copyFile(altIconFilePath, iconId);
                    app.getEventDispatcher().post(MessageType.DOWNLOAD_EVENT_ICON_DOWNLOADED, task, 1);
                    return;
                }
            }

            final String iconFilePath;
            // The temporary download name uses the gameId when it is positive. Otherwise it uses
            // the package and version name, as in "com.x_1.0.img".
            if (task.gameId > 0) {
                iconFilePath = AppEnvironmentUtil.getImagesDir(app).toString() + "/" + task.gameId + ".img";
            } else {
                iconFilePath = AppEnvironmentUtil.getImagesDir(app).toString() + "/" + task.packageName + "_"
                        + task.versionName + ".img";
            }

            // IconDownloadListener moves this temporary file to task.iconPath when the download
            // completes.
            app.getStatusHolder().downloadFile(task.iconUrl, iconFilePath, new IconDownloadListener(task, iconFilePath));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
