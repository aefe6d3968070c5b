/*
 * Builds and updates the views of a voting screen for a host that implements VoteFragmentContract.
 * onCreateVC binds every view and listener, and after that the host calls the show and update
 * methods to switch between the vote controls, the message panels, a winner web page and an adsync
 * panel. Voting state comes from the VotingController singleton, copy comes from Config and
 * sponsor artwork from SponsorVote. Taps on vote, arrows, continue and purchase options are passed
 * back to the contract or to IabController. Sponsor images wait for their views' first sized
 * layout because their URLs are built from pixel dimensions. populateView posts the setup of a
 * large contestant pager and a thumbnail pager, which are then scrolled to a centred position and
 * joined so they move together.
 */
package com.drarivex.contentbase.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.engine.sponsor.SponsorVote;
import com.drarivex.contentbase.ui.views.snappyAlignedRecycler.AligningRecyclerView;
import com.drarivex.contentbase.ui.views.snappyAlignedRecycler.AlignmentManager;
import com.drarivex.game.shared.playalong.adsync.FragmentVoteAdsync;
import com.drarivex.inappvoting.engine.CommonVotingInterface;
import com.drarivex.inappvoting.engine.VotingController;
import com.drarivex.inappvoting.engine.iab.IabController;
import com.drarivex.inappvoting.ui.activities.VoteSupportActivity;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.engine.types.ContestantJson;
import com.drarivex.shared.ui.activities.MainActivityBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Every view field is null until onCreateVC runs, so that method must be called before any other.
 * The contract owns the contestant pool, both adapters and the current position, and this class
 * reads them back through it on each use.
 */
public class VoteFragmentVC implements VoteFragmentVCInterface {

    private RelativeLayout mLayoutCarouselArea = null;
    private AligningRecyclerView mNewContestantPager = null;
    private AligningRecyclerView mNewContestantThumbnailPager = null;
    private ImageView mNewContestantThumbnailPagerLeft = null;
    private ImageView mNewContestantThumbnailPagerRight = null;
    /**
     * Outline over the thumbnail pager; setupThumbnailPager sizes it to exactly one thumbnail so
     * it frames the centred item.
     */
    private View mOutline;
    private RelativeLayout mStandardVoteLayout = null;
    private RelativeLayout mWinnerLayout = null;
    private WebView mWinnerWebView = null;
    private RelativeLayout mLayoutVoteView = null;
    private RelativeLayout mLayoutVotes = null;
    private RelativeLayout mLayoutVotesAlt = null;
    private LinearLayout mLayoutVotesAltOneLeft = null;
    private TextView mTextVotesAltNoneLeft = null;
    private FrameLayout mLayoutAdsyncContainer = null;
    /**
     * Set in onCreateVC and cleared in onDestroyVC. The methods that read it afterwards check for
     * null, so hiding and showing do nothing, and the URL lookups fall back to an empty string or
     * the word unknown.
     */
    private FragmentVoteAdsync mAdsyncView = null;
    /**
     * Upper bound on tick views built for the Multiple vote style. updateVoteTicks can show at
     * most this many, so a max vote count of 10 still shows 8 ticks.
     */
    private static final int MAX_VOTE_TICKS = 8;
    /**
     * Filled only in Multiple style and sorted by ascending id. updateVoteTicks reads it from the
     * end, so the tick with the highest id is the first one lit.
     */
    private final ArrayList<VoteTick> mVoteTicks = new ArrayList<>();
    private TextView mTextVoteForPrefix = null;
    private TextView mTextVoteForName = null;
    private View mButtonVote = null;
    private ImageView mButtonVoteBG = null;
    private TextView mTextVotes = null;
    private TextView mTextVotesLeft = null;
    private TextView mTextLoading = null;
    private TextView mTextThanksForVoting = null;
    private FrameLayout mLayoutMsgView = null;
    private TextView mTextMsgViewHeading = null;
    private TextView mTextMsgViewSubtitle1 = null;
    private TextView mTextMsgViewSubtitle2 = null;
    private TextView mTextMsgViewSubtitle3 = null;
    private View mButtonRegister = null;
    private TextView mTextRegister = null;
    private RelativeLayout mButtonSupport = null;
    private RelativeLayout mButtonRegisterSupport = null;
    private ImageView mImageSponsorVoteBannerAd = null;
    private ImageView mImageSponsorVotesLockedSurround = null;
    private ImageView mImageSponsorNoVotesLeftSurround = null;
    private ImageView mImageSponsorReadySurround = null;
    private ImageView mImageSponsor = null;
    private FrameLayout mBannerClickToContinue = null;
    private TextView mTextClickToContinue = null;
    private FrameLayout mVoteButtonArea = null;
    private RelativeLayout voteIABButtonOne = null;
    private RelativeLayout voteIABButtonTwo = null;
    private RelativeLayout voteIABButtonThree = null;
    private RelativeLayout voteIABButtonFour = null;
    private RelativeLayout voteIABButtonOnePreview = null;
    private RelativeLayout voteIABButtonTwoPreview = null;
    private RelativeLayout voteIABButtonThreePreview = null;
    private RelativeLayout voteIABButtonFourPreview = null;
    private RelativeLayout mVoteIABPreviewContainer = null;
    private RelativeLayout mLayoutMessageAreaStandard = null;
    private LinearLayout mlayoutMessageAreaClosedIab = null;
    private TextView mTextClosedSubtitle = null;
    private RelativeLayout mLayoutChoosePackage = null;

    /**
     * One-shot flag set by the vote button area's first usable global layout. It also tells
     * doLoadAllSponsorImages that the surround images can be reloaded because the area already has
     * its size.
     */
    private boolean mVoteButtonAreaLayoutCompleted = false;
    /**
     * Same one-shot flag for the banner ad image, set when it first lays out with positive width
     * and height.
     */
    private boolean mSponsorVoteBannerAdLayoutCompleted = false;
    /**
     * Same one-shot flag for the sponsor image shown with the closed and registration messages.
     */
    private boolean mSponsorVoteClosedLayoutCompleted = false;
    /**
     * Last dimmed state passed to setVoteButtonEnabled. setVoteButtonDimmed compares against it so
     * the button is only restyled on a change, and the delayed re-enable skips itself if this is
     * true by then.
     */
    private boolean mVoteDimmed = false;
    /**
     * Written by updateContestantNameAndTeam; when false, setVoteButtonDimmed dims the button
     * whatever its caller asked for.
     */
    private boolean mContestantVoteable = false;
    /**
     * Only stored and returned; nothing in this class shows or hides the carousel from this value.
     */
    private boolean mCarouselVisible = true;
    /**
     * Picks which analytics event the continue banner reports: the hung-adsync unlock event when
     * true, the normal adsync unlock event otherwise.
     */
    private boolean mAdsyncHung = false;
    /**
     * True only when a locked-votes surround URL is configured; only then does the locked surround
     * replace the ready surround and hide the vote button.
     */
    private boolean mImageSponsorVotesLockedSurroundHasValidImage = false;
    /**
     * Lets banner taps open the configured link; true only while a banner image URL is configured.
     */
    private boolean mSponsorVoteBannerAdLinkEnabled = false;
    /**
     * Kept so that a repeated setupContestantPager removes the listener it added last time instead
     * of stacking a second one on the pager.
     */
    private RecyclerView.OnScrollListener mContestantPagerScrollListener = null;

    /**
     * Vote button area size computed by adjustVoteButtonAreaSize; loadVoteSponsorImages uses it as
     * the image size when stretching or in the 720 size bucket.
     */
    private int mVoteButtonAreaHeight = 0;
    private int mVoteButtonAreaWidth = 0;

    /**
     * Thumbnail item size read from dimens in populateView; used to size the pager and outline and
     * to centre the current thumbnail.
     */
    private int mThumbWidth = 0;
    private int mThumbHeight = 0;
    /**
     * Large contestant item size from dimens; its width centres the current contestant in
     * scrollNewContestantPagersToPosition.
     */
    private int mContestantWidth = 0;
    private int mContestantHeight = 0;

    /**
     * Host that owns contestant data, adapters, the current position, timers and ad tracking; user
     * actions on the vote controls end up here.
     */
    private VoteFragmentContract mContract = null;
    /**
     * Activity used for resources, Picasso and starting intents; some layout callbacks check
     * isFinishing before touching views.
     */
    private Activity mContext = null;
    /**
     * Root view given to onCreateVC; populateView does nothing while it is null.
     */
    private View mView = null;

    /**
     * Releases the adsync view and drops the reference. Call it only after onCreateVC, because
     * that is where the view is created.
     */
    @Override
    public void onDestroyVC() {
        mAdsyncView.onAdsyncDestroy();
        mAdsyncView = null;
    }

    /**
     * Stores the host and the activity only; no view work happens until onCreateVC.
     */
    public VoteFragmentVC(VoteFragmentContract contract, Activity context) {
        mContract = contract;
        mContext = context;
    }

