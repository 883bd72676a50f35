/*
 * The answer to a publish trigger, filled by field-based JSON reading since it has no setters.
 */
package com.adobe.aem.guides.dto;

public class PublishTriggerResponseDto {
    private String activationId;
    private String executionId;

    public String getActivationId() {
        return activationId;
    }

    public String getExecutionId() {
        return executionId;
    }
}
