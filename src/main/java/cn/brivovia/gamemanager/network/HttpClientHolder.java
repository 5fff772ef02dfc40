/*
 * Lazily builds and holds one process-wide DefaultHttpClient behind a static instance. getClient
 * creates it on first use through initClient, which sets timeouts, HTTP 1.1 with UTF-8 content, a
 * cached user agent, a thread-safe pool of six connections, plain http on port 80, a lenient
 * cookie policy and the retry handler. updateProxy later rewrites the shared client's parameters
 * in place, so its user agent and proxy changes reach every caller of getClient.
 */
package cn.brivovia.gamemanager.network;

import android.net.Proxy;

import cn.brivovia.gamemanager.BrivoViaClientApplication;
import cn.brivovia.gamemanager.util.AppEnvironmentUtil;

import org.apache.http.HttpHost;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpClientHolder {
    private static HttpClientHolder instance;
    private static String userAgent;
    private DefaultHttpClient client;

    /**
     * Replaces instance with a fresh holder before configuring it; it is only called from
     * getClient, whose lock guards this rebuild.
     */
    private static void initClient() {
        instance = new HttpClientHolder();
        HttpRequestRetryHandler retryHandler = new RetryHandler();
        HttpParams params = new BasicHttpParams();

        // Connection and socket timeout of 30 seconds.
        HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
        HttpConnectionParams.setSoTimeout(params, 30 * 1000);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        HttpConnectionParams.setTcpNoDelay(params, true);

        // Turn off stale connection checking.
        HttpConnectionParams.setStaleCheckingEnabled(params, false);

        // Set the user agent and register the http scheme.
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "utf-8");
        HttpProtocolParams.setUserAgent(params, buildUserAgent(false));
        HttpProtocolParams.setUseExpectContinue(params, false);

        // The total cap of 6 equals the value MaxConnPerRoute returns, so a single host may take
        // the whole pool.
        ConnManagerParams.setMaxTotalConnections(params, 6);
        ConnManagerParams.setMaxConnectionsPerRoute(params, new MaxConnPerRoute());

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Only the http scheme on port 80 is registered with this connection manager.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

        ClientConnectionManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);
        DefaultHttpClient httpClient = new DefaultHttpClient(manager, params);

        // Register a cookie spec that doesn't reject cookies.
        EasyCookieSpecFactory factory = new EasyCookieSpecFactory();
        // Registering under the name "easy" and then selecting that name as the cookie policy
        // sends every response cookie through LoggingCookieSpec.
        httpClient.getCookieSpecs().register("easy", factory);
        httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, "easy");

        instance.client = httpClient;
        // RetryHandler allows up to five executions of a request after any IOException.
        instance.client.setHttpRequestRetryHandler(retryHandler);
    }

    private HttpClientHolder() {
    }

    /**
     * Synchronized so concurrent first calls build a single client; it also rebuilds when an
     * instance exists without a client.
     */
    public synchronized static DefaultHttpClient getClient() {
        if (instance == null || instance.client == null) {
            initClient();
        }
        return instance.client;
    }

    /**
     * Builds the agent once from the application's agent, "; " and environment info, caching it in
     * userAgent; force rebuilds it, as updateProxy does.
     */
    private static String buildUserAgent(boolean force){
    	if(userAgent == null || force){
    		StringBuilder sbUserAgent = new StringBuilder(BrivoViaClientApplication.getInstance().getUserAgent());
    		sbUserAgent.append("; ");
    		AppEnvironmentUtil.appendUserAgentInfo(BrivoViaClientApplication.getInstance(), sbUserAgent);
    		userAgent = sbUserAgent.toString();
    	}
    	return userAgent;
    }
    
    /**
     * A true status points the default proxy at the system default host and port, and false
     * removes any proxy; the user agent is rebuilt in both cases.
     */
    public static void updateProxy(boolean status){

	    	HttpParams params = getClient().getParams();

	    	HttpProtocolParams.setUserAgent(params, buildUserAgent(true));
	    	if(status){
	    		try{
	    			params.setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(Proxy.getDefaultHost(), Proxy.getDefaultPort()));
	    		}catch(Exception e){
	    			e.printStackTrace();
	    		}
	    	}
	        else{
	        	params.removeParameter(ConnRoutePNames.DEFAULT_PROXY);
	        }
    }
    
}
