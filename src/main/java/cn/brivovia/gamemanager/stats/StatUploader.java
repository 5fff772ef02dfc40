package cn.brivovia.gamemanager.stats;

import android.content.Context;

import cn.brivovia.gamemanager.network.ApiClient;
import cn.brivovia.gamemanager.util.FileUtil;
import cn.brivovia.gamemanager.util.ThreadUtil;

import org.apache.http.HttpResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects stat lines ("event`a`b`c") and uploads them to the server's /stat.html, one line each,
 * gzipped. Lines wait in memory until an upload succeeds; one upload runs at a time.
 */
public class StatUploader {

    private final Context context;
    private final List<String> pending = new ArrayList<String>();
    private boolean uploading;

    public StatUploader(Context context) {
        this.context = context;
    }

    public void addStat(String line) {
        synchronized (pending) {
            pending.add(line);
            if (uploading) {
                return;
            }
            uploading = true;
        }
        ThreadUtil.runInBackground(new Runnable() {
            public void run() {
                upload();
            }
        });
    }

    /**
     * Sends what is pending until nothing is left or a send fails.
     */
    void upload() {
        while (true) {
            List<String> lines;
            synchronized (pending) {
                if (pending.isEmpty()) {
                    uploading = false;
                    return;
                }
                lines = new ArrayList<String>(pending);
            }
            if (!send(lines)) {
                synchronized (pending) {
                    uploading = false;
                }
                return;
            }
            synchronized (pending) {
                pending.subList(0, lines.size()).clear();
            }
        }
    }

    private boolean send(List<String> lines) {
        StringBuilder body = FileUtil.obtainStringBuilder();
        for (String line : lines) {
            body.append(line).append('\n');
        }
        return post(context, "/stat.html", body.toString());
    }

    /**
     * POSTs the text gzipped to the server path; true on HTTP 200. Also used for crash reports.
     */
    public static boolean post(Context context, String path, String text) {
        HttpResponse response = ApiClient.postGzipRequest(context, path, text.getBytes(), 1);
        if (response == null) {
            return false;
        }
        FileUtil.consumeQuietly(response.getEntity());
        return response.getStatusLine().getStatusCode() == 200;
    }
}
