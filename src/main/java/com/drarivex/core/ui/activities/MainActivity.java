/*
 * Runs the app's main screen: a row of tabs and a side drawer that swap a single content fragment,
 * an app bar whose header grows and shrinks with animated logo and sponsor images, and popups
 * driven by remote config values. onCreate wires the views, registers for push messages, restores
 * or picks the first tab, and requests the remote config; a local broadcast then calls
 * configLoaded, which either shows an upgrade or hello popup or starts the voting service.
 * Sign-in, voting and news-item callbacks come from singleton controllers and may arrive off the
 * main thread, so most of them hop to the UI thread before touching views. Deep-link intents are
 * held in mPendingIntent and handled only once a user id exists; they are retried on resume and
 * after an access token arrives. At most one tab fragment field is non-null at a time, and
 * selectNavItem relies on this to decide whether a fragment replace is needed.
 */
package com.drarivex.core.ui.activities;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.RectF;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gemius.sdk.MobilePlugin;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.vending.licensing.LicenseCallback;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.StrictPolicy;
import com.drarivex.contentbase.engine.SpotifyController;
import com.drarivex.contentbase.engine.categories.Categories;
import com.drarivex.contentbase.engine.requests.SendGcmRegistration;
import com.drarivex.contentbase.engine.types.GcmRegisterJson;
import com.drarivex.contentbase.engine.types.NewsItem;
import com.drarivex.contentbase.ui.activities.ArticleNewsItemActivity;
import com.drarivex.contentbase.ui.activities.GalleryNewsItemGridActivity;
import com.drarivex.contentbase.ui.activities.VideoDetailNewsItemActivity;
import com.drarivex.contentbase.ui.activities.VideoNewsItemActivity;
import com.drarivex.contentbase.ui.activities.WebviewNewsItemActivity;
import com.drarivex.contentbase.ui.adapters.NavigationListAdapter;
import com.drarivex.contentbase.ui.fragments.ContestantsFragment;
import com.drarivex.contentbase.ui.fragments.HighlightsFragment;
import com.drarivex.contentbase.ui.fragments.SocialFragmentAdv;
import com.drarivex.contentbase.ui.fragments.VoteFragment;
import com.drarivex.contentbase.ui.material.CategoryMaterialFragment;
import com.drarivex.contentbase.ui.material.LatestMaterialFragment;
import com.drarivex.contentbase.ui.utils.CustomVoteAlertIab;
import com.drarivex.contentbase.ui.utils.CustomVoteAlertIabError;
import com.drarivex.core.R;
import com.drarivex.core.ui.AppLinkHandler;
import com.drarivex.core.ui.NewsItemDetailHandler;
import com.drarivex.game.shared.alerts.AlertsPopup;
import com.drarivex.game.shared.engine.utils.DJ;
import com.drarivex.game.shared.playalong.PlayalongGameController;
import com.drarivex.game.shared.playalong.adsync.Html5Activity;
import com.drarivex.game.ui.activities.GameActivity;
import com.drarivex.game.ui.fragments.GameFragment;
import com.drarivex.game.xfactor.engine.utils.DJXF;
import com.drarivex.inappvoting.engine.CommonVotingListener;
import com.drarivex.inappvoting.engine.VotingController;
import com.drarivex.inappvoting.engine.iab.IabController;
import com.drarivex.inappvoting.ui.activities.VoteSupportActivity;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.AppRater;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.OAuthController;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.engine.oAuth.DrarivexOAuth;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.ServerRequest;
import com.drarivex.shared.engine.requests.ServerRequestTask;
import com.drarivex.shared.engine.social.facebook.FacebookHelper;
import com.drarivex.shared.ui.activities.MainActivityBase;
import com.drarivex.shared.ui.activities.MainActivityListener;
import com.drarivex.shared.ui.activities.WebviewActivity;
import com.drarivex.shared.ui.fragments.BasicDialogFragment;
import com.drarivex.shared.ui.fragments.ErrorMessageDialogFragment;
import com.drarivex.shared.ui.utils.AppUtils;
import com.drarivex.shared.ui.utils.CustomVoteAlert;
import com.drarivex.shared.ui.utils.RemoteImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.json.JSONObject;


/**
 * Implements many listener interfaces so one object can receive sign-in, voting, purchase, dialog
 * and news-request callbacks. onCreate registers it with OAuthController, and with
 * VotingController when in-app voting is enabled, and onDestroy removes it from both under the
 * same checks.
 */
