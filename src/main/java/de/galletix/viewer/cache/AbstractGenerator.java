/*
 * Walks a folder of volume subfolders and, for each image file in them, asks a subclass for an
 * image URL, checks whether that URL is cached and requests it when it is not. run does the whole
 * pass on its own thread. It lists the subfolders and sorts them by name. When an interval is set,
 * it keeps only the recently modified folders. It then lists and sorts each folder's images,
 * reversing them if asked. The three abstract methods supply the URL building, the cache check and
 * the request. The static filters and the comparator decide which entries are walked and in what
 * order.
 */
package de.galletix.viewer.cache;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractGenerator extends Thread {
    /**
     * Bound to AbstractGenerator.class, so subclasses log under the base class name.
     */
    protected final Logger logger = LoggerFactory.getLogger(AbstractGenerator.class);

    /**
     * Used in the start and end log lines, with an "s" appended in the summary; subclasses replace
     * the default.
     */
    protected String classDescription = "abstract";
    /**
     * One hour in milliseconds: 3,600,000.
     */
    protected static final long HOURMILLIS = 60l * 60l * 1000l;

    protected String tiffPath;
    protected String cachePath;
    protected long intervallMillis = 24l * HOURMILLIS;
    /**
     * Reverses the image list inside each volume; volume order stays alphabetical.
     */
    protected boolean reverse;

    public AbstractGenerator(String tiffPath, String cachePath, long intervall, boolean reverse) {
        this.tiffPath = tiffPath;
        this.cachePath = cachePath;
        // The constructor argument is in hours, so 12 gives 43,200,000 ms; 0 or less turns off the
        // recency filter in run.
        this.intervallMillis = intervall * HOURMILLIS;
        this.reverse = reverse;
    }

    @Override
    public void run() {
        File tiffDir = new File(tiffPath);
        int filesAdded = 0;
        // A missing path, or one that is not a directory, ends the run with a warning and no
        // requests.
        if (!tiffDir.isDirectory()) {
            logger.warn("Directory does not exist: " + tiffDir.getAbsolutePath());
            return;
        }
        // DirFilter keeps only subdirectories, so loose files at the top level are ignored;
        // listFiles returns null on an I/O error, which leads to the warning below.
        File[] volumeDirArray = tiffDir.listFiles(DirFilter);
        if (volumeDirArray != null && volumeDirArray.length != 0) {
            // Case-insensitive name order, so "b" and "B" sort together and the walk order is
            // repeatable.
            Arrays.sort(volumeDirArray, new FilenameComparator());
            logger.info("Starting updating " + getClassDescription() + " cache");
            if (intervallMillis > 0) {
                // Integer division, so the log shows whole hours.
                logger.info("Only checking entries added in the last " + intervallMillis / (HOURMILLIS) + " hours");
                volumeDirArray = getRecentVolumes(volumeDirArray);
            }
            if (volumeDirArray != null) {
                for (File volume : volumeDirArray) {
                    // Only names ending in .tif, .jpg or .jpeg, all lower or all upper case, are
                    // kept; ".Tif" is not.
                    File[] images = volume.listFiles(ImageFilter);
                    if (images == null) {
                        logger.warn("Unable to list images in " + volume.getAbsolutePath());
                        continue;
                    }
                    Arrays.sort(images, new FilenameComparator());
                    List<File> list = Arrays.asList(images);
                    if (this.reverse) {
                        Collections.reverse(list);
                    }
                    // Numbers run from 1 up to the image count, so a folder with 3 images yields
                    // the numbers "1", "2" and "3".
                    for (int i = 1; i <= list.size(); i++) {
                        String url = getImageUrl(volume.getName(), String.valueOf(i));
                        // A null or empty URL from the subclass is skipped and not counted.
                        if (StringUtils.isNotEmpty(url)) {
                            logger.info("looking for " + url);
                            if (!isImageInCache(url)) {
                                requestImage(url);
                                // Counts requests made; requestImage returns nothing, so success
                                // is not checked.
                                filesAdded++;
                            }
                        }
                    }
                }
            } else {
                logger.warn("Image dir list is empty or non-existent. ");
            }
            // With classDescription "large image" and 5 requests, this logs "5 large images
            // added."
            logger.info("Done updating " + getClassDescription() + " cache." + "\n\t" + filesAdded + " " + classDescription + "s added.");

        } else {
            logger.warn("Directory contains no images: " + tiffDir.getAbsolutePath());
            return;
        }
    }

    protected abstract void requestImage(String imageUrl);

    protected abstract boolean isImageInCache(String imageUrl);

    protected abstract String getImageUrl(String volume, String number);

    /**
     * Keeps folders whose last-modified time is strictly later than now minus the interval, in
     * their input order. With 24 hours, a folder last changed 25 hours ago is dropped. The result
     * is never null, only possibly empty.
     */
    protected File[] getRecentVolumes(File[] volumeDirArray) {
        ArrayList<File> recentDirs = new ArrayList<File>();
        long lastCheck = System.currentTimeMillis() - intervallMillis;
        for (File volumeDir : volumeDirArray) {
            if (volumeDir.lastModified() > lastCheck) {
                recentDirs.add(volumeDir);
            }
        }
        return recentDirs.toArray(new File[recentDirs.size()]);
    }

    public String getCachePath() {
        return cachePath;
    }

    public String getTiffPath() {
        return tiffPath;
    }

    public String getClassDescription() {
        return classDescription;
    }

    public void setCachePath(String cachePath) {
        this.cachePath = cachePath;
    }

    public void setTiffPath(String tiffPath) {
        this.tiffPath = tiffPath;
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

    /**
     * Matches by suffix alone; the folder argument is not used.
     */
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
     * Inner class, so it needs an enclosing generator instance. The comparison is lexicographic
     * and ignores case, so "10.tif" sorts before "2.tif".
     */
    public class FilenameComparator implements Comparator<File> {
        @Override
        public int compare(File f1, File f2) {
            return f1.getName().compareToIgnoreCase(f2.getName());
        }
    }

}
