/*
 * Runs the in-app voting tab: it shows the contestants that can be voted for and drives voting,
 * the adsync unlock flow and in-app purchase buttons. The fragment registers with VotingController
 * in onResume and unregisters in onPause. Each voting callback funnels into updateView, which
 * works on the UI thread: it can rebuild the votable contestant pool, then tells the view
 * controller (mVoteFragmentVC) which view or message to show. When a user tries to vote with every
 * remaining vote still locked, an adsync ad is shown; a timeout, load error, early close or
 * delayed unlock response ends that flow. A background Timer polls connectivity and toggles
 * mLastIntenetStatus, which updateView checks before the voting status.
 */
package com.drarivex.contentbase.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldelio.Meldelio;
import com.squareup.picasso.Picasso;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.engine.sponsor.SponsorVote;
import com.drarivex.game.shared.playalong.listeners.GameAdsyncListener;
import com.drarivex.inappvoting.engine.CommonVotingInterface;
import com.drarivex.inappvoting.engine.CommonVotingListener;
import com.drarivex.inappvoting.engine.ContestantsController;
import com.drarivex.inappvoting.engine.VotingController;
import com.drarivex.inappvoting.engine.iab.IabController;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.engine.types.ContestantJson;
import com.drarivex.shared.ui.activities.MainActivityBase;
import com.drarivex.shared.ui.fragments.TabFragment;
import com.drarivex.shared.ui.utils.AppUtils;
import com.drarivex.shared.ui.utils.CustomVoteAlert;
import com.drarivex.shared.ui.utils.SponsorshipTracking;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Listens for voting, adsync and purchase-enabled events and serves as the contract the view
 * controller calls back into; this class owns the contestant pool, both adapters and both timers,
 * while the view controller owns the views.
 */
