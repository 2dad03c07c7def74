package de.galletix.viewer.cache;

import static de.galletix.viewer.cache.Services.fill;
import static de.galletix.viewer.cache.Services.imageRequestsSince;
import static de.galletix.viewer.cache.Services.requestsSince;
import static de.galletix.viewer.cache.Services.viewerLogMark;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.galletix.utils.ProgressTrace;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The cache filler against the real Solr and the viewer stand-in, with the sample of stubs/.
 */
public class JobManagerTest {

    /** The pages of the sample index in walk order; the stand-in has no image for the last one. */
    private static final List<String> PAGES = List.of("1311860407670/00000001.tif", "1311860407670/00000002.jpg", "PPN0001/00000001.jpg",
            "PPN0001/00000002.jpg", "PPN0001/00000003.jpg", "PPN0002/00000001.jpg", "PPN0002/00000002.tif", "PPN0002/00000003.jpg");
    /**
     * Part of PAGES so that order checks include its request; assertEachPageCached expects no
     * rendering of it.
     */
    private static final String MISSING = "PPN0002/00000003.jpg";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startServices() throws Exception {
        Services.start();
    }

    @Before
    public void clearCache() throws Exception {
        Services.clearCache();
    }

    private void configure(String... overrides) throws Exception {
        // Must come before fill, since it replaces what getInstance returns. Each test gets its
        // own temporary folder, so failed.log and the pdf folder land there.
        CacheFillerConfiguration.setConfigFilePath(Services.config(folder.getRoot(), overrides).getPath());
    }

    /** The number of renderings the stand-in keeps of one page. */
    private static int cached(String page) {
        String[] files = new File(Services.CACHE, page).list();
        // list() returns null when the page folder does not exist, meaning nothing was cached for
        // that page.
        return files == null ? 0 : files.length;
    }

    private static void assertEachPageCached(int renderings) {
        for (String page : PAGES) {
            assertEquals(page, page.equals(MISSING) ? 0 : renderings, cached(page));
        }
    }

    @Test
    public void helpListsTheOptions() throws Exception {
        String printed = Services.printed(() -> JobManager.main(new String[] { "-h" }));
        assertTrue(printed, printed.contains("Help mode") && printed.contains("-t \tTrace progress") && printed.contains("-config"));
    }

    @Test
    public void thumbnailsFillTheCache() throws Exception {
        configure("generateThumbnails=true", "thumbnailSizes=100x");
        long mark = viewerLogMark();
        fill(false, false, null, null);
        // The missing page appears once, even if it was retried, because imageRequestsSince drops
        // a request equal to the one just before it.
        assertEquals(PAGES, imageRequestsSince(mark));
        assertEachPageCached(1);
    }

    @Test
    public void largeImagesFillTheCacheThroughIiif() throws Exception {
        configure("generateLargeImages=true", "largeImageSizes=800x");
        long mark = viewerLogMark();
        fill(false, false, null, null);
        // The sample images are 160 pixels wide, four tiles of 64: the smallest level is 40 wide.
        assertEquals(7, requestsSince(mark).stream().filter(r -> r.startsWith("GET /viewer/iiif/image/") && r.endsWith("/full/40,/0/default.jpg")).count());
        // One rendering per page, the same count as for thumbnails.
        assertEachPageCached(1);
    }

    @Test
    public void fullscreenImagesFillTheCacheThroughIiif() throws Exception {
        configure("generateFullscreenImages=true", "fullscreenImageSizes=1600x");
        long mark = viewerLogMark();
        JobManager jobManager = fill(false, false, null, null);
        assertEquals(7, requestsSince(mark).stream().filter(r -> r.startsWith("GET /viewer/iiif/fullscreen/image/") && r.endsWith("/full/40,/0/default.jpg")).count());
        assertEachPageCached(1);
        // The missing page is counted as checked, so the status reads 8 of 8.
        assertTrue(jobManager.getDetailedGeneratorStatus(), jobManager.getDetailedGeneratorStatus().startsWith("FULLSCREEN:\tchecked 8 out of 8 images"));
    }

