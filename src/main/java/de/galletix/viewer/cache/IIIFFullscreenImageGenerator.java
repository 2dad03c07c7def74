package de.galletix.viewer.cache;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Adds no behaviour of its own. URL building, cache checks and the generator type all come from
 * IIIFLargeImageGenerator.
 */
public class IIIFFullscreenImageGenerator extends IIIFLargeImageGenerator {

    public static final String IIIF_FULLSCREEN_SERVICE = "iiif/fullscreen/image";
   
    public IIIFFullscreenImageGenerator(File logFile, Map<String, List<ImageSource>> piList, UrlInfo imageConfig, boolean reverse, boolean csec) {
        super(logFile, piList, imageConfig, reverse, csec);
    }

    private Object getImageService() {
        return IIIF_IMAGE_SERVICE;
    }    
}
