/*
 * Drives a cache filler: it fetches a map of image sources from Solr, builds one generator thread
 * per configured image size and type, starts them and then watches them until all have finished.
 * fillCache runs the steps in a fixed order. It gets the process list, clears and re-parses the
 * size lists from CacheFillerConfiguration, creates the generators and starts them, then hands
 * waiting over to a collector thread and returns. interrupt() can be called from any thread and
 * shares the lock on this with the start step, and myStatus reports progress through DORMANT,
 * INITIALIZING, RUNNING and TERMINATING. main parses command-line flags into the setters,
 * schedules an interrupt after 20 seconds and calls fillCache.
 */
package de.galletix.viewer.cache;

import de.galletix.utils.SolrHelper;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.solr.client.solrj.SolrServerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * fillCache runs on the caller's thread, while the collector thread, the generator threads and any
 * caller of interrupt, getCacheFillerStatus or getDetailedGeneratorStatus touch the same fields
 * from other threads.
 */
public class JobManager {

    private static final Logger logger = LoggerFactory.getLogger(JobManager.class);
    
    private static final String VERSION = "1.0.20190329";

    /**
     * Thumbnail sizes, parsed from getPreviewSizes; they are separate from previewImageConfigs,
     * which feed PreviewImageGenerator.
     */
    private List<UrlInfo> previewConfigs = new LinkedList<UrlInfo>();    
    private List<UrlInfo> largeImageConfigs = new LinkedList<UrlInfo>();
    private List<UrlInfo> fullscreenImageConfigs = new LinkedList<UrlInfo>();
    /**
     * Preview image sizes, parsed from getPreviewImageSizes; they are separate from
     * previewConfigs, which hold thumbnail sizes.
     */
    private List<UrlInfo> previewImageConfigs = new LinkedList<UrlInfo>();
    /**
     * Passed unchanged to every image generator and read by nothing else here; main sets it from
     * the -c flag.
     */
    private boolean csec = false;
    private boolean overwriteCache = false;
    /**
     * Holds one enable flag per generator type. The constructor fills all five keys, so the
     * isGenerate getters always find an entry.
     */
    private Map<GeneratorType, Boolean> generatorMap = new HashMap<GeneratorType, Boolean>();
    
    /**
     * Null means no tracing; each created generator receives this same File via setTraceFile.
     */
    private File traceFile;
    /**
     * Passed to the Solr query in getProcessList; main leaves it null.
     */
    private Date startDate = null;
    private boolean reverse = false;
    /**
     * Set to INITIALIZING at the start of fillCache, so an interrupt issued before fillCache is
     * called is overwritten and has no effect on that run.
     */
    private Status myStatus = Status.DORMANT;
    /**
     * Null until the first fillCache, which is why interrupt and getDetailedGeneratorStatus check
     * for null; its object also serves as the lock for walking the list.
     */
    private LinkedList<AbstractSolrGenerator> generatorList;
    
    /**
     * Keys of generatorMap and the selector for getGeneratorByType.
     */
    public enum GeneratorType {
        LARGEIMAGE, FULLSCREEN, THUMBNAIL, PREVIEW, PDF;
    }
    
    /**
     * Normal cycle is DORMANT, INITIALIZING, RUNNING, then TERMINATING and back to DORMANT once
     * the collector thread has logged results; an early interrupt or an exception goes from
     * INITIALIZING straight to DORMANT.
     */
    public enum Status {
        DORMANT, INITIALIZING, RUNNING, TERMINATING;
    }
    
    /**
     * Reads the enable flags and the overwrite flag from the configuration singleton, so that
     * configuration must be ready before a JobManager is built.
     */
    public JobManager() {
        initGeneratorTypes();
        overwriteCache = CacheFillerConfiguration.getInstance().isOverwriteCache();
    }
    