    @Test
    public void previewsFillTheCacheWithTheZoomedImage() throws Exception {
        configure("generatePreviewImages=true", "previewImageSizes=", "requestZoomedImage=true");
        long mark = viewerLogMark();
        fill(false, false, null, null);
        // Counts each distinct preview page request; the 8 include the missing page.
        assertEquals(8, requestsSince(mark).stream().filter(r -> r.startsWith("GET /viewer/preview/")).distinct().count());
        // A blank size keeps the page's sizes: 600 wide, and 1200 for the zoomed image.
        assertEachPageCached(2);
        String renderings = String.join(" ", new File(Services.CACHE, PAGES.get(3)).list());
        assertTrue(renderings, renderings.contains("width=600_") && renderings.contains("width=1200_"));
    }

    @Test
    public void pdfsArePagesOfOnePage() throws Exception {
        configure("generatePdfs=true");
        fill(false, false, null, null);
        for (String page : PAGES) {
            // The regular expression replaces everything from the first dot, so
            // "PPN0001/00000001.jpg" becomes "PPN0001/00000001.pdf".
            File pdf = new File(folder.getRoot(), "pdf/" + page.replaceAll("\\..*", ".pdf"));
            // A PDF must exist for every page except MISSING, and for no other.
            assertEquals(pdf.getPath(), !page.equals(MISSING), pdf.isFile());
            if (pdf.isFile()) {
                try (PDDocument document = Loader.loadPDF(pdf)) {
                    assertEquals(1, document.getNumberOfPages());
                }
            }
        }
    }

    @Test
    public void aRerunRequestsNothingAndOverwriteRequestsAgain() throws Exception {
        configure("generateThumbnails=true", "thumbnailSizes=100x", "generatePreviewImages=true", "previewImageSizes=300x");
        fill(false, false, null, null);
        long mark = viewerLogMark();
        JobManager jobManager = fill(false, false, null, null);
        // After the first run, the only image request left is for the page that never got cached.
        assertEquals(List.of(MISSING), imageRequestsSince(mark));
        // Splitting on the phrase and subtracting one counts its occurrences: once in each of the
        // two generators' status texts.
        assertEquals(2, jobManager.getDetailedGeneratorStatus().split("Loaded 0 images").length - 1);

        mark = viewerLogMark();
        jobManager = fill(false, false, true, null);
        // PAGES is already in string order, since digits sort before letters, so the distinct
        // sorted requests can be compared with it directly.
        assertEquals(PAGES, imageRequestsSince(mark).stream().distinct().sorted()
                .collect(Collectors.toList()));
        // With overwrite set, every content image request must carry ignoreCache=true.
        assertTrue(requestsSince(mark).stream().filter(r -> r.contains("action=image")).allMatch(r -> r.contains("ignoreCache=true")));
        // 7 is the 8 pages less the missing one, and the phrase appears once for each of the two
        // generators.
        assertEquals(2, jobManager.getDetailedGeneratorStatus().split("Loaded 7 images").length - 1);
    }

    @Test
    public void crossSectionTakesFirstPagesAndReverseWalksBackwards() throws Exception {
        configure("generateThumbnails=true", "thumbnailSizes=100x");
        long mark = viewerLogMark();
        fill(true, false, null, null);
        // Indexes 0, 2 and 5 are the first pages of 1311860407670, PPN0001 and PPN0002.
        assertEquals(List.of(PAGES.get(0), PAGES.get(2), PAGES.get(5)), imageRequestsSince(mark));

        Services.clearCache();
        mark = viewerLogMark();
        fill(false, true, null, null);
        List<String> reversed = new ArrayList<>(PAGES);
        Collections.reverse(reversed);
        assertEquals(reversed, imageRequestsSince(mark));
    }

