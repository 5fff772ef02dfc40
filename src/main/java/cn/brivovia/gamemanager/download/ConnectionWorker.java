/*
 * Downloads one byte range of a DownloadTask into its target file over HTTP, then keeps asking the
 * task for more ranges until none remain. The first worker of a start probes with a ranged request
 * and learns the total length from Content-Range. It then plans or resumes the segment layout in
 * the task's mapped cfg and spawns one worker per further segment, all sharing its cancel-flag
 * slot. Each worker writes through its own RandomAccessFile at its segment's offset and stores
 * every advance back into the cfg, so a later start resumes there. Without a known total length it
 * falls back to writing the whole body from offset zero.
 */
package cn.brivovia.gamemanager.download;

import cn.brivovia.gamemanager.util.FileUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;

class ConnectionWorker {
    int retries;
    HttpURLConnection connection;
    /**
     * Next file offset this worker writes; segmentEnd is exclusive, so the pending range is
     * [position, segmentEnd).
     */
    private long position;
    private long segmentEnd;
    boolean rangeReady;
    RandomAccessFile outputFile;
    final DownloadTask task;
    int timeout;
    /**
     * index is the segment this worker fills and can move forward in prepareConnection; slot picks
     * its entry in task.connectionFlags, which pause sets to TRUE to stop every worker of one
     * start.
     */
    private int index;
    private int slot;
    boolean multiThreaded;

    ConnectionWorker(DownloadTask downloadTask, int index, int slot) {
        task = downloadTask;
        timeout = 3000;
        this.index = index;
        this.slot = slot;
        // Reads the thread count from the task's mapped header, so the cfg must already be mapped
        // when a worker is built.
        multiThreaded = (downloadTask.getThreadCount() > 1);
    }

    public boolean isDone() {
        return ((Boolean) task.connectionFlags.get(slot)).booleanValue();
    }

    /**
     * Hands this worker and both flags to a DownloadRunnable on the manager's shared pool; nothing
     * is queued once the flag is set.
     */
    final void submit(boolean isNew, boolean resume) {
        if (!isDone()) {
            task.manager.getExecutor().execute(new DownloadRunnable(this, resume, isNew));
        }
    }

    boolean prepareConnection(boolean useRange) throws IOException {
        if (!useRange) {
            connection = (HttpURLConnection) task.currentUrl.openConnection();
        } else {
            position = task.getSegmentStart(index);
            segmentEnd = task.getSegmentEnd(index);
            // A start past the end means the stored pair is inconsistent, so the request backs up
            // 300 KB, clamped at zero: an end of 200000 gives a start of 0.
            if (position > segmentEnd) {
                position = segmentEnd - 307200;
                if (position < 0) position = 0;
            }
            // An end of 0 means no layout was planned yet, so this first request only probes the
            // first 100 KB (bytes=0-102399) to read Content-Range.
            if (segmentEnd == 0) {
                segmentEnd = 102400;
            } else if (position == segmentEnd) {
                if (task.assignRange(index)) {
                    position = task.getSegmentStart(index);
                    segmentEnd = task.getSegmentEnd(index);
                } else {
                    index++;
                    if (index >= task.getThreadCount()) {
                        return false;
                    }
                    return prepareConnection(true);
                }
            }

            // The file is opened once per worker and reused across ranges; seek makes the next
            // write land at position.
            if (outputFile == null) {
                outputFile = new RandomAccessFile(task.filePath, "rw");
            }
            outputFile.seek(position);
            connection = (HttpURLConnection) task.currentUrl.openConnection();
            // HTTP ranges are inclusive, hence segmentEnd - 1.
            connection.addRequestProperty("Range", "bytes=" + position + "-" + (segmentEnd - 1));
        }

        // Identity encoding keeps body bytes equal to file bytes, which the offset arithmetic
        // depends on.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setRequestMethod("GET");
        return true;
    }

