/* Stand-in for AEM Guides core (com.adobe.fmdita): publishing helpers. */
package com.adobe.fmdita.ditamaputils;

import com.adobe.fmdita.assets.AssetManagerFacade;

import java.io.InputStream;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.api.resource.Resource;

public class PublishUtils {

    /** Replaces the original rendition of the asset with the stream and saves. */
    public void createOriginalRenditionFromStream(Resource asset, InputStream input, String mimeType)
            throws RepositoryException {
        Session session = asset.getResourceResolver().adaptTo(Session.class);
        Node node = asset.adaptTo(Node.class);
        AssetManagerFacade.writeAsset(session, node.getPath(), session.getValueFactory().createBinary(input), mimeType);
        session.save();
    }
}
