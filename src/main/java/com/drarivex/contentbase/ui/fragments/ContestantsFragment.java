package com.drarivex.contentbase.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.drarivex.contentbase.R;
import com.drarivex.contentbase.engine.SpotifyController;
import com.drarivex.contentbase.engine.rest.SpotifyService;
import com.drarivex.contentbase.engine.rest.SpotifyServiceGenerator;
import com.drarivex.contentbase.engine.types.spotify.SpotifyTracksItem;
import com.drarivex.contentbase.ui.adapters.ContestantPageTransformer;
import com.drarivex.contentbase.ui.adapters.ContestantPagerAdapter;
import com.drarivex.contentbase.ui.material.CategoryMaterialFragment;
import com.drarivex.contentbase.ui.material.SongsAdapter;
import com.drarivex.contentbase.ui.material.SpotifyAdapter;
import com.drarivex.contentbase.ui.material.ViewHolders.SongCardHolder;
import com.drarivex.contentbase.ui.material.ViewHolders.SpotifyTrackHolder;
import com.drarivex.inappvoting.engine.CommonVotingListener;
import com.drarivex.inappvoting.engine.ContestantsController;
import com.drarivex.inappvoting.engine.VotingController;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.engine.types.ContestantJson;
import com.drarivex.shared.ui.activities.MainActivityBase;
import com.drarivex.shared.ui.fragments.TabFragment;
import com.drarivex.shared.ui.utils.AppUtils;
import com.drarivex.shared.ui.utils.FixedSpeedScroller;
import com.drarivex.shared.ui.utils.SponsorshipTracking;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ContestantsFragment extends TabFragment
        implements ContestantsController.ContestantsListener,
        ContestantPagerAdapter.ContestantClickListener,
        CommonVotingListener,
        SongCardHolder.SongItemListener,
		SpotifyTrackHolder.SpotifyItemListener,
        SpotifyController.SpotifyControllerListener {
	
	/**
	 * Prefix for the SharedPreferences keys that mark favourites; sortContestants appends the
	 * contestant id and reads a boolean that defaults to false, so id 12 is looked up under
	 * "CONTESTANT_PREF_12".
	 */
	public static final String CONTESTANTS_PREFS = "CONTESTANT_PREF_";
    private final static int NUMBER_OF_AVATARS = 4;
	
	/**
	 * Root view saved in onViewCreated; addTabs and selectNavItem do nothing while it is still
	 * null.
	 */
	private View mView = null;
	
    private ViewPager mContestantCarousel = null;
	private ContestantPagerAdapter mPagerAdapter = null;
    private View mLoadingView = null;
    private TextView mLoadingViewTitle = null;
    private TextView mLoadingViewMessage = null;
	private View mNoContentView = null;

    /**
     * The selected contestant and its index are set together in setContestantByIndex; -1 means
     * nothing is selected yet, which refreshSpotifySongs and the VOTE case test before indexing
     * into mContestants.
     */
    private ContestantJson mSelectedContestant = null;
    private int mSelectedContestantIndex = -1;

	private TextView mContestantName = null;
	private TextView mTeamName = null;
    private String mTeamPrefix = null;
    private View mVideosTabButton = null;
    private View mSongsTabButton = null;
	private View mTwitterTabButton = null;
	private View mInstagramTabButton = null;
	private View mVoteTabButton = null;
    private View mProfileTabButton = null;
	

	/**
	 * Replaced wholesale by doUpdateContestants and sortContestants, and never edited in place
	 * except by sorting; when taken straight from the controller array it is a fixed-size
	 * Arrays.asList view.
	 */
	private List<ContestantJson> mContestants = new ArrayList<>();

    /**
     * Forces setContestantByIndex to run its full update even when the index has not changed;
     * onClickFavourite sets it and setContestantByIndex clears it straight away.
     */
    private boolean mInvalidateIndex = false;
    private Boolean mRefreshing = false;

	/**
	 * Left and right arrow thumbnails whose alpha setThumbnailPagerButtonsDimmed lowers at the two
	 * ends of the carousel.
	 */
	private ImageView mNewContestantThumbnailPagerLeft = null;

	private ImageView mNewContestantThumbnailPagerRight = null;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		setHasOptionsMenu( true );
		super.onCreate( savedInstanceState );
		
		// Empty title, so the activity shows no title text while this tab is up.
		getActivity().setTitle("");
	}

    @Override
    public void onResume() {
	    super.onResume();

        // Restarts the contestant view timing that onPause ended, but only once a contestant has
        // been selected.
        if ( mSelectedContestant != null ) {
            AppAnalytics.getInstance().startContestantsView(mSelectedContestant.id, mSelectedContestant.name);
        }

		// readableTabName has a case for every current enum value, so the empty check only matters
		// for a value added without a case.
		String tab_name = readableTabName( mCurrentTab );
	    if (!tab_name.isEmpty()) {
		    if (mSelectedContestant != null) {
			    // Ending before starting keeps a single tab view open in analytics after a resume.
			    AppAnalytics.getInstance().endContestantsTabView();
			    AppAnalytics.getInstance().startContestantsTabView(mSelectedContestant.id, mSelectedContestant.name, tab_name);
		    }
	    }

        SponsorshipTracking.sendTrackingEvent(SponsorshipTracking.Tracking.SPONSOR_LOGO);

	    // Voting and Spotify callbacks reach this fragment only between onResume and onPause,
	    // because the same two listeners are removed there.
	    VotingController.getInstance().addListener(this);
        SpotifyController.getInstance().addListener(this);

        // Reloads Spotify tracks on return; the call does nothing unless the songs tab is current,
        // Spotify is enabled, its adapter exists and a contestant is selected.
        refreshSpotifySongs();
    }

    @Override
    public void onPause() {
	    // Closes the tab view and contestant view that onResume and selectNavItem opened.
	    AppAnalytics.getInstance().endContestantsTabView();
        AppAnalytics.getInstance().endContestantsView();

        // MediaPlayer.isPlaying and pause throw IllegalStateException in states such as error, so
        // the exception is only logged and the fragment still pauses normally.
        try {
            if (mPlayer != null && mPlayer.isPlaying()) {
                mPlayer.pause();
            }
        } catch ( IllegalStateException ex ) {
            Log.debug( getClass(), "#$# error : " + ex.getMessage() );
        }

    	VotingController.getInstance().removeListener(this);
        SpotifyController.getInstance().removeListener(this);
	    super.onPause();
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        // The same layout id is reported by getLayoutId.
        View view = inflater.inflate( R.layout.tab_contestants_outer, container, false );
        AppUtils.updateNextShowBanner(view);
		mContestantName = (TextView) view.findViewById(R.id.contestant_name);
		mTeamName = (TextView) view.findViewById(R.id.team_name);
        // Format string for the team label; updateContestant passes the judge value to
        // String.format, so "Team %s" with "Blue" gives "Team Blue".
        mTeamPrefix = Config.getString("contestants__team_prefix");

        return view;
    }

	@Override
    public void onViewCreated( View view, Bundle savedInstanceState ) {
        mView = view;

        // Loading and no-content views swap visibility in doUpdateContestants and
        // handleContestantsUpdateFailed; their texts come from Config.
        mLoadingView = mView.findViewById(R.id.loading_view);
        mLoadingViewTitle = ( (TextView) mView.findViewById(R.id.text_heading) );
        if ( mLoadingViewTitle != null ) {
            mLoadingViewTitle.setText( Config.getString("voting__loading_header") );
        }
        mLoadingViewMessage = ( (TextView) mView.findViewById(R.id.text_subtitle_1) );
        if ( mLoadingViewMessage != null ) {
            mLoadingViewMessage.setText( Config.getString("voting__loading_text") );
        }
		mNoContentView = mView.findViewById(R.id.no_content_view);

		mNewContestantThumbnailPagerLeft = (ImageView)view.findViewById( R.id.contestant_thumbnail_pager_left );
		mNewContestantThumbnailPagerRight = (ImageView)view.findViewById( R.id.contestant_thumbnail_pager_right );

	    // Content frame that hosts every child: fragments through ft.replace and the songs view
	    // through a direct addView.
	    mContestantContentFrame = ( (FrameLayout) mView.findViewById( R.id.contestant_content_frame) );

		mContestantCarousel = (ViewPager) mView.findViewById( R.id.contestant_carousel );
		if ( mContestantCarousel != null ) {
			
			mPagerAdapter = new ContestantPagerAdapter( getActivity() );
			mContestantCarousel.setAdapter( mPagerAdapter );
			// Keeps five pages on each side alive, so the neighbouring avatars that the negative
			// margin pulls on screen stay drawn.
			mContestantCarousel.setOffscreenPageLimit( 5 );
			mPagerAdapter.setListener( this );

            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int screenWidth = size.x;

            // Pages are full width, so a negative margin makes them overlap and several avatars
            // show at once: with a 1080 px screen, 300 px avatar and 60 px margin, margin is 720,
            // the page margin becomes -720, and each page starts 360 px after the previous one,
            // which is avatar plus margin.
            int avatarSize = getActivity().getResources().getDimensionPixelOffset(R.dimen.contestant_avatar_width);
            int margin_width = getResources().getDimensionPixelSize(R.dimen.contestant_margin);
            int margin = (screenWidth - avatarSize) - margin_width;
            mContestantCarousel.setPageMargin(-margin);


            // Custom transformer applied with reverse drawing order.
            mContestantCarousel.setPageTransformer( true, new ContestantPageTransformer() );
			mContestantCarousel.addOnPageChangeListener( new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageScrollStateChanged( int state ) {
				}

				@Override
				public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels ) {
				}

				// Selection by swipe or by onClickContestant lands here: labels update first, then
				// setContestantView records analytics and runs the full selection.
				@Override
				public void onPageSelected( int position ) {
					updateContestant( position );
					setContestantView( position );
				}
			} );

            // replace the pager's scroller via reflection to get a fixed scroll speed
            try {
                Interpolator sInterpolator = new LinearInterpolator();

                Field mScroller;
                // Depends on the support ViewPager having a private field named "mScroller"; if it
                // is absent or cannot be set, the exceptions below are swallowed and the default
                // scroller stays.
                mScroller = ViewPager.class.getDeclaredField("mScroller");
                mScroller.setAccessible(true);
                FixedSpeedScroller scroller = new FixedSpeedScroller(mContestantCarousel.getContext(), sInterpolator);
                mScroller.set(mContestantCarousel, scroller);
            }
            catch (NoSuchFieldException e) {
            }
            catch (IllegalArgumentException e) {
            }
            catch (IllegalAccessException e) {
            }
		}
		
		
	    // Registered for the life of the view rather than the resumed state, so contestant updates
	    // still arrive while paused and are removed only in onDestroyView.
	    ContestantsController.getInstance().addListener( this );

        // Tectonic always requests contestants. DrariVex builds the list immediately when
        // contestants come from the vote engine, and requests them otherwise. Any other engine
        // requests nothing here.
        if ( VotingController.getInstance().voteEngineType() == VotingController.VoteEngine.Tectonic ) {
            ContestantsController.getInstance().doRequestUpdateContestants();
        } else if ( VotingController.getInstance().voteEngineType() == VotingController.VoteEngine.DrariVex ) {
            if ( Config.getBoolean( "contestants-sourced-from-vote-engine" ) ) {
                updateContestantsOnUiThread();
            } else {
                ContestantsController.getInstance().doRequestUpdateContestants();
            }
        }

        // addTabs must run first, because selectDefaultTab reads the tab button fields and the
        // visibility that addTabs sets.
        addTabs();
        selectDefaultTab();
    }

    /**
     * Both arrows are reset to full alpha first; the left one dims at index 0 and the right one at
     * the last index, so with a single contestant only the left arrow dims because the first
     * branch wins.
     */
    private void setThumbnailPagerButtonsDimmed() {
        if( ( mNewContestantThumbnailPagerLeft != null ) && ( mNewContestantThumbnailPagerRight != null ) ) {
            //Reset to enable state first
            mNewContestantThumbnailPagerLeft.setAlpha( 1.0f );
            mNewContestantThumbnailPagerRight.setAlpha( 1.0f );

            if ( mSelectedContestantIndex == 0 ) {
                mNewContestantThumbnailPagerLeft.setAlpha( 0.5f );
            } else if ( mSelectedContestantIndex == ( mPagerAdapter.getCount() - 1 ) ) {
                mNewContestantThumbnailPagerRight.setAlpha( 0.5f );
            }
        }
    }
	
	/**
	 * Checks both bounds, restarts the contestant view in analytics, then delegates to
	 * setContestantByIndex.
	 */
	private void setContestantView( int idx ) {
		if (idx < mContestants.size() && idx >= 0) {
            ContestantJson contestant = mContestants.get(idx);
            if ( contestant != null ) {
                AppAnalytics.getInstance().endContestantsView();
                AppAnalytics.getInstance().startContestantsView(contestant.id, contestant.name);
            }

            setContestantByIndex(idx);
        }
	}

    /**
     * Runs only for a new index or when mInvalidateIndex is set; the nested setContestantView call
     * re-enters here with the same index and stops at once, because the flag was cleared and the
     * index already stored.
     */
    public void setContestantByIndex( int idx ) {
	    if ( ( idx != mSelectedContestantIndex ) || ( mInvalidateIndex ) ) {
		    mInvalidateIndex = false;

		    if ( mContestants != null ) {
			    if ( idx < mContestants.size() ) {

                    SponsorshipTracking.sendTrackingEvent(SponsorshipTracking.Tracking.SPONSOR_LOGO);

				    mSelectedContestantIndex = idx;
				    boolean initial_setup = true;

				    // check we have a valid array of contestants
				    if ( ( mContestants != null ) && !mContestants.isEmpty() ) {

					    if ( mSelectedContestant == null ) {
						    initial_setup = false;
					    }

					    // initial_setup is false only when no contestant had been selected before
					    // this call.
					    mSelectedContestant = mContestants.get( mSelectedContestantIndex );

                        setContestantView(mSelectedContestantIndex);

                        updateContestant( mSelectedContestantIndex );

					    // only set the default tab when no contestant had been selected before
					    if ( !initial_setup ) {
						    selectDefaultTab();
					    }

					    // updateTabs returns true when the current tab is Twitter or Instagram and
					    // that tab is disabled for the new contestant, so the view falls back to
					    // the default tab.
					    if ( updateTabs() ) {
						    selectDefaultTab();
					    }

					    // Only the first non-null child in this chain is updated, which matches
					    // selectNavItem keeping at most one; the songs view either refetches
					    // Spotify tracks or reloads the contestant's local songs list, depending
					    // on config.
					    if ( mSocialFragment != null ) {
						    mSocialFragment.updateContestantView( mSelectedContestant );
					    } else if ( mInstagramFragment != null ) {
                            mInstagramFragment.setContestantJson( mSelectedContestant );
					    } else if ( mBioFragment != null ) {
						    mBioFragment.updateContestantView( mSelectedContestant );
					    } else if ( mVoteFragment != null ) {
						    mVoteFragment.setOverrideContestant(mContestants.get(mSelectedContestantIndex));
						    mVoteFragment.updateView( VoteFragment.VoteRefresh.RefreshContestants );
					    } else if ( mVideoFragment != null ) {
						    mVideoFragment.setContestant( mSelectedContestant );
						    mVideoFragment.updateContestantView( mSelectedContestant );
					    } else if ( ( mSongsView != null ) && ( mSelectedContestant != null ) ) {
                            if(Config.getBoolean( "enable-contestants-spotify" ) ) {
                                mSpotifyAdapter.emptyAllSongItems();

                                refreshSpotifySongs();
                            } else {
                                mSongsAdapter.emptyAllSongItems();
                                mSongsAdapter.updateSongItems(mContestants.get(mSelectedContestantIndex).songs);
                            }
					    }
				    }

                    // Re-dims the arrows for the new index.
                    setThumbnailPagerButtonsDimmed();
			    }
		    }
	    }
    }

    /**
     * Sets the Twitter button's enabled state, alpha and background from the contestant's
     * twitter_enabled flag, and reports whether the current Twitter or Instagram tab must be left;
     * returns false when no contestant or contestant data is present.
     */
    private boolean updateTabs() {
        boolean resetToDefaultTab = false;
        if ( ( mSelectedContestant != null ) && ( mSelectedContestant.data != null ) ) {
            if ( mTwitterTabButton != null ) {
	            boolean enabled = mSelectedContestant.data.twitter_enabled;

	            mTwitterTabButton.setEnabled( enabled );
	            if ( enabled ) {
                    mTwitterTabButton.setAlpha( 1.f );
                    mTwitterTabButton.setBackgroundResource( mTwitterTabButton.isSelected() ? R.drawable.contestant_tab_item_active : R.drawable.contestant_tab_item_inactive );
                } else {
                    mTwitterTabButton.setAlpha( 0.5f );
                    mTwitterTabButton.setBackgroundColor(Color.BLACK);
                }
            }
            if ( ( mCurrentTab == ContestantNavbarButton.TWITTER ) && ( mSelectedContestant != null ) && ( mSelectedContestant.data != null ) && ( !mSelectedContestant.data.twitter_enabled ) ) {
                resetToDefaultTab = true;
            }
	        if ( ( mCurrentTab == ContestantNavbarButton.INSTAGRAM ) && ( mSelectedContestant != null ) && ( mSelectedContestant.data != null ) && ( !mSelectedContestant.data.instagram_enabled ) ) {
		        resetToDefaultTab = true;
	        }
        }

	    return resetToDefaultTab;
    }

	/**
	 * Fills the name label and, only when a team and judge exist, the team label; otherwise the
	 * previous team text is left in place.
	 */
	private void updateContestant( int index ) {
		if (index < mContestants.size()) {
            ContestantJson contestant = mContestants.get(index);
            if ( mContestantName != null ) {
                mContestantName.setText(contestant.name);
            }
            if ( ( mTeamName != null ) && ( contestant.team != null ) && ( contestant.team.judge != null ) ) {
                mTeamName.setText( String.format( mTeamPrefix, contestant.team.judge ) );
            }
		}
	}
	
	@Override
	public void onDestroyView() {
		// Pairs with the addListener in onViewCreated.
		ContestantsController.getInstance().removeListener( this );
		super.onDestroyView();
	}

    @Override
    protected int getLayoutId() {
        return R.layout.tab_contestants_outer;
    }

    /**
     * Looks up every tab button, wires each click to selectNavItem, sets label text and shows or
     * hides the videos, songs and profile tabs from Config flags, then leaves all tabs unselected;
     * Twitter, Instagram and vote visibility is not changed here.
     */
    private void addTabs() {
        if ( mView != null ) {
            mInstagramTabButton = mView.findViewById(R.id.instagram_tab_container);
            mTwitterTabButton = mView.findViewById(R.id.ic_tab_twitter);
            mVideosTabButton = mView.findViewById(R.id.videos_tab_container);
            mSongsTabButton = mView.findViewById(R.id.songs_tab_container);
            mVoteTabButton = mView.findViewById(R.id.ic_tab_vote);
            mProfileTabButton = mView.findViewById(R.id.profile_tab_container);

            if (mVideosTabButton != null) {
                mVideosTabButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        selectNavItem(ContestantNavbarButton.VIDEOS);
                    }
                });

                TextView text = (TextView) mVideosTabButton.findViewById(R.id.videos_tab_text);
                text.setText(Config.getString("contestants__filter_videos"));

                if (Config.getBoolean("enable-contestants-videos")) {
                    mVideosTabButton.setVisibility(View.VISIBLE);
                } else {
                    mVideosTabButton.setVisibility(View.GONE);
                }
            }

            if (mSongsTabButton != null) {
                mSongsTabButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        selectNavItem(ContestantNavbarButton.SONGS);
                    }
                });

                TextView text = (TextView) mSongsTabButton.findViewById(R.id.songs_tab_text);
                text.setText(Config.getString("contestants__filter_songs"));

                if (Config.getBoolean("enable-contestants-songs")) {
                    mSongsTabButton.setVisibility(View.VISIBLE);
                } else {
                    mSongsTabButton.setVisibility(View.GONE);
                }
            }

            if (mInstagramTabButton != null) {
                mInstagramTabButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        selectNavItem(ContestantNavbarButton.INSTAGRAM);
                    }
                });
            }

            if (mTwitterTabButton != null) {
                mTwitterTabButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        selectNavItem(ContestantNavbarButton.TWITTER);
                    }
                });
            }

            if (mProfileTabButton != null) {
                mProfileTabButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        selectNavItem(ContestantNavbarButton.BIO);
                    }
                });

                TextView text = (TextView) mProfileTabButton.findViewById(R.id.profile_tab_text);
                if (text != null) {
                    text.setText(Config.getString("contestants__filter_profiles"));
                }

                if( Config.getBoolean("enable-contestants-profile")) {
                    mProfileTabButton.setVisibility(View.VISIBLE);
                } else {
                    mProfileTabButton.setVisibility(View.GONE);
                }
            }

            if (mVoteTabButton != null) {
                mVoteTabButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        selectNavItem(ContestantNavbarButton.VOTE);
                    }
                });
            }

            deselectTabs();
        }
    }

    private void selectDefaultTab() {
        // Songs wins when its button is visible; otherwise videos is chosen whenever its button
        // was found, whatever its visibility.
        if ( ( mSongsTabButton != null ) && ( mSongsTabButton.getVisibility() == View.VISIBLE ) ) {
            selectNavItem( ContestantNavbarButton.SONGS );
        } else if ( mVideosTabButton != null ) {
            selectNavItem( ContestantNavbarButton.VIDEOS );
        }
    }

    /**
     * Clears the selection on every tab button; the blacken_contestant_tabs_when_unselected
     * resource picks between an unselected background at full alpha and half alpha, and Twitter
     * keeps its black background when the contestant has Twitter disabled.
     */
    private void deselectTabs() {
        if ( mVoteTabButton != null ) {
            mVoteTabButton.setSelected(false);
            mVoteTabButton.setBackgroundResource(R.drawable.contestant_tab_item_inactive);
        }
        if ( mVideosTabButton != null ) {
            mVideosTabButton.setSelected( false );
	        if ( getResources().getBoolean( R.bool.blacken_contestant_tabs_when_unselected )) {
		        mVideosTabButton.setBackgroundResource(R.drawable.rounded_contestant_tab_rectangle_unselected);
		        mVideosTabButton.setAlpha( 1.0f );
	        } else {
		        mVideosTabButton.setAlpha( 0.5f );
	        }
        }
        if ( mSongsTabButton != null ) {
            mSongsTabButton.setSelected( false );
	        if ( getResources().getBoolean( R.bool.blacken_contestant_tabs_when_unselected )) {
		        mSongsTabButton.setBackgroundResource(R.drawable.rounded_contestant_tab_rectangle_unselected);
		        mSongsTabButton.setAlpha( 1.0f );
	        } else {
		        mSongsTabButton.setAlpha( 0.5f );
	        }
        }
        if ( mTwitterTabButton != null ) {
            mTwitterTabButton.setSelected( false );

            if ( ( mSelectedContestant != null ) && ( mSelectedContestant.data != null ) && ( mSelectedContestant.data.twitter_enabled ) ) {
                mTwitterTabButton.setBackgroundResource( R.drawable.contestant_tab_item_inactive );
            } else {
                mTwitterTabButton.setBackgroundColor(Color.BLACK);
            }
        }
        if ( mInstagramTabButton != null ) {
            mInstagramTabButton.setSelected( false );
	        if ( getResources().getBoolean( R.bool.blacken_contestant_tabs_when_unselected )) {
		        mInstagramTabButton.setBackgroundResource(R.drawable.rounded_contestant_tab_rectangle_unselected);
		        View v = mInstagramTabButton.findViewById(R.id.ic_tab_instagram);
		        if (v != null) {
			        v.setAlpha(0.4f);
		        }
	        } else {
		        mInstagramTabButton.setAlpha( 0.5f );
	        }
        }
        if ( mProfileTabButton != null ) {
            mProfileTabButton.setSelected( false );
	        if ( getResources().getBoolean( R.bool.blacken_contestant_tabs_when_unselected )) {
		        mProfileTabButton.setBackgroundResource(R.drawable.rounded_contestant_tab_rectangle_unselected);
		        mProfileTabButton.setAlpha( 1.0f );
	        } else {
		        mProfileTabButton.setAlpha( 0.5f );
	        }
        }
    }

	/**
	 * Each value maps to one child view in selectNavItem and one analytics name in
	 * readableTabName.
	 */
	public enum ContestantNavbarButton {
		VOTE,
        VIDEOS,
		INSTAGRAM,
		TWITTER,
		SONGS,
		BIO
	}

	/**
	 * Current tab, read by onResume analytics, updateTabs and refreshSpotifySongs; it defaults to
	 * VIDEOS until selectNavItem runs.
	 */
	private ContestantNavbarButton mCurrentTab = ContestantNavbarButton.VIDEOS;

	/**
	 * Lower-case tab name sent to analytics.
	 */
	private String readableTabName( ContestantNavbarButton button ) {
		String s = "";

		switch ( button ) {
			case VIDEOS:
				s = "videos";
				break;
			case VOTE:
				s = "vote";
				break;
			case INSTAGRAM:
				s = "instagram";
				break;
			case TWITTER:
				s = "twitter";
				break;
			case BIO:
				s = "bio";
				break;
			case SONGS:
				s = "songs";
				break;
		}

		return s;
	}

    /**
     * Sets mCurrentTab before building, creates the tab's child only when its field is null, and
     * restyles the buttons and restarts tab analytics on every call, so tapping the current tab
     * again keeps the existing child.
     */
    private void selectNavItem( ContestantNavbarButton button ) {

	    if ( mView != null ) {
		    View contestantContentFrame = mView.findViewById( R.id.contestant_content_frame );
		    if ( contestantContentFrame != null ) {

			    // Begun for every tab and committed even when nothing was added, as with the songs
			    // view or a child that already exists.
			    final FragmentTransaction ft = getChildFragmentManager().beginTransaction();

			    mCurrentTab = button;

			    switch ( button ) {
				    case INSTAGRAM:
					    if ( mInstagramFragment == null ) {
						    destroyAllFragments();
						    mInstagramFragment = new InstagramFragment();
                            mInstagramFragment.setContestantJson( mSelectedContestant );
						    ft.replace( R.id.contestant_content_frame, mInstagramFragment );
					    }

					    deselectTabs();

					    if ( mInstagramTabButton != null ) {
						    mInstagramTabButton.setSelected(true);
						    mInstagramTabButton.setAlpha( 1.0f );
						    View v = mInstagramTabButton.findViewById( R.id.ic_tab_instagram ) ;
						    if (v != null) {
							    v.setAlpha(1.0f);
						    }
						    mInstagramTabButton.setBackgroundResource(R.drawable.rounded_contestant_tab_rectangle);
					    }
					    break;

				    case TWITTER:
					    if ( mSocialFragment == null ) {
						    destroyAllFragments();
						    mSocialFragment = new SocialFragment( true, false );
						    mSocialFragment.setContestant( mSelectedContestant );
						    ft.replace( R.id.contestant_content_frame, mSocialFragment );
					    }

					    deselectTabs();

					    if ( mTwitterTabButton != null ) {
						    mTwitterTabButton.setSelected(true);
						    mTwitterTabButton.setBackgroundResource(R.drawable.contestant_tab_item_active);
					    }

					    break;

				    case VIDEOS:
                        // Only the videos tab releases the preview player, so a song preview stops
                        // before videos are shown.
                        cleanUpPlayer();
					    if ( mVideoFragment == null ) {
						    destroyAllFragments();
						    mVideoFragment = CategoryMaterialFragment.newInstance( true );
						    Bundle bundle = new Bundle();
						    // The flag is set as an argument as well as through newInstance( true
						    // ).
						    bundle.putBoolean( "EXTRA_CONTESTANT_MODE", true );
						    mVideoFragment.setArguments( bundle );
						    mVideoFragment.setContestant( mSelectedContestant );
						    ft.replace( R.id.contestant_content_frame, mVideoFragment );
					    }

					    deselectTabs();

					    if ( mVideosTabButton != null ) {
						    mVideosTabButton.setSelected( true );
						    mVideosTabButton.setAlpha( 1.0f );
						    View v = mVideosTabButton.findViewById( R.id.ic_tab_videos ) ;
						    if (v != null) {
							    v.setAlpha(1.0f);
						    }
						    mVideosTabButton.setBackgroundResource(R.drawable.rounded_contestant_tab_rectangle);
					    }

					    break;

				    case VOTE:
					    if ( mVoteFragment == null ) {
						    destroyAllFragments();
						    mVoteFragment = new VoteFragment();
						    ft.replace( R.id.contestant_content_frame, mVoteFragment );
					    }

					    deselectTabs();

					    if ( mVoteTabButton != null ) {
						    mVoteTabButton.setSelected(true);
						    mVoteTabButton.setBackgroundResource(R.drawable.contestant_tab_item_active);
					    }

					    // The vote child is refreshed on every visit, with the override contestant
					    // taken from the carousel index only when that index is in range, and its
					    // own carousel hidden.
					    if ( ( mVoteFragment != null ) && ( mContestants != null ) ) {
						    if ( ( mSelectedContestantIndex > -1 ) && ( mSelectedContestantIndex < mContestants.size() ) ) {
							    mVoteFragment.setOverrideContestant( mContestants.get( mSelectedContestantIndex ) );
						    }
						    mVoteFragment.updateView( VoteFragment.VoteRefresh.RefreshContestants );
						    mVoteFragment.setContestantCarouselVisible( false );
					    }
					    break;

				    case SONGS:
                        // Songs is a plain view rather than a fragment; it is inflated and added
                        // to the content frame directly, and destroyAllFragments removes it with
                        // removeAllViews.
                        if ( mSongsView == null ) {
	                        destroyAllFragments();

							LayoutInflater inflater = getActivity().getLayoutInflater();
                            if( Config.getBoolean( "enable-contestants-spotify" ) ) {
                                setupSpotifyTab(inflater);
                            } else {
                                setupSongsTab(inflater);
                            }
					    }

					    deselectTabs();

					    if ( mSongsTabButton != null ) {
						    mSongsTabButton.setSelected( true );
						    mSongsTabButton.setAlpha( 1.0f );
						    View v = mSongsTabButton.findViewById( R.id.ic_tab_songs ) ;
						    if (v != null) {
							    v.setAlpha(1.0f);
						    }
						    mSongsTabButton.setBackgroundResource(R.drawable.rounded_contestant_tab_rectangle);
					    }

					    break;

				    case BIO:
					    if ( mBioFragment == null ) {
						    destroyAllFragments();
						    mBioFragment = new BioFragment();
						    mBioFragment.updateContestantView( mSelectedContestant );
						    ft.replace( R.id.contestant_content_frame, mBioFragment );
					    }

					    deselectTabs();
					    if ( mProfileTabButton != null ) {
						    mProfileTabButton.setSelected( true );
						    mProfileTabButton.setAlpha( 1.0f );
						    View v = mProfileTabButton.findViewById( R.id.ic_tab_profile ) ;
						    if (v != null) {
							    v.setAlpha(1.0f);
						    }
						    mProfileTabButton.setBackgroundResource(R.drawable.rounded_contestant_tab_rectangle);
					    }
					    break;
			    }

			    // commitAllowingStateLoss avoids the IllegalStateException a normal commit throws
			    // after the state is saved; nothing is committed when the activity is gone or
			    // finishing.
			    if ( ( getActivity() != null ) && ( !getActivity().isFinishing() ) ) {
			    	ft.commitAllowingStateLoss();
		        }

			    String tab_name = readableTabName( button );
			    if (!tab_name.isEmpty()) {
				    if (mSelectedContestant != null) {
					    AppAnalytics.getInstance().endContestantsTabView();
					    AppAnalytics.getInstance().startContestantsTabView(mSelectedContestant.id, mSelectedContestant.name, tab_name);
				    }
			    }
		    }
	    }
    }

    /**
     * Builds the URL as the cms-domain value followed by the spotify-tracks-url format filled with
     * the user and playlist ids, so a format of "/%s/%s" with ids "u" and "p" appends "/u/p"; the
     * contestant is captured as final, so the response is applied with the ids from request time
     * even if the selection changes meanwhile.
     */
    private void refreshSpotifySongs() {
        if ( mCurrentTab == ContestantNavbarButton.SONGS && Config.getBoolean( "enable-contestants-spotify" ) && mSpotifyAdapter != null && mSelectedContestantIndex >= 0 ) {

            final ContestantJson contestant = mContestants.get( mSelectedContestantIndex );
            String url = Config.getString("cms-domain") + String.format( Config.getString( "spotify-tracks-url" ), contestant.data.spotify_user_id, contestant.data.spotify_playlist_id );

            SpotifyService service =
                    SpotifyServiceGenerator.createService( SpotifyService.class );

            Call<SpotifyTracksItem> feed = service.spotifyFeed( url );
            // Loading is shown before the request; onFailure clears it, and on success
            // updateSongItems receives the tracks.
            mSpotifyAdapter.displayLoading( true );
            feed.enqueue( new Callback<SpotifyTracksItem>() {
                @Override
                public void onResponse( Call<SpotifyTracksItem> call, Response<SpotifyTracksItem> response ) {
                    Log.debug(ContestantsFragment.class, "refreshFeedData RetroFit onResponse()");
                    if (!response.isSuccessful()) {
                        Log.debug(ContestantsFragment.class, "response unsuccessful");
                        // Unsuccessful HTTP responses take the same path as network failures,
                        // which log and clear the loading indicator.
                        onFailure(call, new Throwable("response unsuccessful, reason == " + response.errorBody()));
                        return;
                    }
                    SpotifyTracksItem tracks = response.body();
                    // The callback runs after the request completes, so the adapter is checked
                    // again before use.
                    if (mSpotifyAdapter != null) {
                        mSpotifyAdapter.updateSongItems( tracks, contestant.data.spotify_user_id, contestant.data.spotify_playlist_id );
                    }
                }

                @Override
                public void onFailure( Call<SpotifyTracksItem> call, Throwable t ) {
                    Log.debug(ContestantsFragment.class, "refreshFeedData RetroFit onFailure()");
                    Log.debug(ContestantsFragment.class, "onFailure message == " + t.getMessage() );
                    Log.debug(ContestantsFragment.class, "onFailure cause == " + t.getCause() );
                    if (mSpotifyAdapter != null) {
                        mSpotifyAdapter.displayLoading( false );
                    }
                }
            } );
        }
    }

    /**
     * Non-null only while the songs tab is built; destroyAllFragments nulls it.
     */
    private View mSongsView;

    private FrameLayout mContestantContentFrame;
    private RecyclerView mSongsGrid = null;
    private SongsAdapter mSongsAdapter = null;
    /**
     * Only one of the two adapters is created, chosen by the enable-contestants-spotify flag;
     * destroyAllFragments does not clear either.
     */
    private SpotifyAdapter mSpotifyAdapter = null;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Inflates the songs layout without attaching it, starts a track fetch when a contestant is
     * selected, wires a vertical list to the Spotify adapter, disables swipe refresh, and attaches
     * the view to the content frame last.
     */
    private void setupSpotifyTab( LayoutInflater inflater ) {
        mSongsView = inflater.inflate(R.layout.frag_songs_material, mContestantContentFrame, false );
        mSpotifyAdapter = new SpotifyAdapter(this);

        if ( mSelectedContestant != null ) {
            mSpotifyAdapter.emptyAllSongItems();

            refreshSpotifySongs();
        }

        mSongsGrid = (RecyclerView)mSongsView.findViewById( R.id.category_recycler_view );

        LinearLayoutManager layoutManager = new LinearLayoutManager( getActivity() );
        layoutManager.setOrientation( LinearLayoutManager.VERTICAL );
        mSongsGrid.setLayoutManager( layoutManager );
        mSongsGrid.setAdapter(mSpotifyAdapter);


        mSwipeRefreshLayout = (SwipeRefreshLayout) mSongsView.findViewById( R.id.swipe_to_refresh_category_view );
        mSwipeRefreshLayout.setEnabled( false );

        mContestantContentFrame.addView( mSongsView );
    }

    /**
     * Same layout as the Spotify tab but filled from the contestant's songs list;
     * mSelectedContestantIndex is valid whenever mSelectedContestant is non-null, since
     * setContestantByIndex sets both together.
     */
    private void setupSongsTab( LayoutInflater inflater ) {
        mSongsView = inflater.inflate( R.layout.frag_songs_material, mContestantContentFrame, false );
        mSongsAdapter = new SongsAdapter(this);

        if ( mSelectedContestant != null ) {
            mSongsAdapter.emptyAllSongItems();
            mSongsAdapter.updateSongItems( mContestants.get( mSelectedContestantIndex ).songs );
        }
        mSongsGrid = (RecyclerView)mSongsView.findViewById( R.id.category_recycler_view );
        LinearLayoutManager layoutManager = new LinearLayoutManager( getActivity() );
        layoutManager.setOrientation( LinearLayoutManager.VERTICAL );
        mSongsGrid.setLayoutManager( layoutManager );
        mSongsGrid.setAdapter( mSongsAdapter );

        mSwipeRefreshLayout = (SwipeRefreshLayout) mSongsView.findViewById( R.id.swipe_to_refresh_category_view );
        mSwipeRefreshLayout.setEnabled( false );

        mContestantContentFrame.addView( mSongsView );
    }

    private SocialFragment mSocialFragment;
    private InstagramFragment mInstagramFragment;
    private BioFragment mBioFragment;
    private VoteFragment mVoteFragment;
    private CategoryMaterialFragment mVideoFragment;
    /**
     * Drops the references to every child; the caller's ft.replace then swaps the fragment in the
     * container, and removeAllViews clears a songs view that was added directly.
     */
    private void destroyAllFragments() {
        mSocialFragment = null;
        mInstagramFragment = null;
        mBioFragment = null;
	    mVoteFragment = null;
	    mVideoFragment = null;
        if (mContestantContentFrame != null) {
            mContestantContentFrame.removeAllViews();
        }
        mSongsView = null;
    }

	/**
	 * Forwards sign-out only while the Twitter child exists.
	 */
	public void onTwitterSignOut() {
		if ( mSocialFragment != null ) {
			mSocialFragment.onSignOut();
		}
	}

    /**
     * The array argument is ignored; doUpdateContestants reads the list again from
     * ContestantsController.
     */
    @Override
    public void handleContestantsUpdated( ContestantJson[] contestants) {
        updateContestantsOnUiThread();
    }

    /**
     * Posts the rebuild to the UI thread because controller callbacks may arrive on another
     * thread; nothing happens once the fragment is detached.
     */
    private void updateContestantsOnUiThread() {
	    Activity activity = getActivity();
	    if (activity != null) {
		    activity.runOnUiThread( new Runnable() {
			    @Override
			    public void run() {
				    doUpdateContestants();
			    }
		    } );
	    }
    }

	/**
	 * Acts only when there is no internet: shows the activity's no-network dialog and swaps the
	 * loading view for the no-content view; other failures are ignored.
	 */
	@Override
	public void handleContestantsUpdateFailed() {
		if ( !Utils.hasInternet() ) {
			MainActivityBase.sInstance.showNoNetworkConnectionDialog();

            if ( ( mNoContentView != null ) && ( mLoadingView != null ) ) {
                mNoContentView.setVisibility( View.VISIBLE );
                mLoadingView.setVisibility( View.GONE );
            }
		}
	}

    /**
     * Rebuilds and sorts the list, pushes it to the pager, hides the loading views, then keeps the
     * selection if it is still in range or falls back to index 0, so a selected index 5 with a new
     * list of 3 selects the first contestant.
     */
    private void doUpdateContestants() {
        Log.debug( getClass(), "#$# about to get contestants ... " );
        ContestantJson contestants[] = ContestantsController.getInstance().getContestants();

	    // if we have specified to use vote ids, then we need to add the ids dynamically
	    if ( Config.getBoolean("contestants-sourced-from-vote-engine") ) {

            // own list, so we can sort it ourselves.
            mContestants = VotingController.getInstance().generateCompleteContestantList(contestants);
            sortContestants();

	    } else {
            // use the given list
            if ( contestants != null ) {
                // A fixed-size view backed by the array; sorting in place works on it, and the
                // winners and favourites pass replaces it with a new ArrayList.
                mContestants = Arrays.asList( contestants );
                sortContestants();
            }

        }


        if ( mPagerAdapter != null ) {

	        mPagerAdapter.updateContestants( mContestants );
	        mPagerAdapter.notifyDataSetChanged();

            if ( ( mLoadingView != null ) && ( mNoContentView != null ) ) {
                mLoadingView.setVisibility( View.GONE );
                mNoContentView.setVisibility( View.GONE );
            }
        }

        if ( ( mContestants != null ) && ( !mContestants.isEmpty() ) ) {

            // check to see if we are already on a contestant that we want to preserver and not reinvalidate to the first contestants (which can be done in setContestantByIndex)
            if ( ( mSelectedContestantIndex > -1 ) && ( mSelectedContestantIndex < mContestants.size() ) ) {
                // With an unchanged index setContestantByIndex skips its full update unless
                // mInvalidateIndex is set, so here only the labels and analytics refresh.
                updateContestant( mSelectedContestantIndex );
                setContestantView( mSelectedContestantIndex );
            } else {
                // we cannot preserver, so invalidate to the first one
                setContestantView( 0 );
            }
        }
    }

	/**
	 * Hides the loading view even before any contestants arrive, and rebuilds the list when
	 * contestants come from the vote engine.
	 */
	@Override
	public void handleInitCompleted() {
		if ( mVoteFragment != null ) {
			mVoteFragment.updateView(VoteFragment.VoteRefresh.RefreshContestants);
		}

        if ( ( mLoadingView != null ) ) {
            mLoadingView.setVisibility( View.GONE );
        }

		if (Config.getBoolean( "contestants-sourced-from-vote-engine" ) ) {
			updateContestantsOnUiThread();
		}

	}

	@Override
	public void handleInitFailed( int error ) {
		if ( mVoteFragment != null ) {
			mVoteFragment.updateView( VoteFragment.VoteRefresh.DontRefreshContestants );
		}
	}

	/**
	 * Still builds the list from the vote engine, so the carousel fills even when registration has
	 * not happened.
	 */
	@Override
	public void handleInitNotRegisterd() {
		if ( Config.getBoolean( "contestants-sourced-from-vote-engine" ) ) {
			updateContestantsOnUiThread();
		}
	}

	@Override
	public void handleInitLimitReached() {
		// not required for this app
	}

	/**
	 * Like most voting callbacks, this only reaches the vote child while it exists; events about
	 * votes, login, ads and devices pass DontRefreshContestants, while init completion and
	 * broadcasts about voting open or visible state or contestants pass RefreshContestants.
	 */
	@Override
	public void handleVotesLeftChanged( int votes_left ) {
		if ( mVoteFragment != null ) {
			mVoteFragment.updateView( VoteFragment.VoteRefresh.DontRefreshContestants );
		}
	}

    @Override
    public void handleLockedVotesChanged( int locked_votes ) {
        if ( mVoteFragment != null ) {
            mVoteFragment.updateView( VoteFragment.VoteRefresh.DontRefreshContestants );
        }
    }

	@Override
	public void handleBroadcastLiveMsgChanged( String msg ) {
		// not required for this app
	}

	@Override
	public void handleBroadcastVotingOpenStateChanged( boolean voting_open ) {
		if ( mVoteFragment != null ) {
			mVoteFragment.updateView( VoteFragment.VoteRefresh.RefreshContestants );
		}
	}

	@Override
	public void handleBroadcastVotingVisibleStateChanged( boolean voting_visible ) {
        if ( mVoteFragment != null ) {
            mVoteFragment.updateView( VoteFragment.VoteRefresh.RefreshContestants );
        }
	}

	@Override
	public void handleBroadcastVotesAvailableChanged() {
        if ( mVoteFragment != null ) {
            mVoteFragment.updateView( VoteFragment.VoteRefresh.DontRefreshContestants );
        }
	}

	@Override
	public void handleBroadcastContestantsUpdated() {
        if ( mVoteFragment != null ) {
            mVoteFragment.updateView( VoteFragment.VoteRefresh.RefreshContestants );
        }
	}

	@Override
	public void handleBroadcastDevicesPerIdUpdated() {
		if ( mVoteFragment != null ) {
			mVoteFragment.updateView(VoteFragment.VoteRefresh.DontRefreshContestants);
		}
	}

    @Override
    public void handleBroadcastAdsEnabledChanged(boolean ads_enabled) {
        if ( mVoteFragment != null ) {
            mVoteFragment.updateView( VoteFragment.VoteRefresh.DontRefreshContestants );
        }
    }

    @Override
	public void handleVoteCompleted( String contestant_name, String iab_order_id ) {
		if ( mVoteFragment != null ) {
			mVoteFragment.updateView(VoteFragment.VoteRefresh.DontRefreshContestants);
		}
	}

	@Override
	public void handleVoteFailedWithMessage( String message, int error_code, int contestant_id, String contestant_name, String iab_order_id ) {
		if ( mVoteFragment != null ) {
			mVoteFragment.updateView(VoteFragment.VoteRefresh.DontRefreshContestants);
		}
	}

	@Override
	public void handleVoteTimedOut( int seconds_since_started ) {
		// not required for this app
	}

	@Override
	public void handleRegisteringInProgress() {
		// not required for this app
	}

	@Override
	public void handleRegistrationLoginOK() {
        if ( mVoteFragment != null ) {
            mVoteFragment.updateView( VoteFragment.VoteRefresh.DontRefreshContestants );
        }
	}

	@Override
	public void handleRegistrationLoginFailed( String message ) {
        if ( mVoteFragment != null ) {
            mVoteFragment.updateView( VoteFragment.VoteRefresh.DontRefreshContestants );
        }
	}

	@Override
	public void handleReportCompleted() {
		// not required for this app
	}

	@Override
	public void handleReportFailed( String message, int error_code ) {
		// not required for this app
	}

    /**
     * Spotify login, logout and playlist lookup results all refetch tracks, which does nothing
     * unless the Spotify songs tab is showing.
     */
    @Override
    public void handleLoginSuccess() {
        // update state of Spotify button
        refreshSpotifySongs();
    }

    @Override
    public void handleLoggedOut() {
        // update state of Spotify button
        refreshSpotifySongs();
    }

    @Override
    public void handlePlaylistLookupCompleted( boolean playlist_found ) {
        refreshSpotifySongs();
    }

    @Override
    public void handlePlaylistLookupFailed() {
        refreshSpotifySongs();
    }

    @Override
    public void handlePlaylistCreateCompleted() {
        // do nothing, currently
    }

    @Override
    public void handlePlaylistCreateFailed() {
        // do nothing, currently
    }

    @Override
    public void handleFollowArtistPlaylistCompleted() {
        // Rebinds only position 0 of the Spotify adapter.
        if ( mSpotifyAdapter != null ) {
            mSpotifyAdapter.notifyItemChanged(0);
        }
    }

    @Override
    public void handleFollowArtistPlaylistFailed() {
        // Uses the application context, so the toast does not depend on this fragment being
        // attached.
        Toast.makeText( AppContextProvider.getContext(), Config.getString("spotify__follow_artist_failed"), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void handleAddTrackCompleted() {
        // do nothing, currently
    }

    @Override
    public void handleAddTrackFailed() {
        // do nothing, currently
    }

    @Override
    public void handleRemoveTrackCompleted() {
        // do nothing, currently
    }

    @Override
    public void handleRemoveTrackFailed() {
        // do nothing, currently
    }

    /**
     * Orders contestants by name with String.compareTo, which is case-sensitive and throws
     * NullPointerException on a null name.
     */
    private class ContestantComparator implements Comparator<ContestantJson> {
        @Override
        public int compare( ContestantJson left, ContestantJson right ) {
            return left.name.compareTo(right.name);
        }
    }

	/**
	 * Needs an activity for its preferences; an order-field sort and a winners and favourites
	 * regrouping each run only when their Config flag is set, in that order.
	 */
	private void sortContestants() {
		if (getActivity() != null) {
			if (mContestants != null) {

				// sort by the order field if configured
				if ( Config.getBoolean( "contestants-sort-by-order-field" ) ) {
					// Ascending by the order field; Collections.sort is stable, so contestants
					// with equal order keep their previous relative order, and orders 3, 1, 2
					// become 1, 2, 3.
					Collections.sort( mContestants, new Comparator<ContestantJson>() {
						@Override
						public int compare( ContestantJson lhs, ContestantJson rhs ) {
							if (lhs.order.intValue() < rhs.order.intValue()) {
								return -1;
							} else if (lhs.order.intValue() == rhs.order.intValue()) {
								return 0;
							} else {
								return 1;
							}
						}
					} );
				} 

                // Pull out any winners and favourites and move them to the front of the contestantList in their correct order for the vote carousel
                if ( Config.getBoolean( "contestants-sort-winner-and-favourites" ) ) {
                    List<ContestantJson> favs = new ArrayList<ContestantJson>();
                    List<ContestantJson> nonFavs = new ArrayList<ContestantJson>();
                    List<ContestantJson> winners = new ArrayList<ContestantJson>();
                    for (int i = 0; i < mContestants.size(); i++) {
                        int id = mContestants.get(i).id;
                        // Contestants with an id of zero or less are left out of all three groups
                        // and so drop from the list; each group keeps the order from the previous
                        // pass, so C(3), B(2, favourite), A(1, winner), D(0) becomes A, B, C.
                        if (id > 0) {

                        	// check to see if we have a winner.
                        	if ( mContestants.get( i ).data.winner ) {
                        		winners.add( mContestants.get( i ) );
	                        } else {
		                        // Favourite flags are read from the activity's private preferences
		                        // under CONTESTANTS_PREFS plus the id.
		                        SharedPreferences contestantPrefs = getActivity().getPreferences(Context.MODE_PRIVATE);
		                        boolean fav = contestantPrefs.getBoolean( ContestantsFragment.CONTESTANTS_PREFS + id, false );
		                        if ( fav ) {
			                        favs.add( mContestants.get( i ) );
		                        } else {
			                        nonFavs.add( mContestants.get( i ) );
		                        }
	                        }
                        }
                    }
	                // A new ArrayList replaces the list, so the result can grow even when the
	                // input was an Arrays.asList view.
	                mContestants = new ArrayList<ContestantJson>(mContestants.size());

                    mContestants.addAll( winners );
                    mContestants.addAll( favs );
                    mContestants.addAll( nonFavs );
                }
			}
		}
	}

	@Override
	public void onClickContestant( int pos ) {
		// Only animates the pager; onPageSelected then performs the selection.
		mContestantCarousel.setCurrentItem( pos, true );
	}

    @Override
    public void changeContestantOrder(int order) {
        // this is not needed in this app
    }

    @Override
    public void onClickFavourite( int id, boolean keepFocus ) {
        // Favouriting can move contestants, so the flag forces setContestantByIndex to redo its
        // update even if the index is unchanged.
        mInvalidateIndex = true;

        doUpdateContestants();

        // After the rebuild the contestant may sit at a new position: id 7 moving from index 4 to
        // 1 scrolls the carousel to 1.
        if (keepFocus) {
            for (int i = 0; i < mContestants.size(); i++) {
                if (mContestants.get(i).id == id) {
                    mContestantCarousel.setCurrentItem(i, true);
                    break;
                }
            }
        }
    }

    @Override
    public int getSelectedContestantIndex() {
        // The pager adapter's view of the selection; -1 until a contestant is selected.
        return mSelectedContestantIndex;
    }

    @Override
    public void onItemITunesClick( ContestantJson.ContestantSong songItem ) {
        if ( getActivity() != null ) {

            // Only non-empty http or https links are opened with ACTION_VIEW; any other value is
            // ignored.
            if ( ( songItem.song_itunes_url != null ) && ( !songItem.song_itunes_url.isEmpty() ) ) {

                if ( songItem.song_itunes_url.startsWith( "http://" ) || songItem.song_itunes_url.startsWith( "https://" ) ) {
                    getActivity().startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( songItem.song_itunes_url ) ) );
                }
            }
        }
    }


    // playback of song previews
    private String mCurrentSong;
    /**
     * URL of the preview that is playing or being prepared, reported by getPlayingUrl; null while
     * paused or reset. mCurrentSong holds the chosen preview, mPlayerPaused is true whenever
     * nothing is playing, and mPlayer is created lazily by setupPlayer and nulled by cleanUpPlayer
     * and onStop.
     */
    private String mCurrentPlayingSong;
    private MediaPlayer mPlayer;
    private boolean mPlayerPaused = true;

    @Override
    public String getPlayingUrl() {
        return mCurrentPlayingSong;
    }

    @Override
    public MediaPlayer getPlayer() {
        return mPlayer;
    }

    @Override
    public void onPlayerError( MediaPlayer mediaPlayer, int whatError, int extra ) {
        // Logs the error codes, reports them as a handled exception and resets the player, so the
        // next click builds a new one.
        Log.debug( getClass(), "#$# onError() : " + whatError + " " + extra );

        String message = "MediaPlayer onError: what:" + whatError + " extra:" + extra;
        Exception ex = new Exception( message );

        // log a handled exception
        AppAnalytics.getInstance().onHandledException( ex );

        // reset the player on error
        cleanUpPlayer();
    }

    @Override
    public void onPlayerCompletion() {
        // After completion isPlaying is false and the paused flag is true, so the next click on
        // the same song calls start, which plays again from the beginning.
        mPlayerPaused = true;
    }

    /**
     * Returns true when the song ends up paused or stopped. The first click stores the URL and
     * prepares asynchronously, so onPrepared starts playback and false is returned. A click on the
     * same song pauses it if playing, resumes it if paused, and resets the player if it is still
     * preparing. A click on a different song resets visible rows and prepares the new one.
     */
    @Override
    public boolean onItemPlayPauseClick( ContestantJson.ContestantSong songItem ) {
        Log.debug( getClass(), "#$# play/pause click" );

        // Created first because cleanUpPlayer or onStop may have nulled the player since the last
        // click.
        setupPlayer();

        if ( mCurrentSong == null ) {
            Log.debug( getClass(), "#$# mCurrentSong was null, so setting it" );

            mCurrentSong = songItem.preview_url;
            mPlayerPaused = false;

        } else {

            // With an empty stored URL every branch is skipped and preparePlayer fails on the
            // empty URL, resets, and true is returned.
            if ( !mCurrentSong.isEmpty() ) {

                Log.debug( getClass(), "#$# mCurrentSong not empty" );

                // check to see if we are playing the current selected song, in which case check to pause or resume it
                if ( mCurrentSong.equalsIgnoreCase( songItem.preview_url ) ) {
                    Log.debug( getClass(), "#$# play/pause" );

                    try {

                        if ( mPlayer.isPlaying() ) {
                            Log.debug( getClass(), "#$# isPlaying()" );

                            mCurrentPlayingSong = null;

                            mPlayer.pause();
                            mPlayerPaused = true;
                            return true;

                        } else if ( mPlayerPaused ) {
                            Log.debug( getClass(), "#$# player is paused" );

                            mCurrentPlayingSong = mCurrentSong;

                            mPlayer.start();
                            mPlayerPaused = false;

                        } else if ( mCurrentPlayingSong != null ) {
                            Log.debug( getClass(), "#$# player reset as clicked play/pause quickly" );
                            // Neither playing nor paused while a song is set means prepareAsync
                            // has not finished, so a second tap cancels by resetting the player.
                            cleanUpPlayer();
                            return true;
                        }
                    } catch ( IllegalStateException ex ) {
                        Log.debug( getClass(), "#$# Tried isPlaying() or pause() or start() when bad time. " + ex.getMessage() );
                        cleanUpPlayer();
                    }
                    return mPlayerPaused;
                } else {

                    // items not the same, so restart the game
                    Log.debug(getClass(), "#$# mCurrentSong not same as clicked songItem");

                    // UI stuff
                    pauseSongItems();
                    mSongsAdapter.notifyDataSetChanged();

                    // data stuff
                    mCurrentSong = songItem.preview_url;
                    mPlayerPaused = false;
                }
            }
        }

        if ( preparePlayer() ) {
            mCurrentPlayingSong = mCurrentSong;
        }

        Log.debug( getClass(), "#$# onItemPlayPauseClick() returning : " + mPlayerPaused );

        return mPlayerPaused;
    }

    /**
     * Returns true once prepareAsync has been started; playback begins later in the onPrepared
     * listener. Each failure reports a handled exception, resets through cleanUpPlayer and returns
     * false; the "not parseable" branch runs when no activity or application context is available.
     */
    private boolean preparePlayer() {

        Log.debug( getClass(), "#$# preparePlayer()" );

        if ( ( mCurrentSong != null ) && ( !mCurrentSong.isEmpty() ) ) {

            Uri myUri = Uri.parse( mCurrentSong );
            if ( ( getActivity() != null ) && ( getActivity().getApplicationContext() != null ) ) {

                try {
                    // reset returns the player to the idle state, where setDataSource is legal
                    // even after a previous song.
                    mPlayer.reset();
	                mPlayer.setDataSource( getActivity(), myUri );
                } catch ( Exception ex ) {
	                Log.debug( getClass(), "#$# error setting dataSource. message : " + ex.getMessage() + " , uri == " + myUri.toString() );
                    AppAnalytics.getInstance().onHandledException( ex );
                    cleanUpPlayer();
                    return false;
                }


                try {
                    mPlayer.prepareAsync();
                } catch ( IllegalStateException ex ) {
                    Log.debug( getClass(), "#$# tried prepareAsync in bad state" + ex.getMessage() );
                    cleanUpPlayer();
                    return false;
                }

                return true;

            } else {

                Exception ex = new Exception( "URL for song item is not parseable" );
                Log.debug( getClass(), "#$# error : " + ex.getMessage() );
                AppAnalytics.getInstance().onHandledException( ex );
                cleanUpPlayer();
            }

        } else {

            Exception ex = new Exception( "URL for song item is null or empty" );
            Log.debug( getClass(), "#$# error : " + ex.getMessage() );
            AppAnalytics.getInstance().onHandledException( ex );
            cleanUpPlayer();
        }

        return false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // stop throws IllegalStateException if the player was never prepared, so that is ignored
        // and release still runs; clearing the state makes the next click build a new player
        // through setupPlayer.
        if ( mPlayer != null ) {
            try {
                mPlayer.stop();
            } catch ( IllegalStateException ex ) {
            }
            mPlayer.release();

            mCurrentSong = null;
            mCurrentPlayingSong = null;
            mPlayerPaused = true;
            mPlayer = null;
        }
    }

    private void setupPlayer() {

        // Created once per player lifetime, on the music stream; the prepared callback starts
        // playback and records the playing song, reading the mPlayer field rather than its
        // argument.
        if ( mPlayer == null ) {

            mPlayer = new MediaPlayer();
            mPlayer.setAudioStreamType( AudioManager.STREAM_MUSIC );
            mPlayer.setOnPreparedListener( new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared( MediaPlayer mediaPlayer ) {
                    Log.debug( getClass(), "#$# onPrepared()" );

                    mPlayer.start();
                    mCurrentPlayingSong = mCurrentSong;
                    mPlayerPaused = false;
                }
            } );
        }
    }

    /**
     * Song state is cleared before release, and mPlayer ends up null whether or not release
     * throws.
     */
    private void cleanUpPlayer() {
        Log.debug(getClass(), "#$# cleanUpPlayer()");

        mCurrentPlayingSong = null;
        mCurrentSong = null;
        mPlayerPaused = true;

        if ( mPlayer != null ) {
            try {
                mPlayer.release();

            } catch ( IllegalStateException ex ) {

                mPlayer = null;
            }

            mPlayer = null;
        }
    }

    private void pauseSongItems() {
        // Only rows currently attached to the list are reset; in the Spotify branch rows whose
        // holder is not a SpotifyTrackHolder are skipped through the caught ClassCastException.
        if ( mSongsGrid != null ) {
            for ( int i = 0; i < mSongsGrid.getChildCount(); i++ ) {
                View child = mSongsGrid.getChildAt(i);
                if ( child != null ) {

                    if( Config.getBoolean("enable-contestants-spotify") ) {
                     try {
                            ( (SpotifyTrackHolder)mSongsGrid.getChildViewHolder( child ) ).resetPlayPauseButton();
                        } catch (ClassCastException ex) {
                        }
                    } else {
                         ( (SongCardHolder)mSongsGrid.getChildViewHolder( child ) ).resetPlayPauseButton();
                    }
                }
            }
        }
    }


    /**
     * Spotify stuff
     */
    @Override
    public boolean onItemPlayPauseClick(SpotifyTracksItem.Track songItem) {
        // Same play, pause, resume and cancel logic as the song version above, applied to Spotify
        // track previews and the Spotify adapter; true means the track ends up paused or stopped.
        Log.debug( getClass(), "#$# play/pause click" );

        setupPlayer();

        if ( mCurrentSong == null ) {
            Log.debug( getClass(), "#$# mCurrentSong was null, so setting it" );

            mCurrentSong = songItem.preview_url;
            mPlayerPaused = false;

        } else {

            if ( !mCurrentSong.isEmpty() ) {
                Log.debug( getClass(), "#$# mCurrentSong not empty" );

                // check to see if we are playing the current selected song, in which case check to pause or resume it
                if ( mCurrentSong.equalsIgnoreCase( songItem.preview_url ) ) {
                    Log.debug(getClass(), "#$# play/pause");

                    try {
                        if ( mPlayer.isPlaying() ) {
                            Log.debug( getClass(), "#$# isPlaying()" );

                            mCurrentPlayingSong = null;

                            mPlayer.pause();
                            mPlayerPaused = true;
                            return true;

                        } else if ( mPlayerPaused ) {
                            Log.debug( getClass(), "#$# player is paused" );

                            mCurrentPlayingSong = mCurrentSong;

                            mPlayer.start();
                            mPlayerPaused = false;

                        } else if ( mCurrentPlayingSong != null ) {
                            Log.debug( getClass(), "#$# player reset as clicked play/pause quickly" );
                            cleanUpPlayer();
                            return true;
                        }
                    } catch ( IllegalStateException ex ) {
                        Log.debug( getClass(), "#$# Tried isPlaying() or pause() or start() when bad time. " + ex.getMessage() );
                        // A player in a state where isPlaying, pause or start is illegal is reset,
                        // and the paused flag it leaves is returned.
                        cleanUpPlayer();
                    }
                    return mPlayerPaused;
                } else {

                    // items not the same, so restart the game
                    Log.debug(getClass(), "#$# mCurrentSong not same as clicked songItem");

                    // UI stuff
                    pauseSongItems();
                    // Rebinds the Spotify rows after the visible buttons were reset, before the
                    // new preview URL is stored.
                    mSpotifyAdapter.notifyDataSetChanged();

                    // data stuff
                    mCurrentSong = songItem.preview_url;
                    mPlayerPaused = false;
                }
            }
        }

        // mCurrentPlayingSong is set as soon as preparation starts, so getPlayingUrl already
        // reports the new track while it loads.
        if ( preparePlayer() ) {
            mCurrentPlayingSong = mCurrentSong;
        }

        Log.debug( getClass(), "#$# onItemPlayPauseClick() returning : " + mPlayerPaused );

        return mPlayerPaused;
    }
}