    private void initGeneratorTypes() {
        CacheFillerConfiguration config = CacheFillerConfiguration.getInstance();
        
        generatorMap.put(GeneratorType.THUMBNAIL, config.getGenerateThumbnailsDefault());
        generatorMap.put(GeneratorType.LARGEIMAGE, config.getGenerateLargeImagesDefault());
        generatorMap.put(GeneratorType.FULLSCREEN, config.getGenerateFullscreenImagesDefault());
        generatorMap.put(GeneratorType.PREVIEW, config.getGeneratePreviewImagesDefault());
        generatorMap.put(GeneratorType.PDF, config.getGeneratePdfsDefault());
    }
    
    
    /**
     * Turns each size string into UrlInfo entries, but only for types that are enabled. An entry
     * like "800x600" gives width 800 and height 600. A missing side stays 0, so "x400" gives 0x400
     * and "800x" gives 800x0. Malformed entries are logged and skipped, not thrown.
     */
    private void getImageConfigs() {
        CacheFillerConfiguration config = CacheFillerConfiguration.getInstance();
        String baseUrlViewer = config.getBaseViewerUrl();
        String previewSizes = config.getPreviewSizes();
        String largeImageSizes = config.getLargeImageSizes();
        String fullscreenImageSizes = config.getFullscreenImageSizes();
        String previewImageSizes = config.getPreviewImageSizes();
        String formatToUse = config.getFormatToUse();
        int resolution = config.getResolutionToUse();
        
        // For thumbnails, both a null and an empty size string add nothing. The other three types
        // below instead add a single 0x0 entry when the string is empty.
        if (previewSizes != null && !previewSizes.isEmpty() && isGenerateThumbnails()) {
            // Commas and semicolons both separate entries, so "200x150;400x300" yields two parts.
            // A string of separators only, like ",;", yields zero parts because split drops
            // trailing empty strings.
            String[] parts = previewSizes.split("[,;]");
            if (parts.length > 0) {
                for (String string : parts) {
                    if (string.contains("x")) {
                        int width = 0;
                        int height = 0;
                        try {
                            // Only the first "x" splits the entry, so "10x20x30" leaves "20x30" as
                            // height, which fails to parse and is skipped.
                            int index = string.indexOf("x");
                            if (!string.substring(0, index).trim().isEmpty()) {
                                // The emptiness test trims but Integer.valueOf does not, so a
                                // padded entry such as " 1024x768" throws and is logged rather
                                // than parsed.
                                width = Integer.valueOf(string.substring(0, index));
                            }
                            if (!string.substring(index + 1).trim().isEmpty()) {
                                height = Integer.valueOf(string.substring(index + 1));
                            }
                            UrlInfo info = new UrlInfo(baseUrlViewer, width, height, formatToUse, resolution);
                            previewConfigs.add(info);
                        } catch (NumberFormatException e) {
                            logger.error("Unable to resolve image dimension " + string);
                        }
                        
                    } else {
                        logger.error("Wrong format for image dimension " + string);
                    }
                    
                }
            }
        }
        
        // A null string disables this type even when its flag is on, while an empty string means
        // one entry of size 0x0.
        if (largeImageSizes != null && isGenerateLargeImages()) {
            if (!largeImageSizes.isEmpty()) {
                String[] parts = largeImageSizes.split("[,;]");
                if (parts.length > 0) {
                    for (String string : parts) {
                        if (string.contains("x")) {
                            int width = 0;
                            int height = 0;
                            try {
                                int index = string.indexOf("x");
                                if (!string.substring(0, index).trim().isEmpty()) {
                                    width = Integer.valueOf(string.substring(0, index));
                                }
                                if (!string.substring(index + 1).trim().isEmpty()) {
                                    height = Integer.valueOf(string.substring(index + 1));
                                }
                                UrlInfo info = new UrlInfo(baseUrlViewer, width, height, formatToUse, resolution);
                                largeImageConfigs.add(info);
                            } catch (NumberFormatException e) {
                                logger.error("Unable to resolve image dimension " + string);
                            }
                            
                        } else {
                            logger.error("Wrong format for image dimension " + string);
                        }
                        
                    }
                }
            } else {
                // Width and height 0 are passed on as-is to UrlInfo.
                UrlInfo info = new UrlInfo(baseUrlViewer, 0, 0, formatToUse, resolution);
                largeImageConfigs.add(info);
            }
        }
        
        
        // Same parsing and empty-string rule as for large images, filling fullscreenImageConfigs.
        if (fullscreenImageSizes != null && isGenerateFullscreenImages()) {
            if (!fullscreenImageSizes.isEmpty()) {
                String[] parts = fullscreenImageSizes.split("[,;]");
                if (parts.length > 0) {
                    for (String string : parts) {
                        if (string.contains("x")) {
                            int width = 0;
                            int height = 0;
                            try {
                                int index = string.indexOf("x");
                                if (!string.substring(0, index).trim().isEmpty()) {
                                    width = Integer.valueOf(string.substring(0, index));
                                }
                                if (!string.substring(index + 1).trim().isEmpty()) {
                                    height = Integer.valueOf(string.substring(index + 1));
                                }
                                UrlInfo info = new UrlInfo(baseUrlViewer, width, height, formatToUse, resolution);
                                fullscreenImageConfigs.add(info);
                            } catch (NumberFormatException e) {
                                logger.error("Unable to resolve image dimension " + string);
                            }
                            
                        } else {
                            logger.error("Wrong format for image dimension " + string);
                        }
                        
                    }
                }
            } else {
                UrlInfo info = new UrlInfo(baseUrlViewer, 0, 0, formatToUse, resolution);
                fullscreenImageConfigs.add(info);
            }
        }
        
        
        // Same parsing and empty-string rule, filling previewImageConfigs from the preview image
        // sizes.
        if (previewImageSizes != null && isGeneratePreviews()) {
            if (!previewImageSizes.isEmpty()) {
                String[] parts = previewImageSizes.split("[,;]");
                if (parts.length > 0) {
                    for (String string : parts) {
                        if (string.contains("x")) {
                            int width = 0;
                            int height = 0;
                            try {
                                int index = string.indexOf("x");
                                if (!string.substring(0, index).trim().isEmpty()) {
                                    width = Integer.valueOf(string.substring(0, index));
                                }
                                if (!string.substring(index + 1).trim().isEmpty()) {
                                    height = Integer.valueOf(string.substring(index + 1));
                                }
                                UrlInfo info = new UrlInfo(baseUrlViewer, width, height, formatToUse, resolution);
                                previewImageConfigs.add(info);
                            } catch (NumberFormatException e) {
                                logger.error("Unable to resolve image dimension " + string);
                            }
                            
                        } else {
                            logger.error("Wrong format for image dimension " + string);
                        }
                        
                    }
                }
            } else {
                UrlInfo info = new UrlInfo(baseUrlViewer, 0, 0, formatToUse, resolution);
                previewImageConfigs.add(info);
            }
        }
    }

