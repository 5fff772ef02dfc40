/*
 * Builds the URL mapping from a config written into a temporary html folder. It checks that links
 * to the listed pages under that folder gain a pagetype parameter, and that every other URL comes
 * back unchanged.
 */
package cn.brivovia.gamemanager.mapping;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Links of the template pages get the pagetype that routes them to native pages. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UrlMappingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private UrlMapping mapping(String html) throws Exception {
        File conf = new File(html, "conf/urlmapping.conf");
        conf.getParentFile().mkdirs();
        FileWriter out = new FileWriter(conf);
        // The comment line, the blank line and the spaces around "=" must all be tolerated, since
        // the tests expect pagetype 10 for netgame-1.html.
        out.write("# page=pagetype\ncdetaillink/sipgamedetail.html=01\n\n/netgame-1.html = 10\n");
        out.close();
        return new UrlMapping(RuntimeEnvironment.getApplication(), conf.getPath());
    }

    @Test
    public void listedPagesGetTheirPagetype() throws Exception {
        String html = tmp.newFolder("html").getPath();
        UrlMapping mapping = mapping(html);

        assertEquals("file://" + html + "/cdetaillink/sipgamedetail.html?gid=7&pagetype=01",
                mapping.mapUrl("file://" + html + "/cdetaillink/sipgamedetail.html?gid=7"));
        assertEquals("file://" + html + "/netgame-1.html?pagetype=10#top",
                mapping.mapUrl("file://" + html + "/netgame-1.html#top"));
        assertEquals(html + "/netgame-1.html?pagetype=10", mapping.mapUrl(html + "/netgame-1.html"));
    }

    @Test
    public void otherUrlsStayAsTheyAre() throws Exception {
        String html = tmp.newFolder("html").getPath();
        UrlMapping mapping = mapping(html);

        // A link that already has a pagetype keeps it, even a different one, and null comes back
        // as null.
        String[] unchanged = {"file://" + html + "/rank-1.html", "http://host/cdetaillink/sipgamedetail.html",
                "file://" + html + "/cdetaillink/sipgamedetail.html?pagetype=02", null};
        for (String url : unchanged) {
            assertEquals(url, mapping.mapUrl(url));
        }
        // A config file that does not exist gives a mapping that leaves URLs alone.
        assertEquals("file:///x/netgame-1.html",
                new UrlMapping(RuntimeEnvironment.getApplication(), "/x/conf/missing.conf").mapUrl("file:///x/netgame-1.html"));
    }
}
