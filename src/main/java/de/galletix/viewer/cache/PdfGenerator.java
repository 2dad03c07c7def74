/*
 * Turns each page image of a volume into a one-page PDF in a per-volume cache directory.
 * getImageUrls finds the image under tiffPath, picks the PDF target under cachePath and keeps both
 * in fields. requestImage then reads those fields, so it must follow getImageUrls for the same
 * page, and one instance cannot work on two pages at once. Both paths come from setters and must
 * be set before the first page.
 */
package de.galletix.viewer.cache;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class PdfGenerator extends AbstractSolrGenerator {

    private File pdfFile;
    private File imageFile;
    private String cachePath;
    private String tiffPath;
    
    public PdfGenerator(File logFile, Map<String, List<ImageSource>> piList, boolean reverse) {
        super(logFile, reverse, false);
        classDescription = "pdf";
        imageMap = piList;
    }

    /* (non-Javadoc)
     * @see de.galletix.viewer.cache.AbstractSolrGenerator#requestImage(java.lang.String)
     */
    @Override
    protected int requestImage(String imageUrl) {
        // The imageUrl argument is ignored. The page is whatever the last getImageUrls call
        // stored.
        return createPdf(imageFile.getAbsolutePath(), pdfFile.getAbsolutePath(), true);
    }

    /* (non-Javadoc)
     * @see de.galletix.viewer.cache.AbstractSolrGenerator#isImageInCache(java.lang.String)
     */
    @Override
    protected boolean isImageInCache(String imageUrl) {
        // No page is ever reported as cached.
        return false;
    }

    /* (non-Javadoc)
     * @see de.galletix.viewer.cache.AbstractSolrGenerator#getImageUrls(java.lang.String, de.galletix.viewer.cache.ImageSource)
     */
    @Override
    protected String[] getImageUrls(String volume, ImageSource image) {
        
        // If cachePath is null, File treats volume as a path of its own, relative to the working
        // directory.
        File pdfDir = new File(cachePath, volume);
        if(!pdfDir.isDirectory()) {
            logger.info("Creating directory " + pdfDir.getName() + " in pdf cache.");
            // mkdirs also creates any missing parent directories of the volume directory.
            pdfDir.mkdirs();
        }
        
        
        File imageDir = new File(tiffPath, volume);
        if(!imageDir.isDirectory()) {
            logger.warn("Failed to access image directory. Aborting image import.");
            // An empty array gives no URL for this page, and the fields keep the previous page's
            // files.
            return new String[0];
        }

        imageFile = new File(imageDir, image.filename);
        if(!imageFile.isFile()) {
            logger.warn("Failed to access image file. Aborting image import.");
            return new String[0];
        }
        // The PDF name is the part of the file name before its first dot. For example, "0001.tif"
        // gives "0001.pdf" and "a.b.tif" gives "a.pdf".
        pdfFile = new File(pdfDir, image.filename.split("\\.")[0].concat(".pdf"));
        logger.info("Creating pdf  " + pdfFile.getAbsolutePath());
        
        // One entry, so that run() calls requestImage for this page.
        return new String[] { imageFile.getAbsolutePath() };
    }

    /**
     * Writes a one-page PDF of the image, the page being the size of the image. Returns the size of
     * the PDF, or 0 when it fails.
     */
    private int createPdf(String inputFilename, String outputFilename, boolean isPictureFile) {
        // try-with-resources closes the document on every path, including the early return when
        // the image cannot be read.
        try (PDDocument document = new PDDocument()) {
            BufferedImage image = ImageIO.read(new File(inputFilename));
            // ImageIO.read returns null rather than throwing when no installed reader handles the
            // format.
            if (image == null) {
                logger.warn("Unable to read image " + inputFilename);
                return 0;
            }
            // One image pixel becomes one PDF point, so a 2000 x 3000 pixel image gives a 2000 x
            // 3000 point page.
            PDPage page = new PDPage(new PDRectangle(image.getWidth(), image.getHeight()));
            document.addPage(page);
            // LosslessFactory embeds the pixels without lossy compression.
            PDImageXObject pdfImage = LosslessFactory.createFromImage(document, image);
            // The content stream has to be closed before document.save, which this inner try
            // ensures.
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.drawImage(pdfImage, 0, 0, image.getWidth(), image.getHeight());
            }
            File outputFile = new File(outputFilename);
            document.save(outputFile);
            return (int) outputFile.length();
        } catch (IOException e) {
            // Only IOException is caught; runtime exceptions from PDFBox or ImageIO reach the
            // caller.
            logger.error("Failed to create pdf " + outputFilename + ": " + e.getMessage());
            return 0;
        }
    }

    /* (non-Javadoc)
     * @see de.galletix.viewer.cache.AbstractSolrGenerator#getGeneratorType()
     */
    @Override
    public JobManager.GeneratorType getGeneratorType() {
        return JobManager.GeneratorType.PDF;
    }

    /**
     * @return the cachePath
     */
    public String getCachePath() {
        return cachePath;
    }

    /**
     * @param cachePath the cachePath to set
     */
    public void setCachePath(String cachePath) {
        this.cachePath = cachePath;
    }

    /**
     * @return the tiffPath
     */
    public String getTiffPath() {
        return tiffPath;
    }

    /**
     * @param tiffPath the tiffPath to set
     */
    public void setTiffPath(String tiffPath) {
        this.tiffPath = tiffPath;
    }

}
