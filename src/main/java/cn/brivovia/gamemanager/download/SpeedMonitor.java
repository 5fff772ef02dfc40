/*
 * A background thread that reports progress every 3 seconds with a speed in bytes per second.
 * Workers call addBytes, which adds to the current sample slot and to the task's completed count.
 */
package cn.brivovia.gamemanager.download;

class SpeedMonitor extends Thread {
    /**
     * The two slots form a sliding window; phase is the slot currently being filled.
     */
    private long[] samples = new long[2];
    private boolean running = true;
    private int phase;
    final DownloadTask task;

    SpeedMonitor(DownloadTask task) {
        this.task = task;
    }

    void halt() {
        running = false;
    }

    public void run() {
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        long startTime = System.currentTimeMillis();

        while (running) {
            int speed;
            try {
                Thread.sleep(3000);
                // Nothing is reported until some bytes have arrived.
                if (task.completed <= 0) continue;

                if (phase != 1) {
                    long elapsed;
                    int index;
                    long bytes = 0;
                    index = 0;
                    while (index <= phase) {
                        bytes += samples[index];
                        index++;
                    }
                    elapsed = System.currentTimeMillis() - startTime;
                    // A warm-up average since the thread started: 90000 bytes after 3000 ms gives
                    // 30000 B/s, and phase becomes 1 once a full tick has passed.
                    speed = (int) (1000 * bytes / elapsed);
                    if (elapsed > 8000) {
                        phase = 1;
                    } else {
                        phase = (int) Math.min(elapsed / 3000, samples.length - 1);
                    }
                } else {
                    long sum;
                    synchronized (this) {
                        long total = 0;
                        int index = 0;
                        while (index < 1) {
                            total += samples[index];
                            // Shifts slot 1 into slot 0 and clears slot 1 under the same lock
                            // addBytes uses, so no bytes are lost between the sum and the reset.
                            samples[index] = samples[index + 1];
                            index++;
                        }
                        sum = total + samples[1];
                        samples[1] = 0;
                    }
                    // The two window slots span two 3 s ticks.
                    speed = (int) (1000 * sum / 6000);
                }
            } catch (Exception e) {
                // An interrupt from stopMonitor lands here; the loop then sees running false and
                // exits.
                continue;
            }

            try {
                task.listener.onProgress(task.completed, task.totalLength, speed);
            } catch (Exception e) {
            }
        }
    }

    synchronized void addBytes(int bytes) {
        samples[phase] += bytes;
        task.completed += bytes;
    }
}
