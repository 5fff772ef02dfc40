/*
 * Runnable that passes its stored dump path to CrashReporter.handleDumpPath on whichever thread
 * runs it.
 */
package cn.brivovia.gamemanager.err;

class DumpPathTask implements Runnable {

    final CrashReporter handler;
    final String dumpPath;

    DumpPathTask(CrashReporter handler, String dumpPath) {
        this.handler = handler;
        this.dumpPath = dumpPath;
    }

    public void run() {
        CrashReporter.handleDumpPath(this.handler, this.dumpPath);
    }

}
