// Stand-in for Amazon Insights' event (com.amazon.insights.Event), which is not served: a named
// event with the time it was made.
package com.amazon.insights;

public class Event {
    final String eventType;
    final long timestamp = System.currentTimeMillis();

    Event(String eventType) {
        this.eventType = eventType;
    }
}
