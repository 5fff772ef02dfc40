/*
 * Receives each download record, as JSON, once it has been handled.
 */
package cn.brivovia.gamemanager.download;

import org.json.JSONObject;

public interface DownloadCallback {

    void onTaskParsed(final JSONObject downloadRecord);
}
