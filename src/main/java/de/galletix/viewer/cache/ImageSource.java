package de.galletix.viewer.cache;

/**
 * Sorted by order alone; filename plays no part in the ordering.
 */
public class ImageSource implements Comparable<ImageSource> {
    public String filename;
    public int order;

    @Override
    public int compareTo(ImageSource o) {
        return Integer.compare(this.order, o.order);
    }

}
