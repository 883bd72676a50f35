/*
 * Stand-in for AEM Guides core (com.adobe.fmdita): which rendition of an image asset goes into the output,
 * read from the rendition map node of the repository (property per output type), "original" by default.
 */
package com.adobe.fmdita.common;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

public class RenditionMapping {
    public static final String MAP_PATH = "/libs/fmdita/config/renditionmap";
    private static final Map<String, String> RENDITIONS = new HashMap<>();

    private RenditionMapping() {
    }

    public static void initializeMap(Session session) {
        RENDITIONS.clear();
        try {
            if (session.nodeExists(MAP_PATH)) {
                Node map = session.getNode(MAP_PATH);
                for (PropertyIterator it = map.getProperties(); it.hasNext();) {
                    Property property = it.nextProperty();
                    RENDITIONS.put(property.getName(), property.getString());
                }
            }
        } catch (RepositoryException e) {
            throw new IllegalStateException("Rendition map not readable", e);
        }
    }

    public static String getRendition(String outputType) {
        return RENDITIONS.getOrDefault(outputType, "original");
    }
}
