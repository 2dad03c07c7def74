package de.galletix.viewer.cache;

import java.io.Serializable;
import java.util.Objects;

/**
 * Sorted by order alone; filename plays no part in the ordering. Equal by filename and order, so
 * that an image read back from the trace file matches the one in the image list.
 */
public class ImageSource implements Comparable<ImageSource>, Serializable {
    private static final long serialVersionUID = 1L;
    public String filename;
    public int order;

    @Override
    public int compareTo(ImageSource o) {
        return Integer.compare(this.order, o.order);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ImageSource)) {
            return false;
        }
        ImageSource other = (ImageSource) obj;
        return order == other.order && Objects.equals(filename, other.filename);
    }

    @Override
    public int hashCode() {
        return Objects.hash(filename, order);
    }

    @Override
    public String toString() {
        return filename;
    }

}
