package de.galletix.viewer.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * How the large image and preview generators read the image URL of a viewer page and scale it.
 */
public class LargeImageGeneratorTest {

    @BeforeClass
    public static void startServices() throws Exception {
        Services.start();
        Services.clearCache();
    }

    @Test
    public void theSrcOfTheMarkedImageTagIsTaken() {
        String page = "<img id=\"image\" class=\"page\" src=\"http://host/content?action=image\"/>";
        assertEquals("http://host/content?action=image", LargeImageGenerator.getImageUrlFromHtml(page, "none"));
    }

    @Test
    public void aSizeFirstOrLastInTheUrlIsScaled() {
        // A width of 400 with height 0, so the height follows from the URL's own proportions.
        LargeImageGenerator generator = new LargeImageGenerator(null, Map.of(), new UrlInfo("", 400, 0, "jpg", 72), false, false);
        String url = "http://localhost:8082/viewer/content?width=800&action=image&sourcepath=PPN0001/00000001.jpg&height=1200";
        // requestImage's result must be positive after a successful request.
        assertTrue(generator.requestImage(url) > 0);
        assertTrue(generator.isImageInCache(url));
        // The width goes from 800 to 400 and the height from 1200 to 600 in proportion. The file
        // name is the parameters in request order, without action, joined by "_", with the slash
        // of the sourcepath turned into "_". The cache was emptied beforehand, so only this
        // rendering is in the folder.
        assertEquals("width=400_sourcepath=PPN0001_00000001.jpg_height=600.jpg", new File(Services.CACHE, "PPN0001/00000001.jpg").list()[0]);
    }
}
