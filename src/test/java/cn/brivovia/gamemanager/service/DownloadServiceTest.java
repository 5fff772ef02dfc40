/*
 * Serves a deterministic 700 KiB body from a loopback HttpServer that honours Range headers and
 * answers 206 with a Content-Range. Shared counters record bytes sent and bytes requested, and
 * whether any request began at offset 0. A byte limit together with a latch can hold every
 * response mid-stream, which lets a test stop a download at a known point. The tests read progress
 * from the download row through the DAO and poll its state. State 1 is awaited after a start, 2
 * after a stop and 3 at completion.
 */
package cn.brivovia.gamemanager.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.download.CacheInfoReader;
import cn.brivovia.gamemanager.download.DownloadHelper;
import cn.brivovia.gamemanager.model.DownloadTask;
import cn.brivovia.gamemanager.event.MessageListener;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.event.PooledMessage;
import cn.brivovia.gamemanager.install.InstallManagerTest;

/**
 * A game added for download is fetched by DownloadService from a loopback HTTP server in ranged
 * segments; a stopped download resumes from the segments saved beside its file; one left running
 * when the process went away is fetched when the service comes back; a finished one is installed
 * only while "install when downloaded" is on.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * 700 * 1024 = 716800 bytes, which is both the body length and the size the task declares.
     */
    private static final int SIZE = 700 * 1024;
    private static final int GAME_ID = 7;
    private static final String PKG = "com.example.game";

    /**
     * setUp fills this from Random(1), so the body is the same on every run and can be compared
     * byte for byte with the downloaded file.
     */
    private final byte[] content = new byte[SIZE];
    /**
     * Running total written across all responses and threads. The stall check and the wait in the
     * first test both read it.
     */
    private final AtomicLong sent = new AtomicLong();
    /** Bytes asked for by the requests made so far, and whether one asked from the file's start. */
    private final AtomicLong requested = new AtomicLong();
    private volatile boolean fromStart;
    /** Bytes the server sends before it holds every response until released. */
    private volatile long limit = Long.MAX_VALUE;
    /**
     * A latch with count 0 makes await return at once. A test replaces it with a latch of count 1
     * so that it can hold responses.
     */
    private volatile CountDownLatch release = new CountDownLatch(0);
    private HttpServer server;
    private BrivoViaClientApplication app;

    @Before
    public void setUp() throws Exception {
        new Random(1).nextBytes(content);
        // Port 0 lets the system pick a free port, and addGame reads it back from getAddress.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Each exchange gets its own pooled thread, so one held response does not block the other
        // segments' requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/game.apk", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                // The handler expects a header shaped like "bytes=FROM-TO"; substring(6) drops
                // "bytes=". For example, "bytes=0-102399" gives from 0 and to 102399.
                String[] range = ex.getRequestHeaders().getFirst("Range").substring(6).split("-");
                int from = Integer.parseInt(range[0]);
                // An end past the body is clamped, so a request of "bytes=700000-800000" is
                // answered with 700000-716799.
                int to = Math.min(Integer.parseInt(range[1]), SIZE - 1);
                // The flag is OR-ed in, so it stays true once any request starts at 0, until a
                // test resets it.
                fromStart |= from == 0;
                requested.addAndGet(to - from + 1);
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + SIZE);
                // The declared length equals the clamped range length, so the client sees a
                // complete partial response.
                ex.sendResponseHeaders(206, to - from + 1);
                OutputStream out = ex.getResponseBody();
                try {
                    for (int pos = from; pos <= to; pos += 4096) {
                        int n = Math.min(4096, to + 1 - pos);
                        // When the next chunk would push the total past the limit, the bytes
                        // already written are flushed so that the client sees them. The handler
                        // then waits up to 20 s for release and writes the chunk either way
                        // afterwards.
                        if (sent.get() + n > limit) {
                            out.flush();
                            release.await(20, TimeUnit.SECONDS);
                        }
                        out.write(content, pos, n);
                        sent.addAndGet(n);
                    }
                    out.close();
                } catch (Exception e) {
                    // the client went away
                } finally {
                    // The exchange is closed on every path, including when the client dropped the
                    // connection.
                    ex.close();
                }
            }
        });
        server.start();
        // External storage is marked as mounted before the app starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = InstallManagerTest.startedApp();
    }

    @After
    public void tearDown() {
        // Any handler still held on the latch is released before the server stops.
        release.countDown();
        server.stop(0);
    }

    /**
     * Reads the row again on each call, so polling sees what the service has stored.
     */
    private DownloadTask row() {
        return app.getDatabaseManager().getDownloadDao().getTask(GAME_ID, PKG);
    }

    /**
     * Polls every 20 ms and fails by assertion after 30 s if the state never matches.
     */
    private void waitForState(final int state) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (row().state != state) {
            assertTrue("timed out waiting for state " + state, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The game as a page hands it to the download: a row for it, and the service asked to fetch it. */
    private DownloadTask addGame() throws Exception {
        JSONObject json = new JSONObject();
        json.put("gameId", GAME_ID).put("pkgName", PKG).put("appName", "Example").put("versionName", "1.0")
                .put("versionCode", 3).put("appIconUrl", "").put("size", SIZE).put("gameType", 1)
                .put("category", "rpg").put("id", GAME_ID)
                .put("appUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/game.apk");
        return DownloadHelper.parseTaskJson(json);
    }

    @Test
    public void downloadStopsAndResumesFromSavedSegments() throws Exception {
        // 300 KiB = 307200 bytes. Across all segments, the server holds every response once this
        // many bytes have gone out.
        limit = 300 * 1024;
        release = new CountDownLatch(1);
        DownloadTask task = addGame();

        Intent intent;
        // Started services without a "downloadRecord" extra are skipped until the download's own
        // start intent is reached.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.hasExtra("downloadRecord"));
        assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
        DownloadService service = Robolectric.buildService(DownloadService.class, intent).create()
                .startCommand(0, 1).get();
        waitForState(1);
        // As soon as the row is running, its file length is already the full body size.
        assertEquals(SIZE, row().fileLength);
        // The test waits until about 290 KiB has gone out, close to the cap. The sleep after that
        // gives the client time to write what it has received before the stop.
        InstallManagerTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return sent.get() >= 290 * 1024;
            }
        });
        Thread.sleep(300);

        service.stopTask(GAME_ID, PKG, true);
        // the held responses go on once the pause is under way, so their readers see it
        Thread.sleep(500);
        // The limit is raised before the latch opens, so the released handlers and any later
        // request write through to the end without holding again.
        limit = Long.MAX_VALUE;
        release.countDown();
        waitForState(2);
        // what the app reads back into the row at its next start
        long[] saved = CacheInfoReader.readCacheInfo(app, task);
        assertEquals(SIZE, saved[1]);
        // At least 250 KiB (256000 bytes) must be saved, but not the whole file.
        assertTrue("saved " + saved[0], saved[0] >= 250 * 1024 && saved[0] < SIZE);
        // The counters are cleared so that they measure only the requests made by the resume.
        requested.set(0);
        fromStart = false;

        service.resumeTask(GAME_ID, PKG, true);
        waitForState(3);
        // the resumed requests ask only for what the saved segments lack
        assertFalse(fromStart);
        // The requests after resuming may cover at most 716800 - 256000 = 460800 bytes.
        assertTrue("asked again for " + requested.get(), requested.get() <= SIZE - 250 * 1024);
        assertEquals(SIZE, row().downloadedBytes);
        assertEquals(SIZE, new File(task.apkPath).length());
        byte[] file = new byte[SIZE];
        DataInputStream in = new DataInputStream(new FileInputStream(task.apkPath));
        in.readFully(file);
        in.close();
        // The assembled file must match the served body byte for byte, so every segment landed at
        // the right offset.
        assertArrayEquals(content, file);
        // The ".cfg" file beside the APK is awaited until it is gone once the download is
        // complete.
        final File cfg = new File(task.apkPath + ".cfg");
        InstallManagerTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !cfg.exists();
            }
        });
    }

    @Test
    public void downloadLeftRunningIsFetchedWhenTheServiceComesBack() throws Exception {
        DownloadTask task = addGame();
        // the process went away while it ran: the system brings the sticky service back without an intent
        app.getDatabaseManager().updateDownloadProgress(GAME_ID, PKG, 0, SIZE, 1);
        Robolectric.buildService(DownloadService.class).create();
        waitForState(3);
        assertEquals(SIZE, new File(task.apkPath).length());
    }

    @Test
    public void finishedDownloadWaitsForTheUserWhenAutoInstallIsOff() throws Exception {
        // commit() writes the preference synchronously, before the service reads it.
        app.getPrefs().edit().putBoolean("auto_install", false).commit();
        // The list is synchronized because the listener may be called on a thread other than the
        // test's.
        final List<MessageType> heard = Collections.synchronizedList(new ArrayList<MessageType>());
        MessageListener listener = new MessageListener() {
            public void onMessage(PooledMessage message) {
                heard.add(message.type);
            }
        };
        app.getEventDispatcher().register(MessageType.INSTALL_APP, listener);
        app.getEventDispatcher().register(MessageType.DOWNLOAD_EVENT_COMPLETE, listener);
        addGame();
        app.getDatabaseManager().updateDownloadProgress(GAME_ID, PKG, 0, SIZE, 1);
        Robolectric.buildService(DownloadService.class).create();
        waitForState(3);
        // the install message would come out of the pump before the completion
        InstallManagerTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return heard.contains(MessageType.DOWNLOAD_EVENT_COMPLETE);
            }
        });
        // The completion event has been heard by now, so the absence of an install message at this
        // point is meaningful. The row stays at state 3.
        assertFalse(heard.contains(MessageType.INSTALL_APP));
        assertEquals(3, row().state);
        // The listener is removed so that it does not outlive this test in the shared dispatcher.
        app.getEventDispatcher().unregisterAll(listener);
    }
}
