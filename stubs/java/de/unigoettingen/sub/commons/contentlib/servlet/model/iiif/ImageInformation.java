/*
 * Stand-in for the image information class of an outside image library that no registry serves.
 * It holds only what the cache filler reads, bound to the info.xml of the viewer stand-in
 * (stubs/java/de/galletix/stubs/ViewerStandIn.java).
 */
package de.unigoettingen.sub.commons.contentlib.servlet.model.iiif;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The size of an image and its tiles, read from XML such as
 * {@code <imageInformation><width>160</width><tiles><tile>...</tile></tiles></imageInformation>}.
 */
@XmlRootElement(name = "imageInformation")
@XmlAccessorType(XmlAccessType.FIELD)
public class ImageInformation {

    private int width;

    @XmlElementWrapper(name = "tiles")
    @XmlElement(name = "tile")
    private List<ImageTile> tiles = new ArrayList<>();

    public int getWidth() {
        return width;
    }

    public List<ImageTile> getTiles() {
        return tiles;
    }
}
