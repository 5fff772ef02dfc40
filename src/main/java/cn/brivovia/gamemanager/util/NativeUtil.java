package cn.brivovia.gamemanager.util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * File facts and the request signature handed to pages.
 */
public class NativeUtil {

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * Last access time in seconds since the epoch; the modification time where the file system
     * keeps no access time or Android has no java.nio.file (before API 26), 0 when the file cannot
     * be read.
     */
    public static long lastAccessTime(String path) {
        try {
            BasicFileAttributes attrs = Files.readAttributes(new File(path).toPath(), BasicFileAttributes.class);
            return attrs.lastAccessTime().toMillis() / 1000;
        } catch (Throwable e) {
            return new File(path).lastModified() / 1000;
        }
    }

    /**
     * The signature of data that signDataSync returns to pages: MD5 of the data in lower-case hex.
     */
    public static String getMd5Treated(String data) {
        // Null data signs as an empty string instead of being hashed.
        if (data == null) {
            return "";
        }
        return FileUtil.hash(data);
    }
}
