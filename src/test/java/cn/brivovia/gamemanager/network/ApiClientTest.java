package cn.brivovia.gamemanager.network;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.brivovia.game1.R;
import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.Screens;
import cn.brivovia.gamemanager.install.InstallManagerTest;

/** Error replies give their connections back to the shared pool, so the requests after them still go out. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

	@Rule
	public final ExternalResource store = Screens.store();

	@Test
	public void errorRepliesLeaveThePoolToLaterRequests() throws Exception {
		final BrivoViaClientApplication app = InstallManagerTest.startedApp();
		final String missing = app.getString(R.string.api_host) + "/files/missing.png";
		// Runs on its own thread, so a request stuck waiting for a pooled connection ends in the
		// 30 s timeout instead of hanging the test.
		Future<JSONObject> later = Executors.newSingleThreadExecutor().submit(new Callable<JSONObject>() {
			public JSONObject call() {
				// more 404 replies than the pool has connections, as a missing slide-show image retried
				assertFalse(ApiClient.download(missing, new ByteArrayOutputStream(), 7, null));
				// This call needs a free connection from the same pool; it only gets one if the
				// 404 replies gave theirs back.
				return ApiClient.postJson(new JSONObject(), app, "/api/client.basic.config.list");
			}
		});
		// A timeout here throws and fails the test.
		assertNotNull(later.get(30, TimeUnit.SECONDS));
	}
}