    /**
     * z marks the probing first connection; other workers go straight to download.
     */
    void onConnected(boolean z) throws IOException {
        if (z) {
            multiThreaded = true;
            parseTotalLength();
            // A missing or unparsable header leaves totalLength at its previous value; with no
            // usable length, the single-stream fallback runs on this same connection.
            if (task.totalLength <= 0) {
                downloadWhole();
                return;
            }

            int segmentCount = prepareSegments();
            if (task.listener != null) {
                task.listener.onStart(task.completed, task.totalLength);
            }
            startSubSegments(segmentCount);
        }

        if (!isDone()) {
            download();
        }
    }

    private void parseTotalLength() {
        try {
            String contentRange = connection.getHeaderField("Content-Range");
            // Takes the text after the last '/': for "bytes 0-102399/5000000" the total is
            // 5000000. A missing header or a bad number is swallowed here.
            task.totalLength = Long.parseLong(contentRange.substring(contentRange.lastIndexOf(47) + 1));
        } catch (Exception e) {
        }
    }

    private int prepareSegments() {
        int threadCount = task.getThreadCount();
        long savedTotal = task.offsets.get(1);
        // A fresh plan is made when no thread count is stored or when the stored total no longer
        // matches the server's.
        if (threadCount == 0 || (savedTotal != 0 && savedTotal != task.totalLength)) {
            // Picks the largest count up to 3 whose share is at least 100 KB: a total of 250000
            // gives 83333 per share for 3, which is too small, so 2 threads.
            for (threadCount = 3; threadCount > 1 && task.totalLength / threadCount < 102400; threadCount--) {
            }
            // For a file shorter than the probe, e.g. 50000 bytes, the segment end shrinks to
            // 50000 and nextOffset starts there.
            if (segmentEnd > task.totalLength) {
                segmentEnd = task.totalLength;
            }
            task.setSegmentEnd(index, segmentEnd);
            task.nextOffset = segmentEnd;
            task.offsets.put(2, task.nextOffset);
            task.offsets.put(1, task.totalLength);
            task.setThreadCount(threadCount);
        } else {
            // On resume, completed is the next unassigned offset minus what is still pending in
            // this and later segments.
            task.nextOffset = task.offsets.get(2);
            task.completed = task.nextOffset;
            int i = index;
            while (i < threadCount) {
                task.completed -= task.getSegmentEnd(i) - task.getSegmentStart(i);
                i++;
            }
        }

        rangeReady = true;
        return threadCount;
    }

    private void startSubSegments(int segmentCount) {
        int index = this.index + 1;
        while (index < segmentCount) {
            long start = task.getSegmentStart(index);
            long end = task.getSegmentEnd(index);
            // A segment with bytes pending, or an empty one that still gets a chunk from
            // assignRange, gets its own worker sharing this worker's slot; the first segment with
            // neither ends the loop.
            if (start < end || (start == end && task.assignRange(index))) {
                ConnectionWorker worker = new ConnectionWorker(task, index, slot);
                task.connections.add(worker);
                worker.submit(false, true);
                index++;
            } else {
                return;
            }
        }
    }

