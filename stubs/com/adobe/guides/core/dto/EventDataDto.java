/* Stand-in for AEM Guides core (com.adobe.guides.core): the data of a status event in the journal. */
package com.adobe.guides.core.dto;

public class EventDataDto {
    private String executionId;
    private String status;

    public String getExecutionId() {
        return executionId;
    }

    public String getStatus() {
        return status;
    }
}
