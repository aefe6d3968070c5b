/*
 * Grid adapter for Instagram feed items. It reuses or inflates a FrameLayout per cell, loads the
 * thumbnail centre-cropped with Picasso or shows a square placeholder, and shows the video icon
 * when the item's showAudioIcon returns true. setItems replaces the whole list and refreshes the
 * grid.
 */
package com.drarivex.contentbase.ui.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.meldelio.Meldelio;
import com.squareup.picasso.Picasso;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.engine.types.instagram.InstagramFeedItem;
import com.drarivex.shared.engine.AppContextProvider;

import java.util.ArrayList;
import java.util.List;

public class InstagramAdapter extends BaseAdapter {
    /**
     * Starts empty, so the grid shows no cells before setItems is called.
     */
    private List<InstagramFeedItem> mItems = new ArrayList<>();
    private Activity mActivity = null;

    @Override
    public Object getItem(int position) {
        Meldelio.evaluateEvent(this, "getItem", new Object[]{new Integer(position)});
        return getFeedItem(position);
    }

    public InstagramAdapter(Activity activity) {
        mActivity = activity;
    }

    @Override
    public int getCount() {
        Meldelio.evaluateEvent(this, "getCount", null);
        return mItems.size();
    }

    public InstagramFeedItem getFeedItem(int position) {
        // Positions at or past the list size return null.
        return position < mItems.size() ? mItems.get(position) : null;
    }

    @Override
    public long getItemId(int id) {
        Meldelio.evaluateEvent(this, "getItemId", new Object[]{new Integer(id)});
        return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only if it is a FrameLayout; otherwise a fresh grid item is
        // inflated without attaching it to the parent.
        FrameLayout view = (convertView instanceof FrameLayout)
                ? (FrameLayout) convertView
                : (FrameLayout) mActivity.getLayoutInflater().inflate(R.layout.li_instagram_grid_item, parent, false);

        ImageView image = (ImageView) view.findViewById(R.id.instagramGridItemImage);

        // The thumbnail URL must be reachable without nulls. When it is empty, any pending load is
        // cancelled and the view shows the placeholder.
        if (image != null && getFeedItem(position) != null && !getFeedItem(position).getImages().getThumbnail().getUrl().isEmpty()) {
            Picasso.with(AppContextProvider.getContext()).load(getFeedItem(position).getImages().getThumbnail().getUrl())
                    .placeholder(R.drawable.placeholder_square)
                    .error(R.drawable.placeholder_square)
                    .fit().centerCrop().into(image);
        } else if (image != null) {
            // Cancelling stops an earlier load for a previous item on this recycled view from
            // finishing into it after the placeholder is set.
            Picasso.with(AppContextProvider.getContext()).cancelRequest(image);
            image.setImageResource(R.drawable.placeholder_square);
        }

        ImageView icon_video = (ImageView) view.findViewById(R.id.image_video_icon);
        // The icon is reset to GONE first because a recycled cell may still show it from the item
        // it held before.
        icon_video.setVisibility(View.GONE);
        if (getFeedItem(position).showAudioIcon()) {
            icon_video.setVisibility(View.VISIBLE);
        }

        Meldelio.getViewReturnValue(view, position);
        Meldelio.processView(this, "getView");
        Meldelio.getViewReturnValue(null, -1);
        return view;
    }

    public void setItems(List<InstagramFeedItem> items) {
        Meldelio.evaluateEvent(this, "setItems", new Object[]{items});
        // Stored by reference, and notifying makes the grid redraw from the new list.
        mItems = items;
        notifyDataSetChanged();
    }
}
