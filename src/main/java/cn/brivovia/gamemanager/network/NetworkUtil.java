/*
 * Classifies the active connection into a NetworkType and fills in its subtype and operator name.
 * getNetworkType asks ConnectivityManager for wifi or mobile, splits mobile into 2G, 2G WAP or 3G
 * by subtype and APN text, and falls back to UNAVAILABLE. getApnName and isWapApn supply the text
 * checks.
 */
package cn.brivovia.gamemanager.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkUtil {

    public static NetworkType getNetworkType(Context context) {
        NetworkInfo networkInfo = null;
        NetworkType networkType = null;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            networkInfo = connectivityManager.getActiveNetworkInfo();
            // A roaming network counts even when it is not connected; other types such as ethernet
            // leave networkType null and end as UNAVAILABLE.
            if (networkInfo != null && (networkInfo.isConnectedOrConnecting() || networkInfo.isRoaming())) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    networkType = NetworkType.WIFI;
                }
                if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    int subtype = networkInfo.getSubtype();
                    // Subtypes up to CDMA count as 2G, except UMTS, which is 3G
                    if (subtype <= TelephonyManager.NETWORK_TYPE_CDMA && subtype != TelephonyManager.NETWORK_TYPE_UMTS) {
                        // Example: extra info of "internet.wap" contains "wap" and gives
                        // NET_2G_WAP.
                        if (isWapApn(networkInfo.getExtraInfo())) {
                            networkType = NetworkType.NET_2G_WAP;
                        } else {
                            networkType = NetworkType.NET_2G;
                        }
                    } else {
                        networkType = NetworkType.NET_3G;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Also reached when the lookup threw, so callers always get a non-null type.
        if (networkType == null) {
            networkType = NetworkType.UNAVAILABLE;
        }
        if (networkType == NetworkType.WIFI) {
            networkType.setSubtype("wifi");
        } else if (networkInfo != null) {
            networkType.setSubtype(getApnName(networkInfo));
        }
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operatorName = telephonyManager.getNetworkOperatorName();
        // A null or empty operator name is reported as "unknown".
        if (operatorName == null || operatorName.length() == 0) {
            operatorName = "unknown";
        }
        networkType.setOperator(operatorName);
        return networkType;
    }

    /**
     * Prefers the network's extra info and falls back to the subtype name when the extra info is
     * null.
     */
    private static String getApnName(NetworkInfo networkInfo) {
        String extraInfo = networkInfo.getExtraInfo();
        if(extraInfo == null){
            extraInfo = networkInfo.getSubtypeName();
        }
        return extraInfo;
    }

    public static boolean isWapApn(String apn) {
        return apn != null && apn.contains("wap");
    }
}
