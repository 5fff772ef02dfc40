package cn.brivovia.gamemanager.util;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * One worker thread that runs its jobs one at a time, in the order they were given.
 */
class SerialExecutor extends Thread {

    private final LinkedBlockingQueue<Runnable> jobs = new LinkedBlockingQueue<Runnable>();

    SerialExecutor() {
        // Daemon, so an idle worker never keeps the process alive.
        setDaemon(true);
    }

    public void execute(Runnable job) {
        jobs.offer(job);
    }

    @Override
    public void run() {
        while (true) {
            try {
                jobs.take().run();
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
