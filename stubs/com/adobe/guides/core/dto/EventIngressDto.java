/* Stand-in for AEM Guides core (com.adobe.guides.core): where the service sends its status events. */
package com.adobe.guides.core.dto;

public class EventIngressDto {
    private String providerId;
    private String clientId;

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }
}
