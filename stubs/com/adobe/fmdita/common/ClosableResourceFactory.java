/*
 * Stand-in for AEM Guides core (com.adobe.fmdita): opens a resolver for a service user. The host's
 * ResourceResolverFactory is injected; every service user of the stand-in logs in as the administrator.
 */
package com.adobe.fmdita.common;

import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolverFactory;

public class ClosableResourceFactory {
    ResourceResolverFactory resourceResolverFactory;

    @SuppressWarnings("deprecation")
    public ClosableResolver getResolver(String subService) throws LoginException {
        return new ClosableResolver(resourceResolverFactory.getAdministrativeResourceResolver(null));
    }
}
