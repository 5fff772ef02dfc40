/*
 * Bridges a page's XMLHttpRequest calls to native loading. open builds an HttpGet, HttpPost or
 * HttpHead with the given headers; send answers from the expiring cache, from a file under the
 * HTML directory, or over the network; sendPost sends POST bodies. Results reach the page's
 * XMLHttpRequest.setProperties as JSON with the id, readyState 2 or 4, status and text. Work runs
 * on a three-thread pool shared by all instances; only synchronous file reads run on the caller's
 * thread.
 */
package cn.brivovia.gamemanager.bridge.xhr;

import android.webkit.WebView;

import cn.brivovia.game1.browser.BrowserTab;
import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.bridge.JsBridgeCalls;
import cn.brivovia.gamemanager.log.Logger;
import cn.brivovia.gamemanager.memcache.ExpiringCache;
import cn.brivovia.gamemanager.util.FileUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONException;
import org.json.JSONObject;

public class XhrRequest {

	int id;
	private String url;

	/** 0 – UNSENT */
	private int readyState = 0;
	boolean aborted;
	private boolean async;
	HttpRequestBase request;
	private String charset;
	/**
	 * Shared by every instance, so at most three loads run at once and the rest queue.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);

	public XhrRequest(int id, String url) {
		this.id = id;
		this.url = url;
	}

	public void open(WebView tab, String method, String url, boolean async, String userAgent, String referer,
			String cookie) {
		this.async = async;
		prepareRequest(tab, method, url);
		// On an unsupported method no request is built and a 405 failure has already been sent.
		if (request != null) {
			if (userAgent != null) {
				request.setHeader("User-Agent", userAgent);
			}
			if (referer != null) {
				request.setHeader("Referer", referer);
			}
			if (cookie != null) {
				request.setHeader("Cookie", cookie);
			}
		}
	}

	private void prepareRequest(WebView tab, String method, String url) {
		URI uri = URI.create(FileUtil.toUriString(url));
		if ("GET".equalsIgnoreCase(method)) {
			request = new HttpGet(uri);
		} else if ("POST".equalsIgnoreCase(method)) {
			request = new HttpPost(uri);
		} else if ("HEAD".equalsIgnoreCase(method)) {
			request = new HttpHead(uri);
		} else {
			fail(tab, 405, "Method Not Allowed");
		}
	}

	void fail(WebView tab, int status, String message) {
		try {
			JSONObject result = new JSONObject();
			result.put("id", id);
			result.put("readyState", 4);
			result.put("status", status);
			result.put("statusText", message);
			evaluateJs(tab, result.toString(), false);
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			XMLHttpRequestDispatcher.freeXMLHttpRequestObject(tab, id);
		}
		// Set after the finally, so the request is marked done even when building the JSON failed.
		readyState = 4;
	}

	/** 1 – OPENED */
	public void send(final WebView tab) {
		readyState = 1;
		if (request == null) {
			XMLHttpRequestDispatcher.freeXMLHttpRequestObject(tab, id);
			return;
		}

		String cacheFile = null;
		ExpiringCache cache = null;
		// Taken from the jycache-time request header, 0 when absent or not an integer; above 0
		// turns caching on, keyed by the constructor's URL.
		int cacheTime = getCacheTime();
		if (cacheTime > 0) {
			cacheFile = url;
			cache = BrivoViaClientApplication.getInstance().getConfigStore();
			String content = cache.get(cacheFile);
			if (content != null) {
				try {
					// If dispatching the cached hit throws, send falls through and loads normally.
					dispatchResult(tab, 200, "OK", content, true);
					XMLHttpRequestDispatcher.freeXMLHttpRequestObject(tab, id);
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		if (request.getURI().getScheme().equals("file")) {
			// Only file URLs honour async; network requests always run on the executor.
			if (async) {
				executor.execute(new FileLoadTask(this, cacheFile, cache, cacheTime, tab));
			} else {
				loadFromFile(cacheFile, cache, cacheTime, tab, true);
			}
		} else {
			if (aborted) {
				XMLHttpRequestDispatcher.freeXMLHttpRequestObject(tab, id);
			} else {
				executor.execute(new NetworkLoadTask(this, tab, cacheFile, cache, cacheTime));
			}
		}
	}

	void loadFromFile(String cacheFile, ExpiringCache cache, int cacheTime, WebView tab, boolean fromJs) {
		BufferedReader reader = null;
		try {
			BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
			// The URI path is joined to the HTML directory, checked not to escape it, then passed
			// through the URL mapping.
			String path = app.getUrlMapping().mapUrl(pathInDir(app.getHtmlDir(), request.getURI().getPath()));
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(path)));
			StringBuilder sb = new StringBuilder();
			String line;
			// readLine drops line endings, so each line gets '\n' back; a file without a final
			// newline gains one and CRLF becomes LF.
			while ((line = reader.readLine()) != null) {
				sb.append(line).append('\n');
			}
			String content = sb.toString();
			if (cacheFile != null && content.length() > 0) {
				cache.put(cacheFile, content, cacheTime);
			}
			dispatchResult(tab, 200, "OK", content, fromJs);
		} catch (Exception e) {
			// Any error, including a path outside the HTML directory, is reported as status 500.
			fail(tab, 500, e.getMessage());
		} finally {
			FileUtil.closeQuietly(reader);
			XMLHttpRequestDispatcher.freeXMLHttpRequestObject(tab, id);
		}
	}

	private static String pathInDir(String baseDir, String relativePath) throws IOException {
		// Example: baseDir "/data/html" with "/../secret.txt" canonicalizes to "/data/secret.txt",
		// outside "/data/html/", so FileNotFoundException is thrown; otherwise the joined, not
		// canonical, string is returned.
		String joined = baseDir + relativePath;
		String dir = new File(baseDir).getCanonicalPath();
		String target = new File(joined).getCanonicalPath();
		// The separator keeps a sibling such as "/data/html2/x" from passing the prefix test.
		String prefix = dir.endsWith(File.separator) ? dir : dir + File.separator;
		if (!target.equals(dir) && !target.startsWith(prefix)) {
			throw new FileNotFoundException(relativePath);
		}
		return joined;
	}

	private int getCacheTime() {
		Header cacheHeader = request.getFirstHeader("jycache-time");
		if (cacheHeader != null) {
			try {
				return Integer.parseInt(cacheHeader.getValue());
			} catch (NumberFormatException e) {
				// ignore
			}
		}

		return 0;
	}

	public void sendPost(final WebView tab, final String sendData) {
		// Returns without freeing the object when there is no request or its method is not POST.
		if (request == null || !"POST".equals(request.getMethod().toUpperCase())) {
			return;
		}
		executor.execute(new PostTask(this, sendData, tab));
	}

	/** 4 – DONE */
	void dispatchResult(WebView tab, int status, String message, String content, boolean fromJs) throws JSONException {
		// After abort() nothing is sent and readyState is left unchanged.
		if (!aborted) {
			JSONObject result = new JSONObject();
			result.put("id", id);
			result.put("readyState", 4);
			result.put("status", status);
			result.put("statusText", message);
			result.put("responseText", content);
			evaluateJs(tab, result.toString(), fromJs);
			readyState = 4;
		}
	}

	String readStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = FileUtil.getBuffer();
		int count;
		// Bytes are decoded only once all are read, so multi-byte characters split across reads
		// stay intact.
		while ((count = in.read(buffer)) > 0) {
			out.write(buffer, 0, count);
		}
		return new String(out.toByteArray(), charset != null ? charset : "UTF-8");
	}