public class MainActivity extends MainActivityBase
        implements FacebookHelper.RequestTaskListener,
        MainActivityListener,
        OAuthController.OAuthControllerListener,
        LatestMaterialFragment.OnFragmentInteractionListener,
        CategoryMaterialFragment.OnFragmentInteractionListener,
        CommonVotingListener,
        ServerRequest.ServerRequestListener<NewsItem>,
        ServerRequestTask.ServerRequestTaskListener<NewsItem>,
        AppLinkHandler.AppLinkUpdateCompleted,
        BasicDialogFragment.BasicDialogListener,
        ErrorMessageDialogFragment.ErrorMessageDialogFragmentListener,
        IabController.VotePurchaseProgressListener {


    /**
     * Keeps track of active Activities
     */
    public static boolean isRunning = false;


    /**
     * Request code handed to the Play services error dialog in checkPlayServices when the missing
     * or outdated services can be fixed by the user.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Application context that RegisterTask reads on its worker thread; onCreate assigns it just
     * before registerInBackground, so it must be set before any task starts.
     */
    private Context mContext;


    /**
     * Alerts button found inside the toolbar; stays null when the toolbar or the view is missing,
     * and showAlertsButton checks for that.
     */
    private ImageView mAlertsButton = null;

    private static final String BUZZER_STATE = "buzzer";

    /**
     * One-entry attribute list resolved against the theme in calculateActionBarSize, where index 0
     * refers to this actionBarSize entry.
     */
    private static final int[] RES_IDS_ACTION_BAR_SIZE = {
            R.attr.actionBarSize
    };


    /**
     * The ordinal of the current tab is saved in onSaveInstanceState and turned back into a
     * constant through values() in onCreate, so reordering or inserting constants changes which
     * tab a restored activity shows. LIST_ITEM stands for a drawer row, and selectNavItem never
     * stores it as the current tab.
     */
    public enum NavBarButton {
        PLAY,
        SOCIAL,
        LATEST,
        VOTE,
        CONTESTANTS,
        LIST_ITEM
    }

    /**
     * Listens for "Config-Event" local broadcasts; registered at the end of onCreate and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver mConfigEventsReceiver;

    /**
     * UI fields
     */
    private ImageView mRegularLogo;
    /**
     * The large logo and sponsor images move and scale while the header expands; the two *End
     * views are layout placeholders whose bounds give the target rectangles. The regular images
     * take their place in the collapsed toolbar.
     */
    private ImageView mLargeLogo;
    private View mLargeLogoEnd;
    private ImageView mRegularSponsor;
    private ImageView mLargeSponsor;
    private View mLargeSponsorEnd;

    /**
     * Header whose layout height is animated between the expanded and collapsed heights; null
     * disables the animation.
     */
    private View mAppBarHeader = null;
    /**
     * Expanded height comes from a dimension resource; the collapsed height comes from the theme's
     * action bar size, so collapsing returns the header to toolbar height.
     */
    private int mExpandedAppBarHeightInPixels;
    private int mCollapsedAppBarHeightInPixels;
    /**
     * Animator set currently running, kept so the next expand or collapse can cancel it before
     * starting; without that two sets would write the same view properties at once.
     */
    private AnimatorSet mSet;
    /**
     * These rectangles are filled lazily, each the first time animateToolbarExpanded finds it
     * empty, and then reused. getLeft/getTop ignore translation and scale, so they keep the
     * untransformed layout bounds even if captured mid-animation.
     */
    private final RectF mRectLogoStart = new RectF();
    private final RectF mRectLogoEnd = new RectF();
    private final RectF mRectSponsorStart = new RectF();
    private final RectF mRectSponsorEnd = new RectF();

    /**
     * Both MainActivityListener entry points share animateToolbarExpanded, which does nothing when
     * the header is missing, the expandable flag is off or the device is a small phone.
     */
    @Override
    public void expandToolbar() { animateToolbarExpanded(true); }
    @Override
    public void collapseToolbar() { animateToolbarExpanded(false); }

    /**
     * Drawer views; selectNavItem closes mDrawer after every selection and setHomeAsBackButton
     * locks or unlocks it.
     */
    private DrawerLayout mDrawerLayout;
    private RelativeLayout mDrawer;
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Holds the drawer rows. Entries are rebuilt on drawer open, on start and after each sign-in
     * or sign-out change, and selectNavItem reads a row by its list position.
     */
    private NavigationListAdapter mNavigationListAdapter;

    /**
     * Tab containers looked up in addTabs; any may be null when the layout lacks it, and selectTab
     * then skips it.
     */
    private RelativeLayout mLatestTabButton;
    private RelativeLayout mPlayTabButton;
    private RelativeLayout mSocialTabButton;
    private RelativeLayout mVoteTabButton;
    private RelativeLayout mContestantsTabButton;
    private HorizontalScrollView mTabsScrollView;

    private TextView mLatestTabText;
    private TextView mPlayTabText;
    private TextView mSocialTabText;
    private TextView mVoteTabText;
    TextView mContestantsTabText;

    /**
     * "Open" badge on the vote tab, hidden at start and shown by updateVoteOpenTabLabel only while
     * voting is both open and visible.
     */
    private View mVoteOpen;

    /**
     * Last tab chosen, never LIST_ITEM. Starting at LATEST makes onCreate expand the toolbar
     * before the first selection runs.
     */
    NavBarButton mCurrentTab = NavBarButton.LATEST;
    /**
     * Lets the first LATEST selection expand the toolbar even though mCurrentTab already equals
     * LATEST at startup, where previousTab and the new tab are the same.
     */
    private boolean mFirstRun = true;
    /**
     * Name of the private preferences file holding the push registration id, the app version it
     * was stored for, and the last id and time sent to the server.
     */
    private static final String GCM_PREFS = "GCM_PREFS";

    /**
     * Used only by onKeyDown to change the music stream volume.
     */
    private AudioManager mAudioManager;

    /**
     * Fragments
     */
    private GameFragment mFragmentGame = null;
    /**
     * Only the fragment of the shown tab is kept; destroyAllFragments clears every reference
     * before a new one is made, so a null field means that tab must be created again.
     */
    private LatestMaterialFragment mFragmentLatest = null;
    private SocialFragmentAdv mFragmentSocialAdv;
    private VoteFragment mFragmentVote = null;
    private ContestantsFragment mFragmentContestants = null;

    /**
     * Adsync container and top padding fields
     */

    private FrameLayout mAdsyncContainer;
    /**
     * Both adsync frames are handed to each new GameFragment through setAdsyncContainer.
     */
    private FrameLayout mPaddingTopAdsync;

    /**
     * Licensing for in-app voting
     */
    private Handler mLicenseHandler;
    /**
     * Licence check state: the checker and its callback are created in obtainLicense, and
     * mObtainingLicense stops a second check from starting while one is waiting for the server.
     */
    private VotingLicenseCallback mLicenseCallback;
    private LicenseChecker mChecker;
    private boolean mObtainingLicense = false;

    /**
     * Set when the no-internet dialog is shown and cleared in onDismissed, so repeated connection
     * failures do not stack several dialogs.
     */
    private boolean mErrorDialogShowing = false;



    /**
     * Receives the licence server's reply, keeps the raw fields, and passes the signature with a
     * Base64 form of the signed data to VotingController.
     */
    public class VotingLicenseCallback implements LicenseCallback {
        public int mResponseCode;
        public String mSignedData;
        public String mSignature;
        public String mBase64License;
        private Handler mHandler;

        /**
         * The handler decides which thread runs the registration step; obtainLicense creates it on
         * the thread that calls obtainLicense, which in handleInitNotRegisterd is the UI thread.
         */
        public VotingLicenseCallback(Handler pHandler) {
            super();
            mHandler = pHandler;
        }

        @Override
        public void dataFromServer(int presponseCode, String psignedData, String psignature) {
            // The raw reply is stored at once; the encoding and registration run later on the
            // handler's thread.
            mResponseCode = presponseCode;
            mSignedData = psignedData;
            mSignature = psignature;
            // Stays empty until the posted runnable runs, so a reader in between sees an empty
            // licence.
            mBase64License = "";
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Null signed data gives an empty licence. Base64.DEFAULT ends its output with
                    // a newline, which is trimmed; for example "abc" encodes to "YWJj\n" and
                    // becomes "YWJj". Line breaks inside longer output are kept.
                    String license = "";
                    if (psignedData != null) {
                        license = Base64.encodeToString(psignedData.getBytes(), Base64.DEFAULT);
                    }
                    if (license.length() > 0 && license.endsWith("\n")) {
                        license = license.substring(0, license.length() - 1);
                    }
                    mBase64License = license;
                    // Registration happens even when the licence is empty, with whatever signature
                    // the server returned.
                    VotingController.getInstance().registerLicense(psignature, license);
                }
            });
            // Cleared as soon as the server answers, not after the posted registration has run.
            mObtainingLicense = false;
        }

        public int getResponseCode() {
            return mResponseCode;
        }
        public String getSignedData() {
            return mSignedData;
        }
        public String getSignature() {
            return mSignature;
        }
    }

    /**
     * Reads versionCode of this package; storeRegistrationId and getRegistrationId use it to tie a
     * stored registration id to one build. Failing to find the own package is turned into an
     * unchecked exception.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Setup order matters: views must exist before addTabs and the drawer wiring, tabs must exist
     * before any tab is selected, and the config receiver must be registered before the config
     * request is made.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // isRunning stays true until onDestroy; sInstance publishes this instance for code that
        // reaches the activity statically.
        isRunning = true;

        sInstance = this;

        // MobilePlugin reads its server prefix from its own preferences, so "pro" is written there
        // first; commit writes it synchronously before the analytics sessions start.
        SharedPreferences gemiusPrefs = getSharedPreferences( MobilePlugin.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor =  gemiusPrefs.edit();
        editor.putString(MobilePlugin.SERVERPREFIX, "pro");
        editor.commit();

        // Base controllers are set up now with the bundled config and again in configLoaded once
        // the remote config arrives.
        PlayalongGameController.getInstance()
                .setupBaseControllers(null);

        // Init voting controller
        if (Config.getBoolean("enable-inapp-voting")) {
            // Registered only when the flag is on; onDestroy checks the same flag before removing
            // the listener.
            VotingController.getInstance().addListener(this);
        }

        mNavigationListAdapter = new NavigationListAdapter(this);

        // The live button starts hidden; updateLiveButton does nothing when no toolbar view is
        // available yet.
        updateLiveButton(View.GONE);


        AppAnalytics.getInstance().startAnalyticsSessions(this);

        OAuthController.getInstance().addOAuthListener(this);


        setContentView(R.layout.activity_main);

        // Tablets are locked to landscape and phones to portrait, each still following the sensor
        // between the two directions of that orientation.
        if (Utils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // Clears the last seen game event id and state on every launch so no event is carried over
        // from a previous session.
        GameUtils.saveLongPref("lastEventId", -1L);
        GameUtils.saveStringPref("lastState", "");

        mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

        // load sound pool
        DJ.getDJ()
                .LoadSoundPool(AppContextProvider.getContext());

        // Both sound pools are loaded here and unloaded in onDestroy.
        DJXF.getDJXF()
                .LoadSoundPool(AppContextProvider.getContext());

        DJ.getDJ()
                .preloadNewCustomSounds(getApplicationContext());

        // Register for GCM
        if (checkPlayServices()) {
            // An empty id means no registration is stored or the app version changed since it was
            // stored. In that case a new id is fetched in the background; otherwise the stored id
            // goes to sendGcmRegToDrarivex, which decides whether to send it again.
            String regid = getRegistrationId(getApplicationContext());

            if (regid.isEmpty()) {
                // Must be set before registerInBackground because RegisterTask reads it.
                mContext = getApplicationContext();

                registerInBackground();
            } else {
                // Only a stored id is sent here; an id fetched by RegisterTask in this launch is
                // sent in a later launch.
                sendGcmRegToDrarivex(regid);
            }

        } else {
            Log.i(getLocalClassName(), "No valid Google Play Services APK found.");
        }

        Toolbar toolbar = (Toolbar) getActionBarToolbar();
        if (toolbar != null) {
            // A transparent logo and empty title leave the toolbar to the custom logo, sponsor and
            // button views.
            toolbar.setLogo(android.R.color.transparent);

            setTitle("");

            // Unlocks the drawer.
            setHomeAsBackButton(false);

            mAlertsButton = (ImageView) toolbar.findViewById(R.id.action_bar_alerts);
            if (mAlertsButton != null) {
                mAlertsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showOrHideAlertsPopup();
                    }
                });
				
				// Initial visibility follows the config flag; showAlertIconIfNeeded then narrows
				// it to the play tab on resume and on every tab change.
				showAlertsButton(Config.getBoolean("alerts-enabled"));
            }
        }

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Scrim colour is drawn over the content while the drawer is open.
        mDrawerLayout.setScrimColor(getResources().getColor(R.color.black_20pc));

        ListView drawerListView = (ListView) findViewById(R.id.option_list);
        mDrawer = (RelativeLayout) findViewById(R.id.left_drawer);
        // On phones the drawer takes three quarters of the screen width; for example a
        // 1080-pixel-wide screen gives an 810-pixel drawer. Tablets keep the width from the
        // layout.
        if (!Utils.isTablet()) {
            mDrawer.getLayoutParams().width = (int)(getResources().getDisplayMetrics().widthPixels * 0.75);
        }

        // Drawer rows go through selectNavItem as LIST_ITEM with their position, so the current
        // tab is not changed.
        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectNavItem(NavBarButton.LIST_ITEM, position);
            }
        });

        drawerListView.setAdapter(mNavigationListAdapter);

        mAppBarHeader = findViewById(R.id.header);
        mExpandedAppBarHeightInPixels = getResources().getDimensionPixelSize(R.dimen.expanded_appbar_height);
        // Needs the theme, which is ready once setContentView has run.
        mCollapsedAppBarHeightInPixels = calculateActionBarSize();

        // Get sponsor and logo layout elements
        mRegularLogo = (ImageView) findViewById(R.id.toolbar_small_logo);
        mLargeLogo = (ImageView) findViewById(R.id.toolbar_large_logo);
        mLargeLogoEnd = findViewById(R.id.toolbar_large_logo_end_placeholder);
        mRegularSponsor = (ImageView) findViewById(R.id.toolbar_small_sponsor);
        mLargeSponsor = (ImageView) findViewById(R.id.toolbar_large_sponsor);
        mLargeSponsorEnd = findViewById(R.id.toolbar_large_sponsor_end_placeholder);

        // Needs the sponsor views found just above, since it resizes their layout params.
        setupForRemoteSponsorImageLoad();

        // The toggle rebuilds drawer entries each time the drawer opens so sign-in rows match the
        // current state, and refreshes the options menu on open and close.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                mNavigationListAdapter.createNavEntries();
                invalidateOptionsMenu();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);


        // Fills the drawer once before it is first opened.
        mNavigationListAdapter.createNavEntries();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mTabsScrollView = (HorizontalScrollView) findViewById(R.id.tab_scroll_view);



        // Must run before any selectNavItem call, because it assigns the tab views and labels that
        // selection highlights.
        addTabs();

        // A saved state is restored synchronously. A missing "tab" key reads as 0, which is PLAY;
        // a saved 1 restores SOCIAL, and a value past the last constant falls back to the
        // configured default tab.
        if (savedInstanceState != null) {
            int tab = savedInstanceState.getInt("tab", 0);

            NavBarButton[] values = NavBarButton.values();
            if (tab < values.length) {
                NavBarButton toRestore = values[tab];
                selectNavItem(toRestore, 0);
            } else {
                selectDefaultNavItem();
            }
        } else if( mDrawer != null ){
            // On a fresh start the default tab is chosen in a posted runnable, so it runs after
            // onCreate returns and after the message that created the activity.
            mDrawer.post(new Runnable() {
                @Override
                public void run() {
                    selectDefaultNavItem();
                }
            });
        }


        // Below API 21 a CookieSyncManager must exist before CookieManager is used.
        if (Build.VERSION.SDK_INT < 21) {
            CookieSyncManager.createInstance(this);
        }
        CookieManager.getInstance().setAcceptCookie(true);

        // Store a link intent until after the user signs in.
        Intent intent = getIntent();
        // A launch intent with a data URI is kept for handlePendingIntent, which runs on resume or
        // once an access token arrives.
        Uri targetUri = intent.getData();
        if (targetUri != null) {
            Log.d(getClass().getSimpleName(), "#$# onCreate mPendingIntent");
            mPendingIntent = intent;
        }

        // Adsync frames are looked up before any fragment is created, since GameFragment receives
        // them.
        mAdsyncContainer = (FrameLayout) findViewById(R.id.adsync_container);
        mPaddingTopAdsync = (FrameLayout) findViewById(R.id.layout_top_padding_adsync);

        // Rate app
        AppRater.app_launched(this);

        // On a fresh start the tab selection is still pending, so mCurrentTab is the LATEST
        // default here and the toolbar expands. The header has no measured height yet, so
        // animateToolbarExpanded waits for layout.
        if (mCurrentTab == NavBarButton.LATEST) {
            expandToolbar();
        }

        // Messages arrive as the "Config-Event-Message" extra; empty or unknown messages are
        // ignored.
        mConfigEventsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    String eventMessage = intent.getStringExtra("Config-Event-Message");
                    if (!TextUtils.isEmpty(eventMessage)) {

                        // configLoaded runs first, then the categories feed is requested with a
                        // path taken from the freshly loaded config.
                        if (eventMessage.equals("Config-Event-Success")) {
                            configLoaded();

                            // Reload categories after config file downloaded
                            Categories.makeRemoteCategoriesRequest(Config.getString("cms-feed-path-v2"));
                        }
                        else if (eventMessage.equals("Category-Event-Success")) {
                            // Category and sponsor-vote updates reach only the matching fragment
                            // when it is the one currently shown; otherwise they are dropped.
                            if (mFragmentLatest != null) {
                                mFragmentLatest.remoteCategoriesChanged();
                            }
                        }
                        else if (eventMessage.equals("Sponsor-Vote-Success")) {
                            if (mFragmentVote != null) {
                                // update sponsor vote and sponsored contestants
                                mFragmentVote.onSponsorVoteConfigLoaded();
                            }
                        }
                    }
                }
            }
        };

        // The receiver is registered before the remote config is requested, so a reply that
        // finishes quickly is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(mConfigEventsReceiver,
                new IntentFilter("Config-Event"));


        // Download the config file
        Config.makeRemoteConfigRequest(getResources().getString(R.string.config_url));
    }

    /**
     * Set once both sponsor image loads have been started, so later onStart calls skip the
     * request.
     */
    private boolean mRemoteSponsorImageFetched = false;

    /**
     * Runs only while the activity is started; a config event that arrives while it is stopped is
     * dropped. An upgrade or hello popup returns early, and in that case the base controllers and
     * voting service are not set up on this event.
     */
    private void configLoaded()
    {

        if (mActivityActive) {

            // Version name compared against the config's version lists; if the lookup fails it
            // stays empty and matches only an empty list entry.
            String version = "";
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                version = pInfo.versionName;
            }
            catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Called again from onResume.
            setupVotingNavOption();

            // When the app-not-available flag is set, both popups are skipped and setup continues.
            if (!Config.getBoolean("app-not-available-android")) {

                // The upgrade popup appears at most once per activity instance, and only when the
                // running version name is in the configured list.
                if (!mConfigUpgradeMsgShown
                        && !Config.getString("server-upgrade-message-android").isEmpty()) {

                    if (containsVersion(Config.getStringArray("server-upgrade-version-android"), version)) {

                        // A boolean resource picks which upgrade-link key is used, so each store
                        // build links to its own listing.
                        boolean amazon_store = getResources().getBoolean(R.bool.AMAZON_APP_STORE);
                        String upgradeLink;

                        if (amazon_store) {
                            upgradeLink = Config.getString("upgrade-app-link-amazon");
                        } else {
                            upgradeLink = Config.getString("upgrade-app-link-android");
                        }

                        // Call the message
                        showPopup(Config.getString("server-upgrade-title-android"),
                                Config.getString("server-upgrade-message-android"),
                                upgradeLink);
                        mConfigUpgradeMsgShown = true;

                        return;
                    }
                }


                // The last repeat value shown is stored in the "hellomessage" preference. The
                // popup counts as already shown when the configured repeat value equals that
                // stored value: with repeat "v2" and stored "v1" it is shown and "v2" is saved,
                // and on the next launch it is skipped until the config's repeat value changes.
                String prevMsg = GameUtils.getStringPref("hellomessage", "");
                if (!Config.getString("server-hello-message-android").isEmpty()) {
                    mConfigHelloMsgShown = !Config.getString("server-hello-repeat-android").isEmpty()
                            && Config.getString("server-hello-repeat-android").equals(prevMsg);
                }

                // Both the message and the repeat key must be non-empty; a hello message without a
                // repeat value is never shown.
                if (!mConfigHelloMsgShown
                        && !Config.getString("server-hello-message-android").isEmpty()
                        && !Config.getString("server-hello-repeat-android").isEmpty()){

                    // Like the upgrade popup, the hello message targets only the listed version
                    // names.
                    if (containsVersion(Config.getStringArray("server-hello-version-android"), version)) {

                        // Call the message
                        showPopup(Config.getString("server-hello-title-android"),
                                Config.getString("server-hello-message-android"),
                                "");
                        // The shown popup's repeat value is remembered across launches in the
                        // "hellomessage" preference.
                        GameUtils.saveStringPref("hellomessage", Config.getString("server-hello-repeat-android"));
                        // Also blocks a second hello popup if another config event arrives in the
                        // same instance.
                        mConfigHelloMsgShown = true;

                        return;
                    }
                }
            }

            // Set up again now that the remote config has replaced the bundled values.
            PlayalongGameController.getInstance()
                    .setupBaseControllers(null);


            // Voting starts only after the popup checks, so it never starts on a config event that
            // showed a popup.
            initializeVotingService();
        }
    }


    private boolean mConfigUpgradeMsgShown = false;
    private boolean mConfigHelloMsgShown = false;

    private boolean mActivityActive = false;

    /**
     * Exact, case-sensitive match of the version name against each entry; an empty array gives
     * false.
     */
    private boolean containsVersion(String[] versions, String version) {
        for (String v : versions) {
            if (v.equals(version)) return true;
        }
        return false;
    }

    /**
     * Maps the "default-tab" config value without regard to case; for example "Vote" selects VOTE.
     * A null, empty or unknown value selects LATEST.
     */
    private void selectDefaultNavItem() {
        String defaultTab = Config.getString("default-tab");
        if (defaultTab == null || defaultTab.isEmpty()) {
            selectNavItem(NavBarButton.LATEST, 0);
        } else {
            switch (defaultTab.toLowerCase()) {
                case "latest":
                    selectNavItem(NavBarButton.LATEST, 0);
                    break;
                case "play":
                    selectNavItem(NavBarButton.PLAY, 0);
                    break;
                case "social":
                    selectNavItem(NavBarButton.SOCIAL, 0);
                    break;
                case "vote":
                    selectNavItem(NavBarButton.VOTE, 0);
                    break;
                case "contestants":
                    selectNavItem(NavBarButton.CONTESTANTS, 0);
                    break;
                default:
                    selectNavItem(NavBarButton.LATEST, 0);
                    break;
            }
        }
    }


    /**
     * Sizes the sponsor views before the remote image arrives. Each dimension array must hold
     * exactly two entries, width and height in dp. The expanded pair sizes the end placeholder,
     * which is the animation's target; the contracted pair sizes both sponsor images, so the scale
     * used when expanding is the ratio of the two sizes. Both checks test the phone URL, whatever
     * the device type.
     */
    private void setupForRemoteSponsorImageLoad() {

        // Set up sponsor image dimensions
        Integer[] largeDimens = Config.getIntegerArray("remote-sponsor-toolbar-expanded-dimens");
        Integer[] smallDimens = Config.getIntegerArray("remote-sponsor-toolbar-contracted-dimens");
        String splashImageUrl = Config.getString("remote-sponsor-toolbar-url-phone");

        // Larger size
        if (splashImageUrl != null && !splashImageUrl.isEmpty()
                && largeDimens != null && largeDimens.length == 2) {
            mLargeSponsorEnd.getLayoutParams().width = Utils.getPixelFromDP(largeDimens[0]);
            mLargeSponsorEnd.getLayoutParams().height = Utils.getPixelFromDP(largeDimens[1]);
        }

        // Smaller size
        if (splashImageUrl != null && !splashImageUrl.isEmpty()
                && smallDimens != null && smallDimens.length == 2) {
            mRegularSponsor.getLayoutParams().width = Utils.getPixelFromDP(smallDimens[0]);
            mRegularSponsor.getLayoutParams().height = Utils.getPixelFromDP(smallDimens[1]);
            mLargeSponsor.getLayoutParams().width = Utils.getPixelFromDP(smallDimens[0]);
            mLargeSponsor.getLayoutParams().height = Utils.getPixelFromDP(smallDimens[1]);
        }
    }

    /**
     * Deep-link intent waiting for a signed-in user; null when nothing is pending.
     */
    private Intent mPendingIntent = null;


    /**
     * A new intent replaces any link still pending. It is handled at once when a user id exists
     * and otherwise waits for onResume or accessTokenRetrieved.
     */
    @Override protected void onNewIntent(Intent intent) {
        Log.d(getClass().getSimpleName(), "#$# onNewIntent mPendingIntent");
        // Store the intent until after the user has signed in.
        mPendingIntent = intent;

        handlePendingIntent();
    }


    /**
     * Saves the current tab when recreating Activity
     */
    @Override protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate through NavBarButton.values(), so the saved value is the ordinal of
        // a tab constant.
        outState.putInt("tab", mCurrentTab.ordinal());
    }

    /**
     * Execute callback immediately or call it from the main thread
     */
    private interface UiThreadCallback {
        void onUiThreadCallback();
    }

    /**
     * On the main thread the callback runs at once; otherwise it is posted to the main looper.
     * Either way an exception is logged and reported to analytics instead of being thrown to the
     * caller.
     */
    private void callFromUiThread(final UiThreadCallback callback) {
        //If called in the UI thread already:
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                callback.onUiThreadCallback();
            } catch (Exception e) {
                com.drarivex.shared.engine.Log.error(getClass(), "callback.onUiThreadCallback(): " + e.getLocalizedMessage());
                AppAnalytics.getInstance().onHandledException(e);
            }
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        callback.onUiThreadCallback();
                    } catch (Exception e) {
                        com.drarivex.shared.engine.Log.error(getClass(), "callback.onUiThreadCallback(): " + e.getLocalizedMessage());
                        AppAnalytics.getInstance().onHandledException(e);
                    }
                }
            });
        }
    }

    /**
     * Sends the registration id to the push registration endpoint, whose URL is built from two
     * config values and the id. Nothing is sent while the server access point contains "staging".
     */
    private void sendGcmRegToDrarivex(final String regId) {

        String url = Config.getString("gcm-registration-url") + Config.getString("showapp-app-uid") + "/" + regId;
        CommonsHttpOAuthConsumer consumer = DrarivexOAuth.getInstance().getAccessToken();

        if (Config.getString("server-access-point").contains("staging")) {
            Log.i(getLocalClassName(), "Not registering GCM key, as not OAuthed against production. Current server-access-point: "
                    + Config.getString("server-access-point"));
        } else {
            // The last id and time sent are kept in the same preferences as the id; both are
            // written only after the server confirms storage.
            final SharedPreferences prefs = getGCMPreferences();
            final String last_regid = prefs.getString(PROPERTY_LAST_REG, "");
            long last_time = prefs.getLong(PROPERTY_LAST_TIME, 0);
            // A changed id always triggers a send. The first time, the stored id is empty, so any
            // real id counts as changed.
            boolean needs_update = !regId.equals(last_regid);

            // Occasionally re-register once the registration interval has passed
            Random rnd = new Random();
            // An unchanged id is sent again only after the configured interval in seconds has
            // passed since the last send, and then only with the configured probability. For
            // example, with an interval of 86400 and a probability of 0.1, a launch more than a
            // day after the last send resends about one time in ten. A stored time of 0 always
            // counts as past the interval.
            if (Config.getInteger("gcm-registration-interval") * 1000
                    + last_time < System.currentTimeMillis()
                    && rnd.nextDouble() < Config.getDouble("gcm-re-registration-probability"))
                needs_update = true;

            if (needs_update)
                SendGcmRegistration.sendGcmRegistration(
                        url,
                        consumer,
                        new SendGcmRegistration.SendGcmRegistrationPostHandler() {

                            @Override
                            public void onResult(OAuthServerRequest<GcmRegisterJson> serverRequest,
                                                 GcmRegisterJson result) {
                                // Only a confirmed store updates the preferences, so after a
                                // failure the id still differs from the last sent one and the next
                                // launch tries again.
                                if (result.stored) {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString(PROPERTY_LAST_REG, regId);
                                    editor.putLong(PROPERTY_LAST_TIME, System.currentTimeMillis());
                                    editor.apply();
                                }
                            }

                            @Override
                            public void onRequestStarted(OAuthServerRequest<GcmRegisterJson> serverRequest) {
                            }

                            @Override
                            public void onError(
                                    OAuthServerRequest<GcmRegisterJson> serverRequest,
                                    OAuthServerRequest.OAuthServerRequestListener.ErrorType errorType,
                                    Exception exception) {
                                Log.e("GCM", "Error registering GCM ID", exception);
                            }

                            @Override
                            public void onCancelled(OAuthServerRequest<GcmRegisterJson> serverRequest) {
                            }

                            @Override
                            public void onRequestFinished(OAuthServerRequest<GcmRegisterJson> serverRequest,
                                                          GcmRegisterJson result, boolean success) {
                            }
                        });
        }
    }

    /**
     * Returns false for builds whose GOOGLE_PLAY_SERVICES resource is off. With the flag on, a
     * fixable problem shows the resolution dialog and returns false, and an unfixable one finishes
     * the activity and returns false.
     */
    private boolean checkPlayServices() {

        boolean play_services = getResources().getBoolean(R.bool.GOOGLE_PLAY_SERVICES);
        boolean has_gplay_services = false;

        if (play_services) {
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
            if (resultCode != ConnectionResult.SUCCESS) {
                if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                    GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                            PLAY_SERVICES_RESOLUTION_REQUEST).show();
                } else {
                    Log.i(getLocalClassName(), "This device is not supported.");
                    finish();
                }
            } else {
                has_gplay_services = true;
            }
        }

        return has_gplay_services;
    }


    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    private static final String PROPERTY_LAST_REG = "last_registered_id";
    private static final String PROPERTY_LAST_TIME = "last_registered_time";

    /**
     * Returns the stored id only when it is non-empty and was saved under the current versionCode;
     * a missing stored version reads as Integer.MIN_VALUE, which never matches a real versionCode.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences();
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(this.getLocalClassName(), "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(getLocalClassName(), "App version changed.");
            return "";
        }
        return registrationId;
    }

    private SharedPreferences getGCMPreferences() {
        return getSharedPreferences(GCM_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Starts RegisterTask, whose network call must not run on the main thread.
     */
    private void registerInBackground() {
        new RegisterTask().execute(null, null, null);
    }

    /**
     * The id is saved together with the current versionCode, so getRegistrationId accepts it until
     * the next app update.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences();
        int appVersion = getAppVersion(context);
        Log.i(getLocalClassName(), "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.apply();
    }

    /**
     * Gets a new registration id on a worker thread and stores it. It is not sent to the server in
     * this run; the next launch finds it stored and sends it. An IOException leaves nothing
     * stored, so the next launch registers again.
     */
    private final class RegisterTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            String msg;
            try {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mContext);
                String regId = gcm.register(mContext.getResources().getString(R.string.gcm_sender_id));
                msg = "Device registered, registration ID=" + regId;

                storeRegistrationId(mContext, regId);

            } catch (IOException ex) {
                msg = "Error :" + ex.getMessage();
            }
            return msg;
        }

        /**
         * Runs on the main thread and only logs the outcome text.
         */
        @Override
        protected void onPostExecute(String msg) {
            Log.i(getLocalClassName(), msg + "\n");
        }
    }

    private void setupVotingNavOption() {
        if ((Config.getString("voting-menu-option-android") != null
                && !Config.getString("voting-menu-option-android").isEmpty())
                && (Config.getString("voting-url-android") != null
                && !Config.getString("voting-url-android").isEmpty())) {
        }
    }

    /**
     * Marks the activity active so configLoaded can act, and makes it the OAuth controller's
     * active activity.
     */
    @Override
    public void onStart() {
        super.onStart();
        mActivityActive = true;

        OAuthController.getInstance().setActiveActivity(this);

        // See if we need to fetch the remote image asset
        if (!mRemoteSponsorImageFetched) {

            // The sponsor image is requested once per activity instance, and only when both image
            // views exist.
            if (mRegularSponsor != null && mLargeSponsor != null) {

                // Tablets and phones use different image URLs from the config.
                final String url = Utils.isTablet() ? Config.getString("remote-sponsor-toolbar-url-tablet")
                    : Config.getString("remote-sponsor-toolbar-url-phone");

                // Posted so the loads start after the sponsor view's pending layout work. Both
                // views use the same cache key, so they share one stored image.
                mRegularSponsor.post(new Runnable() {
                    @Override
                    public void run() {
                        new RemoteImageLoader().initialise(MainActivity.this,
                                mRegularSponsor,
                                url, "toolbar_sponsor_image", true);

                        new RemoteImageLoader().initialise(MainActivity.this,
                                mLargeSponsor,
                                url, "toolbar_sponsor_image", true);

                        // Set inside the runnable, so the flag turns true only once both loads
                        // have been started.
                        mRemoteSponsorImageFetched = true;


                    }
                });
            } else {
                if (mRegularSponsor == null) {
                    com.drarivex.shared.engine.Log.debug(MainActivity.class, "splash. ERRORZ : mRegularSponsor is null" );
                }
                if (mLargeSponsor == null) {
                    com.drarivex.shared.engine.Log.debug(MainActivity.class, "splash. ERRORZ : mLargeSponsor is null" );
                }
            }
        }
    }

    /**
     * While stopped, config events reaching configLoaded are ignored.
     */
    @Override
    public void onStop() {
        super.onStop();
        mActivityActive = false;
    }

    /**
     * Does nothing when the drawer layout or drawer view is missing.
     */
    void toggleDrawerOpenClosed() {
        if (mDrawerLayout != null && mDrawer != null) {
            if (mDrawerLayout.isDrawerOpen(mDrawer)) {
                mDrawerLayout.closeDrawer(mDrawer);
            } else {
                mDrawerLayout.openDrawer(mDrawer);
            }
        }
    }

    /**
     * Clears only the references; the fragment replace in selectNavItem removes the old fragment
     * from the screen. A null reference makes the next selection of that tab build a new fragment.
     */
    void destroyAllFragments() {
        mFragmentGame = null;
        mFragmentLatest = null;
        mFragmentSocialAdv = null;
        mFragmentVote = null;
        mFragmentContestants = null;
    }

    /**
     * Undoes what onCreate and handleInitCompleted set up: the listeners, sound pools, analytics
     * sessions, the in-app billing helper and the config receiver.
     */
    @Override
    public void onDestroy() {
        Log.d(getLocalClassName(), "onDestroy()");


        OAuthController.getInstance().removeOAuthListener(this);

        if (Config.getBoolean("enable-inapp-voting")) {
            VotingController.getInstance().removeListener(this);
        }

        DJ.getDJ().unLoadSoundPool();
        DJXF.getDJXF().unLoadSoundPool();

        destroyAllFragments();
        isRunning = false;
        AppAnalytics.getInstance().endAnalyticsSessions(this);

        if (mIabController != null) {
            mIabController.disposeOfHelper();
            mIabController = null;
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mConfigEventsReceiver);
        super.onDestroy();
    }

    /**
     * Deep links and alert-icon state are updated before super.onResume; the no-internet dialog is
     * shown afterwards.
     */
    @Override
    protected void onResume() {
        AppAnalytics.getInstance().beginApplicationDidBecomeActive();

        OAuthController.getInstance().setActiveActivity(this);
        handlePendingIntent();

        setupVotingNavOption();

        showAlertIconIfNeeded();
		
		super.onResume();
        if (!Utils.hasInternet()) {
            showNoNetworkConnectionDialog();
        }
    }

    /**
     * A link is handled only when one is pending and a user id exists; otherwise it stays pending.
     * The pending intent is cleared after one attempt, even if handling threw, so a failing link
     * is not retried.
     */
    private void handlePendingIntent() {
        Log.d(getClass().getSimpleName(), "#$# handlePendingIntent()");

        if (mPendingIntent != null && !TextUtils.isEmpty(GameUtils.getDrarivexUserId())) {
            Log.d(getClass().getSimpleName(), "#$# handlePendingIntent() inside");
            try {
                Uri targetUri = mPendingIntent.getData();

                if (targetUri != null) {
                    Log.d(getClass().getSimpleName(), "#$# handlePendingIntent() calling AppLinkHandler...");
                    AppLinkHandler.handleAppLink(targetUri, MainActivity.this, MainActivity.this, MainActivity.this);
                }
            } catch (Exception e) {
                com.drarivex.shared.engine.Log.error(getClass(), "#$# callback.onResume(): Handling Intent: " + e.getLocalizedMessage());
                AppAnalytics.getInstance().onHandledException(e);
            }

            Log.d(getClass().getSimpleName(), "#$# handlePendingIntent() mPendingIntent set to null");

            mPendingIntent = null;
        }
        Log.d(getClass().getSimpleName(), "#$# handlePendingIntent() end");
    }

    /**
     * new Handler() binds to the calling thread's looper, so the tab switch runs after the current
     * call returns, on that thread.
     */
    @Override
    public void openAppLinkView(final String command) {
        com.drarivex.shared.engine.Log.debug(getClass(), "#$# openAppLinkView(). Command == " + command);

        Runnable r = new Runnable() {
            @Override
            public void run() {
                switchAppLinkView(command);
            }
        };

        new Handler().post(r);
    }

    /**
     * Commands are compared without regard to case; any other command leaves the screen unchanged.
     */
    private void switchAppLinkView(String command) {
        if (command.equalsIgnoreCase(AppLinkHandler.CMD_LATEST)) {
            selectNavItem(NavBarButton.LATEST, 0);
        } else if (command.equalsIgnoreCase(AppLinkHandler.CMD_PLAYALONG)) {
            selectNavItem(NavBarButton.PLAY, 0);
        } else if (command.equalsIgnoreCase(AppLinkHandler.CMD_CONTESTANT)) {
            selectNavItem(NavBarButton.CONTESTANTS, 0);
        }
    }

    /**
     * This and the next three callbacks only log news-item request progress; the result is handled
     * in onResult.
     */
    @Override
    public void onRequestStarted(ServerRequest serverRequest) {
        com.drarivex.shared.engine.Log.debug(getClass(), "#$# onRequestStarted() for NewsItem");
    }

    @Override
    public void onError(ServerRequest serverRequest, ServerRequest.ServerRequestListener.ErrorType errorType, Exception exception) {
        com.drarivex.shared.engine.Log.debug(getClass(), "#$# onError() for NewsItem. Error == " + exception.getMessage());
    }

    @Override
    public void onCancelled(ServerRequest serverRequest) {
        com.drarivex.shared.engine.Log.debug(getClass(), "#$# onCancelled() for NewsItem");
    }

    @Override
    public void onRequestFinished(ServerRequest<NewsItem> serverRequest, NewsItem newsItem, boolean wasSuccessful) {
        com.drarivex.shared.engine.Log.debug(getClass(), "#$# onRequestFinished() for NewsItem. Success == " + wasSuccessful);
    }

    /**
     * Opens the screen for the news item type: 1 article, 2 gallery, 3 video, 6 web view; other
     * types are ignored. The log line dereferences newsItem, so the result must not be null.
     */
    @Override
    public void onResult(ServerRequest<NewsItem> serverRequest, NewsItem newsItem) {
        Log.d(getClass().getSimpleName(), "#$# onResult() newsItem id == " + newsItem.id);

        switch (newsItem.type) {
            case 1: {
                ArticleNewsItemActivity.launch(this, newsItem);
                break;
            }

            case 2: {
                GalleryNewsItemGridActivity.launch(this, newsItem);
                break;
            }

            case 3: {
                if (Utils.isTablet()) {
                    VideoDetailNewsItemActivity.launch(this, newsItem);
                } else {
                    // Request code LATEST_VIDEO_ENDED_REQUEST_CODE is matched in onActivityResult,
                    // which tells the latest fragment the video finished.
                    VideoNewsItemActivity.launchForResult(this, newsItem, MainActivityBase.LATEST_VIDEO_ENDED_REQUEST_CODE);
                }
                break;
            }
            case 6: {
                WebviewNewsItemActivity.launch(this, newsItem);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Ends the analytics active period started in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();

        AppAnalytics.getInstance().endApplicationDidBecomeActive();
    }

    /**
     * Shows the alerts button only on the play tab
     */
    private void showAlertIconIfNeeded() {
        // With alerts disabled the button is left as it is. With alerts enabled it is shown only
        // while the current tab is PLAY.
        if (Config.getBoolean("alerts-enabled")) {
            Boolean shouldShowAlertsButton = false;
            switch (mCurrentTab) {
                case PLAY:
                    shouldShowAlertsButton = true;
                    break;
            }
            showAlertsButton(shouldShowAlertsButton);
        }
    }

    /**
     * Link opened by the OK button of the last popup shown. Each showPopup overwrites it, so an
     * older dialog still on screen opens the newest link.
     */
    private String mAlertDialogLink = "";

    /**
     * Builds one transaction for the whole selection. A tab whose fragment already exists only
     * gets its highlight, scroll position and toolbar state refreshed; a missing one clears every
     * fragment reference and replaces the content frame. Drawer rows run their action without
     * touching the tab.
     */
    void selectNavItem(NavBarButton buttonPosition, int listPosition) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        setHomeAsBackButton(false);

        NavBarButton previousTab = mCurrentTab;
        // A drawer row keeps the current tab, so the highlight and saved state stay on the last
        // real tab.
        if( buttonPosition != NavBarButton.LIST_ITEM ) {
            mCurrentTab = buttonPosition;
        }

        // Without a connection the warning dialog is shown, but the selection still goes ahead.
        if (Utils.hasInternet()) {

        } else {
            showNoInternetWarningDialog();
        }


        switch (buttonPosition) {
            case PLAY:
                // GameFragment also receives the adsync frames; the main activity listener is set
                // again even on reuse.
                if (mFragmentGame == null) {
                    destroyAllFragments();
                    mFragmentGame = new GameFragment();
                    mFragmentGame.setAdsyncContainer(mAdsyncContainer, mPaddingTopAdsync);
                    ft.replace(R.id.content_frame, mFragmentGame);
                }
                mFragmentGame.setMainActivityListener(this);
                deselectTabs();
                selectTab(mPlayTabButton, mPlayTabText, true);
                if (mTabsScrollView != null) {
                    // PLAY, SOCIAL and VOTE scroll the tab strip fully right, while LATEST and
                    // CONTESTANTS scroll it fully left.
                    mTabsScrollView.fullScroll(View.FOCUS_RIGHT);
                }
                collapseToolbar();
                break;
            case SOCIAL:
                if (mFragmentSocialAdv == null) {
                    destroyAllFragments();
                    mFragmentSocialAdv = new SocialFragmentAdv();
                    ft.replace(R.id.content_frame, mFragmentSocialAdv);
                }
                deselectTabs();
                selectTab(mSocialTabButton, mSocialTabText, true);
                if (mTabsScrollView != null) {
                    mTabsScrollView.fullScroll(View.FOCUS_RIGHT);
                }

                collapseToolbar();
                break;
            case LATEST:
                if (mFragmentLatest == null) {
                    destroyAllFragments();
                    mFragmentLatest = LatestMaterialFragment.newInstance();
                    ft.replace(R.id.content_frame, mFragmentLatest);
                }
                deselectTabs();
                selectTab(mLatestTabButton, mLatestTabText, true);
                if (mTabsScrollView != null) {
                    mTabsScrollView.fullScroll(View.FOCUS_LEFT);
                }

                // Expand on the first run or when switching from another tab
                if (mFirstRun || previousTab != mCurrentTab) {
                    // Expands on the first selection and when arriving from another tab; tapping
                    // LATEST while already on it leaves the toolbar alone. Every other tab
                    // collapses it.
                    mFirstRun = false;
                    expandToolbar();
                }
                break;
            case LIST_ITEM:
                // Get entry from the navigation drawer
                final NavigationListAdapter.NavbarButtonEntry entry = (NavigationListAdapter.NavbarButtonEntry) mNavigationListAdapter.getItem(listPosition);
                // The entry type chosen by position decides the action; the row types handled
                // below open screens, run sign-in or sign-out, or open links.
                switch (entry.type) {
                    case VOTING_HELP:
                        Intent settingsIntent = new Intent(this, VoteSupportActivity.class);
                        startActivity(settingsIntent);

                        AppAnalytics.getInstance().socialViewTappedVotingHistory();
                        break;
                    case TERMS:
                        AppUtils.showTermsAndConditions(this);
                        break;
                    case LICENSE:
                        AppUtils.showLicense(this);
                        break;

                    case PRIVACY:
                        AppUtils.showPrivacy(this);
                        break;
                    case FAQ:
                        AppUtils.showFAQ(this);
                        break;
                    case LOGIN_FACEBOOK:
                        // When the disclaimer resource is on, sign-in waits for the dialog's
                        // affirmative button, handled in onAffirmativePressed.
                        if (getResources().getBoolean(R.bool.show_facebook_disclaimer)) {
                            showFacebookDisclaimer();
                        } else {
                            OAuthController.getInstance().doSignIntoFacebook();
                        }
                        break;
                    case LOGOUT_FACEBOOK:
                        OAuthController.getInstance().doLogOutFacebook();

                        // The game fragment's friends panel is refreshed after sign-out, when that
                        // fragment is shown.
                        if (mFragmentGame != null) {
                            mFragmentGame.updateFriendsPanel();
                        }
                        break;
                    case LOGIN_TWITTER:
                        if (getResources().getBoolean(R.bool.show_twitter_disclaimer)) {
                            showTwitterDisclaimer();
                        } else {
                            OAuthController.getInstance().doSignIntoTwitter(false);
                        }
                        break;
                    case LOGOUT_TWITTER:
                        OAuthController.getInstance().doLogOutTwitter();

                        if (mFragmentGame != null) {
                            mFragmentGame.updateFriendsPanel();
                        }
                        break;
                    case LOGIN_SPOTIFY:
                        SpotifyController.getInstance().loginSpotify();
                        break;
                    case LOGOUT_SPOTIFY:
                        SpotifyController.getInstance().logoutSpotify();
                        break;
                    case SPONSORED_GAME:
                        Intent i = new Intent(this, Html5Activity.class);
                        i.putExtra("HTML5_URL", Config.getString("android-sponsored-game-link"));
                        startActivity(i);
                        break;
					case LIVE_POLLING:
                        AppUtils.showLivePollingLink(this);
                        break;
                    // Extra rows open their URL outside the app; a row without a URL does nothing.
                    case ADDITIONAL:
                        if (entry.url != null) {
                            startOutsideLink(entry.url);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case CONTESTANTS:
                if (mFragmentContestants == null) {
                    destroyAllFragments();
                    mFragmentContestants = new ContestantsFragment();
                    ft.replace(R.id.content_frame, mFragmentContestants);
                }
                deselectTabs();
                selectTab(mContestantsTabButton, mContestantsTabText, true);
                if (mTabsScrollView != null) {
                    mTabsScrollView.fullScroll(View.FOCUS_LEFT);
                }

                collapseToolbar();
                break;
            case VOTE:
                if (mFragmentVote == null) {
                    destroyAllFragments();
                    mFragmentVote = new VoteFragment();
                    ft.replace(R.id.content_frame, mFragmentVote);
                }
                deselectTabs();
                selectTab(mVoteTabButton, mVoteTabText, true);
                if (mTabsScrollView != null) {
                    mTabsScrollView.fullScroll(View.FOCUS_RIGHT);
                }

                collapseToolbar();
                break;
        }

        // An empty transaction, as for drawer rows or a reused fragment, is still committed.
        // Skipped while finishing; state loss is allowed, so a change made after state saving is
        // not kept on recreation.
        if (!isFinishing()) {
            try {
                ft.commitAllowingStateLoss();
            } catch (IllegalStateException e) {
                Log.e(getClass().getSimpleName(), "Could not commit nav item click as MainActivity destroyed");
                AppAnalytics.getInstance().onHandledException(e);
            }
        }
        showAlertIconIfNeeded();

        // Refreshes the drawer rows so the list reflects the new selection.
        mNavigationListAdapter.notifyDataSetChanged();

        // The drawer is closed after every selection, including tab taps made with it already
        // closed.
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mDrawer);
        }
    }

    /**
     * A URL that no installed app can open is logged and reported instead of crashing.
     */
    private void startOutsideLink(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            Log.d(getClass().getSimpleName(), "#$# could not find activity for URI : " + url);
            AppAnalytics.getInstance().onHandledException(e);
        }
    }

    /**
     * Request codes passed to the disclaimer dialogs and returned in onAffirmativePressed to tell
     * which sign-in to start.
     */
    protected static final int REQUEST_FACEBOOK_DISCLAIMER = 1337;
    protected static final int REQUEST_TWITTER_DISCLAIMER = 7331;


    /**
     * Starts the sign-in that matches the dialog; other codes are ignored.
     */
    @Override
    public void onAffirmativePressed(int requestCode) {
        if (requestCode == REQUEST_FACEBOOK_DISCLAIMER) {
            OAuthController.getInstance().doSignIntoFacebook();
        } else if (requestCode == REQUEST_TWITTER_DISCLAIMER) {
            OAuthController.getInstance().doSignIntoTwitter(false);
        }
    }

    @Override
    public void onNegativePressed(int requestCode) {
    }

    /**
     * Removes any dialog already shown under "BASIC_DIALOG_FRAG" before showing a new one under
     * the same tag, so only one disclaimer is visible. This version also adds the removal to the
     * back stack.
     */
    private void showFacebookDisclaimer() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("BASIC_DIALOG_FRAG");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        if (!isFinishing()) {
            ft.commitAllowingStateLoss();
        }

        String title = Config.getString("facebook__social_login_disclaimer_title_facebook");
        String message = Config.getString("facebook__social_login_disclaimer_message");

        BasicDialogFragment dialog = BasicDialogFragment.newInstance(title, message, REQUEST_FACEBOOK_DISCLAIMER);
        dialog.setListener(this);
        dialog.show(getSupportFragmentManager(), "BASIC_DIALOG_FRAG");
    }

    /**
     * Same flow as showFacebookDisclaimer with the Twitter request code and title.
     */
    private void showTwitterDisclaimer() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("BASIC_DIALOG_FRAG");
        if (prev != null) {
            ft.remove(prev);
        }

        if (!isFinishing()) {
            ft.commitAllowingStateLoss();
        }

        String title = Config.getString("twitter__social_login_disclaimer_title_twitter");
        String message = Config.getString("facebook__social_login_disclaimer_message");

        BasicDialogFragment dialog = BasicDialogFragment.newInstance(title, message, REQUEST_TWITTER_DISCLAIMER);
        dialog.setListener(this);
        dialog.show(getSupportFragmentManager(), "BASIC_DIALOG_FRAG");
    }

    /**
     * Highlighted labels are fully opaque and others 70% opaque; the indicator view inside the tab
     * is shown or hidden to match. A null tab is skipped, but a non-null tab needs a non-null
     * label.
     */
    private void selectTab(RelativeLayout tab, TextView label, boolean highlighted) {
        if (tab != null) {
            label.setAlpha(highlighted ? 1.0f : 0.7f);
            View highlight = tab.findViewById(R.id.tab_highlight);
            if (highlight != null) {
                highlight.setVisibility(highlighted ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * The home button toggles the drawer instead of navigating up.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == android.R.id.home) {
            toggleDrawerOpenClosed();
            result = true;
        } else {
            // Handle action buttons
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * The drawer toggle's indicator is synced only after the state has been restored.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    /**
     * Passes configuration changes to the drawer toggle so its indicator keeps matching.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Routes results by request code: video end to the latest fragment, the Facebook code to the
     * helper fragment tagged "FACEBOOK_FRAG", in-app purchase codes to the billing controller, and
     * anything else to the game fragment if shown. The purchase branch needs mIabController, which
     * handleInitCompleted sets only for paid voting. super.onActivityResult always runs
     * afterwards.
     */
    @Override protected void onActivityResult(int requestCode, int responseCode, Intent intent) {

        switch (requestCode) {

            case MainActivityBase.LATEST_VIDEO_ENDED_REQUEST_CODE: {
                videoActivityFinished();
                break;
            }

            case FacebookHelper.FACEBOOK_REQUEST_CODE: {
                FacebookHelper facebookHelper = (FacebookHelper) getSupportFragmentManager().findFragmentByTag("FACEBOOK_FRAG");
                if (facebookHelper != null) {
                    facebookHelper.onActivityResult(requestCode, responseCode, intent);
                }
                break;
            }

            // In-app billing purchase requests
            case IabController.RC_REQUEST_ONE:
            case IabController.RC_REQUEST_TWO:
            case IabController.RC_REQUEST_THREE:
            case IabController.RC_REQUEST_FOUR: {
                if (Config.getBoolean("enable-inapp-voting-purchases")) {
                    mIabController.handleActivityResult(requestCode, responseCode, intent);
                }
                break;
            }

            default: {
                if (mFragmentGame != null) {
                    mFragmentGame.onActivityResult(requestCode, responseCode, intent);
                }
                break;
            }
        }

        super.onActivityResult(requestCode, responseCode, intent);
    }

    @Override
    public void requestSuccess(JSONObject result) {
    }

    @Override
    public void requestFailAuthorisedInvalid(String error) {
    }


    /**
     * Volume keys always change the music stream and show the system volume bar, whatever audio is
     * playing; other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        boolean result;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                mAudioManager.adjustStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_RAISE,
                        AudioManager.FLAG_SHOW_UI
                );
                result = true;
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                mAudioManager.adjustStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_LOWER,
                        AudioManager.FLAG_SHOW_UI
                );
                result = true;
                break;
            default:
                result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * The game fragment may consume back presses; without one shown, back behaves as usual.
     */
    @Override
    public void onBackPressed() {
        if (mFragmentGame == null || !mFragmentGame.backPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * True locks the drawer closed, false unlocks it.
     */
    public void setHomeAsBackButton(boolean homeAsBack) {
        if (mDrawerLayout != null) {
            mDrawerLayout.setDrawerLockMode(homeAsBack ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }


    /**
     * An empty link makes OK only dismiss the dialog; a non-empty one is opened with ACTION_VIEW
     * first.
     */
    void showPopup(String title, String message, String link) {
        mAlertDialogLink = link;

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle(title);
        alertDialog.setMessage(message);

        // if button is clicked, open the link (if any) and close the dialog
        alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (!mAlertDialogLink.isEmpty()) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mAlertDialogLink));
                    MainActivity.this.startActivity(browserIntent);
                }
                dialog.dismiss();
            }
        });

        alertDialog.create();
        alertDialog.show();
    }

    /**
     * OK schedules the splash screen 100 ms ahead with an RTC alarm and then ends the process with
     * System.exit(0), so the app starts again from the splash screen. FLAG_CANCEL_CURRENT replaces
     * any pending intent under the same request code.
     */
    void showRestartPopup(Context context, String title, String message, String button_label) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        alertDialog.setTitle(title);
        alertDialog.setMessage(message);

        // Schedule a relaunch of the splash screen, then kill the process
        alertDialog.setPositiveButton(button_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent mStartActivity = new Intent(MainActivity.this.getApplicationContext(), SplashScreenActivity.class);
                int mPendingIntentId = -1;
                PendingIntent mPendingIntent = PendingIntent.getActivity(MainActivity.this.getApplicationContext(), mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager mgr = (AlarmManager) MainActivity.this.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                System.exit(0);
            }
        });

        alertDialog.create();
        alertDialog.show();
    }


    /**
     * Shows or hides the 'Alerts' button
     *
     * @param enabled {@code true} to show the alerts button
     */
    void showAlertsButton(Boolean enabled) {
        // Clickability changes at once, while visibility fades over the platform's short animation
        // time. Hiding sets INVISIBLE only when the fade ends, so the button keeps its space in
        // the toolbar.
        if (mAlertsButton != null) {
            if (enabled) {
                mAlertsButton.setClickable(true);
                mAlertsButton.setVisibility(View.VISIBLE);
                mAlertsButton.animate()
                        .alpha(1)
                        .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                        .start();
            } else {
                mAlertsButton.setClickable(false);
                mAlertsButton.animate()
                        .alpha(0)
                        .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                if (mAlertsButton != null) {
                                    mAlertsButton.setVisibility(View.INVISIBLE);
                                }
                            }
                        })
                        .start();

            }
        }
    }

    /**
     * The engine type picks which config value is passed to initialise; other engine types, or a
     * disabled flag, start nothing.
     */
    private void initializeVotingService() {
        if (Config.getBoolean("enable-inapp-voting")) {
            if (VotingController.getInstance().voteEngineType() == VotingController.VoteEngine.Tectonic) {
                String tecid = Config.getString("inapp-voting-tecsid");
                VotingController.getInstance().initialise(this.getApplicationContext(), tecid);
            } else if (VotingController.getInstance().voteEngineType() == VotingController.VoteEngine.DrariVex) {
                String votingService = Config.getString("voting-service");
                VotingController.getInstance().initialise(this.getApplicationContext(), votingService);
            }
        }
    }

    /**
     * Does nothing when the layout has no next-show banner.
     */
    @Override
    public void updateNextShowBanner() {
        View nextShowLayout = findViewById(R.id.next_show_banner);
        if (nextShowLayout != null) {
            AppUtils.updateNextShowBanner(nextShowLayout);
        }
    }


    /**
     * Opens the game screen for the given uid.
     */
    @Override
    public void launchGameActivity(String uid) {
        GameActivity.launch(this, uid);
    }

    /**
     * This method and the two below load the item by uid with this activity as listener; the
     * loaded item comes back to onResult, which opens the screen for its type.
     */
    @Override
    public void launchArticleNewsActivity(String uid) {
        NewsItemDetailHandler.loadNewsItemDetail(uid, this, this);
    }

    @Override
    public void launchArticlePhotoGalleryActivity(String uid) {
        NewsItemDetailHandler.loadNewsItemDetail(uid, this, this);
    }

    @Override
    public void launchArticleVideoActivity(String uid) {
        Log.d(getClass().getSimpleName(), "#$# launchArticleVideoActivity(). url == " + uid);
        NewsItemDetailHandler.loadNewsItemDetail(uid, this, this);
    }

    /**
     * Forwarded from onActivityResult when a phone video started by onResult ends.
     */
    @Override
    public void videoActivityFinished() {
        if (mFragmentLatest != null) {
            mFragmentLatest.videoActivityFinished();
        }
    }

    /**
     * Toggles the alerts popup. Opening adds it to the back stack; closing clears its views,
     * removes it and pops the back stack at once when an entry exists. The commit is skipped while
     * finishing.
     */
    @Override
    public void showOrHideAlertsPopup() {
        Log.d(getClass().getSimpleName(), "#$# showOrHideAlertsPopup()");

        AlertsPopup popup = (AlertsPopup) getSupportFragmentManager().findFragmentByTag("fragment_alerts");
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        if (popup == null) {
            popup = new AlertsPopup();
            ft.replace(R.id.alerts_popup_container_main, popup, "fragment_alerts");
            ft.addToBackStack(null);

            AppAnalytics.getInstance().onLogEvent("Wallet: Alert window open");
        } else {
            popup.clearUpViews();
            ft.remove(popup);

            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStackImmediate();
            }
        }

        if (!isFinishing()) {
            ft.commitAllowingStateLoss();
        }
    }


    /**
     * Clears the highlight on all five tabs before selectNavItem highlights one.
     */
    void deselectTabs() {
        selectTab(mLatestTabButton, mLatestTabText, false);
        selectTab(mPlayTabButton, mPlayTabText, false);
        selectTab(mSocialTabButton, mSocialTabText, false);
        selectTab(mVoteTabButton, mVoteTabText, false);
        selectTab(mContestantsTabButton, mContestantsTabText, false);
    }

    /**
     * Sets the label texts from config, then wires the tabs. Play is always clickable; Latest,
     * Vote and Contestants are hidden when their flags are off; Social shows when either social
     * source is enabled. The label views are used without null checks, so the layout must contain
     * all five.
     */
    private void addTabs() {
        mLatestTabText = (TextView) findViewById(R.id.tab_latest_label);
        mLatestTabText.setText(Config.getString("latest__tab_bar_label"));

        mPlayTabText = (TextView) findViewById(R.id.tab_play_label);
        mPlayTabText.setText(Config.getString("playalong__tab_bar_label"));

        mSocialTabText = (TextView) findViewById(R.id.tab_social_label);
        mSocialTabText.setText(Config.getString("twitter__tab_bar_label"));

        mVoteTabText = (TextView) findViewById(R.id.tab_vote_label);
        mVoteTabText.setText(Config.getString("voting__tab_bar_label"));

        mContestantsTabText = (TextView) findViewById(R.id.tab_contestants_label);
        mContestantsTabText.setText(Config.getString("contestants__tab_bar_label"));

        mVoteOpen = findViewById(R.id.image_vote_open);
        if (mVoteOpen != null)
            mVoteOpen.setVisibility(View.INVISIBLE);

        mLatestTabButton = (RelativeLayout) findViewById(R.id.tab_latest);
        if (Config.getBoolean("enable-latest-tab")) {
            if (mLatestTabButton != null) {
                mLatestTabButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectNavItem(NavBarButton.LATEST, 0);
                    }
                });
            }
        } else {
            if (mLatestTabButton != null) {
                mLatestTabButton.setVisibility(View.GONE);
            }
        }
        mPlayTabButton = (RelativeLayout) findViewById(R.id.tab_play);
        if (mPlayTabButton != null) {
            mPlayTabButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectNavItem(NavBarButton.PLAY, 0);
                }
            });
        }
        mSocialTabButton = (RelativeLayout) findViewById(R.id.tab_social);
        if (Config.getBoolean("enable-twitter-in-social-tab")
                || Config.getBoolean("enable-instagram-in-social-tab")) {
            if (mSocialTabButton != null) {
                mSocialTabButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectNavItem(NavBarButton.SOCIAL, 0);
                    }
                });
            }
        } else {
            if (mSocialTabButton != null) {
                mSocialTabButton.setVisibility(View.GONE);
            }
        }
        mVoteTabButton = (RelativeLayout) findViewById(R.id.tab_vote);
        if (Config.getBoolean("enable-voting-tab")){
            if (mVoteTabButton != null) {
                mVoteTabButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectNavItem(NavBarButton.VOTE, 0);
                    }
                });
            }
        } else {
            if (mVoteTabButton != null) {
                mVoteTabButton.setVisibility(View.GONE);
            }
        }

        mContestantsTabButton = (RelativeLayout) findViewById(R.id.tab_contestants);

        if (Config.getBoolean("enable-contestants-tab")){
            if (mContestantsTabButton != null) {
                mContestantsTabButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectNavItem(NavBarButton.CONTESTANTS, 0);
                    }
                });
            }
        } else {
            if (mContestantsTabButton != null) {
                mContestantsTabButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Drarivex OAuth callbacks
     */
    @Override
    public void onTBFacebookComplete(CommonsHttpOAuthConsumer consumer, final boolean quiet) {
        // Runs on the UI thread because OAuth callbacks may come from other threads; the game
        // fragment is told and the drawer rows are rebuilt to show the signed-in state.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mFragmentGame != null) {
                    mFragmentGame.onTBFacebookComplete(quiet);
                }
                if (mNavigationListAdapter != null){
                    mNavigationListAdapter.createNavEntries();
                }
            }
        });
    }

    @Override
    public void onTBFacebookFail() {
    }

    @Override
    public void onTBFacebookLogoutSuccess(CommonsHttpOAuthConsumer consumer) {
        // Sign-out is handled like sign-in: tell the game fragment and rebuild the drawer rows on
        // the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mFragmentGame != null) {
                    mFragmentGame.onTBFacebookLogoutSuccess();
                }
                if (mNavigationListAdapter != null){
                    mNavigationListAdapter.createNavEntries();
                }
            }
        });
    }

    @Override
    public void onTBFacebookLogoutFail() {
    }

    @Override
    public void onTBFacebookCancelled() {

    }


    @Override
    public void onTBTwitterComplete(CommonsHttpOAuthConsumer consumer, final boolean quiet) {
        // Same UI-thread update as the Facebook sign-in callback, for Twitter.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mFragmentGame != null) {
                    mFragmentGame.onTBTwitterComplete(quiet);
                }
                if (mNavigationListAdapter != null){
                    mNavigationListAdapter.createNavEntries();
                }
            }
        });
    }

    @Override
    public void onTBTwitterFail(OAuthServerRequest.OAuthServerRequestListener.ErrorType errorType, Exception exception) {
    }

    @Override
    public void onTBTwitterLogoutSuccess(CommonsHttpOAuthConsumer consumer) {
        // Same UI-thread update as the Facebook sign-out callback, for Twitter.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mFragmentGame != null) {
                    mFragmentGame.onTBTwitterLogoutSuccess();
                }
                if (mNavigationListAdapter != null){
                    mNavigationListAdapter.createNavEntries();
                }
            }
        });
    }

    @Override
    public void onTBTwitterLogoutFail() {
    }

    @Override
    public void onTBTwitterCancelled() {

    }


    /**
     * The game fragment is told on the UI thread, while a waiting deep link is handled on the
     * callback's own thread. This is where a link parked before sign-in is handled.
     */
    @Override
    public void accessTokenRetrieved(CommonsHttpOAuthConsumer consumer) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mFragmentGame != null) {
                    mFragmentGame.accessTokenRetrieved();
                }
            }
        });

        if (mPendingIntent != null) {
            handlePendingIntent();
        }
    }

    @Override
    public void accessTokenRetrievalFailed(int errCode) {
        // Only the game fragment is told of the failure; any pending link stays pending.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mFragmentGame != null) {
                    mFragmentGame.accessTokenRetrieveFailed();
                }
            }
        });
    }


    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    /**
     * Resolves the theme's actionBarSize to pixels and truncates it; for example 56 dp at density
     * 2.625 gives 147.0 and returns 147. Returns 0 when the theme or attribute array is
     * unavailable.
     */
    @Override
    public int calculateActionBarSize() {
        int result = 0;
        Resources.Theme curTheme = getTheme();
        if (curTheme != null) {
            TypedArray att = curTheme.obtainStyledAttributes(RES_IDS_ACTION_BAR_SIZE);
            if (att != null) {
                float size = att.getDimension(0, 0);
                att.recycle();

                result = (int) size;
            }
        }
        return result;
    }

    /**
     * Animates the header height, its alpha and the large logo and sponsor transforms together,
     * then moves the latest fragment's category tabs to match.
     */
    private void animateToolbarExpanded(final boolean expanded) {
        if (mAppBarHeader != null
                && Config.getBoolean("actionbar-expandable")
                && !Utils.isSmallPhone()) {

            // The four rectangles are captured once, the first time each is empty, and reused by
            // every later run.
            if (mRectSponsorStart.isEmpty() && mLargeSponsor != null) {
                mRectSponsorStart.set(mLargeSponsor.getLeft(), mLargeSponsor.getTop(),
                        mLargeSponsor.getRight(), mLargeSponsor.getBottom());
            }

            if (mRectSponsorEnd.isEmpty() && mLargeSponsorEnd != null) {
                mRectSponsorEnd.set(mLargeSponsorEnd.getLeft(), mLargeSponsorEnd.getTop(),
                        mLargeSponsorEnd.getRight(), mLargeSponsorEnd.getBottom());
            }

            if (mRectLogoStart.isEmpty() && mLargeLogo != null) {
                mRectLogoStart.set(mLargeLogo.getLeft(), mLargeLogo.getTop(),
                        mLargeLogo.getRight(), mLargeLogo.getBottom());
            }


            if (mRectLogoEnd.isEmpty() && mLargeLogoEnd != null) {
                mRectLogoEnd.set(mLargeLogoEnd.getLeft(), mLargeLogoEnd.getTop(),
                        mLargeLogoEnd.getRight(), mLargeLogoEnd.getBottom());
            }

            if (mAppBarHeader.getMeasuredHeight() == 0) {
                // Not laid out yet: retry once the header has been measured
                mAppBarHeader.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself before retrying, so it fires once; the retry
                        // then finds a measured header.
                        mAppBarHeader.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        animateToolbarExpanded(expanded);
                    }
                });
            } else {

                // Height runs from the current measured height to the target, so an animation
                // interrupted halfway continues from where it stopped. For example, collapsing
                // from 300 to 147 pixels shrinks it by 153 pixels.
                ValueAnimator expander = ValueAnimator.ofInt(mAppBarHeader.getMeasuredHeight(),
                        expanded ? mExpandedAppBarHeightInPixels : mCollapsedAppBarHeightInPixels);

                // Each step writes the new height into the layout params and reapplies them so the
                // header is laid out again.
                expander.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        int val = (Integer) valueAnimator.getAnimatedValue();
                        ViewGroup.LayoutParams layoutParams = mAppBarHeader.getLayoutParams();
                        layoutParams.height = val;
                        mAppBarHeader.setLayoutParams(layoutParams);
                    }
                });

                // Visibility changes on opposite ends: expanding shows the large images before the
                // header grows, while collapsing swaps in the small ones only after it has shrunk.
                expander.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (expanded) {
                            mAppBarHeader.setVisibility(View.VISIBLE);
                            if (mLargeLogo != null) {
                                mLargeLogo.setVisibility(View.VISIBLE);
                            }
                            if (mLargeSponsor != null) {
                                mLargeSponsor.setVisibility(View.VISIBLE);
                            }
                            if (mRegularLogo != null) {
                                mRegularLogo.setVisibility(View.INVISIBLE);
                            }
                            if (mRegularSponsor != null) {
                                mRegularSponsor.setVisibility(View.INVISIBLE);
                            }
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (!expanded) {
                            mAppBarHeader.setVisibility(View.INVISIBLE);
                            if (mLargeLogo != null) {
                                mLargeLogo.setVisibility(View.INVISIBLE);
                            }
                            if (mLargeSponsor != null) {
                                mLargeSponsor.setVisibility(View.INVISIBLE);
                            }
                            if (mRegularLogo != null) {
                                mRegularLogo.setVisibility(View.VISIBLE);
                            }
                            if (mRegularSponsor != null) {
                                mRegularSponsor.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });

                // The header fades in when expanding and out when collapsing.
                ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(mAppBarHeader, "alpha", expanded ? 1f : 0f);
                List<Animator> animations = new ArrayList<>();
                animations.add(alphaAnimation);
                animations.add(expander);

                if (mLargeSponsor != null) {
                    // Expanding scales the sponsor by the ratio of end to start size and moves its
                    // centre to the end centre; with the default centre pivot this maps the start
                    // rectangle onto the end one. For example, start 100x40 centred at (150, 60)
                    // and end 200x80 centred at (300, 120) give scale 2 and a shift of (150, 60).
                    // Collapsing returns scale to 1 and shift to 0.
                    ObjectAnimator sponsorScaleX = ObjectAnimator.ofFloat(mLargeSponsor, "scaleX",
                            expanded ? mRectSponsorEnd.width() / mRectSponsorStart.width() : 1f);
                    ObjectAnimator sponsorScaleY = ObjectAnimator.ofFloat(mLargeSponsor, "scaleY",
                            expanded ? mRectSponsorEnd.height() / mRectSponsorStart.height() : 1f);
                    ObjectAnimator sponsorTranslateX = ObjectAnimator.ofFloat(mLargeSponsor, "translationX",
                            expanded ? mRectSponsorEnd.centerX() - mRectSponsorStart.centerX() : 0f);
                    ObjectAnimator sponsorTranslateY = ObjectAnimator.ofFloat(mLargeSponsor, "translationY",
                            expanded ? mRectSponsorEnd.centerY() - mRectSponsorStart.centerY() : 0f);

                    animations.add(sponsorScaleX);
                    animations.add(sponsorScaleY);
                    animations.add(sponsorTranslateX);
                    animations.add(sponsorTranslateY);
                }

                if (mLargeLogo != null) {
                    // The logo uses the same mapping between its own start and end rectangles.
                    ObjectAnimator logoScaleX = ObjectAnimator.ofFloat(mLargeLogo, "scaleX",
                            expanded ? mRectLogoEnd.width() / mRectLogoStart.width() : 1f);
                    ObjectAnimator logoScaleY = ObjectAnimator.ofFloat(mLargeLogo, "scaleY",
                            expanded ? mRectLogoEnd.height() / mRectLogoStart.height() : 1f);
                    ObjectAnimator logoTranslateX = ObjectAnimator.ofFloat(mLargeLogo, "translationX",
                            expanded ? mRectLogoEnd.centerX() - mRectLogoStart.centerX() : 0f);
                    ObjectAnimator logoTranslateY = ObjectAnimator.ofFloat(mLargeLogo, "translationY",
                            expanded ? mRectLogoEnd.centerY() - mRectLogoStart.centerY() : 0f);

                    animations.add(logoScaleX);
                    animations.add(logoScaleY);
                    animations.add(logoTranslateX);
                    animations.add(logoTranslateY);
                }

                // Cancelling the running set stops it from writing properties over the new one.
                if (mSet != null) {
                    mSet.cancel();
                }

                mSet = new AnimatorSet();
                mSet.playTogether(animations);
                mSet.start();

                // The latest fragment moves its category tabs even while it is not the tab on
                // screen, as long as it exists.
                if (mFragmentLatest != null) {
                    if (expanded) {
                        mFragmentLatest.moveCategoryTabsDown();
                    } else {
                        mFragmentLatest.moveCategoryTabsUp();
                    }
                }
            }
        }
    }

    /**
     * With the sample-licence flag set, a signature and licence from config are registered
     * directly. Otherwise a strict-policy licence check starts, unless one is still waiting for
     * the server.
     */
    private void obtainLicense() {
        if (Config.getBoolean("enable-inapp-voting")) {
            if (Config.getBoolean("inapp-sample-license")) {
                String signature = Config.getString("inapp-sample-license-signature");
                String license = Config.getString("inapp-sample-license-base64_license");
                VotingController.getInstance().registerLicense(signature, license);
            } else {
                if (!mObtainingLicense) {
                    mObtainingLicense = true;
                    mChecker = new LicenseChecker(this, new StrictPolicy());
                    mLicenseHandler = new Handler();
                    mLicenseCallback = new VotingLicenseCallback(mLicenseHandler);
                    mChecker.checkAccess(mLicenseCallback);
                }
            }
        }
    }

    /**
     * Billing is set up only for paid voting with purchases enabled and the voting controller
     * initialised: connect, start setup, then attach this activity as the progress listener.
     */
    @Override
    public void handleInitCompleted() {
        updateVoteOpenTabLabel();
        if (VotingController.getInstance().isInitialized()
                && Config.getBoolean("enable-inapp-voting-purchases")
                && VotingController.getInstance().voteEngineStyle() == VotingController.VoteStyle.Paid) {

            mIabController = IabController.getInstance();
            mIabController.initiateConnection(this);
            mIabController.startSetup();
            mIabController.setVotePurchaseProgressListener(this);
        }
    }


    /**
     * An unregistered controller without authentication gets a licence; obtainLicense runs on the
     * UI thread so its Handler is created there.
     */
    @Override
    public void handleInitNotRegisterd() {
        if (!VotingController.getInstance().isAuthenticated()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    obtainLicense();
                }
            });
        }
    }
    @Override
    public void handleInitLimitReached() {
    }

    @Override
    public void handleInitFailed(int failed_index) {
    }

    @Override
    public void handleVotesLeftChanged(int votes_left) {
    }

    @Override
    public void handleLockedVotesChanged(int locked_votes) {
    }

    /**
     * The live message popup is shown only when the controller reports it as new.
     */
    @Override
    public void handleBroadcastLiveMsgChanged(String msg) {
        showIAVLiveMessageIfNew();
    }

    /**
     * Open and visible state both feed the vote badge, so either change refreshes it.
     */
    @Override
    public void handleBroadcastVotingOpenStateChanged(boolean voting_open) {
        updateVoteOpenTabLabel();
    }

    @Override
    public void handleBroadcastVotingVisibleStateChanged(boolean voting_visible) {
        updateVoteOpenTabLabel();
    }

    @Override
    public void handleBroadcastVotesAvailableChanged() {
    }

    @Override
    public void handleBroadcastAdsEnabledChanged(boolean ads_enabled) {
    }

    @Override
    public void handleBroadcastContestantsUpdated() {
    }

    @Override
    public void handleBroadcastDevicesPerIdUpdated() {
    }

    /**
     * The confirmation popup is optional, controlled by config. For paid voting the purchase order
     * is reported as sent so the billing controller can complete it.
     */
    @Override
    public void handleVoteCompleted(String contestant_name, String iab_order_id) {
        if (Config.getBoolean("voting-show-vote-confirmed-popup")) {
            showVoteAlertPopupOK(contestant_name);
        }

        if (Config.getBoolean("enable-inapp-voting-purchases")
                && VotingController.getInstance().voteEngineStyle() == VotingController.VoteStyle.Paid) {
            IabController.getInstance().handleVotesSentToDrarivex(iab_order_id);
        }
    }

    /**
     * The error popup is shown first; for paid voting the order is then reported as not sent.
     */
    @Override
    public void handleVoteFailedWithMessage(String message, int error_code, int contestant_id, String contestant_name, String iab_order_id) {
        showIAVAlertPopupError(message, error_code);
        if (Config.getBoolean("enable-inapp-voting-purchases")
                && VotingController.getInstance().voteEngineStyle() == VotingController.VoteStyle.Paid) {
            IabController.getInstance().handleVotesNotSentToDrarivex(iab_order_id);
        }
    }

    /**
     * At exactly 3 seconds a waiting message is shown, at exactly 10 a retry message with 10
     * filled in. Past the configured timeout the vote is marked timed out and a restart popup
     * appears: with a timeout of 30, a call at 31 triggers it and a call at 30 does not.
     */
    @Override
    public void handleVoteTimedOut(int seconds_since_started) {
        final int timeout_in_seconds = Config.getInteger("inapp-voting-tec-vote-timeout");
        if (seconds_since_started == 3) {
            Snackbar.make(findViewById(android.R.id.content), Config.getString("voting__waiting_for_server"), Snackbar.LENGTH_LONG).show();
        } else if (seconds_since_started == 10) {
            Snackbar.make(findViewById(android.R.id.content), String.format(Config.getString("voting__waiting_for_server_trying_again"),10), Snackbar.LENGTH_LONG).show();
        } else {
            if (seconds_since_started > timeout_in_seconds) {
                VotingController.getInstance().handleVoteDidTimeOut();
                showVoteAlertPopupTimeout();
            }
        }
    }

    @Override
    public void handleRegisteringInProgress() {
    }

    @Override
    public void handleRegistrationLoginOK() {
    }

    @Override
    public void handleRegistrationLoginFailed(String message) {
    }

    /**
     * Shown on whichever activity is current, on its UI thread; nothing happens without a current
     * activity.
     */
    @Override
    public void handleReportCompleted() {
        final Activity curAct = AppUtils.getCurrentActivity();
        if (curAct != null) {
            curAct.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showReportAlertPopupOK();
                }
            });
        }
    }

    @Override
    public void handleReportFailed(String message, int error_code) {
        showIAVAlertPopupError(message, error_code);
    }

    /**
     * The badge text comes from config, and is set only when the badge view is a TextView.
     */
    private void updateVoteOpenTabLabel() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mVoteOpen != null) {
                    if (VotingController.getInstance().isVoteOpen() && VotingController.getInstance().isVoteVisible()) {
                        if (mVoteOpen instanceof TextView) {
                            ((TextView) mVoteOpen).setText(Config.getString("voting__open_badge"));
                        }
                        mVoteOpen.setVisibility(View.VISIBLE);
                    } else {
                        mVoteOpen.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Shows the message on the current activity only when it is new and non-empty, then marks it
     * read so later broadcasts do not show it again.
     */
    private static void showIAVLiveMessageIfNew() {
        final Activity curAct = AppUtils.getCurrentActivity();
        if (curAct != null) {
            curAct.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String message = VotingController.getInstance().getLiveMsg();
                    if (VotingController.getInstance().isNewLiveMsg() && message.length() > 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(curAct);
                        builder.setTitle(Config.getString("voting__livemsgtitle"));
                        builder.setMessage(message);
                        builder.setPositiveButton(Config.getString("voting__livemsgbutton"), null);
                        AlertDialog alert = builder.create();
                        alert.show();
                        VotingController.getInstance().setLiveMsgRead(message);
                    }
                }
            });
        }
    }


    /**
     * The confirm dialog has no timeout (-1) and passes the user's answer to the given listener.
     */
    @Override
    public void showVoteAlertPopupConfirm(final String contestant_name, final CustomVoteAlert.CustomVoteAlertListener listener) {
        final Activity curAct = AppUtils.getCurrentActivity();
        if (curAct != null) {
            curAct.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CustomVoteAlert customVoteAlert = new CustomVoteAlert(curAct,
                            Config.getString("voting__confirm_vote_title"),
                            contestant_name,
                            "",
                            -1,
                            CustomVoteAlert.VoteDialogType.VoteDialogConfirm,
                            listener);
                    customVoteAlert.show();
                }
            });
        }
    }

    /**
     * The last billing progress and error dialogs, kept so a newer state can dismiss them before
     * showing its own.
     */
    private IabController mIabController = null;
    private CustomVoteAlertIab mCustomVoteAlert;
    private CustomVoteAlertIabError mCustomVoteAlertError;

    /**
     * Any earlier progress or error dialog is dismissed first, so one purchase dialog is visible
     * at a time. FAILED shows the generic error dialog; every other state shows the progress
     * dialog, whose config timeout in seconds is turned into milliseconds.
     */
    public void showVoteAlertPopup(final String contestant_name, final int numberOfVotes, final IabController.VotePurchaseProgress state) {
        final Activity curAct = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final int duration = Config.getInteger("inapp-voting-ok-timeout") * 1000;
                if (mCustomVoteAlert != null && mCustomVoteAlert.isShowing() == true) {
                    mCustomVoteAlert.dismiss();
                }
                if (mCustomVoteAlertError != null && mCustomVoteAlertError.isShowing() == true) {
                    mCustomVoteAlertError.dismiss();
                }
                if (state == IabController.VotePurchaseProgress.FAILED) {
                    CustomVoteAlertIabError customVoteAlertError = new CustomVoteAlertIabError(curAct, Config.getString("voting_errors__unknown_error_message"));
                    mCustomVoteAlertError = customVoteAlertError;
                    customVoteAlertError.show();
                } else {
                    CustomVoteAlertIab customVoteAlert = new CustomVoteAlertIab(curAct, duration, contestant_name, numberOfVotes, state);
                    mCustomVoteAlert = customVoteAlert;
                    mCustomVoteAlert.show();
                }
            }
        });
    }

    /**
     * Static so it can be shown on whichever activity is current; the timeout is given in seconds
     * in config and passed in milliseconds.
     */
    public static void showVoteAlertPopupOK(final String contestant_name) {
        final Activity curAct = AppUtils.getCurrentActivity();
        if (curAct != null) {
            curAct.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final int duration = Config.getInteger("inapp-voting-ok-timeout") * 1000;
                    CustomVoteAlert customVoteAlert = new CustomVoteAlert(curAct,
                            Config.getString("voting_free__vote_confirmed_title"),
                            contestant_name,
                            Config.getString("voting_free__vote_confirmed_message"),
                            duration,
                            CustomVoteAlert.VoteDialogType.VoteDialogSuccess,
                            null);
                    customVoteAlert.show();
                }
            });
        }
    }

    /**
     * Looks up the title and message for the error code in the config list; when several entries
     * match, the last one wins. With no match nothing is shown, and the message argument is not
     * used. A found error stays up for 10 seconds.
     */
    public static void showIAVAlertPopupError(final String error_name, final int error_code) {
        final Activity curAct = AppUtils.getCurrentActivity();
        if (curAct != null) {
            curAct.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final Config.IAVErrorMessage msgs[] = Config.getConfigurationObjectArray ("inapp-voting-tec-error-messages-v2", Config.IAVErrorMessage.class);
                    Config.IAVErrorMessage error = null;
                    if (msgs != null && msgs.length != 0) {
                        for (Config.IAVErrorMessage msg : msgs) {
                            if (msg.error_code == error_code) {
                                error = msg;
                            }
                        }
                    }
                    if (error != null) {
                        final int duration = 10000;
                        CustomVoteAlert customVoteAlert = new CustomVoteAlert(curAct,
                                error.title,
                                error.message,
                                "",
                                duration,
                                CustomVoteAlert.VoteDialogType.VoteDialogFail,
                                null);
                        customVoteAlert.show();
                    }

                }
            });
        }
    }


    /**
     * Success popup for a sent problem report, shown on the current activity with the configured
     * timeout in milliseconds.
     */
    public static void showReportAlertPopupOK() {
        final Activity curAct = AppUtils.getCurrentActivity();
        if (curAct != null) {
            curAct.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final int duration = Config.getInteger("inapp-voting-ok-timeout") * 1000;
                    CustomVoteAlert customVoteAlert = new CustomVoteAlert(curAct,
                            Config.getString("report_problem__success_title"),
                            "",
                            Config.getString("report_problem__success_message"),
                            duration,
                            CustomVoteAlert.VoteDialogType.VoteDialogSuccess,
                            null);
                    customVoteAlert.show();
                }
            });
        }
    }

    /**
     * Uses showRestartPopup on the current activity, so the only way out is restarting the app.
     */
    public void showVoteAlertPopupTimeout() {
        final Activity curAct = AppUtils.getCurrentActivity();
        if (curAct != null) {
            curAct.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showRestartPopup(
                            curAct,
                            Config.getString("voting__timeout_error_title"),
                            Config.getString("voting__timeout_error_message"),
                            Config.getString("voting__timeout_error_button")
                    );
                }
            });
        }
    }

    @Override
    public void showNoNetworkConnectionDialog() {
        showNoInternetWarningDialog();
    }

    /**
     * mErrorDialogShowing blocks a second dialog until onDismissed runs. An IllegalStateException
     * from showing, such as after state has been saved, is only logged.
     */
    private void showNoInternetWarningDialog() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        String errorTitle = Config.getString("reachability_alert__no_network_title");
        String errorMessage = Config.getString("reachability_alert__no_network");

        ErrorMessageDialogFragment frag = ErrorMessageDialogFragment.newInstance(errorTitle,
                errorMessage,
                this);

        if (!mErrorDialogShowing) {
            mErrorDialogShowing = true;
            try {
                if (!frag.isAdded() && (frag.getDialog() == null || !frag.getDialog().isShowing())) {
                    frag.show(ft, "dialog");
                }
            } catch (IllegalStateException e) {
                Log.e(getClass().getSimpleName(), e.getMessage());
            }
        }
    }

    /**
     * Lets the next connection failure show the dialog again.
     */
    @Override
    public void onDismissed() {
        mErrorDialogShowing = false;
    }

    /**
     * Updates the Live Button
     * @param visibility should be either View.VISIBLE or View.GONE
     */
    @Override
    public void updateLiveButton(final int visibility) {
        // Works on the toolbar view; without one, nothing changes.
        final View customView = getActionBarToolbar();
        if (customView != null) {
            setLiveButtonVisible(customView, visibility);
        }
    }

    /**
     * Acts only when the visibility actually changes; becoming visible attaches the click listener
     * that opens the live page.
     */
    public static void setLiveButtonVisible(final View view, int visible) {
        ImageView liveButton = (ImageView) view.findViewById(R.id.image_live_button);
        if (liveButton != null) {
            if (liveButton.getVisibility() != visible) {
                liveButton.setVisibility(visible);

                if (visible == View.VISIBLE) {
                    liveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showLivePage(view.getContext());
                        }
                    });
                }
            }
        }
    }

    /**
     * Tablets use a different live page URL from phones; the page opens in the in-app web view.
     */
    public static void showLivePage(Context ctx) {
        String url = Config.getString("android-live-page-phone");
        if (Utils.isTablet()) {
            url = Config.getString("android-live-page-tablet");
        }
        Intent i = new Intent(ctx, WebviewActivity.class);
        i.putExtra("URL",url);
        ctx.startActivity(i);
    }

    /**
     * Every purchase progress change goes to showVoteAlertPopup, which replaces any dialog already
     * shown.
     */
    @Override
    public void handleVotePurchaseProgressChanged(IabController.VotePurchaseProgress state, final String contestant_name, final int num_votes) {
        showVoteAlertPopup(contestant_name, num_votes, state);
    }


    /**
     * Builds a new highlights fragment on each call.
     */
    @Override
    public Fragment getHighlightsView() {
        return HighlightsFragment.newInstance();
    }

    /**
     * Ignored unless the latest fragment currently exists.
     */
    @Override
    public void requestOpenAppSection(final String filterName) {
        if (mFragmentLatest != null) {
            mFragmentLatest.selectFilter(filterName);
        }
    }
}
