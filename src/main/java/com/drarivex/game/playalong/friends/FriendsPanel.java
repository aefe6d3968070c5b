package com.drarivex.game.playalong.friends;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarivex.game.R;
import com.drarivex.game.playalong.friends.DualChoiceDrawable.Orientation;
import com.drarivex.game.shared.engine.requests.RequestUserScore;
import com.drarivex.game.shared.engine.requests.RequestUserScoreListener;
import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.game.shared.engine.types.EventJson.EventFriends;
import com.drarivex.game.shared.engine.types.UserScoreJson;
import com.drarivex.game.shared.interfaces.FriendsPanelInterface;
import com.drarivex.game.shared.interfaces.GameFragmentInterface;
import com.drarivex.game.shared.playalong.GameController.StatusPanelType;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.OAuthController;
import com.drarivex.shared.engine.config.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.lucasr.twowayview.TwoWayView;

public class FriendsPanel extends RelativeLayout implements FriendsPanelInterface
{
	private RelativeLayout mFriendsLayout;
	private RelativeLayout mLayoutYouScoredPopup;
	private RelativeLayout mHistoryLayout;
	private TextView       mTextScoredMsgTitle;
	private TextView       mTextScoredMsgSubtitle;
	private TextView       mTextScoredMsgScore;
	private GameFragmentInterface mParent;
	private StatusPanelType mViewType;
	private FrameLayout mPlayerLayout;
	private TwoWayView mFriendsListView;
	private FriendListAdapter mFriendsListAdapter;
	private FriendListItem mPlayerItem;

	private EventFriends mPlayer;
	private List<EventFriends> mFriendPool;
	private int mAvatarHeightAndWidth;
	private Boolean mUseBiggerTwitterAvatar = false;
	private int mSocialScoreHeight;
	private String mShowingHistoryForId = "";
	private RequestUserScore mServerRequest;
	private RequestUserScoreListener mRequestHandler;
	private UserScoreJson mServerResult;
	private boolean mServerRequestInProgress = false;
	private boolean mHistoryPopupVisible = false;
	private View mDimmedClickCatcher;
	private TextView mPlayerName;
	private ImageView mPlayerStar;
	private TextView mPlayerScore;
	private TextView mPlayerRank;
	
	public FriendsPanel(Context context) 
	{
		this(context, null, 0);
	}

	public FriendsPanel(Context context, AttributeSet attrs) 
	{
		this(context, attrs, 0);
	}

	public FriendsPanel(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}
	
	public void setParent(GameFragmentInterface parent)
	{
		mParent = parent;
		
		// The adapter exists only after onFinishInflate. Before that, only the field is stored.
		if(mFriendsListAdapter != null) {
			mFriendsListAdapter.setParent(parent);
		}
	}
	
	public List<EventJson.EventFriends> getFriendPool()
	{
		return mFriendPool;
	}
	
