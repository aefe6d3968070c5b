/*
 * Article highlight detail that repeats the highlight metadata, adds the article body, and is
 * shown by a new HighlightArticleViewHolder on each getViewHolder call.
 */
package com.drarivex.contentbase.engine.types.highlights;

import com.meldelio.Meldelio;
import com.drarivex.contentbase.ui.viewholders.HighlightArticleViewHolder;
import com.drarivex.contentbase.ui.viewholders.HighlightViewHolderBase;

import java.util.Date;

public class HighlightArticleDetail extends HighlightDetailBase {
    public static final String DISPLAY_TYPE = "article";
    public Long id;
    public String url;
    public String thumbnail;
    public String tags;
    public String headline;
    public String description;
    public Long content_type;
    public String content_type_str;
    public String display_type;
    public Date publication_date;
    public String show_slug;
    public String share_url;
    public ArticleData data;
    public String link_url;
    public String body;

    @Override
    public HighlightViewHolderBase getViewHolder() {
        Meldelio.evaluateEvent(this, "getViewHolder", null);
        return new HighlightArticleViewHolder();
    }

    /**
     * Has no fields, so any properties under data are not kept.
     */
    public static class ArticleData {
    }

}
