/*
 * Shows one news item, first from its summary and then from the details fetched for it. Setting a
 * summary stores its category, redraws the view and, unless matching details are already held,
 * starts a parallel JSON request for the details. The result comes back through onResult, which
 * drops details whose id no longer matches the current summary. populateView prefers details over
 * the summary and does nothing until a view exists, so both setters may run before onCreateView.
 * Both objects are saved to and restored from the instance-state bundle, and request errors are
 * passed on to the host activity.
 */
package com.drarivex.contentbase.ui.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarivex.contentbase.R;
import com.drarivex.contentbase.engine.types.NewsItem;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.requests.ServerRequest;
import com.drarivex.shared.engine.requests.ServerRequestTask;
import com.drarivex.shared.engine.requests.ServerRequest.ServerRequestListener;
import com.drarivex.shared.engine.social.ShareHelper;
import com.drarivex.shared.engine.types.NewsItemBase;
import com.drarivex.shared.engine.types.NewsItemDetails;

public abstract class NewsItemFragment extends Fragment implements ServerRequest.ServerRequestListener<NewsItemDetails>, ServerRequestTask.ServerRequestTaskListener<NewsItemDetails> {

    /**
     * Summary drawn until details arrive; its id decides which incoming details are kept.
     */
    private NewsItem mNewsItemSummary;
    private NewsItemDetails mNewsItemDetails;
    private NewsItemFragmentListener mListener;
    private boolean mDismissable = true;

    /**
     * Copied from each accepted summary; package-private, so other classes in this package can
     * read it.
     */
    String mCmsItemCategory;

    private static final String BUNDLE_NEWS_ITEM_DETAILS = "BUNDLE_NEWS_ITEM_DETAILS";
    private static final String BUNDLE_NEWS_ITEM_SUMMARY = "BUNDLE_NEWS_ITEM_SUMMARY";

    /**
     * The host activity must implement this; onAttach enforces it with a cast.
     */
    public interface NewsItemFragmentListener {
        void onError(ServerRequest.ServerRequestListener.ErrorType errorType, Exception exception);
    }

    public boolean isDismissable() {
        return mDismissable;
    }

    void setDismissable(boolean dismissable) {
        mDismissable = dismissable;
    }

    NewsItem getNewsItemSummary() {
        return mNewsItemSummary;
    }

    public void setNewsItemSummary(NewsItem newsItemSummary) {

        // Null is ignored, and so is a summary with the current id, so a repeated call neither
        // redraws nor refetches (current id 7, new id 7: return).
        if (newsItemSummary == null || (mNewsItemSummary != null && newsItemSummary.id == mNewsItemSummary.id)) {
            return;
        }

        mCmsItemCategory = newsItemSummary.category;

        mNewsItemSummary = newsItemSummary;

        // Before onCreateView, getView() is null, populateView returns at once, and onCreateView
        // draws later.
        populateView(getView());

        // Skips the request when the details already match, e.g. after onCreate restored the
        // details before this summary.
        if (mNewsItemDetails == null || mNewsItemDetails.id != newsItemSummary.id) {
            ServerRequestTask<NewsItemDetails> request = new ServerRequestTask<>(this);
            // This fragment is the listener for both the task and the request, so it receives both
            // sets of callbacks.
            request.executeInParallel(new ServerRequest<>(
                            newsItemSummary.detail_url,
                            Http.CacheMode.DEFAULT,
                            new JsonParser<>(NewsItemDetails.class),
                            this)
            );
        }
    }

    NewsItemDetails getNewsItemDetails() {
        return mNewsItemDetails;
    }

    /**
     * No id check here; null is accepted, and populateView then falls back to the summary.
     */
    public void setNewsItemDetails(NewsItemDetails continueStoriesArticlePage) {
        mNewsItemDetails = continueStoriesArticlePage;
        populateView(getView());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mListener = (NewsItemFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement NewsItemFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called for the share item.
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(BUNDLE_NEWS_ITEM_DETAILS)) {
                // Details are restored before the summary so that setNewsItemSummary finds
                // matching ids and skips the network fetch.
                setNewsItemDetails((NewsItemDetails) savedInstanceState.getSerializable(BUNDLE_NEWS_ITEM_DETAILS));
            }
            if (savedInstanceState.containsKey(BUNDLE_NEWS_ITEM_SUMMARY)) {
                setNewsItemSummary((NewsItem) savedInstanceState.getSerializable(BUNDLE_NEWS_ITEM_SUMMARY));
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.frag_news_item, menu);

        // The share item is made visible only when the summary has a non-empty link, the item
        // exists and the config flag is on; otherwise it keeps its visibility from the menu
        // resource.
        if (mNewsItemSummary != null
                && mNewsItemSummary.link_url != null && !mNewsItemSummary.link_url.isEmpty()
                && menu.findItem(R.id.menu_share) != null
                && Config.getBoolean("share_button_enabled_for_action_bar_in_news_item_detail")) {
            menu.findItem(R.id.menu_share).setVisible(true);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_share) {
            // Does not return true here; handling still falls through to super.
            share();
        }
        return super.onOptionsItemSelected(item);
    }

