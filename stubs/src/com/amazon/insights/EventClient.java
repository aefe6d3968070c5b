// Stand-in for Amazon Insights' event client (com.amazon.insights.EventClient), which is not served:
// it makes events and keeps those recorded, as the real one keeps them until it submits them.
package com.amazon.insights;

import java.util.ArrayList;
import java.util.List;

public class EventClient {
    private final List<Event> mRecorded = new ArrayList<Event>();

    public Event createEvent(String eventType) {
        return new Event(eventType);
    }

    public synchronized void recordEvent(Event event) {
        mRecorded.add(event);
    }
}
