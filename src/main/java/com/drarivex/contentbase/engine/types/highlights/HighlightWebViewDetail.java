/*
 * Web-view highlight detail: the shared metadata plus a target_url and an Injector carrying an id
 * and JavaScript and CSS strings. It is shown by a new HighlightWebViewViewHolder on each call.
 */
package com.drarivex.contentbase.engine.types.highlights;

import com.meldelio.Meldelio;
import com.drarivex.contentbase.ui.viewholders.HighlightViewHolderBase;
import com.drarivex.contentbase.ui.viewholders.HighlightWebViewViewHolder;

import java.util.Date;

public class HighlightWebViewDetail extends HighlightDetailBase {
    /**
     * Unlike the other detail classes, this one declares a CONTENT_TYPE constant rather than
     * DISPLAY_TYPE.
     */
    public static final String CONTENT_TYPE = "webview";

    public Long id;
    public String url;
    public String thumbnail;
    public String tags;
    public String headline;
    public String description;
    public Long content_type;
    public String display_type;
    public Date publication_date;
    public String show_slug;
    public String target_url;
    public WebViewData data;
    public Injector injector;
    public String share_url;
    public String link_url;
    public String content_type_str;

    @Override
    public HighlightViewHolderBase getViewHolder() {
        Meldelio.evaluateEvent(this, "getViewHolder", null);
        // Built fresh on each call; none of this detail's fields are passed to it here.
        HighlightWebViewViewHolder viewholder = new HighlightWebViewViewHolder();
        return viewholder;
    }

    public static class WebViewData {
    }

    /**
     * Script and style text are held as plain strings; nothing in this class applies them.
     */
    public static class Injector {
        public Integer id;
        public String javascript;
        public String css;
    }

}
