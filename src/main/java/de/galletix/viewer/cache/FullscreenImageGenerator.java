/*
 * Reuses LargeImageGenerator unchanged, except that it returns the "fullscreen" browser image path
 * and reports the FULLSCREEN generator type.
 */
package de.galletix.viewer.cache;

import java.io.File;
import java.util.List;
import java.util.Map;

public class FullscreenImageGenerator extends LargeImageGenerator {

    private static final String BROWSERIMAGEPATH = "fullscreen";

    public FullscreenImageGenerator(File logFile, Map<String, List<ImageSource>> piList, UrlInfo imageConfig, boolean reverse, boolean csec) {
        super(logFile, piList, imageConfig, reverse, csec);
    }


    @Override
    public String getBrowserImagePath() {
        return BROWSERIMAGEPATH;
    }

    @Override
    public JobManager.GeneratorType getGeneratorType() {
        return JobManager.GeneratorType.FULLSCREEN;
    }
 
    
}
