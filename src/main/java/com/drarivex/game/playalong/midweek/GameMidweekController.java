/*
 * Shows the midweek items either as a horizontal pager (on tablets, when a resource flag allows
 * it) or as a list, with an optional embedded poll controller in a header above them. attachView
 * picks the mode, finds the views and creates the matching adapter, so it must run before
 * safeServerUpdate, which uses those fields. Each server event goes through safeServerUpdate: when
 * the event id or state changes, the poll controller is torn down and rebuilt from the first
 * poll's type. The items are then pushed into the active adapter, and the event is forwarded to
 * the poll controller. Taps from either adapter end in selectItem, which opens a browser, an
 * in-app HTML5 screen or a game screen depending on the item type; setLoading can block those
 * taps.
 */
package com.drarivex.game.playalong.midweek;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.drarivex.game.R;
import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.game.shared.playalong.GameController;
import com.drarivex.game.shared.playalong.PlayalongGameController;
import com.drarivex.game.shared.playalong.adsync.Html5Activity;
import com.drarivex.game.shared.playalong.listeners.CommonGameListener;
import com.drarivex.game.shared.playalong.listeners.MidweekListener;
import com.drarivex.game.ui.activities.GameActivity;
import com.drarivex.shared.engine.Utils;
import com.viewpagerindicator.CirclePageIndicator;

public class GameMidweekController extends GameController implements MidweekListener, MidweekPagerAdapter.MidweekItemClickListener {

    private static final int REQUEST_DELAY_SUCCESS = 3;
    private static final int REQUEST_FAILS_ALLOWED = 3;

    private ListView mList;
    private MidweekListAdapter mListAdapter;

    private ViewPager mMidweekPager;
    private MidweekPagerAdapter mPagerAdapter;

    private ProgressBar mSpinnerLoading;

    /**
     * While true, selectItem ignores every tap; only setLoading changes it.
     */
    private boolean mLoadingItem = false;
    /**
     * Stays false on phones; when false only the list views and adapter exist, and when true only
     * the pager ones, so the other pair stays null.
     */
    private boolean mUsePager = false;

    // Poll Stuff...
    private GameController.StatusPanelType mStatusStyle = StatusPanelType.NONE;
    /**
     * Child controller for the current event's poll; it is replaced only when a new event arrives
     * that carries a poll type.
     */
    private GameController mFixedPlayalongController;
    private FrameLayout mFixedPlayalongContainer;
    private RelativeLayout mFixedPlayalongHeader;

    public GameMidweekController(CommonGameListener parent) {
        super(parent);
    }

    /**
     * Stores the style before notifying the listener, so a listener that reads statusPanelType
     * back gets the new value.
     */
    public void updateFriendsPanelStyle(StatusPanelType newStyle) {
        mStatusStyle = newStyle;
        mGameListener.updateFriendsPanelStyle(this);
    }
    @Override
    public StatusPanelType statusPanelType() {
        return mStatusStyle;
    }

