/*
 * Reads the progress a download left in its memory-mapped .apk.cfg file without opening the
 * download itself. Both methods build the same path from the record's package name, version code
 * and id inside the app's apks directory. They map the file read-only as big-endian longs and
 * subtract each segment's pending range from the stored next offset. One returns the downloaded
 * bytes and the total length; the other also puts the 16-bit value from the header's first two
 * bytes in front. Both return null for a missing directory or file, zero segments or any read
 * error.
 */
package cn.brivovia.gamemanager.download;

import android.content.Context;

import cn.brivovia.gamemanager.model.DownloadTask;
import cn.brivovia.gamemanager.util.AppEnvironmentUtil;
import cn.brivovia.gamemanager.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.nio.LongBuffer;
import java.nio.channels.FileChannel;

public class CacheInfoReader {
    public static long[] readCacheInfo(Context context, DownloadTask record) {
        File apksDir = AppEnvironmentUtil.getApksDir(context);
        if (apksDir != null) {
            String dirPath = apksDir.toString();
            // For package a.b, version 7 and id 3 the name is a.b.7_3.apk.cfg.
            String filePath = FileUtil.obtainStringBuilder().append(dirPath).append('/').append(record.packageName).append('.').append(record.versionCode).append('_').append(record.id).append(".apk.cfg").toString();
            File file = new File(filePath);
            if (file.exists()) {
                FileInputStream fileInputStream = null;
                try {
                    fileInputStream = new FileInputStream(filePath);
                    // There is no length check here, so an empty or short file makes a get below
                    // throw, and the catch turns that into null.
                    LongBuffer asLongBuffer = fileInputStream.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length()).asLongBuffer();
                    // The low byte of long 0 is header byte 7 under the buffer's big-endian order,
                    // which is the thread count DownloadTask.setThreadCount stores.
                    int segmentCount = ((int) asLongBuffer.get(0)) & 255;
                    if (segmentCount > 0) {
                        // next offset minus the ranges still pending in each segment
                        long downloaded = asLongBuffer.get(2);
                        for (int i = 0; i < segmentCount; i++) {
                            int slot = (i * 2) + 3;
                            // Example: next offset 900000 with pairs [600000, 614400) and [0, 0)
                            // gives 900000 - 14400 - 0 = 885600 bytes already on disk.
                            downloaded -= asLongBuffer.get(slot + 1) - asLongBuffer.get(slot);
                        }
                        // Element 1 is the total length from long 1; a cfg whose thread-count byte
                        // is still 0 falls through to the null return.
                        return new long[]{downloaded, asLongBuffer.get(1)};
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    FileUtil.closeQuietly(fileInputStream);
                }
            }
        }
        return null;
    }

    public static long[] readCacheInfoWithCount(Context context, DownloadTask record) {
        File apksDir = AppEnvironmentUtil.getApksDir(context);
        if (apksDir != null) {
            String dirPath = apksDir.toString();
            String filePath = FileUtil.obtainStringBuilder().append(dirPath).append('/').append(record.packageName).append('.').append(record.versionCode).append('_').append(record.id).append(".apk.cfg").toString();
            File file = new File(filePath);
            // Unlike readCacheInfo, this method rejects an empty file before mapping it.
            if (file.exists() && file.length() > 0) {
                FileInputStream fileInputStream = null;
                try {
                    fileInputStream = new FileInputStream(filePath);
                    LongBuffer asLongBuffer = fileInputStream.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length()).asLongBuffer();
                    long header = asLongBuffer.get(0);
                    int segmentCount = ((int) header) & 255;
                    if (segmentCount > 0) {
                        // the first two header bytes
                        int count = (((int) (header >> 48)) & 0xff00) | (((int) (header >> 48)) & 255);
                        long downloaded = asLongBuffer.get(2);
                        for (int i = 0; i < segmentCount; i++) {
                            int slot = (i * 2) + 3;
                            downloaded -= asLongBuffer.get(slot + 1) - asLongBuffer.get(slot);
                        }
                        return new long[]{count, downloaded, asLongBuffer.get(1)};
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    FileUtil.closeQuietly(fileInputStream);
                }
            }
        }
        return null;
    }
}
