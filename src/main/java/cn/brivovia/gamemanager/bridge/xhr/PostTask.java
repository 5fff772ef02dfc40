/*
 * Sends a POST body on the executor and reports the outcome to the owning request. A non-200
 * status goes to fail with no retry; a 200 reply is dispatched as headers and then as body text,
 * and nothing is cached. The stream and entity are released and the request object freed whatever
 * the outcome.
 */
package cn.brivovia.gamemanager.bridge.xhr;

import android.webkit.WebView;

import cn.brivovia.gamemanager.network.HttpClientHolder;
import cn.brivovia.gamemanager.util.FileUtil;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

class PostTask implements Runnable {
	final XhrRequest owner;
	final String body;
	final WebView view;
	
    PostTask(XhrRequest owner, String body, WebView view) {
        this.owner = owner;
        this.body = body;
        this.view = view;
    }

    @Override
    public void run() {
    	StatusLine statusLine;
		HttpEntity entity = null;
		InputStream inputStream = null;
		try {
			// The cast to HttpPost below relies on sendPost, which starts this task only when the
			// request method is POST.
			StringEntity reqEntity = new StringEntity(body);
			reqEntity.setContentType("application/x-www-form-urlencoded");
			((HttpPost) owner.request).setEntity(reqEntity);

			HttpResponse response = HttpClientHolder.getClient().execute(owner.request);
			entity = response.getEntity();
			statusLine = response.getStatusLine();

			if (statusLine.getStatusCode() != 200) {
				owner.fail(view, statusLine.getStatusCode(), statusLine.getReasonPhrase());
				return;
			}
			owner.dispatchHeaders(view, response, statusLine);
			inputStream = entity.getContent();
			String content = owner.readStream(inputStream);
			owner.dispatchResult(view, statusLine.getStatusCode(), statusLine.getReasonPhrase(), content, false);
		} catch (Exception e) {
			e.printStackTrace();
			// An exception raised because abort() cancelled the request produces no callback.
			if (!owner.request.isAborted()) {
				owner.fail(view, 500, e.getMessage());
			}

		} finally {
			FileUtil.closeQuietly(inputStream);
			owner.consumeEntity(entity);
			XMLHttpRequestDispatcher.freeXMLHttpRequestObject(view, owner.id);
        }        
    }//end run   
}
