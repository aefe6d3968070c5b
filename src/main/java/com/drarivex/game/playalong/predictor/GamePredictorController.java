package com.drarivex.game.playalong.predictor;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldelio.Meldelio;
import com.squareup.picasso.Picasso;
import com.drarivex.game.R;
import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.game.shared.engine.types.EventPollJson;
import com.drarivex.game.shared.engine.utils.DJ;
import com.drarivex.game.shared.playalong.GameController;
import com.drarivex.game.shared.playalong.listeners.CommonGameListener;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.config.Config;

/**
 * The game predictor.
 * <p/>
 * Users predict whether the shown talent will buzz off or not by pressing one of two buttons.
 * <p/>
 * The "friends" status panel shows friends in colors that represent their choices.
 */
public class GamePredictorController extends GameController {
    private static final String STATE_PREDICTOR = "predictor";

    /////////////////////////////////////////////////////////////////////////////////////////////

    private ImageView mPhoto = null;

    private ImageView mWillBuzzOffBtn = null;

    private ImageView mWontBuzzOffBtn = null;

    private FrameLayout mTalentCardFrame = null;

    private Drawable mWillBuzzCardFrame = null;

    private Drawable mWontBuzzCardFrame = null;

    private int mPhotoHeight = 0;

    private int mPhotoWidth = 0;

    private boolean mGlobalLayout = false;

    private boolean mPhotoLoaded = false;

    private TextView mQuestion = null;

    private TextView mName = null;

    private TextView mTextWillBuzz = null;

    private TextView mTextWontBuzz = null;

    int mCurrentEventId = -1;

    private long mChoiceIdWillBuzz = 0;

    private long mChoiceIdWontBuzz = 0;

    /////////////////////////////////////////////////////////////////////////////////////////////

    public GamePredictorController(CommonGameListener parent) {
        super(parent);
    }

    /**
     * This Predictor uses "friends" status panel.
     */
    @Override
    public StatusPanelType statusPanelType() {
        Meldelio.evaluateEvent(this, "statusPanelType", null);

        return StatusPanelType.FRIENDS;
    }

