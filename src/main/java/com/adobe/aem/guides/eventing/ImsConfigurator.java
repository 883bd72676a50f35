package com.adobe.aem.guides.eventing;

import java.util.Map;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;

/**
 * Settings of the Adobe IMS integration that signs in the publishing calls:
 * the sign-in endpoint (imsUrl), the client id (apiKey) and its secret (clientSecret).
 */
@Component(service = ImsConfigurator.class)
public class ImsConfigurator {

    private String imsUrl;
    private String apiKey;
    private String clientSecret;

    @Activate
    void activate(Map<String, Object> config) {
        imsUrl = (String) config.get("imsUrl");
        apiKey = (String) config.get("apiKey");
        clientSecret = (String) config.get("clientSecret");
    }

    public String getImsUrl() {
        return imsUrl;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getClientSecret() {
        return clientSecret;
    }
}
