/*
 * Helpers for the data API. They gzip and gunzip in memory, read a stream to its end, cut a
 * response to the range AppEnvironmentUtil reports, and send results or errors to the page. Errors
 * are sent as {"state":{"code","msg"},"id"} objects through the same callback call as results. An
 * empty code becomes 4000004 and an empty message becomes "unknown error".
 */
package cn.brivovia.gamemanager.bridge.dataapi;

import android.text.TextUtils;

import cn.brivovia.game1.browser.BrowserTab;
import cn.brivovia.gamemanager.bridge.JsBridgeCalls;
import cn.brivovia.gamemanager.util.AppEnvironmentUtil;
import cn.brivovia.gamemanager.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class DataApiUtils {
    static byte[] gzip(byte[] b) throws IOException {

        ByteArrayOutputStream obj = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(obj);

        gzip.write(b);
        gzip.flush();
        // close writes the gzip trailer, so toByteArray must come after it to get a complete
        // stream.
        gzip.close();

        return (obj.toByteArray());
    }

    /**
     * Copies range[1] bytes starting at range[0]; example: range {4, 10} returns data[4..13]. A
     * range past the end of data throws IndexOutOfBoundsException.
     */
    static byte[] trimPayload(byte[] data) {
        int[] range = AppEnvironmentUtil.getDecodeRange(data);

        // start, length
        int realDataLen = range[1];
        int start = range[0];

        byte[] realData = new byte[realDataLen];
        System.arraycopy(data, start, realData, 0, realDataLen);

        return realData;
    }

    static byte[] gunzip(byte[] b) throws IOException {
        ByteArrayOutputStream obj = new ByteArrayOutputStream();
        ByteArrayInputStream bis = new ByteArrayInputStream(b);
        GZIPInputStream gis = new GZIPInputStream(bis);
        byte[] buf = new byte[512];
        int i;
        // Reads in 512-byte chunks until end of stream; input that is not gzip throws IOException.
        while ((i = gis.read(buf)) != -1) {
            obj.write(buf, 0, i);
        }
        gis.close();
        return obj.toByteArray();
    }

    static byte[] readAll(InputStream is) throws IOException {

        ByteArrayOutputStream myMemStream = new ByteArrayOutputStream();
        byte[] b = FileUtil.getBuffer();
        int bytesRead;
        // Reads until the stream reports end, holding the whole body in memory.
        while ((bytesRead = is.read(b)) != -1) {
            myMemStream.write(b, 0, bytesRead);
        }
        return myMemStream.toByteArray();
    }

    /**
     * The reply's "id" field receives the value sendError passes, which is the callback id.
     */
    private static JSONObject buildState(String id, String code, String msg) {
        JSONObject re = new JSONObject();
        JSONObject state;
        try {
            state = new JSONObject();
            state.put("code", code);
            state.put("msg", msg);
            re.put("state", state);
            re.put("id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return re;
    }

    public static void sendResult(BrowserTab tab, String callbackId, JSONObject re) {
        JsBridgeCalls.sendCallbackObject(tab, callbackId, re);
    }

    /**
     * Example: code null and msg "" send {"state":{"code":"4000004","msg":"unknown
     * error"},"id":callbackId}.
     */
    public static void sendError(BrowserTab tab, String callbackId, String code, String msg) {
        if (TextUtils.isEmpty(code)) {
            code = String.valueOf(4000004);
        }

        if (TextUtils.isEmpty(msg)) {
            msg = "unknown error";
        }

        JSONObject re = buildState(callbackId, code, msg);

        sendResult(tab, callbackId, re);
    }

    public static void sendErrorCode(BrowserTab tab, String callbackId, int code, String msg) {
        sendError(tab, callbackId, String.valueOf(code), msg);
    }
}