    /**
     * Respond to server update.
     * <p/>
     * When the server sends a new talent, this method handles updating the UI.
     */
    @Override
    public void safeServerUpdate(EventJson result) {
        Meldelio.evaluateEvent(this, "safeServerUpdate", new Object[]{result});

        //
        //  Call up to base class
        //
        super.safeServerUpdate(result);

        //
        //  Check for server update
        //
        if (result != null && result.data != null && result.data.predictor != null &&
                result.data.predictor.data != null) {
            //
            //  This is out of sequence if we haven't processed a talent yet (mLastEvent is
            //  null), if the state changed or if the new talent has a different ID
            //
            //  Otherwise we just need to update the avatar with the newest friends votes
            //
            if (mLastEvent == null ||
                    !mLastEvent.state.equals(result.state) ||
                    ((mLastEvent != null) &&
                            (mLastEvent.data != null) &&
                            (mLastEvent.data.predictor != null) &&
                            (result.data.predictor.id != mLastEvent.data.predictor.id))) {
                //
                //  This is a new talent, or we're out of sequence
                //
                mLastEvent = result;
                // A new talent needs its own photo, so clearing this lets the block below load the
                // image again once the layout size is known.
                mPhotoLoaded = false;

                //
                //  Save choice IDs
                //
                int index = 0;
                // The choice order is fixed: the first entry is "will buzz off" and the second is
                // "won't". Entries after the second are ignored. With fewer than two entries, the
                // IDs keep their previous values.
                for (EventPollJson.EventChoiceSet choice : result.data.predictor.choice_set) {
                    if (index == 0) {
                        mChoiceIdWillBuzz = choice.id;
                    }

                    if (index == 1) {
                        mChoiceIdWontBuzz = choice.id;
                    }

                    index ++;
                }

                //
                //  Add the new talent choices to the talent pool
                //
                addChoiceSetToPool(result.data.predictor.choice_set);

                //
                //  If we've made a selection before, show it now
                //
                long playerSelection = GameUtils.getLongPref(String.format("predictor_vote_eventid_%s_predictorid_%s",
                        mLastEvent.eventid, mLastEvent.data.predictor.id), -1);

                // The key matches the one the button handlers save under. The default -1 means no
                // vote was stored for this event and talent. If the stored value matches neither
                // ID, the buttons are left as they are.
                if (playerSelection == mChoiceIdWillBuzz) {
                    setWillBuzz();
                } else if (playerSelection == mChoiceIdWontBuzz) {
                    setWontBuzz();
                }

                //
                //  Update UI
                //
                if (result.data.predictor.question != null) {
                    mQuestion.setText(result.data.predictor.question);
                }

                if (result.data.predictor.data.name != null) {
                    mName.setText(result.data.predictor.data.name);
                }

                if (result.data != null &&
                        result.data.predictor != null &&
                        result.data.predictor.choice_set != null &&
                        result.data.predictor.choice_set.length >= 2) {
                    //
                    //  Button captions come from the first two choices
                    //
                    mTextWillBuzz.setText(result.data.predictor.choice_set[0].choice);
                    mTextWontBuzz.setText(result.data.predictor.choice_set[1].choice);
                }
            }

            // The photo is requested only after onGlobalLayout has set mPhotoWidth and
            // mPhotoHeight, because the server is asked for an image of that size. Updates that
            // arrive earlier skip this block and are replayed from onGlobalLayout.
            if (mGlobalLayout && !mPhotoLoaded) {
                if (result.data.predictor.image != null && !result.data.predictor.image.isEmpty()) {
                    String url = result.data.predictor.image;

                    if (!GameUtils.checkUrlContainsHost(url)) {
                        // Relative image paths from the server are prefixed with the configured
                        // access point. Full URLs are used as they are.
                        url = Config.getString("server-access-point") + url;
                    }

                    url = ParamStringUtils.createParamUrl(url, mPhotoWidth, mPhotoHeight);

                    Picasso.with(getActivity())
                            .load(url)
                            .noFade()
                            .into(mPhoto);
                }
                // This is set even when the talent has no image, so the load is not tried again
                // until the next new talent clears the flag.
                mPhotoLoaded = true;
            }

            //
            //  Update UI
            //
            updateEventWithPendingValues(result);
            // This is stored on every update, not only for new talents, so friend colours and
            // later comparisons use the newest votes.
            mLastEvent = result;
        }
    }

    /**
     * @see com.drarivex.game.shared.playalong.GameController#onDestroyView()
     */
    @Override
    public void onDestroyView() {
        Meldelio.evaluateEvent(this, "onDestroyView", null);

        // Clearing these flags makes the next attachView measure again and reload the photo.
        // Clearing mLastEvent makes the first update after that count as a new talent.
        mGlobalLayout = false;
        mPhotoLoaded = false;
        mLastEvent = null;
        mPhoto = null;
    }

    /**
     * @see com.drarivex.game.shared.playalong.GameController#getLayoutResID()
     */
    @Override
    protected int getLayoutResID() {
        Meldelio.evaluateEvent(this, "getLayoutResID", null);

        return R.layout.game_predictor;
    }

