/*
 * Checks how ProgressTrace stores and finds progress entries in a trace file. The trace helper
 * builds an entry from a generator type, an image width, a record id and a page, writeToFile adds
 * it to the file, and readFile and getFromFile read it back. The first test shows that the file
 * keeps one entry per type and width. The second shows that a file with other content reads as
 * null.
 */
package de.galletix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.galletix.viewer.cache.ImageSource;
import de.galletix.viewer.cache.JobManager.GeneratorType;
import de.galletix.viewer.cache.UrlInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProgressTraceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Every entry points at the local viewer with height 0, jpg and resolution 72; only the given
     * width varies.
     */
    private static ProgressTrace trace(GeneratorType type, int width, String pi, String filename, int order) {
        ProgressTrace trace = new ProgressTrace();
        trace.setType(type);
        trace.setInfo(new UrlInfo("http://localhost:8082/viewer", width, 0, "jpg", 72));
        trace.setPi(pi);
        ImageSource image = new ImageSource();
        image.filename = filename;
        image.order = order;
        trace.setImage(image);
        return trace;
    }

    @Test
    public void anEntryOfTheSameTypeAndSizeIsReplacedAndAnotherAppended() throws Exception {
        File file = new File(folder.getRoot(), "trace.tr");
        trace(GeneratorType.THUMBNAIL, 100, "PPN0001", "00000001.jpg", 1).writeToFile(file);
        trace(GeneratorType.THUMBNAIL, 200, "PPN0001", "00000001.jpg", 1).writeToFile(file);
        trace(GeneratorType.PREVIEW, 100, "PPN0001", "00000001.jpg", 1).writeToFile(file);
        // The fourth write has the same type and width as the first, so it takes that entry's
        // place, and three entries remain.
        trace(GeneratorType.THUMBNAIL, 100, "PPN0002", "00000002.tif", 2).writeToFile(file);

        assertEquals(3, ((List<?>) ProgressTrace.readFile(file)).size());
        // The lookup UrlInfo differs from the written one in base URL, format and resolution, yet
        // it still finds the entry.
        ProgressTrace read = ProgressTrace.getFromFile(file, GeneratorType.THUMBNAIL, new UrlInfo("", 100, 0, "", 0));
        assertEquals("PPN0002", read.getPi());
        // Two separately built ImageSource objects compare equal only if ImageSource compares them
        // by content.
        assertEquals(trace(GeneratorType.THUMBNAIL, 100, "PPN0002", "00000002.tif", 2).getImage(), read.getImage());
        assertEquals("PPN0001", ProgressTrace.getFromFile(file, GeneratorType.PREVIEW, new UrlInfo("", 100, 0, "", 0)).getPi());
        // No PDF entry was written, so the lookup gives null.
        assertNull(ProgressTrace.getFromFile(file, GeneratorType.PDF, new UrlInfo("", 100, 0, "", 0)));
    }

    @Test
    public void anUnreadableFileReadsAsNull() throws Exception {
        File file = new File(folder.getRoot(), "trace.tr");
        Files.write(file.toPath(), "not a trace".getBytes());
        // Content that is not a trace gives null, not an exception.
        assertNull(ProgressTrace.getFromFile(file, GeneratorType.THUMBNAIL, new UrlInfo("", 100, 0, "", 0)));
    }
}
