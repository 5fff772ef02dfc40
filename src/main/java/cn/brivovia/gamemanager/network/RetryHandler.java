/*
 * Retry policy for the shared HTTP client: any IOException is retried while the execution count is
 * below 5, whatever the exception or request.
 */
package cn.brivovia.gamemanager.network;

import java.io.IOException;

import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.protocol.HttpContext;

final class RetryHandler implements HttpRequestRetryHandler {
    public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
        // Example: a count of 4 retries and a count of 5 stops, so a request runs at most five
        // times.
        if (executionCount >= 5) {
            // Do not retry if over max retry count
            return false;
        }
        return true;
    }
}
