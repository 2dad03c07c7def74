/*
 * Holds one shared PropertiesConfiguration read from a properties file and turns each setting into
 * a typed value. The format, the numbers and the flags fall back to fixed values, while string
 * keys that are absent give null. getInstance loads the default file on its first call and keeps
 * the result. setConfigFilePath builds an instance from another file and puts it in its place, so
 * it has to run before the code that should see those values calls getInstance. Both methods are
 * synchronized on the class, so a load and a swap cannot overlap.
 */
package de.galletix.viewer.cache;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton over the cache filler's properties file. Without setConfigFilePath the file
 * cachefiller.properties is looked up in the working directory, the user's home and the classpath.
 */
public class CacheFillerConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(CacheFillerConfiguration.class);

    public static final String DEFAULT_CONFIG_FILE = "cachefiller.properties";

    private static CacheFillerConfiguration instance;

    /**
     * Filled once by the constructor; nothing here reloads it, so edits to the file after loading
     * are not seen.
     */
    private final PropertiesConfiguration config;

    private CacheFillerConfiguration(String configFilePath) throws ConfigurationException {
        config = new PropertiesConfiguration();
        // Size lists hold commas and semicolons, so values are not split into lists.
        config.setDelimiterParsingDisabled(true);
        config.setFileName(configFilePath);
        // Runs after the delimiter switch because values are parsed as they are read; a missing or
        // unreadable file throws ConfigurationException out of the constructor.
        config.load();
    }

    public static synchronized CacheFillerConfiguration getInstance() {
        if (instance == null) {
            try {
                instance = new CacheFillerConfiguration(DEFAULT_CONFIG_FILE);
            } catch (ConfigurationException e) {
                logger.error("Unable to read configuration file " + DEFAULT_CONFIG_FILE + ": " + e.getMessage());
                // instance stays null here, so every later call tries to load the default file
                // again and fails the same way until it can be read.
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    /**
     * Reads the given file; later calls of getInstance return its values.
     */
    public static synchronized void setConfigFilePath(String configFilePath) throws ConfigurationException {
        // The field is assigned only after the constructor returns, so a file that fails to load
        // leaves the previous instance in place.
        instance = new CacheFillerConfiguration(configFilePath);
    }

    public String getSolrUrl() {
        return config.getString("solrUrl");
    }

    public String getBaseViewerUrl() {
        return config.getString("baseViewerUrl");
    }

    /**
     * @return the thumbnail sizes
     */
    public String getPreviewSizes() {
        // Reads the key thumbnailSizes; the key previewImageSizes is read by getPreviewImageSizes.
        return config.getString("thumbnailSizes");
    }

    public String getLargeImageSizes() {
        return config.getString("largeImageSizes");
    }

    public String getFullscreenImageSizes() {
        return config.getString("fullscreenImageSizes");
    }

    public String getPreviewImageSizes() {
        return config.getString("previewImageSizes");
    }

    public String getFormatToUse() {
        // The fallback applies only when the key is missing; a line such as "formatToUse=" yields
        // the empty string, not jpg.
        return config.getString("formatToUse", "jpg");
    }

    public int getResolutionToUse() {
        // A value that is not a whole number makes getInt throw a ConversionException instead of
        // returning the fallback.
        return config.getInt("resolutionToUse", 0);
    }

    public boolean isOverwriteCache() {
        // Like the other flags, false unless the file sets the key to a value Commons
        // Configuration reads as true.
        return config.getBoolean("overwriteCache", false);
    }

    public int getTimeoutInterval() {
        return config.getInt("timeoutInterval", 0);
    }

    public int getPauseBetweenGenerations() {
        return config.getInt("pauseBetweenGenerations", 0);
    }

    public int getPauseBetweenRequests() {
        return config.getInt("pauseBetweenRequests", 0);
    }

    public String getLogFilepath() {
        return config.getString("logFilepath");
    }

    public String getTracefilePath() {
        return config.getString("tracefilePath");
    }

    public boolean isRequestZoomedImage() {
        return config.getBoolean("requestZoomedImage", false);
    }

    public String getImageUrlReplace() {
        return config.getString("imageUrlReplace");
    }

    public boolean getGenerateThumbnailsDefault() {
        return config.getBoolean("generateThumbnails", false);
    }

    public boolean getGenerateLargeImagesDefault() {
        return config.getBoolean("generateLargeImages", false);
    }

    public boolean getGenerateFullscreenImagesDefault() {
        return config.getBoolean("generateFullscreenImages", false);
    }

    public boolean getGeneratePreviewImagesDefault() {
        return config.getBoolean("generatePreviewImages", false);
    }

    public boolean getGeneratePdfsDefault() {
        return config.getBoolean("generatePdfs", false);
    }

    /**
     * @return the folder of the page images, as tiffPath/PI/FILENAME
     */
    public String getTiffPath() {
        return config.getString("tiffPath");
    }

    /**
     * @return the folder the PDF generator writes to
     */
    public String getPdfCachePath() {
        return config.getString("pdfCachePath");
    }

}
