package de.galletix.viewer.cache;

import de.galletix.utils.CommonUtils;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class LargeImageGenerator extends AbstractSolrGenerator {
    
    private static final String BROWSERIMAGEPATH = "image";
    /**
     * Captures the quoted value after "currentImageUrl :" or "currentImageUrl =", up to a quote
     * followed by ";" or ",". Exactly one whitespace is allowed on each side of the separator.
     * Example: currentImageUrl = "abc"; yields abc.
     */
    private static final String IMAGEURLREGEX = "(?<=currentImageUrl\\s[:=]\\s\").+?(?=\"[;,])";
    /**
     * Because whitespace must follow the name, IMAGEURLREGEX never matches this longer variable
     * name, so the two patterns do not overlap.
     */
    private static final String LARGEIMAGEURLREGEX = "(?<=currentImageUrlLarge\\s[:=]\\s\").+?(?=\"[;,])";
    
    public LargeImageGenerator(File logFile, Map<String, List<ImageSource>> piList, UrlInfo imageConfig, boolean reverse, boolean csec) {
        super(logFile, reverse, csec);

        this.imageConfig = imageConfig;
        classDescription = "large image";
        imageMap = piList;
    }

    /**
     * @return the path segment of the viewer page showing the image
     */
    public String getBrowserImagePath() {
        return BROWSERIMAGEPATH;
    }
    
    /* (non-Javadoc)
     * @see de.galletix.viewer.cache.AbstractSolrGenerator#requestImage(java.lang.String)
     */
    @Override
    protected int requestImage(String imageUrl) {
        if(imageUrl == null || imageUrl.isEmpty()) {
            logger.warn("Failed to find image url for " + imageUrl);
            return 0;
        }
        imageUrl = getScaledUrl(imageUrl);
        // Appended after resizing, so the width and height replacements never see it.
        if(isOverwriteCache()) {
            imageUrl += "&ignoreCache=true";
        }
        logger.trace("Requesting " + imageUrl);
        return CommonUtils.getWebContent(imageUrl, 3, this.timeoutIntervall).length(); 
    }

    /**
     * The image URL at the configured size, as it is requested and checked in the cache.
     */
    private String getScaledUrl(String imageUrl) {
        // Resizes only when a width or height is configured, and a configured width takes
        // precedence. The other side keeps the aspect ratio of the page URL and is truncated to
        // int. Example: width=800, height=1200 and configured width 400 give height 400 / 0.667 =
        // 600. Both parameters must be present, otherwise Integer.valueOf gets "" and throws
        // NumberFormatException.
        if(!imageUrl.isEmpty() && (imageConfig.getImageHeight() != 0 || imageConfig.getImageWidth() != 0)) {
            int width = Integer.valueOf(getArgument("width", imageUrl));
            int height = Integer.valueOf(getArgument("height", imageUrl));
            double prop = (double) width / height;
            if(imageConfig.getImageWidth() > 0) {
                logger.trace("Scaling image to width");
                // Matches only the whole parameter after "?" or "&" with the exact old value, and
                // replaceAll substitutes every occurrence.
                imageUrl = imageUrl.replaceAll("(?<=[?&])width="+width+"(?=&|$)", "width="+imageConfig.getImageWidth());
                imageUrl = imageUrl.replaceAll("(?<=[?&])height="+height+"(?=&|$)", "height="+ (int) (imageConfig .getImageWidth() / prop));
            } else if (imageConfig.getImageHeight() > 0) {
                imageUrl = imageUrl.replaceAll("(?<=[?&])height="+height+"(?=&|$)", "height="+imageConfig.getImageHeight());
                imageUrl = imageUrl.replaceAll("(?<=[?&])width="+width+"(?=&|$)", "width=" + (int) (imageConfig.getImageHeight() * prop));
            }
        }
        return imageUrl;
    }
    
    /**
     * Returns the text between "?parameter=" or "&parameter=" and the next "&" or the end of the
     * URL, or "" if there is none. The parameter is inserted into the regex unescaped.
     */
    private String getArgument(String parameter, String imageUrl) {
        Pattern p = Pattern.compile("(?<=[?&]"+parameter+"=).+?(?=&|$)");
        Matcher m = p.matcher(imageUrl);
        if(m.find()) {
            return m.group();
        }
        return "";
    }

    /* (non-Javadoc)
     * @see de.galletix.viewer.cache.AbstractSolrGenerator#isImageInCache(java.lang.String)
     */
    @Override
    protected boolean isImageInCache(String imageUrl) {
        // The cache check is the image URL at the configured size with only the action swapped.
        String url = getScaledUrl(imageUrl).replace("action=image", "action=cachecheck");
        return CommonUtils.getUrlExists(url);
    }

    /* (non-Javadoc)
     * @see de.galletix.viewer.cache.AbstractSolrGenerator#getImageUrls(java.lang.String, de.galletix.viewer.cache.ImageSource)
     */
    @Override
    protected String[] getImageUrls(String volume, ImageSource image) {
        //imageurl is now only baseurl/image/volume/page/
        String urlString = imageConfig.getBaseUrl() + "/" + getBrowserImagePath() + "/" + volume + "/" + image.order + "/";
    	String urlContent = CommonUtils.getWebContent(urlString, 3, this.timeoutIntervall);
    	// The zoomed URL is always the second element when requested.
    	if (CacheFillerConfiguration.getInstance().isRequestZoomedImage()) {
    		return new String[]{getImageUrlFromHtml(urlContent, IMAGEURLREGEX), getImageUrlFromHtml(urlContent, LARGEIMAGEURLREGEX)};
    	} else {
    		return new String[]{getImageUrlFromHtml(urlContent, IMAGEURLREGEX)};
    	}
    }
    
    /**
     * Returns the last regex match that contains "sourcepath". Otherwise it returns the src of the
     * first img tag with id "image" or "dasBild". Returns "" if nothing matches and null only for
     * null content.
     */
    protected static String getImageUrlFromHtml(String docString, String imageRegex) {
    	if (docString == null) {
    		return null;
    	}
        String urlString = "";
        Matcher matcher = Pattern.compile(imageRegex).matcher(docString);
        while (matcher.find()) {
        	String match = matcher.group();
            if (match.contains("sourcepath")) {
                urlString = match.trim();
            }
        }
        if (urlString.isEmpty()) {
        	// ".*?" stops at the first "/>", so each img tag on a line is a match of its own.
        	matcher = Pattern.compile("<img.*?/>").matcher(docString);
            while (matcher.find()) {
            	String match = matcher.group();
                if (match.contains("id=\"image\"") || match.contains("id=\"dasBild\"")) {
                	for (String part : match.split(" ")) {
                		if (part.startsWith("src=")) {
                			String[] subParts = part.split("\"");
                			// src="x"/> splits on quotes into "src=", x and "/>", so the second
                			// piece is the value.
                			urlString = subParts[Math.min(1, subParts.length - 1)];
                			break;
                		}
                	}
                	break;
                }
            }
        }
        //a # makes the url invalid
        //replace whitespace by placeholder
        urlString = urlString.replaceAll("#", "").replaceAll("\\s", "&nbsp;");
        String urlReplace = CacheFillerConfiguration.getInstance().getImageUrlReplace();
        // Swaps the configured prefix for the base viewer URL, only when a non-blank prefix occurs
        // in the URL.
        if (!StringUtils.isBlank(urlReplace) && urlString.contains(urlReplace)) {
			urlString = urlString.replace(urlReplace, CacheFillerConfiguration.getInstance().getBaseViewerUrl());
		}
        return urlString;
    }
    
    
    /**
     * Manual check of one viewer page; prints the cache check time in milliseconds (nanoseconds /
     * 1000000).
     */
    public static void main(String[] args) {
		String url = "http://viewer.example/nol/image/2920/30/";
		String content = CommonUtils.getWebContent(url, 3, 10000);
		System.out.println("Content length = " + content.length());
		String imageUrl = getImageUrlFromHtml(content, IMAGEURLREGEX);
		System.out.println("Image url = " + imageUrl);
		String cacheUrl = imageUrl.replace("action=image", "action=cachecheck");
		long start = System.nanoTime();
		boolean inCache = CommonUtils.getUrlExists(cacheUrl);
		System.out.println("Time to call cache: "+ (System.nanoTime() - start) / 1000000);
		System.out.println("image " + (inCache ? "is" : "is not") + " in cache");
	}

    /* (non-Javadoc)
     * @see de.galletix.viewer.cache.AbstractSolrGenerator#getGeneratorType()
     */
    @Override
    public JobManager.GeneratorType getGeneratorType() {
        return JobManager.GeneratorType.LARGEIMAGE;
    }

    /* (non-Javadoc)
     * @see de.galletix.viewer.cache.AbstractSolrGenerator#getClassDescription()
     */
    @Override
    public String getClassDescription() {
        return this.classDescription;
    }

}
