package com.adobe.aem.guides.eventing;

import java.util.Map;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;

/**
 * The Adobe I/O Events provider that the publishing service sends its status events to (providerId).
 */
@Component(service = EventProviderService.class)
public class EventProviderService {

    private String providerId;

    @Activate
    void activate(Map<String, Object> config) {
        providerId = (String) config.get("providerId");
    }

    public String getEventProviderId() {
        return providerId;
    }
}
