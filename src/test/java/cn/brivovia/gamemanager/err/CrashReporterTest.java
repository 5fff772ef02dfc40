package cn.brivovia.gamemanager.err;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.brivovia.gamemanager.util.AppEnvironmentUtil;
import stubs.store.StoreServer;

/** Crash reports: an uncaught exception leaves a crash file; the next start sends it and the native logger's files to the server. */
@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

    @Test
    public void crashFilesAreSentAtTheNextStartAndRemoved() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // The default handler is cleared while the reporter is created and called, then restored
        // in finally, so the process-wide handler is left as it was found.
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(null);
        CrashReporter reporter;
        try {
            reporter = new CrashReporter(app);
            reporter.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(saved);
        }
        // Exactly one Java crash file is expected from the single exception.
        File[] written = CrashReporter.listCrashFiles(reporter, AppEnvironmentUtil.getCrashDir(app));
        assertEquals(1, written.length);
        assertTrue(written[0].getName().endsWith(".stacktrace"));

        // what the native logger leaves after a fatal signal
        NativeCrashLogger.setErrorDir(AppEnvironmentUtil.getJniCrashDir(app).getAbsolutePath());
        FileWriter nativeCrash = new FileWriter(new File(AppEnvironmentUtil.getJniCrashDir(app), "100_native.stacktrace"));
        nativeCrash.write("native crash: signal 11\n");
        nativeCrash.close();

        StoreServer.start(18080);
        try {
            reporter.flush();
            // Polls every 20 ms for up to 10 s until both dirs are empty; if time runs out, the
            // asserts below report what is left.
            long end = System.currentTimeMillis() + 10000;
            while ((AppEnvironmentUtil.getCrashDir(app).list().length > 0
                    || AppEnvironmentUtil.getJniCrashDir(app).list().length > 0) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertEquals(0, AppEnvironmentUtil.getCrashDir(app).list().length);
            assertEquals(0, AppEnvironmentUtil.getJniCrashDir(app).list().length);
            StringBuilder sent = new StringBuilder();
            for (Map<String, Object> crash : StoreServer.kept("crash")) {
                sent.append(crash.get("text")).append('\n');
            }
            // A Java report carries a "java" line followed by "version:", and a native report has
            // "native" on the line before the file's contents.
            assertTrue(sent.toString(), sent.toString().contains("java\nversion:"));
            assertTrue(sent.toString(), sent.toString().contains("IllegalStateException: boom"));
            assertTrue(sent.toString(), sent.toString().contains("native\nnative crash: signal 11"));
        } finally {
            // Stopped in finally, so the port is freed even when an assertion fails.
            StoreServer.stop();
        }
    }
}
