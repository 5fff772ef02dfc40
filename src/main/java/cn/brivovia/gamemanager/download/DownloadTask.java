/*
 * Holds the state of one download and coordinates its ConnectionWorkers. Progress lives in a
 * 72-byte memory-mapped cfg file next to the target, so segment offsets written by workers survive
 * a pause or a process restart, and restoreProgress can repair them. Calls to start, pause and
 * restart are serialised on a private lock, while range hand-out and finishing synchronise on the
 * task itself. Each start takes a new slot in connectionFlags. Pause sets the current slot to
 * TRUE, which stops every worker sharing it, and a later start's new FALSE slot leaves earlier
 * workers stopped.
 */
package cn.brivovia.gamemanager.download;

import cn.brivovia.gamemanager.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class DownloadTask {
    /**
     * One 32 KB buffer per pool thread, reused by every worker that thread runs.
     */
    private static ThreadLocal threadBuffer = new ThreadLocal();
    long completed;
    boolean cancelled = false;
    List connectionFlags = new ArrayList(1);
    List connections = new ArrayList();
    private volatile int currentIndex = -1;
    URL currentUrl;
    String filePath;
    private long startTime;
    private boolean pendingStart;
    private boolean running;
    private boolean finished;
    private boolean idle = true;
    LongBuffer offsets;
    long totalLength = -1;
    DownloadManager manager;
    private FileChannel cfgChannel;
    private File cfgFile;
    private ByteBuffer header;
    private final Object lock = new Object();
    DownloadListener listener;
    /**
     * First offset not yet handed to any segment; it is mirrored into long 2 of the cfg.
     */
    long nextOffset;
    SpeedMonitor speedMonitor;
    URL originalUrl;

    public DownloadTask(DownloadManager manager, URL url, String filePath, DownloadListener listener) {
        this.manager = manager;
        originalUrl = this.currentUrl = url;
        this.filePath = filePath;
        this.listener = listener;
    }

    public DownloadListener getListener() {
        return listener;
    }

    public void start(boolean restart, boolean enableMonitor) {
        ConnectionWorker worker = null;
        synchronized (lock) {
            // A pause that arrived while idle cancels this one start and clears the request.
            if (pendingStart) {
                pendingStart = false;
                return;
            }
            try {
                if (listener != null) {
                    listener.onPrepare();
                }
                // Only a restart maps the cfg; ConnectionWorker's constructor reads the thread
                // count from it, so mapping has to come before the worker is built.
                if (restart) {
                    openFile();
                    restoreProgress();
                }
                // The pre-increment places the new FALSE flag at the new index, so the third start
                // uses slot 2.
                connectionFlags.add(++currentIndex, Boolean.FALSE);
                worker = new ConnectionWorker(this, 0, currentIndex);
                connections.add(worker);
                worker.submit(true, restart);
                startTime = System.currentTimeMillis();
                if (enableMonitor) {
                    speedMonitor = new SpeedMonitor(this);
                    if (listener != null) {
                        speedMonitor.start();
                    }
                }
                idle = false;
                running = true;
            } catch (Exception e) {
                // If the worker was not built yet, handleError only reports onError.
                handleError(worker, e);
            }
        }
    }

    // The .cfg file: header bytes 0-1 and 7 share the first long; long 1 is the total length,
    // long 2 the next unassigned offset, and each segment's start/end pair begins at long 3.
    private void openFile() throws IOException {
        cfgFile = new File(filePath + ".cfg");
        cfgChannel = new RandomAccessFile(cfgFile, "rw").getChannel();
        // Nine longs fit, so there is room for three start/end pairs and segment indices 0 to 2;
        // index 3 would read past the mapping.
        offsets = cfgChannel.map(FileChannel.MapMode.READ_WRITE, 0, 72).asLongBuffer();
        // header covers the same first eight bytes as long 0, with byte 7 being that long's low
        // byte in big-endian order.
        header = cfgChannel.map(FileChannel.MapMode.READ_WRITE, 0, 8);
    }

    private void restoreProgress() {
        long maxEnd = 0;
        long savedOffset = this.offsets.get(2);
        if (savedOffset > 0) {
            // Takes the largest segment end as the true next offset: ends 614400, 307200 and
            // 921600 with a stored 900000 rewrite long 2 to 921600.
            int threadCount = this.header.get(7) & 255;
            for (int i = 0; i < threadCount; i++) {
                long segmentEnd = getSegmentEnd(i);
                if (maxEnd >= segmentEnd) {
                    segmentEnd = maxEnd;
                }
                maxEnd = segmentEnd;
            }
            if (maxEnd != savedOffset) {
                this.offsets.put(2, maxEnd);
            }
        }
    }

    synchronized void finish(boolean force) {
        // Without force, the task completes only once, when the byte count reaches the total.
        if (force || (!this.finished && this.completed == this.totalLength)) {
            stopMonitor();
            if (this.listener != null) {
                try {
                    // Elapsed time is stored before onFinish reads it and before the cfg is
                    // deleted.
                    recordElapsed();
                    this.listener.onFinish(this.completed, this.totalLength, readSegmentCount());
                } catch (Exception e) {
                }
            }
            FileUtil.closeQuietly(this.cfgChannel);
            if (this.cfgFile != null && this.cfgFile.exists()) {
                this.cfgFile.delete();
            }
            this.finished = true;
            this.running = false;
        }
    }

    public void stop() {
        pause();
    }

    public void pause() {
        synchronized (lock) {
            if (idle) {
                pendingStart = true;
            } else if (running) {
                recordElapsed();
                stopMonitor();
                // The flag is set before disconnecting, so workers whose reads now fail see isDone
                // and handleError ignores them.
                connectionFlags.set(currentIndex, Boolean.TRUE);
                cancelled = true;
                for (int i = 0; i < connections.size(); i++) {
                    HttpURLConnection httpURLConnection = ((ConnectionWorker) connections.get(i)).connection;
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                }
                // Mappings stay valid after their channel closes, so offsets and header remain
                // readable.
                FileUtil.closeQuietly(cfgChannel);
                running = false;
            }
        }
    }

    private void recordElapsed() {
        if (startTime > 0) {
            // Counts whole seconds only, so a run of 125.4 s adds 125; startTime is zeroed so the
            // same span is not counted twice.
            int elapsedSeconds = (int) ((System.currentTimeMillis() - startTime) / 1000);
            if (elapsedSeconds > 0) {
                writeSegmentCount(readSegmentCount() + elapsedSeconds);
            }
            startTime = 0;
        }
    }

    private void stopMonitor() {
        if (speedMonitor != null) {
            speedMonitor.halt();
            // interrupt wakes the monitor from its 3 s sleep so that it sees halt at once.
            speedMonitor.interrupt();
            speedMonitor = null;
        }
    }

    public void restart(boolean useExisting) {
        synchronized (lock) {
            // Ignored while running; idle is set so that a pause before the new start defers that
            // start.
            if (!running) {
                cancelled = false;
                idle = true;
                completed = 0;
                connections.clear();
                currentUrl = originalUrl;
                manager.getExecutor().execute(new RestartTask(this, useExisting));
            }
        }
    }

    void handleError(ConnectionWorker worker, Throwable th) {
        // Errors from a worker whose start was already stopped are dropped, because a pause makes
        // their connections fail.
        if (worker == null || !worker.isDone()) {
            if (worker != null) {
                pause();
            }
            if (listener != null) {
                listener.onError(completed, th);
            }
        }
    }

    public boolean isCurrentSegmentDone() {
        boolean booleanValue;
        synchronized (lock) {
            booleanValue = ((Boolean) connectionFlags.get(currentIndex)).booleanValue();
        }
        return booleanValue;
    }

    static byte[] getThreadBuffer() {
        byte[] buffer = (byte[]) threadBuffer.get();
        if (buffer != null) {
            return buffer;
        }
        byte[] newBuffer = new byte[32768];
        threadBuffer.set(newBuffer);
        return newBuffer;
    }

    synchronized boolean assignRange(int index) {
        boolean assigned;
        if (nextOffset < totalLength) {
            // Hands out at most 300 KB: with a total of 1000000 and nextOffset 900000 the range is
            // [900000, 1000000), and the next call returns false.
            int min = (int) Math.min(totalLength - nextOffset, 307200L);
            this.offsets.put((index * 2) + 3, nextOffset);
            this.offsets.put((index * 2) + 4, ((long) min) + nextOffset);
            nextOffset += (long) min;
            this.offsets.put(2, nextOffset);
            assigned = true;
        } else {
            assigned = false;
        }
        return assigned;
    }

    private void writeSegmentCount(int count) {
        // Stored as a big-endian 16-bit value, so only 0 to 65535 survive and higher bits are cut
        // off.
        this.header.put(0, (byte) (count >> 8));
        this.header.put(1, (byte) count);
    }

    private int readSegmentCount() {
        return ((this.header.get(0) << 8) & 65280) | (this.header.get(1) & 255);
    }

    final void setThreadCount(int threadCount) {
        // Stored in one byte, so only counts up to 255 are kept.
        this.header.put(7, (byte) threadCount);
    }

    public int getThreadCount() {
        return this.header.get(7) & 255;
    }

    void setSegmentStart(int index, long value) {
        // Segment i uses longs 2i+3 and 2i+4.
        this.offsets.put((index * 2) + 3, value);
    }

    final void setSegmentEnd(int index, long value) {
        this.offsets.put((index * 2) + 4, value);
    }

    final long getSegmentStart(int index) {
        return this.offsets.get((index * 2) + 3);
    }

    final long getSegmentEnd(int index) {
        return this.offsets.get((index * 2) + 4);
    }
}
