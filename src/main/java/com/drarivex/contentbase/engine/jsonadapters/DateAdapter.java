/*
 * Moshi adapter that reads JSON date strings into Date through DateUtils.parseJsonDate and
 * supports reading only; it is registered on the Moshi builder used for highlight details.
 */
package com.drarivex.contentbase.engine.jsonadapters;

import com.meldelio.Meldelio;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;
import com.drarivex.shared.ui.utils.DateUtils;

import java.io.IOException;
import java.util.Date;

public class DateAdapter {
    @ToJson
    String toJson(Date date) throws IOException {
        Meldelio.evaluateEvent(this, "toJson", new Object[]{date});
        throw new UnsupportedOperationException("Not implemented.");
    }

    @FromJson
    Date fromJson(String date)
    {
        Meldelio.evaluateEvent(this, "fromJson", new Object[]{date});
        return DateUtils.parseJsonDate(date);
    }
}
