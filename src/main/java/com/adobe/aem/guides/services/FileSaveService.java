/*
 * Writes an uploaded stream into the repository at jcrPath/fileName, using a resolver opened for
 * the fmdita-serviceuser service user and closed by try-with-resources. When createVersion is
 * false, an existing node is removed and a new asset is created in its place. When createVersion
 * is true and the node exists, its original rendition is replaced from the stream instead. If no
 * node exists, an asset is created either way. The MIME type comes from MimeTypeService by file
 * name, and any failure is rethrown as a RuntimeException.
 */
package com.adobe.aem.guides.services;

import com.adobe.fmdita.assets.AssetManagerFacade;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.fmdita.ditamaputils.PublishUtils;

import java.io.InputStream;

import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.commons.mime.MimeTypeService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(FileSaveService.class)
@Properties({
        @Property(name = "service.description",
                value = "AEM Guides publishing status updates"),
        @Property(name = "service.vendor",
                value = "Adobe")
})
public class FileSaveService {

    @Reference
    ClosableResourceFactory closableResourceFactory;
    @Reference
    PublishUtils publishUtils;
    @Reference
    MimeTypeService mimeTypeService;
    private static final Logger log = LoggerFactory.getLogger(FileSaveService.class);

    public void saveFile(String fileName, InputStream fileContents, String jcrPath, boolean createVersion) {

        // Example: jcrPath /content/dam/out and fileName map.zip give /content/dam/out/map.zip; a
        // trailing slash on jcrPath would produce a double slash.
        String targetLocation = jcrPath + "/" + fileName;
        log.info("Save file {}", fileName);
        try (ClosableResolver closableResolver = closableResourceFactory.getResolver("fmdita-serviceuser")) {
            Session session = closableResolver.getResolver().adaptTo(Session.class);
            Resource resource = closableResolver.getResolver().getResource(targetLocation);
            // delete old file
            if (!createVersion && resource != null) {
                // The existing node is removed in this session before createAsset runs at the same
                // path.
                session.removeItem(targetLocation);
            }
            // create the original rendition from the stream if createVersion is true
            if (createVersion && resource != null) {
                publishUtils.createOriginalRenditionFromStream(resource, fileContents, mimeTypeService.getMimeType(fileName));
                // Returning here skips createAsset, so a versioned save only updates the existing
                // asset's original rendition.
                return;
            }
            createAsset(closableResolver, targetLocation, fileContents, fileName);
        } catch (Exception e) {
            // Checked repository exceptions are wrapped here so that the controller's
            // RuntimeException handler turns them into a 500.
            throw new RuntimeException(e);
        }
    }

    /**
     * Create or replace an asset at particular location.
     */
    void createAsset(ClosableResolver resolver, String targetLocation, InputStream input, String name) {
        AssetManagerFacade assetManagerFacade = new AssetManagerFacade(resolver.getResolver());
        // A new facade is built for each call around the caller's resolver, which the caller keeps
        // open and later closes.
        assetManagerFacade.createAsset(targetLocation, input, mimeTypeService.getMimeType(name), true);
    }

    protected void bindClosableResourceFactory(ClosableResourceFactory closableResourceFactory) {
        this.closableResourceFactory = closableResourceFactory;
    }

    protected void unbindClosableResourceFactory(ClosableResourceFactory factory) {
        if(this.closableResourceFactory == factory) {
            this.closableResourceFactory = null;
        }
    }

    protected void bindPublishUtils(PublishUtils publishUtils) {
        this.publishUtils = publishUtils;
    }

    protected void unbindPublishUtils(PublishUtils utils) {
        if(this.publishUtils == utils) {
            this.publishUtils = null;
        }
    }

    protected void bindMimeTypeService(MimeTypeService mimeTypeService) {
        this.mimeTypeService = mimeTypeService;
    }

    protected void unbindMimeTypeService(MimeTypeService service) {
        if(this.mimeTypeService == service) {
            this.mimeTypeService = null;
        }
    }
}
