/*
 * Walks a map from volume identifier to image list and, for each image, asks a subclass for its
 * URLs. It checks each URL against the cache and requests it when it is missing or when
 * overwriting is on. Along the way it counts loaded, failed and checked images for
 * getDetailedStatus. Volumes go in sorted identifier order, reversed if asked; images go in
 * ascending order within each volume. A ProgressTrace created by setTraceFile stores the volume
 * and first image about to be processed. A later run skips everything until that pair is reached.
 * imageMap and imageConfig must be set before start, and setConfig must come before setTraceFile,
 * which reads it.
 */
package de.galletix.viewer.cache;

import de.galletix.utils.CommonUtils;
import de.galletix.utils.ProgressTrace;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSolrGenerator extends Thread {

    protected final Logger logger = LoggerFactory.getLogger(AbstractSolrGenerator.class);

    protected String classDescription = "abstract";
    protected static final long HOURMILLIS = 60l * 60l * 1000l;
    /**
     * Two integer digits and one decimal, so 7.5 prints as "07.5".
     */
    private DecimalFormat percentFormat = new DecimalFormat("00.0");

    protected UrlInfo imageConfig;
    protected boolean reverse;
    private File logFile;
    private File traceFile;
    /**
     * When true, only the first image of each volume is requested, and getNumImages counts one
     * image per volume.
     */
    private boolean csec = false;
    /**
     * Lists here are shared with other generators, so run sorts a copy of each one and never the
     * list itself.
     */
    protected Map<String, List<ImageSource>> imageMap;
    /**
     * If true, then the cache will be updated even if the image is already in the cache
     */
    private boolean overwriteCache = false;
    /**
     * Sum of nanoseconds spent on requests counted as loaded; divided by totalImagesLoaded for the
     * average.
     */
    private long nanosToLoad = 0L;
    private int totalImagesLoaded = 0;
    private int totalImagesChecked = 0;
    private int totalImagesFailed = 0;

    protected int timeoutIntervall = 0;
    /**
     * Milliseconds slept after a cache hit; pauseBetweenGenerations is slept after every actual
     * request, successful or not.
     */
    protected int pauseBetweenRequests = 0;
    protected int pauseBetweenGenerations = 0;
    /**
     * Stays null unless setTraceFile gets a non-null file; with it null, no resume skipping or
     * trace writing happens.
     */
    private ProgressTrace trace = null;

    /**
     * Set at the start of run and used as the denominators of the progress percentages.
     */
    private int totalVolumes;

    private int totalImages;

    public AbstractSolrGenerator(File logFile, boolean reverse, boolean csec) {
        this.logFile = logFile;
        this.reverse = reverse;
        this.csec = csec;
    }

    public boolean isOverwriteCache() {
        return overwriteCache;
    }

    public void setOverwriteCache(boolean overwriteCache) {
        this.overwriteCache = overwriteCache;
    }

    @Override
    public void run() {
        // String sort, so "10" comes before "9".
        List<String> piList = new ArrayList<>(imageMap.keySet());
        Collections.sort(piList);
        totalVolumes = piList.size();
        totalImages = getNumImages(imageMap);
        int currentImage = 0;
        int currentVolume = 0;
        // True when resuming from a trace that recorded a volume; everything before that position
        // is passed over.
        boolean skip = trace != null && trace.getPi() != null;
        boolean failed = false;

        // Reverses the volume order; image order per volume is reversed separately below.
        if (this.reverse) {
            logger.debug("Running through image list in reverse oder");
            Collections.reverse(piList);
        }

        if (csec) {
            logger.debug("Only calling first image of volumes");
        }

        logger.trace("Start requesting images from content server");
        if (imageMap != null) {
            for (String pi : piList) {
                logger.trace("Getting images of " + pi);
                // A copy, since all generators share the lists of the process map and sort them.
                List<ImageSource> images = new ArrayList<>(imageMap.get(pi));
                Collections.sort(images);
                // In csec mode the images stay ascending even when reverse is set, so the single
                // request goes to the lowest-order image.
                if (!csec) {
                    if (reverse) {
                        Collections.reverse(images);
                    }
                }
                // The trace is not advanced while still skipping, or when the last request failed,
                // even one in the previous volume. A resume then restarts from the last position
                // written.
                if (!skip && !failed && images != null && !images.isEmpty()) {
                    writeTrace(pi, images.get(0));
                }
                for (ImageSource image : images) {
                    // interrupted() clears the flag; pause re-sets it when a sleep is interrupted,
                    // so this check ends the run at the next image.
                    if (interrupted()) {
                        logger.info("Generator has been interrupted. Exiting");
                        return;
                    }

                    //skip to current trace position
                    if (trace != null && pi.equals(trace.getPi()) && image.equals(trace.getImage())) {
                        skip = false;
                    }

                    if (!skip) {
                        logger.trace("Getting image " + image.filename);
                        // An empty array means nothing is requested, but the image is still
                        // counted as checked below.
                        String[] urls = getImageUrls(pi, image);

                        for (String url : urls) {
                            logger.trace("parsing url " + url);
                            // With overwriteCache on, the cache is not consulted and every URL is
                            // requested.
                            if(!overwriteCache && isImageInCache(url)) {
                                logger.trace("Image is already in Cache: " + pi + "/" + image);
                                pause(pauseBetweenRequests);
                            } else {
                                long start = System.nanoTime();
                                int length = requestImage(url); 
                                // -1 means the subclass did not call anything. It still counts as
                                // loaded, and its time goes into the average.
                                if(length == -1){
                                    logger.trace("Simple Generator: Ignoring url call");
                                    failed = false;
                                } else if (logFile != null && length == 0) {
                                    addToLogFile(pi + "/" + image);
                                    failed = true;
                                } else if(length == 0){
                                    logger.warn("Failed to call image " + pi + "/" + image);
                                    failed = true;
                                } else {
                                    logger.trace("Called image url for image: " + pi + "/" + image +"\n\t\t" + url);
                                    failed = false;
                                }
                                if(failed) {
                                    totalImagesFailed++;
                                } else {
                                    totalImagesLoaded++;
                                    nanosToLoad += System.nanoTime() - start;
                                }
                                pause(pauseBetweenGenerations);
                            }
                        }
                    }
                    // Counted for every image walked, including skipped and cached ones.
                    totalImagesChecked++;
                    currentImage++;
                    // For example, 3 of 8 images gives 3 * 100 / 8.0 = 37.5, printed as "37.5".
                    logger.trace(
                        "Parsed " + currentImage + " of " + totalImages + " images - " + getGeneratorType() + " (" + percentFormat.format((currentImage * 100) / (double) totalImages) + "%)");
                    // Breaks after the first image whether it was requested, found in the cache or
                    // skipped.
                    if (csec) {
                        //sec mode recognized, only one call per volume allowed
                        break;
                    }
                }
                currentVolume++;
                logger.trace(
                    "Parsed " + currentVolume + " of " + totalVolumes + " volumes (" + percentFormat.format((currentVolume * 100) / (double) totalVolumes) + "%)");
            }
        }

        // currentImage here is every image walked, not only the ones requested.
        logger.debug("Done updating " + getClassDescription() + " cache." + "\n\t" + currentImage + " " + classDescription + "s added.");
    }

    private void writeTrace(String pi, ImageSource image) {
        // Does nothing unless both a trace and a trace file are set.
        if (trace != null && traceFile != null) {
            trace.setPi(pi);
            trace.setImage(image);
            // Generators sharing one trace file must not read it while another rewrites it.
            synchronized (ProgressTrace.class) {
                trace.writeToFile(traceFile);
            }
        }
    }

    /**
     * sleep throws IllegalArgumentException for a negative value, so the pauses must not be
     * negative.
     */
    private void pause(int millis) {
        try {
            sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the interrupted() check in run sees it.
            interrupt();
        }
    }

    /**
     * For example, {a: 3 images, b: 2 images} gives 5, or 2 in csec mode.
     */
    private int getNumImages(Map<String, List<ImageSource>> imageMap) {
        if (csec) {
            return imageMap.size(); //all PIs
        }
        int counter = 0;
        for (String pi : imageMap.keySet()) {
            List<ImageSource> imageList = imageMap.get(pi);
            counter += imageList.size();
        }
        return counter;
    }

    /**
     * Errors are logged and not rethrown, so a failing log file does not stop the run.
     */
    public void addToLogFile(String string) {
        try {
            CommonUtils.getFileFromString(string + "\n", logFile, true);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Integer nanoseconds; returns 0 when nothing loaded, avoiding a division by zero.
     */
    public long getAverageNanosToLoad() {
        if(this.totalImagesLoaded == 0) {
            return 0l;
        }
        return this.nanosToLoad / this.totalImagesLoaded;
    }
    
    public int getTotalImagesLoaded() {
        return this.totalImagesLoaded;
    }
    
    /**
     * Gives lines like "LARGEIMAGE 800x600:\tchecked 3 out of 8 images (37.5%).\tLoaded 2
     * images.\t average load time: 0.250s\tThread state: RUNNABLE". The size appears only when
     * both dimensions are positive, and imageConfig must not be null.
     */
    public String getDetailedStatus() {
        StringBuilder sb = new StringBuilder(getGeneratorType().toString());
        NumberFormat percentageFormat = new DecimalFormat("00.0");
        NumberFormat timeFormat = new DecimalFormat("0.000");
        if (imageConfig.getImageHeight() > 0 && imageConfig.getImageWidth() > 0) {
            sb.append(" ");
            sb.append(imageConfig.getImageWidth());
            sb.append("x");
            sb.append(imageConfig.getImageHeight());
        }
        sb.append(":\tchecked ");
        sb.append(totalImagesChecked);
        sb.append(" out of ");
        sb.append(totalImages);
        sb.append(" images (");
        if(totalImages > 0) {
            sb.append(percentageFormat.format(totalImagesChecked * 100 / (double) totalImages));
        } else {
            sb.append("0");
        }
        sb.append("%).\tLoaded ");
        sb.append(totalImagesLoaded);
        sb.append(" images.");
        if(totalImagesFailed > 0) {
            sb.append("\t");
            sb.append(totalImagesFailed);
            sb.append(" images failed to load.");
        }
        sb.append("\t average load time: ");
        // Nanoseconds to seconds: 250,000,000 gives "0.250".
        sb.append(timeFormat.format(getAverageNanosToLoad() / 1000000000.));
        sb.append("s");
        sb.append("\tThread state: ");
        sb.append(getState());
        return sb.toString();
    }

    /**
     * Return -1 if no call was made, 0 on failure, and a positive value on success.
     */
    protected abstract int requestImage(String imageUrl);

    protected abstract boolean isImageInCache(String imageUrl);

    /**
     * May return several URLs, each checked and requested in turn, or none.
     */
    protected abstract String[] getImageUrls(String volume, ImageSource image);

    public String getClassDescription() {
        return classDescription;
    }

    /**
     * Accepts directories only.
     */
    public static FileFilter DirFilter = new FileFilter() {

        @Override
        public boolean accept(File file) {
            if (file.isDirectory()) {
                return true;
            }
            return false;
        }
    };

    public static FilenameFilter ImageFilter = new FilenameFilter() {

        @Override
        public boolean accept(File dir, String name) {
            boolean validImage = false;
            if (name.endsWith(".tif") || name.endsWith(".TIF")) {
                validImage = true;
            }
            if (name.endsWith(".jpg") || name.endsWith(".JPG")) {
                validImage = true;
            }
            if (name.endsWith(".jpeg") || name.endsWith(".JPEG")) {
                validImage = true;
            }
            return validImage;
        }
    };

    /**
     * Inner class, so it needs an enclosing instance; compares names ignoring case.
     */
    public class FilenameComparator implements Comparator<File> {
        @Override
        public int compare(File f1, File f2) {
            return f1.getName().compareToIgnoreCase(f2.getName());
        }
    }

    public int getTimeoutInterval() {
        return timeoutIntervall;
    }

    public void setTimeoutInterval(int timeoutIntervall) {
        this.timeoutIntervall = timeoutIntervall;
    }

    public int getPauseBetweenRequests() {
        return pauseBetweenRequests;
    }

    public void setPauseBetweenRequests(int pauseBetweenRequests) {
        this.pauseBetweenRequests = pauseBetweenRequests;
    }

    
    public int getPauseBetweenGenerations() {
        return pauseBetweenGenerations;
    }

    public void setPauseBetweenGenerations(int pauseBetweenGenerations) {
        this.pauseBetweenGenerations = pauseBetweenGenerations;
    }

    public File getTraceFile() {
        return traceFile;
    }

    /**
     * Loads a saved trace matching this generator's type and config. If none is found, it creates
     * a new one tagged with them. A null file clears the path but leaves any earlier trace in
     * place.
     */
    public void setTraceFile(File traceFile) {
        this.traceFile = traceFile;
        if (traceFile != null) {
            //create trace and load previous state if available
            trace = ProgressTrace.getFromFile(traceFile, getGeneratorType(), getConfig());
            if (trace == null) {
                trace = new ProgressTrace();
                trace.setInfo(getConfig());
                trace.setType(getGeneratorType());
            }
        }
    }

    /**
     * Used in getDetailedStatus, the progress log and to tag and look up the trace.
     */
    public abstract JobManager.GeneratorType getGeneratorType();

    /**
     * @return the imageConfig
     */
    public UrlInfo getConfig() {
        return imageConfig;
    }

    /**
     * @param imageConfig the imageConfig to set
     */
    public void setConfig(UrlInfo imageConfig) {
        this.imageConfig = imageConfig;
    }

}
