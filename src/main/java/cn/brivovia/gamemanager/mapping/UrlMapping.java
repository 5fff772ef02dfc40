package cn.brivovia.gamemanager.mapping;

import android.content.Context;

import cn.brivovia.gamemanager.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Tags local template pages with the pagetype the native pages are opened by. The table comes from
 * the template's conf/urlmapping.conf: one "page path under the template dir=pagetype" a line, '#'
 * starting a comment.
 */
public class UrlMapping {

    private final Map<String, String> pageTypes = new HashMap<String, String>();
    private final String htmlDir;

    public UrlMapping(Context context, String confPath) {
        File confFile = new File(confPath);
        // The template dir is the conf file's grandparent: for /t/conf/urlmapping.conf it is /t.
        htmlDir = confFile.getParentFile().getParent();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(confFile), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                int eq = line.indexOf('=');
                // Skips blank lines, comments, lines without '=' and lines starting with '=' (no
                // page).
                if (line.length() == 0 || line.startsWith("#") || eq <= 0) {
                    continue;
                }
                String page = line.substring(0, eq).trim();
                // Leading slashes are stripped so "/a.html" and "a.html" are the same key.
                while (page.startsWith("/")) {
                    page = page.substring(1);
                }
                // A later line for the same page replaces the earlier one; the value may be empty.
                pageTypes.put(page, line.substring(eq + 1).trim());
            }
        } catch (Exception e) {
            // no template yet: nothing is mapped
        } finally {
            FileUtil.closeQuietly(reader);
        }
    }

    /**
     * A file URL or path of a listed page gets "pagetype=<value>" added to its query; any other
     * URL, and one that already names a pagetype, comes back unchanged.
     */
    public String mapUrl(String url) {
        // "pagetype=" anywhere in the URL, even in the fragment, leaves it untouched.
        if (url == null || url.contains("pagetype=")) {
            return url;
        }
        String path = url.startsWith("file://") ? url.substring("file://".length()) : url;
        if (path.indexOf("://") >= 0) {
            return url;
        }
        // The lookup key ends at whichever of '?' and '#' comes first.
        int end = path.length();
        int query = path.indexOf('?');
        int fragment = path.indexOf('#');
        if (query >= 0) {
            end = query;
        }
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        path = path.substring(0, end);
        // An absolute path under the template dir becomes the relative key.
        if (path.startsWith(htmlDir + "/")) {
            path = path.substring(htmlDir.length() + 1);
        }
        String pageType = pageTypes.get(path);
        if (pageType == null) {
            return url;
        }
        int insertAt = url.indexOf('#');
        if (insertAt < 0) {
            insertAt = url.length();
        }
        String head = url.substring(0, insertAt);
        return head + (head.indexOf('?') >= 0 ? "&" : "?") + "pagetype=" + pageType + url.substring(insertAt);
    }
}
