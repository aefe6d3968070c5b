/*
 * Backs a category strip in which onRemoteCategoryChange inflates one view per category up front
 * and keeps it in mViews, and getView hands those cached views back instead of recycling
 * convertView. Each view carries a ViewHolder in its tag that writes the category's upper-cased
 * title and shows a badge when NewsItemStateStore reports new items. The adapter also tracks the
 * selected index and marks the matching view through setActuallySelected. onRemoteCategoryChange
 * must run before getCategory or setSelectedIndex is used, since both read lists it fills.
 */
package com.drarivex.contentbase.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldelio.Meldelio;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.engine.categories.Categories;
import com.drarivex.contentbase.engine.news.NewsItemStateStore;
import com.drarivex.contentbase.ui.views.CustomGalleryFrameLayout;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.ui.utils.SponsorshipTracking;

import java.util.ArrayList;
import java.util.List;

/**
 * TODO: Interface with the server with categories?
 */
@Deprecated
public class CategoriesAdapter extends BaseAdapter
{

    /**
     * Holds the title and new-items badge of one category view so that populate need not look them
     * up on every bind.
     */
    private static final class ViewHolder
    {
        public RelativeLayout mCategoryBackground;
        public final TextView mTextView;

        public final View mNewItemsBadge;

        public ViewHolder(View categoryView)
        {
            mTextView = (TextView)categoryView.findViewById(R.id.categoryText);
            mNewItemsBadge = categoryView.findViewById(R.id.categoryNewBadge);
        }

        public void populate(Categories.Category category)
        {
            Meldelio.evaluateEvent(this, "populate", new Object[]{category});
            // Stays empty for a local category whose title matches none of the four names, so that
            // view shows no text.
            String categoryTitle = "";

            // Local categories are recognised by fixed titles and shown with a localised string.
            // For example, a local category titled "videos" matches VIDEOS ignoring case and
            // displays R.string.category_videos upper-cased.
            if (category.isLocal())
            {
                // This is probably using the wrong test
                if (category.getTitle().equalsIgnoreCase("ALL"))
                {
                    categoryTitle = mTextView.getResources().getString(R.string.category_all).toUpperCase();
                }
                else if (category.getTitle().equalsIgnoreCase("VIDEOS"))
                {
                    categoryTitle = mTextView.getResources().getString(R.string.category_videos).toUpperCase();
                }
                else if (category.getTitle().equalsIgnoreCase("PHOTOS"))
                {
                    categoryTitle = mTextView.getResources().getString(R.string.category_photos).toUpperCase();
                }
                else if (category.getTitle().equalsIgnoreCase("ARTICLES"))
                {
                    categoryTitle = mTextView.getResources().getString(R.string.category_articles).toUpperCase();
                }
            }
            else
            {
                // Remote categories show their own title, upper-cased.
                categoryTitle = category.getTitle().toUpperCase();
            }
            mTextView.setText(categoryTitle); // TODO upper case in xml somehow
            
            // INVISIBLE rather than GONE keeps the badge's space in the layout whether or not it
            // shows.
            boolean showProgress = NewsItemStateStore.getInstance().getNewItemCount(category) > 0;
            mNewItemsBadge.setVisibility(showProgress ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private final Context mContext;
    /**
     * One prebuilt view per category, in the same order as mCategories; getCount counts these
     * views.
     */
    private final List<CustomGalleryFrameLayout> mViews = new ArrayList<>();
    private List<Categories.Category> mCategories;
    /**
     * Index into both mViews and mCategories. It starts at 0 and is kept across
     * onRemoteCategoryChange, which gives the selected look back to the view at this index.
     */
    private int mSelectedIndex;


    public CategoriesAdapter(final Context context)
    {
        super();
        mContext = context;

    }

    /**
     * Inflates cv_category when no view is passed in, and onRemoteCategoryChange always passes
     * null, so every category gets a fresh view. The cast requires cv_category's root to be a
     * CustomGalleryFrameLayout.
     */
    private CustomGalleryFrameLayout getView(View convertView, Categories.Category category)
    {
        View view = convertView;
        if (view == null)
        {
            // Category item
            view = View.inflate(mContext, R.layout.cv_category, null);
        }

        ViewHolder holder = (ViewHolder)view.getTag();

        if (holder == null)
        {
            holder = new ViewHolder(view);
            view.setTag(holder);
        }

        holder.populate(category);

        return (CustomGalleryFrameLayout)view;
    }

    public int getSelectedIndex()
    {
        Meldelio.evaluateEvent(this, "getSelectedIndex", null);
        return mSelectedIndex;
    }

    /**
     * Clears the old view's selected look before moving, so at most one cached view is marked.
     * Both the old and the new index must be within mViews. Every call sends a SPONSOR_LOGO
     * tracking event, even when the position does not change.
     */
    public void setSelectedIndex(int position)
    {
        Meldelio.evaluateEvent(this, "setSelectedIndex", new Object[]{position});
        Log.debug(CategoriesAdapter.class, "setSelectedIndex(" + position+")");
        mViews.get(mSelectedIndex).setActuallySelected(false);
        mSelectedIndex = position;
        mViews.get(mSelectedIndex).setActuallySelected(true);
        SponsorshipTracking.sendTrackingEvent(SponsorshipTracking.Tracking.SPONSOR_LOGO);
    }

    @Override
    public int getCount()
    {
        Meldelio.evaluateEvent(this, "getCount", null);
        return mViews.size();
    }

    @Override
    public Object getItem(int position)
    {
        Meldelio.evaluateEvent(this, "getItem", new Object[]{position});
        return getCategory(position);
    }

    public Categories.Category getCategory(int position)
    {
        Meldelio.evaluateEvent(this, "getCategory", new Object[]{position});
        return mCategories.get(position);
    }

    public Categories.Category getSelectedCategory()
    {
        Meldelio.evaluateEvent(this, "getSelectedCategory", null);
        return getCategory(mSelectedIndex);
    }

    @Override
    public long getItemId(int position)
    {
        Meldelio.evaluateEvent(this, "getItemId", new Object[]{position});
        // The position doubles as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Log.debug(CategoriesAdapter.class, "getView("+position+", "+convertView+", "+parent+")");
        final boolean isLast = position == mCategories.size()-1;
        // The cached view for this position is returned and rebound on every call, so the title
        // and badge reflect the current new-item count.
        CustomGalleryFrameLayout view = mViews.get(position);
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.populate(getCategory(position));

        // The first call hands the returned view and position to Meldelio. The last call sets
        // them back to null and -1 before returning.
        Meldelio.getViewReturnValue(view, position);
        Meldelio.processView(this, "getView");
        Meldelio.getViewReturnValue(null, -1);
        return view;
    }

    /**
     * TODO: Restructure Categories. It is only part local and part remote. Need to handle videos or photos categories against remote.
     */
    public void onRemoteCategoryChange()
    {
        Meldelio.evaluateEvent(this, "onRemoteCategoryChange", null);
        // The old views are dropped and new ones built for the fresh category list.
        mViews.clear();

        mCategories = Categories.getAllCategories();

        for (int i = 0, size = mCategories.size(); i < size; ++i)
        {
            CustomGalleryFrameLayout view = getView(null, getCategory(i));
            // When mSelectedIndex is at or past the new size, no view gets the selected look.
            if (i == mSelectedIndex)
                view.setActuallySelected(true);
            mViews.add(view);
        }

        notifyDataSetChanged();
    }
}