	public EventJson.EventFriends getMe()
	{
		return mPlayer;
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		// In the layout editor nothing is looked up, so every view field stays null.
		if (!isInEditMode()) {
			Resources res = getContext().getResources();
			
			// Get the standard avatar width and height. This is needed for generating twitter photo url.
			mAvatarHeightAndWidth = (int)res.getDimension(R.dimen.social_bar_avatar_width);
			
			// The format of the string passed to Twitter, specifying the size of the twitter image, differs based on the screen density.
			mUseBiggerTwitterAvatar = (res.getDisplayMetrics().density > 1);
			
			// Save the height of the social panel score, and use to translate the social panel various ways
			mSocialScoreHeight = res.getDimensionPixelSize(R.dimen.social_bar_score_height);

			LayoutInflater inflater = LayoutInflater.from(getContext());
			
			mFriendsLayout = (RelativeLayout) findViewById(R.id.friends_layout);

			// set up the players details
			mPlayerLayout = (FrameLayout) findViewById(R.id.layout_player);

			// Find the FrameLayout that holds the avatar image.
			FrameLayout playerAvatarLayout = (FrameLayout) findViewById(R.id.layout_player_avatar);

			// inflate the view holder for the avatar
			mPlayerItem = (FriendListItem) inflater.inflate(R.layout.frag_friend_item, this, false);
			// The item was inflated without attaching to a parent, so getRootView returns the item
			// itself.
			playerAvatarLayout.addView(mPlayerItem.getRootView());
			
			mPlayerLayout.setOnClickListener(new OnClickListener() { public void onClick(View v){
				if(mParent != null)                                  mParent.showPlayerProfile();
			}});

			// start up the friends list view
	        mFriendsListAdapter = new FriendListAdapter(getContext());                // use our custom adapter

	        // set up the Friends list view
	        mFriendsListView = (TwoWayView) findViewById(R.id.friends_container);
	        mFriendsListView.setLongClickable(false);
	        mFriendsListView.setAdapter(mFriendsListAdapter);
	        mFriendsListView.setHorizontalScrollBarEnabled(false);
	        mFriendsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            
	        	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
	        		// While the history popup is up, tapping any friend only closes it, so
	        		// selecting someone else takes two taps.
	        		if(mHistoryPopupVisible == true)              hideHistoryPopup();
	        		else                                          selectFriendItem(position);
	        	}
	        });
	        mFriendsListView.setClipChildren(true);
	        mFriendsListView.setClipToPadding(true);

	        // This must run after the adapter is created, because setPanelType calls into it. If
	        // setPanelType was never called, mViewType is null, matches no branch, and the friends
	        // layout starts INVISIBLE.
	        setPanelType(mViewType);

	        mHistoryLayout = (RelativeLayout) findViewById(R.id.history_popup);
			// Both layouts start pushed down by the score height. showHistoryPopup slides them to
			// 0 and hideHistoryPopup slides them back to this offset.
			mFriendsLayout.setTranslationY(mSocialScoreHeight);
			mHistoryLayout.setTranslationY(mSocialScoreHeight);
			mPlayerName = (TextView) findViewById(R.id.text_name);
			mPlayerStar = (ImageView) findViewById(R.id.score_star);
			mPlayerScore = (TextView) findViewById(R.id.text_score);
			mPlayerRank = (TextView) findViewById(R.id.text_rank);
			mDimmedClickCatcher = findViewById(R.id.dimmed_click_catcher);
			
	        // save a reference to the layout that gets displayed when the user gets their score update popup
	        mLayoutYouScoredPopup = (RelativeLayout) findViewById(R.id.layout_socialbar_scored_msg);
	        mTextScoredMsgTitle = (TextView) findViewById(R.id.text_scored_msg_title);
	    	mTextScoredMsgSubtitle = (TextView) findViewById(R.id.text_scored_msg_subtitle);
	        mTextScoredMsgScore = (TextView) findViewById(R.id.text_scored_msg_score);
	        mLayoutYouScoredPopup.setVisibility(View.GONE);
		}
	}

	
	// presents the "you scored" popup
	public void showPlayerScoredPopup(String title, String subtitle, int score)
	{
		// update the text in the layout
		mTextScoredMsgTitle.setText(title);
		mTextScoredMsgSubtitle.setText(subtitle);
		// A score of 50 shows as "+50".
		mTextScoredMsgScore.setText("+" + score);

		// and show the popup
		mLayoutYouScoredPopup.setVisibility(View.VISIBLE);
		// The list is hidden while the popup shows and is made visible again only when the fade
		// ends.
		mFriendsListView.setVisibility(View.GONE);

		// fade out the popup - this prevents it from sticking around forever
        Animation fadeout = new AlphaAnimation(1,0);
        fadeout.setDuration(1000);
        // The delay is the configured seconds times 1000, rounded. For example, 2.5 gives 2500 ms
        // of full opacity, then the 1000 ms fade, for 3500 ms in all.
        fadeout.setStartOffset(Math.round(Config.getDouble("predictor-reveal-popup-time-in-seconds") * 1000));
        fadeout.setAnimationListener(new Animation.AnimationListener() 
        {  
            public void onAnimationEnd(Animation animation) 
            {
            	mLayoutYouScoredPopup.setVisibility(View.GONE);
            	mFriendsListView.setVisibility(View.VISIBLE);
            }
  
            public void onAnimationRepeat(Animation animation) {}
  
            public void onAnimationStart(Animation animation) {}
        });
        
        mLayoutYouScoredPopup.setAnimation(fadeout);
	}

	// switches the panel between the friends list, the dual rater friends list and hidden
    public void setPanelType(StatusPanelType type)
    {
    	mViewType = type;
    	
    	// show the friends list in the matching style, or hide it
		if(mViewType == StatusPanelType.FRIENDS)
		{
			mFriendsLayout.setVisibility(View.VISIBLE);
			mFriendsListAdapter.setDualRaterStyle(false);
		}
		else if (mViewType == StatusPanelType.DUAL_RATER_FRIENDS) 
		{
			mFriendsLayout.setVisibility(View.VISIBLE);
			mFriendsListAdapter.setDualRaterStyle(true);
		}
		else
		{
			// hide this part
			mFriendsLayout.setVisibility(View.INVISIBLE);
		}
    }

	/**
	 * Returns a copy, so the caller's map is not changed. Every entry flagged as me is dropped,
	 * not just the first.
	 */
	private HashMap<String, EventFriends> removeMeFromFriends(HashMap<String, EventFriends> friendsMap)
	{
		// Remove the current user from the friends list, if it exists
		if(friendsMap == null)
			return null;
		HashMap<String, EventFriends> _friendsMap = new HashMap<String, EventFriends>();
		_friendsMap.putAll(friendsMap);

		Iterator<EventFriends> _it = _friendsMap.values().iterator();
		while(_it.hasNext())
		{
			EventFriends friend = _it.next();

			if(friend.me)
				_it.remove();
		}

		return _friendsMap;
	}

	/**
	 * Shows the default avatar when no avatar URL is stored, otherwise the stored URL sized to the
	 * avatar dimension.
	 */
	public void updatePlayer()
	{
        // Load the default profile picture
		String player_avatar = GameUtils.getDrarivexUserAvatarUrl();
		
		// if the player isn't logged in, this will be empty - in that case, just use the default avatar image
		if(player_avatar.isEmpty())
		{
			mPlayerItem.setDefaultAvatar();
		}
		else
		{
			// the player has an avatar image, so apply the size to the URL... who doesn't like embedding attributes in URL's?
			mPlayerItem.updateAvatarImage(GameUtils.getSizedAvatarUrl(player_avatar, mUseBiggerTwitterAvatar, mAvatarHeightAndWidth, mAvatarHeightAndWidth));
		}			
	}
	
	// this generates the complete friend pool
	private List<EventFriends> generateFriendsPool(EventJson result)
	{
		List<EventFriends> friendPool = new ArrayList<EventFriends>(20);

		// sanity checks - if we have no quick polls or predictor questions then show nothing
		if (result.data.polls == null && result.data.results == null)
    		return friendPool;
		
		HashMap<String, EventFriends> friendsMap = removeMeFromFriends(result.getFriends());
		HashMap<String, EventFriends> usersMap = result.getUsers();
		// mPlayer is replaced even when null, and the avatar and border are refreshed only when it
		// is non-null.
		mPlayer = result.getMe();

		// Update the player's profile info.
		if(mPlayer != null)
		{
			GameUtils.setDrarivexUserAvatarUrl(mPlayer.avatar_url);
			GameUtils.setDrarivexUserName(mPlayer.name);

			// updatePlayer reads the avatar url back via GameUtils.getDrarivexUserAvatarUrl().
			updatePlayer();
			updatePlayerBorder();
		}
		
		// if we have no friends at all, just return
		if (friendsMap == null || usersMap == null)
			return friendPool;

    	Iterator<EventFriends> fit = friendsMap.values().iterator();
    	Iterator<EventFriends> uit = usersMap.values().iterator();

    	// Friends are added first, then other users. The friend flag is written onto the
    	// EventFriends objects held by the result's maps.
    	while(fit.hasNext())
    	{
    		EventFriends next = fit.next();

    		next.friend = true;

    		friendPool.add(next);
    	}

    	while(uit.hasNext())
    	{
    		EventFriends next = uit.next();

    		next.friend = false;

    		friendPool.add(next);
    	}

    	return friendPool;
	}
	
	public void serverUpdate(EventJson result, int questionIndex)
	{
		// A fresh list is built on every update, and the adapter is handed this list rather than
		// the generated one.
		mFriendPool = new ArrayList<EventFriends>();

		// we've created the entire friend pool but stored it off locally
		List<EventFriends> friendsPool = generateFriendsPool(result);
    	mFriendPool.addAll(friendsPool);
		
	    // and process into the adapter
		if(mFriendsListAdapter != null)
		{
	    	mFriendsListAdapter.updateFriendPool(mFriendPool);
		}		
	}
	
    private void updatePlayerBorder()
    {
		// This dereferences mParent without a check, so setParent must have been called before any
		// server update that carries the player.
		if(mViewType == StatusPanelType.DUAL_RATER_FRIENDS)
		{
			int border_resource_0 = mParent.getBorderResourceForFriend(mPlayer, 0);
			int border_resource_1 = mParent.getBorderResourceForFriend(mPlayer, 1);
			mPlayerItem.setDualBorderColor(border_resource_0, Orientation.LEFT);
			mPlayerItem.setDualBorderColor(border_resource_1, Orientation.RIGHT);
		}
		else 
		{
	        int border_resource = mParent.getBorderResourceForFriend(mPlayer, 0);
	        setUsersAvatarBorder(border_resource);
		}
    }

	public void setUsersAvatarBorder(int color)
	{
		mPlayerItem.setImageBorderColor(color);
	}

	public void setUsersAvatarDualBorder(int color0, int color1)
	{
		mPlayerItem.setDualBorderColor(color0, Orientation.LEFT);
		mPlayerItem.setDualBorderColor(color1, Orientation.RIGHT);
	}

	private void selectFriendItem(int position)
	{
		EventFriends friend = (EventFriends) mFriendsListAdapter.getItem(position);

		// Tapping the friend whose history is already shown toggles the popup closed.
		if(mShowingHistoryForId.equalsIgnoreCase(friend.id))
		{
			// if we're already showing this person, then close the popup
			mShowingHistoryForId = "";
			hideHistoryPopup();
    		mFriendsListAdapter.setFriendGraphicSelected("");
		}
		else
		{
			// Track this friend id here, since clicking on the same friend should hide it.
			mShowingHistoryForId = friend.id;
			showHistoryPopup(friend.id, friend.name);
    		mFriendsListAdapter.setFriendGraphicSelected(friend.id);
		}
	}
	
	public void updateLoginStates(boolean loggedInFB, boolean loggedInTw)
	{
	}

    void showHistoryPopup(String userid, String name) 
    {
    	mHistoryPopupVisible = true;
    	
		// Send the request to the server asking for this user's details.
		requestHistoryFromServer(OAuthController.getInstance().Consumer(), userid);
		
		// Update the player details
		setPlayerDetails(name);

		// dim out the player avatar
		mPlayerItem.animate().alpha(0.5f);
		
		// fade in the catcher view, so that the user can't touch anything
		mDimmedClickCatcher.animate().alpha(1.0f);
		
		// push the friends bar up to the top
		mFriendsLayout.animate().translationY(0);
		
		// and push the history popup back up
		mHistoryLayout.animate().translationY(0);

		// and enable the catcher
		mDimmedClickCatcher.setClickable(true);
		
		// The listener is replaced on each show. Clicks reach it only while the catcher is
		// clickable, which hideHistoryPopup turns off.
		mDimmedClickCatcher.setOnClickListener(new OnClickListener(){ public void onClick(View v){
			hideHistoryPopup();
		}});
		
		// The player's own profile cannot be opened while the history popup is up.
		// hideHistoryPopup restores this.
		mPlayerLayout.setClickable(false);
	}

	void hideHistoryPopup()
	{
    	mHistoryPopupVisible = false;

    	// undim out the player avatar
		mPlayerItem.animate().alpha(1.0f);
		
		// fade out the catcher
		mDimmedClickCatcher.animate().alpha(0.0f);
		
		// push the friends bar back down
		mFriendsLayout.animate().translationY(mSocialScoreHeight);
		
		// and push the history popup back down
		mHistoryLayout.animate().translationY(mSocialScoreHeight);

		// don't let it be clicked
		mDimmedClickCatcher.setClickable(false);
		
		// This clears the tracked id and selection on every close path, including the catcher and
		// list taps.
		mShowingHistoryForId = "";
		mFriendsListAdapter.setFriendGraphicSelected("");
		mPlayerLayout.setClickable(true);
	}

	void requestHistoryFromServer(CommonsHttpOAuthConsumer consumer, String userid)
	{
		// Only one score request runs at a time. If another friend is picked while a reply is
		// pending, no request is sent for them, and the pending reply fills the fields under the
		// new name.
		if(!mServerRequestInProgress)
		{
			mServerRequestInProgress = true;
			
	        // Create a request handler, and request.
	        mRequestHandler = new RequestUserScoreListener() {
	            @Override
	            public void doUserScoreUpdate(UserScoreJson jsonObject) {
	                mServerResult = jsonObject;
	                mServerRequestInProgress = false;

	        		if(mServerResult != null && mServerResult.score != null && mServerResult.rank != null)
	        		{
	            		
	        			// Update the player details in the history popup.
	        			showPlayerScoreAndRank(mServerResult.score, mServerResult.rank);
	        		}
	        		else
	        		{
	        			// have to tell the datafields to clear out and show nothing
	        			showPlayerScoreAndRank(0, -1);
	        		}
	            }
	            @Override
	            public void doUserScoreError() {
	                mServerRequestInProgress = false;
	    			showPlayerScoreAndRank(0, -1);
	            }
	        };

	        mServerRequest = new RequestUserScore(mRequestHandler);
	        mServerRequest.getUserScore(userid, consumer);
		}
	}

	void setPlayerDetails(String name)
	{
		mPlayerName.setText(name);
		// Score, star and rank stay hidden until the server replies; showPlayerScoreAndRank fades
		// them back in.
		mPlayerStar.setAlpha(0.0f);
		mPlayerScore.setAlpha(0.0f);
		mPlayerRank.setAlpha(0.0f);
	}
	
	private void showPlayerScoreAndRank(int score, int rank)
	{
		mPlayerScore.setText(GameUtils.createFormattedOrdinalNumber(score));
		mPlayerScore.animate().alpha(1.0f);
		mPlayerStar.animate().alpha(1.0f);

		// A negative rank means there is none to show.
		if(rank >= 0)
		{
	        String value = GameUtils.createFormattedOrdinalNumberWithSuffix(rank);
			mPlayerRank.setText(value);
			mPlayerRank.animate().alpha(1.0f);
		}
	}
}
