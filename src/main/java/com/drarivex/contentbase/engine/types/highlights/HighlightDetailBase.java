/*
 * Base for highlight details, where each subclass supplies the view holder that shows it.
 */
package com.drarivex.contentbase.engine.types.highlights;

import com.drarivex.contentbase.ui.viewholders.HighlightViewHolderBase;

public abstract class HighlightDetailBase {
    public abstract HighlightViewHolderBase getViewHolder();
}
