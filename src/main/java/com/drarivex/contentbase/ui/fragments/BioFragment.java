/*
 * Shows a contestant's bio in a WebView together with a Facebook like box and a link to the
 * contestant's Facebook page. updateContestantView stores the contestant's link URLs and, when no
 * bio is held or the bio URL changed, starts a request that parses the JSON response into a
 * NewsItemDetails. The fragment listens to both the request and its task, and drops any result or
 * error that does not belong to the latest request. A result is kept in mItemDetails and rendered
 * by populateBio; if it arrives before the view exists, onCreateView renders it. An error, or a
 * contestant with no bio, blanks the WebView.
 */
package com.drarivex.contentbase.ui.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.facebook.widget.LikeView;
import com.drarivex.contentbase.R;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.requests.ServerRequest;
import com.drarivex.shared.engine.requests.ServerRequestTask;
import com.drarivex.shared.engine.types.ContestantJson;
import com.drarivex.shared.engine.types.NewsItemDetails;
import com.drarivex.shared.ui.fragments.TabFragment;

public class BioFragment extends TabFragment implements ServerRequest.ServerRequestListener<NewsItemDetails>,
        ServerRequestTask.ServerRequestTaskListener<NewsItemDetails> {
    private WebView mWebViewBio;
    private ImageView mImageFindOnFacebook;

    private LikeView mLikeView;

    /**
     * Package-private and set on every updateContestantView call, including null.
     */
    ContestantJson mCurrentContestant = null;
    private NewsItemDetails mItemDetails;
    /**
     * Compared by reference in onResult and onError to ignore responses from earlier requests.
     */
    private ServerRequest<NewsItemDetails> mCurrentRequest;
    /**
     * Starts as "" so the case-insensitive comparison in updateContestantView always has a
     * receiver; reset to "" when a bio is missing or fails, which makes the next update fetch
     * again.
     */
    private String mBioUrl = "";
    /**
     * Both Facebook URLs are copied from the contestant only when a new bio request starts, and
     * may be null; every use checks for null and empty.
     */
    private String mLikeViewUrl = "";
    private String mFindOnFacebookUrl = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mImageFindOnFacebook=(ImageView) view.findViewById(R.id.image_findonfacebook);
        // The tap opens the contestant's Facebook page in a browser only when a non-empty page URL
        // is known; otherwise it does nothing.
        mImageFindOnFacebook.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mFindOnFacebookUrl != null && mFindOnFacebookUrl.length()>0) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mFindOnFacebookUrl));
                    startActivity(browserIntent);
                  }
            }
        });
        mWebViewBio = (WebView) view.findViewById(R.id.webview_bio);
        mLikeView = (LikeView) view.findViewById(R.id.like_view);
        mLikeView.setLikeViewStyle(LikeView.Style.BOX_COUNT);
        mLikeView.setHorizontalAlignment(LikeView.HorizontalAlignment.RIGHT);
        mLikeView.setAuxiliaryViewPosition(LikeView.AuxiliaryViewPosition.INLINE);
        mLikeView.setForegroundColor(Color.BLACK);
        // Hidden until populateBio has a like URL to show.
        mLikeView.setVisibility(View.GONE);
        // A bio that arrived before this view existed is shown now.
        if (mItemDetails != null) {
            populateBio(mItemDetails);
        }

        return view;
    }

    /**
     * The like box visibility follows the stored mLikeViewUrl, not the result passed in, while the
     * WebView renders the result's HTML.
     */
    private void populateBio(NewsItemDetails result) {




        // The like box is shown only for a non-empty URL, and hidden otherwise.
        if (mLikeView != null && mLikeViewUrl != null && mLikeViewUrl.length() > 0) {
            mLikeView.setObjectId(mLikeViewUrl);
            mLikeView.setVisibility(View.VISIBLE);
        } else if (mLikeView != null) {
            mLikeView.setVisibility(View.GONE);
        }


        if (mWebViewBio != null) {



            // After every page load finishes, a scroll to the top is posted 500 ms later on a
            // Handler tied to the current thread.
            mWebViewBio.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(final WebView view, String url) {
                    super.onPageFinished(view, url);

                    // Scroll back to the top shortly after the page has loaded
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (view != null) {
                                view.scrollTo(0, 0);
                            }
                        }
                    }, 500);

                }
            });


            mWebViewBio.loadData(getHtml(result), "text/html", "UTF-8");
            // JavaScript is turned on for the bio content.
            mWebViewBio.getSettings().setJavaScriptEnabled(true);
            mWebViewBio.setBackgroundColor(0x00000000);  // 0xargb - 0x00 completely transparent

            mWebViewBio.getSettings().setDefaultTextEncodingName("utf-8");
            mWebViewBio.loadDataWithBaseURL(null, getHtml(result), "text/html", "utf-8", null);

            // The default font size is 18 on tablets and 15 otherwise.
            if (Utils.isTablet())
            {
                mWebViewBio.getSettings().setDefaultFontSize(18);
            }
            else
            {
                mWebViewBio.getSettings().setDefaultFontSize(15);
            }

        }
    }

    /**
     * Wraps the body HTML in a style block that sets a font loaded from the app's assets and a
     * fixed link colour, then an opening black font tag; the body is appended unchanged.
     */
    public String getHtml(NewsItemDetails newsItemDetails) {
        String bodyHtml = newsItemDetails.body_html;
        return "<style type='text/css'>" +
                "@font-face {" +
                "font-family: MyFont;" +
                "src: url('file:///android_asset/fonts/DINPro.otf')" +
                "} body {" +
                "font-family: MyFont" +
                "}" +
                " a {color:#00b4ff;}" +
                "</style>" +
                "<font color='black'>"  + bodyHtml;



    }





    @Override
    protected int getLayoutId() {
        return R.layout.frag_bio;
    }

    /**
     * A null contestant or one without data only replaces mCurrentContestant and leaves the shown
     * bio and URLs as they are.
     */
    public void updateContestantView(ContestantJson selectedContestant) {
        mCurrentContestant = selectedContestant;

        Log.debug(BioFragment.class, "#$# updateContestantView");
        if (mCurrentContestant != null && mCurrentContestant.data != null) {
            // With no bio URL the page is blanked, but mItemDetails is kept, so a rebuilt view
            // shows the previous bio again.
            if (mCurrentContestant.data.biog == null) {
                Log.debug(BioFragment.class, "#$# biog null");
                mBioUrl = "";
                if (mWebViewBio != null) {
                    mWebViewBio.loadUrl("about:blank");
                }
            } else {
                // A request starts when no bio is held or the URL differs ignoring case; choosing
                // the same contestant again with a bio already shown sends nothing.
                if (mItemDetails == null || !mBioUrl.equalsIgnoreCase(mCurrentContestant.data.biog)) {
                    Log.debug(BioFragment.class, "#$# biog not null");
                    mBioUrl = mCurrentContestant.data.biog;
                    mLikeViewUrl = mCurrentContestant.data.facebook_like;
                    mFindOnFacebookUrl = mCurrentContestant.data.facebook_page;
                    // This fragment listens to both the request and the task. Only the result of
                    // the latest request is shown.
                    mCurrentRequest = new ServerRequest<NewsItemDetails>(
                                    mBioUrl,
                                    Http.CacheMode.DEFAULT,
                                    new JsonParser<>(NewsItemDetails.class),
                                    this
                            );
                    // Each request runs in a new task on the parallel executor, so older requests
                    // may still finish after newer ones, which the reference checks handle.
                    new ServerRequestTask<NewsItemDetails>(this).executeInParallel(mCurrentRequest);
                }
            }
        }
    }

    @Override
    public void onRequestStarted(ServerRequest serverRequest) {

    }

    /**
     * An error on the latest request blanks the page and clears the bio URL so a later call retries.
     */
    @Override
    public void onError(ServerRequest serverRequest, ServerRequest.ServerRequestListener.ErrorType type, Exception e) {
        // Errors from superseded requests are ignored so they cannot blank a newer bio.
        if (serverRequest != mCurrentRequest) {
            return;
        }
        mBioUrl = "";
        mItemDetails = null;
        if (mWebViewBio != null) {
            mWebViewBio.loadUrl("about:blank");
        }
    }

    @Override
    public void onCancelled(ServerRequest serverRequest) {

    }

    @Override
    public void onRequestFinished(ServerRequest<NewsItemDetails> serverRequest, NewsItemDetails result, boolean success) {

    }

    @Override
    public void onResult(ServerRequest<NewsItemDetails> serverRequest, NewsItemDetails result) {
        // Only the latest request's result is stored and drawn; populateBio checks its views for
        // null, so a result that arrives before onCreateView is stored and drawn there.
        if (serverRequest != mCurrentRequest) {
            return;
        }
        this.mItemDetails = result;
        populateBio(mItemDetails);
    }
}
