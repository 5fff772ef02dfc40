package cn.brivovia.gamemanager.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.install.InstallManagerTest;

/** The self-upgrade downloads the new client and opens the system installer on it. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeServiceTest {

    @Test
    public void upgradeIsDownloadedAndHandedToTheInstaller() throws Exception {
        final byte[] content = new byte[50000];
        new Random(2).nextBytes(content);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/client.apk", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                ex.sendResponseHeaders(200, content.length);
                ex.getResponseBody().write(content);
                ex.close();
            }
        });
        server.start();
        try {
            final BrivoViaClientApplication app = InstallManagerTest.startedApp();
            Intent intent = new Intent(app, UpgradeService.class);
            intent.putExtra("appUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/client.apk");
            Robolectric.buildService(UpgradeService.class, intent).create().startCommand(0, 1);

            final Intent[] installer = new Intent[1];
            InstallManagerTest.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    installer[0] = shadowOf(app).getNextStartedActivity();
                    return installer[0] != null;
                }
            });
            assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
            assertEquals("application/vnd.android.package-archive", installer[0].getType());
            File apk = new File(installer[0].getData().getPath());
            byte[] file = new byte[content.length];
            DataInputStream in = new DataInputStream(new FileInputStream(apk));
            in.readFully(file);
            in.close();
            assertArrayEquals(content, file);
        } finally {
            server.stop(0);
        }
    }
}