	/** 2 – HEADERS_RECEIVED */
	final void dispatchHeaders(WebView tab, HttpResponse response, StatusLine statusLine) throws JSONException {
		// Repeated header names keep only the last value, since JSONObject.put replaces earlier
		// entries.
		Header[] headers = response.getAllHeaders();
		JSONObject headersObject = new JSONObject();
		for (Header header : headers) {
			headersObject.put(header.getName(), header.getValue());
		}
		JSONObject result = new JSONObject();
		result.put("id", id);
		result.put("readyState", 2);
		result.put("status", statusLine.getStatusCode());
		result.put("statusText", statusLine.getReasonPhrase());
		result.put("headers", headersObject);
		evaluateJs(tab, result.toString(), false);
	}

	public void setHeader(String name, String value) {
		// Host is dropped regardless of case; other names replace an earlier header of the same
		// name.
		if (!"host".equalsIgnoreCase(name)) {
			request.setHeader(name, value);
		}
	}

	public void parseCharset(String contentType) {
		// Example: "text/html; charset=GBK" splits into "text/html", " charset", "GBK", so charset
		// becomes "GBK" for readStream; a later charset pair wins.
		StringTokenizer tokens = new StringTokenizer(contentType, ";=");
		while (tokens.hasMoreTokens()) {
			String token = tokens.nextToken().trim();
			if (token.equalsIgnoreCase("charset")) {
				if (tokens.hasMoreTokens()) {
					charset = tokens.nextToken().trim();
				}
			}
		}
	}

	void handleResponse(HttpResponse response) {
		
	}

	private void evaluateJs(WebView tab, String json, boolean notifyOnError) {
		JsBridgeCalls.callJs((BrowserTab) tab, "XMLHttpRequest.setProperties", json, notifyOnError);
	}

	void consumeEntity(HttpEntity entity) {
		if (entity != null) {
			try {
				entity.consumeContent();
			} catch (IOException e) {
				Logger.error(e.toString());
			}
		}
	}

	public synchronized void abort() {
		aborted = true;
		// The HTTP request is cancelled only while not done; running tasks then see the abort and
		// skip their failure callback.
		if (readyState != 4 && !request.isAborted()) {
			request.abort();
		}
	}
}
