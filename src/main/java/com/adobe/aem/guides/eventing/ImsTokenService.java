/*
 * Gets an IMS access token by posting a client-credentials form built from ImsConfigurator's
 * settings and reading access_token from the JSON answer. Nothing is cached, so every call is one
 * HTTP request.
 */
package com.adobe.aem.guides.eventing;

import com.adobe.aem.guides.utils.HttpUtils;
import com.adobe.aem.guides.utils.JsonUtils;
import com.adobe.fmdita.exception.GuidesException;

import java.util.Collections;
import java.util.Map;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks the IMS sign-in endpoint for an access token with the client credentials of the settings.
 */
@Component(service = ImsTokenService.class)
public class ImsTokenService {

    private static final Logger log = LoggerFactory.getLogger(ImsTokenService.class);

    @Reference private ImsConfigurator ims;
    @Reference private HttpUtils httpUtils;
    @Reference private JsonUtils jsonUtils;

    public String getAccessToken() {
        // The values go into the form as they are, so apiKey k and secret s give
        // grant_type=client_credentials&client_id=k&client_secret=s.
        String payload = "grant_type=client_credentials&client_id=" + ims.getApiKey()
                + "&client_secret=" + ims.getClientSecret();
        try {
            String response = httpUtils.postEntity(ims.getImsUrl(), payload,
                    Collections.singletonMap("content-type", "application/x-www-form-urlencoded"), 200);
            // An answer without access_token yields null rather than an error.
            return (String) jsonUtils.getObjectFromJsonString(response, Map.class).get("access_token");
        } catch (Exception e) {
            log.error("Error in getting an access token from IMS");
            throw new GuidesException("Error in getting an access token from IMS", e);
        }
    }
}
