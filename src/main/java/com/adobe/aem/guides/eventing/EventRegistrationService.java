/*
 * Builds a journal client from the activated journalUrl, the IMS client id and a freshly requested
 * access token.
 */
package com.adobe.aem.guides.eventing;

import com.adobe.aio.event.journal.JournalService;

import java.util.Map;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * The event registration whose journal (journalUrl) holds the publishing status events.
 */
@Component(service = EventRegistrationService.class)
public class EventRegistrationService {

    @Reference private ImsConfigurator ims;
    @Reference private ImsTokenService imsTokenService;

    private String journalUrl;

    @Activate
    void activate(Map<String, Object> config) {
        // A missing key leaves journalUrl null.
        journalUrl = (String) config.get("journalUrl");
    }

    public JournalService getJournalService() {
        // Each call asks ImsTokenService for a new token, so each call makes one sign-in request,
        // and a failed sign-in surfaces as its GuidesException.
        return new JournalService(journalUrl, ims.getApiKey(), imsTokenService.getAccessToken());
    }
}
