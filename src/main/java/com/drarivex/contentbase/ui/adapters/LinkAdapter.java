/*
 * Shows a list of Link objects as plain text rows, one row per position, reading each callback
 * straight from the list given to the constructor.
 */
package com.drarivex.contentbase.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meldelio.Meldelio;
import com.drarivex.contentbase.R;

import java.util.List;

public class LinkAdapter extends BaseAdapter {
    private final Context mContext;
    /**
     * This holds the caller's list by reference, so later changes to it show up in getCount and
     * getView.
     */
    private final List<Link> mLinks;

    public LinkAdapter(Context context, List<Link> links) {
        mContext = context;
        mLinks = links;
    }

    @Override
    public int getCount() {
        Meldelio.evaluateEvent(this, "getCount", null);
        return mLinks.size();
    }

    @Override
    public Object getItem(int position) {
        Meldelio.evaluateEvent(this, "getItem", new Object[]{Integer.valueOf(position)});
        return mLinks.get(position);
    }

    @Override
    public long getItemId(int position) {
        Meldelio.evaluateEvent(this, "getItemId", new Object[]{Integer.valueOf(position)});
        // The id is the position itself, so an id follows the slot in the list, not the link.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Link link = mLinks.get(position);
        // A new padded, coloured TextView is built on every call, and convertView is ignored.
        final TextView textView = new TextView(mContext);
        textView.setText(link.getName());
        textView.setPadding(20, 20, 20, 20);
        textView.setTextColor(mContext.getResources().getColor(R.color.twitter_blue));
        // The row goes to Meldelio with its position before processView, and null with -1 after
        // it, so keep the three calls in this order.
        Meldelio.getViewReturnValue(textView, position);
        Meldelio.processView(this, "getView");
        Meldelio.getViewReturnValue(null, -1);
        return textView;
    }
}
