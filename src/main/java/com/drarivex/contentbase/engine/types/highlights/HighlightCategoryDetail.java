/*
 * Category highlight detail carrying the category's name, tag, sort order, two images and a count,
 * shown by a new HighlightCategoryViewHolder on each call.
 */
package com.drarivex.contentbase.engine.types.highlights;

import com.meldelio.Meldelio;
import com.drarivex.contentbase.ui.viewholders.HighlightCategoryViewHolder;
import com.drarivex.contentbase.ui.viewholders.HighlightViewHolderBase;

public class HighlightCategoryDetail extends HighlightDetailBase {
    public static final String DISPLAY_TYPE = "category";

    public Long id;
    public String name;
    public String tag;
    public Long sort_order;
    public String image;
    public String alt_image;
    public Long count;

    @Override
    public HighlightViewHolderBase getViewHolder() {
        Meldelio.evaluateEvent(this, "getViewHolder", null);
        return new HighlightCategoryViewHolder();
    }

}