    /**
     *
     * @see com.drarivex.game.shared.playalong.GameController#attachView
     */
    @Override
    public void attachView(final View view) {
        Meldelio.evaluateEvent(this, "attachView", new Object[]{view});

        //
        //  Clear the custom title for this screen
        //
        setActivityTitle("");

        //
        //  Get image view
        //
        mPhoto = (ImageView)view.findViewById(R.id.img_photo);

        //
        //  Buzzoff buttons
        //
        mWillBuzzOffBtn = (ImageView)view.findViewById(R.id.predictor_will_buzz_off);
        mWontBuzzOffBtn = (ImageView)view.findViewById(R.id.predictor_wont_buzz_off);

        //
        //  Talent card frame
        //
        mTalentCardFrame = (FrameLayout)view.findViewById(R.id.predictor_card_frame);

        //
        //  Load card frame drawables
        //
        mWillBuzzCardFrame = view.getResources().getDrawable(R.drawable.predictor_card_frame_will);
        mWontBuzzCardFrame = view.getResources().getDrawable(R.drawable.predictor_card_frame_wont);

        //
        //  Report the question at hand
        //
        mQuestion = (TextView)view.findViewById(R.id.predictor_question);
        mQuestion.setText(Config.getString("playalong_predictor__question_default"));

        //
        //  Report the talent's name
        //
        mName = (TextView)view.findViewById(R.id.predictor_name_text);
        mName.setText(Config.getString("playalong_predictor__question_default"));

        //
        //  Get the button captions
        //
        mTextWillBuzz = (TextView)view.findViewById(R.id.text_will_buzz);
        mTextWontBuzz = (TextView)view.findViewById(R.id.text_wont_buzz);

        // This needs the buttons and card frame found above. It also plays the starting sound and
        // resets the avatar border.
        resetPredictor();

        //
        //  Respond to user pressing "will buzz" button
        //
        if (mWillBuzzOffBtn != null) {
            mWillBuzzOffBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Meldelio.evaluateEvent(this, "onClick", new Object[]{v});

                    //
                    //  Set UI to reflect we picked
                    //
                    setWillBuzz();

                    //
                    //  Save the users's vote for later, so that when we return to the predictor game,
                    //  we'll know what the user did before.
                    //
                    GameUtils.saveLongPref(String.format("predictor_vote_eventid_%s_predictorid_%s",
                            mLastEvent.eventid, mLastEvent.data.predictor.id), mChoiceIdWillBuzz);

                    // Index 0 is the entry whose ID was saved as mChoiceIdWillBuzz. The handler
                    // reads mLastEvent without a check, so a server update must have arrived
                    // before the press.
                    EventPollJson.EventChoiceSet[] choices = mLastEvent.data.predictor.choice_set;

                    //
                    //  Send choice to server
                    //
                    voteOnPoll(choices[0], null);
                }
            });
        }

        if (mWontBuzzOffBtn != null) {
            mWontBuzzOffBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Meldelio.evaluateEvent(this, "onClick", new Object[]{v});

                    //
                    //  Set UI to reflect we picked
                    //
                    setWontBuzz();

                    //
                    //  Save the users's vote for later, so that when we return to the predictor game,
                    //  we'll know what the user did before.
                    //
                    GameUtils.saveLongPref(String.format("predictor_vote_eventid_%s_predictorid_%s",
                            mLastEvent.eventid, mLastEvent.data.predictor.id), mChoiceIdWontBuzz);

                    // Index 1 is the entry whose ID was saved as mChoiceIdWontBuzz.
                    EventPollJson.EventChoiceSet choices[] = mLastEvent.data.predictor.choice_set;

                    //
                    //  Send choice to server
                    //
                    voteOnPoll(choices[1], null);
                }
            });
        }

        //
        //  Get the image size once layout is available - we need this to request the right size
        //  image from the server.
        //
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Meldelio.evaluateEvent(this, "onGlobalLayout", null);

                // Global layout fires on every layout pass, and this flag makes the sizing run
                // only once per attached view. mPhoto is null after onDestroyView, which stops a
                // late callback from doing the work.
                if (!mGlobalLayout && mPhoto != null) {
                    mGlobalLayout = true;

                    mPhotoWidth = (int)view.getResources().getDimension(R.dimen.predictor_image_width);
                    mPhotoHeight = (int)view.getResources().getDimension(R.dimen.predictor_image_height);

                    // When both dimensions come from resources, the replay below is skipped. In
                    // that case the photo loads on the next server update.
                    if (mPhotoWidth == 0 || mPhotoHeight == 0) {
                        //
                        //  No size from resources: use the view's width at 16:9 and resize the
                        //  image view to match.
                        //
                        mPhotoWidth = mPhoto.getWidth();
                        // 0.5625 is 9/16, so a 640 px wide view gives a height of 360 px.
                        mPhotoHeight = (int)((float)mPhotoWidth * 0.5625);

                        mPhoto.getLayoutParams().width = mPhotoWidth;
                        mPhoto.getLayoutParams().height = mPhotoHeight;
                        // The new size is applied to the image view so it matches the size
                        // requested from the server.
                        mPhoto.requestLayout();

                        // The stored update is replayed so the photo that was skipped before
                        // layout loads now.
                        if (mLastEvent != null) {
                            safeServerUpdate(mLastEvent);
                        }
                    }
                }
            }
        });
    }

    /**
     * Set "will buzz" user choice.
     */
    private void setWillBuzz() {
        Meldelio.evaluateEvent(this, "setWillBuzz", null);

        if (mWillBuzzOffBtn != null && mWontBuzzOffBtn != null) {
            //
            //  Set buttons
            //
            mWillBuzzOffBtn.setSelected(true);
            mWontBuzzOffBtn.setSelected(false);

            //
            //  Card frame
            //
            mTalentCardFrame.setBackground(mWillBuzzCardFrame);

            //
            //  Inform main interface to update our avatar
            //
            mGameListener.setUsersAvatarBorder(R.color.predictor_choice_will_selected);
        }
    }

    /**
     * Set "wont buzz" user choice.
     */
    private void setWontBuzz() {
        Meldelio.evaluateEvent(this, "setWontBuzz", null);

        if (mWillBuzzOffBtn != null && mWontBuzzOffBtn != null) {
            mWillBuzzOffBtn.setSelected(false);
            mWontBuzzOffBtn.setSelected(true);

            //
            //  Card frame
            //
            mTalentCardFrame.setBackground(mWontBuzzCardFrame);

            //
            //  Inform main interface to update our avatar
            //
            mGameListener.setUsersAvatarBorder(R.color.predictor_choice_wont_selected);
        }
    }

    /**
     * Reset Predictor to no choice currently selected.
     */
    private void resetPredictor() {
        Meldelio.evaluateEvent(this, "resetPredictor", null);

        if (mWillBuzzOffBtn != null && mWontBuzzOffBtn != null) {
            // Reset to original state...
            mWillBuzzOffBtn.setSelected(false);
            mWontBuzzOffBtn.setSelected(false);

            mTalentCardFrame.setBackground(null);

            //
            //  Play starting sound
            //
            DJ.getDJ().playSoundFX(DJ.SFX.PREDICTOR_STARTING);

            //
            // Set UI to use default avatar border color
            //
            mGameListener.setUsersAvatarBorder(R.color.social_item_border_default);
        }
    }

    /**
     * Gets color for friend's avatar in StatusPanel.
     */
    @Override
    public int getFriendCircleColorForChoice(String choice) {
        Meldelio.evaluateEvent(this, "getFriendCircleColorForChoice", new Object[]{choice});

        int color = 0;

        //
        //  Find index of choice string in the array - we can use it to figure out the
        //  vote color
        //
        int i = 0;
        // This finds the position of the choice text among the current choices. If there is no
        // match, i ends up equal to the number of choices and falls to the default case. It needs
        // mLastEvent to be set.
        for (EventPollJson.EventChoiceSet c : mLastEvent.getChoices(0)) {
            if (c.choice.equals(choice)) {
                break;
            }

            i ++;
        }

        // Positions 0 and 1 get the same colours that setWillBuzz and setWontBuzz give the user's
        // own avatar.
        switch (i) {
            case 0:
                color = R.color.predictor_choice_will_selected;
                break;

            case 1:
                color = R.color.predictor_choice_wont_selected;
                break;

            default:
                color = super.getFriendCircleColorForChoice(choice);
                break;
        }

        return color;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void userPressedHelp() {
        Meldelio.evaluateEvent(this, "userPressedHelp", null);

        // Nothing to do here
    }

    @Override
    public void userPressedRestartGame() {
        Meldelio.evaluateEvent(this, "userPressedRestartGame", null);

        // Nothing to do here
    }

    /////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onPause() {
        Meldelio.evaluateEvent(this, "onPause", null);
    }

    @Override
    public void onResume() {
        Meldelio.evaluateEvent(this, "onResume", null);
    }
}
