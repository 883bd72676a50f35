/*
 * Stand-in for AEM Guides core (com.adobe.fmdita): the publishing settings, an OSGi configuration
 * (publishServiceUrl, usePublishMicroService, aemUrl, publishUser, publishUserPassword).
 */
package com.adobe.fmdita.service;

import java.util.Map;

public class PublishWorkflowConfiguration {
    private Map<String, Object> config;

    void activate(Map<String, Object> config) {
        this.config = config;
    }

    public String publishServiceUrl() {
        return (String) config.get("publishServiceUrl");
    }

    public boolean usePublishMicroService() {
        return Boolean.parseBoolean(String.valueOf(config.get("usePublishMicroService")));
    }

    public String aemUrl() {
        return (String) config.get("aemUrl");
    }

    public String publishUser() {
        return (String) config.get("publishUser");
    }

    public String publishUserPassword() {
        return (String) config.get("publishUserPassword");
    }
}
