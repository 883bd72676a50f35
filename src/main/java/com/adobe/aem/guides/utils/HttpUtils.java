/*
 * Posts a UTF-8 string body to a remote HTTP endpoint and returns the response body as a string.
 * It throws an unchecked exception when the status differs from the expected one or the call
 * fails. The two-argument overload takes the URL from the injected publish workflow configuration,
 * adds a single JSON content-type header, and delegates to the general method. That overload needs
 * the configuration reference, which the bind and unbind methods set and clear.
 */
package com.adobe.aem.guides.utils;

import com.adobe.aem.guides.common.Constants;
import com.adobe.fmdita.service.PublishWorkflowConfiguration;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(value = HttpUtils.class)
public class HttpUtils {

    private static final Logger log = LoggerFactory.getLogger(HttpUtils.class);

    @Reference
    PublishWorkflowConfiguration publishWorkflowConfiguration;

    /**
     * Example: postEntity(json, 200) posts json to publishServiceUrl() with one header,
     * Constants.CONTENT_TYPE set to Constants.JSON_CONTENT_TYPE, and expects 200.
     */
    public String postEntity(String payload, int expectedStatus) {
        return postEntity(publishWorkflowConfiguration.publishServiceUrl(), payload,
                Collections.singletonMap(Constants.CONTENT_TYPE, Constants.JSON_CONTENT_TYPE), expectedStatus);
    }

    public String postEntity(String serviceUrl, String payload, Map<String, String> headers, int expectedStatus) {
        // Each call builds a new client, and try-with-resources closes it whether the method
        // returns or throws.
        try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
            log.info("Calling publish service at {}", serviceUrl);

            HttpEntity entity = new ByteArrayEntity(payload.getBytes(StandardCharsets.UTF_8));
            HttpPost request = new HttpPost(serviceUrl);

            // addHeader appends, so each map entry becomes its own request header; an empty map
            // sends none.
            headers.forEach(request::addHeader);
            request.setEntity(entity);
            HttpResponse response = client.execute(request);
            // When the status line is null, the status check is skipped and the body is returned
            // as is.
            if(response.getStatusLine() != null && response.getStatusLine().getStatusCode() != expectedStatus) {
                log.error("Error received from remote service with status code {}", response.getStatusLine().getStatusCode());
                throw new RuntimeException("Error received from remote service");
            }
            HttpEntity httpEntity = response.getEntity();
            return EntityUtils.toString(httpEntity);

        } catch (Exception e) {
            // The catch also wraps the RuntimeException thrown for a wrong status, so callers get
            // a RuntimeException whose cause is that exception.
            log.error("Error in triggering publishing ", e);
            throw new RuntimeException(e);
        }
    }

    protected void bindPublishWorkflowConfiguration(PublishWorkflowConfiguration publishWorkflowConfiguration) {
        this.publishWorkflowConfiguration = publishWorkflowConfiguration;
    }
    /**
     * The field is cleared only when the departing instance is the one held, so unbinding an old
     * instance after a new one was bound keeps the new one.
     */
    protected void unbindPublishWorkflowConfiguration(PublishWorkflowConfiguration configuration) {
        if(this.publishWorkflowConfiguration == configuration) {
            this.publishWorkflowConfiguration = null;
        }
    }
}
