/*
 * Keeps the list of installed packages that the local package database marks as games, and keeps
 * their server-assigned game ids and names as JSON in SharedPreferences under pref_game_id_info.
 * Construction starts loading the filtered-package asset. startSync then runs SyncThread, whose
 * loop calls syncPackageList: it asks the server which candidate packages are games, saves them,
 * rescans, and calls syncGameIds to fetch ids for stale or missing entries. Reads and writes of
 * the stored id JSON, and the network calls that depend on ids, are serialized by gameIdLock.
 * Results reach the rest of the app as event bus posts, and changed app and game lists go to the
 * stats reporter.
 */
package cn.brivovia.gamemanager.install;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.cache.PackageSizeQuery;
import cn.brivovia.gamemanager.database.PkgDao;
import cn.brivovia.gamemanager.model.InstalledPackage;
import cn.brivovia.gamemanager.event.MessagePump;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.event.Pair;
import cn.brivovia.gamemanager.log.Logger;
import cn.brivovia.gamemanager.network.ApiClient;
import cn.brivovia.gamemanager.stats.StatUploader;
import cn.brivovia.gamemanager.util.AppEnvironmentUtil;
import cn.brivovia.gamemanager.util.ThreadUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameInfoManager {
    /**
     * Loop flag read by SyncThread on each pass; startSync sets it and stopSync clears it.
     */
    boolean running;
    /**
     * Set once a server package check has saved a non-empty list and run syncGameIds; after that,
     * syncPackageList no longer makes its fallback syncGameIds call.
     */
    private boolean serverSynced;
    private Thread syncThread;
    /**
     * In-memory copy of pref_game_info, filled lazily by getGameInfo and replaced by
     * GameInfoUpdateTask after a successful fetch.
     */
    JSONObject gameInfoCache;
    /**
     * Holds the same InstalledPackage objects as installedGamesByPackage. scanInstalledGames
     * replaces both together, and the add and remove methods update both.
     */
    List installedGames = new ArrayList();
    private Map installedGamesByPackage = new HashMap();
    /**
     * Guards the read-modify-write of pref_game_id_info and the network round trips in
     * syncGameIds, uploadGameIds and GameInfoUpdateTask. It is package-private so the task classes
     * can take it.
     */
    final ReentrantLock gameIdLock = new ReentrantLock();
    /**
     * Time of the last uploadGameIds pass that ran, in milliseconds. 0 means no pass since
     * construction or since stopSync, which lets the next upload run.
     */
    private long lastGameIdUpload = 0;

    BrivoViaClientApplication app;
    SharedPreferences prefs;
    MessagePump eventBus;
    private StatUploader appListReporter;
    /**
     * Filled in the background by FilteredAppsLoader, so until that load finishes the set may hold
     * only part of the asset.
     */
    Set filteredPackages = new HashSet();
    boolean needRefresh;
    boolean needReload;


    /**
     * Pulls shared services from the application singleton, then starts the filtered-package load
     * in the background and returns without waiting for it.
     */
    public GameInfoManager() {
        app = BrivoViaClientApplication.getInstance();
        prefs = app.getSharedPreferences("BrivoViaClient", Context.MODE_PRIVATE);
        eventBus = app.getEventDispatcher();
        appListReporter = app.getStatsReporter();

        startLoading();
    }

    /**
     * Builds fresh collections from the platform's installed packages, keeping those that pass
     * isCandidate and are recorded in the package database, and starts an asynchronous size query
     * for each one kept. The live collections are swapped in only when at least one game is found,
     * so an empty scan leaves the previous list in place.
     */
    public void scanInstalledGames() {
        List newInstalledGames = new ArrayList();
        Map newInstalledGamesByPackage = new HashMap();
        PkgDao pkgDao = app.openPkgsDb(true);
        List<PackageInfo> packages;
        InstalledPackage installedPackage;

        packages = app.getPackageManager().getInstalledPackages(0);

        for (PackageInfo info: packages) {
            if (isCandidate(info) && pkgDao.isPkgExists(info.packageName)) {
                installedPackage = new InstalledPackage(info);
                newInstalledGames.add(installedPackage);
                newInstalledGamesByPackage.put(info.packageName, installedPackage);
                fetchPackageStats(installedPackage);
            }
        }

        if (newInstalledGames.size() > 0) {
            installedGames = newInstalledGames;
            installedGamesByPackage = newInstalledGamesByPackage;
            eventBus.post(MessageType.INSTALLED_GAMES_LOADED, installedGames, 3);
        }

        // Runs even when the scan found nothing; in that case it applies to the previous list. The
        // full package list, not only games, is then reported.
        applyCachedGameIds();
        reportAppList(packages);
    }

    /**
     * Rejects system apps, packages in the filtered asset set, several vendor namespace prefixes,
     * and anything starting with this app's own package name. Example: a non-system package
     * com.android.foo is rejected by the prefix check even if the database lists it.
     */
    private boolean isCandidate(PackageInfo packageInfo) {
        String packageName = packageInfo.packageName;
        return (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM
                && !filteredPackages.contains(packageName)
                && !packageName.startsWith("com.google")
                && !packageName.startsWith("com.android")
                && !packageName.startsWith("com.miui")
                && !packageName.startsWith("com.samsung")
                && !packageName.startsWith("com.htc")
                && !packageName.startsWith(app.getPackageName());
    }

    /**
     * The callback stores the computed PackageStats on the package object whenever it arrives, so
     * stats may still be unset right after a scan returns.
     */
    private void fetchPackageStats(InstalledPackage installedPackage) {
        GameStatsCallback callback = new GameStatsCallback(this, installedPackage);
        PackageSizeQuery.queryQuietly(app, installedPackage.packageInfo.packageName, callback);
    }

    /**
     * Copies game_id and game_name from the stored JSON onto the current installed games; packages
     * without an entry are left untouched. An exception is swallowed and stops the loop, keeping
     * any entries already applied.
     */
    private void applyCachedGameIds() {
        try {
            JSONObject gamePropertiesJsonCollection = new JSONObject(prefs.getString("pref_game_id_info","{}"));

            if (gamePropertiesJsonCollection.length() > 0) {
                List gameInfos = getInstalledGames();
                for (Iterator iterator = gameInfos.iterator(); iterator.hasNext(); ) {
                    InstalledPackage gameInfo = (InstalledPackage) iterator.next();

                    if (gamePropertiesJsonCollection.has(gameInfo.packageInfo.packageName)) {
                        applyGameIdInfo(gamePropertiesJsonCollection, gameInfo);
                    }
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Callers check has() for the package first. getJSONObject still throws JSONException if the
     * entry is not an object. game_id is stored in rank, and only the keys that are present
     * overwrite the package's values.
     */
    private void applyGameIdInfo(JSONObject gamePropertiesJsonCollection, InstalledPackage installedPackage)
            throws JSONException {
        JSONObject  gamePropertiesJson = gamePropertiesJsonCollection.getJSONObject(installedPackage.packageInfo.packageName);

        if (gamePropertiesJson.has("game_id")) {
            installedPackage.rank = gamePropertiesJson.getInt("game_id");
        }

        if (gamePropertiesJson.has("game_name")) {
            installedPackage.label = gamePropertiesJson.getString("game_name");
        }
    }

    private void startLoading() {
        ThreadUtil.runInBackground(new FilteredAppsLoader(this));
    }

    /**
     * Re-checks the candidate list with the server only once the stored effective time has passed
     * since the last update. Both stored values default to 0, so the first call always checks.
     * Example: with a last update at 1,000,000 ms and an effective time of 600,000 ms, no check
     * happens until now reaches 1,600,000 ms.
     */
    public void syncPackageList() {
        long nowTime = System.currentTimeMillis();
        long lastSyncTime = prefs.getLong("pref_pkginfo_last_update_time", 0);
        long timeInterval = prefs.getLong("pref_key_pkgs_database_effective_time", 0);
        JSONObject jsonCheckedPkgs;

        if (nowTime - lastSyncTime >= timeInterval ) {
            // check if package is game pkg name.
            JSONArray jsonPkgs = new JSONArray();
            for (PackageInfo packageInfo : app.getPackageManager().getInstalledPackages(0)) {
                if (isCandidate(packageInfo)) {
                    jsonPkgs.put(packageInfo.packageName);
                }
            }

            // No request is made when no installed package passes isCandidate.
            if (jsonPkgs.length() > 0) {
                jsonCheckedPkgs = ApiClient.checkAppIsGame(jsonPkgs, app);

                if (jsonCheckedPkgs != null) {
                    try {

                        if (jsonCheckedPkgs.has("pkg_names")) {
                            // The reply names the packages that are games, and this array replaces
                            // the request array.
                            jsonPkgs = jsonCheckedPkgs.getJSONArray("pkg_names");

                            if (jsonPkgs.length() > 0) {
                                // The list is saved to the package database before rescanning,
                                // because scanInstalledGames keeps only packages the database
                                // knows.
                                PkgDao pkgDao = app.openPkgsDb(true);
                                pkgDao.savePkgs(jsonPkgs);

                                // trigger scanInstalledGames update
                                scanInstalledGames();
                                serverSynced = true;

                                // Ids are synced against the freshly scanned list.
                                syncGameIds();
                            }
                        }

                        // The timestamps are stored only when the reply includes effective_time. A
                        // reply without it leaves the old values, so the next pass checks again.
                        if (jsonCheckedPkgs.has("effective_time")) {
                            prefs.edit()
                                    .putLong("pref_key_pkgs_database_effective_time", jsonCheckedPkgs.getLong("effective_time"))
                                    .putLong("pref_pkginfo_last_update_time", nowTime)
                                    .commit();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Until a server check has produced games, ids are synced on every call, using whatever
        // installed list exists.
        if (!serverSynced) {
            syncGameIds();
        }
    }

    /**
     * Builds label_package_versionCode entries separated by '|' after the applist` prefix, then
     * turns the final '|' into '`' and appends another '`'. Example: one app gives
     * applist`Label_pkg_12``, and no apps give applist followed by three backticks. A package
     * whose label lookup throws contributes nothing.
     */
    private void reportAppList(List packages) {
        PackageManager pm = app.getPackageManager();
        StringBuilder applist = new StringBuilder("applist`");
        for (PackageInfo info: (List<PackageInfo>) packages) {
            try {
                applist.append(pm.getApplicationLabel(info.applicationInfo))
                        .append('_').append(info.packageName)
                        .append('_').append(info.versionCode)
                        .append('|');
            } catch (Exception e) {

            }
        }

        if (applist.lastIndexOf("|") != -1) {
            applist.setCharAt(applist.length() - 1, '`');
            applist.append('`');
        } else {
            applist.append("``");
        }

        String str = applist.toString();
        String earlierList = prefs.getString("pref_applist", null);
        // Storing and reporting only when the hash differs, or nothing is stored yet, keeps an
        // unchanged app list from being re-sent on every scan.
        if (earlierList == null || earlierList.hashCode() != str.hashCode()) {
            // remember the list in preferences
            prefs.edit().putString("pref_applist", str).commit();
            // report the changed list
            appListReporter.addStat(str);
        }

    }

    /**
     * While holding gameIdLock, picks which installed games need ids, requests them, merges or
     * replaces the stored collection, applies the results to the InstalledPackage objects and
     * saves. It returns early without saving when there is nothing to request or the reply is null
     * or empty. The finally block runs on those early returns and on exceptions too, so it always
     * releases the lock and sends the push-start broadcast.
     */
    private void syncGameIds() {
        try {
            gameIdLock.lock();

            long nowTime = System.currentTimeMillis();
            JSONObject gamePropertiesJsonCollection = new JSONObject(prefs.getString("pref_game_id_info","{}"));

            JSONObject requestPackagesJsonCollection = new JSONObject();
            // The returned type is 0 for a full refresh, 1 for unknown packages plus entries whose
            // game_id is -1, and 2 for missing entries only.
            int requestType = collectStaleCandidates(gamePropertiesJsonCollection, requestPackagesJsonCollection,
                    "absent_gids_last_update_time", "existing_gids_last_update_time", nowTime);

            Logger.verbose(">>>> Candidates: " + requestPackagesJsonCollection.toString());

            JSONObject remoteGamePropertiesJsonCollection;
            if (requestPackagesJsonCollection.length() > 0) {
                // ask the server for the game ids of the candidate packages
                remoteGamePropertiesJsonCollection = ApiClient.getGameIdForPackage(app, requestPackagesJsonCollection);

                if (remoteGamePropertiesJsonCollection != null && remoteGamePropertiesJsonCollection.length() > 0) {
                    if (requestType == 0) {
                        // full refresh: the response replaces the local cache
                        gamePropertiesJsonCollection = remoteGamePropertiesJsonCollection;

                        // Both timestamps are reset, so the next full refresh waits for
                        // max_effective_time again.
                        gamePropertiesJsonCollection.put("absent_gids_last_update_time", System.currentTimeMillis());
                        gamePropertiesJsonCollection.put("existing_gids_last_update_time", System.currentTimeMillis());
                    } else {
                        // merge response with local cache
                        Iterator iterator = remoteGamePropertiesJsonCollection.keys();
                        String gamePackageName;
                        while (iterator.hasNext()) {
                            gamePackageName = (String) iterator.next();
                            gamePropertiesJsonCollection.put(gamePackageName, remoteGamePropertiesJsonCollection.get(gamePackageName));
                        }

                        // Type 1 resets only the absence timestamp. Type 2 changes neither
                        // timestamp, so later calls still measure from the old times.
                        if (requestType == 1) {
                            gamePropertiesJsonCollection.put("absent_gids_last_update_time", System.currentTimeMillis());
                        }
                    }
                } else {
                    return;
                }


            } else {
                // nothing to request
                return;
            }

            StringBuilder gilist = new StringBuilder("gamelist`");

            // Each game with a stored entry gets its id and name applied. Ids other than -1 are
            // added to the game list string and announced one by one.
            for (InstalledPackage installedPackage : (List<InstalledPackage>) getInstalledGames()) {
                String packName = installedPackage.packageInfo.packageName;

                // PackageNames are already filtered when scanInstalledGames
                if (gamePropertiesJsonCollection.has(packName)) {
                    applyGameIdInfo(gamePropertiesJsonCollection, installedPackage);
                    if (installedPackage.rank != -1) {
                        gilist.append(installedPackage.rank).append('_');
                        // Game ids for packages are available now.
                        eventBus.post(MessageType.GAME_ID_FOR_INSTALLED_GAMES_LOADED, new Pair(installedPackage.rank, packName), 2);
                    }
                }
            }
            // Saved only after a usable reply, so a failed request leaves the stored collection
            // and its timestamps unchanged.
            prefs.edit().putString("pref_game_id_info", gamePropertiesJsonCollection.toString()).commit();

            eventBus.post(MessageType.GAMES_INFO_FOR_INSTALLED_GAMES_LOADED, getInstalledGames(), 3);

            saveGameList(gilist);

            Logger.verbose(">>>> gamePropertiesJsonCollection: " + gamePropertiesJsonCollection.toString());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            gameIdLock.unlock();
            sendPushStartBroadcast();
        }
    }

    /**
     * Uses the same framing as the app list: ids joined by '_', with the trailing '_' turned into
     * '`' and another '`' appended. Example: ids 7 and 9 give gamelist`7_9``. The string is stored
     * and reported only when it changes.
     */
    private void saveGameList(StringBuilder gilist) {
        if (gilist.lastIndexOf("_") != -1) {
            gilist.setCharAt(gilist.length() - 1, '`');
            gilist.append('`');
        } else {
            gilist.append("``");
        }

        String str = gilist.toString();
        String earlierList = prefs.getString("pref_gamelist", null);
        if (earlierList == null || earlierList.hashCode() != str.hashCode()) {
            // remember the list in preferences
            prefs.edit().putString("pref_gamelist", str).commit();
            // report the changed list
            appListReporter.addStat(str);
        }
    }

    /**
     * Records the current time under pre_key_client_start_up_last_time, then sends a broadcast
     * with the push-start action. It runs at the end of every syncGameIds call.
     */
    private void sendPushStartBroadcast() {
        SharedPreferences sp = app.getSharedPreferences("BrivoViaClient", Context.MODE_PRIVATE);
        sp.edit().putLong("pre_key_client_start_up_last_time", new Date().getTime()).commit();

        Intent intent = new Intent();
        intent.setAction("cn.brivovia.gamemanager.notifications.push.start.service");
        app.sendBroadcast(intent);
    }

    /**
     * Fills the request object with a file_size and ch entry for each installed game that needs an
     * id, and returns the chosen type. A full request happens when the existing-ids timestamp is
     * missing or older than max_effective_time. Otherwise type 1 applies when the absence
     * timestamp is missing or older than min_effective_time, and type 2 in all other cases.
     * Example: with max_effective_time 86,400,000 and an existing-ids stamp 90,000,000 ms old,
     * every installed game is requested.
     */
    private int collectStaleCandidates(final JSONObject gamePropertiesJsonCollection,
                                       final JSONObject requestPackagesJsonCollection,
                                       final String absenceRecordKey,
                                       final String validRecordKey,
                                       long nowTime) throws JSONException {
        int requestType;
        // A reply without max_effective_time or min_effective_time counts as an interval of 0.
        if (!gamePropertiesJsonCollection.has(validRecordKey)
                || (nowTime - gamePropertiesJsonCollection.getLong(validRecordKey)) >= gamePropertiesJsonCollection.optLong("max_effective_time") ) {
            // request all installed games
            requestType = 0;
            for (InstalledPackage gameInfo : (List<InstalledPackage>) getInstalledGames()) {
                requestPackagesJsonCollection.put(gameInfo.packageInfo.packageName, buildGameJson(gameInfo));
            }
        } else if (!gamePropertiesJsonCollection.has(absenceRecordKey)
                || ((nowTime - gamePropertiesJsonCollection.getLong(absenceRecordKey)) >= gamePropertiesJsonCollection.optLong("min_effective_time"))) {
            // request games that are unknown or have no game id
            requestType = 1;
            for (InstalledPackage gameInfo : (List<InstalledPackage>) getInstalledGames()) {
                // Type 1 also asks again for packages whose stored game_id is -1.
                if (!gamePropertiesJsonCollection.has(gameInfo.packageInfo.packageName)) {
                    requestPackagesJsonCollection.put(gameInfo.packageInfo.packageName, buildGameJson(gameInfo));
                } else if (gamePropertiesJsonCollection.getJSONObject(gameInfo.packageInfo.packageName).has("game_id")
                        && gamePropertiesJsonCollection.getJSONObject(gameInfo.packageInfo.packageName).getInt("game_id") == -1) {
                    requestPackagesJsonCollection.put(gameInfo.packageInfo.packageName, buildGameJson(gameInfo));
                }
            }
        } else {
            // request only games missing from the cache
            requestType = 2;
            for (InstalledPackage installedPackage : (List<InstalledPackage>) getInstalledGames()) {
                if (!gamePropertiesJsonCollection.has(installedPackage.packageInfo.packageName)) {
                    requestPackagesJsonCollection.put(installedPackage.packageInfo.packageName, buildGameJson(installedPackage));
                }
            }
        }
        return requestType;
    }

    /**
     * Saves the id and name at once when the lock is free. Otherwise a background GameIdSaveTask
     * waits for the lock, so the caller does not block. The in-memory InstalledPackage is not
     * changed here.
     */
    public void updateGameId(String packageName, int gameId, String gameName) {
        try {
            JSONObject gameIdInfo = new JSONObject();
            gameIdInfo.put("game_id", gameId);
            gameIdInfo.put("game_name", gameName);

            if (gameIdLock.tryLock()) {
                try {
                    saveGameIdInfo(packageName, gameIdInfo);
                } finally {
                    gameIdLock.unlock();
                }
            } else {
                ThreadUtil.runInBackground(new GameIdSaveTask(this, packageName, gameIdInfo));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Read-modify-write of the whole stored collection. Both callers hold gameIdLock, so
     * concurrent writers do not overwrite each other's entries. An existing entry for the package
     * is replaced in full.
     */
    void saveGameIdInfo(String packageName, JSONObject gameIdInfo)
            throws JSONException {
        JSONObject jsonCollection = new JSONObject(prefs.getString("pref_game_id_info","{}"));
        jsonCollection.put(packageName, gameIdInfo);

        prefs.edit().putString("pref_game_id_info", jsonCollection.toString()).commit();
    }

    /**
     * Request entry for one package: the APK file's size in bytes and the value returned by
     * readChannelFromApk.
     */
    private JSONObject buildGameJson(InstalledPackage gameInfo) throws JSONException {
        JSONObject gameJson = new JSONObject();

        File apk = new File(gameInfo.packageInfo.applicationInfo.sourceDir);
        String channel = AppEnvironmentUtil.readChannelFromApk(apk);

        gameJson.put("file_size", apk.length());
        gameJson.put("ch", channel);
        return gameJson;
    }

    /**
     * Starts a background fetch only after an id collection has been stored, and only when forced
     * or more than 7,200,000 ms (two hours) have passed since the last successful fetch.
     */
    public void requestGameInfoUpdate(boolean force) {
        long gameInfoLastUpdateTime = prefs.getLong("pref_game_info_last_update_time", 0);
        if (prefs.contains("pref_game_id_info") &&
                (force || (System.currentTimeMillis() - gameInfoLastUpdateTime) > 7200000L)) {
            ThreadUtil.runInBackground(new GameInfoUpdateTask(this));
        }
    }

    /**
     * Reloads from pref_game_info when the in-memory object is null or empty. With nothing stored
     * it becomes an empty object. If the stored text fails to parse, the field keeps its previous
     * value, which can be null.
     */
    public JSONObject getGameInfo() {
        if (gameInfoCache == null || gameInfoCache.length() < 1) {
            String resultStr = prefs.getString("pref_game_info", null);
            if (resultStr != null) {
                try {
                    gameInfoCache = new JSONObject(resultStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                gameInfoCache = new JSONObject();
            }
        }

        return gameInfoCache;
    }

    public List getInstalledGames() {
        return installedGames;
    }

    public Map getInstalledGamesByPackage() {
        return installedGamesByPackage;
    }

    public InstalledPackage getInstalledGame(String packageName) {
        return (InstalledPackage) installedGamesByPackage.get(packageName);
    }

    /**
     * The list is changed only when the map held the package. The removed object or null is
     * returned.
     */
    public InstalledPackage removeInstalledGame(String packageName) {
        InstalledPackage removed = (InstalledPackage) installedGamesByPackage.remove(packageName);

        if (removed != null) {
            installedGames.remove(removed);
        }

        return removed;
    }

    /**
     * True for a package already in the installed map, or one the package database knows that
     * isn't this app, as long as it is not in the filtered set. No system-flag or prefix checks
     * apply, and a null database leaves only the map check.
     */
    public boolean isGameCandidate(String packageName) {
        PkgDao pkgDao = app.openPkgsDb(false);
        return (installedGamesByPackage.containsKey(packageName)
                || (pkgDao != null && pkgDao.isPkgExists(packageName) && !app.getPackageName().equals(packageName)))
                && !filteredPackages.contains(packageName);
    }

    /**
     * The list removal uses InstalledPackage's equals, and the map entry is overwritten. The new
     * object is appended to the end of the list.
     */
    public void addInstalledGame(InstalledPackage newInstalledGame) {
        if (installedGamesByPackage.containsKey(newInstalledGame.packageInfo.packageName)) {
            installedGames.remove(newInstalledGame);
        }

        installedGames.add(newInstalledGame);
        installedGamesByPackage.put(newInstalledGame.packageInfo.packageName, newInstalledGame);
    }

    /**
     * While holding gameIdLock, sends pkg_name, version_code, game_id and the readChannelFromApk
     * value for each installed game whose id isn't -1. This happens at most once per 1,800,000 ms
     * (30 minutes) unless forced or no upload has run yet. The timestamp is set even when the
     * array or reply is empty, but not after an exception.
     */
    public void uploadGameIds(boolean forceSync) {
        try {
            gameIdLock.lock();

            long nowTime = System.currentTimeMillis();
            if (prefs.contains("pref_game_id_info")
                    && (lastGameIdUpload == 0
                    || (nowTime - lastGameIdUpload) >= 1800000L
                    || forceSync)) {

                JSONArray array = new JSONArray();
                JSONObject pkgInfo;
                InstalledPackage installedPackage;

                for (int i = 0; i < installedGames.size(); i++ ) {
                    installedPackage = (InstalledPackage) installedGames.get(i);

                    if (installedPackage.rank != -1) {
                        pkgInfo = new JSONObject();
                        pkgInfo.put("pkg_name", installedPackage.packageInfo.packageName);
                        pkgInfo.put("version_code", installedPackage.packageInfo.versionCode);
                        pkgInfo.put("game_id", installedPackage.rank);
                        pkgInfo.put("ch", AppEnvironmentUtil.readChannelFromApk(new File(installedPackage.packageInfo.applicationInfo.sourceDir)));
                        array.put(pkgInfo);
                    }
                }

                if (array.length() > 0) {
                    JSONObject jsonUpgradable = ApiClient.getUpgradableApps(array, true, app);

                    if (jsonUpgradable != null && jsonUpgradable.length() > 0) {
                        notifyUpgradableCount(jsonUpgradable);
                    }
                }

                lastGameIdUpload = nowTime;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            gameIdLock.unlock();
        }
    }

    /**
     * Replays the stored upgradable-apps JSON through notifyUpgradableCount. An empty or
     * unparsable string throws JSONException, and nothing is posted.
     */
    public void loadUpgradableApps() {
        SharedPreferences prefs = app.getSharedPreferences("BrivoViaClient", Context.MODE_PRIVATE);
        String upgradableAppsInfo = prefs.getString("pref_upgradable_apps", "");

        try {
            JSONObject jsonUpgradable = new JSONObject(upgradableAppsInfo);
            notifyUpgradableCount(jsonUpgradable);
        } catch (JSONException e) {
            // nothing to do.
        }
    }

    /**
     * Posts HAS_UPGRADE_APP_LIST before the count. Ignored packages are matched by key, so ignored
     * names that are absent from the reply don't lower the count.
     */
    private void notifyUpgradableCount(JSONObject jsonUpgradable) {
        eventBus.post(MessageType.HAS_UPGRADE_APP_LIST, null, 3);

        List pkgs = app.getDatabaseManager().getIgnoreUpgrades();
        // The count is the number of upgradable entries minus those the user ignores.
        // Example: 5 entries, 2 ignored, count 3.
        int upgdCount = jsonUpgradable.length();

        if (pkgs != null && pkgs.size() > 0) {
            for (int i = (pkgs.size() - 1); i >=0 ; i--) {
                if (jsonUpgradable.has((String) pkgs.get(i))) {
                    upgdCount--;
                }
            }
        }

        eventBus.post(MessageType.UPDATE_UPGRADE_APP_COUNT, upgdCount, 3);

    }

    /**
     * A call made while already running does nothing, so only one SyncThread is started per
     * running period.
     */
    public void startSync() {
        if (!running) {
            running = true;
            syncThread = new SyncThread(this);
            syncThread.start();
        }
    }

    /**
     * Clearing lastGameIdUpload lets the next uploadGameIds run without waiting out the 30-minute
     * gap. The interrupt ends the thread's sleep, so its loop sees running is false and exits.
     */
    public void stopSync() {
        lastGameIdUpload = 0;
        if (running) {
            running = false;

            if (syncThread != null) {
                syncThread.interrupt();
                syncThread = null;
            }
        }
    }

    /**
     * Flags that an installed package's APK was auto-deleted: states and lists are due a refresh.
     * They are only recorded here; nothing reads them yet.
     */
    public void setNeedRefresh(boolean needRefresh) {
        this.needRefresh = needRefresh;
    }

    public void setNeedReload(boolean needReload) {
        this.needReload = needReload;
    }

    /**
     * Linear scan by the id held in rank; an argument of -1 matches any game without an id.
     */
    public boolean hasGameId(int gameId) {
        for (InstalledPackage installedPackage : (List<InstalledPackage>)installedGames) {
            if (installedPackage.rank == gameId) {
                return true;
            }
        }

        return false;
    }

}
