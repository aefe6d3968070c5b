/*
 * Advert highlight detail holding banner URLs for each platform and orientation, plus a default,
 * and shown by a new HighlightAdvertViewHolder on each getViewHolder call.
 */
package com.drarivex.contentbase.engine.types.highlights;

import com.meldelio.Meldelio;
import com.squareup.moshi.Json;
import com.drarivex.contentbase.ui.viewholders.HighlightAdvertViewHolder;
import com.drarivex.contentbase.ui.viewholders.HighlightViewHolderBase;

public class HighlightAdvertDetail extends HighlightDetailBase {
    public static final String DISPLAY_TYPE = "adpanel";
    /**
     * The JSON key "default" is mapped here because default is a Java keyword and cannot be a
     * field name.
     */
    @Json(name = "default")
    public String defaultUrl;
    public String android_landscape;
    public String android_portrait;
    public String ios_landscape;
    public String ios_portrait;

    @Override
    public HighlightViewHolderBase getViewHolder() {
        Meldelio.evaluateEvent(this, "getViewHolder", null);
        return new HighlightAdvertViewHolder();
    }

}
