package de.galletix.viewer.cache;

import de.galletix.utils.CommonUtils;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.reloading.FileChangedReloadingStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds database records which apparently do not exist.
 * 
 */
public class RecordFinder {

    private final Logger logger = LoggerFactory.getLogger(RecordFinder.class);
    private String urlString;
    private ArrayList<String> identifierList;

    /**
     * @param configfile
     * @throws ConfigurationException
     */
    @SuppressWarnings("unchecked")
    public RecordFinder(String configfile) throws ConfigurationException {
        this.identifierList = new ArrayList<>();
        // Values are not split into lists, so commas and the "&" of a URL stay intact.
        PropertiesConfiguration config = new PropertiesConfiguration();
        config.setDelimiterParsingDisabled(true);
        config.setFileName(configfile);
        config.load();
        config.setReloadingStrategy(new FileChangedReloadingStrategy());

        this.urlString = config.getString("urlString", "http://digi.library.example/viewer/ppnresolver?id=");

        String listFilename = config.getString("identifierFile", "/home/user/Downloads/bla");
        File listFile = new File(listFilename);
        String identifiers = CommonUtils.readTextFile(listFile);
        // One identifier per line of the file.
        this.identifierList = CommonUtils.splitIntoLines(identifiers, null);
    }

    /**
     * Iterates the identifierList, calls every record in this list and prints out those which do not exist.
     */
    public void parseIdentifiers() {
        System.out.println("Missing records:");
        for (String identifier : identifierList) {
            // Keeps the part after the first underscore, e.g. "abc_123" becomes "123". Without an
            // underscore, indexOf gives -1 and the whole identifier is kept.
            String shortIdentifier = identifier.substring(identifier.indexOf("_") + 1);
            String answer = CommonUtils.getWebContent(urlString + shortIdentifier);
            // A null response counts as missing; the full line from the file is printed.
            if (answer == null) {
                System.out.println(identifier);
            }
        }
        logger.debug("Done parsing records");
    }

    /**
     * @param args
     */
    public static void main(String[] args) {
        try {
            RecordFinder hasso = new RecordFinder("./recordfinder.properties");
            hasso.parseIdentifiers();
        } catch (ConfigurationException e) {
            e.printStackTrace();
        }
    }

}
