/*
 * Shows a pool of items as pages in a pager, keeping only items whose type is one of four fixed
 * strings, matched case-insensitively. updatePool filters the incoming array into mValidPool and
 * calls notifyDataSetChanged only when the set of valid ids has changed; getCount and getItem both
 * read that list. instantiateItem inflates a session layout for "event" items and an image layout
 * for the other kept types, and attaches a click handler that reports the page position to the
 * listener given to setListener. Because getItemPosition returns POSITION_NONE, each change
 * notification makes the pager drop its pages and build them again.
 */
package com.drarivex.game.playalong.midweek;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.meldelio.Meldelio;
import com.drarivex.game.R;
import com.drarivex.game.shared.engine.types.EventJson.ItemJson;
import com.drarivex.shared.engine.Utils;

import java.util.ArrayList;
import java.util.List;

public class MidweekPagerAdapter extends PagerAdapter {

    /**
     * Used only as the context for LayoutInflater in instantiateItem.
     */
    private final Activity              mActivity;
    /**
     * Kept items in pool order; getCount, getItem and the positions passed to the listener all
     * index into this list.
     */
    private List<ItemJson>              mValidPool              = new ArrayList<ItemJson>();
    /**
     * Compared with equalsIgnoreCase in isTypeValid, so "Quiz" is kept as well as "quiz".
     */
    private final String[]              mValidTypes             = new String[] {
                                            "adsync", "quiz", "event", "song_choice" };
    /**
     * May stay null; the click handler checks it before calling.
     */
    private MidweekItemClickListener    mListener               = null;

    public MidweekPagerAdapter(Activity parent) {
        mActivity = parent;
    }

    public interface MidweekItemClickListener {
        public void onClickMidweekItem(int position);
    }

    /**
     * Each click handler reads mListener when the click happens, so a listener set after the pages
     * exist still receives their clicks.
     */
    public void setListener(MidweekItemClickListener l) {
        Meldelio.evaluateEvent(this, "setListener", new Object[]{l});
        mListener = l;
    }
    
    /**
     * pool must not be null, because setValidEntriesFromPool reads its length and iterates it.
     */
    public void updatePool(ItemJson[] pool) {
        Meldelio.evaluateEvent(this, "updatePool", new Object[]{pool});
        setValidEntriesFromPool(pool);
    }
    
    /**
     * Rebuilds only when a valid item has an id not already shown, a shown id is missing from the
     * new pool, or the valid count differs.
     * Example: shown ids [1,2] and new [2,1] gives no rebuild and keeps the old order. New [1] has
     * count 1, not 2, so it rebuilds.
     */
    private void setValidEntriesFromPool(ItemJson[] pool) {
        Meldelio.evaluateEvent(this, "setValidEntriesFromPool", new Object[]{pool});
        boolean pool_invalid = false;
        // Counts every valid entry, including repeats of one id. Example: shown [5] and new pool
        // [5,5] give a count of 2 against a size of 1, so the list is rebuilt and then holds both
        // entries.
        int valid_item_count = 0;
        if (pool.length > 0) { // first check to see if we need to replace what is currently displayed
            for (ItemJson entry : pool) {   
                if (isTypeValid(entry.type)) { // if this type is relevant for this game
                    valid_item_count++;
                    boolean new_item = true;
                    if (mValidPool.size() > 0) {
                        for (ItemJson existing_entry : mValidPool) {
                            if (entry.id == existing_entry.id) {
                                new_item = false;
                            }
                        }
                    }
                    if (new_item) {
                        pool_invalid = true;
                    }
                }
            }
        }
        // An empty pool gives a count of 0, so any shown items are cleared and the pager is
        // notified.
        if (valid_item_count != mValidPool.size()) {
            pool_invalid = true;
        }
        if (!pool_invalid) { // a shown item that is no longer in the pool also needs a rebuild
            for (ItemJson existing_entry : mValidPool) {
                boolean still_present = false;
                // Only valid-type entries count, so an id that now belongs to an entry of another
                // type is treated as missing.
                for (ItemJson entry : pool) {
                    if (isTypeValid(entry.type) && entry.id == existing_entry.id) {
                        still_present = true;
                    }
                }
                if (!still_present) {
                    pool_invalid = true;
                }
            }
        }

        if (pool_invalid) { // then we have to replace what we have with the new content
            // The rebuilt list follows the new pool's order, not the old one.
            mValidPool.clear();
            for (ItemJson entry : pool) {
                if (isTypeValid(entry.type)) { // if this type is relevant for this game
                    mValidPool.add(entry);
                }
            }
            // Together with POSITION_NONE from getItemPosition, this makes the pager throw away
            // its current pages and call instantiateItem again.
            notifyDataSetChanged();
        }
    }
    
