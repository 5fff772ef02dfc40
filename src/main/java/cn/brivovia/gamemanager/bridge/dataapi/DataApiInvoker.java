/*
 * Carries out one page data request. It first looks for a cached reply keyed by a hash of the
 * params. Otherwise it checks the network and posts the params as gzipped, encrypted JSON,
 * retrying on failure. A reply whose state code starts with "200" goes to the page and, when at
 * least one second of cache time was set, is stored for that many whole seconds. Failures are
 * reported to the page under the callback id as numeric error codes. Each instance can be invoked
 * once.
 */
package cn.brivovia.gamemanager.bridge.dataapi;

import android.os.SystemClock;

import cn.brivovia.game1.browser.BrowserTab;
import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.log.Logger;
import cn.brivovia.gamemanager.network.ClientInfo;
import cn.brivovia.gamemanager.network.HttpClientHolder;
import cn.brivovia.gamemanager.network.NetworkType;
import cn.brivovia.gamemanager.util.AppEnvironmentUtil;
import cn.brivovia.gamemanager.util.FileUtil;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class DataApiInvoker {

    private final BrowserTab tab;
    private final String url;
    private final JSONObject params;
    private final String callbackId;

    /**
     * Set by readCache from a hash of params; handleResponse stores a reply only when this is
     * non-null.
     */
    private String cacheKey = null;// cache缓存系统将通过此key存放

    /**
     * Made once per invoker, so every retry sends the same id in the body.
     */
    private final String requestId;

    /**
     * Extra attempts after the first: the loop makes retryCount + 1 tries, so the default of 1
     * gives two.
     */
    private int retryCount = 1;

    /**
     * Lifetime in milliseconds for storing a reply; readCache looks up the store whatever this
     * value is.
     */
    private long cacheTime = 0;

    private boolean invoked = false;

    private long requestStart = 0;

    /**
     * Removes callbackId from the caller's own params object, so the cache key and body built from
     * params do not depend on the callback id.
     */
    public DataApiInvoker(BrowserTab tab, String url, JSONObject params, String callbackId) {
        this.callbackId = callbackId;
        if (null != params && params.has("callbackId")) {
            params.remove("callbackId");
        }

        this.params = params;
        this.url = url;
        this.tab = tab;

        // 请求的id，随请求体一起发送给服务器
        requestId = String.valueOf(FileUtil.generateId());
    }

    /**
     * Accepts 0 to 6 and silently ignores anything else. Example: 3 gives four attempts, while 7
     * leaves the previous value.
     */
    public void setRetryCount(int v) {

        if (v < 0 || v > 6) {
            return;
        }

        retryCount = v;
    }

    /**
     * Negative values are ignored; 0 keeps replies out of the store.
     */
    public void setCacheTime(long v) {
        if (0 <= v) {
            cacheTime = v;
        }
    }

    /**
     * A second invoke throws RuntimeException before any cache or network work.
     */
    private void markInvoked() {

        if (invoked) {
            throw new RuntimeException("DataApiInvoker has been invoked");
        }

        invoked = true;
    }

    /**
     * The cache is checked before the network state, so a cached reply is served even while
     * offline.
     */
    public void invoke() {
        markInvoked();

        String currentResult = this.readCache();
        if (null != currentResult) {
            deliverCache(currentResult);

            return;
        }

        NetworkType currentNetwork = BrivoViaClientApplication.getInstance().getNetworkType();

        if (currentNetwork == NetworkType.UNAVAILABLE) {
            DataApiUtils.sendErrorCode(tab, callbackId, 4000000, "NetworkState UNAVAILABLE");
            return;
        }

        requestFromServer();
    }

    private void requestFromServer() {
        Logger.verbose("RETRY " + retryCount);
        HttpPost post = this.buildPost();

        // buildPost has already sent error 4000003 to the page.
        if (null == post) {
            return;
        }

        boolean success = false;

        int statusCode = -1;
        String reasonPhrase = null;

        // Example: with retryCount 2, attempts run for i = 0, 1 and 2, stopping early at the first
        // 200 response.
        for (int i = 0; i <= retryCount; i++) {
            InputStream is = null;
            HttpEntity resEntity = null;

            try {
                HttpResponse res = HttpClientHolder.getClient().execute(post);

                resEntity = res.getEntity();
                StatusLine status = res.getStatusLine();
                statusCode = status.getStatusCode();
                if (statusCode == 200) {
                    statusCode = -1;
                    is = resEntity.getContent();

                    // The body is read fully, cut to the range AppEnvironmentUtil reports,
                    // gunzipped, then decoded as UTF-8 text.
                    byte[] data = DataApiUtils.readAll(is);

                    byte[] realData = DataApiUtils.trimPayload(data);

                    byte[] jsonData = DataApiUtils.gunzip(realData);

                    String result = new String(jsonData, "UTF-8");

                    Logger.verbose(">>> response: " + result);

                    // handleResponse replies to the page itself, including for a non-200 state
                    // code, so the loop stops here even for server-side errors.
                    handleResponse(result);

                    success = true;
                    break;
                } else {
                    // 非200时不等待，直接进入下一次重试
                    reasonPhrase = status.getReasonPhrase();
                }
            } catch (Exception e) {
                // After an exception the final error carries code -1 and a null reason, which
                // sendError turns into "unknown error".
                statusCode = -1;
                reasonPhrase = null;
                e.printStackTrace();
                // Waits 2 s only after exceptions and never after the last attempt. Example:
                // retryCount 2 sleeps after failures at i = 0 and i = 1.
                if (retryCount > 0 && i < retryCount) {
                    Logger.verbose("sleep " + i);
                    SystemClock.sleep(2000);
                }
            } finally {
                // Releases the entity and stream on every attempt, before the next attempt reuses
                // the same post.
                FileUtil.consumeQuietly(resEntity);
                FileUtil.closeQuietly(is);
            }
        }

        if (!success) {
            // 如果所有重试都失败，则提示请求失败
            DataApiUtils.sendErrorCode(tab, callbackId, statusCode, reasonPhrase);
        }

    }

    /**
     * Turns the server text into a page reply; text that is not JSON is reported as 4000002.
     */
    private void handleResponse(String result) {
        JSONObject re = null;
        try {
            re = new JSONObject(result);
        } catch (JSONException e1) {
            DataApiUtils.sendErrorCode(tab, callbackId, 4000002,
                "parse json from server error");
            e1.printStackTrace();
            return;
        }

        if (null == re) {
            return;
        }

        Logger.verbose("giftlog DataApiresult : " + re.toString());
        JSONObject state = re.optJSONObject("state");
        String stateCode = null;
        if (null != state) {
            stateCode = state.optString("code");
        }
        Logger.verbose("giftlog DataApistateCode : " + stateCode);
        // Any code beginning with "200" counts as success, for example "200" or "2001".
        if (null != stateCode && stateCode.startsWith("200")) {
            if (null != cacheKey) {
                // 当cache时长不小于1秒的情况下，需要缓存服务器返回结果
                if (cacheTime >= 1000) {
                    // The lifetime is cut to whole seconds: cacheTime 1500 stores the reply for 1
                    // second.
                    BrivoViaClientApplication.getInstance().getConfigStore().put(cacheKey, result,
                        (int) (cacheTime / 1000));
                }
            }

            Logger.verbose("giftlog before send2webview");
            Logger.verbose("giftlog  result = " + re);
            DataApiUtils.sendResult(tab, callbackId, re);
        } else {
            // Without a state object, code and message are empty, so the page gets 4000004 and
            // "unknown error".
            DataApiUtils.sendError(tab, callbackId, stateCode, null != state ? state.optString("msg") : null);
        }

    }

    /**
     * Adds "cache": true to a stored reply so the page can tell it from a fresh one; unparsable
     * stored text is reported as 4000001.
     */
    private void deliverCache(String currentResult) {
        JSONObject reJson;
        try {
            reJson = new JSONObject(currentResult);
            reJson.put("cache", true);
            DataApiUtils.sendResult(tab, callbackId, reJson);
        } catch (JSONException e) {
            e.printStackTrace();
            DataApiUtils.sendErrorCode(tab, callbackId, 4000001,
                "parse json from cache error");
        }
    }

    /**
     * Errors from hashing or from the store are swallowed and return null, so invoke falls through
     * to the network. If hashing fails, cacheKey stays null and the reply is not stored later.
     */
    private String readCache() {
        String currentResult = null;

        try {
            if (null == cacheKey) {
                cacheKey = FileUtil.hash(params.toString());
            }
            if (null != cacheKey) {
                currentResult = BrivoViaClientApplication.getInstance().getConfigStore().get(cacheKey);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return currentResult;
    }

    /**
     * Body pipeline: JSON text, then UTF-8 bytes, then gzip, then AppEnvironmentUtil.encryptBytes.
     * The result is labelled with the content type set below.
     */
    private HttpPost buildPost() {
        HttpPost result = null;

        try {
            result = new HttpPost(url);

            // Works on a copy parsed from text, so removing keys and adding fields leave params,
            // and thus the cache key, untouched.
            JSONObject jsonObject = new JSONObject(params.toString());
            if (jsonObject.has("cache")) {
                jsonObject.remove("cache");
            }

            if (jsonObject.has("url")) {
                jsonObject.remove("url");
            }

            if (jsonObject.has("callbackId")) {
                jsonObject.remove("callbackId");
            }

            // Any "id" sent by the page is replaced with this invoker's request id.
            jsonObject.put("id", requestId);

            // attachClientInfo runs while the log string is built, before Logger.verbose is
            // entered, so it is called whether or not verbose logging is on.
            Logger.verbose("fillORAddClientObject: " + ClientInfo.attachClientInfo(jsonObject, false));

            byte[] bodyData = jsonObject.toString().getBytes("UTF-8");

            bodyData = DataApiUtils.gzip(bodyData);

            byte[] realData = AppEnvironmentUtil.encryptBytes(bodyData);

            ByteArrayEntity body = new ByteArrayEntity(realData);
            body.setContentType("application/x-www-form-urlencoded");

            result.setEntity(body);
        } catch (Exception e) {
            e.printStackTrace();
            DataApiUtils.sendErrorCode(tab, callbackId, 4000003, "build request error");

            // A null return tells requestFromServer to stop without sending anything.
            result = null;
        }

        return result;
    }

}