    @Override
    public void safeServerUpdate(EventJson result){
        super.safeServerUpdate(result);

        // Check if there is an active poll - if there is, display it.
        if (mLastEvent == null || !mLastEvent.state.equals(result.state) || mLastEvent.eventid != result.eventid) {

            // New event to report on
            mGameListener.resetUsersAvatarBorder();
            // Only events that differ in id or state reach here, so repeated updates for the same
            // event skip the poll rebuild but still refresh the items below.
            mLastEvent = result;

            // Hide all the polls for this new event.
            mFixedPlayalongHeader.setVisibility(View.GONE);

            // Check to see if there is a new poll that needs setting up
            if (result.getPoll(0) != null && result.getPoll(0).data.poll_type != null && !result.getPoll(0).data.poll_type.isEmpty()) {

                // The first poll's type picks both the child controller and its override state; an
                // event without one leaves any existing child in place, with its header hidden,
                // and it still receives serverUpdate below.
                String midweek_poll_state = result.getPoll(0).data.poll_type;

                // Clean up prev instance.
                if(mFixedPlayalongController != null) {
                    // Teardown runs stop, then destroy, then destroyView, and the last step only
                    // when the child ever created a view.
                    mFixedPlayalongController.onStop();
                    mFixedPlayalongController.onDestroy();
                    if (mFixedPlayalongController.getView() != null) {
                        mFixedPlayalongController.onDestroyView();
                    }
                    mFixedPlayalongController = null;
                }

                // Get a new copy of the correct playalong game controller
                mFixedPlayalongController = PlayalongGameController.getInstance().findPlayalongForState(midweek_poll_state, getGameListener(), true);

                // The lookup can return null for a poll type it does not handle; the header then
                // stays hidden and no child receives updates.
                if(mFixedPlayalongController != null) {

                    // Make sure we can Display the Poll
                    mFixedPlayalongHeader.setVisibility(View.VISIBLE);

                    // Initialise the controller with the information we want it to start with
                    mFixedPlayalongController.setMidweekListener(this);
                    mFixedPlayalongController.setUseMidweekLayout(true);
                    mFixedPlayalongController.setMidweekOverrideState(PlayalongGameController.getInstance().getOverrideForMidweekState(midweek_poll_state));

                    // Start the child playalong controller with the activity's inflater and add its view
                    // before the first serverUpdate() reaches it
                    mFixedPlayalongController.start(getActivity().getLayoutInflater());
                    // getView is only read after start, which is where the child gets the inflater
                    // it needs to build its view.
                    mFixedPlayalongContainer.addView(mFixedPlayalongController.getView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                }
            }
        }

        // Set the adapter to either the pager or the list adapter
        if (mUsePager) {
            // The list adapter ignores an empty array and keeps its previous rows.
            mPagerAdapter.updatePool(result.data.items);
        } else {
            mListAdapter.updatePool(result.data.items);
        }

        if(mFixedPlayalongController != null) {
            // Forwarded on every update, including repeats for the same event, after the items
            // have been refreshed.
            mFixedPlayalongController.serverUpdate(result);
        }
    }

    @Override
    public void userPressedHelp() {

    }

    @Override
    public void userPressedRestartGame() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {
        // Only resume is passed to the child; onPause does nothing here.
        if (mFixedPlayalongController != null) {
            mFixedPlayalongController.onResume();
        }
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.game_midweek;
    }

    @Override
    public void attachView(View view) {
        setActivityTitle("");

        if (Utils.isTablet()) {
            // The resource flag is read only on tablets, so a phone always gets the list.
            mUsePager = view.getResources().getBoolean(R.bool.midweek_playalong_tablet_pager);
        }

        // The null check allows layouts without a spinner; it starts hidden until
        // setLoading(true).
        mSpinnerLoading = (ProgressBar) mView.findViewById(R.id.spinner_loading);
        if (mSpinnerLoading != null) {
            mSpinnerLoading.setVisibility(View.GONE);
        }

        if (mUsePager) {
            mPagerAdapter = new MidweekPagerAdapter(getActivity());
            mMidweekPager = (ViewPager) mView.findViewById(R.id.midweek_pager);
            mMidweekPager.setAdapter(mPagerAdapter);
            // Keeps up to five pages on each side alive, because the negative margin below makes
            // several pages visible at once.
            mMidweekPager.setOffscreenPageLimit(5);
            mPagerAdapter.setListener(this);

            final ViewConfiguration vc = ViewConfiguration.get(view.getContext());
            final int touchSlop = vc.getScaledTouchSlop();

            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int screenWidth = size.x;
            int avatarSize = getActivity().getResources().getDimensionPixelOffset(R.dimen.midweek_tablet_item_width);
            int margin_width = getActivity().getResources().getDimensionPixelSize(R.dimen.midweek_pager_tablet_margin);
            // Worked example: screen 1280, item width 400, tablet margin 80 gives margin 800, so
            // each page overlaps the next by 800px and the next page starts 480px after the
            // current one.
            int margin = screenWidth - avatarSize - margin_width;

            mMidweekPager.setPageMargin(-margin);

            // Deal with the click catcher
            final FrameLayout clickCatcher = (FrameLayout) mView.findViewById(R.id.click_catcher);
            // Because pages overlap, taps are detected by hand: only a touch that both starts and
            // ends inside the click catcher's screen bounds, without moving past the touch slop,
            // counts as a click.
            mMidweekPager.setOnTouchListener(new View.OnTouchListener() {

                private float downX;
                private float downY;
                private boolean moved;
                private boolean downInsideCatcher;
                private boolean upInsideCatcher;

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        moved = false;
                        // Raw screen coordinates are used because isViewContains compares against
                        // the view's on-screen location.
                        downX = motionEvent.getRawX();
                        downY = motionEvent.getRawY();

                        downInsideCatcher = isViewContains(clickCatcher, (int) motionEvent.getRawX(), (int) motionEvent.getRawY());
                    }

                    if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                        float deltaX = motionEvent.getRawX() - downX;
                        float deltaY = motionEvent.getRawY() - downY;
                        // Either axis is enough: with a slop of 16, a drag of 20px sideways and
                        // 0px down marks the gesture as moved.
                        if (Math.abs(deltaX) > touchSlop || Math.abs(deltaY) > touchSlop) {
                            moved = true;
                        }
                    }

                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

                        upInsideCatcher = isViewContains(clickCatcher, (int) motionEvent.getRawX(), (int) motionEvent.getRawY());

                        // We are in a click...
                        if (!moved && downInsideCatcher && upInsideCatcher) {
                            view.performClick();
                        }
                    }

                    // Returning false leaves the event to the pager, so swiping between pages
                    // still works.
                    return false;
                }
            });

            // Setup the indicator
            CirclePageIndicator circleIndicator = (CirclePageIndicator) mView.findViewById(R.id.indicator);
            circleIndicator.setViewPager(mMidweekPager);
            circleIndicator.setSnap(true);
            circleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {

                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {

                }
            });
        } else {
            mListAdapter = new MidweekListAdapter(mView.getContext());
            mList = (ListView) mView.findViewById(R.id.list_items);
            mList.setAdapter(mListAdapter);
            // The position is in the adapter's filtered list, which matches what selectItem reads
            // through getValidItem.
            mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    selectItem(position);
                }
            });
        }

        // Play Along stuff...
        mFixedPlayalongHeader = (RelativeLayout) view.findViewById(R.id.layout_header);
        // safeServerUpdate dereferences the header and container without checks, so these must be
        // found before the first server update.
        mFixedPlayalongContainer = (FrameLayout) view.findViewById(R.id.fixed_playalong_container);
    }

    @Override
    public void onClickMidweekItem(int position) {
        // Pager taps take the same path as list taps.
        selectItem(position);
    }

    private void selectItem(int position) {
        // Taps are dropped while loading; note the list position indexes the adapter's filtered
        // items, not the raw server array.
        if (!mLoadingItem) {
            EventJson.ItemJson item;
            if (mUsePager) {
                item = mPagerAdapter.getItem(position);
            } else {
                item = mListAdapter.getValidItem(position);
            }
            // Type comparisons ignore case, but the url prefix checks below are case-sensitive.
            if (item.type.equalsIgnoreCase("adsync")) {
                String url = item.url;
                if (url.startsWith("exthttp")) {
                    String urlToLoadInBrowser = url.replaceFirst("exthttp", "http");
                    if (getActivity() != null) {
                        getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlToLoadInBrowser)));
                    }
                } else {
                    if (url.startsWith("inthttp")) {
                        url = url.replaceFirst("inthttp", "http");
                    }
                    Intent i = new Intent(getActivity(), Html5Activity.class);
                    i.putExtra("HTML5_URL", url);
                    getActivity().startActivity(i);
                }
            } else if (item.type.equalsIgnoreCase("quiz")) {
                // Quiz, event and song_choice all open the game screen with the item's url; types
                // not listed here do nothing.
                GameActivity.launch(getActivity(), item.url);
            } else if (item.type.equalsIgnoreCase("event")) {
                GameActivity.launch(getActivity(), item.url);
            } else if (item.type.equalsIgnoreCase("song_choice")) {
                GameActivity.launch(getActivity(), item.url);
            } else if (item.type.equalsIgnoreCase("songquiz") || item.type.equalsIgnoreCase("picturevideoquiz")) {
                // These two types skip the prefix rewriting and load the url as given.
                Intent i = new Intent(getActivity(), Html5Activity.class);
                i.putExtra("HTML5_URL", item.url);
                getActivity().startActivity(i);
            }
        }
    }

    /**
     * Gates selectItem through mLoadingItem and mirrors the state on the spinner when the layout
     * has one.
     */
    void setLoading(boolean loading) {
        mLoadingItem = loading;
        if (mSpinnerLoading != null) {
            if (loading) {
                mSpinnerLoading.setVisibility(View.VISIBLE);
            } else {
                mSpinnerLoading.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void userClickedExpand() {
        // Expand from midweek to the live buzzer, passing null for the event url
        GameActivity.launch(getActivity(), null, "buzzer_live");
    }

    /**
     * Builds the view's screen rectangle from its location and size; Rect.contains takes the left
     * and top edges and excludes the right and bottom ones, so a 50x40 view at (100,200) accepts x
     * 100..149 and y 200..239.
     */
    private boolean isViewContains(View v, int rx, int ry) {
        int[] l = new int[2];
        v.getLocationOnScreen(l);
        int x = l[0];
        int y = l[1];
        int w = v.getWidth();
        int h = v.getHeight();

        Rect rect = new Rect(x, y, x + w, y + h);
        return rect.contains(rx, ry);
    }

}
