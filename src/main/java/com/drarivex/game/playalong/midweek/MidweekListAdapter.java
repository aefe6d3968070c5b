/*
 * Backs the midweek list: keeps only those server items whose type is one of six known types,
 * compared without regard to case, and renders them. updatePool rebuilds that filtered list and
 * notifies the list view. getView draws "event" items with a session layout and the rest with an
 * image item. A recycled view is reused only when it is of the needed class, because both layouts
 * share one list.
 */
package com.drarivex.game.playalong.midweek;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.drarivex.game.R;
import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.shared.engine.Utils;

import java.util.ArrayList;
import java.util.List;

class MidweekListAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<EventJson.ItemJson> mValidPool = new ArrayList<>();
    /**
     * These are the same types that the controller's selectItem acts on, so every row shown can be
     * tapped through.
     */
    private final String[] mValidTypes = {
            "adsync",
            "quiz",
            "event",
            "song_choice",
            "songquiz",
            "picturevideoquiz"
    };

    public MidweekListAdapter(Context context) {
        mContext = context;
    }

    public void updatePool(EventJson.ItemJson[] pool) {
        setValidEntriesFromPool(pool);
    }

    private void setValidEntriesFromPool(EventJson.ItemJson[] pool) {
        // An empty array leaves the previous rows and sends no change notice, so an update with no
        // items keeps the old list on screen.
        if(pool.length > 0) {
            mValidPool.clear();
            for(EventJson.ItemJson poolEntry : pool) {
                // Filtering shifts positions: with raw types [quiz, banner, event], the list holds
                // quiz at 0 and event at 1.
                if(isTypeValid(poolEntry.type)) {
                    mValidPool.add(poolEntry);
                }
            }
            notifyDataSetChanged();
        }
    }

    private boolean isTypeValid(String itemtype) {
        for(String type : mValidTypes) {
            // equalsIgnoreCase returns false for a null argument, so an item with no type is
            // dropped.
            if(type.equalsIgnoreCase(itemtype)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getCount() {
        return mValidPool != null ? mValidPool.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return getValidItem(i);
    }

    public EventJson.ItemJson getValidItem(int i) {
        return mValidPool != null ? mValidPool.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids are not stable when the pool is rebuilt.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        EventJson.ItemJson item = getValidItem(position);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Case-insensitive test, matching isTypeValid, so a type such as "Event" gets the session
        // layout.
        if (item.type.equalsIgnoreCase("event")) {
            MidweekSessionListItem session_view;
            // The class test keeps a recycled image row from being cast to a session row, and the
            // reverse.
            if (convertView != null && convertView instanceof MidweekSessionListItem) {
                // Reuse the recycled view
                session_view = (MidweekSessionListItem)convertView;
                view = session_view;
            } else {
                // Inflate a fresh session view
                session_view = (MidweekSessionListItem) inflater.inflate(R.layout.li_midweek_session_item, parent, false);
                view = session_view;
            }

            // Update your state
            if (item != null) {
                session_view.setDetails(item.session_info);
            }
        } else {
            MidweekListItem listView;
            if (convertView != null && convertView instanceof MidweekListItem) {
                // Reuse the recycled view
                listView = (MidweekListItem) convertView;
                view = listView;
            } else {
                // Inflate a fresh list item view
                listView = (MidweekListItem) inflater.inflate(R.layout.li_midweek_item, parent, false);
                view = listView;
            }

            // Update your state
            if (item.type.equals("quiz")) {
                // The tablet image is used only on a tablet and only when it is non-empty;
                // otherwise the phone image is used.
                if (Utils.isTablet() && item.tablet_image != null && !item.tablet_image.isEmpty()) {
                    listView.setImageUrl(item.tablet_image, R.drawable.placeholder_midweek);
                } else {
                    listView.setImageUrl(item.phone_image, R.drawable.placeholder_midweek);
                }
            } else {
                if (Utils.isTablet() && item.tablet_image != null && !item.tablet_image.isEmpty()) {
                    listView.setImageUrl(item.tablet_image, R.drawable.placeholder_img);
                } else {
                    listView.setImageUrl(item.phone_image, R.drawable.placeholder_img);
                }
            }
        }
        return view;
    }
}
