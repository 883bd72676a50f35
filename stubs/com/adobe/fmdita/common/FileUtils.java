/* Stand-in for AEM Guides core (com.adobe.fmdita): repository folder helpers. */
package com.adobe.fmdita.common;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.jackrabbit.JcrConstants;
import org.apache.jackrabbit.commons.JcrUtils;

public class FileUtils {
    private FileUtils() {
    }

    /** Creates each missing folder of the relative path below the parent and saves. */
    public static Node createRequiredFolders(Session session, String relativePath, Node parent)
            throws RepositoryException {
        Node folder = JcrUtils.getOrCreateByPath(parent, relativePath, false, JcrConstants.NT_UNSTRUCTURED,
                JcrConstants.NT_UNSTRUCTURED, false);
        session.save();
        return folder;
    }
}