    /**
     * Replaces every list with a fresh one so a later fillCache does not add its sizes and
     * generators on top of an earlier run's. It must run before getImageConfigs and
     * createGenerators, which only append.
     */
    private void resetGenerators() {
       previewConfigs = new LinkedList<UrlInfo>();
       largeImageConfigs = new LinkedList<UrlInfo>();
       fullscreenImageConfigs = new LinkedList<>();
       previewImageConfigs = new LinkedList<>();
       generatorList = new LinkedList<>();

    }

    /**
     * Returns once the generators are started; the run continues on their threads and ends when
     * the collector thread sets DORMANT. Any exception in the setup steps stops started generators
     * and resets the settings.
     */
    public void fillCache() {
        try {
            myStatus = Status.INITIALIZING;
            // A Solr failure yields an empty map rather than an exception, so the run continues
            // with generators that get nothing to process.
            Map<String, List<ImageSource>> piList = getProcessList(startDate);
            if (previewConfigs == null && largeImageConfigs == null) {
                logger.warn("No image sizes set. Ending cache filler");
                myStatus = Status.DORMANT;
                return;
            }
            // interrupt() only sets TERMINATING before any generator exists, so this check after
            // the Solr query and the one before the start are where that request stops the run.
            if (myStatus  == Status.TERMINATING) {
                logger.info("Interruption requested.");
                myStatus = Status.DORMANT;
                return;
            }
            // Order matters: clear the lists, parse sizes, then build generators from the parsed
            // lists.
            resetGenerators();
            getImageConfigs();
            createGenerators(reverse, piList);
            // Holds the lock of interrupt() from the check until the threads are started, so an
            // interrupt either stops the run here or reaches the started generators.
            synchronized (this) {
                if (myStatus  == Status.TERMINATING) {
                    logger.info("Interruption requested.");
                    myStatus = Status.DORMANT;
                    return;
                }
                myStatus = Status.RUNNING;
                // Starting inside the lock means interrupt cannot run between the status check and
                // the start; when it gets the lock the threads exist and are alive to be
                // interrupted.
                startGenerators();
            }
            // The collector waits asynchronously, so fillCache does not block until generators
            // finish.
            startCollectorThread();
        } catch (Exception e) {
            logger.error("Caught exception " + e.toString(), e);
            // Sets TERMINATING and interrupts the generators that are already alive before waiting
            // for them.
            interrupt();
            if (generatorList != null) {
                for(AbstractSolrGenerator generator : generatorList) {
                    try {
                        // Waits at most 5 seconds per generator, so with n generators the cleanup
                        // can block up to about 5n seconds; threads still running afterwards are
                        // left running.
                        generator.join(5000);
                    } catch (InterruptedException e1) {
                        logger.error("Error joining generator: " + e1.toString());
                    }
                }  
            }
            
            // Only this failure path restores the defaults; a run that finishes normally keeps
            // csec, reverse, overwriteCache, traceFile and startDate for the next call.
            reset();
        }
        
    }

