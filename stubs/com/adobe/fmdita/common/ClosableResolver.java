/* Stand-in for AEM Guides core (com.adobe.fmdita): a resource resolver that is closed after use. */
package com.adobe.fmdita.common;

import org.apache.sling.api.resource.ResourceResolver;

public class ClosableResolver implements AutoCloseable {
    private final ResourceResolver resolver;

    public ClosableResolver(ResourceResolver resolver) {
        this.resolver = resolver;
    }

    public ResourceResolver getResolver() {
        return resolver;
    }

    @Override
    public void close() {
        resolver.close();
    }
}