    void share() {
        // Details win over the summary; with neither set, sharing does nothing.
        if (mNewsItemDetails != null) {
            ShareHelper.share(mNewsItemDetails, getActivity());
        } else if (mNewsItemSummary != null) {
            ShareHelper.share(mNewsItemSummary, getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(getLayoutResId(), container, false);
        populateView(v);
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only non-null objects are stored, which is why onCreate checks containsKey before
        // reading each one.
        if (mNewsItemSummary != null) {
            outState.putSerializable(BUNDLE_NEWS_ITEM_SUMMARY, mNewsItemSummary);
        }
        if (mNewsItemDetails != null) {
            outState.putSerializable(BUNDLE_NEWS_ITEM_DETAILS, mNewsItemDetails);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestStarted(ServerRequest serverRequest) {
    }

    @Override
    public void onError(ServerRequest serverRequest, ServerRequestListener.ErrorType errorType, Exception e) {
        onError(errorType, e);
    }

    void onError(ServerRequestListener.ErrorType errorType, Exception e) {
        mListener.onError(errorType, e);
    }

    @Override
    public void onCancelled(ServerRequest serverRequest) {
    }

    @Override
    public void onRequestFinished(ServerRequest<NewsItemDetails> serverRequest, NewsItemDetails result, boolean success) {
    }

    @Override
    public void onResult(ServerRequest<NewsItemDetails> serverRequest, NewsItemDetails result) {
        // A late response for an earlier item is dropped (summary id 5, result id 3: return). A
        // null result gets through and clears the details.
        if (result != null && mNewsItemSummary != null && result.id != mNewsItemSummary.id) {
            return;
        }
        setNewsItemDetails(result);
    }

    private void populateView(View view) {
        if (view == null) {
            return;
        }

        if (mNewsItemDetails != null) {
            // The summary's cached image URL overwrites the one on the held details object before
            // drawing.
            if (mNewsItemSummary != null && mNewsItemSummary.cached_image_url != null) {
                mNewsItemDetails.cached_image_url = mNewsItemSummary.cached_image_url;
            }

            populateViewDetails(view, mNewsItemDetails);
        } else if (mNewsItemSummary != null) {
            populateViewSummary(view, mNewsItemSummary);
        }
    }

    void populateViewDetails(View view, NewsItemDetails newsItemDetails) {
        populateViewCommon(view, newsItemDetails);
    }

    void populateViewSummary(View view, NewsItem newsItemSummary) {
        populateViewCommon(view, newsItemSummary);

    }

    /**
     * Empty hook; both populate paths end here for subclasses to fill in.
     */
    void populateViewCommon(View view, NewsItemBase newsItem) {
    }

    void setDateText(View view, String date, boolean isNew) {
        TextView articleNewsItemDate = (TextView) view.findViewById(R.id.card_date);

        final Resources resources = getResources();
        // New/read styling depends only on the config flag, not on whether a date was given.
        if (articleNewsItemDate != null && resources != null && Config.getBoolean("latest-item-new-flags")) {
            articleNewsItemDate.setBackgroundResource(isNew ? R.drawable.datestamp_new : R.drawable.datestamp_read);
            articleNewsItemDate.setTextColor(isNew ? resources.getColor(R.color.card_news_date_text_new) : resources.getColor(R.color.card_news_date_text_read));
        }

        if (articleNewsItemDate != null && date != null) {
            // With the double-line flag on, "12 Mar" becomes "12\nMar".
            if(date.contains(" ") && Config.getBoolean("latest-item-date-doubleline")){
                date = date.replace(" ", "\n");
            }
            articleNewsItemDate.setText(date);
        }
    }

    /**
     * date must be non-null here, unlike in setDateText. The configured suffix is appended only
     * when date has no space or newline, e.g. "5m" gets " " plus the suffix. Spaces are then
     * turned into newlines here, so setDateText finds none left to replace.
     */
    void setDateTextAppendingAgo(View view, String date, boolean isNew) {
        int index = getIndexOfSpacer(date);
        if(index == -1) {
            date = date+" "+ Config.getString("latest_date_time__ago");
        }
        if(date.contains(" ") && Config.getBoolean("latest-item-date-doubleline")){
            date = date.replace(" ", "\n");
        }
        setDateText(view, date, isNew);
    }

    /**
     * Return the index of the first space or newline character, or -1 if there is none.
     */
    public static int getIndexOfSpacer(String txt){
        int idx = txt.indexOf(" ");
        int idxnl = txt.indexOf("\n");

        boolean isSpace = idx>-1;
        boolean isNewline = idxnl>-1;

        // Both found: the smaller index wins, e.g. "a b\nc" has a space at 1 and a newline at 3,
        // giving 1.
        if(isSpace && isNewline){
            idx = (idx < idxnl) ? idx : idxnl;
        }else if(isSpace && !isNewline){
            // keep the index of the space
        }else if(!isSpace && isNewline){
            idx = idxnl;
        }else{
            idx = -1;
        }

        return idx;
    }


    /**
     * Layout inflated by onCreateView for each subclass.
     */
    protected abstract int getLayoutResId();
}
