package cn.brivovia.gamemanager.err;

import android.content.Context;
import android.os.Build;

import cn.brivovia.gamemanager.stats.StatUploader;
import cn.brivovia.gamemanager.util.AppEnvironmentUtil;
import cn.brivovia.gamemanager.util.AppInfoUtil;
import cn.brivovia.gamemanager.util.FileUtil;
import cn.brivovia.gamemanager.util.ThreadUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Arrays;

/**
 * The uncaught-exception handler: writes each crash as a "<time>.stacktrace" file in files/crash
 * and lets the previous handler end the process. flush() later sends the crash files (and those
 * the native logger left in files/jnicrash) to the server's /crash.html and deletes them.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {

    final Context context;
    private final Thread.UncaughtExceptionHandler previousHandler;

    public CrashReporter(Context context) {
        this.context = context;
        // Read before this handler is installed. The other order would make previousHandler this
        // object, and each crash would loop back into itself.
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public void uncaughtException(Thread thread, Throwable ex) {
        // Written first, because the previous handler may end the process.
        writeCrashFile(thread, ex);
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        } else {
            // what the thread group does when no handler is set
            System.err.print("Exception in thread \"" + thread.getName() + "\" ");
            ex.printStackTrace();
        }
    }

    private void writeCrashFile(Thread thread, Throwable ex) {
        PrintWriter out = null;
        try {
            // Named by the crash time in milliseconds.
            File file = new File(AppEnvironmentUtil.getCrashDir(context), System.currentTimeMillis() + ".stacktrace");
            out = new PrintWriter(new FileWriter(file));
            out.println("version: " + AppInfoUtil.getVersionName(context));
            out.println("model: " + Build.MODEL);
            out.println("android: " + Build.VERSION.RELEASE);
            out.println("thread: " + thread.getName());
            ex.printStackTrace(out);
        } catch (Exception e) {
            // A failed write is only printed; the crash still reaches the previous handler.
            e.printStackTrace();
        } finally {
            FileUtil.closeQuietly(out);
        }
    }

    /**
     * Sends the crash files left by earlier runs, in the background.
     */
    public void flush() {
        ThreadUtil.runInBackground(new CrashFilesTask(this));
    }

    /**
     * Sends each file as one crash report to the server's /crash.html, marked java or native.
     */
    void reportCrashFiles(File[] files, boolean isNative) {
        // Each file's text goes out after a first line of "native" or "java".
        for (File file : files) {
            // Stops at the first failed post, leaving the remaining files unsent in this call.
            if (!StatUploader.post(context, "/crash.html", (isNative ? "native\n" : "java\n") + readFile(file))) {
                return;
            }
        }
    }

    private static String readFile(File file) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            return FileUtil.readText(in);
        } catch (Exception e) {
            // An unreadable file is sent as the marker line alone.
            return "";
        } finally {
            FileUtil.closeQuietly(in);
        }
    }

    /**
     * The "*.stacktrace" files in dir, newest name first; null when there is no such dir.
     */
    static File[] listCrashFiles(CrashReporter reporter, File dir) {
        // listFiles gives null when dir is missing or not a directory.
        File[] files = dir.listFiles(new StacktraceFilter(reporter));
        if (files != null) {
            Arrays.sort(files, new FileNameComparator(reporter));
        }
        return files;
    }

    static void deleteFiles(CrashReporter reporter, File[] files) {
        for (File file : files) {
            // The delete result is ignored. A file that stays is listed and sent again later.
            file.delete();
        }
    }

    /**
     * A single native dump at dumpPath: reported and deleted like the files found at start.
     */
    static void handleDumpPath(CrashReporter reporter, String dumpPath) {
        // Wrapped in an array so the batch methods serve a single path.
        File[] files = new File[] {new File(dumpPath)};
        if (files[0].exists()) {
            // reportCrashFiles returns nothing, so the dump is deleted whether or not the post
            // succeeded.
            reporter.reportCrashFiles(files, true);
            deleteFiles(reporter, files);
        }
    }
}
