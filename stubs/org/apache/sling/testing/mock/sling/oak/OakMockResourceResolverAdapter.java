/*
 * Stand-in for AEM's repository (host replacement): sling-mock looks this class up by name for
 * ResourceResolverType.JCR_OAK. It builds Jackrabbit Oak in memory on a DocumentNodeStore with the
 * local cloud blob store stand-in, so that direct binary upload and download work as on AEM as a Cloud Service.
 */
package org.apache.sling.testing.mock.sling.oak;

import java.util.Collections;

import javax.jcr.Repository;

import org.apache.jackrabbit.oak.Oak;
import org.apache.jackrabbit.oak.api.blob.BlobAccessProvider;
import org.apache.jackrabbit.oak.jcr.Jcr;
import org.apache.jackrabbit.oak.plugins.document.DocumentNodeStore;
import org.apache.jackrabbit.oak.plugins.document.DocumentNodeStoreBuilder;
import org.apache.jackrabbit.oak.spi.blob.MemoryBlobStore;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.jcr.api.SlingRepository;
import org.apache.sling.testing.mock.sling.spi.ResourceResolverTypeAdapter;

public class OakMockResourceResolverAdapter implements ResourceResolverTypeAdapter {

    @Override
    public ResourceResolverFactory newResourceResolverFactory() {
        return null;
    }

    @Override
    public SlingRepository newSlingRepository() {
        MemoryBlobStore blobStore = new MemoryBlobStore();
        DocumentNodeStore store = DocumentNodeStoreBuilder.newDocumentNodeStoreBuilder()
                .setBlobStore(blobStore).build();
        Oak oak = new Oak(store);
        oak.getWhiteboard().register(BlobAccessProvider.class, new LocalBlobAccessProvider(blobStore),
                Collections.emptyMap());
        Repository repository = new Jcr(oak).createRepository();
        return new OakSlingRepository(repository);
    }
}
