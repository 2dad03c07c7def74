package de.galletix.viewer.cache;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Requests the images from the IIIF fullscreen service instead of the image service. URL building
 * and cache checks come from IIIFLargeImageGenerator.
 */
public class IIIFFullscreenImageGenerator extends IIIFLargeImageGenerator {

    public static final String IIIF_FULLSCREEN_SERVICE = "iiif/fullscreen/image";
   
    public IIIFFullscreenImageGenerator(File logFile, Map<String, List<ImageSource>> piList, UrlInfo imageConfig, boolean reverse, boolean csec) {
        super(logFile, piList, imageConfig, reverse, csec);
    }

    @Override
    protected String getImageService() {
        return IIIF_FULLSCREEN_SERVICE;
    }    

    @Override
    public JobManager.GeneratorType getGeneratorType() {
        return JobManager.GeneratorType.FULLSCREEN;
    }
}
