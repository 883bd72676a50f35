/*
 * Stand-in for the Adobe I/O Events journal client (com.adobe.aio.event.journal): reads journal pages over
 * HTTP. A page is {"events": [{"event": {...}}], "next": "<link of the next page>"}; the oldest page is at
 * ?since=0 and ?latest=true answers an empty page whose next link points past the newest event.
 */
package com.adobe.aio.event.journal;

import com.adobe.aio.event.journal.model.JournalEntry;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLConnection;

public class JournalService {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final String journalUrl;
    private final String apiKey;
    private final String accessToken;

    public JournalService(String journalUrl, String apiKey, String accessToken) {
        this.journalUrl = journalUrl;
        this.apiKey = apiKey;
        this.accessToken = accessToken;
    }

    public JournalEntry getOldest() {
        return get(journalUrl + "?since=0");
    }

    public JournalEntry getLatest() {
        return get(journalUrl + "?latest=true");
    }

    public JournalEntry get(String link) {
        try {
            URLConnection connection = new URL(link).openConnection();
            connection.setRequestProperty("x-api-key", apiKey);
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            try (InputStream in = connection.getInputStream()) {
                return MAPPER.readValue(in, JournalEntry.class);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
