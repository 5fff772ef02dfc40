/*
 * Exercises the static file helpers on temporary files. Zip archives built in memory are extracted
 * with progress sent to a recording callback, unpacked from a stream into a directory, and
 * directories are cleared. It also checks storage figures, lenient number reading from JSON, SQL
 * quote escaping and URI encoding.
 */
package cn.brivovia.gamemanager.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.brivovia.gamemanager.event.Pair;

/** The file and size helpers the jobs use: data-package extraction, template unzip, cache clearing, storage bars. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Arguments alternate entry name and text content, and each pair becomes one zip entry written
     * as UTF-8.
     */
    private static byte[] zip(String... namesAndContents) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(bytes);
        for (int i = 0; i < namesAndContents.length; i += 2) {
            out.putNextEntry(new ZipEntry(namesAndContents[i]));
            out.write(namesAndContents[i + 1].getBytes("UTF-8"));
            out.closeEntry();
        }
        out.close();
        return bytes.toByteArray();
    }

    /**
     * Records every callback as a string, with progress as its number, so the order of events can
     * be asserted.
     */
    static class Callback implements InstallCallback {
        final List<String> events = new ArrayList<String>();

        public void onStart() { events.add("start"); }
        public void onProgress(int progress) { events.add(String.valueOf(progress)); }
        public void onSuccess() { events.add("success"); }
        public void onFailure() { events.add("failure"); }
    }

    @Test
    public void dataPackageIsExtractedWithProgress() throws Exception {
        File archive = tmp.newFile("game.zip");
        FileOutputStream out = new FileOutputStream(archive);
        // There are two four-byte entries, so half the archive is done after the first, and a
        // progress of 50 is expected.
        out.write(zip("com.game/data/a.bin", "aaaa", "com.game/b.bin", "bbbb"));
        out.close();
        File dest = tmp.newFolder("obb");
        Callback callback = new Callback();

        FileUtil.download(archive.getPath(), dest, callback);

        assertEquals("aaaa", FileUtil.readText(new java.io.FileInputStream(new File(dest, "com.game/data/a.bin"))));
        assertTrue(new File(dest, "com.game/b.bin").exists());
        assertEquals("start", callback.events.get(0));
        assertTrue(callback.events.contains("50"));
        assertEquals(Arrays.asList("100", "success"), callback.events.subList(callback.events.size() - 2, callback.events.size()));
    }

    @Test
    public void brokenDataPackageFails() throws Exception {
        File archive = tmp.newFile("broken.zip");
        FileOutputStream out = new FileOutputStream(archive);
        out.write("not a zip".getBytes());
        out.close();
        Callback callback = new Callback();

        FileUtil.download(archive.getPath(), tmp.newFolder("obb"), callback);

        // A file that is not a zip must report start, then failure, with no progress in between.
        assertEquals(Arrays.asList("start", "failure"), callback.events);
    }

    @Test
    public void templateZipStreamIsUnpackedAndEntriesLeavingTheDirAreSkipped() throws Exception {
        File dir = new File(tmp.getRoot(), "html");
        // The archive holds a version file, a nested config and an entry named ../evil whose path
        // would land outside dir. The html dir is not created beforehand.
        FileUtil.copyStream(new ByteArrayInputStream(zip("version", "12\n", "conf/urlmapping.conf", "x=01", "../evil", "x")), dir);

        // readVersion must ignore the trailing newline in "12\n".
        assertEquals(12, FileUtil.readVersion(new java.io.FileInputStream(new File(dir, "version"))));
        assertTrue(new File(dir, "conf/urlmapping.conf").exists());
        assertFalse(new File(tmp.getRoot(), "evil").exists());
    }

    @Test
    public void clearingADirectoryCountsTheFreedBytesAndKeepsTheDir() throws Exception {
        // 300 bytes sit at the top and 200 in a subfolder. The freed count covers nested files,
        // the subfolder goes too, and dir itself stays.
        File dir = tmp.newFolder("webimages");
        new File(dir, "sub").mkdirs();
        FileOutputStream a = new FileOutputStream(new File(dir, "a.png"));
        a.write(new byte[300]);
        a.close();
        FileOutputStream b = new FileOutputStream(new File(dir, "sub/b.png"));
        b.write(new byte[200]);
        b.close();

        assertEquals(500, FileUtil.clearDirectory(dir, false));
        assertTrue(dir.exists());
        assertEquals(0, dir.list().length);
        // A directory that does not exist frees nothing.
        assertEquals(0, FileUtil.clearDirectory(new File(dir, "missing"), false));
    }

    @Test
    public void storageBarsShowUsedOverTotalAndPercent() {
        assertNull(FileUtil.getStorageInfo(null));
        List checks = new ArrayList();
        // 1536 used of 2048 gives "1.5K/2.0K" and 75 percent. The null entry is dropped, which
        // leaves one result.
        checks.add(new Pair(Long.valueOf(1536), Long.valueOf(2048)));
        checks.add(null);

        List info = FileUtil.getStorageInfo(checks);

        assertEquals(1, info.size());
        assertEquals("1.5K/2.0K", ((Pair) info.get(0)).first);
        assertEquals(75, ((Pair) info.get(0)).second);
        Pair internal = FileUtil.createInternalStorageCheck();
        // The device's own internal storage figures must have the first value no larger than the
        // second.
        assertTrue((Long) internal.first <= (Long) internal.second);
    }

    @Test
    public void serverValuesAndSqlLiterals() throws Exception {
        // getLong takes numbers as they are, trims and parses numeric strings, and gives 0 for
        // unparsable or missing keys.
        JSONObject json = new JSONObject("{\"n\":1400000000000,\"s\":\" 42 \",\"bad\":\"x\"}");
        assertEquals(1400000000000L, FileUtil.getLong(json, "n"));
        assertEquals(42, FileUtil.getLong(json, "s"));
        assertEquals(0, FileUtil.getLong(json, "bad"));
        assertEquals(0, FileUtil.getLong(json, "missing"));
        // escapeSql doubles single quotes. toUriString percent-encodes the space, the non-ASCII
        // character as its UTF-8 bytes and the pipe, but keeps "/", "?", "&" and "=" as they are.
        assertEquals("it''s", FileUtil.escapeSql("it's"));
        assertEquals("http://h/a%20b?k=%E4%B8%AD&x=%7C", FileUtil.toUriString("http://h/a b?k=中&x=|"));
    }
}