    private void download() throws IOException {
        retries = 0;
        timeout = 3000;
        InputStream is = null;
        byte[] buffer = DownloadTask.getThreadBuffer();
        while (true) {
            try {
                // Only 206 Partial Content is accepted; any other code raises AbortException and
                // ends this attempt.
                checkResponseCode();
                is = connection.getInputStream();
                int bufferUsed = 0;
                int readLen = 1;
                while (readLen > 0) {
                    try {
                        // Reads fill the 32 KB buffer, and bytes are written only when it is full
                        // or when the stream ends, where read returns -1 and the remainder is
                        // flushed.
                        readLen = is.read(buffer, bufferUsed, buffer.length - bufferUsed);
                        if (readLen > 0) {
                            bufferUsed += readLen;
                            if (bufferUsed < buffer.length) {
                                continue;
                            }
                        }
                        outputFile.write(buffer, 0, bufferUsed);
                        // addWritten also stores the new offset as the segment start in the cfg;
                        // the byte count reaches task.completed through the speed monitor's
                        // addBytes.
                        addWritten(bufferUsed);
                        if (task.speedMonitor != null) {
                            task.speedMonitor.addBytes(bufferUsed);
                        }
                    } catch (Exception e) {
                        // keep whatever was already read before the failure
                        if (bufferUsed > 0) {
                            outputFile.write(buffer, 0, bufferUsed);
                            addWritten(bufferUsed);
                            if (task.speedMonitor != null) {
                                task.speedMonitor.addBytes(bufferUsed);
                            }
                        }
                        throw e;
                    }
                    bufferUsed = 0;
                    // Checked after every flush, so a pause stops writing within one buffer.
                    if (isDone()) {
                        break;
                    }
                }
            } catch (Throwable e) {
                FileUtil.closeQuietly(is);
                connection.disconnect();
                throw e;
            }
            FileUtil.closeQuietly(is);
            connection.disconnect();

            // assignRange runs only once this range is used up, thanks to the short-circuit; a
            // stream that ends early leaves position below segmentEnd, so the next request
            // restarts from position.
            boolean finished = position >= segmentEnd && !task.assignRange(index);
            if (!finished && !isDone()) {
                // continue with the next range assigned to this segment
                prepareConnection(true);
                continue;
            }
            if (finished) {
                // finish(false) completes only when completed has reached totalLength, so the
                // worker that brings in the last bytes ends the task.
                task.finish(false);
            }
            return;
        }
    }

    private void checkResponseCode() throws IOException {
        System.currentTimeMillis();
        if (connection.getResponseCode() != 206) {
            throw new AbortException();
        }
    }

    private void addWritten(int bytes) {
        // Saving the segment start on every flush is what lets a resumed run continue from this
        // offset.
        position += (long) bytes;
        task.setSegmentStart(index, position);
    }

    /**
     * Fallback without ranges that writes the file from the start. Read errors are rethrown after
     * keeping buffered bytes.
     */
    final void downloadWhole() throws IOException {
        int bytesRead = 1;
        retries = 0;
        timeout = 3000;
        if (task.listener != null) {
            task.listener.onStart(0, task.totalLength);
        }
        task.completed = 0;
        // FileOutputStream truncates the file, so any partial ranged data is discarded.
        FileOutputStream os = new FileOutputStream(task.filePath);
        byte[] buffer = DownloadTask.getThreadBuffer();
        int bufferUsed = 0;
        InputStream is = null;
        try {
            try {
                is = connection.getInputStream();
                while (bytesRead > 0) {
                    bytesRead = is.read(buffer, bufferUsed, buffer.length - bufferUsed);
                    if (bytesRead > 0) {
                        bufferUsed += bytesRead;
                        if (bufferUsed < buffer.length) {
                            continue;
                        }
                    }
                    os.write(buffer, 0, bufferUsed);
                    if (task.speedMonitor != null) {
                        task.speedMonitor.addBytes(bufferUsed);
                    }
                    bufferUsed = 0;
                    if (isDone()) {
                        break;
                    }
                }
                // Forced, because with no known total the completed == totalLength test in finish
                // cannot hold.
                task.finish(true);
            } catch (Exception ex) {
                if (bufferUsed > 0) {
                    os.write(buffer, 0, bufferUsed);
                    if (task.speedMonitor != null) {
                        task.speedMonitor.addBytes(bufferUsed);
                    }
                }
                throw ex;
            }
        } finally {
            FileUtil.closeQuietly(is);
            FileUtil.closeQuietly(os);
            connection.disconnect();
        }
    }


    final boolean readContentLength() {
        // getContentLength gives -1 when the length is unknown or above Integer.MAX_VALUE, so such
        // bodies return false.
        task.totalLength = (long) connection.getContentLength();
        if (task.totalLength > 0) return true;
        return false;
    }
}
