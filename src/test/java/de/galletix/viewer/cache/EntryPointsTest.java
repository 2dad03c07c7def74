/*
 * Runs four command-line main methods and checks what each printed. The services are started once
 * for the class. Two tests route their requests through the proxy settings, and these are cleared
 * after every test so that they do not carry over.
 */
package de.galletix.viewer.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Pattern;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The command-line checks, run from the repository root as the README says, against the viewer
 * stand-in; the two with fixed example hosts reach it as their proxy.
 */
public class EntryPointsTest {

    @BeforeClass
    public static void startServices() throws Exception {
        Services.start();
    }

    @After
    public void clearProxy() {
        // These system properties stay set for the whole JVM, so without this step the following
        // tests would also send their requests through the proxy.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private static void useStandInAsProxy() {
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "8082");
    }

    @Test
    public void recordFinderPrintsTheMissingRecords() throws Exception {
        String printed = Services.printed(() -> RecordFinder.main(new String[0]));
        assertEquals("Missing records:\nPPN_PPN9999\n", printed);
    }

    @Test
    public void cacheTestFindsThePageThroughBothServices() throws Exception {
        useStandInAsProxy();
        String printed = Services.printed(() -> CacheTest.main(new String[0]));
        String url = "looking for http://viewer.library.example/viewer/content?action=image&sourcepath=MS137_AJ95_150_6/00000141.jpg&width=800&height=1200&";
        // Splitting on the quoted URL gives one part more than its number of occurrences when text
        // follows the last one. Here "false\nfalse\n" follows it, so two occurrences give 3 parts,
        // and 3 - 1 = 2.
        assertEquals(printed, 2, printed.split(Pattern.quote(url)).length - 1);
        assertTrue(printed, printed.endsWith("false\nfalse\n"));
    }

    @Test
    public void largeImageGeneratorChecksThePageImage() throws Exception {
        useStandInAsProxy();
        String printed = Services.printed(() -> LargeImageGenerator.main(new String[0]));
        assertTrue(printed, printed.contains("Image url = http://viewer.example/nol/content?action=image&sourcepath=2920/00000030.jpg&width=800&"));
        assertTrue(printed, printed.contains("image is not in cache"));
    }

    @Test
    public void iiifLargeImageGeneratorPrintsTheImageUrl() throws Exception {
        String printed = Services.printed(() -> IIIFLargeImageGenerator.main(new String[0]));
        // The URL points at localhost, so no proxy is needed.
        assertEquals("http://localhost:8082/viewer/iiif/image/1311860407670/00000001.tif/full/40,/0/default.jpg\n", printed);
    }
}
