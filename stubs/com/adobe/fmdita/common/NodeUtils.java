/* Stand-in for AEM Guides core (com.adobe.fmdita): node helpers. */
package com.adobe.fmdita.common;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

public class NodeUtils {
    private NodeUtils() {
    }

    public static void deleteNode(Session session, String path, boolean save) throws RepositoryException {
        if (session.nodeExists(path)) {
            session.removeItem(path);
            if (save) {
                session.save();
            }
        }
    }
}
