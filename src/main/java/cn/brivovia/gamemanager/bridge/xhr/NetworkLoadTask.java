/*
 * Runs a GET or HEAD over HTTP on the executor and hands the outcome to the owning request, which
 * turns it into JavaScript callbacks. On status 200 it dispatches headers, reads the body in the
 * request's charset, caches a non-empty body when a cache key was given, then dispatches the
 * result.
 */
package cn.brivovia.gamemanager.bridge.xhr;

import android.os.SystemClock;
import android.webkit.WebView;

import cn.brivovia.gamemanager.log.Logger;
import cn.brivovia.gamemanager.memcache.ExpiringCache;
import cn.brivovia.gamemanager.network.HttpClientHolder;
import cn.brivovia.gamemanager.util.FileUtil;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;

class NetworkLoadTask implements Runnable {
	final XhrRequest owner;
	final WebView view;
	final String url;
	final ExpiringCache cache;
	final int cacheTime;

    NetworkLoadTask(XhrRequest owner, WebView view, String url, ExpiringCache cache, int cacheTime) {
        this.owner = owner;
        this.view = view;
        this.url = url;
        this.cache = cache;
        this.cacheTime = cacheTime;
    }
    
    @Override
    public void run() {
        // up to three attempts; the request object is always released at the end
        try {
            for (int retry = 1; retry <= 3; ++retry) {
                // Checked before each attempt, so an abort between retries ends the task with no
                // callback.
                if (owner.aborted) {
                    return;
                }
                StatusLine statusLine;
                HttpEntity entity = null;
                InputStream inputStream = null;

				try {
					HttpResponse response = HttpClientHolder.getClient().execute(owner.request);
					entity = response.getEntity();
					statusLine = response.getStatusLine();
					// Non-200 replies are retried at once with no pause; only the third is
					// reported through fail, after which the loop ends.
					if (statusLine.getStatusCode() != 200) {
						if (retry == 3) {
							owner.fail(view, statusLine.getStatusCode(), statusLine.getReasonPhrase());
							continue;
						}
						continue;
					}
					owner.handleResponse(response);
					owner.dispatchHeaders(view, response, statusLine);
					inputStream = entity.getContent();
					String content = owner.readStream(inputStream);
					Logger.verbose(">>>> XHR READ content length: " + content.length());
					if (url != null && content.length() > 0) {
						cache.put(url, content, cacheTime);
					}
					owner.dispatchResult(view, statusLine.getStatusCode(), statusLine.getReasonPhrase(), content, false);
				} catch (Exception e) {
					e.printStackTrace();
					// An exception caused by abort() is not reported; other errors wait 3000 ms
					// and retry, and the third is reported as status 500.
					if (!owner.request.isAborted()) {
						if (retry < 3) {
							SystemClock.sleep(3000L);
							continue;
						}
						owner.fail(view, 500, e.getMessage());
					}
				} finally {
					FileUtil.closeQuietly(inputStream);
					owner.consumeEntity(entity);
				}

				// Reached after a success, after a reported last error, or after an aborted
				// attempt, so no further attempt runs.
				return;
			}
		} finally {
			XMLHttpRequestDispatcher.freeXMLHttpRequestObject(view, owner.id);
		}
	}
}