    /**
     * Waits in a separate thread until all generators have terminated, then logs their results.
     */
    private void startCollectorThread() {
        
        // The thread is created from the caller's thread, so it keeps the JVM alive until all
        // generators end, as long as that caller is not a daemon thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                boolean running;

                do {
                    try {
                        // Polls every 300 ms; an interrupt during the sleep is ignored and the
                        // check simply runs early.
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                    }
                    running = false;
                    // Locks the same list object that interrupt and getDetailedGeneratorStatus
                    // lock, so the loop does not run while they walk the list.
                    synchronized (generatorList) {
                        for (AbstractSolrGenerator generator : generatorList) {
                            // Any state other than TERMINATED counts as running. With an empty
                            // list the loop exits after one sleep and the results are logged with
                            // nothing to report.
                            if (generator.getState() != Thread.State.TERMINATED) {
                                running = true;
                                break;
                            }
                        }
                    }
                } while (running);

                // TERMINATING covers the result logging; DORMANT is set only after analyzeResults
                // returns.
                myStatus = Status.TERMINATING;
                logger.info("All generators have terminated");
                analyzeResults();
                logger.info("Done filling Cache");
                myStatus = Status.DORMANT;
            }
        }).start();
    }

    /**
     * Must be called only once per generator list, since Thread.start throws on a thread that was
     * already started.
     */
    private void startGenerators() {
        for (AbstractSolrGenerator generator : generatorList) {
            generator.start();
        }
    }


    /**
     * Logs each generator's status line in the order the generators were created.
     */
    private void analyzeResults() {
        for(AbstractSolrGenerator generator : generatorList) {
            logger.info(generator.getDetailedStatus());
        }
        
    }

    /**
     * @param piList
     */
    private void createGenerators(boolean reverse, Map<String, List<ImageSource>> piList) {
        // Creates one generator thread per parsed size, in the order thumbnails, large,
        // fullscreen, preview, then one PDF generator. All of them share the same process map, log
        // file, trace file and timing settings.
        CacheFillerConfiguration config = CacheFillerConfiguration.getInstance();
        
        // Read once and applied identically to every generator created below.
        int timeoutInterval = config.getTimeoutInterval();
        int pauseBetweenGenerations = config.getPauseBetweenGenerations();
        int pauseBetweenRequests = config.getPauseBetweenRequests();
        // Every generator receives the same log file path from the configuration.
        File logFile = new File(config.getLogFilepath());
        
        for (UrlInfo info : previewConfigs) {
            logger.info("Creating thumbnail generator for " + info.getImageWidth() + "x" + info.getImageHeight() + " images");
            // One thumbnail generator per parsed thumbnail size, each receiving the same process
            // map and reverse and csec flags.
            ThumbnailGenerator gen = new ThumbnailGenerator(logFile, piList, info, reverse, csec);
            gen.setOverwriteCache(overwriteCache);
            gen.setTimeoutInterval(timeoutInterval);
            gen.setPauseBetweenGenerations(pauseBetweenGenerations);
            gen.setPauseBetweenRequests(pauseBetweenRequests);
            gen.setTraceFile(getTraceFile());
            generatorList.add(gen);
        }

        for (UrlInfo info : largeImageConfigs) {
            logger.info("Creating large image generator for " + info.getImageWidth() + "x" + info.getImageHeight() + " images");
            IIIFLargeImageGenerator gen = new IIIFLargeImageGenerator(logFile, piList, info, reverse, csec);
            gen.setOverwriteCache(overwriteCache);
            gen.setTimeoutInterval(timeoutInterval);
            gen.setPauseBetweenGenerations(pauseBetweenGenerations);
            gen.setPauseBetweenRequests(pauseBetweenRequests);
            gen.setTraceFile(getTraceFile());
            generatorList.add(gen);
        }

        for (UrlInfo info : fullscreenImageConfigs) {
            logger.info("Creating large image generator for " + info.getImageWidth() + "x" + info.getImageHeight() + " images");
            IIIFFullscreenImageGenerator gen = new IIIFFullscreenImageGenerator(logFile, piList, info, reverse, csec);
            gen.setOverwriteCache(overwriteCache);
            gen.setTimeoutInterval(timeoutInterval);
            gen.setPauseBetweenGenerations(pauseBetweenGenerations);
            gen.setPauseBetweenRequests(pauseBetweenRequests);
            gen.setTraceFile(getTraceFile());
            generatorList.add(gen);
        }

        for (UrlInfo info : previewImageConfigs) {
            logger.info("Creating large image generator for " + info.getImageWidth() + "x" + info.getImageHeight() + " images");
            PreviewImageGenerator gen = new PreviewImageGenerator(logFile, piList, info, reverse, csec);
            gen.setOverwriteCache(overwriteCache);
            gen.setTimeoutInterval(timeoutInterval);
            gen.setPauseBetweenGenerations(pauseBetweenGenerations);
            gen.setPauseBetweenRequests(pauseBetweenRequests);
            gen.setTraceFile(getTraceFile());
            generatorList.add(gen);
        }

        // The PDF generator does not depend on any parsed size; it gets a UrlInfo built from the
        // base viewer URL alone, plus TIFF and PDF cache paths.
        if (isGeneratePdf()) {
            logger.info("Creating pdf generator");
            UrlInfo info = new UrlInfo(config.getBaseViewerUrl());
            // The cast holds because the PDF case of getGeneratorByType returns a PdfGenerator.
            PdfGenerator gen = (PdfGenerator) getGeneratorByType(GeneratorType.PDF, logFile, piList, 0, info, reverse, csec);
            gen.setConfig(info);
            gen.setTiffPath(config.getTiffPath());
            gen.setCachePath(config.getPdfCachePath());
            gen.setOverwriteCache(overwriteCache);
            gen.setTimeoutInterval(timeoutInterval);
            gen.setPauseBetweenGenerations(pauseBetweenGenerations);
            gen.setPauseBetweenRequests(pauseBetweenRequests);
            gen.setTraceFile(getTraceFile());
            generatorList.add(gen);
        }
        
    }

    /**
     * Catches only SolrServerException; any other exception from SolrHelper reaches fillCache's
     * catch block and aborts the run.
     */
    private static Map<String, List<ImageSource>> getProcessList(Date startDate) {

        logger.trace("Requesting image list from solr indexer");

        try {
            logger.info("Retrieving image list from solr-indexer");
            HashMap<String, List<ImageSource>> imageMap = SolrHelper.getInstance().getProcesses(startDate);
            logger.info("Finished retrieveing image list from solr-indexer");
            return imageMap;
        } catch (SolrServerException e) {
            logger.error("Failed to get image list from solr-indexer: " + e.getMessage());
        }
        // Collections.emptyMap is immutable, so generators given this map cannot add to it.
        return Collections.emptyMap();
    }

    /**
     * @return the csec
     */
    public boolean isCsec() {
        return csec;
    }

    /**
     * @param csec the csec to set
     */
    public void setCsec(boolean csec) {
        // Takes effect only for generators created by a later fillCache.
        this.csec = csec;
    }

    public boolean isOverwriteCache() {
        return overwriteCache;
    }


    /**
     * A null argument keeps the current value, which the constructor took from the configuration;
     * main relies on this to let the config decide unless -o is given.
     */
    public void setOverwriteCache(Boolean overwriteCache) {
        if (overwriteCache != null) {
            this.overwriteCache = overwriteCache;
        }
    }


    /**
     * @param args
     * @throws ConfigurationException
     * @throws ParseException
     */
    public static void main(String[] args) throws ConfigurationException, ParseException {

        Boolean reverse = false;
        Boolean csec = false;
        Boolean overwriteCache = null; // null means uninitialized, so the config file will be used

        // Stays null unless -t is given, in which case it overrides the configured trace path
        // below.
        File traceFile = null;
        String defaultTraceFilename = "trace.tr";

        Options options = new Options();
        options.addOption("h", false, "show help");
        options.addOption("config", true, "custom configuration file");
        options.addOption("r", false, "run through files in reverse order");
        options.addOption("c", false, "perform cross-section fill: only call the first image of each volume");
        options.addOption("q", false, "quiet mode. Only show warning and error messages");
        options.addOption("o", false, "overwrite existing cache");
        // The argument is required, so parsing fails if -t has no value.
        options.addOption("t", "traceprogress", true, "Trace progress in a separate file, and pick up ");

        CommandLineParser parser = new PosixParser();
        // PosixParser throws ParseException on unknown or incomplete options, which main passes
        // on.
        CommandLine cmd = parser.parse(options, args);

        // start!

        System.out.println("----Starting Cache Filler v" + VERSION + "----");

        // help mode
        if (cmd.hasOption("h")) {
            System.out.println("\n**Help mode for FillCache**");
            System.out.println("*Possible parameters (using no parameter at all will result in this message):");
            for (Option option : options.getOptions()) {
                System.out.println("\t-" + option.getOpt() + " \t" + option.getDescription());
            }
            // Help mode exits before any configuration is read or any JobManager is built.
            return;
        }

        // alternative configuration file
        if (cmd.hasOption("config")) {
            try {
                String configFilePath = cmd.getOptionValue("config");
                // Set before the JobManager is constructed below, whose constructor is the first
                // code in main to read CacheFillerConfiguration.
                CacheFillerConfiguration.setConfigFilePath(configFilePath);
                logger.info("Using custom config file: " + configFilePath);
            } catch (NullPointerException e) {
                logger.warn("No value given for config file parameter. Ignoring.");
            }
        }

        // quiet mode
        if (cmd.hasOption("q")) {
            // The flag is accepted but changes no log level.
            logger.debug("Quiet mode currently unavailable");
        }

        // run through list in reverse
        if (cmd.hasOption("r")) {
            logger.info("Run through images in reverse order");
            reverse = true;
        }

        // cross-section mode: call only the first image of each volume
        if (cmd.hasOption("c")) {
            logger.info("Perform cross-section fill");
            csec = true;
        }


        // overwrite existing cache
        if (cmd.hasOption("o")) {
            logger.info("Overwrite existing cache");
            overwriteCache = true;
        }

        if (cmd.hasOption("t")) {
            String traceFilename = cmd.getOptionValue("t");
            // Falls back to "trace.tr" in the working directory when no name comes back.
            if (traceFilename == null) {
                traceFilename = defaultTraceFilename;
            }
            traceFile = new File(traceFilename);
        }

        // Reads enable flags and the overwrite default from the configuration chosen above.
        JobManager cacheFiller = new JobManager();

        // set parameters based on command line options
        cacheFiller.setCsec(csec);
        // Tracing uses the path from the configuration file, unless -t names another file.
        cacheFiller.setTrace(true);
        if (traceFile != null) {
            cacheFiller.traceFile = traceFile;
        }
        // Passes null unless -o was given, so the configured value stays in effect.
        cacheFiller.setOverwriteCache(overwriteCache);
        // With a null start date the Solr query is made without a date limit from this class.
        cacheFiller.setStartDate(null);
        cacheFiller.setReverse(reverse);

        // interrupt the cache filler after 20 seconds
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The timer starts before fillCache, so the 20 seconds include the Solr query
                    // and generator setup.
                    Thread.sleep(20000);
                } catch (InterruptedException e) {
                }
                cacheFiller.interrupt();
            }
        }).start();

        // run the batch filler accordingly
        cacheFiller.fillCache();

        // Printed as soon as the generators are started, while they and the collector thread are
        // still running.
        System.out.println("----Ending Cache Filler----");

    }

    public Date getStartDate() {
        return startDate;
    }

    /**
     * Read only by the next fillCache when it queries Solr.
     */
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public boolean isReverse() {
        return reverse;
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    /*
     * Trace progress of filling the cache in the trace file configured in the configuration.
     */
    public void setTrace(boolean trace) {
        // Tracing is enabled only if trace is true and the configured path is non-empty; otherwise
        // traceFile becomes null, which switches tracing off.
        String path = CacheFillerConfiguration.getInstance().getTracefilePath();
        if (path != null && !path.isEmpty() && trace) {
            traceFile = new File(path);
        } else {
            traceFile = null;
        }
    }

    
    public File getConfiguredTraceFile() {
        // Unlike setTrace this does not check the path, and new File(null) throws
        // NullPointerException when no trace path is configured.
        return new File(CacheFillerConfiguration.getInstance().getTracefilePath());
    }
    
    public File getTraceFile() {
        return traceFile;
    }

    /**
     * True exactly when a trace file is set, whether from the configuration or from -t.
     */
    public boolean getTrace() {
        return traceFile != null;
    }

    /**
     * @param type
     * @param logFile
     * @param piList
     * @param intervall
     * @param info
     * @param reverse
     * @param csec
     * @return
     */
    private AbstractSolrGenerator getGeneratorByType(GeneratorType type, File logFile, Map<String, List<ImageSource>> piList,
            long intervall, UrlInfo info, boolean reverse, boolean csec) {
        
        // Each image case passes info, reverse and csec to the generator, while the PDF case takes
        // only the log file, map and reverse flag.
        switch(type) {
            case FULLSCREEN:
                return new FullscreenImageGenerator(logFile, piList, info, reverse, csec);
            case LARGEIMAGE:
                return new LargeImageGenerator(logFile, piList, info, reverse, csec);
            case PREVIEW:
                return new PreviewImageGenerator(logFile, piList, info, reverse, csec);
            case THUMBNAIL:
               return new ThumbnailGenerator(logFile, piList, info, reverse, csec);
            case PDF:
               // intervall, info and csec are not passed here; createGenerators sets the PDF
               // generator's UrlInfo afterwards through setConfig.
               return new PdfGenerator(logFile, piList, reverse);
        }
        
        return null;
    }


    public void setGenerateThumbnails(boolean generate) {
        generatorMap.put(GeneratorType.THUMBNAIL, generate);
    }
    public boolean isGenerateThumbnails() {
        // Unboxes the stored Boolean; this getter and those below read the flags that
        // getImageConfigs and createGenerators use.
        return generatorMap.get(GeneratorType.THUMBNAIL);
    }
    
    public void setGenerateLargeImages(boolean generate) {
        generatorMap.put(GeneratorType.LARGEIMAGE, generate);
    }
    public boolean isGenerateLargeImages() {
        return generatorMap.get(GeneratorType.LARGEIMAGE);
    }

    
    public void setGenerateFullscreenImages(boolean generate) {
        generatorMap.put(GeneratorType.FULLSCREEN, generate);
    }
    public boolean isGenerateFullscreenImages() {
        return generatorMap.get(GeneratorType.FULLSCREEN);
    }

    public void setGeneratePreviews(boolean generate) {
        generatorMap.put(GeneratorType.PREVIEW, generate);
    }
    public boolean isGeneratePreviews() {
        return generatorMap.get(GeneratorType.PREVIEW);
    }

    public void setGeneratePdfs(boolean generate) {
        generatorMap.put(GeneratorType.PDF, generate);
    }
    public boolean isGeneratePdf() {
        return generatorMap.get(GeneratorType.PDF);
    }

    /**
     * Shares the lock on this with the start block in fillCache, so an interrupt either stops that
     * start or lands after the threads are running.
     */
    public synchronized void interrupt() {
        
        // Before any generator exists this status change is the only effect, and fillCache checks
        // it at its two checkpoints.
        myStatus = Status.TERMINATING;
     
        if (generatorList != null) {
            // Only generators still alive are interrupted; how each reacts to the interrupt is up
            // to the generator.
            synchronized (generatorList) {
                for (AbstractSolrGenerator generator : generatorList) {
                    if (generator.isAlive()) {
                        generator.interrupt();
                    }
                }
            }
        }
        
    }
    
    
    public Status getCacheFillerStatus() {
        return myStatus;
    }
    
    /**
     * Joins each generator's status with newlines; trim removes the last newline, and the result
     * is "" when there are no generators.
     */
    public String getDetailedGeneratorStatus() {
        StringBuilder sb = new StringBuilder("");
        if (generatorList != null) {
            synchronized (generatorList) {
                for (AbstractSolrGenerator generator : generatorList) {
                    sb.append(generator.getDetailedStatus()).append("\n");
                }
            }
        }
        return sb.toString().trim();
    }


    /**
     * Restores defaults after a failed fillCache; the generator flags and the size lists are left
     * as they were.
     */
    private void reset() {
        startDate = null;
        csec = false;
        reverse = false;
        // Resets to false rather than re-reading the configured default that the constructor used.
        overwriteCache = false;
        traceFile = null;
        
        myStatus = Status.DORMANT;

    }

}
