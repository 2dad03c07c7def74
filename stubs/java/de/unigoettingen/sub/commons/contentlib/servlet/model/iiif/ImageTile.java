/*
 * Stand-in for the image tile class of an outside image library that no registry serves. It holds
 * only the scale factors that the cache filler reads from the viewer stand-in's info.xml.
 */
package de.unigoettingen.sub.commons.contentlib.servlet.model.iiif;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * One tile of an image pyramid: {@code <tile><scaleFactors><scaleFactor>1</scaleFactor>...}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ImageTile {

    @XmlElementWrapper(name = "scaleFactors")
    @XmlElement(name = "scaleFactor")
    private List<Integer> scaleFactors = new ArrayList<>();

    public List<Integer> getScaleFactors() {
        return scaleFactors;
    }
}