    /**
     * A null itemtype returns false, because equalsIgnoreCase(null) is false.
     */
    private boolean isTypeValid(String itemtype) {
        Meldelio.evaluateEvent(this, "isTypeValid", new Object[]{itemtype});
        for (String type : mValidTypes) {
            if (type.equalsIgnoreCase(itemtype)) { // if this type is relevant for this game
                return true;
            }
        }
        return false;
    }

    // PagerAdapter methods
    @Override
    public int getCount() {
        Meldelio.evaluateEvent(this, "getCount", null);
        return mValidPool != null ? mValidPool.size() : 0;
    }

    @Override
    public int getItemPosition(Object object) {
        // Marks every existing page as stale, so no page is reused with an outdated position after
        // the pool is rebuilt.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        Meldelio.evaluateEvent(this, "isViewFromObject", new Object[]{view, object});
        // instantiateItem returns the inflated view itself as the page key, so comparing identity
        // is enough.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Meldelio.evaluateEvent(this, "destroyItem", new Object[]{container, new Integer(position), object});
        // The cast holds because the key object is the view that instantiateItem added.
        container.removeView((View) object);
    }

    public ItemJson getItem(int position) {
        Meldelio.evaluateEvent(this, "getItem", new Object[]{new Integer(position)});
        // A position outside the list makes List.get throw IndexOutOfBoundsException.
        return mValidPool != null ? mValidPool.get(position) : null;
    }
    
    @Override
    public Object instantiateItem(ViewGroup container, final int pos) {
        Meldelio.evaluateEvent(this, "instantiateItem", new Object[]{container, new Integer(pos)});
        ItemJson item = getItem(pos);
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        // Case-insensitive test, matching isTypeValid, so a type such as "Event" gets the session
        // layout.
        if (item.type.equalsIgnoreCase("event")) {
            // Inflated with attachToRoot false and then added by hand, so that the same view can
            // be returned as the page key.
            MidweekSessionListItem item_view = (MidweekSessionListItem)inflater.inflate(R.layout.li_midweek_session_item, container, false);
            if (item != null) {
                // A null session_info leaves the session texts as they were inflated.
                item_view.setDetails(item.session_info);
            }
            // The click handler is placed on the inner layout_item view, not on the whole page.
            View listItem = item_view.findViewById(R.id.layout_item);
            addClickListener(listItem, pos);
            container.addView(item_view);
            return item_view;
        }
        else {
            MidweekListItem item_view = (MidweekListItem)inflater.inflate(R.layout.li_midweek_item, container, false);
            if (item.type.equals("quiz")) { // show a specific placeholder in the case of a quiz item
                // The tablet image is used only on a tablet with a non-empty tablet URL; otherwise
                // phone_image is passed, even when it is null or empty, and only the placeholder
                // differs between the two branches.
                if (Utils.isTablet() && item.tablet_image != null && !item.tablet_image.isEmpty()) {
                    item_view.setImageUrl(item.tablet_image, R.drawable.placeholder_midweek);
                }
                else {
                    item_view.setImageUrl(item.phone_image, R.drawable.placeholder_midweek);
                }
            }
            else {
                if (Utils.isTablet() && item.tablet_image != null && !item.tablet_image.isEmpty()) {
                    item_view.setImageUrl(item.tablet_image, R.drawable.placeholder_img);
                }
                else {
                    item_view.setImageUrl(item.phone_image, R.drawable.placeholder_img);
                }
            }
            View listItem = item_view.findViewById(R.id.layout_item);
            addClickListener(listItem, pos);
            container.addView(item_view);
            return item_view;
        }
    }
    
    /**
     * pos is captured when the page is created; since pages are built again after each rebuild, it
     * matches the current order of mValidPool.
     */
    private void addClickListener(View listItem, final int pos) {
        Meldelio.evaluateEvent(this, "addClickListener", new Object[]{listItem, new Integer(pos)});
        listItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Meldelio.evaluateEvent(this, "onClick", new Object[]{v});
                if (mListener != null) {
                    mListener.onClickMidweekItem(pos);
                }
            }
        });
    }
}
