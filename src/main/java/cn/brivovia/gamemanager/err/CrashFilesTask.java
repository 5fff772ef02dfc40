/*
 * Runnable that reports crash files to its CrashReporter and then deletes them. It first handles
 * the files listed under getCrashDir and then those under getJniCrashDir, which are flagged as
 * native. After a non-empty native batch it also records a stat through the application's stats
 * reporter.
 */
package cn.brivovia.gamemanager.err;

import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.util.AppEnvironmentUtil;

import java.io.File;

class CrashFilesTask implements Runnable {
    final CrashReporter handler;

    CrashFilesTask(CrashReporter handler) {
        this.handler = handler;
    }

    /**
     * Does nothing for a null or empty array, so no report, deletion or stat happens when a
     * directory has no crash files.
     */
    private void processFiles(File files[], boolean isNative) {
        if (files != null && files.length > 0) {
            this.handler.reportCrashFiles(files, isNative);
            CrashReporter.deleteFiles(this.handler, files);
            if (isNative) {
                BrivoViaClientApplication.getInstance().getStatsReporter().addStat("jnibreakdown```");
            }
        }
    }

    public void run() {
        processFiles(CrashReporter.listCrashFiles(this.handler, AppEnvironmentUtil.getCrashDir(handler.context)), false);
        processFiles(CrashReporter.listCrashFiles(this.handler, AppEnvironmentUtil.getJniCrashDir(handler.context)), true);
    }
}
