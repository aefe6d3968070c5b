// Stand-in for the Answers custom event (com.crashlytics.android.answers.CustomEvent), which is not
// served: an event name with its custom attributes.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomEvent {
    final String name;
    final Map<String, String> attributes = new LinkedHashMap<String, String>();

    public CustomEvent(String name) {
        this.name = name;
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        attributes.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return name + attributes;
    }
}