public class VoteFragment extends TabFragment
        implements CommonVotingListener
        , GameAdsyncListener
        , IabController.VotePurchaseEnabledListener
        , VoteFragmentContract
{
    // View controller that does the actual work
    private VoteFragmentVC mVoteFragmentVC = null;

    // Contestant shown when the carousel is hidden
    private ContestantJson mOverrideContestant = null;
    /**
     * Built only when the view controller calls createMainContestantAdapter, so it stays null
     * until then and getContestantInfo returns null meanwhile.
     */
    private MainContestantAdapter mNewContestantAdapter;
    /**
     * Built by createContestantThumbnailAdapter over the same pool list as the main adapter.
     */
    private ContestantThumbnailAdapter mNewContestantThumbnailAdapter;

    // The pool of all contestants that can be voted for
    // This could be a subset of the entire list of contestants (if not all are votable)
    private List<ContestantJson> mContestantPool;

    // Adsync timeout and connection state
    private final Handler mAdsyncTimeoutHandler = new Handler();
    /**
     * The armed timeout callback, kept so stopAdsyncTimeoutTimer can remove exactly this runnable;
     * null when no timeout is pending.
     */
    private Runnable mAdsyncTimeoutRunnable = null;
    /**
     * Last connectivity result seen by the connection check task. It starts true, so the first
     * failed check shows the dialog, and while it is false updateView shows the no-connection
     * message whatever the voting status.
     */
    private boolean mLastIntenetStatus = true;
    /**
     * Its background thread runs the connectivity check; a restart replaces it with a new Timer.
     */
    private Timer mConnectionCheckTimer;
    private TimerTask mConnectionCheckTimerTask;
    
    /**
     * Carousel index stored by the view controller through setInitialPosition; the thumbnail arrow
     * handlers step one item from it.
     */
    private int mInitialPosition = 0;

    /**
     * Tells updateView whether to rebuild the contestant pool first; events that only change
     * counts or ad state pass DontRefreshContestants.
     */
    public enum VoteRefresh
    {
        RefreshContestants
        ,DontRefreshContestants
    }

    /**
     * Passes through to the view controller so sponsor images get loaded; does nothing while no
     * view controller exists.
     */
    public void onSponsorVoteConfigLoaded() 
    {
        if(mVoteFragmentVC!= null)
        {
            mVoteFragmentVC.doLoadAllSponsorImages();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        getActivity().setTitle("");

        // Starts the sponsor vote config request when the fragment is created, passing the reload
        // interval in seconds exactly as the config holds it.
        final String sponsor_vote_url = getResources().getString(R.string.sponsor_vote_config_url);
        final int reload_after_seconds = Config.getInteger("voting-sponsor-ads-json-update");
        SponsorVote.requestSponsorVote(sponsor_vote_url, reload_after_seconds);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Paired with endVoteView in onPause so the analytics view span matches the time the tab
        // is resumed.
        AppAnalytics.getInstance().startVoteView();
        SponsorshipTracking.sendTrackingEvent(SponsorshipTracking.Tracking.SPONSOR_LOGO);

        // Hook up the listener for vote callbacks
        VotingController.getInstance().addListener(this);

        // The same config flag picks the IAB layout in getLayoutId, so the purchase listener is
        // only hooked up when that layout is in use.
        if(Config.getBoolean("enable-inapp-voting-purchases"))
        {
            IabController iabc = IabController.getInstance();

            // Grab the initial value from the engine
            if(mVoteFragmentVC != null && IabController.getInstance().isVotePurchaseEnabled())
            {
                // Pushes the current enabled state before the listener is set, so an enable that
                // happened while paused is not missed; only true is pushed here.
                mVoteFragmentVC.updateIAPButtons(true);
            }

            // Now we can safely listen for any changes to the IAB engine VP state
            iabc.setVotePurchaseEnabledListener(this);
        }
    }

    @Override
    public void onPause()
    {
        AppAnalytics.getInstance().endVoteView();

        // Removed on pause so voting callbacks, and the updateView calls they trigger, stop while
        // the tab is not in the foreground.
        VotingController.getInstance().removeListener(this);
        super.onPause();
    }

    @Override
    public void onDestroyView()
    {
        // Both timers are cancelled before the view controller is dropped, so no pending adsync
        // timeout or connectivity check calls into a torn-down view.
        stopAdsyncTimeoutTimer();
        stopConnectionCheckTimer();

        if(mVoteFragmentVC != null)
        {
            mVoteFragmentVC.onDestroyVC();
        }
        // Other methods test this field for null, which is how they skip work after the view is
        // gone.
        mVoteFragmentVC = null;

        super.onDestroyView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(getLayoutId(), container, false);

        // A new view controller is made for each inflated view and must exist before updateView
        // runs below, because updateView calls into it.
        mVoteFragmentVC = new VoteFragmentVC(this, getActivity());
        mVoteFragmentVC.onCreateVC(view, inflater, container);

        // Tablets hide the next-show banner; phones refresh it.
        if(Utils.isTablet())
        {
            // TABLET: Hide the next show banner
            AppUtils.hideNextShowBanner(view);
        }
        else
        {
            AppUtils.updateNextShowBanner(view);
        }

        // First full refresh, which also builds the contestant pool from VotingController.
        updateView(VoteRefresh.RefreshContestants);

        // restart=true discards any previous timer; the first check runs at once, then every 5
        // seconds.
        startConnectionCheckTimer(true);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {        

        // Init the outside world!
        if(view != null)
        {
            // Runs after onCreateView, so the pool is rebuilt and the view state chosen a second
            // time once the view is attached.
            updateView(VoteRefresh.RefreshContestants);
        }
    }

    //region View Controller Contract
    @Override
    public void launchMoreWaysToVoteUrl()
    {
        final String url = SponsorVote.getString("voting-purchase-url");
        // A null or empty purchase URL does nothing: no analytics event and no browser intent.
        if(url != null && !url.isEmpty())
        {
            AppAnalytics.getInstance().inappVotingOtherWaysClicked(url);

            // ACTION_VIEW lets the system pick an app for the URL, typically a browser.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
        }
    }

    @Override
    public void trackBannerAdShown()
    {
        String url = SponsorVote.getString("voting-banner-ad-image-phone");
        // The tablet key replaces the phone key on tablets even when its value is empty; an empty
        // or null URL is logged as "No URL set".
        if(Utils.isTablet())
        {
            url = SponsorVote.getString("voting-banner-ad-image-tablet");
        }

        if(url != null && !url.isEmpty())
        {
            AppAnalytics.getInstance().inappVotingTrackBannerAdShown(url);
        }
        else
        {
            AppAnalytics.getInstance().inappVotingTrackBannerAdShown("No URL set");
        }
    }

    @Override
    public void trackLargeAdShown()
    {
        // The voting-closed background image is the ad being tracked; an empty or null URL is
        // logged as "No URL set".
        final String url = SponsorVote.getString("voting-closed-bg-image");
        if(url != null && !url.isEmpty())
        {
            AppAnalytics.getInstance().inappVotingTrackLargeAdShown(url);
        }
        else
        {
            AppAnalytics.getInstance().inappVotingTrackLargeAdShown("No URL set");
        }
    }

    @Override
    public void doVoteForCurrentContestant()
    {
        // The adsync path runs only when every remaining vote is locked. Example: 3 votes left and
        // 0 unlocked shows the ad or unlocks; 0 votes left falls through to the purchase check.
        if(VotingController.getInstance().getUnlockedVotesLeft() <= 0 &&  VotingController.getInstance().getVotesLeft() > 0)
        {
            // With ads disabled there is nothing to watch, so the else branch unlocks immediately.
            if(VotingController.getInstance().isAdsEnabled())
            {
                // Show adsync because we have no votes unlocked, but still have votes left
                String url = SponsorVote.getString("voting-adsync-url-phone");

                if(Utils.isTablet())
                {
                    // Show a tablet adsync
                    url = SponsorVote.getString("voting-adsync-url-tablet");
                }
                // An empty device-specific URL falls back to the generic adsync key; on tablets
                // the tablet key has already replaced the phone key by this point.
                if(url.isEmpty())
                {
                    // Fall back to the generic adsync url
                    url = SponsorVote.getString("voting-adsync-url");
                }
                if(mVoteFragmentVC != null)
                {
                    mVoteFragmentVC.doShowAdsync(url);
                }
            }
            else
            {
                // There is no adsync to show (voting ads are disabled) so we have to unlock the votes manually
                AppAnalytics.getInstance().inappVotingVotesUnlockedViaNoAdsync();
                // This branch casts no vote; it only clears the lock so the next press reaches the
                // confirmation popup.
                VotingController.getInstance().setNumberOfLockedVotes(0);
            }
        }

        else if(VotingController.getInstance().getVotesLeft() == 0 && !SponsorVote.getString("voting-purchase-url").isEmpty())
        {
            // If the user has no votes and they can buy them via the url set in the config, then launch the
            // purchase URL rather than "bouncing" the user into no votes have been left
            launchMoreWaysToVoteUrl();
        }
        else // Either the user has unlocked votes & can vote... or they have no votes & no way to buy
        {
          // Read now and captured as final, so the confirmed vote goes to the contestant shown
          // when vote was pressed even if the carousel moves while the popup is open.
          final ContestantJson con = getContestantInfo();

          // No contestant selected yet (e.g. contestants still loading)
          if(con == null)
              return;

          // Confirm vote popup
          MainActivityBase.sInstance.showVoteAlertPopupConfirm(con.name, new CustomVoteAlert.CustomVoteAlertListener() {
            @Override
            public void onButtonConfirmPressed()
            {
              // The vote is sent only from the confirm button of the popup.
              confirmedVoteForContestant(con);
            }

            // Cancel leaves all voting state as it was.
            @Override
            public void onButtonCancelPressed()
            {

            }

            // Retry does nothing on this popup.
            @Override
            public void onButtonRetryPressed()
            {

            }
          });
        }
    }

    /**
     * Sends a vote for the given contestant; a null contestant does nothing.
     */
    private void confirmedVoteForContestant(ContestantJson aContestant)
    {
      // Grab the contestant ID & vote for them
      if(aContestant != null)
      {
        // The Tectonic engine identifies contestants by data.tectonics_id, other engines by id.
        // Both are strings parsed with Integer.valueOf, which throws NumberFormatException on
        // non-numeric text.
        final boolean is_tectonics = VotingController.getInstance().voteEngineType() == VotingController.VoteEngine.Tectonic;
        final int vote_for_id = (is_tectonics) ? Integer.valueOf(aContestant.data.tectonics_id) : Integer.valueOf(aContestant.id);
        // Multiple style lets the same device vote repeatedly, so no per-contestant check is made.
        if (VotingController.getInstance().voteEngineStyle() == VotingController.VoteStyle.Multiple)
        {
          // Multiple votes per device
          AppAnalytics.getInstance().inappVotingVoteForButtonPressed(vote_for_id);
          VotingController.getInstance().voteForContestant(vote_for_id, aContestant.name);
          // The button stays dimmed until updateView sees a ready or sending status with voting
          // open and undims it.
          if(mVoteFragmentVC != null)
            mVoteFragmentVC.setVoteButtonDimmed(true, true);
        }
        else
        {
          // One vote per device
          boolean contestant_already_voted = VotingController.getInstance().hasContestantBeenVotedFor(aContestant);
          // One-vote style: a contestant already voted for is skipped silently, with no analytics
          // event, no vote and no dimming.
          if(!contestant_already_voted)
          {
            AppAnalytics.getInstance().inappVotingVoteForButtonPressed(vote_for_id);
            VotingController.getInstance().voteForContestant(vote_for_id, aContestant.name);
            if(mVoteFragmentVC != null)
              mVoteFragmentVC.setVoteButtonDimmed(true, true);
          }
        }
      }
    }

    @Override
    public ContestantJson getContestantInfo()
    {
        // If the current vote (the one just selected) normal vs override
        if(mVoteFragmentVC != null && mVoteFragmentVC.isContestantCarouselVisible())
        {
            // getContestant bounds-checks the pager position and returns null when it is out of
            // range or the pool is null.
            if(mNewContestantAdapter != null)
                return mNewContestantAdapter.getContestant(mVoteFragmentVC.getCurrentPagerPosition());

            return null;
        }
        // With the carousel hidden, the contestant set through setOverrideContestant is used; null
        // until one is set.
        return mOverrideContestant;
    }

    @Override
    public void updateView(final VoteRefresh refresh_contestants)
    {
      // Bails only when a view controller exists but its view is gone; the rest of the update
      // assumes a live view.
      if(mVoteFragmentVC != null && mVoteFragmentVC.getView() == null)
          return;

      // Callers include the connection-check TimerTask on a background thread, so all view work is
      // posted to the UI thread; with no activity the update is dropped.
      if(getActivity() != null)
      {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

              // Only RefreshContestants rebuilds the pool; count-only events reuse the current
              // pool.
              if(refresh_contestants == VoteRefresh.RefreshContestants)
              {
                  // Generate a fresh copy of the contestant list
                  generateVotableContestantList();
              }
              CommonVotingInterface.VotingStatus status = VotingController.getInstance().getVotingStatus();

              // Lost connectivity wins over every voting status.
              if(!mLastIntenetStatus)
              {
                  mVoteFragmentVC.showNoConnectionMsg();
              }
              else
              {
                  switch(status)
                  {
                      // Both early states show the same loading view.
                      case StatusNotInitialized:
                      case StatusInitializing:
                          // Show loading view
                          mVoteFragmentVC.showLoadingMsg();
                          break;

                      case StatusRegistering:
                          // Show registering view
                          mVoteFragmentVC.showRegisteringMsg();
                          break;

                      case StatusNotRegistered:
                          // Show not registered msg
                          mVoteFragmentVC.showNotRegisteredMsg();
                          break;

                      case StatusNotRegisteredLimitReached:
                          // Show limit reached view
                          mVoteFragmentVC.showNotRegisteredLimitReachedMsg();
                          break;

                      // Sending a vote or report still counts as ready, so the open carousel stays
                      // up while a request is in flight.
                      case StatusReady:
                      case StatusSendingVote:
                      case StatusSendingReport:
                          // If voting open... show the voting carousel
                          // if closed show the voting closed message
                          if(VotingController.getInstance().isVoteOpen() && VotingController.getInstance().isVoteVisible())
                          {
                              // Undims the vote button that confirmedVoteForContestant dimmed
                              // after sending.
                              mVoteFragmentVC.showVoteOpenView();
                              mVoteFragmentVC.setVoteButtonDimmed(false, true);
                          }
                          else
                          {
                              // Shown when voting is closed or when it is open but not visible.
                              mVoteFragmentVC.showVoteClosedMsg();
                          }
                      break;
                  }
              }
            }
        });
      } // if(getActivity() != null)
    }

    @Override
    protected int getLayoutId()
    {
        // Must agree with the enable-inapp-voting-purchases check in onResume, since the IAB
        // layout holds the purchase buttons.
        return (Config.getBoolean("enable-inapp-voting-purchases")) ? R.layout.tab_vote_iab : R.layout.tab_vote;
    }

    /**
     * Rebuilds mContestantPool from the complete contestant list, keeping only votable entries in
     * their original order, then refreshes the carousel or the override name. A null or empty
     * complete list returns before the pool is replaced, so the previous pool and view stay as
     * they were.
     */
    private void generateVotableContestantList()
    {
        // Grab all the in-date contestants
        final List<ContestantJson> fullList = VotingController.getInstance().generateCompleteContestantList(ContestantsController.getInstance().getContestants());

        // Loop through and filter the in-date contestants
        final List<ContestantJson> newList = new ArrayList<>();

        // Go no further if nothing is found
        if(fullList == null || fullList.size() == 0)
            return;

        // Order is kept, so the carousel index matches the index in the complete list minus any
        // skipped entries before it.
        for(int i = 0; i < fullList.size(); ++i)
        {    
            // Ask the voting controller if the content can be voted for
            if(VotingController.getInstance().isContestantVotable(fullList.get(i)))
                newList.add( fullList.get(i) );
        }

        // Set the pool
        mContestantPool = newList;

        // Update the vote pager
        if(mVoteFragmentVC != null)
        {
            // Carousel visible: show either the empty-pool text or the populated carousel.
            if(mVoteFragmentVC.isContestantCarouselVisible())
            {
                // No contestants
                if(newList == null || newList.size() <= 0)
                {
                    // Every contestant was filtered out as not votable, so the configured
                    // no-contestants text is shown in place of the carousel.
                    mVoteFragmentVC.setLoadingText(Config.getString("voting__no_contestants"),false);
                }
                else
                {
                    // The loading text is cleared before populateView so the populated carousel
                    // isn't covered by a leftover message.
                    mVoteFragmentVC.setLoadingText("",false);
                    mVoteFragmentVC.populateView();
                }
            }
            else
            {
                // Carousel hidden: only the override contestant's name and team are refreshed, and
                // only when one is set.
                if(mOverrideContestant != null)
                    mVoteFragmentVC.updateContestantNameAndTeam(mOverrideContestant);
            }
        }
    }

    public void setOverrideContestant(final ContestantJson contestant)
    {
        // A null argument is ignored, so this method cannot clear a previously set override.
        if(contestant != null)
        {
            mOverrideContestant = contestant;
            if(mVoteFragmentVC != null)
                mVoteFragmentVC.updateContestantNameAndTeam(contestant);
        }
    }

    //region Voting Listener implementation
    @Override
    public void handleInitCompleted()
    {        updateView(VoteRefresh.RefreshContestants);
    }

    /**
     * Empty; the not-registered view still appears the next time any event triggers updateView,
     * because updateView reads the status directly.
     */
    @Override
    public void handleInitNotRegisterd()
    {
        
    }

    @Override
    public void handleInitLimitReached()
    {        
        // Full refresh so the limit-reached status is shown with a current pool.
        updateView(VoteRefresh.RefreshContestants);
    }

    @Override
    public void handleInitFailed(int error)
    {
        // A failed init still refreshes, and updateView picks the view from whatever status the
        // controller reports.
        updateView(VoteRefresh.RefreshContestants);
    }

    @Override
    public void handleVotesLeftChanged(int votes_left)
    {        
        // Only the count changed, so the pool is not rebuilt.
        updateView(VoteRefresh.DontRefreshContestants);
    }

    @Override
    public void handleLockedVotesChanged(int locked_votes)
    {        
        // Only the lock count changed, so the pool is not rebuilt.
        updateView(VoteRefresh.DontRefreshContestants);
    }

    /**
     * Empty; the live message is not shown by this fragment.
     */
    @Override
    public void handleBroadcastLiveMsgChanged(String msg)
    {
        
    }

    @Override
    public void handleBroadcastVotingOpenStateChanged(boolean voting_open)
    {
        // When voting closes, any open ad is torn down first; closeAdsync posts its own status
        // refresh, and this call then rebuilds the pool.
        if(!voting_open) closeAdsync();
        updateView(VoteRefresh.RefreshContestants);
    }

    @Override
    public void handleBroadcastVotingVisibleStateChanged(boolean voting_visible)
    {
        // closeAdsyncPressed just calls closeAdsync, so this matches the voting-closed case.
        if(!voting_visible) closeAdsyncPressed();
        updateView(VoteRefresh.RefreshContestants);
    }

    @Override
    public void handleBroadcastVotesAvailableChanged()
    {        
        // Availability changes don't alter the contestant list, so no rebuild.
        updateView(VoteRefresh.DontRefreshContestants);
    }

    @Override
    public void handleBroadcastContestantsUpdated()
    {        
        // The contestant list itself changed, so the pool must be rebuilt.
        updateView(VoteRefresh.RefreshContestants);
    }

    /**
     * Empty; per-ID device limits are not shown here.
     */
    @Override
    public void handleBroadcastDevicesPerIdUpdated()
    {
        
    }

    @Override
    public void handleBroadcastAdsEnabledChanged(boolean ads_enabled)
    {
        // Ads on or off changes the vote-press path, not the list, so no rebuild.
        updateView(VoteRefresh.DontRefreshContestants);
    }

    @Override
    public void handleVoteCompleted(String contestant_name, String iab_order_id)
    {
        // Refreshing after a vote lets updateView undim the button once the status is ready again.
        updateView(VoteRefresh.DontRefreshContestants);
    }

    @Override
    public void handleVoteFailedWithMessage(String message, int error_code, int contestant_id, String contestant_name, String iab_order_id)
    {
        // Failure also refreshes, so the dimmed button is restored under the same rules as a
        // success.
        updateView(VoteRefresh.DontRefreshContestants);
    }

    /**
     * Empty; the view keeps its state until another event triggers updateView.
     */
    @Override
    public void handleVoteTimedOut(int seconds_since_started)
    {
        
    }

    @Override
    public void handleRegisteringInProgress()
    {
        // Full refresh so the registering view is shown.
        updateView(VoteRefresh.RefreshContestants);
    }

    @Override
    public void handleRegistrationLoginOK()
    {
        // Successful login can change which contestants are votable, so the pool is rebuilt.
        updateView(VoteRefresh.RefreshContestants);
    }

    @Override
    public void handleRegistrationLoginFailed(String message)
    {
        // Login failure refreshes the status view without rebuilding the pool.
        updateView(VoteRefresh.DontRefreshContestants);
    }

    /**
     * Empty, like handleReportFailed below; report outcomes don't change this view.
     */
    @Override
    public void handleReportCompleted()
    {
    }

    @Override
    public void handleReportFailed(String message, int error_code)
    {
    }
    //endregion

    @Override
    public FragmentActivity parentActivity()
    {
        // Null while the fragment is not attached to an activity.
        return getActivity();
    }

    @Override
    public MainContestantAdapter getContestantAdapter()
    {
        // Null until createMainContestantAdapter has run with an attached activity.
        return mNewContestantAdapter;
    }

    @Override
    public ContestantThumbnailAdapter getContestantThumbnailAdapter()
    {
        // Null until createContestantThumbnailAdapter has run with an attached activity.
        return mNewContestantThumbnailAdapter;
    }

    @Override
    public int getInitialPosition()
    {
        return mInitialPosition;
    }

    @Override
    public void setInitialPosition(int pos)
    {
        mInitialPosition = pos;
    }

    @Override
    public ContestantJson getContestantOveride()
    {
        return mOverrideContestant;
    }

    @Override
    public List<ContestantJson> getContestantPool()
    {
        // Null until generateVotableContestantList first finds a non-empty list.
        return mContestantPool;
    }

    @Override
    public void createMainContestantAdapter(int width)
    {
        if (getActivity() != null) {
            // The adapter keeps the list object current at this moment; a later rebuild assigns a
            // new list to mContestantPool, which the adapter sees only through
            // updateContestantPool.
            mNewContestantAdapter = new MainContestantAdapter(getActivity(), getContestantPool(), width);
        }
    }

    @Override
    public void createContestantThumbnailAdapter(int width, int thumb_width)
    {

        if (getActivity() != null) {
            // Shares the same pool list as the main adapter; width is the container width used to
            // centre the end items.
            mNewContestantThumbnailAdapter = new ContestantThumbnailAdapter(getActivity(), getContestantPool(), width, thumb_width);
        }
    }

    //endregion

    // Ad Pop Up
    //region Ad Pop Up
    @Override
    public void onAdsyncVideoPrepared()
    {
        // The config value is in seconds. Example: 5 gives a 5000 ms delay before the unlock
        // response shows click-to-continue.
        final int delay = SponsorVote.getInteger("voting-adsync-unlock-delay")*1000;
        // This Handler is not kept, so stopAdsyncTimeoutTimer cannot cancel it;
        // receivedVoteUnlockResponse checks isAdded before touching views.
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                receivedVoteUnlockResponse("");
            }
        };
        handler.postDelayed(r, delay);
    }

    /**
     * Empty; unlock timing comes from the prepared callback's delay, not from playback finishing.
     */
    @Override
    public void onAdsyncVideoCompleted()
    {
    }
    //endregion

    @Override
    public void closeAdsyncPressed()
    {
        // Same path as an ad closed by the voting state changing.
        closeAdsync();
    }

    @Override
    public void requestStartActivity(Intent i)
    {
        // Lets the view controller start activities through the fragment.
        startActivity(i);
    }

    //region Ad Pop UP
    @Override
    public void receivedCloseAdsyncResponse()
    {
        // User finished watching Adsync early
        if(mVoteFragmentVC!= null)
        {
            String url = "unknown";
            mVoteFragmentVC.getAdsyncUrl();
            // Logged as an early-close unlock before the votes are actually unlocked and the ad is
            // closed.
            AppAnalytics.getInstance().inappVotingVotesUnlockedViaClosedAdsync(url);
            // Closing the ad early still unlocks every locked vote.
            unlockVotes();
        }
    }

    /**
     * Does not change the lock count itself; it cancels the timeout and shows the
     * click-to-continue banner on the UI thread.
     */
    @Override
    public void receivedVoteUnlockResponse(String uuid)
    {
        // Adsync signalled it was completed/timed out
        // Check if we're still alive
        if(!isAdded())
            return;

        if(getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    // The unlock has arrived, so the pending timeout must not fire a second time.
                    stopAdsyncTimeoutTimer();

                    if(mVoteFragmentVC != null)
                    {
                        // Shows the prompt to continue once the ad no longer needs to be watched.
                        mVoteFragmentVC.setBannerClickToContinueVisible(true);
                    }
                }
            });
        }
    }

    @Override
    public void receivedPageErrorResponse(int errorCode, String description, String failingUrl)
    {
        // User might still want to vote even though the ad didn't load
        AppAnalytics.getInstance().inappVotingVotesUnlockedViaFailedAdsync(failingUrl);
        // A load error unlocks straight away and closes the ad, skipping the click-to-continue
        // banner.
        unlockVotes();
    }

    @Override
    public void receivedShowScoreboardResponse()
    {
    }

    @Override
    public void unlockVotes()
    {
        // Votes are unlocked before the ad is closed, so the status refresh posted by closeAdsync
        // already sees them as unlocked.
        VotingController.getInstance().setNumberOfLockedVotes(0);
        closeAdsync();
    }

    @Override
    public void closeAdsync()
    {
        // Cancelled before the activity check, so the timeout is stopped even if the activity is
        // finishing.
        stopAdsyncTimeoutTimer();

        // Skips view work while the activity is finishing; banner tracking below still runs.
        if(getActivity() != null && !getActivity().isFinishing())
        {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    if(mVoteFragmentVC != null)
                    {
                        // Remove popup
                        mVoteFragmentVC.setBannerClickToContinueVisible(false);
                        // Nuke the Adsync
                        mVoteFragmentVC.hideAdsync();
                    }
                    // Refreshes status without rebuilding the pool, so the carousel or closed view
                    // reflects the unlocked votes.
                    updateView(VoteRefresh.DontRefreshContestants);
                }
            });
        }
        // Runs on every close, whatever the reason, and logs the banner ad as shown.
        trackBannerAdShown();
    }

    /**
     * Synchronized with startAdsyncTimeoutTimer so arming and cancelling cannot interleave on the
     * shared runnable field.
     */
    public synchronized void stopAdsyncTimeoutTimer()
    {
        if(mAdsyncTimeoutHandler != null)
        {
            mAdsyncTimeoutHandler.removeCallbacks(mAdsyncTimeoutRunnable);
        }
        // Cleared so a later stop has no callback left to remove.
        mAdsyncTimeoutRunnable = null;
    }

    @Override
    public synchronized void startAdsyncTimeoutTimer(int duration_ms)
    {
        // Clears any hung flag left from the previous ad before a new timeout is armed.
        if(mVoteFragmentVC != null)
            mVoteFragmentVC.setAdsyncHung(false);
        // Cancels any earlier timeout so only one is pending. Example: 10000 ms arms a single
        // callback ten seconds out.
        stopAdsyncTimeoutTimer();

        // If Adsync doesn't load within the given time, go ahead and display votes
        mAdsyncTimeoutRunnable = new Runnable() {
            public void run() {
                adsyncTimeoutTriggered();
            }
        };
        // The handler was made when the fragment was constructed, so the callback runs on that
        // thread's looper.
        mAdsyncTimeoutHandler.postDelayed(mAdsyncTimeoutRunnable, duration_ms);
    }

    private void adsyncTimeoutTriggered()
    {
        // Marks the ad as hung, then takes the same path as a real unlock response.
        if(mVoteFragmentVC != null)
            mVoteFragmentVC.setAdsyncHung(true);
        receivedVoteUnlockResponse("");
    }
    //endregion


    // In-App Purchase Callbacks
    //region In-App purchase callbacks
    // IAB Callbacks
    @Override
    public void handleVotePurchaseEnabled(boolean enabled)
    {
        if(mVoteFragmentVC != null)
        {
            // The flag is passed straight through, so buttons can be turned off as well as on
            // here.
            mVoteFragmentVC.updateIAPButtons(enabled);
        }
    }


    // Connection Check
    //region Connection Check

    synchronized void stopConnectionCheckTimer()
    {
        // Cancelling a Timer discards its scheduled tasks. The fields keep the cancelled objects,
        // so only a restart=true call creates new ones afterwards.
        if(mConnectionCheckTimer != null)
            mConnectionCheckTimer.cancel();

        if(mConnectionCheckTimerTask != null)
            mConnectionCheckTimerTask.cancel();
    }

    synchronized void startConnectionCheckTimer(boolean restart)
    {
        // Default polling interval is 5 seconds.
        startConnectionCheckTimer(restart, 5);
    }

    synchronized void startConnectionCheckTimer(boolean restart, int delay)
    {
        // restart=true always discards the old timer and builds a new one; restart=false builds
        // one only if none has ever been created.
        if(restart) stopConnectionCheckTimer();

        if(mConnectionCheckTimer == null || restart)
        {
            // Each Timer owns one background thread that runs the task below.
            mConnectionCheckTimer = new Timer();

            mConnectionCheckTimerTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    // Runs on the Timer thread, not the UI thread; updateView posts its own view
                    // work to the UI thread.
                    if(!Utils.hasInternet())
                    {
                        // Only a change of state does anything: going offline shows the dialog
                        // once and refreshes the status, and further offline checks do nothing.
                        if (mLastIntenetStatus == true)
                        {
                            mLastIntenetStatus = false;

                            MainActivityBase.sInstance.showNoNetworkConnectionDialog();
                            updateView(VoteRefresh.DontRefreshContestants);
                        }
                    }
                    else
                    {
                        // Coming back online rebuilds the pool, since contestant data may have
                        // changed while offline.
                        if (mLastIntenetStatus == false) {
                            mLastIntenetStatus = true;
                            updateView(VoteRefresh.RefreshContestants);
                        }
                    }
                }
            };

            // First check after 0 ms, then every delay seconds. Example: delay 5 gives a 5000 ms
            // period.
            mConnectionCheckTimer.schedule(mConnectionCheckTimerTask, 0, delay*1000);
        }
    }
    //endregion

    private static void setImage(Context context, String url, ImageView imageView) {
        // post=true allows one retry after layout if the view is not yet measured.
        setImage(context, url, imageView, true);
    }
    /**
     * Loads an image sized to the view's measured width; a null or empty URL leaves the ImageView
     * unchanged.
     */
    private static void setImage(final Context context, final String url, final ImageView imageView, boolean post) {
        String the_image_url = url;
        // The measured width is zero until layout has run, so no size can be requested before
        // then.
        if (imageView.getMeasuredWidth() != 0) {
            if (the_image_url != null && !the_image_url.isEmpty()) {
                int half_width = imageView.getMeasuredWidth();
                // Height follows a 16:9 ratio from the measured width. Example: 320 px gives
                // round(320 × 0.5625) = 180 px.
                int height = Math.round(half_width * 0.5625f);  // 16 by 9;

                // The measured width and computed height are added to the URL as size parameters
                // by ParamStringUtils.
                String newUrl = ParamStringUtils.createParamUrl(url, imageView.getMeasuredWidth(), height);
                // fit() waits for the view's size and centerCrop() fills it, with the placeholder
                // shown until the load finishes.
                Picasso.with(context).load(newUrl).placeholder(R.drawable.placeholder_img).priority(Picasso.Priority.HIGH).fit().centerCrop().into(imageView);

                imageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Returning true lets the draw pass go ahead.
                        return true;
                    }
                });
            }
        } else if (post) {
            // Not measured yet, retry once after layout
            imageView.post(new Runnable() {

                @Override
                public void run() {
                    // The retry passes post=false, so at most one retry is made; a view still
                    // unmeasured then gets no image.
                    setImage(context, url, imageView, false);
                }
            });
        }
    }

    @Override
    public void onClickContestantThumbnailPagerLeft()
    {
        // Scrolls one item left only when the stored position is above zero.
        if (mInitialPosition > 0) {
            if(mVoteFragmentVC != null)
                mVoteFragmentVC.scrollNewContestantPagersToPosition(mInitialPosition - 1);
        }
    }

    @Override
    public void onClickContestantThumbnailPagerRight()
    {
        // Scrolls one item right from the stored position when it is below the main adapter's item
        // count.
        if (mInitialPosition < mNewContestantAdapter.getItemCount()) {
            if(mVoteFragmentVC != null)
                mVoteFragmentVC.scrollNewContestantPagersToPosition(mInitialPosition + 1);
        }
    }

    // New Contestant Animator Stuff
    //region New animation stuff
    public static class MainContestantAdapter extends RecyclerView.Adapter<MainContestantAdapter.ViewHolder> {
        /**
         * Fixed carousel image size read from dimension resources in the constructor and applied
         * to every created holder.
         */
        private int mImageWidth = 0;
        private int mImageHeight = 0;

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        public static class ViewHolder extends RecyclerView.ViewHolder {
            public View mContainer;
            public ImageView mImageView;
            public TextView mCaption;

            public ViewHolder(View v) {
                super(v);
                mContainer = v;
                mImageView = (ImageView) v.findViewById(R.id.contestant_image);
                mCaption = (TextView) v.findViewById(R.id.contestant_name);

            }
        }

        /**
         * Holds the list given at construction or through updateContestantPool; it is not
         * refreshed on its own.
         */
        private List<ContestantJson> mContestantPool;
        private Activity mActivity;
        /**
         * Edge padding that lets the first and last items sit in the middle of the container.
         */
        private int mPadding;

        // Provide a suitable constructor (depends on the kind of dataset)
        public MainContestantAdapter(Activity activity, List<ContestantJson> pool, int containerWidth) {
            mContestantPool = pool;
            mActivity = activity;
            mImageWidth = (int) mActivity.getResources().getDimension(R.dimen.contestant_carousel_vote_image_width);
            mImageHeight = (int) mActivity.getResources().getDimension(R.dimen.contestant_carousel_vote_image_height);
            // Half the container minus half the image width. Example: a 1080 px container and a
            // 400 px image give 540 − 200 = 340 px.
            mPadding = (containerWidth / 2) - (mImageWidth / 2);
        }

        public void updateContestantPool(List<ContestantJson> pool){
            mContestantPool = pool;
            // A full data-set change notification rebinds every visible holder.
            notifyDataSetChanged();
        }

        // Create new views (invoked by the layout manager)
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent,
                                             int viewType) {
            // create a new view
            View v = (View) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.li_contestant_avatar_vote_new, parent, false);

            ImageView iv = ((ImageView)v.findViewById(R.id.contestant_image));
            // Every holder's image is forced to the same resource size, whatever the layout file
            // says.
            iv.getLayoutParams().width = mImageWidth;
            iv.getLayoutParams().height = mImageHeight;
            // set the view's size, margins, paddings and layout parameters
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            int default_padding = (int) mActivity.getResources().getDimension(R.dimen.vote_contestant_carousel_margin);
            // Holders are recycled, so the default margin is set first to wipe padding from an
            // earlier end-of-list bind.
            holder.mContainer.setPadding(default_padding, 0, default_padding, 0);
            // The first item gets only left edge padding and the last only right. With a single
            // item, position 0 wins, so it gets left padding only.
            if (position == 0) {
                holder.mContainer.setPadding(mPadding, 0, 0, 0);
            } else if (position == mContestantPool.size() - 1) {
                holder.mContainer.setPadding(0, 0, mPadding, 0);
            }

            // Goes through setImage, so the image loads once the holder's ImageView has been
            // measured.
            setImage(mActivity, mContestantPool.get(position).image_url, holder.mImageView);

            // The caption is set right away, with no wait for the image.
            holder.mCaption.setText(mContestantPool.get(position).name);
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // Count of the pool list this adapter holds.
            return mContestantPool.size();
        }

        public ContestantJson getContestant(int pos)
        {
          // Returns null for a null pool or an out-of-range position, so callers can pass an
          // unvalidated pager index.
          if(mContestantPool != null && pos >= 0 && pos < mContestantPool.size())
          {
            return mContestantPool.get(pos);
          }
          // No contestant at this position (e.g. contestants not loaded yet)
          return null;
        }

    }

    /**
     * Thumbnail strip over the same pool as the main carousel, with images only and no captions.
     */
    public static class ContestantThumbnailAdapter extends RecyclerView.Adapter<ContestantThumbnailAdapter.ViewHolder> {
        private int mThumbWidth = 0;
        /**
         * Thumbnail height from resources, applied with the width to each created holder.
         */
        private int mThumbHeight = 0;

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        public static class ViewHolder extends RecyclerView.ViewHolder {
            public View mContainer;
            public ImageView mImageView;

            public ViewHolder(View v) {
                super(v);
                mContainer = v;
                mImageView = (ImageView) v.findViewById(R.id.contestant_thumbnail);

            }
        }

        private List<ContestantJson> mContestantPool;
        private Context mContext;
        private int mPadding;

        // Provide a suitable constructor (depends on the kind of dataset)
        public ContestantThumbnailAdapter(Context context, List<ContestantJson> pool, int containerWidth, int itemWidth) {
            mContestantPool = pool;
            mContext = context;
            mThumbWidth = (int) context.getResources().getDimension(R.dimen.vote_thumb_width);
            mThumbHeight = (int) context.getResources().getDimension(R.dimen.vote_thumb_height);
            // Uses the itemWidth argument, not the resource thumb width. Example: a 1080 px
            // container with 120 px items gives 540 − 60 = 480 px.
            mPadding = (containerWidth / 2) - (itemWidth / 2);
        }

        public void updateContestantPool(List<ContestantJson> pool){
            mContestantPool = pool;
            // Replaces the list and rebinds every visible thumbnail.
            notifyDataSetChanged();
        }

        // Create new views (invoked by the layout manager)
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent,
                                             int viewType) {
            // create a new view
            View v = (View) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.li_contestant_thumbnail, parent, false);

            ImageView iv = ((ImageView)v.findViewById(R.id.contestant_thumbnail));
            // Every thumbnail is forced to the resource size.
            iv.getLayoutParams().width = mThumbWidth;
            iv.getLayoutParams().height = mThumbHeight;
            // set the view's size, margins, paddings and layout parameters
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            holder.mContainer.setPadding(0, 0, 0, 0);
            // Same end-padding rule as the main adapter, but middle items get no padding since the
            // default here is zero.
            if (position == 0) {
                holder.mContainer.setPadding(mPadding, 0, 0, 0);
            } else if (position == mContestantPool.size() - 1) {
                holder.mContainer.setPadding(0, 0, mPadding, 0);
            }

            // Same deferred, size-matched image load as the main carousel.
            setImage(mContext, mContestantPool.get(position).image_url, holder.mImageView);
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // Count of the pool list this adapter holds.
            return mContestantPool.size();
        }

    }
    //endregion

    @Override
    public GameAdsyncListener getGameAdsyncListener()
    {
        // The fragment is its own adsync listener, since it implements GameAdsyncListener.
        return this;
    }

    public void setContestantCarouselVisible(boolean visible) {
        if(mVoteFragmentVC != null) {
            // Only forwards to the view controller; whether the carousel is visible decides
            // whether getContestantInfo uses the pager or the override contestant.
            mVoteFragmentVC.setContestantCarouselVisible(visible);
        }
    }
}
