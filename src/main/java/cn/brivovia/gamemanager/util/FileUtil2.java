package cn.brivovia.gamemanager.util;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtil2 {
    public static final DecimalFormat decimalFormat = new DecimalFormat("0.0");

    /**
     * Uses binary units. For example, 1536 gives "1.5K", 1023 gives "1023B", and 3221225472 gives
     * "3.0G".
     */
    public static String formatSize(long size) {
        if (size >= 1 << 30) {
            return (decimalFormat.format(size / (double) (1 << 30)) + "G");
        } else if (size >= (1 << 20)) {
            return (decimalFormat.format(size / (double) (1 << 20)) + "M");
        } else if (size >= (1 << 10)) {
            return (decimalFormat.format(size / (double) (1 << 10)) + "K");
        } else {
            return (size + "B");
        }
    }

    /**
     * Children are deleted before their directory because a non-empty directory cannot be deleted.
     * Failed deletes are ignored.
     */
    public static void deleteRecursively(File file) {
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files != null && files.length != 0) {
                    for (File tmp : files) deleteRecursively(tmp);
                    file.delete();
                } else {
                    file.delete();
                }
            }
        }
    }

    /**
     * 获取压缩包中第一个条目的名称
     *
     * @param filePath 压缩包路径
     * @return 第一个条目的名称，没有或出错时为null
     */
    public static String getFirstEntryName(String filePath) {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(new File(filePath));
            // Returns the name of the first entry. An empty archive, or any error opening it,
            // returns null.
            for (Enumeration e = zipFile.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = (ZipEntry) e.nextElement();
                return entry.getName();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }
}
