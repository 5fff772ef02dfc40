/*
 * Builds a small archive in memory byte by byte and feeds it to MiniArchiver.unpackArchive. One
 * test checks that a directory entry and a file entry come out on disk with the right content. The
 * other cuts the same bytes at every length from 5 upward. A cut at an entry boundary, or inside
 * the two bytes of a length, must finish quietly. Any other cut must throw a RuntimeException.
 */
package cn.brivovia.gamemanager.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The template archive format: FC 83, a short, then directory and file entries, little-endian. */
public class MiniArchiverTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the low 16 bits of v, low byte first, so 0x8003 goes out as 03 80.
     */
    private static void shortLE(ByteArrayOutputStream out, int v) {
        out.write(v & 0xff);
        out.write((v >> 8) & 0xff);
    }

    /**
     * The layout is the 4-byte header at offsets 0–3, the directory length at 4–5 and "a/b" at
     * 6–8. The name length follows at 9–10, then the 11-byte name at 11–21, two shorts 3 and 0 at
     * 22–25, and "123" at 26–28, 29 bytes in all.
     */
    private static byte[] archive() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xfc);
        out.write(0x83);
        shortLE(out, 0);
        byte[] dir = "a/b".getBytes("utf-8");
        // The high bit marks the entry as a directory: 3 | 0x8000 is written as 03 80.
        shortLE(out, dir.length | 0x8000);
        out.write(dir);
        byte[] name = "a/b/version".getBytes("utf-8");
        shortLE(out, name.length);
        out.write(name);
        // The content length 3, followed by a zero short, comes before the file's bytes.
        shortLE(out, 3);
        shortLE(out, 0);
        out.write("123".getBytes("utf-8"));
        return out.toByteArray();
    }

    @Test
    public void unpacksDirectoriesAndFiles() throws Exception {
        File dir = tmp.newFolder();
        MiniArchiver.unpackArchive(new ByteArrayInputStream(archive()), dir);

        assertTrue(new File(dir, "a/b").isDirectory());
        assertEquals("123", new String(Files.readAllBytes(new File(dir, "a/b/version").toPath()), "utf-8"));
    }

    @Test(timeout = 5000)
    public void truncatedArchiveEndsWithAnErrorInsideAnEntry() throws Exception {
        byte[] whole = archive();
        // Starts at 5, one byte past the header, and stops before 29, so the whole archive is
        // never passed.
        for (int cut = 5; cut < whole.length; cut++) {
            // cuts 5, 9 and 10 fall before or inside an entry's length, which reads as the end
            boolean betweenEntries = cut == 5 || cut == 9 || cut == 10;
            try {
                MiniArchiver.unpackArchive(new ByteArrayInputStream(Arrays.copyOf(whole, cut)), tmp.newFolder());
                assertTrue("cut at " + cut, betweenEntries);
            } catch (RuntimeException e) {
                assertFalse("cut at " + cut, betweenEntries);
            }
        }
    }
}
