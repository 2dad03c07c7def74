/*
 * Holds the viewer base URL and the image size, format and resolution that the generators put into
 * their request URLs. A width or height of 0 counts as unset, for example LargeImageGenerator
 * skips resizing when both are 0. The base URL is kept without one trailing slash, so callers can
 * append "/" and a path.
 */
package de.galletix.viewer.cache;

import java.io.Serializable;

public class UrlInfo implements Serializable{
    
    /**
     * Fixed version number for Java serialization of this class.
     */
    private static final long serialVersionUID = 7702461035858717825L;
    private String baseUrl;
    private int imageWidth;
    private int imageHeight;
    private String formatToUse;
    private int resolution;

    public UrlInfo(String baseUrl) {
        // Going through the setter applies the trailing-slash rule here too.
        setBaseUrl(baseUrl);
        this.imageHeight = 0;
        this.imageWidth = 0;
        this.formatToUse = "";
        this.resolution = 0;
    }
    
    public UrlInfo(String baseUrl, int imageWidth, int imageHeight, String formatToUse, int resolution) {
        setBaseUrl(baseUrl);
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.formatToUse = formatToUse;
        this.resolution = resolution;
    }
    
    public String getBaseUrl() {
        return baseUrl;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public String getFormatToUse() {
        return formatToUse;
    }

    public int getResolution() {
        return resolution;
    }

    public void setBaseUrl(String baseUrl) {
        if(baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        this.baseUrl = baseUrl;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    public void setFormatToUse(String formatToUse) {
        this.formatToUse = formatToUse;
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

}
