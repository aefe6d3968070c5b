/*
 * Shows the game scoreboard: the player's own avatar, name and score above a list that switches
 * between everyone's scores and friends' scores, with Facebook and Twitter login buttons and a
 * share button. A scoreboard request starts in onCreate, and its success callback stores the
 * response in mScoreboard and the player's data in mUser. That response may arrive before or after
 * onCreateView builds the views, so the UI updaters check for missing views or data and do nothing
 * until both exist. The selected tab decides which list in the response feeds the adapter, and the
 * friends tab shows a login prompt instead while neither network is connected. The fragment
 * registers with the OAuthController singleton in onCreate and unregisters in onDestroy, and each
 * successful login or logout fetches the scoreboard again so the lists and login UI follow the new
 * state.
 */
package com.drarivex.game.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.drarivex.game.R;
import com.drarivex.game.engine.requests.GameScoreboardRequest;
import com.drarivex.game.engine.types.GameFilterJson;
import com.drarivex.game.engine.types.GameScoreboardJson;
import com.drarivex.game.ui.adapters.ScoreboardAdapter;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.OAuthController;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.social.ShareHelper;
import com.drarivex.shared.ui.fragments.BasicDialogFragment;
import com.drarivex.shared.ui.utils.CircleTransform;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

public class ScoreboardFragment extends Fragment implements OAuthController.OAuthControllerListener ,
        GameScoreboardRequest.GameScoreboardListener, BasicDialogFragment.BasicDialogListener{

    // Request codes of the login disclaimer dialogs
    private static final int            BASIC_DIALOG_LOGIN_FACEBOOK_DISCLAIMER = 1337;
    /**
     * The two codes must stay distinct: onAffirmativePressed tells the Facebook dialog from the
     * Twitter dialog only by comparing against them.
     */
    private static final int            BASIC_DIALOG_LOGIN_TWITTER_DISCLAIMER  = 7331;
    /**
     * Both disclaimer dialogs are shown under this one tag.
     */
    private static final String         BASIC_DIALOG_FRAG_TAG                  = "BASIC_DIALOG_FRAG";

    private ListView                    mListScoreboard                 = null;
    private ScoreboardAdapter           mScoreboardAdapter              = null;
    /**
     * Created with the fragment as its listener, so handleGameScoreboardSuccess and
     * handleGameScoreboardFailed are called back on this instance.
     */
    private GameScoreboardRequest       mGameScoreboardRequest          = new GameScoreboardRequest(this);
    /**
     * Stays null until onCreateView selects EVERYONE. A response that arrives earlier passes null
     * to setTabSelected, which then changes nothing.
     */
    private Tab                         mSelectedTab                    = null;
    private FrameLayout                 mButtonAllScores;
    private FrameLayout                 mButtonFriendScores;
    private ImageView                   mImageAllScores;
    private ImageView                   mImageFriendScores;
    private TextView                    mTextAllScores;
    private TextView                    mTextFriendScores;
    private RelativeLayout              mImageLoginFacebook;
    private RelativeLayout              mImageLoginTwitter;
    private RelativeLayout              mLayoutLoginOptions;
    private LinearLayout                mLayoutLoginOptionsTablet;
    private RelativeLayout              mLayoutPlayerInfo;
    private ImageView                   mPlayerImage;
    private TextView                    mPlayerName;
    private TextView                    mPlayerScore;
    private TextView                    mTextLoginOptions;
    private TextView                    mTextLoginFacebook;
    private TextView                    mTextLoginTwitter;
    private TextView                    mTextLoginToSeeFriends;
    /**
     * Built by setUserInfo from the response's user, with the avatar URL and name replaced by
     * values from GameUtils. It is read by updateUserUI and shareScore, and stays null until the
     * first successful response, so sharing does nothing before then.
     */
    private GameFilterJson              mUser;
    private ImageView                   mButtonShare                    = null;
    /**
     * Latest successful response. It holds both lists, everyone and friends, so switching tabs
     * needs no new request.
     */
    private GameScoreboardJson          mScoreboard;

    /**
     * Picks which list of mScoreboard the adapter shows. updateListAdapter also uses it to decide
     * whether the friends login prompt replaces the list.
     */
    public enum Tab {
        EVERYONE,
        FRIENDS
    }

    /*******************************************************************************************************************
     * Lifecycle
     ******************************************************************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(false);
        super.onCreate(savedInstanceState);
        getActivity().setTitle("");

        // Must be balanced by the removeOAuthListener call in onDestroy, or the singleton keeps
        // calling back into a destroyed fragment.
        OAuthController.getInstance().addOAuthListener(this);

        // Issued before any view exists. The success path copes with that: it stores the data, and
        // onCreateView later applies it through setTabSelected and updateUserUI.
        doRequestScoreboard();

    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast throws ClassCastException if the host activity is not an AppCompatActivity. It
        // runs on every resume, so the controller always holds the activity in the foreground.
        OAuthController.getInstance().setActiveActivity((AppCompatActivity) getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        OAuthController.getInstance().removeOAuthListener(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate
        View view = inflater.inflate(getLayoutId(), container, false);
        // The adapter is created on every view creation. Data already in mScoreboard reaches it
        // through the setTabSelected call at the end of this method.
        mListScoreboard = (ListView) view.findViewById(R.id.list_scoreboard);
        mScoreboardAdapter = new ScoreboardAdapter(getActivity());
        mListScoreboard.setAdapter(mScoreboardAdapter);

        mListScoreboard.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                    }
                }
        );

        mPlayerImage = (ImageView)view.findViewById(R.id.avatar);
        mPlayerName = (TextView)view.findViewById(R.id.text_player_name);
        mPlayerScore = (TextView)view.findViewById(R.id.text_playerscore);

        // On tablets the same id is read as a LinearLayout, and only the matching field is set.
        // showLoginOptionsIfNeeded branches on Utils.isTablet in the same way to pick the field
        // that is not null.
        if (Utils.isTablet()) {
            mLayoutLoginOptionsTablet = (LinearLayout) view.findViewById(R.id.layout_options);
        } else {
            mLayoutLoginOptions = (RelativeLayout) view.findViewById(R.id.layout_options);
        }

        mImageLoginFacebook = (RelativeLayout)view.findViewById(R.id.button_login_facebook);
        mImageLoginFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap while already connected does nothing. Otherwise the resource flag decides
                // whether a disclaimer dialog comes first, and its affirmative button then signs
                // in through onAffirmativePressed.
                if (!OAuthController.getInstance().isFBConnected()) {
                    if (getResources().getBoolean(R.bool.show_facebook_disclaimer) == true) {
                        showFacebookDisclaimer();
                    } else {
                        OAuthController.getInstance().doSignIntoFacebook();
                    }
                }
            }
        });

        mImageLoginTwitter = (RelativeLayout)view.findViewById(R.id.button_login_twitter);
        mImageLoginTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!OAuthController.getInstance().isTwitterConnected()) {
                    if (getResources().getBoolean(R.bool.show_twitter_disclaimer) == true) {
                        showTwitterDisclaimer();
                    } else {
                        OAuthController.getInstance().doSignIntoTwitter(false);
                    }
                }
            }
        });

        mTextLoginFacebook = (TextView) view.findViewById(R.id.text_login_facebook);
        // These two labels are null-checked because the layout may lack them. The views looked up
        // without checks below must exist in any layout returned by getLayoutId.
        if (mTextLoginFacebook != null) {
            mTextLoginFacebook.setText(Config.getString("facebook__login_with_facebook"));
        }

        mTextLoginTwitter = (TextView) view.findViewById(R.id.text_login_twitter);
        if (mTextLoginTwitter != null) {
            mTextLoginTwitter.setText(Config.getString("twitter__login_with_twitter"));
        }

        mButtonAllScores = (FrameLayout)view.findViewById(R.id.tab_all_scores);
        mButtonAllScores.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTabSelected(Tab.EVERYONE);
            }
        });

        mButtonFriendScores = (FrameLayout)view.findViewById(R.id.tab_friends_scores);
        mButtonFriendScores.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTabSelected(Tab.FRIENDS);
            }
        });

        mImageAllScores = (ImageView)view.findViewById(R.id.image_all_scores);
        mImageFriendScores = (ImageView)view.findViewById(R.id.image_friends_scores);

        mTextAllScores = (TextView)view.findViewById(R.id.text_tab_all_scores);
        mTextAllScores.setText(Config.getString("scoreboard__everyone"));

        mTextFriendScores = (TextView)view.findViewById(R.id.text_tab_friends_scores);
        mTextFriendScores.setText(Config.getString("scoreboard__friends"));


        mTextLoginOptions = (TextView)view.findViewById(R.id.text_login_options);
        mTextLoginToSeeFriends = (TextView)view.findViewById(R.id.text_login_to_see_friends);
        mTextLoginOptions.setText(Config.getString("scoreboard__login"));
        mTextLoginToSeeFriends.setText(Config.getString("scoreboard__see_friends_on_the_scoreboard"));
        // Hidden by default. updateListAdapter shows it only on the friends tab while neither
        // Facebook nor Twitter is connected.
        mTextLoginToSeeFriends.setVisibility(View.GONE);

        mButtonShare = (ImageView) view.findViewById(R.id.image_share);
        mButtonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareScore();
            }
        });




        // Runs after every view is bound, so selectTab, updateListAdapter and updateUserUI find
        // their views. If a response already arrived, it is shown here.
        setTabSelected(Tab.EVERYONE);
        showLoginOptionsIfNeeded();
        updateUserUI();

        return view;
    }

    /**
     * Overriding layouts must supply the same view ids, because onCreateView dereferences most
     * lookups without null checks.
     */
    protected int getLayoutId() {
        return R.layout.fragment_scoreboard;
    }
    /*******************************************************************************************************************
     * Share
     ******************************************************************************************************************/

    private void shareScore() {
        if (mUser != null) {
            String share_text = "";
            // A positive rank picks the logged-in text, filled with score and ranked position. For
            // example, rank 3 becomes "3" followed by GameUtils.findOrdinalSuffixOf(3). A null or
            // non-positive rank falls back to the text with the score only.
            if (mUser.rank != null && mUser.rank > 0) {
                share_text = String.format(Config.getString("scoreboard__share_text_logged_in"), String.valueOf(mUser.score), String.valueOf(mUser.rank + GameUtils.findOrdinalSuffixOf(mUser.rank)));
            } else {
                share_text = String.format(Config.getString("scoreboard__share_text_not_logged_in"), String.valueOf(mUser.score));
            }
            ShareHelper.share("", share_text, getActivity());
        }
    }

    /*******************************************************************************************************************
     * Requests
     ******************************************************************************************************************/

    private void doRequestScoreboard() {
        if (mGameScoreboardRequest != null) {
            mGameScoreboardRequest.getScoreboard();
        }
    }

    /*******************************************************************************************************************
     * Request callbacks
     ******************************************************************************************************************/

    @Override
    public void handleGameScoreboardSuccess(GameScoreboardJson result) {
        // Stored before setUserInfo runs, so the mScoreboard check in updateUserUI passes when
        // setUserInfo calls it.
        mScoreboard = result;
        setUserInfo(result.user);
        // Re-applies the current tab so the new lists reach the adapter. Before onCreateView,
        // mSelectedTab is null and nothing changes.
        setTabSelected(mSelectedTab);
        showLoginOptionsIfNeeded();
    }

    @Override
    public void handleGameScoreboardFailed() {

    }

    /*******************************************************************************************************************
     * Data
     ******************************************************************************************************************/

    private void setUserInfo(GameFilterJson user) {
        // A null user from the response is replaced by an empty GameFilterJson, so updateUserUI
        // and shareScore always see an object after the first success.
        mUser             = user;
        if (mUser == null) {
            mUser = new GameFilterJson();
        }

        // Used only when the fragment is detached. Otherwise the configured default name is passed
        // to GameUtils.getDrarivexUserName.
        String default_user_name = "Player";

        if (getActivity() != null) {
            default_user_name = Config.getString("scoreboard__default_player_name");
        }
        // The avatar and name always come from GameUtils, never from the response. Only rank and
        // score come from the server's user.
        mUser.avatar_url  = GameUtils.getDrarivexUserAvatarUrl();
        mUser.name        = GameUtils.getDrarivexUserName(default_user_name);
        if (user != null) {
            mUser.rank    = user.rank;
        }

        updateUserUI();
    }

    /*******************************************************************************************************************
     * Update UI
     ******************************************************************************************************************/

    private void updateUserUI() {
        // Does nothing until the first scoreboard response has arrived and the views exist. This
        // lets onCreateView and setUserInfo call it in either order. The score shown below is read
        // from mUser, which setUserInfo fills before mScoreboard is used here.
        if (getActivity() == null || mScoreboard == null) {
            return;
        }
        if (mPlayerImage == null || mPlayerName == null || mPlayerScore == null) {
            return;
        }
        Context ctx = AppContextProvider.getContext();

        // An empty URL or name falls back to the default drawable or the unknown-player name.
        if (mUser != null) {


            if (mUser.avatar_url != null && mUser.avatar_url.length() > 0) {
                //Avatar
                int avatar_size = (int)getResources().getDimension(R.dimen.social_bar_avatar_width);
                String resized_url = ParamStringUtils.createParamUrl(mUser.avatar_url, avatar_size, avatar_size);
                resized_url = GameUtils.getSizedAvatarUrl(resized_url, true, avatar_size, avatar_size);
                // Picasso shows the default avatar while loading and on failure, crops it to a
                // circle, and with fit() scales it to the ImageView's measured size.
                Picasso.with(ctx).load(resized_url).placeholder(R.drawable.default_avatar).error(R.drawable.default_avatar).transform(new CircleTransform()).fit().into(mPlayerImage);
            } else {
                // Loaded through Picasso rather than set directly, so the default image gets the
                // same circle crop.
                Picasso.with(ctx).load(R.drawable.default_avatar).placeholder(R.drawable.default_avatar).error(R.drawable.default_avatar).transform(new CircleTransform()).fit().into(mPlayerImage);
            }

            // Name
            if (mUser.name != null && mUser.name.length() > 0) {
                mPlayerName.setText(mUser.name);
            } else {
                String name = Config.getString("scoreboard__unknown_player_name");
                mPlayerName.setText(name);
            }
        } else {

            Picasso.with(ctx).load(R.drawable.default_avatar).placeholder(R.drawable.default_avatar).error(R.drawable.default_avatar).transform(new CircleTransform()).fit().into(mPlayerImage);
            String name = Config.getString("scoreboard__unknown_player_name");
            mPlayerName.setText(name);
        }

        // Score
        mPlayerScore.setText(GameUtils.createFormattedOrdinalNumber(mUser.score != null ? mUser.score : 0));
    }

    /*******************************************************************************************************************
     * Tabs
     ******************************************************************************************************************/

    private void deSelectTab(Tab tab) {
        // Only mImageAllScores is checked. The other tab views are bound together with it in
        // onCreateView, so they are assumed present once it is.
        if (mImageAllScores != null) {
            if (tab == Tab.EVERYONE) {
                mImageAllScores.setSelected(false);
                mImageAllScores.setImageResource(R.drawable.btn_scoreboard_deselected);
                mTextAllScores.setAlpha(0.4f);
            } else if (tab == Tab.FRIENDS) {
                mImageFriendScores.setSelected(false);
                mImageFriendScores.setImageResource(R.drawable.btn_scoreboard_deselected);
                mTextFriendScores.setAlpha(0.4f);
            }
        }

    }

    /**
     * A selected tab is drawn at full opacity with the selected background, against 0.4 alpha for
     * a deselected one.
     */
    private void selectTab(Tab tab) {
        if (mImageAllScores != null) {
            if (tab == Tab.EVERYONE) {
                mImageAllScores.setSelected(true);
                mImageAllScores.setImageResource(R.drawable.btn_scoreboard_selected);
                mTextAllScores.setAlpha(1.f);
            } else if (tab == Tab.FRIENDS) {
                mImageFriendScores.setSelected(true);
                mImageFriendScores.setImageResource(R.drawable.btn_scoreboard_selected);
                mTextFriendScores.setAlpha(1.f);
            }
        }

    }

    /**
     * The chosen tab is stored before anything is drawn, because updateListAdapter reads
     * mSelectedTab rather than a parameter. A null tab touches no tab view but still refreshes the
     * login options and the list.
     */
    private void setTabSelected(Tab tab) {
        mSelectedTab = tab;
        if (tab == Tab.EVERYONE) {
            selectTab(Tab.EVERYONE);
            deSelectTab(Tab.FRIENDS);
        } else if (tab == Tab.FRIENDS) {
            selectTab(Tab.FRIENDS);
            deSelectTab(Tab.EVERYONE);
        }
        showLoginOptionsIfNeeded();
        updateListAdapter();
    }

    /*******************************************************************************************************************
     * Set List Adapter
     ******************************************************************************************************************/

    private void updateListAdapter() {
        // Null means onCreateView has not run yet. mListScoreboard is bound earlier in the same
        // method, so it is non-null whenever this check passes.
        if (mTextLoginToSeeFriends == null) {
            return;
        }
        mTextLoginToSeeFriends.setVisibility(View.GONE);
        if (mSelectedTab == Tab.EVERYONE) {
            if (mScoreboard != null && mScoreboardAdapter != null) {
                mScoreboardAdapter.updatePool(mScoreboard.everyone);
                mListScoreboard.setVisibility(View.VISIBLE);
            }
        } else if (mSelectedTab == Tab.FRIENDS) {
            if (mScoreboard != null && mScoreboardAdapter != null) {
                // With neither network connected, the friends list is not shown at all. The prompt
                // replaces it, and the adapter keeps whatever pool it held before.
                if (!OAuthController.getInstance().isFBConnected() && !OAuthController.getInstance().isTwitterConnected()) {
                    mTextLoginToSeeFriends.setVisibility(View.VISIBLE);
                    mListScoreboard.setVisibility(View.GONE);
                } else {
                    mScoreboardAdapter.updatePool(mScoreboard.friends);
                    mListScoreboard.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /*******************************************************************************************************************
     * SHOW/HIDE Login options
     ******************************************************************************************************************/

    private void showLoginOptionsIfNeeded() {
        // Also guards the getActivity calls in isTablet and Config lookups during teardown, when
        // callbacks can still arrive.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // Tablets keep the login block visible and relabel each button with its connection state.
        // Phones instead hide the whole block once either network is connected.
        if(Utils.isTablet()) {
            if (mLayoutLoginOptionsTablet != null) {
                if (!OAuthController.getInstance().isFBConnected()) {
                    mTextLoginFacebook.setText(Config.getString("facebook__login_with_facebook"));
                } else {
                    mTextLoginFacebook.setText(Config.getString("facebook__logged_with_facebook"));
                }
                if (!OAuthController.getInstance().isTwitterConnected()) {
                    mTextLoginTwitter.setText(Config.getString("twitter__login_with_twitter"));
                } else {
                    mTextLoginTwitter.setText(Config.getString("twitter__logged_with_twitter"));
                }
            }
        } else {
            if (mLayoutLoginOptions != null) {
                if (!OAuthController.getInstance().isFBConnected() && !OAuthController.getInstance().isTwitterConnected()) {
                    mLayoutLoginOptions.setVisibility(View.VISIBLE);
                } else {
                    mLayoutLoginOptions.setVisibility(View.GONE);
                }
            }
        }
    }

    /*******************************************************************************************************************
     * Dialogs
     ******************************************************************************************************************/

    @Override
    public void onAffirmativePressed(int requestCode) {

        // Only the affirmative button starts a sign-in. Declining a disclaimer leaves the user
        // logged out, because onNegativePressed does nothing.
        if (requestCode == BASIC_DIALOG_LOGIN_FACEBOOK_DISCLAIMER) {
            OAuthController.getInstance().doSignIntoFacebook();
        } else if (requestCode == BASIC_DIALOG_LOGIN_TWITTER_DISCLAIMER) {
            OAuthController.getInstance().doSignIntoTwitter(false);
        }
    }

    @Override
    public void onNegativePressed(int requestCode) {

    }

    private void showFacebookDisclaimer() {
        String title = Config.getString("facebook__social_login_disclaimer_title_facebook");
        String message = Config.getString("facebook__social_login_disclaimer_message");
        BasicDialogFragment fragment = BasicDialogFragment.newInstance(title, message, BASIC_DIALOG_LOGIN_FACEBOOK_DISCLAIMER);
        fragment.setListener(this);
        // Needs an attached activity: getActivity is dereferenced directly, and both callers are
        // click handlers, which run only while the view exists.
        fragment.show(getActivity().getSupportFragmentManager(), BASIC_DIALOG_FRAG_TAG);
    }

    private void showTwitterDisclaimer() {
        String title = Config.getString("twitter__social_login_disclaimer_title_twitter");
        String message = Config.getString("facebook__social_login_disclaimer_message");
        BasicDialogFragment fragment = BasicDialogFragment.newInstance(title, message, BASIC_DIALOG_LOGIN_TWITTER_DISCLAIMER );
        fragment.setListener(this);
        fragment.show(getActivity().getSupportFragmentManager(), BASIC_DIALOG_FRAG_TAG);
    }


    /*******************************************************************************************************************
     * OAuthControllerListener callbacks
     ******************************************************************************************************************/

    @Override
    public void onTBFacebookComplete(CommonsHttpOAuthConsumer consumer, boolean quiet) {
        // Logging in or out changes the friends list and the login UI, so the scoreboard is
        // fetched again. Its success callback refreshes the tab and the login options.
        doRequestScoreboard();
    }

    /**
     * Failures and cancellations leave the current scoreboard and login state as they are, so none
     * of these callbacks issues a request.
     */
    @Override
    public void onTBFacebookFail() {

    }

    @Override
    public void onTBFacebookLogoutSuccess(CommonsHttpOAuthConsumer consumer) {
        doRequestScoreboard();
    }

    @Override
    public void onTBFacebookLogoutFail() {

    }

    @Override
    public void onTBFacebookCancelled() {

    }

    @Override
    public void onTBTwitterComplete(CommonsHttpOAuthConsumer consumer, boolean quiet) {
        doRequestScoreboard();
    }

    @Override
    public void onTBTwitterFail(OAuthServerRequest.OAuthServerRequestListener.ErrorType e, Exception ee) {

    }

    @Override
    public void onTBTwitterLogoutSuccess(CommonsHttpOAuthConsumer consumer) {
        doRequestScoreboard();
    }

    @Override
    public void onTBTwitterLogoutFail() {

    }

    @Override
    public void onTBTwitterCancelled() {

    }

    @Override
    public void accessTokenRetrieved(CommonsHttpOAuthConsumer consumer) {

    }

    @Override
    public void accessTokenRetrievalFailed(int failStep) {

    }
}
