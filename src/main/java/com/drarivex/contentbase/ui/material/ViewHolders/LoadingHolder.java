package com.drarivex.contentbase.ui.material.ViewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.drarivex.contentbase.R;
import com.drarivex.shared.engine.config.Config;

/**
 * <p/>
 * The recycler view holder for a loading view.
 *
 */

public class LoadingHolder extends RecyclerView.ViewHolder
{
    /**
     * Builds the holder and sets the loading text.
     *
     * @param card - The pre-inflated card view.
     */
    public LoadingHolder(View card)
    {
        super(card);
        // The layout must contain text_loading; without it findViewById returns null and setText
        // throws.
        TextView loading = (TextView) card.findViewById(R.id.text_loading);
        loading.setText(Config.getString("general__loading"));
    }
}
