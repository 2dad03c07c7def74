/*
 * Caches images through a IIIF service. For each image it fetches the image information from the
 * configured base URL, picks a small preview width from the tile scale factors and requests the
 * full image at that width. AbstractSolrGenerator.run drives the walk. This class builds the URLs,
 * checks the cache by appending /isInCache to the image URL, and downloads while counting the
 * bytes read. Both the info and image URLs use getImageService, the point where subclasses switch
 * to another service path.
 */
package de.galletix.viewer.cache;

import de.unigoettingen.sub.commons.contentlib.servlet.model.iiif.ImageInformation;
import de.unigoettingen.sub.commons.contentlib.servlet.model.iiif.ImageTile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

public class IIIFLargeImageGenerator extends AbstractSolrGenerator {

    public static final String IIIF_IMAGE_SERVICE = "iiif/image";

    public IIIFLargeImageGenerator(File logFile, Map<String, List<ImageSource>> piList, UrlInfo imageConfig, boolean reverse, boolean csec) {
        super(logFile, reverse, csec);
        this.imageConfig = imageConfig;
        // Summary logs then read "N large images added".
        classDescription = "large image";
        imageMap = piList;
    }

    @Override
    protected int requestImage(String imageUrl) {
        // A new client per request, closed in finally even when reading fails.
        Client client = ClientBuilder.newClient();
        int size = 0;
        byte[] buffer = new byte[4096];

        // Reads and discards the body in 4096-byte chunks and returns the total. An empty body or
        // an IOException returns 0, which the base class counts as a failure.
        try (InputStream stream = client.target(imageUrl).request().get(InputStream.class);) {
            int read;
            while ((read = stream.read(buffer)) > 0) {
                size += read;
            }
            return size;
        } catch (IOException e) {
            // a failed read counts as a failed request
        } finally {
            client.close();
        }
        return 0;
    }

    @Override
    protected String[] getImageUrls(String volume, ImageSource image) {
        // For base "base", volume "PPN1" and file "00000001.tif", this gives
        // "base/iiif/image/PPN1/00000001.tif/info.xml".
        StringBuilder imageInfoUrl = new StringBuilder(imageConfig.getBaseUrl());
        // A slash is added only when missing, so a base with or without a trailing slash yields
        // exactly one.
        if (!imageInfoUrl.toString().endsWith("/")) {
            imageInfoUrl.append("/");
        }
        imageInfoUrl.append(getImageService());
        imageInfoUrl.append("/").append(volume);
        imageInfoUrl.append("/").append(image.filename);
        imageInfoUrl.append("/info.xml");

        try {
            ImageInformation imageInfo = getImageInfo(imageInfoUrl.toString());
            int previewWidth = getPreviewWidth(imageInfo);
            String imageUrl = getImageUrl(volume, image, previewWidth);
            return new String[] { imageUrl };
        } catch (InternalServerErrorException e) {
            logger.warn(e.getMessage());
        }
        return new String[] {};
    }

    protected String getImageService() {
        return IIIF_IMAGE_SERVICE;
    }

    private String getImageUrl(String volume, ImageSource image, int width) {
        StringBuilder imageUrl = new StringBuilder(imageConfig.getBaseUrl());
        if (!imageUrl.toString().endsWith("/")) {
            imageUrl.append("/");
        }
        imageUrl.append(getImageService());
        imageUrl.append("/").append(volume);
        imageUrl.append("/").append(image.filename);
        // With width 500 and format jpg, this ends in ".../00000001.tif/full/500,/0/default.jpg".
        // That is the full region at width 500 with height by aspect ratio, no rotation and
        // default quality.
        imageUrl.append("/full/").append(width).append(",/0/default.").append(imageConfig.getFormatToUse());
        return imageUrl.toString();
    }

    /**
     * Sorts each tile's scale factors in place, largest first, and divides the width by the
     * largest. Width 4000 with factors 1, 2, 4, 8 gives ceil(4000/8) = 500. Takes the minimum over
     * all tiles; with no tiles the result is the full width.
     */
    private static int getPreviewWidth(ImageInformation imageInfo) {
        // A tile with an empty scale factor list fails at get(0) with IndexOutOfBoundsException.
        int previewWidth = imageInfo.getWidth();

        for (ImageTile tile : imageInfo.getTiles()) {
            Collections.sort(tile.getScaleFactors());
            Collections.reverse(tile.getScaleFactors());
            float maxScaleFactor = tile.getScaleFactors().get(0);
            // Float division before ceil, so 4000 / 3 gives 1334 instead of truncating to 1333.
            previewWidth = (int) Math.min(previewWidth, Math.ceil(imageInfo.getWidth() / maxScaleFactor));
        }
        return previewWidth;
    }

    /**
     * Opens a client per call and closes it in finally; request exceptions propagate to the
     * caller.
     */
    public static ImageInformation getImageInfo(String uri) {
        Client client = ClientBuilder.newClient();
        try {
            return client.target(uri).request().get(ImageInformation.class);
        } finally {
            client.close();
        }
    }

    @Override
    protected boolean isImageInCache(String imageUrl) {
        // Appended to the full image URL, for example ".../default.jpg/isInCache"; the response
        // body is read as a Boolean.
        imageUrl += "/isInCache";
        Client client = ClientBuilder.newClient();
        try {
            return client.target(imageUrl).request().get(Boolean.class);
        } finally {
            client.close();
        }
    }

    @Override
    public JobManager.GeneratorType getGeneratorType() {
        return JobManager.GeneratorType.LARGEIMAGE;
    }

    /**
     * Builds a one-volume, one-image map and prints the image URL. This needs a server at the
     * local base URL, because getImageUrls fetches the info document first.
     */
    public static void main(String[] args) {
        Map<String, List<ImageSource>> piList = new HashMap<>();
        String pi = "1311860407670";
        ImageSource source = new ImageSource();
        source.filename = "00000001.tif";
        source.order = 1;
        List<ImageSource> sources = new ArrayList<>();
        sources.add(source);
        piList.put(pi, sources);
        UrlInfo imageConfig = new UrlInfo("http://localhost:8082/viewer");
        imageConfig.setFormatToUse("jpg");
        IIIFLargeImageGenerator generator = new IIIFLargeImageGenerator(null, piList, imageConfig, false, false);
        String[] urls = generator.getImageUrls(pi, source);
        System.out.println(urls[0]);

    }

}
