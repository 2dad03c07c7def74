package de.galletix.viewer.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Starts Solr and the viewer stand-in with stubs/start.sh, as the README does, writes test
 * configurations, runs the cache filler as its main does, and reads what the stand-in was asked.
 */
public class Services {

    public static final File CACHE = new File("run/cache");
    private static final File VIEWER_LOG = new File("run/viewer.log");

    public static void start() throws Exception {
        Process process = new ProcessBuilder("bash", "stubs/start.sh").redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(output);
        assertEquals(output, 0, process.waitFor());
    }

    /**
     * A configuration with every generator off, no trace file and no pauses; each override is a
     * "key=value" line that replaces the default of its key.
     */
    public static File config(File folder, String... overrides) throws IOException {
        Map<String, String> lines = new LinkedHashMap<>();
        for (String line : List.of("solrUrl=http://localhost:8983/solr/collection1",
                "baseViewerUrl=http://localhost:8082/viewer", "formatToUse=jpg", "resolutionToUse=72", "timeoutInterval=10000",
                "logFilepath=" + new File(folder, "failed.log").getAbsolutePath(), "tracefilePath=", "tiffPath=run/media",
                "pdfCachePath=" + new File(folder, "pdf").getAbsolutePath())) {
            lines.put(line.substring(0, line.indexOf('=')), line);
        }
        for (String line : overrides) {
            lines.put(line.substring(0, line.indexOf('=')), line);
        }
        File file = new File(folder, "cachefiller.properties");
        Files.write(file.toPath(), lines.values());
        return file;
    }

    /**
     * Empties the stand-in's cache.
     */
    public static void clearCache() throws IOException {
        if (CACHE.isDirectory()) {
            try (Stream<Path> paths = Files.walk(CACHE.toPath())) {
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).filter(f -> !f.equals(CACHE)).forEach(File::delete);
            }
        }
    }

    public static long viewerLogMark() {
        return VIEWER_LOG.length();
    }

    /**
     * The requests the stand-in logged since the mark.
     */
    public static List<String> requestsSince(long mark) throws IOException {
        byte[] log = Files.readAllBytes(VIEWER_LOG.toPath());
        return List.of(new String(log, (int) mark, log.length - (int) mark, StandardCharsets.UTF_8).split("\n"));
    }

    /**
     * The sourcepath of each image request since the mark, in order, a retry not repeated.
     */
    public static List<String> imageRequestsSince(long mark) throws IOException {
        List<String> sources = new ArrayList<>();
        Pattern pattern = Pattern.compile("action=image&sourcepath=([^&]+)");
        for (String request : requestsSince(mark)) {
            Matcher matcher = pattern.matcher(request);
            if (matcher.find() && (sources.isEmpty() || !sources.get(sources.size() - 1).equals(matcher.group(1)))) {
                sources.add(matcher.group(1));
            }
        }
        return sources;
    }

    /**
     * Fills the cache with the settings given, in the steps of JobManager.main (tracing in the
     * configured trace file), and waits until all generators have ended; startFill does not wait.
     */
    public static JobManager fill(boolean csec, boolean reverse, Boolean overwrite, Date startDate) throws InterruptedException {
        JobManager jobManager = startFill(csec, reverse, overwrite, startDate);
        awaitDormant(jobManager);
        return jobManager;
    }

    public static JobManager startFill(boolean csec, boolean reverse, Boolean overwrite, Date startDate) {
        JobManager jobManager = new JobManager();
        jobManager.setCsec(csec);
        jobManager.setTrace(true);
        jobManager.setOverwriteCache(overwrite);
        jobManager.setStartDate(startDate);
        jobManager.setReverse(reverse);
        jobManager.fillCache();
        return jobManager;
    }

    public static void awaitDormant(JobManager jobManager) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (jobManager.getCacheFillerStatus() != JobManager.Status.DORMANT) {
            assertTrue("cache filler still running", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    /**
     * Runs a main method and returns what it printed.
     */
    public static String printed(ThrowingRunnable main) throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            main.run();
        } finally {
            System.setOut(original);
        }
        String printed = out.toString(StandardCharsets.UTF_8);
        System.out.println(printed);
        return printed;
    }

    public interface ThrowingRunnable {
        void run() throws Exception;
    }
}
