/*
 * Persists progress markers in a binary file through Java serialization. The file holds a List of
 * ProgressTrace entries, each keyed by generator type plus the image width and height from its
 * UrlInfo, and each carrying a PI and an image. getFromFile reads that list and returns the
 * matching entry. writeToFile reads the list, updates the matching entry or appends this one, and
 * rewrites the whole file. readFile and writeFile do the raw object-stream I/O and log failures
 * instead of throwing.
 */
package de.galletix.utils;

import de.galletix.viewer.cache.ImageSource;
import de.galletix.viewer.cache.JobManager.GeneratorType;
import de.galletix.viewer.cache.UrlInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProgressTrace implements Serializable {
	
	private static final Logger logger = LoggerFactory.getLogger(ProgressTrace.class);
    
    /**
     * Changing this makes existing trace files fail to deserialize: readFile logs the error and
     * returns null, getFromFile then finds nothing, and writeToFile starts a fresh list that
     * overwrites the old entries.
     */
    private static final long serialVersionUID = -2012305590073510659L;
    private String pi;
    private ImageSource image;
    private UrlInfo info;
    private GeneratorType type;
    
    public ProgressTrace() {}

    public String getPi() {
            return pi;
    }

    public void setPi(String pi) {
            this.pi = pi;
    }

    public ImageSource getImage() {
            return image;
    }

    public void setImage(ImageSource image) {
            this.image = image;
    }

    public UrlInfo getInfo() {
            return info;
    }

    public void setInfo(UrlInfo info) {
            this.info = info;
    }

    public GeneratorType getType() {
            return type;
    }

    public void setType(GeneratorType type) {
            this.type = type;
    }
    
    /**
     * Returns null when the file is missing, empty or unreadable, or when no stored entry has the
     * same type (compared with ==) and the same image height and width.
     */
    public static ProgressTrace getFromFile(File traceFile, GeneratorType type, UrlInfo info) {
        if(traceFile.isFile() && traceFile.length()>0) {
            Object o = readFile(traceFile);
            @SuppressWarnings("unchecked")
			List<ProgressTrace> tracerList = (List<ProgressTrace>) o;
            if(o != null) {
                for(ProgressTrace trace : tracerList) {
                        // For example, a stored entry with height 600 and width 800 matches an
                        // info of 600 by 800 under the same type. It does not match 800 by 600.
                        if(trace.getType() == type && trace.getInfo().getImageHeight() == info.getImageHeight() && trace.getInfo().getImageWidth() == info.getImageWidth()) {
                                return trace;
                        }
                }
            }
        }
        return null;
    }

    /**
     * Keeps at most one entry per key. A matching entry gets this trace's PI and image but keeps
     * its own info. Otherwise this instance itself is added, not a copy.
     */
    public void writeToFile(File traceFile) {
        List<ProgressTrace> tracerList = null;
        if(traceFile.isFile() && traceFile.length()>0) {
            Object o = readFile(traceFile);
            if(o != null) {
                @SuppressWarnings("unchecked")
                List<ProgressTrace> temp = (List<ProgressTrace>) o;
                tracerList = temp;
            } else {
                // An existing but unreadable file is treated as empty, so its old content is
                // replaced by the single new entry.
                tracerList = new ArrayList<>();
            }
        } else {
            try {
                // If the file cannot be created, nothing is written and the caller is not told.
                traceFile.createNewFile();
            } catch (IOException e) {
                //unable to create new trace file. Return without attempting to write trace
                return;
            }
            tracerList = new ArrayList<>();
        }
        ProgressTrace myTrace = null;
        for(ProgressTrace trace : tracerList) {
            if(trace.getType() == getType() && trace.getInfo().getImageHeight() == getInfo().getImageHeight() && trace.getInfo().getImageWidth() == getInfo().getImageWidth()) {
                myTrace = trace;
                // Updating in place rather than appending prevents duplicate keys, so
                // getFromFile's first match is the latest state.
                myTrace.setPi(getPi());
                myTrace.setImage(getImage());
                break;
            }
        }
        if(myTrace == null) {
            myTrace = this;
            tracerList.add(myTrace);
        }
        // The whole list is serialized again, replacing the previous file content.
        writeFile(traceFile, tracerList);
    }

    /**
     * Opening the FileOutputStream truncates the file first. An IOException during writing is only
     * logged, and the file may then hold incomplete data.
     */
    public static void writeFile(File file, Object obj) {
        try (FileOutputStream fileOutput = new FileOutputStream(file);
                ObjectOutputStream objectOutput = new ObjectOutputStream(fileOutput);) {
            objectOutput.writeObject(obj);

        } catch (IOException e) {
            logger.error("Error writing binary file", e);
        } 
    }

    /**
     * Returns the deserialized object, or null on a missing file, an I/O error or an unknown
     * class. Callers must check for null before casting.
     */
    public static Object readFile(File file) {
        Object obj = null;
        try (FileInputStream fileInput = new FileInputStream(file);
                ObjectInputStream objectInput = new ObjectInputStream(fileInput)) {
            obj = objectInput.readObject();
        } catch (FileNotFoundException e) {
            logger.warn("No binary file exists to read. Aborting.");
        } catch (IOException e) {
            logger.error("Error reading binary file", e);
        } catch (ClassNotFoundException e) {
            logger.error("Error reading object from binary file", e);
        }
        return obj;
    }

}
