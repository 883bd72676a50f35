/* Stand-in for AEM Guides core (com.adobe.fmdita): resolves the repository files of a session by path. */
package com.adobe.fmdita.uuid.concrete;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

public class ResourceFactory {
    private final Session session;

    private ResourceFactory(Session session) {
        this.session = session;
    }

    public static ResourceFactory getInstance(Session session) {
        return new ResourceFactory(session);
    }

    public Node getNode(String path) throws RepositoryException {
        return session.getNode(path);
    }
}
