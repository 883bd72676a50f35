/*
 * Stand-in for AEM Guides core (com.adobe.fmdita) over the DAM AssetManager: an asset is a node with
 * jcr:content/metadata and the binary in jcr:content/renditions/original (an nt:file).
 */
package com.adobe.fmdita.assets;

import java.io.InputStream;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.jackrabbit.JcrConstants;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.resource.ResourceResolver;

public class AssetManagerFacade {
    public static final String ORIGINAL = JcrConstants.JCR_CONTENT + "/renditions/original";

    private final ResourceResolver resolver;

    public AssetManagerFacade(ResourceResolver resolver) {
        this.resolver = resolver;
    }

    /** Creates the asset, or replaces its original rendition when it exists and overwrite is set. */
    public Node createAsset(String path, InputStream input, String mimeType, boolean overwrite) {
        try {
            Session session = resolver.adaptTo(Session.class);
            if (session.nodeExists(path) && !overwrite) {
                throw new IllegalStateException("Asset exists: " + path);
            }
            Node asset = writeAsset(session, path, session.getValueFactory().createBinary(input), mimeType);
            session.save();
            return asset;
        } catch (RepositoryException e) {
            throw new IllegalStateException("Asset not created: " + path, e);
        }
    }

    /** Writes the binary as the original rendition of the asset at the path, creating what is missing. */
    public static Node writeAsset(Session session, String path, Binary binary, String mimeType)
            throws RepositoryException {
        Node asset = JcrUtils.getOrCreateByPath(path, JcrConstants.NT_UNSTRUCTURED, session);
        JcrUtils.getOrCreateByPath(asset, JcrConstants.JCR_CONTENT + "/metadata", false,
                JcrConstants.NT_UNSTRUCTURED, JcrConstants.NT_UNSTRUCTURED, false).setProperty("dc:format", mimeType);
        Node original = JcrUtils.getOrCreateByPath(asset, ORIGINAL, false, JcrConstants.NT_UNSTRUCTURED,
                JcrConstants.NT_FILE, false);
        Node content = JcrUtils.getOrAddNode(original, JcrConstants.JCR_CONTENT, JcrConstants.NT_RESOURCE);
        content.setProperty(JcrConstants.JCR_DATA, binary);
        content.setProperty(JcrConstants.JCR_MIMETYPE, mimeType);
        return asset;
    }

    /** The node holding jcr:data of a file (nt:file) or of an asset's original rendition. */
    public static Node getDataNode(Node fileOrAsset) throws RepositoryException {
        String path = fileOrAsset.hasNode(ORIGINAL) ? ORIGINAL + "/" + JcrConstants.JCR_CONTENT : JcrConstants.JCR_CONTENT;
        return fileOrAsset.getNode(path);
    }
}
