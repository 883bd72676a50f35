/*
 * Produces direct download URIs for repository binaries. getBinary takes an asset's original
 * rendition when the node has one and otherwise the node's own jcr:content, and getDirectUri asks
 * that binary for a URI carrying the media type and the node name. getDownloadLink resolves a path
 * with the fmdita-serviceuser resolver first. getDownloadLinkOfTempCopy copies a version into the
 * execution's temp folder and links the copy. getMimeType supplies the type from dc:format in the
 * asset metadata when none is given.
 */
package com.adobe.aem.guides.services;

import com.adobe.aem.guides.constants.Constants;
import com.adobe.aem.guides.dto.DirectDownloadLinkDto;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.fmdita.common.FileUtils;

import java.net.URI;
import java.net.URISyntaxException;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.apache.jackrabbit.JcrConstants;
import org.apache.jackrabbit.api.binary.BinaryDownload;
import org.apache.jackrabbit.api.binary.BinaryDownloadOptions;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Direct download links of repository binaries, served by the cloud blob store.
 */
@Component(service = DirectDownloadLinkService.class,
        property = {
                "service.description=Direct Download Link Service",
                "service.vendor=Adobe"
        })
public class DirectDownloadLinkService {

    private static final String ORIGINAL_RENDITION = "jcr:content/renditions/original";
    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    @Reference
    private ClosableResourceFactory closableResourceFactory;

    /**
     * Direct download URI of the binary of a file node, or of an asset's original rendition.
     */
    public String getDirectUri(Node node, String mimeType) throws RepositoryException, URISyntaxException {
        Binary binary = getBinary(node);
        // Only a BinaryDownload can hand out a link; the file name in the link is the node name
        // and the media type is the one passed in.
        URI uri = binary instanceof BinaryDownload ? ((BinaryDownload) binary).getURI(BinaryDownloadOptions.builder()
                .withMediaType(mimeType)
                .withFileName(node.getName())
                .build()) : null;
        // The binary is released before the null check, so a missing link is reported only after
        // disposal.
        binary.dispose();
        if (uri == null) {
            throw new URISyntaxException(node.getPath(), "No direct download link for the binary");
        }
        return uri.toString();
    }

    private static Binary getBinary(Node node) throws RepositoryException {
        // An asset node has renditions/original and its bytes sit in that rendition's jcr:content;
        // a plain nt:file keeps them in its own jcr:content.
        Node content = node.hasNode(ORIGINAL_RENDITION)
                ? node.getNode(ORIGINAL_RENDITION + "/" + JcrConstants.JCR_CONTENT)
                : node.getNode(JcrConstants.JCR_CONTENT);
        return content.getProperty(JcrConstants.JCR_DATA).getBinary();
    }

    public String getMimeType(String path, ResourceResolver resolver) {
        Resource metadata = resolver.getResource(path + "/jcr:content/metadata");
        // Falls back to application/octet-stream when the path has no metadata node or the
        // metadata has no dc:format.
        return metadata != null ? metadata.getValueMap().get("dc:format", DEFAULT_MIME_TYPE) : DEFAULT_MIME_TYPE;
    }

    /**
     * Copies the file's version into the temp folder of the execution and returns the download link of the copy.
     */
    public String getDownloadLinkOfTempCopy(DirectDownloadLinkDto linkDto) throws RepositoryException, URISyntaxException {
        Session session = linkDto.getSession();
        // For filePath /content/dam/guides/sample/topics/introduction.dita and ancestor
        // /content/dam/guides/sample this gives topics/introduction.dita, the +1 dropping the
        // slash; filePath must lie under commonAncestor.
        String relativePath = linkDto.getFilePath().substring(linkDto.getCommonAncestor().length() + 1);
        // The copy's folders mirror the relative path below the temp folder name and the execution
        // id, so the example above gets a topics folder there.
        Node folder = FileUtils.createRequiredFolders(session, Constants.PUBLISHING_TEMP_FOLDER_NAME + "/" + linkDto.getExecutionId() + "/"
                + FilenameUtils.getPathNoEndSeparator(relativePath), session.getNode(Constants.PUBLISHING_TEMP_STORAGE_PARENT));
        Node copy = folder.addNode(FilenameUtils.getName(relativePath), JcrConstants.NT_FILE);
        Node copyContent = copy.addNode(JcrConstants.JCR_CONTENT, JcrConstants.NT_RESOURCE);
        // The bytes come from versionPath, not filePath, and getBinary accepts either an asset or
        // a plain file at that path.
        Binary binary = getBinary(session.getNode(linkDto.getVersionPath()));
        copyContent.setProperty(JcrConstants.JCR_DATA, binary);
        binary.dispose();
        session.save();
        // The mime type is read from the original file's metadata, since the new nt:file copy has
        // none.
        return getDirectUri(copy, getMimeType(linkDto.getFilePath(), linkDto.getResolver()));
    }

    /**
     * Direct download link of the file at the path; its mime type is read from the file when none is given.
     */
    public String getDownloadLink(String path, String mimeType)
            throws LoginException, RepositoryException, URISyntaxException {
        try (ClosableResolver closableResolver = closableResourceFactory.getResolver("fmdita-serviceuser")) {
            ResourceResolver resolver = closableResolver.getResolver();
            Session session = resolver.adaptTo(Session.class);
            return getDirectUri(session.getNode(path), mimeType != null ? mimeType : getMimeType(path, resolver));
        }
    }
}
