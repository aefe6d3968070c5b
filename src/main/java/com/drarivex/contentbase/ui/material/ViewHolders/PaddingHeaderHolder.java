package com.drarivex.contentbase.ui.material.ViewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * The recycler view holder for the empty header row that keeps the first card below the toolbar.
 */
public class PaddingHeaderHolder extends RecyclerView.ViewHolder
{
    public PaddingHeaderHolder(View header)
    {
        super(header);
    }
}
