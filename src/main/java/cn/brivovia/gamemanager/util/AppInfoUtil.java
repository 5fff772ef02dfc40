/*
 * Builds a JSON object of installed third-party apps keyed by package name, and also provides this
 * app's own version code and version name. Each entry holds the app's version code, the channel
 * read from its APK and a game id taken from the stored game-info preference. Entries are built
 * only when stored game info is non-empty and the sorted list of installed package names hashes
 * differently from the hash saved last time. Otherwise, or on any exception, an empty object is
 * returned.
 */
package cn.brivovia.gamemanager.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import cn.brivovia.gamemanager.log.Logger;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class AppInfoUtil {

    public JSONObject getInstalledAppsJson(Context context) {
        JSONObject json = new JSONObject();

        JSONObject gameInfoJsonCollection = null;

        try {
            SharedPreferences pref = context.getSharedPreferences("BrivoViaClient",Context.MODE_PRIVATE);
            gameInfoJsonCollection = new JSONObject(pref.getString("pref_game_id_info", "{}"));
            // With no stored game info, no packages are scanned and the saved list hash stays
            // untouched.
            if(gameInfoJsonCollection.length() == 0) return json;
            Logger.verbose("notify===gameInfoJsonCollection>>>>"
                    + gameInfoJsonCollection.toString()
                    + ",gameInfoJsonCollection.length()="
                    + gameInfoJsonCollection.length());

            List allApps = context.getPackageManager().getInstalledPackages(0);
            // Sorting by package name makes the concatenated names, and therefore their hash,
            // independent of the order the package manager returns them in.
            Collections.sort(allApps, new PackageNameComparator(this));
            StringBuilder allAppPackageNames = new StringBuilder();
            String selfPackageName = context.getPackageName();
                // Every installed package except this app's own adds its name to the fingerprint
                // string.
                for(int i = 0; i < allApps.size(); i++)
                {
                    PackageInfo appInfo = (PackageInfo) allApps.get(i);
                    if(!selfPackageName.equals(appInfo.packageName)) {
                        allAppPackageNames.append(appInfo.packageName);
                    }
                }
            int applist_hashcode = pref.getInt("pre_key_app_list_hashcode", 0);
            int local_hashcode = allAppPackageNames.toString().hashCode();
            Logger.verbose("applist_hashcode1>>>>"+allAppPackageNames.toString());
            // A stored 0 is treated as never computed. For example, a stored 0, or a stored 123
            // against a local 456, both rebuild the entries, while a matching non-zero hash falls
            // through to the empty result.
            if (applist_hashcode == 0 || local_hashcode != applist_hashcode) {
                Logger.verbose("applist_hashcode2>>>>"+allAppPackageNames.toString());
                // The new hash is committed before the entries are built, so an exception inside
                // the loop still leaves this package list recorded as seen.
                pref.edit().putInt("pre_key_app_list_hashcode", local_hashcode).commit();
                    for(int i = 0; i < allApps.size(); i++)
                    {
                        PackageInfo appInfo = (PackageInfo) allApps.get(i);
                        // Only non-system packages get an entry, and only if they start with none
                        // of the com.google, com.android or com.miui prefixes and do not start
                        // with this app's package name.
                        if ((appInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM
                                && !appInfo.packageName.startsWith("com.google")
                                && !appInfo.packageName.startsWith("com.android")
                                && !appInfo.packageName.startsWith("com.miui")
                                && !appInfo.packageName.startsWith(context.getPackageName())) {

                            JSONObject appJson = new JSONObject();
                            appJson.put("pkgName", appInfo.packageName);
                            appJson.put("versionCode", appInfo.versionCode);

                            String ch = AppEnvironmentUtil.readChannelFromApk(new File(
                                    appInfo.applicationInfo.sourceDir));
                            // A null or empty channel is stored as an empty string, so every entry
                            // has a ch key.
                            if (null == ch || "".equals(ch)) {
                                appJson.put("ch", "");
                            } else {
                                appJson.put("ch", ch);
                            }

                            // Apps without stored info get gameid 0. A stored entry that has no
                            // game_id throws, and the catch then turns the whole result into an
                            // empty object.
                            if (gameInfoJsonCollection.has(appInfo.packageName)) {
                                appJson.put("gameid",gameInfoJsonCollection.getJSONObject(appInfo.packageName).getInt("game_id"));
                            } else {
                                appJson.put("gameid", 0);
                            }

                            json.put(appInfo.packageName, appJson);
                        }
                    }
                return json;
            }

            // Reached when the list hash matches the saved one, so an empty object is returned.
            json = new JSONObject();
        }
        catch (Exception e) {
            json = new JSONObject();
        }

        return json;
    }

    /**
     * Returns null when the package lookup fails; getVersionName below follows the same pattern.
     */
    public static String getVersionCode(Context context) {
        String versionCode = null;

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = String.valueOf(info.versionCode);
        } catch (Exception ex) {
            ;
        }

        return versionCode;
    }

    public static String getVersionName(Context context) {
        String versionName = null;

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (Exception ex) {
            ;
        }

        return versionName;
    }

}
