/*
 * Hands out direct-upload details for one file and later turns the uploaded binary into an asset.
 * generateDirectUploadLink asks the session's Jackrabbit value factory to start an upload and
 * packs its token, URIs and part sizes with the target folder, file name, mime type and versioning
 * flag into a DirectUploadDetailsDto. finishBinaryDirectUpload gets that DTO back, completes the
 * upload by its token under the fmdita-serviceuser resolver and writes the asset at folder/file
 * name. The DTO is the only state carried from the first call to the second.
 */
package com.adobe.aem.guides.services;

import com.adobe.aem.guides.dto.DirectUploadDetailsDto;
import com.adobe.fmdita.assets.AssetManagerFacade;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.fmdita.exception.GuidesException;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.jcr.Binary;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.jackrabbit.api.JackrabbitValueFactory;
import org.apache.jackrabbit.api.binary.BinaryUpload;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Direct binary upload into the cloud blob store: the publishing service uploads the generated
 * files to the links, and the finished upload becomes an asset.
 */
@Component(service = DirectBinaryUploadService.class,
        property = {
                "service.description=Direct Binary Upload Service",
                "service.vendor=Adobe"
        })
public class DirectBinaryUploadService {

    private static final Logger log = LoggerFactory.getLogger(DirectBinaryUploadService.class);
    // 10 GiB, that is 10 × 1024³ = 10,737,418,240 bytes; the leading 10L keeps the product in long
    // arithmetic, where an int would overflow.
    private static final long MAX_UPLOAD_SIZE = 10L * 1024 * 1024 * 1024;

    @Reference
    private ClosableResourceFactory closableResourceFactory;

    public DirectUploadDetailsDto generateDirectUploadLink(Session session, String folder, String fileName,
            String mimeType, boolean enableVersioning) throws RepositoryException {
        // -1 accepts any number of upload URIs; a null upload means the repository offers no
        // direct binary upload, which is reported as a GuidesException.
        BinaryUpload upload = ((JackrabbitValueFactory) session.getValueFactory())
                .initiateBinaryUpload(MAX_UPLOAD_SIZE, -1);
        if (upload == null) {
            throw new GuidesException("Direct binary upload is not available for " + fileName, null);
        }
        List<String> urls = new ArrayList<>();
        for (URI uri : upload.getUploadURIs()) {
            urls.add(uri.toString());
        }
        return new DirectUploadDetailsDto()
                .setUploadToken(upload.getUploadToken())
                .setUrls(urls)
                .setMinPartSize(upload.getMinPartSize())
                .setMaxPartSize(upload.getMaxPartSize())
                .setLocation(folder)
                .setFilename(fileName)
                .setMimeType(mimeType)
                .setEnableVersioning(enableVersioning);
    }

    /**
     * Completes the upload and makes the asset at location/filename from it, replacing an existing
     * asset unless versioning is enabled, which keeps it and replaces its original rendition.
     */
    public void finishBinaryDirectUpload(DirectUploadDetailsDto uploadDetails) {
        // Folder and file name are joined with one slash, so /content/dam/out and a.pdf give
        // /content/dam/out/a.pdf.
        String path = uploadDetails.getLocation() + "/" + uploadDetails.getFilename();
        try (ClosableResolver closableResolver = closableResourceFactory.getResolver("fmdita-serviceuser")) {
            Session session = closableResolver.getResolver().adaptTo(Session.class);
            Binary binary = ((JackrabbitValueFactory) session.getValueFactory())
                    .completeBinaryUpload(uploadDetails.getUploadToken());
            // Without versioning an existing node is removed first, so createAsset starts a new
            // asset; with versioning the node stays in place and its properties survive.
            if (!uploadDetails.getEnableVersioning() && session.nodeExists(path)) {
                session.removeItem(path);
            }
            try (InputStream content = binary.getStream()) {
                new AssetManagerFacade(closableResolver.getResolver())
                        .createAsset(path, content, uploadDetails.getMimeType(), true);
            }
            binary.dispose();
            log.info("Finished direct upload of {}", path);
        } catch (Exception e) {
            throw new GuidesException("Error in finishing direct upload of " + path, e);
        }
    }
}
