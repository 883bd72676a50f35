/* Stand-in for AEM Guides core (com.adobe.guides.core): the trigger request, pointing at the stored request. */
package com.adobe.guides.core.dto;

public class PublishRequestDto {
    private String executionId;
    private String requestUri;

    public PublishRequestDto setExecutionId(String executionId) {
        this.executionId = executionId;
        return this;
    }

    public PublishRequestDto setRequestUri(String requestUri) {
        this.requestUri = requestUri;
        return this;
    }
}
