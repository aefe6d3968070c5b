package com.drarivex.contentbase.ui.material.ViewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.drarivex.contentbase.R;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.config.Config;

/**
 * <p>
 * The card view holder for the next show card.
 *
 */
public class NextShowCardHolder extends RecyclerView.ViewHolder
{
    private TextView mCardnextShowText = null;
    private TextView mCardnextShowTimeText = null;

    /**
     * Builds the card and stores its views in the fields.
     * @param card - A pre-inflated card view.
     */
    public NextShowCardHolder(View card)
    {
        super(card);

        mCardnextShowText = (TextView) card.findViewById(R.id.nextShowText);
        mCardnextShowTimeText = (TextView) card.findViewById(R.id.nextShowTimeText);
    }

    /**
     * Fills the card with the stored next show text, or the default text if none is stored.
     */
    public void bindModel()
    {
        // Only the time view is checked; mCardnextShowText is assumed present whenever it is.
        if (null != mCardnextShowTimeText) {

            // The stored value defaults to the same default text; an empty stored value also falls
            // back to it below.
            final String nextShow = GameUtils.getStringPref("next_show", Config.getString("latest__next_show_default"));
            mCardnextShowText.setText(Config.getString("latest__next_show_default"));

            if (nextShow == null || nextShow.isEmpty()) {
                mCardnextShowTimeText.setText(Config.getString("latest__next_show_default"));
            } else {
                mCardnextShowTimeText.setText(nextShow);
            }
            // A TextView set to marquee ellipsizing only scrolls while it is selected.
            mCardnextShowTimeText.setSelected(true);
        }
    }
}
