/* Stand-in for the Adobe I/O Events journal client (com.adobe.aio.event.journal): one page of the journal. */
package com.adobe.aio.event.journal.model;

import java.util.ArrayList;
import java.util.List;

public class JournalEntry {
    private List<Event> events = new ArrayList<>();
    private String next;

    public List<Event> getEvents() {
        return events;
    }

    public void setEvents(List<Event> events) {
        this.events = events;
    }

    public boolean isEmpty() {
        return events.isEmpty();
    }

    public String getNextLink() {
        return next;
    }

    public void setNext(String next) {
        this.next = next;
    }
}
