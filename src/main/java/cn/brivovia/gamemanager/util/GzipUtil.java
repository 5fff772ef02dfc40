/*
 * Gzip-compresses a string into a byte array, returning null for null or empty input.
 */
package cn.brivovia.gamemanager.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class GzipUtil {

    private static String charset = "utf-8";

    public static byte[] compress(String source) {
        if (source == null || source.length() == 0) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = null;
        try {
            gzip = new GZIPOutputStream(out);
            gzip.write(source.getBytes());
            gzip.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // On an IOException the stack trace is printed and the buffer's current contents are
        // returned.
        return out.toByteArray();
    }
}
