/*
 * A process-wide static map of client parameter strings, filled by ClientParamManager.applyParams
 * and read through getString and getLong, with every access locked on one shared object.
 */
package cn.brivovia.gamemanager.install;

import cn.brivovia.gamemanager.log.Logger;

import java.util.HashMap;

public class ClientParamStore {
    private static HashMap<String, String> cache = new HashMap<String, String>();

    private static final Object lock = new Object();

    protected static void put(String key, String value) {
        synchronized (lock) {
            cache.put(key, value);
        }
    }

    protected static void clear() {
        synchronized (lock) {
            cache.clear();
        }
    }

    private static String getValue(String key) {
        synchronized (lock) {
            return cache.get(key);
        }
    }

    public static String getString(String key) {
        return getValue(key);
    }

    public static long getLong(String key, long defaultValue) {
        String value = getValue(key);
        if (value != null) {
            try {
                // The value is parsed as a double and then truncated, so "3.9" gives 3 and "1e3"
                // gives 1000; a non-numeric value falls through to the default.
                return (long) Double.parseDouble(value);
            } catch (NumberFormatException e) {
                Logger.info("could not format the value to int : " + value);
            }
        }
        Logger.info("return default int value now: " + defaultValue);
        return defaultValue;
    }

}
