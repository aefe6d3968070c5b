/*
 * Pager adapter that creates one HighlightCardFragment per highlight in a list replaced wholesale
 * by updateItems. getItemPosition always returns POSITION_NONE, so after each notifyDataSetChanged
 * the pager treats every existing page as gone and rebuilds pages through getItem from the current
 * list. The remaining overrides make the event call and then delegate to
 * FragmentStatePagerAdapter, some also logging.
 */
package com.drarivex.contentbase.ui.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.meldelio.Meldelio;
import com.drarivex.contentbase.engine.types.highlights.Highlight;
import com.drarivex.contentbase.ui.fragments.HighlightCardFragment;
import com.drarivex.shared.engine.Log;

import java.util.List;

public class HighlightsPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Stays null until updateItems is called; getCount reports 0 while it is null.
     */
    private List<Highlight> mHighlights = null;

    public HighlightsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Meldelio.evaluateEvent(this, "getPageTitle", new Object[]{new Integer(position)});
        // Pages have no titles.
        return null;
    }

    @Override
    public Fragment getItem(int position) {
        Meldelio.evaluateEvent(this, "getItem", new Object[]{new Integer(position)});
        Log.debug(HighlightsPagerAdapter.class, "getting item and setting highlight for item : " + position);
        HighlightCardFragment frag = HighlightCardFragment.newInstance();
        // If the position is at or past the list size, the fragment is returned without a
        // highlight set.
        if (position < mHighlights.size()) {
            frag.setHighlight(mHighlights.get(position));
        }
        return frag;
    }

    @Override
    public int getCount() {
        Meldelio.evaluateEvent(this, "getCount", null);
        return mHighlights == null ? 0 : mHighlights.size();
    }

    public void updateItems(List<Highlight> highlights) {
        Meldelio.evaluateEvent(this, "updateItems", new Object[]{highlights});
        // The caller's list is kept by reference, and notifying makes the pager recount and
        // rebuild its pages.
        mHighlights = highlights;
        notifyDataSetChanged();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Meldelio.evaluateEvent(this, "instantiateItem", new Object[]{container, new Integer(position)});
        Log.debug(HighlightsPagerAdapter.class, "hpa instantiateItem()");
        return super.instantiateItem(container, position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Meldelio.evaluateEvent(this, "destroyItem", new Object[]{container, new Integer(position), object});
        Log.debug(HighlightsPagerAdapter.class, "hpa destroyItem()");
        super.destroyItem(container, position, object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        Meldelio.evaluateEvent(this, "finishUpdate", new Object[]{container});
        // When the container has no context, the superclass's finishUpdate is skipped, so the
        // fragment changes it would apply are not committed on that pass.
        if (container.getContext() != null) {
            super.finishUpdate(container);
        }
    }

    @Override
    public int getItemPosition(Object object) {
        Meldelio.evaluateEvent(this, "getItemPosition", new Object[]{object});
        // Forces every page to be recreated on each data change, so pages never keep a stale
        // highlight after updateItems.
        return POSITION_NONE;
    }

    @Override public boolean isViewFromObject(View view, Object object) {
        Meldelio.evaluateEvent(this, "isViewFromObject", new Object[]{view, object});
        return super.isViewFromObject(view, object);
    }

    @Override public void startUpdate(ViewGroup container) {
        Meldelio.evaluateEvent(this, "startUpdate", new Object[]{container});
        super.startUpdate(container);
    }

    @Override public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Meldelio.evaluateEvent(this, "setPrimaryItem", new Object[]{container, new Integer(position), object});
        super.setPrimaryItem(container, position, object);
    }
}
