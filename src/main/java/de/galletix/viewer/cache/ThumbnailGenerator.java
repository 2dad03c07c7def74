/*
 * Requests one thumbnail per page from the viewer's content servlet so that the server caches it.
 * getImageUrls builds the URL from the volume, the page file name and the UrlInfo settings.
 * isImageInCache checks that URL with the action swapped, and requestImage fetches it and returns
 * the length of the response.
 */
package de.galletix.viewer.cache;

import de.galletix.utils.CommonUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

public class ThumbnailGenerator extends AbstractSolrGenerator {

    public ThumbnailGenerator(File logFile, Map<String, List<ImageSource>> piList, UrlInfo config, boolean reverse, boolean csec) {
    	super(logFile, reverse, csec);
        this.imageConfig = config;
        classDescription = "thumbnail";
        this.imageMap = piList;
    }

    @Override
    protected int requestImage(String imageUrl) {
        if(imageUrl == null || imageUrl.isEmpty()) {
            logger.warn("Failed to find image url for " + imageUrl);
            // A null or empty URL is logged and counted as 0.
            return 0;
        }
        logger.trace("Requesting " + imageUrl);
        return CommonUtils.getWebContent(imageUrl, 3, this.timeoutIntervall).length(); 
    }

    @Override
    protected boolean isImageInCache(String imageUrl) {
        // String.replace swaps every literal occurrence of "action=image", not only the first.
        String url = imageUrl.replace("action=image", "action=cachecheck");
        return CommonUtils.getUrlExists(url);
    }

    @Override
    protected String[] getImageUrls(String volume, ImageSource image) {
        // A setting left unset in UrlInfo goes in as is, for example "width=0" or an empty
        // "format=".
        String urlString = this.imageConfig.getBaseUrl() + "/content?action=image&sourcepath=" + volume + "/" + image.filename 
        		+ "&width=" + this.imageConfig.getImageWidth() + "&height=" + this.imageConfig.getImageHeight() + "&rotate=0&format=" + this.imageConfig.getFormatToUse() + "&resolution=" + this.imageConfig.getResolution()
        		+ "&thumbnail=true&ignoreWatermark=true";
        if(isOverwriteCache()) {
            // The flag becomes part of the returned URL, so the cache check URL built from it
            // carries it as well.
            urlString += "&ignoreCache=true";
        }
        return new String[]{urlString};
    }

    /* (non-Javadoc)
     * @see de.galletix.viewer.cache.AbstractSolrGenerator#getGeneratorType()
     */
    @Override
    public JobManager.GeneratorType getGeneratorType() {
        return JobManager.GeneratorType.THUMBNAIL;
    }
}
