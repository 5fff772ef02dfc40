/*
 * Gathers stateless static helpers used across the client. Stream and file helpers swallow or
 * print errors instead of throwing, except copyStream. The ZIP extractors skip entries that would
 * resolve outside the target directory. Storage figures move as Pair(Long used, Long total) from
 * the check methods into getStorageInfo, which formats them with formatSize. Callers that need the
 * fixed separators of the client strings pass values through sanitize, and request ids come from
 * one process-wide counter.
 */
package cn.brivovia.gamemanager.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodManager;

import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.event.Pair;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Static helpers shared by every part of the client: streams and files, storage space, formatting,
 * JSON and SQL values, screen and device facts.
 */
public class FileUtil {

    /**
     * Size of the scratch buffer that getBuffer hands out and all copy loops here use.
     */
    private static final int BUFFER_SIZE = 8192;

    /**
     * Seeded with the clock at class load, so ids begin near the current time in milliseconds.
     */
    private static final AtomicLong idSequence = new AtomicLong(System.currentTimeMillis());

    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

    // ---- streams ----

    public static void closeQuietly(Closeable c) {
        // Null is ignored and close failures are dropped, so this can be called in finally blocks
        // for half-opened resources.
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
            }
        }
    }

    public static void consumeQuietly(HttpEntity entity) {
        if (entity != null) {
            try {
                entity.consumeContent();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Each call allocates a new array, so callers never share a buffer.
     */
    public static byte[] getBuffer() {
        return new byte[BUFFER_SIZE];
    }

    /**
     * Reads the whole stream as UTF-8 text without line breaks at either end. The stream is left
     * open.
     */
    public static String readText(InputStream in) {
        // Lines are rejoined with '\n', so "\r\n" endings come out as '\n'.
        StringBuilder sb = obtainStringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // No separator goes before the first line, so a one-line stream gives that line
                // alone.
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // trim also strips spaces and tabs at both ends. An empty stream gives "", and a read
        // error gives whatever was read before it.
        return sb.toString().trim();
    }

    /**
     * Reads a template version number; 0 when the text is not a number.
     */
    public static int readVersion(InputStream in) {
        try {
            // For example, "12\n" reads as 12, while "" or "1.0" give 0.
            return Integer.parseInt(readText(in));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Unpacks a ZIP stream into dir, creating it. The stream is left open.
     */
    public static void copyStream(InputStream in, File dir) throws java.io.IOException {
        // Unlike the other helpers here, this method throws I/O errors to the caller.
        dir.mkdirs();
        ZipInputStream zipIn = new ZipInputStream(in);
        ZipEntry entry;
        byte[] buffer = getBuffer();
        while ((entry = zipIn.getNextEntry()) != null) {
            File target = new File(dir, entry.getName());
            // An entry such as "../x" resolves outside dir and is skipped. The separator suffix
            // also rejects a sibling like "dir2" that only shares the prefix.
            if (!target.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                continue;
            }
            if (entry.isDirectory()) {
                target.mkdirs();
            } else {
                target.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(target);
                try {
                    int count;
                    // read returns -1 at the end of the current entry, not the whole stream, so
                    // each file receives exactly its own bytes.
                    while ((count = zipIn.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    closeQuietly(out);
                }
            }
            zipIn.closeEntry();
        }
    }

    /**
     * Extracts the data package at archivePath into destDir, reporting start, progress in percent
     * of the uncompressed size, and the outcome.
     */
    public static void download(String archivePath, File destDir, InstallCallback callback) {
        // onStart always comes first. After it, exactly one of onFailure or onSuccess follows.
        callback.onStart();
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(archivePath);
            long total = 0;
            for (Enumeration e = zipFile.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = (ZipEntry) e.nextElement();
                // Entries of unknown size report -1, and they add nothing to the total.
                if (entry.getSize() > 0) {
                    total += entry.getSize();
                }
            }
            long done = 0;
            byte[] buffer = getBuffer();
            String destPath = destDir.getCanonicalPath();
            for (Enumeration e = zipFile.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = (ZipEntry) e.nextElement();
                File target = new File(destDir, entry.getName());
                // Uses the same outside-the-directory rule as copyStream.
                if (!target.getCanonicalPath().startsWith(destPath + File.separator)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                InputStream in = zipFile.getInputStream(entry);
                OutputStream out = new FileOutputStream(target);
                try {
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        done += count;
                        if (total > 0) {
                            // For example, with total 2000 and 500 bytes written, this reports 25.
                            // With total 0, only the final 100 is reported.
                            callback.onProgress((int) (done * 100 / total));
                        }
                    }
                } finally {
                    closeQuietly(in);
                    closeQuietly(out);
                }
            }
            // The final 100 is sent even when the sizes did not add up exactly.
            callback.onProgress(100);
        } catch (Exception e) {
            e.printStackTrace();
            closeQuietly(zipFile);
            callback.onFailure();
            return;
        }
        closeQuietly(zipFile);
        // Success is reported only after the whole archive was written and closed.
        callback.onSuccess();
    }

    // ---- files ----

    public static void copyFile(String from, String to) {
        InputStream in = null;
        OutputStream out = null;
        try {
            File target = new File(to);
            // Missing parent directories are created first, so the output stream can open. Open,
            // read and write errors are printed and leave any partial target in place.
            if (target.getParentFile() != null) {
                target.getParentFile().mkdirs();
            }
            in = new FileInputStream(from);
            out = new FileOutputStream(target);
            byte[] buffer = getBuffer();
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Renames the file, or copies and deletes it when a rename is not possible (another volume).
     */
    public static void moveFile(String from, String to) {
        File src = new File(from);
        File dest = new File(to);
        if (dest.getParentFile() != null) {
            dest.getParentFile().mkdirs();
        }
        // A rename that fails while the source still exists falls back to copying. A rename that
        // fails because the source is gone does nothing.
        if (!src.renameTo(dest) && src.exists()) {
            copyFile(from, to);
            // The source is deleted only when the copy has the same length, so a short copy keeps
            // the original.
            if (dest.exists() && dest.length() == src.length()) {
                src.delete();
            }
        }
    }

    public static void deleteFile(String path) {
        if (path != null) {
            new File(path).delete();
        }
    }

    /**
     * Deletes everything below dir and returns the bytes freed; dir itself goes too when
     * deleteSelf is set.
     */
    public static long clearDirectory(File dir, boolean deleteSelf) {
        long freed = 0;
        // A null or missing dir frees nothing and returns 0.
        if (dir == null || !dir.exists()) {
            return 0;
        }
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    // Subdirectories are always removed themselves, whatever deleteSelf says.
                    freed += clearDirectory(f, true);
                } else {
                    long length = f.length();
                    // Only files whose delete succeeded count, e.g. deleting files of 100 and 200
                    // bytes where the second fails returns 100.
                    if (f.delete()) {
                        freed += length;
                    }
                }
            }
        }
        if (deleteSelf) {
            dir.delete();
        }
        return freed;
    }

    /**
     * MD5 of the APK's signing certificates in lower-case hex, or null when they cannot be read: an
     * installed package and a downloaded one match when they are signed alike.
     */
    public static String getFileHash(String path) {
        if (path == null) {
            return null;
        }
        try {
            PackageInfo info = BrivoViaClientApplication.getInstance().getPackageManager()
                    .getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
            // An unreadable archive or one without signatures gives null, not the hash of empty
            // input.
            if (info == null || info.signatures == null || info.signatures.length == 0) {
                return null;
            }
            MessageDigest md = MessageDigest.getInstance("MD5");
            // All certificates feed one digest in their listed order, so the same certificates in
            // another order give another hash.
            for (Signature signature : info.signatures) {
                md.update(signature.toByteArray());
            }
            return toHex(md.digest());
        } catch (Exception e) {
            return null;
        }
    }

    // ---- storage ----

    public static boolean hasSdCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean hasEnoughSpace(long size) {
        // The check is strict, so usable space exactly equal to size gives false.
        return Environment.getExternalStorageDirectory().getUsableSpace() > size;
    }

    /**
     * Used and total bytes of the internal data partition, as Pair(Long, Long).
     */
    public static Pair createInternalStorageCheck() {
        return storageCheck(Environment.getDataDirectory());
    }

    /**
     * Used and total bytes of the external storage, as Pair(Long, Long); null without a card.
     */
    public static Pair createExternalStorageCheck() {
        if (!hasSdCard()) {
            return null;
        }
        return storageCheck(Environment.getExternalStorageDirectory());
    }

    private static Pair storageCheck(File dir) {
        long total = dir.getTotalSpace();
        // Used means total minus usable, e.g. 16 GiB total and 4 GiB usable give 12 GiB used.
        long used = total - dir.getUsableSpace();
        return new Pair(Long.valueOf(used), Long.valueOf(total));
    }

    /**
     * Turns each Pair(Long used, Long total) into Pair(CharSequence "used/total", Integer percent
     * used). Missing entries are left out; a null list gives null.
     */
    public static List getStorageInfo(List checks) {
        if (checks == null) {
            return null;
        }
        List result = new ArrayList();
        for (Object o : checks) {
            Pair check = (Pair) o;
            if (check == null) {
                continue;
            }
            long used = (Long) check.first;
            long total = (Long) check.second;
            // For example, 12 GiB used of 16 GiB gives 75. A total of 0 gives 0 instead of a
            // division error.
            int percent = total > 0 ? (int) (used * 100 / total) : 0;
            String text = FileUtil.formatSize(used) + "/" + FileUtil.formatSize(total);
            result.add(new Pair(text, Integer.valueOf(percent)));
        }
        return result;
    }

    // ---- formatting ----

    /**
     * Date of a millisecond time, e.g. "2014-05-01".
     */
    public static String formatDate(long timeMs) {
        // A new formatter is built on each call, in the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(timeMs));
    }

    /**
     * Clock time shown on notifications, e.g. "09:05".
     */
    public static String formatTime(Date date) {
        return new SimpleDateFormat("HH:mm").format(date);
    }

    /**
     * Remaining time, e.g. 75 gives "1分15秒" and 3700 gives "1小时1分".
     */
    public static String formatDuration(int seconds) {
        if (seconds >= 3600) {
            // Seconds below a minute are dropped, e.g. 3600 gives "1小时0分".
            return (seconds / 3600) + "小时" + (seconds % 3600 / 60) + "分";
        } else if (seconds >= 60) {
            return (seconds / 60) + "分" + (seconds % 60) + "秒";
        }
        // Values under 60 are shown as they are, e.g. 45 gives "45秒".
        return seconds + "秒";
    }

    /**
     * A percentage with one decimal, e.g. 42.25 gives "42.3%".
     */
    public static String formatPercent(double percent) {
        return FileUtil.decimalFormat.format(percent) + "%";
    }

    // ---- JSON, SQL, strings, ids ----

    /**
     * A long value that the server may send as a number or as a string; 0 when absent or not a
     * number.
     */
    public static long getLong(JSONObject obj, String key) {
        // opt gives null for a missing key, which matches neither branch and ends as 0.
        Object value = obj.opt(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                // trim lets " 42 " parse as 42. A number with a fraction sent as a string, e.g.
                // "3.5", fails here and gives 0.
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException e) {
            }
        }
        // A numeric value such as 3.9 is truncated to 3 above by longValue.
        return 0;
    }

    /**
     * Doubles each single quote, so the value can stand inside a quoted SQL literal.
     */
    public static String escapeSql(String value) {
        if (value == null) {
            return "";
        }
        // For example, it's becomes it''s. Null becomes an empty string.
        return value.replace("'", "''");
    }

    public static String urlEncode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always present on Android, so this fallback keeps the raw value only in
            // theory.
            return value;
        }
    }

    /**
     * A value safe for the backtick- and slash-separated client strings: no separators, no
     * spaces at either end.
     */
    public static String sanitize(String value) {
        if (value == null) {
            return "";
        }
        // For example, "a`b/c " becomes "a b c".
        return value.replace('`', ' ').replace('/', ' ').trim();
    }

    /**
     * Percent-encodes the characters a URI may not hold (spaces, non-ASCII and the like) and
     * leaves the rest, including existing escapes, as they are.
     */
    public static String toUriString(String url) {
        StringBuilder sb = obtainStringBuilder();
        try {
            byte[] bytes = url.getBytes("UTF-8");
            for (byte b : bytes) {
                // Masking turns the signed byte into 0–255, so bytes of non-ASCII characters are
                // not negative.
                int c = b & 0xff;
                // '%' (0x25) passes through, which is why existing escapes stay intact.
                if (c > 0x20 && c < 0x7f && "\"<>\\^`{|}".indexOf(c) < 0) {
                    sb.append((char) c);
                } else {
                    // Two upper-case hex digits per byte, e.g. a space becomes "%20" and "é"
                    // (UTF-8 C3 A9) becomes "%C3%A9".
                    sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                            .append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
                }
            }
        } catch (UnsupportedEncodingException e) {
            return url;
        }
        return sb.toString();
    }

    /**
     * MD5 of the string's UTF-8 bytes in lower-case hex.
     */
    public static String hash(String value) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return toHex(md.digest(value.getBytes("UTF-8")));
        } catch (Exception e) {
            // The fallback is the decimal String.hashCode, so its form differs from the hex
            // digest.
            return String.valueOf(value.hashCode());
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = obtainStringBuilder();
        for (byte b : bytes) {
            // The mask turns the sign-extended high half into one hex digit, e.g. byte 0xAB gives
            // "ab".
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    public static boolean isValidEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    /**
     * A request id that no earlier call in this process returned.
     */
    public static long generateId() {
        // incrementAndGet is atomic, so threads calling at once still get distinct, rising ids.
        return idSequence.incrementAndGet();
    }

    public static StringBuilder obtainStringBuilder() {
        return new StringBuilder();
    }

    // ---- device and UI ----

    public static int dipToPx(Context context, int dip) {
        // Adding 0.5 rounds to the nearest pixel, e.g. 3 dip at density 1.5 gives 4.5 + 0.5 = 5.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Screen size in pixels, e.g. "480x800".
     */
    public static String getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    /**
     * Screen size, density, CPU cores and top CPU clock (kHz), e.g. "480x800_1.5_4_1500000".
     */
    public static String getDeviceProfile(Context context) {
        return getScreenSize(context) + "_" + context.getResources().getDisplayMetrics().density + "_"
                + getCpuCores() + "_" + getCpuFreq();
    }

    public static int getCpuCores() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * Highest clock of the first CPU in kHz, or 0 when the system does not tell.
     */
    public static long getCpuFreq() {
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", "r");
            // A missing file, an empty read (null line) or non-numeric text all end in the catch
            // and give 0.
            return Long.parseLong(file.readLine().trim());
        } catch (Exception e) {
            return 0;
        } finally {
            closeQuietly(file);
        }
    }

    public static void hideSoftInput(Context context, IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    public static void showSoftInput(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    /**
     * True when the package has a process in the foreground.
     */
    public static boolean isAppInForeground(Context context, String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List processes = am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (Object o : processes) {
            ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) o;
            if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && info.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List services = am.getRunningServices(Integer.MAX_VALUE);
        if (services == null) {
            return false;
        }
        for (Object o : services) {
            // Only the class name is compared, not the package of the service.
            if (((ActivityManager.RunningServiceInfo) o).service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    public static boolean readBooleanPref(Context context, String key, boolean defValue) {
        // Reads from the private preferences file "BrivoViaClient".
        return context.getSharedPreferences("BrivoViaClient", Context.MODE_PRIVATE).getBoolean(key, defValue);
    }

    /**
     * One pattern object shared by formatPercent and formatSize, always with exactly one decimal.
     */
    public static final DecimalFormat decimalFormat = new DecimalFormat("0.0");

    /**
     * Uses binary units. For example, 1536 gives "1.5K", 1023 gives "1023B", and 3221225472 gives
     * "3.0G".
     */
    public static String formatSize(long size) {
        // The thresholds are 2^30, 2^20 and 2^10. A value just under one, e.g. 1023, stays in the
        // smaller unit.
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
                // listFiles gives null on an I/O error, and then only the directory's own delete
                // is tried.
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
            // The finally block also runs on the early return from inside the loop, so the archive
            // is closed in every case.
            closeQuietly(zipFile);
        }
        return null;
    }
}
