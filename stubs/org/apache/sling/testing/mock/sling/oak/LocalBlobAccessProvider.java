/*
 * Stand-in for the cloud blob store of AEM as a Cloud Service: direct download and upload URIs are
 * files (file: URIs) in a new folder under the Sling home (or the temp folder). Downloads are copies of
 * the blob; a completed upload is read from its file into the repository's blob store.
 */
package org.apache.sling.testing.mock.sling.oak;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

import org.apache.jackrabbit.oak.api.Blob;
import org.apache.jackrabbit.oak.api.blob.BlobAccessProvider;
import org.apache.jackrabbit.oak.api.blob.BlobDownloadOptions;
import org.apache.jackrabbit.oak.api.blob.BlobUpload;
import org.apache.jackrabbit.oak.api.blob.BlobUploadOptions;
import org.apache.jackrabbit.oak.plugins.blob.BlobStoreBlob;
import org.apache.jackrabbit.oak.spi.blob.BlobStore;

public class LocalBlobAccessProvider implements BlobAccessProvider {

    private final BlobStore blobStore;
    private final Path folder;

    public LocalBlobAccessProvider(BlobStore blobStore) {
        this.blobStore = blobStore;
        try {
            Path parent = Paths.get(System.getProperty("sling.home", System.getProperty("java.io.tmpdir")));
            this.folder = Files.createTempDirectory(Files.createDirectories(parent), "cloud-blob-store");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public BlobUpload initiateBlobUpload(long maxUploadSizeInBytes, int maxNumberOfURIs) {
        return initiateBlobUpload(maxUploadSizeInBytes, maxNumberOfURIs, BlobUploadOptions.DEFAULT);
    }

    @Override
    public BlobUpload initiateBlobUpload(long maxUploadSizeInBytes, int maxNumberOfURIs, BlobUploadOptions options) {
        // The size limit's only use is as the maximum part size; maxNumberOfURIs and options are
        // ignored, and the upload gets one file: URI that never expires, unlike a cloud blob
        // store's signed HTTPS URIs.
        String token = "upload-" + UUID.randomUUID();
        URI uri = folder.resolve(token).toUri();
        return new BlobUpload() {
            public String getUploadToken() {
                return token;
            }

            public long getMinPartSize() {
                return 1;
            }

            public long getMaxPartSize() {
                return maxUploadSizeInBytes;
            }

            public Collection<URI> getUploadURIs() {
                return Collections.singletonList(uri);
            }
        };
    }

    @Override
    public Blob completeBlobUpload(String uploadToken) {
        Path file = folder.resolve(uploadToken);
        if (!uploadToken.startsWith("upload-") || !Files.isRegularFile(file)) {
            throw new IllegalArgumentException("Nothing was uploaded for " + uploadToken);
        }
        try (InputStream in = Files.newInputStream(file)) {
            return new BlobStoreBlob(blobStore, blobStore.writeBlob(in));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public URI getDownloadURI(Blob blob, BlobDownloadOptions options) {
        String id = blob.getContentIdentity();
        if (id == null) {
            return null;
        }
        // Each call copies the whole blob to a file named from its content identity, replacing any
        // earlier copy; options are ignored, and the file: URI never expires, unlike a signed
        // cloud URI.
        Path file = folder.resolve("download-" + UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8)));
        try (InputStream in = blob.getNewStream()) {
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return file.toUri();
    }
}
