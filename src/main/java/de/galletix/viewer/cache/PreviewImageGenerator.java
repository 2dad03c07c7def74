package de.galletix.viewer.cache;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Extends the large image generator. Only browser image path url is different.
 * 
 *
 */
public class PreviewImageGenerator extends LargeImageGenerator {

    /**
     * Hides the parent's constant. Only the override of getBrowserImagePath below changes the page
     * URL, because the parent reads the path through that method.
     */
    private static final String BROWSERIMAGEPATH = "preview";
    
    /**
     * @param logFile
     * @param piList
     * @param imageConfig
     * @param reverse
     * @param csec
     */
    public PreviewImageGenerator(File logFile, Map<String, List<ImageSource>> piList, UrlInfo imageConfig, boolean reverse, boolean csec) {
        super(logFile, piList, imageConfig, reverse, csec);
    }

    /* (non-Javadoc)
     * @see de.galletix.viewer.cache.LargeImageGenerator#getBrowserImagePath()
     */
    @Override
    public String getBrowserImagePath() {
        return BROWSERIMAGEPATH;
    }

    /* (non-Javadoc)
     * @see de.galletix.viewer.cache.LargeImageGenerator#getGeneratorType()
     */
    @Override
    public JobManager.GeneratorType getGeneratorType() {
        return JobManager.GeneratorType.PREVIEW;
    }
}
