package com.drarivex.contentbase.ui.material.ViewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.drarivex.contentbase.R;
import com.drarivex.shared.engine.config.Config;

/**
 * <p/>
 * The recycler view holder for a zero items available view.
 *
 */
public class NoContentHolder extends RecyclerView.ViewHolder
{
    /**
     * Builds the holder and sets the empty feed text.
     *
     * @param card - The pre-inflated card view.
     */
    public NoContentHolder(View card)
    {
        super(card);
        // The layout must contain text_no_items; without it findViewById returns null and setText
        // throws.
        TextView noData = (TextView) card.findViewById(R.id.text_no_items);
        noData.setText(Config.getString("latest__loading_cell_feed_empty"));
    }
}