    @Test
    public void anInterruptedRunPicksUpWhereItStopped() throws Exception {
        File traceFile = new File(folder.getRoot(), "trace.tr");
        // The 500 ms pause slows the run enough for the interrupt to land before PPN0002 is
        // reached.
        configure("generateThumbnails=true", "thumbnailSizes=100x", "tracefilePath=" + traceFile, "pauseBetweenGenerations=500");
        long mark = viewerLogMark();
        JobManager jobManager = Services.startFill(false, false, null, null);
        // Polls every 20 ms until the first page of PPN0001 has been requested.
        while (!imageRequestsSince(mark).contains("PPN0001/00000001.jpg")) {
            Thread.sleep(20);
        }
        jobManager.interrupt();
        Services.awaitDormant(jobManager);
        // Nothing of PPN0002 may have been requested before the stop.
        assertFalse(imageRequestsSince(mark).contains("PPN0002/00000001.jpg"));

        Services.clearCache();
        mark = viewerLogMark();
        fill(false, false, null, null);
        // The rerun starts again at PPN0001/00000001.jpg, index 2, so 1311860407670 is skipped.
        assertEquals(PAGES.subList(2, PAGES.size()), imageRequestsSince(mark));
    }

    @Test
    public void traceOptionTracesInItsFileAndPicksUpFromIt() throws Exception {
        File traceFile = new File(folder.getRoot(), "progress.tr");
        String config = Services.config(folder.getRoot(), "generateThumbnails=true", "thumbnailSizes=100x").getPath();
        String[] args = { "-config", config, "-t", traceFile.getPath() };
        JobManager.main(args);
        // Joins the generator threads that are still alive after main has returned.
        awaitGenerators();
        ProgressTrace trace = ProgressTrace.getFromFile(traceFile, JobManager.GeneratorType.THUMBNAIL, new UrlInfo("", 100, 0, "jpg", 72));
        // After a full run, the trace holds the last record, PPN0002.
        assertEquals("PPN0002", trace.getPi());

        Services.clearCache();
        long mark = viewerLogMark();
        JobManager.main(args);
        awaitGenerators();
        // The second run resumes from the traced record and requests only PPN0002's pages, indexes
        // 5 to 7.
        assertEquals(PAGES.subList(5, PAGES.size()), imageRequestsSince(mark));
    }

    private static void awaitGenerators() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof AbstractSolrGenerator) {
                // Waits up to 60 seconds for each live AbstractSolrGenerator thread.
                thread.join(60000);
            }
        }
    }

    @Test
    public void unservablePagesLandInTheLogFile() throws Exception {
        configure("generateThumbnails=true", "thumbnailSizes=100x", "generatePreviewImages=true", "previewImageSizes=300x");
        JobManager jobManager = fill(false, false, null, null);
        List<String> logged = Files.readAllLines(new File(folder.getRoot(), "failed.log").toPath());
        // The missing page is logged once for each of the two generators, thumbnail and preview.
        assertEquals(List.of(MISSING, MISSING), logged);
        assertEquals(2, jobManager.getDetailedGeneratorStatus().split("1 images failed to load").length - 1);
    }

    @Test
    public void aStartDateLeavesOlderRecordsOut() throws Exception {
        configure("generateThumbnails=true", "thumbnailSizes=100x");
        long mark = viewerLogMark();
        // 1311860407670 was updated in 2011, the others in 2017 and 2020.
        fill(false, false, null, new Date(1400000000000L));
        // Only the pages of PPN0001 and PPN0002, from index 2 on, are requested.
        assertEquals(PAGES.subList(2, PAGES.size()), imageRequestsSince(mark));
    }

    @Test
    public void sizeStringsGiveOneGeneratorPerSize() throws Exception {
        configure("generateThumbnails=true", "thumbnailSizes=100x200;800x,x;300;ax5", "generateLargeImages=true", "largeImageSizes=",
                "generateFullscreenImages=true", "fullscreenImageSizes=", "generatePreviewImages=true", "previewImageSizes=");
        // No record is that new, so the generators have nothing to do.
        JobManager jobManager = fill(false, false, null, new Date(4000000000000L));
        // Each status line is cut down to the label before its first colon.
        List<String> generators = Arrays.stream(jobManager.getDetailedGeneratorStatus().split("\n")).map(line -> line.substring(0, line.indexOf(':')))
                .collect(Collectors.toList());
        // The thumbnail string gives three generators, and only the first carries its size in its
        // label; each blank size string gives one generator for its type.
        assertEquals(List.of("THUMBNAIL 100x200", "THUMBNAIL", "THUMBNAIL", "LARGEIMAGE", "FULLSCREEN", "PREVIEW"), generators);
    }
}
