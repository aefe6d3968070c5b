/*
 * Resolves Joda-Time zone ids through the platform's TimeZone data and maps a null id to UTC.
 */
package com.drarivex.contentbase.engine.utils;

import com.meldelio.Meldelio;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.joda.time.tz.Provider;

/**
 * Joda-Time zone provider backed by {@link java.util.TimeZone}; each zone is a fixed offset
 * taken from the offset in effect at lookup time.
 */
class FastDateTimeZoneProvider implements Provider {

    /**
     * Filled once when the class loads; getAvailableIDs returns this same set each time.
     */
    private static final Set<String> AVAILABLE_IDS = new HashSet<String>();

    static {
        AVAILABLE_IDS.addAll(Arrays.asList(TimeZone.getAvailableIDs()));
    }

    public DateTimeZone getZone(final String id) {
        Meldelio.evaluateEvent(this, "getZone", new Object[] {id});
        if (id == null) {
            return DateTimeZone.UTC;
        }

        // TimeZone returns GMT for an unknown id, which gives an offset of zero.
        final TimeZone tz = TimeZone.getTimeZone(id);
        if (tz == null) {
            return DateTimeZone.UTC;
        }

        int offset = tz.getRawOffset();
        // Example: a raw offset of 3600000 ms during daylight time with 3600000 ms of savings
        // gives 7200000, a fixed +02:00 zone.
        if (tz.inDaylightTime(new Date())) {
            offset += tz.getDSTSavings();
        }

        return DateTimeZone.forOffsetMillis(offset);
    }

    public Set<String> getAvailableIDs() {
        Meldelio.evaluateEvent(this, "getAvailableIDs", null);
        return AVAILABLE_IDS;
    }
}
