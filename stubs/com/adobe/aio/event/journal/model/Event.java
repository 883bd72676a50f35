/* Stand-in for the Adobe I/O Events journal client (com.adobe.aio.event.journal): one event of the journal. */
package com.adobe.aio.event.journal.model;

import com.fasterxml.jackson.databind.JsonNode;

public class Event {
    private JsonNode event;

    public JsonNode getEvent() {
        return event;
    }

    public void setEvent(JsonNode event) {
        this.event = event;
    }
}