    /**
     * Binds the views under the given root and installs click and layout listeners. It sets the
     * first visibility of every panel from Config and VotingController. The inflater and container
     * are used to inflate the adsync panel and the vote ticks.
     */
    @Override
    public void onCreateVC(View view, LayoutInflater inflater, ViewGroup container) {
        mView = view;

        mLayoutCarouselArea = (RelativeLayout) mView.findViewById(R.id.layout_carousel_area);

        mNewContestantPager = (AligningRecyclerView) mView.findViewById(R.id.contestant_vote_recycler_pager);
        mNewContestantThumbnailPager = (AligningRecyclerView) mView.findViewById(R.id.contestant_vote_thumbnail_recycler_pager);
        // Each pager gets its own LinearLayoutManager because a layout manager can be attached to
        // only one RecyclerView at a time.
        LinearLayoutManager mainLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        LinearLayoutManager thumbnailLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        mNewContestantPager.setLayoutManager(mainLayoutManager);
        mNewContestantThumbnailPager.setLayoutManager(thumbnailLayoutManager);

        mOutline = mView.findViewById(R.id.contestant_thumbnail_outline);


        mNewContestantThumbnailPagerLeft = (ImageView) mView.findViewById(R.id.contestant_vote_thumbnail_pager_left);
        mNewContestantThumbnailPagerRight = (ImageView) mView.findViewById(R.id.contestant_vote_thumbnail_pager_right);

        // Arrow taps are forwarded to the contract, which owns the position; nothing is scrolled
        // here directly.
        mNewContestantThumbnailPagerLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mNewContestantPager != null) {
                    mContract.onClickContestantThumbnailPagerLeft();
                }
            }
        });

        mNewContestantThumbnailPagerRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mNewContestantPager != null) {
                    mContract.onClickContestantThumbnailPagerRight();
                }
            }
        });


        mStandardVoteLayout = (RelativeLayout) mView.findViewById(R.id.layout_standard_vote_area);
        mWinnerLayout = (RelativeLayout) mView.findViewById(R.id.layout_winner_vote_area);
        mWinnerWebView = (WebView) mView.findViewById(R.id.winner_web_view);

        mLayoutAdsyncContainer = (FrameLayout) mView.findViewById(R.id.layout_adsync_container);
        // Inflated without attaching, with its listener wired, and then added to its container by
        // hand.
        mAdsyncView = (FragmentVoteAdsync) inflater.inflate(R.layout.vote_frag_adsync, container, false);
        mAdsyncView.setListener(mContract.getGameAdsyncListener());
        mLayoutAdsyncContainer.addView(mAdsyncView);

        // The winner page replaces the standard vote area only when the configured winner text is
        // non-empty and the controller reports a winner. Empty text with a winner present still
        // shows the standard area.
        String winnerText = Config.getString("voting__winner_text");
        boolean winner_set = VotingController.getInstance().isContestantWinnerPresent();
        if ((winnerText.length() > 0 ) && (winner_set == true)) {
            mStandardVoteLayout.setVisibility(View.INVISIBLE);
            mWinnerLayout.setVisibility(View.VISIBLE);
            mWinnerWebView.getSettings().setJavaScriptEnabled(true);
            mWinnerWebView.setBackgroundColor(Color.TRANSPARENT);

            // Text starting with http is loaded as a page address; anything else is rendered as
            // inline HTML with UTF-8 encoding.
            if (winnerText.startsWith("http")) {
                mWinnerWebView.loadUrl(winnerText);
            } else {
                mWinnerWebView.loadData(winnerText, "text/html", "UTF-8");
            }

            // Every link followed inside the winner page goes to an ACTION_VIEW intent, and
            // returning true stops the WebView from loading that link itself.
            mWinnerWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    mContext.startActivity(intent);
                    return true;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                }
            });

        } else {
            mStandardVoteLayout.setVisibility(View.VISIBLE);
            mWinnerLayout.setVisibility(View.GONE);
        }

        // Alternative votes row used outside Multiple style; showVoteOpenView hides it in Multiple
        // style and shows it otherwise.
        mLayoutVotesAlt = (RelativeLayout) view.findViewById(R.id.layout_votes_alt);

        // This and several later views are null-checked, so a layout without them still binds.
        TextView votesOneLeft = (TextView) view.findViewById(R.id.text_votes_alt_one_left);
        if( null != votesOneLeft ) {
            votesOneLeft.setText(Config.getString("voting__one_vote_left"));
        }

        mTextVotesAltNoneLeft = (TextView) view.findViewById(R.id.text_votes_alt_none_left);
        if( null != mTextVotesAltNoneLeft ) {
            mTextVotesAltNoneLeft.setText(Config.getString("voting__no_votes_left"));
        }

        mLayoutVotesAltOneLeft = (LinearLayout) view.findViewById(R.id.layout_votes_alt_one_left);

        mLayoutVoteView = (RelativeLayout) view.findViewById(R.id.layout_vote_view);

        mLayoutVotes = (RelativeLayout) view.findViewById(R.id.layout_votes);

        LinearLayout layoutVotesContainer = (LinearLayout) view.findViewById(R.id.layout_votes_container);

        // Ticks exist only in Multiple style; otherwise the list stays empty and updateVoteTicks
        // has nothing to show.
        if (VotingController.getInstance().voteEngineStyle() == VotingController.VoteStyle.Multiple) {
            for (int i = 0; i < MAX_VOTE_TICKS; i++) {
                VoteTick new_tick = new VoteTick();

                // Each tick inflates its own view and keeps its loop index, 0 through 7, as its
                // id. Every tick starts hidden until updateVoteTicks decides how many to show.
                new_tick.createTick(inflater, i);

                if (null != new_tick.getView() && null != layoutVotesContainer) {
                    layoutVotesContainer.addView(new_tick.getView());
                }

                mVoteTicks.add(new_tick);
                new_tick.mView.setVisibility(View.GONE);
            }

            // Orders ticks by ascending id, the order updateVoteTicks walks backwards.
            Collections.sort(mVoteTicks, new Comparator<VoteTick>() {
                @Override
                public int compare(VoteTick o1, VoteTick o2) {
                    return (o1.Id() < o2.Id() ? -1 : (o1.Id() > o2.Id() ? 1 : 0));
                }
            });
        }

        mTextVoteForPrefix = (TextView) view.findViewById(R.id.text_votefor_prefix);
        mTextVoteForName = (TextView) view.findViewById(R.id.text_votefor_name);
        mButtonVote = view.findViewById(R.id.button_vote);
        if (null != mButtonVote) {
            // A tap votes for the current contestant only with a connection; without one the
            // no-network dialog is shown on the static main activity instance.
            mButtonVote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Utils.hasInternet()) {
                        mContract.doVoteForCurrentContestant();
                    } else {
                        // only supporting main activity
                        MainActivityBase.sInstance.showNoNetworkConnectionDialog();
                    }
                }
            });
        }

        mButtonVoteBG = (ImageView) view.findViewById(R.id.button_vote_bg);

        mTextVotes = (TextView) view.findViewById(R.id.text_votes);
        mTextVotesLeft = (TextView) view.findViewById(R.id.text_votes_left);
        mTextLoading = (TextView) view.findViewById(R.id.text_loading);
        // Default loading text; setLoadingText replaces it later.
        mTextLoading.setText(Config.getString("general__loading"));
        mTextThanksForVoting = (TextView) view.findViewById(R.id.text_thanks_for_voting);
        if (null != mTextThanksForVoting) {
            mTextThanksForVoting.setVisibility(View.GONE);
            // A non-empty sponsor tap-to-continue text takes the place of the default thanks
            // message.
            if (TextUtils.isEmpty(SponsorVote.getString("voting-tap-continue-phone"))) {
                mTextThanksForVoting.setText(Config.getString("voting_free__thanks_for_voting"));
            } else {
                mTextThanksForVoting.setText(SponsorVote.getString("voting-tap-continue-phone"));
            }
        }
        mLayoutMsgView = (FrameLayout) view.findViewById(R.id.layout_message_view);
        mTextMsgViewHeading = (TextView) view.findViewById(R.id.text_heading);
        mTextMsgViewSubtitle1 = (TextView) view.findViewById(R.id.text_subtitle_1);
        mTextMsgViewSubtitle2 = (TextView) view.findViewById(R.id.text_subtitle_2);
        mTextMsgViewSubtitle3 = (TextView) view.findViewById(R.id.text_subtitle_3);
        mTextRegister = (TextView) view.findViewById(R.id.text_register);
        mTextRegister.setText(Config.getString("voting__register_to_vote_button_text"));
        mButtonRegister = view.findViewById(R.id.button_register);
        // Registration starts through the controller's listeners, not through the contract.
        mButtonRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VotingController.getInstance().informListenersStartRegistration();
            }
        });
        TextView supportButtonText = (TextView) view.findViewById(R.id.button_support_text);
        if (null != supportButtonText) {
            supportButtonText.setText(Config.getString("voting__help_and_support"));
        }
        // Both support buttons open the same VoteSupportActivity.
        mButtonSupport = (RelativeLayout) view.findViewById(R.id.button_support);
        if (null != mButtonSupport) {
            mButtonSupport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, VoteSupportActivity.class);
                    mContext.startActivity(intent);
                }
            });
        }
        TextView registerSupportButtonText = (TextView) view.findViewById(R.id.button_register_support_text);
        if (null != registerSupportButtonText) {
            registerSupportButtonText.setText(Config.getString("voting__help_and_support"));
        }
        mButtonRegisterSupport = (RelativeLayout) view.findViewById(R.id.button_register_support);
        if (null != mButtonRegisterSupport) {
            mButtonRegisterSupport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, VoteSupportActivity.class);
                    mContext.startActivity(intent);
                }
            });
        }

        mImageSponsorVoteBannerAd = (ImageView) view.findViewById(R.id.image_vote_sponsor_banner);
        // The banner URL needs the view's pixel size, so loading waits for the first layout pass
        // with positive width and height. The flag and the listener removal keep this to a single
        // run.
        mImageSponsorVoteBannerAd.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                if ((mSponsorVoteBannerAdLayoutCompleted == false) &&
                        (mImageSponsorVoteBannerAd.getWidth() > 0) &&
                        (mImageSponsorVoteBannerAd.getHeight() > 0)) {

                    mSponsorVoteBannerAdLayoutCompleted = true;
                    loadVoteSponsorBannerAd();

                    // only do this once
                    mImageSponsorVoteBannerAd.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        mImageSponsorReadySurround = (ImageView) view.findViewById(R.id.button_votes_ready_surround_bg);
        mImageSponsorVotesLockedSurround = (ImageView) view.findViewById(R.id.button_votes_locked_surround_bg);
        mImageSponsorNoVotesLeftSurround = (ImageView) view.findViewById(R.id.button_no_votes_left_surround_bg);
        mImageSponsor = (ImageView) view.findViewById(R.id.image_vote_sponsor);

        // Same once-only wait for the sponsor image, which then loads the closed-vote artwork.
        mImageSponsor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                if ((mSponsorVoteClosedLayoutCompleted == false) &&
                        (mImageSponsor.getWidth() > 0) &&
                        (mImageSponsor.getHeight() > 0)) {

                    mSponsorVoteClosedLayoutCompleted = true;
                    loadVoteClosedSponsorImage();

                    // only do this once
                    mImageSponsor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        // hide surrounds normally unless overridden
        if (null != mImageSponsorReadySurround)
            mImageSponsorReadySurround.setVisibility(View.INVISIBLE);
        if (null != mImageSponsorVotesLockedSurround)
            mImageSponsorVotesLockedSurround.setVisibility(View.INVISIBLE);
        if (null != mImageSponsorNoVotesLeftSurround)
            mImageSponsorNoVotesLeftSurround.setVisibility(View.INVISIBLE);
        if (null != mImageSponsor)
            mImageSponsor.setVisibility(View.INVISIBLE);

        // load vote and surround images after size being calculated
        mVoteButtonArea = (FrameLayout) view.findViewById(R.id.vote_button_area);
        // The area is resized before the surround images load because loadVoteSponsorImages reads
        // the width and height that adjustVoteButtonAreaSize computes. While the activity is
        // finishing, both steps are skipped and the listener stays registered.
        if (null != mVoteButtonArea) {
            mVoteButtonArea.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    if ((mVoteButtonAreaLayoutCompleted == false) &&
                            (mContext != null) &&
                            (mContext.isFinishing() == false)) {

                        mVoteButtonAreaLayoutCompleted = true;
                        adjustVoteButtonAreaSize();
                        loadVoteSponsorImages();

                        // only do this once
                        mVoteButtonArea.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }

        mBannerClickToContinue = (FrameLayout) view.findViewById(R.id.layout_unlock_votes_continue);
        if (null != mBannerClickToContinue) {

            // Continue reports the unlock with the current adsync URL, or the literal unknown when
            // the adsync view is gone. It then unlocks votes and closes the adsync, in that order.
            mBannerClickToContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = "unknown";

                    if (null != mAdsyncView){
                        url = mAdsyncView.getUrl();
                    }

                    if (mAdsyncHung) {
                        AppAnalytics.getInstance().inappVotingVotesUnlockedViaHungAdsync(url);
                    } else {
                        AppAnalytics.getInstance().inappVotingVotesUnlockedViaAdsync(url);
                    }

                    mContract.unlockVotes();

                    // always close the adsync when user clicks continue
                    mContract.closeAdsync();

                }
            });

            // ensure we don't make this visible until we have adsync
            mBannerClickToContinue.setVisibility(View.GONE);
        }

        mTextClickToContinue = (TextView) view.findViewById(R.id.text_unlock_votes_continue);
        if (null != mTextClickToContinue) {
            mTextClickToContinue.setText(Config.getString("voting__continue_button"));
        }

        // Applies the surround state for the current vote counts before any sponsor images arrive.
        updateButtonSurroundVisibility();

        // Reapplies the stored carousel flag, which is true unless the setter changed it.
        setContestantCarouselVisible(mCarouselVisible);

        // IAPs
        mVoteIABPreviewContainer = (RelativeLayout)view.findViewById(R.id.layout_vote_iab_options_container);
        // The purchase preview container shows only when in-app vote purchases are enabled in
        // Config; showVoteClosedMsg makes the same check again.
        mVoteIABPreviewContainer.setVisibility(View.GONE);
        if ( Config.getBoolean("enable-inapp-voting-purchases") ) {
            mVoteIABPreviewContainer.setVisibility(View.VISIBLE);
        }

        // Both message areas start hidden; each show method picks one of them.
        mLayoutMessageAreaStandard = (RelativeLayout)view.findViewById(R.id.layout_message_area_standard);
        mLayoutMessageAreaStandard.setVisibility(View.GONE);

        mlayoutMessageAreaClosedIab = (LinearLayout)view.findViewById(R.id.layout_message_area_closed_iab);
        mlayoutMessageAreaClosedIab.setVisibility(View.GONE);

        mTextClosedSubtitle = (TextView)view.findViewById(R.id.text_closed_subtitle);
        mTextClosedSubtitle.setText(Config.getString("voting_paid__come_back_message"));

        // The package chooser starts hidden, and nothing in this class shows it.
        mLayoutChoosePackage = (RelativeLayout)mVoteIABPreviewContainer.findViewById(R.id.layout_choose_package);
        mLayoutChoosePackage.setVisibility(View.GONE);
        // The four option buttons are looked up twice, under the standard area and under the
        // preview container, which share child ids. These fields stay null when purchases are
        // disabled, so the badge and IAB methods below may only run with purchases enabled.
        if( Config.getBoolean("enable-inapp-voting-purchases") ) {

            voteIABButtonOne = (RelativeLayout)mStandardVoteLayout.findViewById(R.id.vote_iab_option_1);
            voteIABButtonTwo = (RelativeLayout)mStandardVoteLayout.findViewById(R.id.vote_iab_option_2);
            voteIABButtonThree = (RelativeLayout)mStandardVoteLayout.findViewById(R.id.vote_iab_option_3);
            voteIABButtonFour = (RelativeLayout)mStandardVoteLayout.findViewById(R.id.vote_iab_option_4);

            voteIABButtonOnePreview = (RelativeLayout)mVoteIABPreviewContainer.findViewById(R.id.vote_iab_option_1);
            voteIABButtonTwoPreview = (RelativeLayout)mVoteIABPreviewContainer.findViewById(R.id.vote_iab_option_2);
            voteIABButtonThreePreview = (RelativeLayout)mVoteIABPreviewContainer.findViewById(R.id.vote_iab_option_3);
            voteIABButtonFourPreview = (RelativeLayout)mVoteIABPreviewContainer.findViewById(R.id.vote_iab_option_4);

            setMostPopularBadge();
            setBestValueBadge();
            // Options first appear dimmed, with no purchase listeners, until the host calls
            // updateIAPButtons(true).
            updateIAPButtons(false);
        }
    }

    /**
     * Sizes the image from the view itself by passing -1 for both dimensions, and can load a
     * bundled resource in place of the URL.
     */
    private void setImageForView(ImageView imageView, String url, int resource_id){
        setImageForView(imageView, -1, -1, url, resource_id, null);
    }

    /**
     * Explicit size, URL only, no completion callback.
     */
    private void setImageForView(ImageView imageView, int width, int height, String url){
        setImageForView(imageView, width, height, url, 0, null);
    }

    /**
     * Loads a URL or a drawable into the view through Picasso once a positive size is known. A
     * width or height of -1 means the view's current size: width -1 on a 300 px view with height
     * 120 builds createParamUrl(url, 300, 120). Nothing loads while the activity is finishing,
     * while either size is zero or less, or when createParamUrl returns null. That last rule also
     * applies when a resource id is given.
     */
    private void setImageForView(ImageView imageView, int width, int height, String url, int resrouce_id, Callback callback){

        if( (mContext != null) && (mContext.isFinishing() == false) ) {

            // voteAreaStretch picks the Picasso chain. When true, the image is loaded as is; when
            // false, fit() resizes it to the view's bounds and centerCrop() trims the overflow.
            boolean stretch_mode = mContext.getResources().getBoolean(R.bool.voteAreaStretch);

            int finalWidth;
            if (width == -1) {
                finalWidth = imageView.getWidth();
            } else {
                finalWidth = width;
            }

            int finalHeight;
            if (height == -1) {
                finalHeight = imageView.getHeight();
            } else {
                finalHeight = height;
            }

            // we need a valid width and height before we can create our image with url params
            if (finalWidth > 0 && finalHeight > 0) {
                String param_url = ParamStringUtils.createParamUrl(url, finalWidth, finalHeight);
                if (param_url != null) {

                    // The four branches differ only in whether a callback is passed and whether
                    // fit/centerCrop is used. In each, a resource id above zero is loaded in place
                    // of the URL.
                    if( callback != null ) {
                        // Picasso's fit/centerCrop is only used when the vote area isn't stretched (bool/voteAreaStretch)
                        if (stretch_mode) {
                            if (resrouce_id > 0) {
                                Picasso.with(mContext).
                                        load(resrouce_id).
                                        into(imageView, callback);
                            } else {
                                Picasso.with(mContext).
                                        load(param_url).
                                        into(imageView, callback);

                            }
                        } else {
                            if (resrouce_id > 0) {
                                Picasso.with(mContext).
                                        load(resrouce_id).
                                        fit().
                                        centerCrop().
                                        into(imageView, callback);
                            } else {
                                Picasso.with(mContext).
                                        load(param_url).
                                        fit().
                                        centerCrop().
                                        into(imageView, callback);
                            }
                        }
                    }
                    else {
                        // Picasso's fit/centerCrop is only used when the vote area isn't stretched (bool/voteAreaStretch)
                        if (stretch_mode) {
                            if (resrouce_id > 0) {
                                Picasso.with(mContext).
                                        load(resrouce_id).
                                        into(imageView);
                            } else {
                                Picasso.with(mContext).
                                        load(param_url).
                                        into(imageView);
                            }
                        } else {
                            if (resrouce_id > 0) {
                                Picasso.with(mContext).
                                        load(resrouce_id).
                                        fit().
                                        centerCrop().
                                        into(imageView);
                            } else {
                                Picasso.with(mContext).
                                        load(param_url).
                                        fit().
                                        centerCrop().
                                        into(imageView);

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows max ticks and lights the first left of them, marking the first getVotesLocked of the
     * lit ones as locked. For ids 0 to 7 with max 5, left 3 and 1 locked: id 7 is locked, ids 6
     * and 5 are lit, ids 4 and 3 show unlit, and ids 2 to 0 are hidden.
     */
    private void updateVoteTicks(int left, int max) {
        boolean visible = false;

        // The votes row, the ready surround and the vote button show only when the contestant
        // adapter has items or the contract supplies an override contestant.
        if ((null != mContract.getContestantAdapter() && mContract.getContestantAdapter().getItemCount() > 0)
                || null != mContract.getContestantOveride()) {

            visible = true;
        }


        if (visible) {
            mLayoutVotes.setVisibility(View.VISIBLE);
            mImageSponsorReadySurround.setVisibility(View.VISIBLE);
            if (null != mButtonVote) {
                mButtonVote.setVisibility(View.VISIBLE);
            }
        } else {
            mLayoutVotes.setVisibility(View.GONE);
            mImageSponsorReadySurround.setVisibility(View.INVISIBLE);
            if (null != mButtonVote) {
                mButtonVote.setVisibility(View.GONE);
            }
        }

        // index counts positions starting from the highest id, independent of the loop variable
        // walking down the list.
        int index = 0;
        for (int i = mVoteTicks.size() - 1; i >= 0; i--) {
            VoteTick tick = mVoteTicks.get(i);

            if (index < max) {
                tick.mView.setVisibility(View.VISIBLE);
                if (index < left) {
                    if (index < VotingController.getInstance().getVotesLocked()) {
                        tick.setActive(true, true);
                    } else {
                        tick.setActive(true, false);
                    }
                } else {
                    tick.setActive(false, false);
                }
            } else {
                tick.mView.setVisibility(View.GONE);
            }

            index++;
        }

        // Requests a layout so the container re-measures after tick visibility changes.
        if (null != mView) {
            mView.requestLayout();
        }
    }

    /**
     * Loads the sponsor's closed-vote image at the view's own size, or clears it to transparent
     * when no URL is configured.
     */
    private void loadVoteClosedSponsorImage(){
        if( null != mImageSponsor ){
            String url = SponsorVote.getString("voting-closed-bg-image");
            if( url != null && url.isEmpty() == false ){
                setImageForView(mImageSponsor, url, 0);
            }
            else{
                mImageSponsor.setImageResource(android.R.color.transparent);
            }
        }
    }

    /**
     * Loads the three vote button surrounds and sets the no-votes tap action. Sizes stay -1,
     * meaning each view's own size, except when stretching or in the 720 size bucket. In those
     * cases the area size from adjustVoteButtonAreaSize is used so the art matches the resized
     * area.
     */
    private void loadVoteSponsorImages(){
        boolean stretch;
        int width = -1;
        int height = -1;

        if( null != mImageSponsorNoVotesLeftSurround && null != mImageSponsorVotesLockedSurround && null != mImageSponsorReadySurround && null != mContext) {

            stretch = mContext.getResources().getBoolean(R.bool.voteAreaStretch);
            if (stretch) {
                width = mVoteButtonAreaWidth;
                height = mVoteButtonAreaHeight;

            } else if (mContext.getResources().getInteger(R.integer.size_bucket) == 720) {
                width = mVoteButtonAreaWidth;
                height = mVoteButtonAreaHeight;
            }

            String no_votes_surround_url = SponsorVote.getString("voting-no-votes-bg-image");
            String locked_votes_surround_url = SponsorVote.getString("voting-button-bg-image");

            if ( no_votes_surround_url != null && no_votes_surround_url.isEmpty() == false) {
                setImageForView(mImageSponsorNoVotesLeftSurround, width, height, no_votes_surround_url);
            } else {
                mImageSponsorNoVotesLeftSurround.setImageResource(android.R.color.transparent);
            }

            // The ready surround always comes from the bundled vote_btn_bg drawable; once it
            // loads, the surround visibility is applied again.
            setImageForView(mImageSponsorReadySurround, width, height, "", R.drawable.vote_btn_bg, new Callback() {
                @Override
                public void onSuccess() {
                    if( mContext != null ) {
                        updateButtonSurroundVisibility();
                    }
                }

                @Override
                public void onError() {
                    Log.debug(VoteFragment.class, "#$# error loading picasso mImageSponsorReadySurround");

                }
            });

            // A configured locked image marks the locked surround as usable. Once it loads,
            // visibility is recomputed and the surround itself votes on tap, because
            // updateButtonSurroundVisibility may hide the vote button underneath it.
            if ( locked_votes_surround_url != null && locked_votes_surround_url.isEmpty() == false) {
                mImageSponsorVotesLockedSurroundHasValidImage = true;
                setImageForView(mImageSponsorVotesLockedSurround, width, height, locked_votes_surround_url, 0, new Callback() {
                    @Override
                    public void onSuccess() {
                        if( mContext != null ) {
                            updateButtonSurroundVisibility();

                            mImageSponsorVotesLockedSurround.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    mContract.doVoteForCurrentContestant();
                                }
                            });
                        }
                    }

                    @Override
                    public void onError() {

                    }
                });
            } else {
                // no image, leave mImageSponsorVotesLockedSurround hidden.
                // set related image to transparent.
                mImageSponsorVotesLockedSurroundHasValidImage = false;
                // Clearing the flag makes updateButtonSurroundVisibility keep the ready surround
                // and the vote button in place.
                mImageSponsorVotesLockedSurround.setImageResource(android.R.color.transparent);
            }

            // The no-votes surround only acts once the controller reports zero or fewer votes
            // left.
            mImageSponsorNoVotesLeftSurround.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // launch more ways to vote url once out of votes
                    if( VotingController.getInstance().getVotesLeft() <= 0 ) {
                        mContract.launchMoreWaysToVoteUrl();
                    }
                }
            });
        }
    }

    /**
     * Loads the sponsor banner at the laid-out view's size and wires its tap. Tablets read the
     * tablet URL key in place of the phone key. A configured URL makes the banner visible and
     * clickable even if no sized URL could be built. No URL hides the banner and disables the
     * link.
     */
    private void loadVoteSponsorBannerAd(){
        if( mImageSponsorVoteBannerAd != null ) {

            String url = SponsorVote.getString("voting-banner-ad-image-phone");
            if (Utils.isTablet()) {
                url = SponsorVote.getString("voting-banner-ad-image-tablet");
            }
            if( url != null && url.isEmpty() == false ) {
                int width = mImageSponsorVoteBannerAd.getWidth();
                int height = mImageSponsorVoteBannerAd.getHeight();
                String param_url = ParamStringUtils.createParamUrl(url, width, height);
                if (param_url != null) {
                    Picasso.with(mContext).
                            load(param_url).
                            into(mImageSponsorVoteBannerAd);
                }

                mImageSponsorVoteBannerAd.setVisibility(View.VISIBLE);
                mSponsorVoteBannerAdLinkEnabled = true;
            }
            else{

                // hide banner if we don't have image set in cms
                mImageSponsorVoteBannerAd.setVisibility(View.GONE);

                mSponsorVoteBannerAdLinkEnabled = false;
            }

            // The link URL is read at tap time, and opening it needs both a non-empty link and the
            // enabled flag.
            mImageSponsorVoteBannerAd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = SponsorVote.getString("voting-banner-ad-url");
                    if(url != null && url.isEmpty() == false && mSponsorVoteBannerAdLinkEnabled ) {

                        AppAnalytics.getInstance().inappVotingBannerAdClicked(url);

                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        mContext.startActivity(browserIntent);
                    }
                }
            });
        }
    }

    /**
     * Reloads only the sponsor images whose views have already had their first sized layout; the
     * rest load when their own layout listener fires.
     */
    @Override
    public void doLoadAllSponsorImages(){
        if( true == mSponsorVoteClosedLayoutCompleted ){
            loadVoteClosedSponsorImage();
        }
        if( true == mVoteButtonAreaLayoutCompleted ){
            loadVoteSponsorImages();
        }
        if( true == mSponsorVoteBannerAdLayoutCompleted ){
            loadVoteSponsorBannerAd();
        }
    }

    /**
     * Fixes the vote button area to a width/height ratio stored as a float in dimens. Tablet
     * stretch keeps the height: height 400 with ratio 1.5 gives width 600. Phone stretch keeps the
     * width: width 900 gives height 600, and the width is pinned to that pixel value. The 720
     * bucket works like the tablet case using the measured height. Otherwise both sizes come from
     * fixed dimens with no relayout.
     */
    private void adjustVoteButtonAreaSize(){
        TypedValue outValue = new TypedValue();
        mContext.getResources().getValue(R.dimen.vote_area_ratio, outValue, true);
        float ratio = outValue.getFloat();

        boolean stretch = mContext.getResources().getBoolean(R.bool.voteAreaStretch);
        if (stretch) {
            if( Utils.isTablet() ){
                // set the width of the vote button area so we maintain the aspect ratio from dimens
                mVoteButtonAreaHeight = mVoteButtonArea.getHeight();
                mVoteButtonAreaWidth = (int)( mVoteButtonAreaHeight * ratio );
                mVoteButtonArea.getLayoutParams().width = mVoteButtonAreaWidth;
                mVoteButtonArea.requestLayout();
            }
            else {
                mVoteButtonAreaWidth = mVoteButtonArea.getWidth();
                mVoteButtonAreaHeight = (int) (mVoteButtonAreaWidth / ratio);
                mVoteButtonArea.getLayoutParams().width = mVoteButtonAreaWidth;
                mVoteButtonArea.requestLayout();
            }

        } else if (mContext.getResources().getInteger(R.integer.size_bucket) == 720) {
            // set the width of the vote button area so we maintain the aspect ratio from dimens
            mVoteButtonAreaHeight = mVoteButtonArea.getMeasuredHeight();
            mVoteButtonAreaWidth = (int)( mVoteButtonAreaHeight * ratio );
            mVoteButtonArea.getLayoutParams().width = mVoteButtonAreaWidth;
            mVoteButtonArea.requestLayout();

        } else {
            mVoteButtonAreaWidth = mContext.getResources().getDimensionPixelSize(R.dimen.vote_button_surround_width);
            mVoteButtonAreaHeight = mContext.getResources().getDimensionPixelSize(R.dimen.vote_button_surround_height);
        }
    }

    /**
     * Shows the adsync page at url, starts the host's timeout timer, logs the launch, records the
     * unlock choice and hides the vote and message views. The timeout is configured in seconds, so
     * 30 becomes 30000 ms. Nothing happens after onDestroyVC.
     */
    @Override
    public void doShowAdsync(String url) {
        if (null != mAdsyncView) {

            int duration_ms = Config.getInteger("voting-unlock-adsync-timeout") * 1000;

            mAdsyncView.showAdsync(url, false, "", "");

            mContract.startAdsyncTimeoutTimer(duration_ms);

            AppAnalytics.getInstance().inappVotingAdsyncLaunchedClicked(url);

            // loading adsync means the user has clicked unlock votes, so set the flag on voting controller
            VotingController.getInstance().setUserClickedUnlockedVotes(true);

            // Invisible rather than gone, so both views keep their space in the layout.
            mLayoutVoteView.setVisibility(View.INVISIBLE);
            mLayoutMsgView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Registration in progress: the standard message area with a title and one line of text, no
     * register button and no sponsor image.
     */
    @Override
    public void showRegisteringMsg() {
        mLayoutMessageAreaStandard.setVisibility(View.VISIBLE);
        mlayoutMessageAreaClosedIab.setVisibility(View.GONE);

        mLayoutVoteView.setVisibility(View.INVISIBLE);
        mLayoutMsgView.setVisibility(View.VISIBLE);
        mTextMsgViewHeading.setText(Config.getString("voting__registering_title"));
        mTextMsgViewSubtitle1.setText(Config.getString("voting__registering_text"));
        mTextMsgViewSubtitle2.setText("");
        mTextMsgViewSubtitle3.setText("");
        mButtonRegister.setVisibility(View.GONE);
        mImageSponsor.setVisibility(View.GONE);
    }

    /**
     * Not registered: three lines of text, the register button and the sponsor image, with a large
     * ad impression reported to the host.
     */
    @Override
    public void showNotRegisteredMsg() {
        mLayoutMessageAreaStandard.setVisibility(View.VISIBLE);
        mlayoutMessageAreaClosedIab.setVisibility(View.GONE);

        mLayoutVoteView.setVisibility(View.INVISIBLE);
        mLayoutMsgView.setVisibility(View.VISIBLE);
        mTextMsgViewHeading.setText(Config.getString("voting__not_registered_title"));
        mTextMsgViewSubtitle1.setText(Config.getString("voting__not_registered_text_1"));
        mTextMsgViewSubtitle2.setText(Config.getString("voting__not_registered_text_2"));
        mTextMsgViewSubtitle3.setText(Config.getString("voting__not_registered_text_3"));
        mButtonRegister.setVisibility(View.VISIBLE);
        mImageSponsor.setVisibility(View.VISIBLE);

        mContract.trackLargeAdShown();
    }

    /**
     * Device limit reached. The second line's template receives the devices-per-id count as text,
     * so a limit of 3 passes "3". The register button stays hidden and a large ad impression is
     * reported.
     */
    @Override
    public void showNotRegisteredLimitReachedMsg() {
        mLayoutMessageAreaStandard.setVisibility(View.VISIBLE);
        mlayoutMessageAreaClosedIab.setVisibility(View.GONE);

        mLayoutVoteView.setVisibility(View.INVISIBLE);
        mLayoutMsgView.setVisibility(View.VISIBLE);
        int limit = VotingController.getInstance().getDevicesPerId();
        mTextMsgViewHeading.setText(Config.getString("voting__limit_reached_header"));
        mTextMsgViewSubtitle1.setText(Config.getString("voting__limit_reached_text_1"));
        mTextMsgViewSubtitle2.setText(String.format(Config.getString("voting__limit_reached_text_2"), String.valueOf(limit)));
        mTextMsgViewSubtitle3.setText("");
        mButtonRegister.setVisibility(View.GONE);
        mImageSponsor.setVisibility(View.VISIBLE);

        mContract.trackLargeAdShown();
    }

    /**
     * Loading: the same arrangement as the registering message, with loading text.
     */
    @Override
    public void showLoadingMsg() {
        mLayoutMessageAreaStandard.setVisibility(View.VISIBLE);
        mlayoutMessageAreaClosedIab.setVisibility(View.GONE);

        mLayoutVoteView.setVisibility(View.INVISIBLE);
        mLayoutMsgView.setVisibility(View.VISIBLE);
        mTextMsgViewHeading.setText(Config.getString("voting__loading_header"));
        mTextMsgViewSubtitle1.setText(Config.getString("voting__loading_text"));
        mTextMsgViewSubtitle2.setText("");
        mTextMsgViewSubtitle3.setText("");
        mButtonRegister.setVisibility(View.GONE);
        mImageSponsor.setVisibility(View.GONE);
    }

    /**
     * Sign-in error: a single line of text, with no register button and no sponsor image.
     */
    @Override
    public void showNoConnectionMsg() {
        mLayoutMessageAreaStandard.setVisibility(View.VISIBLE);
        mlayoutMessageAreaClosedIab.setVisibility(View.GONE);

        mLayoutVoteView.setVisibility(View.INVISIBLE);
        mLayoutMsgView.setVisibility(View.VISIBLE);
        mTextMsgViewHeading.setText(Config.getString("voting__log_in_error_title"));
        mTextMsgViewSubtitle1.setText(Config.getString("voting__log_in_error_text"));
        mTextMsgViewSubtitle2.setText("");
        mTextMsgViewSubtitle3.setText("");
        mButtonRegister.setVisibility(View.GONE);
        mImageSponsor.setVisibility(View.GONE);
    }

    /**
     * Voting closed. Skipped entirely while the winner page is showing, so it never covers the
     * result. With purchases enabled, the closed-purchase message area and the purchase preview
     * take the standard area's place. The text template receives the vote limit and then the
     * device limit, and both large and banner ad impressions are reported.
     */
    @Override
    public void showVoteClosedMsg() {
        if (mWinnerLayout.getVisibility() == View.VISIBLE) {
            return;
        }

        if( Config.getBoolean("enable-inapp-voting-purchases") ) {
            mLayoutMessageAreaStandard.setVisibility(View.GONE);
            mlayoutMessageAreaClosedIab.setVisibility(View.VISIBLE);
        }
        else {
            mLayoutMessageAreaStandard.setVisibility(View.VISIBLE);
            mlayoutMessageAreaClosedIab.setVisibility(View.GONE);
        }


        mLayoutVoteView.setVisibility(View.INVISIBLE);
        mLayoutMsgView.setVisibility(View.VISIBLE);
        int votelimit = VotingController.getInstance().getMaxVotes();
        int devicelimit = VotingController.getInstance().getDevicesPerId();
        mTextMsgViewHeading.setText(Config.getString("voting__free_closed_title"));
        mTextMsgViewSubtitle1.setText(String.format(Config.getString("voting__free_closed_text"), String.valueOf(votelimit), String.valueOf(devicelimit)));
        mTextMsgViewSubtitle2.setText("");
        mTextMsgViewSubtitle3.setText("");

        mVoteIABPreviewContainer.setVisibility(View.GONE);
        if( Config.getBoolean("enable-inapp-voting-purchases") ) {
            mVoteIABPreviewContainer.setVisibility(View.VISIBLE);
        }

        mButtonRegister.setVisibility(View.GONE);
        mImageSponsor.setVisibility(View.VISIBLE);

        mContract.trackLargeAdShown();
        mContract.trackBannerAdShown();
    }

    /**
     * Shows the vote controls. In Multiple style it fills the ticks for votes left out of the
     * maximum, hides the alternative row and sets the count text. Other styles show the
     * alternative row and re-evaluate the button's dim state. Both paths report a banner ad
     * impression.
     */
    @Override
    public void showVoteOpenView() {
        mLayoutMessageAreaStandard.setVisibility(View.VISIBLE);
        mlayoutMessageAreaClosedIab.setVisibility(View.GONE);

        if (VotingController.getInstance().voteEngineStyle() == VotingController.VoteStyle.Multiple) {
            String votes_left;

            int votes = VotingController.getInstance().getVotesLeft();

            mLayoutVoteView.setVisibility(View.VISIBLE);
            mLayoutMsgView.setVisibility(View.INVISIBLE);

            updateVoteTicks(votes, VotingController.getInstance().getMaxVotes());

            mLayoutVotesAlt.setVisibility(View.GONE);


            // Exactly one vote picks the singular label; any other count, including 0, uses the
            // plural label.
            if (votes == 1) {
                votes_left = Config.getString("voting__one_vote");
            } else {
                votes_left = Config.getString("voting__votes_left");
            }

            mTextVotes.setText(String.valueOf(votes));
            mTextVotesLeft.setText(votes_left);
        } else {
            mLayoutVoteView.setVisibility(View.VISIBLE);
            mLayoutMsgView.setVisibility(View.GONE);

            if( null != mLayoutVotesAlt ) {
                mLayoutVotesAlt.setVisibility(View.VISIBLE);
            }

            setVoteButtonDimmed(false, false);
        }

        mContract.trackBannerAdShown();

    }

    /**
     * Scans visible items from the first one and returns the first whose right edge (left plus
     * measured width), taken as an absolute value, exceeds half the pager's measured width. With a
     * 1080 px pager the middle is 540. An item at left -200 with width 600 ends at 400 and is
     * passed over; the next, at 400, ends at 1000 and is returned. If none qualifies, the first
     * visible position is kept. With no pager the result is 0.
     */
    @Override
    public int getCurrentPagerPosition() {
        int return_pos;

        if( mNewContestantPager != null ) {

            int center = mNewContestantPager.getMeasuredWidth() / 2;  //  we are looking to see what item is closest to this position

            LinearLayoutManager manager = (LinearLayoutManager) mNewContestantPager.getLayoutManager();
            // Only items currently laid out are considered.
            int first = manager.findFirstVisibleItemPosition();
            int last = manager.findLastVisibleItemPosition();

            int distance;
            int closest = first;

            distance = 0;

            for (int i = first; i <= last; i++) {
                View v = manager.findViewByPosition(i);
                if (v != null) {
                    int left = v.getLeft();
                    int pL = v.getPaddingLeft();
                    int width = v.getMeasuredWidth();

                    int realLeft = left + width;

                    if (java.lang.Math.abs(distance + realLeft) > java.lang.Math.abs(center)) {
                        closest = i;
                        break;
                    }
                }
            }


            // findFirstVisibleItemPosition gives -1 when nothing is laid out; this clamp turns
            // that into 0.
            if (closest < 0) {
                closest = 0;
            }

            return_pos = closest;
        }
        else{
            return_pos = 0;
        }

        return return_pos;
    }

    /**
     * Resets the current position to 0 and reads the item sizes from dimens. It then posts the
     * pager setup so it runs after the current layout pass, when measured widths are available.
     * Nothing happens without a root view or a contestant pool. The contestant pager is set up
     * first because the thumbnail setup scrolls both pagers, which needs the contestant adapter.
     */
    @Override
    public void populateView() {

        if( mView != null ) {

            // don't populate view when there are no contestants
            if( mContract.getContestantPool() != null ) {

                // when resuming, if we have already before, we will have contestants, and
                // we want to make sure the carousel is pointing at the correct position,
                // with the correct contestant.

                mContract.setInitialPosition( 0 );

                mContestantWidth = (int) mView.getResources().getDimension(R.dimen.contestant_carousel_vote_image_width);
                mContestantHeight = (int) mView.getResources().getDimension(R.dimen.contestant_carousel_vote_image_height);

                mThumbWidth = (int) mContext.getResources().getDimension(R.dimen.vote_thumb_width);
                mThumbHeight = (int) mContext.getResources().getDimension(R.dimen.vote_thumb_height);

                mView.post(new Runnable() {
                    @Override
                    public void run() {
                        // mContext may be gone by the time this runs, so null check it
                        if (mContext != null) {
                            setupContestantPager();
                            setupThumbnailPager();
                        }

                    }
                });
            }
        }
     }

    /**
     * Asks the host to refresh the screen without reloading contestants.
     */
    private void completePopulateView(){
        mContract.updateView(VoteFragment.VoteRefresh.DontRefreshContestants);
    }

    /**
     * Creates the contestant adapter once, sized to the pager's measured width; later calls only
     * hand it the contract's current pool. It installs the scroll-end and scroll-state listeners
     * and then asks the host to refresh.
     */
    private void setupContestantPager() {

        if( mNewContestantPager != null ) {

            // using measured width here because it's available for us at this point
            int width = mNewContestantPager.getMeasuredWidth();

            if (mContract.getContestantAdapter() == null) {
                mContract.createMainContestantAdapter(width);
                mNewContestantPager.setAdapter(mContract.getContestantAdapter());
            } else {
                mContract.getContestantAdapter().updateContestantPool(mContract.getContestantPool());
            }

            // When a scroll settles, the centred item is recomputed in a posted runnable after
            // layout has settled, stored as the current position and used for the name. The button
            // is undimmed straight away.
            mNewContestantPager.setOnScrollEndedListener(new AligningRecyclerView.OnScrollEndedListener() {
                @Override
                public void onScrollEnded() {
                    if( mNewContestantPager != null ) {
                        mNewContestantPager.post(new Runnable() {
                            @Override
                            public void run() {
                                Log.debug(VoteFragment.class, "updateContestantNameAndTeam");
                                // The recomputed centre becomes the shared position used for
                                // voting, purchases and the arrow fades.
                                mContract.setInitialPosition( VoteFragmentVC.this.getCurrentPagerPosition() );
                                updateContestantNameAndTeam(mContract.getContestantAdapter().getContestant(mContract.getInitialPosition()));
                            }
                        });
                    }

                    VoteFragmentVC.this.setVoteButtonDimmed(false, false);
                }
            });

            if (mContestantPagerScrollListener != null) {
                mNewContestantPager.removeOnScrollListener(mContestantPagerScrollListener);
            }
            mContestantPagerScrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    Log.debug(VoteFragment.class, "onScrollStateChanged");
                    super.onScrollStateChanged(recyclerView, newState);
                    switch (newState) {
                        // State 0 is RecyclerView.SCROLL_STATE_IDLE; undimming for that case comes
                        // from the scroll-end listener.
                        case 0 :
                            // scrolling has finished
                            break;
                        // Dragging or settling dims the button, so no vote is cast while the
                        // contestant under it is changing.
                        default :
                            // scrolling has started or is in progress
                            VoteFragmentVC.this.setVoteButtonDimmed(true, false);
                            break;
                    }
                }
            };
            mNewContestantPager.addOnScrollListener(mContestantPagerScrollListener);

            // Runs before setupThumbnailPager inside the same posted runnable.
            completePopulateView();

        }
    }

    /**
     * Sizes the pager height and the outline to one thumbnail, then creates or refreshes the
     * thumbnail adapter using the pager width and the thumbnail width. Finally it scrolls both
     * pagers to the stored position, which is 0 right after populateView.
     */
    private void setupThumbnailPager() {
        if( mNewContestantThumbnailPager != null ) {

            mNewContestantThumbnailPager.getLayoutParams().height = mThumbHeight;

            mOutline.getLayoutParams().width = mThumbWidth;
            mOutline.getLayoutParams().height = mThumbHeight;

            // using measured width here because it's available for us at this point
            int width = mNewContestantThumbnailPager.getMeasuredWidth();

            if (mContract.getContestantThumbnailAdapter() == null) {
                mContract.createContestantThumbnailAdapter(width, mThumbWidth);
                mNewContestantThumbnailPager.setAdapter(mContract.getContestantThumbnailAdapter());

            } else {
                mContract.getContestantThumbnailAdapter().updateContestantPool(mContract.getContestantPool());
            }

            // Needs the contestant adapter, which setupContestantPager has just created.
            scrollNewContestantPagersToPosition(mContract.getInitialPosition());
            setVoteButtonDimmed(false, false);

        }
    }

    /**
     * Moves both pagers so the item at position is centred, and stores that position as current.
     * Positions outside 0 to itemCount-1 are ignored: with 5 contestants, 4 is accepted but 5 and
     * -1 are not. Nothing runs without a contestant adapter.
     */
    @Override
    public void scrollNewContestantPagersToPosition(int position) {

        if(null != mContract && null != mContract.getContestantAdapter() && position >= 0 && position <= mContract.getContestantAdapter().getItemCount() - 1){

            mContract.setInitialPosition( position );

            // contestant pager
            // use measured widths because they are available at this point
            int containerWidth = mNewContestantPager.getMeasuredWidth();
            // Offset that centres an item: a 1080 px pager and a 600 px item give 540 - 300 = 240
            // px from the left edge.
            int calculation = containerWidth / 2 - mContestantWidth / 2;
            ((LinearLayoutManager)mNewContestantPager.getLayoutManager()).scrollToPositionWithOffset(position, calculation);

            // thumbnail pager
            // use measured widths because they are available at this point
            int thumbContainerWidth = mNewContestantThumbnailPager.getMeasuredWidth();
            // Same centring for thumbnails: a 1080 px pager and a 200 px thumbnail give 440.
            int calculationThumb = thumbContainerWidth / 2 - mThumbWidth / 2;
            ((LinearLayoutManager)mNewContestantThumbnailPager.getLayoutManager()).scrollToPositionWithOffset(position, calculationThumb);



            // Item widths are set and the pagers joined again on every call.
            synchroniseListScrolling(mContestantWidth, mThumbWidth);


            if( mNewContestantPager != null ) {
                // The name update is posted so it follows the scroll, and it reads the position
                // stored above.
                mNewContestantPager.post(new Runnable() {
                    @Override
                    public void run() {
                        updateContestantNameAndTeam(mContract.getContestantAdapter().getContestant(mContract.getInitialPosition()));
                    }
                });
            }

            setVoteButtonDimmed(false, false);
        }
    }

    /**
     * Gives each pager its item width and joins both through AlignmentManager so they scroll
     * together.
     */
    private void synchroniseListScrolling(float firstPagerItemWidthwidth, float secondPagerItemWidth) {
        mNewContestantPager.setItemWidth(firstPagerItemWidthwidth);
        mNewContestantThumbnailPager.setItemWidth(secondPagerItemWidth);
        AlignmentManager.join(2, mNewContestantPager, mNewContestantThumbnailPager);
    }

    /**
     * Half-fades the left arrow at position 0, or else the right arrow at the last position. With
     * a single contestant only the left arrow fades, because position 0 is checked first.
     */
    private void setThumbnailPagerButtonsDimmed() {

        if( mNewContestantThumbnailPagerLeft != null && mNewContestantThumbnailPagerRight != null) {
            mNewContestantThumbnailPagerLeft.setAlpha(1f);
            mNewContestantThumbnailPagerRight.setAlpha(1f);

            if (mContract.getInitialPosition() == 0) {
                mNewContestantThumbnailPagerLeft.setAlpha(.5f);
            } else if (mContract.getInitialPosition() == mContract.getContestantAdapter().getItemCount() - 1) {
                mNewContestantThumbnailPagerRight.setAlpha(.5f);
            }
        }
    }

    /**
     * Decides whether the vote button is dimmed. The caller's value is overridden to dimmed while
     * a vote is being sent, when the current contestant isn't voteable, or, outside Multiple
     * style, when that contestant already has a vote. In Multiple style with no votes left and no
     * purchase URL it returns without touching the button. disable_for_n is passed through to
     * setVoteButtonEnabled.
     */
    @Override
    public void setVoteButtonDimmed(boolean dimmed, boolean disable_for_n) {
        boolean enabled;

        if (null != mButtonVote) {
            if (VotingController.getInstance().getVotingStatus() == CommonVotingInterface.VotingStatus.StatusSendingVote) {
                dimmed = true;
            }
            else{
                // get updates whenever they are completed sending a vote, so we are displaying the next contestant correctly.
                // if we are sending a vote, and don't just return, when vote completes the updates are done before resume of carousel can occur
                // which means the contestants display 1 position ahead of where the scroll position is really at.
                updateContestantNameAndTeam(mContract.getContestantInfo());
            }

            // Unless a vote is being sent, updateContestantNameAndTeam has just refreshed this
            // flag.
            if (mContestantVoteable == false) {
                dimmed = true;
            }

            if( VotingController.getInstance().voteEngineStyle() == VotingController.VoteStyle.Multiple ) {
                // Zero votes and no purchase URL leaves the button as it is. When no vote is being
                // sent, updateContestantNameAndTeam has already hidden the button in that case.
                if( VotingController.getInstance().getVotesLeft() == 0 ) {
                    String purchase_url = SponsorVote.getString("voting-purchase-url");
                    if( TextUtils.isEmpty(purchase_url) ) {
                        return;
                    }
                }
            }
            else {
                if (VotingController.getInstance().hasContestantBeenVotedFor(mContract.getContestantInfo())) {
                    dimmed = true;
                }
            }

            // Only a change from the last applied state restyles the button: asking for dimmed
            // while already dimmed does nothing.
            if (dimmed != mVoteDimmed) {
                mVoteDimmed = dimmed;
                enabled = !mVoteDimmed;
                setVoteButtonEnabled(enabled, disable_for_n);
            }
        }
    }

    /**
     * Copies titles and prices from IabController into the main and preview option buttons, styles
     * them and applies dimming. When enabled and purchases are on, purchase listeners are added
     * last. It requires the option fields bound in onCreateVC, which only happens with purchases
     * enabled.
     */
    @Override
    public void updateIAPButtons(boolean enabled){

        IabController iabc = IabController.getInstance();


        FrameLayout layoutValueOne = (FrameLayout)voteIABButtonOne.findViewById(R.id.layout_price_bg);
        FrameLayout layoutValueTwo = (FrameLayout)voteIABButtonTwo.findViewById(R.id.layout_price_bg);
        FrameLayout layoutValueThree = (FrameLayout)voteIABButtonThree.findViewById(R.id.layout_price_bg);
        FrameLayout layoutValueFour = (FrameLayout)voteIABButtonFour.findViewById(R.id.layout_price_bg);

        TextView txtCountOne = (TextView)voteIABButtonOne.findViewById(R.id.text_count);
        TextView txtCountTwo = (TextView)voteIABButtonTwo.findViewById(R.id.text_count);
        TextView txtCountThree = (TextView)voteIABButtonThree.findViewById(R.id.text_count);
        TextView txtCountFour = (TextView)voteIABButtonFour.findViewById(R.id.text_count);

        TextView txtValueOne = (TextView)voteIABButtonOne.findViewById(R.id.text_price);
        TextView txtValueTwo = (TextView)voteIABButtonTwo.findViewById(R.id.text_price);
        TextView txtValueThree = (TextView)voteIABButtonThree.findViewById(R.id.text_price);
        TextView txtValueFour = (TextView)voteIABButtonFour.findViewById(R.id.text_price);

        txtCountOne.setText(iabc.getOptionOneTitle());
        txtCountTwo.setText(iabc.getOptionTwoTitle());
        txtCountThree.setText(iabc.getOptionThreeTitle());
        txtCountFour.setText(iabc.getOptionFourTitle());

        txtValueOne.setText(iabc.getOptionOnePrice());
        txtValueTwo.setText(iabc.getOptionTwoPrice());
        txtValueThree.setText(iabc.getOptionThreePrice());
        txtValueFour.setText(iabc.getOptionFourPrice());

        if( mContext != null ) {
            int color = mContext.getResources().getColor(R.color.vote_iab_option_text_color);

            txtCountOne.setTextColor(color);
            txtCountTwo.setTextColor(color);
            txtCountThree.setTextColor(color);
            txtCountFour.setTextColor(color);
        }

        layoutValueOne.setBackgroundResource(R.drawable.vote_button_bg_iab_price);
        layoutValueTwo.setBackgroundResource(R.drawable.vote_button_bg_iab_price);
        layoutValueThree.setBackgroundResource(R.drawable.vote_button_bg_iab_price);
        layoutValueFour.setBackgroundResource(R.drawable.vote_button_bg_iab_price);

        ((TextView)voteIABButtonOnePreview.findViewById(R.id.text_count)).setText(iabc.getOptionOneTitle());
        ((TextView)voteIABButtonTwoPreview.findViewById(R.id.text_count)).setText(iabc.getOptionTwoTitle());
        ((TextView)voteIABButtonThreePreview.findViewById(R.id.text_count)).setText(iabc.getOptionThreeTitle());
        ((TextView)voteIABButtonFourPreview.findViewById(R.id.text_count)).setText(iabc.getOptionFourTitle());

        ((TextView)voteIABButtonOnePreview.findViewById(R.id.text_price)).setText(iabc.getOptionOnePrice());
        ((TextView)voteIABButtonTwoPreview.findViewById(R.id.text_price)).setText(iabc.getOptionTwoPrice());
        ((TextView)voteIABButtonThreePreview.findViewById(R.id.text_price)).setText(iabc.getOptionThreePrice());
        ((TextView)voteIABButtonFourPreview.findViewById(R.id.text_price)).setText(iabc.getOptionFourPrice());

        ((TextView)mStandardVoteLayout.findViewById(R.id.text_choose_package)).setText(Config.getString("voting_paid__select_pack"));


        // Must run before the purchase listeners below, because it replaces every option's click
        // listener with an empty one.
        dimButtons(enabled);

        if(enabled && Config.getBoolean("enable-inapp-voting-purchases") ) {
            voteIABButtonOne.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The request codes RC_REQUEST_ONE to RC_REQUEST_FOUR are passed to
                    // launchPurchase with a different value per option, so each of the four packs
                    // is launched with its own code.
                    IabController.getInstance().launchPurchase( IabController.Option.ONE, IabController.RC_REQUEST_ONE, mContract.getContestantInfo() );
                }
            });

            voteIABButtonTwo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IabController.getInstance().launchPurchase( IabController.Option.TWO, IabController.RC_REQUEST_TWO, mContract.getContestantInfo() );
                }
            });

            voteIABButtonThree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IabController.getInstance().launchPurchase( IabController.Option.THREE, IabController.RC_REQUEST_THREE, mContract.getContestantInfo() );
                }
            });

            voteIABButtonFour.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IabController.getInstance().launchPurchase( IabController.Option.FOUR, IabController.RC_REQUEST_FOUR, mContract.getContestantInfo() );
                }
            });
        }
    }

    /**
     * Main options get the open art and fade when disabled; preview options always get the closed
     * art at full opacity. Nothing happens with purchases disabled.
     */
    private void dimButtons(boolean enabled){
        if( Config.getBoolean("enable-inapp-voting-purchases") ) {
            configureIABButton(voteIABButtonOne, enabled, 0, false );
            configureIABButton(voteIABButtonTwo, enabled, 1, false );
            configureIABButton(voteIABButtonThree, enabled, 2, false );
            configureIABButton(voteIABButtonFour, enabled, 3, false );

            configureIABButton(voteIABButtonOnePreview, true, 0, true );
            configureIABButton(voteIABButtonTwoPreview, true, 1, true );
            configureIABButton(voteIABButtonThreePreview, true, 2, true );
            configureIABButton(voteIABButtonFourPreview, true, 3, true );
        }
    }

    /**
     * Shows the button, sets opacity to 1 or 0.5 and replaces any click listener with an empty
     * one. It picks the background art for positions 0 to 3; any other position keeps the current
     * art.
     */
    private void configureIABButton(RelativeLayout button, boolean enabled, int position, boolean closed ){

        button.setVisibility(View.VISIBLE);
        button.setAlpha(enabled ? 1f : 0.5f);

        // The empty listener is the resting state for disabled and preview options;
        // updateIAPButtons adds the real listeners afterwards when enabled.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // intentionally blank
            }
        });

        ImageView bg = (ImageView)button.findViewById(R.id.image_iab_button_bg);
        switch( position ){
            case 0:
                bg.setImageResource(closed ? R.drawable.vote_btn_1_closed : R.drawable.vote_btn_1_open);
                break;
            case 1:
                bg.setImageResource(closed ? R.drawable.vote_btn_2_closed : R.drawable.vote_btn_2_open);
                break;
            case 2:
                bg.setImageResource(closed ? R.drawable.vote_btn_3_closed : R.drawable.vote_btn_3_open);
                break;
            case 3:
                bg.setImageResource(closed ? R.drawable.vote_btn_4_closed : R.drawable.vote_btn_4_open);
                break;
            default:
                break;
        }
    }


    /**
     * Shows the most popular badge on the option numbered by Config, 1 to 4, in both the main and
     * preview sets; any other value shows no badge. Badges are only ever shown here, never hidden.
     */
    private void setMostPopularBadge(){

        if(Config.getBoolean("enable-inapp-voting-purchases")) {

            ImageView voteButtonOneMostPopular = (ImageView) voteIABButtonOne.findViewById(R.id.image_iab_overlay_mostpopular);
            ImageView voteButtonTwoMostPopular = (ImageView) voteIABButtonTwo.findViewById(R.id.image_iab_overlay_mostpopular);
            ImageView voteButtonThreeMostPopular = (ImageView) voteIABButtonThree.findViewById(R.id.image_iab_overlay_mostpopular);
            ImageView voteButtonFourMostPopular = (ImageView) voteIABButtonFour.findViewById(R.id.image_iab_overlay_mostpopular);

            ImageView voteButtonOneMostPopularPreview = (ImageView) voteIABButtonOnePreview.findViewById(R.id.image_iab_overlay_mostpopular);
            ImageView voteButtonTwoMostPopularPreview = (ImageView) voteIABButtonTwoPreview.findViewById(R.id.image_iab_overlay_mostpopular);
            ImageView voteButtonThreeMostPopularPreview = (ImageView) voteIABButtonThreePreview.findViewById(R.id.image_iab_overlay_mostpopular);
            ImageView voteButtonFourMostPopularPreview = (ImageView) voteIABButtonFourPreview.findViewById(R.id.image_iab_overlay_mostpopular);

            int place = Config.getInteger("voting-most-popular");

            if (place == 1) {
                if (null != voteButtonOneMostPopular) {
                    voteButtonOneMostPopular.setVisibility(View.VISIBLE);
                }
                if ( null != voteButtonOneMostPopularPreview) {
                    voteButtonOneMostPopularPreview.setVisibility(View.VISIBLE);
                }
            } else if (place == 2) {
                if (null != voteButtonTwoMostPopular) {
                    voteButtonTwoMostPopular.setVisibility(View.VISIBLE);
                }
                if (null != voteButtonTwoMostPopularPreview) {
                    voteButtonTwoMostPopularPreview.setVisibility(View.VISIBLE);
                }
            } else if (place == 3) {
                if (null != voteButtonThreeMostPopular) {
                    voteButtonThreeMostPopular.setVisibility(View.VISIBLE);
                }
                if (null != voteButtonThreeMostPopularPreview) {
                    voteButtonThreeMostPopularPreview.setVisibility(View.VISIBLE);
                }
            } else if (place == 4) {
                if (null != voteButtonFourMostPopular) {
                    voteButtonFourMostPopular.setVisibility(View.VISIBLE);
                }
                if (null != voteButtonFourMostPopularPreview) {
                    voteButtonFourMostPopularPreview.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Works like setMostPopularBadge, for the best value badge, driven by its own Config number.
     */
    private void setBestValueBadge(){

        if(Config.getBoolean("enable-inapp-voting-purchases")) {

            ImageView voteButtonOneBestValue = (ImageView) voteIABButtonOne.findViewById(R.id.image_iab_overlay_bestvalue);
            ImageView voteButtonTwoBestValue = (ImageView) voteIABButtonTwo.findViewById(R.id.image_iab_overlay_bestvalue);
            ImageView voteButtonThreeBestValue = (ImageView) voteIABButtonThree.findViewById(R.id.image_iab_overlay_bestvalue);
            ImageView voteButtonFourBestValue = (ImageView) voteIABButtonFour.findViewById(R.id.image_iab_overlay_bestvalue);

            ImageView voteButtonOneBestValuePreview = (ImageView) voteIABButtonOnePreview.findViewById(R.id.image_iab_overlay_bestvalue);
            ImageView voteButtonTwoBestValuePreview = (ImageView) voteIABButtonTwoPreview.findViewById(R.id.image_iab_overlay_bestvalue);
            ImageView voteButtonThreeBestValuePreview = (ImageView) voteIABButtonThreePreview.findViewById(R.id.image_iab_overlay_bestvalue);
            ImageView voteButtonFourBestValuePreview = (ImageView) voteIABButtonFourPreview.findViewById(R.id.image_iab_overlay_bestvalue);

            int place = Config.getInteger("voting-best-value");

            if (place == 1) {
                if (null != voteButtonOneBestValue) {
                    voteButtonOneBestValue.setVisibility(View.VISIBLE);
                }
                if (null != voteButtonOneBestValuePreview) {
                    voteButtonOneBestValuePreview.setVisibility(View.VISIBLE);
                }
            } else if (place == 2) {
                if (null != voteButtonTwoBestValue) {
                    voteButtonTwoBestValue.setVisibility(View.VISIBLE);
                }
                if (null != voteButtonTwoBestValuePreview) {
                    voteButtonTwoBestValuePreview.setVisibility(View.VISIBLE);
                }
            } else if (place == 3) {
                if (null != voteButtonThreeBestValue) {
                    voteButtonThreeBestValue.setVisibility(View.VISIBLE);
                }
                if (null != voteButtonThreeBestValuePreview) {
                    voteButtonThreeBestValuePreview.setVisibility(View.VISIBLE);
                }
            } else if (place == 4) {
                if (null != voteButtonFourBestValue) {
                    voteButtonFourBestValue.setVisibility(View.VISIBLE);
                }
                if (null != voteButtonFourBestValuePreview) {
                    voteButtonFourBestValuePreview.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Chooses which vote button surround shows. The ready surround and the vote button are shown
     * first. In Multiple style, votes left but none unlocked shows the locked surround, and zero
     * votes with a configured no-votes image shows that surround. With 3 left and 0 unlocked the
     * locked one shows; with 0 left the no-votes one shows. Nothing changes unless both of those
     * views exist.
     */
    private void updateButtonSurroundVisibility(){
        // start by assuming we want to hide the non default imageviews
        if ( ( null != mImageSponsorVotesLockedSurround ) && ( null != mImageSponsorNoVotesLeftSurround ) ) {

            mImageSponsorVotesLockedSurround.setVisibility(View.INVISIBLE);
            mImageSponsorNoVotesLeftSurround.setVisibility(View.INVISIBLE);
            mImageSponsorReadySurround.setVisibility(View.VISIBLE);
            if (null != mButtonVote) {
                mButtonVote.setVisibility(View.VISIBLE);
            }

            // logic to decide which of the imageviews we want to address
            if( VotingController.getInstance().voteEngineStyle() == VotingController.VoteStyle.Multiple) {
                // if there are zero unlocked votes, set mImageSponsorVotesLockedSurround to visible
                if (VotingController.getInstance().getUnlockedVotesLeft() <= 0 && VotingController.getInstance().getVotesLeft() > 0) {
                    // The locked surround shows either way, but it only replaces the ready
                    // surround and the button when it has art.
                    mImageSponsorVotesLockedSurround.setVisibility(View.VISIBLE);

                    if ( mImageSponsorVotesLockedSurroundHasValidImage ) {
                        mImageSponsorReadySurround.setVisibility(View.INVISIBLE);
                        if (null != mButtonVote) {
                            mButtonVote.setVisibility(View.GONE);
                        }
                    }

                }
                // otherwise, if there are 0 votes left set mImageSponsorNoVotesLeftSurround to visible
                else if (VotingController.getInstance().getVotesLeft() <= 0 && false == TextUtils.isEmpty(SponsorVote.getString("voting-no-votes-bg-image"))) {
                    mImageSponsorNoVotesLeftSurround.setVisibility(View.VISIBLE);
                    mImageSponsorReadySurround.setVisibility(View.INVISIBLE);
                    if (null != mButtonVote) {
                        mButtonVote.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Sets the vote prompt and whether the contestant is voteable; a null contestant changes
     * nothing. Votes left but none unlocked prompts unlocking. Zero votes shows thanks and hides
     * the button, unless a purchase URL exists, in which case it prompts more ways to vote.
     * Otherwise it shows the name with a prefix chosen by availability and, in Single style, by
     * whether this contestant already has the vote.
     */
    @Override
    public void updateContestantNameAndTeam(ContestantJson contestant) {

        if (contestant != null) {
            if (null != mTextThanksForVoting) {
                mTextThanksForVoting.setVisibility(View.GONE);
            }

            // Surround state is refreshed first because the vote counts may have changed since the
            // last call.
            updateButtonSurroundVisibility();

            // votes left but none unlocked? Prompt to unlock votes
            if (VotingController.getInstance().getVotesLeft() > 0 && VotingController.getInstance().getUnlockedVotesLeft() <= 0) {

                if( mTextVoteForName != null ) {
                    mTextVoteForName.setText(Config.getString("voting__unlock_votes"));
                }
                if( mTextVoteForPrefix != null ) {
                    mTextVoteForPrefix.setText("");
                }

                // Marked voteable so setVoteButtonDimmed leaves the button usable for the unlock
                // prompt.
                mContestantVoteable = true;
            }
            // out of votes? show either thanks for voting message or pointer to more ways to vote url
            else if (VotingController.getInstance().getVotesLeft() == 0) {

                String purchase_url = SponsorVote.getString("voting-purchase-url");
                if( TextUtils.isEmpty(purchase_url) ) {
                    if (null != mTextThanksForVoting) {
                        mTextThanksForVoting.setVisibility(View.VISIBLE);
                    }
                    if (null != mButtonVote) {
                        mButtonVote.setVisibility(View.GONE);
                    }

                    // No purchase URL: the button is hidden and marked not voteable.
                    mContestantVoteable = false;
                }
                else {
                    if( mTextVoteForName != null ) {
                        mTextVoteForName.setText(Config.getString("voting__more_ways_to_vote"));
                    }
                    if( mTextVoteForPrefix != null ) {
                        mTextVoteForPrefix.setText("");
                    }

                    mContestantVoteable = true;
                }
            }
            // normal mode, voting for contestants fully open
            else {
                if (mTextVoteForName != null) {
                    mTextVoteForName.setText(contestant.name);
                }
                if (mTextVoteForPrefix != null) {
                    if (VotingController.getInstance().isContestantVotable(contestant) ) {

                        // In Single style the alternative row switches between the one-vote-left
                        // and no-votes-left views.
                        if (VotingController.getInstance().voteEngineStyle() == VotingController.VoteStyle.Single) {
                            // if we have voted for this contestant, change displayed text, and change voted message
                            if( VotingController.getInstance().hasContestantBeenVotedFor(mContract.getContestantInfo()) ){

                                // Already voted: the no-votes-left text replaces the one-vote-left
                                // row.
                                mLayoutVotesAltOneLeft.setVisibility(View.GONE);
                                mTextVotesAltNoneLeft.setVisibility(View.VISIBLE);

                                mTextVoteForPrefix.setText(Config.getString("voting__voted_for"));
                            }
                            else{

                                mLayoutVotesAltOneLeft.setVisibility(View.VISIBLE);
                                mTextVotesAltNoneLeft.setVisibility(View.GONE);

                                mTextVoteForPrefix.setText(Config.getString("voting_free__vote_for"));
                            }
                        } else {
                            mTextVoteForPrefix.setText(Config.getString("voting_free__vote_for"));
                        }
                        mContestantVoteable = true;
                    } else {
                        // An unavailable contestant keeps its name but gets the gone-out prefix
                        // and blocks voting.
                        mTextVoteForPrefix.setText(Config.getString("voting__gone_out"));
                        mContestantVoteable = false;
                    }
                }
            }

            // The arrow fades follow the current position on every update.
            setThumbnailPagerButtonsDimmed();
        }
    }

    /**
     * Applies the button's look and enabled state. Disabling takes effect immediately. Enabling
     * with disable_for_n waits the configured seconds, so 3 becomes 3000 ms, and then only
     * re-enables if the button has not been dimmed again in the meantime.
     */
    public void setVoteButtonEnabled(boolean enabled, boolean disable_for_n) {
        if (null != mButtonVote) {
            if (enabled) {
                if (disable_for_n) {
                    final int duration = Config.getInteger("voting-button-disabled-after-voting-duration") * 1000;

                    // new Handler() binds to the calling thread's looper, so this must be called
                    // on the main thread for the delayed view change.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Checked when the runnable runs, because the button may have been
                            // dimmed during the delay.
                            if (null != mButtonVote && null != mContext && !mVoteDimmed) {
                                mButtonVoteBG.setImageResource(R.drawable.vote_button_bg);
                                mButtonVote.setEnabled(true);
                            }
                        }
                    }, duration);
                } else {
                    mButtonVoteBG.setImageResource(R.drawable.vote_button_bg);
                    mButtonVote.setEnabled(true);
                }
            } else {
                mButtonVoteBG.setImageResource(R.drawable.vote_button_dimmed_bg);
                mButtonVote.setEnabled(false);
            }
        }
    }

    @Override
    public View getView() {
        return mView;
    }

    /**
     * The text is only replaced when showing; hiding keeps the last text.
     */
    @Override
    public void setLoadingText(String text, boolean visible) {
        if (visible) {
            mTextLoading.setVisibility(View.VISIBLE);
            mTextLoading.setText(text);
        } else {
            mTextLoading.setVisibility(View.GONE);
        }
    }

    /**
     * Switches between VISIBLE and GONE, and does nothing for a layout without the banner.
     */
    @Override
    public void setBannerClickToContinueVisible(boolean visible) {
        if (null != mBannerClickToContinue) {
            if (visible) {
                mBannerClickToContinue.setVisibility(View.VISIBLE);
            } else {
                mBannerClickToContinue.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void hideAdsync() {
        if (null != mAdsyncView) {
            mAdsyncView.hideAdsync();
        }
    }

    /**
     * Returns an empty string once the adsync view has been released.
     */
    @Override
    public String getAdsyncUrl() {
        if (null != mAdsyncView) {
            return mAdsyncView.getUrl();
        }
        return "";
    }

    /**
     * Read when the continue banner is tapped.
     */
    @Override
    public void setAdsyncHung(boolean hung) {
        mAdsyncHung = hung;
    }

    /**
     * Stored only; isContestantCarouselVisible returns it.
     */
    @Override
    public void setContestantCarouselVisible(boolean visible) {
        mCarouselVisible = visible;
    }

    @Override
    public boolean isContestantCarouselVisible() {
        return mCarouselVisible;
    }

    /**
     * One vote tick: a view inflated by createTick that holds an on icon and a locked icon.
     * getView returns that view, and Id returns the index given at creation.
     */
    public static class VoteTick extends Fragment {
        private View mView;
        private FrameLayout mVoteActive = null;
        private FrameLayout mVoteLocked = null;

        /**
         * -1 until createTick assigns the loop index.
         */
        private int mId = -1;

        @Override
        public View getView() {
            return mView;
        }

        public int Id() {
            return mId;
        }

        @SuppressLint("InflateParams")
        public void createTick(LayoutInflater layoutInflater, int pid) {
            // Inflated with no parent, so layout attributes on the tick layout's root are not
            // applied; the caller adds the view to its container afterwards.
            mView = (ViewGroup) layoutInflater.inflate(R.layout.cv_votetick, null);
            mVoteActive = (FrameLayout) mView.findViewById(R.id.voting_vote_icon_on);
            mVoteLocked = (FrameLayout) mView.findViewById(R.id.voting_vote_icon_locked);
            mId = pid;
        }

        /**
         * At most one icon shows: the locked icon for an active locked tick, the on icon for an
         * active unlocked tick, and none when the tick is inactive.
         */
        public void setActive(boolean active, boolean locked) {
            mVoteActive.setVisibility(View.GONE);
            mVoteLocked.setVisibility(View.GONE);

            if (active) {
                if (locked) {
                    mVoteLocked.setVisibility(View.VISIBLE);
                } else {
                    mVoteActive.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
