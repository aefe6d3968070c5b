/*
 * Runs a play-along rating screen. Server updates enter through safeServerUpdate, which switches
 * between three layouts: the live rater, a reveal layout that shows the winning choice, and an
 * offline default layout. Holding the rate button starts a Timer whose task posts to a main-thread
 * Handler every 50 ms. Each tick moves progressValue between 0 and 100, sizes an arc, and lights
 * one of five rating labels according to which fifth the value lies in. Releasing the button makes
 * the lit index the user's rating, which is sounded, shown on the avatar border and voted.
 * attachView must run before any server update, and onDestroyView lets it bind views again.
 */
package com.drarivex.game.xfactor.playalong;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldelio.Meldelio;
import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.game.shared.engine.types.EventPollJson;
import com.drarivex.game.shared.playalong.GameController;
import com.drarivex.game.shared.playalong.listeners.CommonGameListener;
import com.drarivex.game.shared.playalong.shared.ArcImageDrawable;
import com.drarivex.game.xfactor.R;
import com.drarivex.game.xfactor.engine.utils.DJXF;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.ui.views.RemoteImageView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class GameRaterController extends GameController {

    /**
     * safeServerUpdate treats STATE_NOTHING like a state it cannot handle and shows the offline
     * rater for it.
     */
    public static final String STATE_RATER = "rater";
    public static final String STATE_RATER_REVEAL = "rater_reveal";
    public static final String STATE_NOTHING = "nothing";

    private TextView	            mQuestion		       = null;
    private TextView	            mTotalRatings          = null;
    private RemoteImageView	        mRaterImage             = null;
    private ImageView               mRateButton            = null;

    private TextView                mRevealTitle           = null;
    private TextView                mRevealSubtitle        = null;
    private TextView                mRevealResult          = null;

    private TextView                mRatingAmazing         = null;
    private TextView                mRatingGood            = null;
    private TextView                mRatingOK              = null;
    private TextView                mRatingNotGood         = null;
    private TextView                mRatingTerrible        = null;

    private RelativeLayout          mAvatarContainer       = null;
    private ViewGroup               mRatingsContainer      = null;
    @SuppressWarnings("CanBeFinal")
    private final ArrayList<TextView> mRatingNames           = new ArrayList<>();

    private View                    mLayoutRater           = null;
    private RelativeLayout          mLayoutRaterReveal     = null;

    /**
     * The arc radius range in pixels. mMinRadius comes from a dimension resource and mMaxRadius
     * from the radius view's height after the first global layout; until then mMaxRadius stays 0.
     */
    private int                     mMinRadius;
    private int                     mMaxRadius;

    /**
     * progressValue runs from zeroValue to maxValue and becomes the arc fraction progressValue /
     * maxValue. After release, pauseValue counts down from maxPauseValue (5 ticks, about 250 ms at
     * 50 ms) before the value starts falling.
     */
    private int                     zeroValue              = 0;
    private int                     maxValue               = 100;
    private int                     maxPauseValue          = 5;
    private int                     progressValue          = zeroValue;
    private int                     pauseValue             = maxPauseValue;
    private boolean                 buttonPressed;
    private boolean                 valueIncreasing;
    /**
     * overRating is the index currently lit by highlightRatingArcArea, or -1 when none is lit.
     * ACTION_UP copies it to userRating, which stays -1 while the button is held.
     * mRaterSfxStreamId is the stream of the rising sound, or -1 when that sound is not playing.
     */
    private int                     userRating             = -1;
    private int                     overRating             = -1;
    private int                     mRaterSfxStreamId      = -1;

    /**
     * Each tick's result is cast to int, so the upward step truncates. From 0 the value goes 2, 4,
     * 6 because (int)(2 + 2.5) is 4, so a full rise takes 50 ticks. A full fall from 100 in steps
     * of 5 takes 20 ticks.
     */
    private float                   raterSwingUpIncrement = 2.5f;
    private float                   raterSwingDownIncrement = 5.0f;

    private int                     mRaterBgOffResId;
    private int                     mRaterTextColorOff;
    private int                     mRaterTextColorOn;

    private Timer				    buttonPressedTimer     = null;
    private TimerTask               buttonPressedTimerTask = null;

    private ArcImageDrawable        mRaterRadius          = null;

    /**
     * mGlobalLayout makes the max radius be read once per bound view. mViewSetup stops attachView
     * from binding views and listeners twice. mRevealMode decides whether result choices or live
     * poll choices are read.
     */
    private boolean                 mGlobalLayout          = false;
    private boolean                 mRevealMode            = false;
    private boolean                 mViewSetup             = false;

    public GameRaterController(CommonGameListener pArenaListener) {
        super(pArenaListener);
    }

    public boolean canHandleState(String state) {
        return state.equals(STATE_NOTHING) || state.equals(STATE_RATER) || state.equals(STATE_RATER_REVEAL);
    }

    @Override
    public StatusPanelType statusPanelType(){
        return StatusPanelType.FRIENDS;
    }

    @Override
    public void safeServerUpdate(EventJson result) {
        super.safeServerUpdate(result);

        // Only a non-null result in the rater or reveal state is shown. Null, STATE_NOTHING or any
        // other state clears mLastEvent and falls back to the offline rater.
        if (result != null && !result.state.equals(STATE_NOTHING) && canHandleState(result.state)) {
            // check whether we are on the same event as we currently are - otherwise reset the
            // stuff to indicate we're ready for input again
            if ((mLastEvent == null) ||
                    (!mLastEvent.state.equals(result.state)) ||
                    (mLastEvent != null && result.getPollID(0) != mLastEvent.getPollID(0)))
            {
                // Clears the avatar borders coloured for the previous poll; votes on the new poll
                // colour them again through setUsersAvatarBorder.
                mGameListener.resetUsersAvatarBorder();

                mLastEvent = result;

                // do some one off stuff - basically this happens when the rater comes up for a new
                // state/good to use a new event_id
                String image_url = "";

                // Reveal mode takes its question and image from the first result instead of the
                // first poll.
                if (result.state.equals(STATE_RATER_REVEAL)) {
                    mRevealMode = true;

                    mLayoutRater.setVisibility(View.GONE);
                    mLayoutRaterReveal.setVisibility(View.VISIBLE);

                    mQuestion.setText(result.getResultQuestion(0));

                    if (result.data.results[0].data.image != null) {
                        image_url = result.data.results[0].data.image;
                    }

                    mRevealTitle.setText(Config.getString("playalong_rater__reveal_title"));
                    mRevealSubtitle.setText(Config.getString("playalong_rater__reveal_subtitle"));
                }
                else {
                    mRevealMode = false;

                    mLayoutRater.setVisibility(View.VISIBLE);
                    mLayoutRaterReveal.setVisibility(View.GONE);

                    mQuestion.setText(result.getPoll(0).question);

                    if (result.getPoll(0).data.image != null) {
                        image_url = result.getPoll(0).data.image;
                    }

                    EventPollJson poll = result.getPoll(0);

                    addChoiceSetToPool(poll.choice_set);

                    // Labels come from the poll's choice text by position, and missing text falls
                    // back to the default label for that position.
                    setRaterLabels(poll.choice_set);
                }

                // The offline rater hides this container, so every handled event shows it again.
                mRatingsContainer.setVisibility(View.VISIBLE);

                if (mAvatarContainer != null) {
                    // An empty url hides the avatar. A non-empty url is requested as a square
                    // image sized by the rater_avatar_size dimension.
                    if (image_url.length() > 0) {
                        mAvatarContainer.setVisibility(View.VISIBLE);
                        if (mRaterImage != null) {
                            mRaterImage.setImageUrl(ParamStringUtils.createParamUrl(image_url, getActivity().getResources().getDimensionPixelSize(R.dimen.rater_avatar_size), ParamStringUtils.ImageRatio.RATIO_1TO1));
                        }
                    }
                    else {
                        mAvatarContainer.setVisibility(View.GONE);
                    }
                }

                // Picks the choice with the highest result. Only a strictly greater count replaces
                // the leader, so ties keep the earlier index, and if no result exceeds 0 index 0
                // wins. For example, results 3, 7, 7, 1 give index 1. custom_url is cleared for
                // each new leader, so a leader without its own sound never inherits one from an
                // earlier leader.
                if (mRevealMode) {
                    String custom_url = "";
                    int index = 0;
                    int highest = 0;
                    int highest_index = 0;

                    EventPollJson.EventChoiceSet[] choices = result.getResultChoices(0);

                    for (EventPollJson.EventChoiceSet choice : choices) {
                        if (choice.result > highest) {
                            custom_url = "";

                            if (choice.data != null && choice.data.sfx != null) {
                                custom_url = choice.data.sfx;
                            }

                            highest = choice.result;
                            highest_index = index;
                        }

                        index++;

                    }

                    // The winner's custom sound takes precedence over the built-in sound for its
                    // position.
                    playSFXForRating(highest_index, custom_url);

                    // Shows the winner's text, or the default label for its position when the text
                    // is null or empty.
                    if (choices[highest_index].choice != null &&
                            !choices[highest_index].choice.isEmpty()) {
                        mRevealResult.setText(choices[highest_index].choice);
                    }
                    else {
                        mRevealResult.setText(getDefaultRaterLabel(highest_index));
                    }
                }
                else {
                    // Preloads the custom sound urls of the live choices; these are the same urls
                    // that voteOnChoice later passes to playCustomSound.
                    EventPollJson.EventChoiceSet[] choices = result.getChoices(0);

                    for (EventPollJson.EventChoiceSet choice : choices) {
                        if (choice.data != null && choice.data.sfx != null) {
                            DJXF.getDJXF().preLoadCustomSound(choice.data.sfx, null);
                        }
                    }
                }
            }

            // deal with updating the total/ratings
            int total = 0;

            // The total sums choice.result in reveal mode and choice.votes otherwise. It runs on
            // every handled update, including updates for the same event, so the count follows the
            // server. For example, votes of 10, 4 and 6 give 20.
            if (mRevealMode) {
                for (EventPollJson.EventChoiceSet choice : result.getResultChoices(0)) {
                    total += choice.result;
                }
            }
            else {
                // apply values that are still pending before adding up the votes
                updateEventWithPendingValues(result);

                for (EventPollJson.EventChoiceSet choice : result.getChoices(0)) {
                    total += choice.votes;
                }
            }

            mTotalRatings.setText(GameUtils.createFormattedOrdinalNumber(total));
        }
        else {
            // if we've got nothing or a state that we can't handle
            mLastEvent = null;
            setupForOfflineRater();
        }
    }

    /**
     * Maps positions 0 to 4 to the configured default labels _1 to _5. Any other position gives an
     * empty string.
     */
    private String getDefaultRaterLabel(int position) {
        String retVal = "";

        switch(position) {
            case 0:
                retVal = Config.getString("playalong_rater__default_choice_1");
                break;
            case 1:
                retVal = Config.getString("playalong_rater__default_choice_2");
                break;
            case 2:
                retVal = Config.getString("playalong_rater__default_choice_3");
                break;
            case 3:
                retVal = Config.getString("playalong_rater__default_choice_4");
                break;
            case 4:
                retVal = Config.getString("playalong_rater__default_choice_5");
                break;
        }

        return retVal;
    }

    /**
     * Position i in choice_set labels mRatingNames.get(i), which attachView fills from Terrible
     * (0) to Amazing (4). Choices beyond the list's size are skipped, and each labelled entry is
     * reset to its off look.
     */
    private void setRaterLabels(EventPollJson.EventChoiceSet[] choice_set) {
        int i = 0;

        for (EventPollJson.EventChoiceSet choiceSet : choice_set) {
            if (i < mRatingNames.size()) {
                if (mRatingNames.get(i) != null) {
                    if (choiceSet.choice != null && ! choiceSet.choice.isEmpty()) {
                        mRatingNames.get(i).setText(choiceSet.choice);
                    }
                    else {
                        mRatingNames.get(i).setText(getDefaultRaterLabel(i));
                    }

                    setRatingHighlighted(mRatingNames.get(i), false);
                }
            }

            i++;
        }
    }

    /**
     * Used by the offline rater. It labels every bound rating view by its position and turns each
     * one off.
     */
    private void setDefaultRaterLabels() {
        int i = 0;

        for (TextView rating : mRatingNames) {
            rating.setText(getDefaultRaterLabel(i));
            setRatingHighlighted(rating, false);
            i++;
        }
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.game_rater;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void attachView(View view) {

        // A second call while views are bound does nothing; onDestroyView clears mViewSetup so the
        // next call binds again.
        if (!mViewSetup) {
            setActivityTitle("");

            TextView ratingsTitleText = (TextView) view.findViewById(R.id.text_ratings_title);
            ratingsTitleText.setText(Config.getString("playalong_rater__default_ratings_label"));

            TextView rateText = (TextView) view.findViewById(R.id.text_rate);
            rateText.setText(Config.getString("playalong_rater__rate_button"));

            mLayoutRater = view.findViewById(R.id.layout_rater);
            mLayoutRaterReveal = (RelativeLayout) view.findViewById(R.id.layout_reveal);

            mAvatarContainer = (RelativeLayout) view.findViewById(R.id.avatar_container);

            mRatingsContainer = (ViewGroup) view.findViewById(R.id.ratings_container);

            mRevealTitle = (TextView) view.findViewById(R.id.text_fifthjudges);
            mRevealSubtitle = (TextView) view.findViewById(R.id.text_ratedthatperformance);
            mRevealResult = (TextView) view.findViewById(R.id.text_result);

            mQuestion = (TextView) view.findViewById(R.id.text_title);
            mTotalRatings = (TextView) view.findViewById(R.id.text_ratings);

            mRaterImage = (RemoteImageView) view.findViewById(R.id.image_rater_avatar);
            if (mRaterImage != null) {
                mRaterImage.setImageMaskResource(Utils.isTablet() ? R.drawable.tab_rater_avatar_mask : R.drawable.rater_avatar_mask);
            }

            mRaterRadius = (ArcImageDrawable) view.findViewById(R.id.image_rater_radius);

            mMinRadius = view.getResources().getDimensionPixelSize(R.dimen.rater_min_radius);

            // set the max radius - we are just going to calculate this on the fly
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @SuppressWarnings("deprecation")
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                @Override
                public void onGlobalLayout() {
                    // The listener can fire before it is removed, and the flag keeps the first
                    // measured height. Removal uses removeGlobalOnLayoutListener below API 16,
                    // because removeOnGlobalLayoutListener was added in API 16.
                    if (!mGlobalLayout) {
                        mGlobalLayout = true;

                        if (mRaterRadius != null) {
                            mMaxRadius = mRaterRadius.getHeight();

                            if (Build.VERSION.SDK_INT < 16) {
                                mRaterRadius.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            } else {
                                mRaterRadius.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        }
                    }
                }
            });

            mRatingAmazing  = (TextView) view.findViewById(R.id.text_rating_amazing);
            mRatingGood     = (TextView) view.findViewById(R.id.text_rating_good);
            mRatingOK       = (TextView) view.findViewById(R.id.text_rating_ok);
            mRatingNotGood  = (TextView) view.findViewById(R.id.text_rating_not_good);
            mRatingTerrible = (TextView) view.findViewById(R.id.text_rating_terrible);

            // This order defines the rating indices: 0 is Terrible and 4 is Amazing. The same
            // indices select the arc fifths, the default labels _1 to _5, the sounds RATER_0 to
            // RATER_4 and the border colours from red to blue.
            mRatingNames.add(mRatingTerrible);
            mRatingNames.add(mRatingNotGood);
            mRatingNames.add(mRatingOK);
            mRatingNames.add(mRatingGood);
            mRatingNames.add(mRatingAmazing);

            mRateButton = (ImageView) view.findViewById(R.id.image_rater_button);
            mRateButton.setEnabled(true);

            final ViewConfiguration vc = ViewConfiguration.get(view.getContext());
            vc.getScaledTouchSlop();

            mRateButton.setOnTouchListener(new ImageView.OnTouchListener() {
                private float downX;
                private float downY;

                @SuppressWarnings("deprecation")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        // A press clears the previous rating, resets the pause countdown, starts
                        // the rising sound and applies one tick at once. The 50 ms timer starts
                        // only if none is running, so a press while the arc is still falling
                        // carries on from the current progressValue instead of zero.
                        case MotionEvent.ACTION_DOWN: {
                            downX = event.getRawX();
                            downY = event.getRawY();

                            buttonPressed = true;
                            valueIncreasing = true;
                            userRating = -1;
                            overRating = -1;

                            pauseValue = maxPauseValue;

                            mRaterSfxStreamId = DJXF.getDJXF().playSoundFX(DJXF.SFX.RATER_UP);

                            buttonRepeat();

                            if (buttonPressedTimer == null) {
                                startButtonTimer(false, 50);
                            }

                            break;
                        }
                        // Release or cancel turns the lit index into the rating and votes it. If
                        // nothing was lit, the rating is -1, which neither votes nor plays a
                        // sound. The timer keeps running, so the arc holds for pauseValue ticks,
                        // then falls and stops the timer at zero.
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: {
                            buttonPressed = false;
                            valueIncreasing = false;
                            userRating = overRating;

                            if (mRaterSfxStreamId >= 0) {
                                DJXF.getDJXF().stopSoundFX(mRaterSfxStreamId);
                                mRaterSfxStreamId = -1;
                            }

                            voteOnChoice(userRating);

                            break;
                        }
                        // MOVE is consumed. DOWN, UP and CANCEL fall through to return false,
                        // which passes them on to the view's own handling.
                        case MotionEvent.ACTION_MOVE: {
                            return true;
                        }
                    }

                    return false;
                }
            });

            mRaterBgOffResId = R.drawable.rater_rating_off_rounded_2dp;
            mRaterTextColorOff = view.getResources().getColor(R.color.rater_rating_text_off);
            mRaterTextColorOn = view.getResources().getColor(R.color.rater_rating_text_on);

            // Starts at the minimum radius with no label lit. mMaxRadius is usually still 0 here,
            // so only mMinRadius applies.
            setRatingArcRadiusPct( 0.0f );
            progressValue = zeroValue;

            mViewSetup = true;
        }
    }


    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    /**
     * The timer is stopped first. A tick already posted to the handler can still run afterwards,
     * but it finds mRaterRadius null and mRatingNames empty, and that path checks both.
     */
    @Override
    public void onDestroyView() {
        stopButtonTimer();

        mRaterRadius = null;
        mQuestion = null;
        mTotalRatings = null;
        mRaterImage = null;
        mRateButton = null;
        mRatingNames.clear();

        mRevealTitle = null;
        mRevealSubtitle = null;
        mRevealResult = null;

        mLayoutRater = null;
        mLayoutRaterReveal = null;
        mAvatarContainer = null;
        mRatingsContainer = null;

        // Resetting both flags lets the next attachView bind the new views and measure the max
        // radius again.
        mGlobalLayout = false;
        mViewSetup = false;

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void userPressedHelp() {
        // NOOP
    }

    @Override
    public void userPressedRestartGame() {
        // NOOP
    }

    /**
     * Set arc radius with a 0-1 percentage value.
     */
    private void setRatingArcRadiusPct( float pct ) {
        // calculate mimimum size of arc area
        final int minArea = 0;

        // calculate maximum size of arc area
        final int maxArea = mMaxRadius - mMinRadius;

        // calculate real arc area offset based on passed percentage
        final int arcArea = (int) (maxArea * pct);

        // set the real arc area radius, offset
        // from min using whole interval.
        if (mRaterRadius != null) {
            // For example, with mMinRadius 40, mMaxRadius 200 and pct 0.5, arcArea is 80 and the
            // radius is 120. minArea adds nothing.
            mRaterRadius.setRadius(minArea + mMinRadius + arcArea);
        }

        highlightRatingArcArea( pct );
    }

    /**
     * Padding is saved before the colour change and restored afterwards, so the label keeps its
     * padding.
     */
    private void setRatingHighlighted(TextView rating, boolean isOn) {

        if (rating != null) {
            int bottomSize = rating.getPaddingBottom();
            int topSize = rating.getPaddingTop();
            int rightSize = rating.getPaddingRight();
            int leftSize = rating.getPaddingLeft();

            setRatingHighlightColour(rating, isOn);

            if (isOn) {
                rating.setTextColor(mRaterTextColorOn);
            }
            else {
                rating.setTextColor(mRaterTextColorOff);
            }

            // restore padding
            rating.setPadding(leftSize, topSize, rightSize, bottomSize);
        }
    }

    /**
     * The off state uses the configured off colour; the on state picks a colour by matching the
     * view id against the five ratings. The background must be a GradientDrawable for the cast,
     * and Color.parseColor throws IllegalArgumentException on a string it cannot parse.
     */
    private void setRatingHighlightColour(TextView rating, boolean isOn) {
        String colour = "#87000000";

        if (!isOn) {
            colour = Config.getString("rater-rating-colour-off");
        }
        else if (rating.getId() == mRatingAmazing.getId()) {
            colour = Config.getString("rater-rating-colour-amazing");
        }
        else if (rating.getId() == mRatingGood.getId()) {
            colour = Config.getString("rater-rating-colour-good");
        }
        else if (rating.getId() == mRatingOK.getId()) {
            colour = Config.getString("rater-rating-colour-ok");
        }
        else if (rating.getId() == mRatingNotGood.getId()) {
            colour = Config.getString("rater-rating-colour-bad");
        }
        else if (rating.getId() == mRatingTerrible.getId()) {
            colour = Config.getString("rater-rating-colour-terrible");
        }

        GradientDrawable drawable = (GradientDrawable) rating.getBackground();
        drawable.setColor(Color.parseColor(colour));

    }

    /**
     * Turns every label off, then lights at most one by the current fifth, or by the rating fixed
     * on release.
     */
    private void highlightRatingArcArea( float pct ) {
        if (mRatingNames != null && mRatingNames.size() != 0) {

            for (TextView view : mRatingNames) {
                setRatingHighlighted(view, false);
            }

            overRating = -1;

            // While the button is held, pct selects a fifth, and pct 0 lights nothing. For
            // example, progressValue 46 gives pct 0.46, which is index 2. After release
            // buttonPressed is false, so only the label equal to userRating stays lit while the
            // arc falls, and overRating ends up as that index.
            if ((pct > 0.0f && pct < 0.2f && buttonPressed) || (userRating == 0)) {
                overRating = 0;
                setRatingHighlighted(mRatingNames.get(0), true);
            }

            if ((pct >= 0.2f && pct < 0.4f && buttonPressed) || (userRating == 1)) {
                overRating = 1;
                setRatingHighlighted(mRatingNames.get(1), true);
            }

            if ((pct >= 0.4f && pct < 0.6f && buttonPressed) || (userRating == 2)) {
                overRating = 2;
                setRatingHighlighted(mRatingNames.get(2), true);
            }

            if ((pct >= 0.6f && pct < 0.8f && buttonPressed) || (userRating == 3)) {
                overRating = 3;
                setRatingHighlighted(mRatingNames.get(3), true);
            }

            if ((pct >= 0.8f && pct <= 1.0f && buttonPressed) || (userRating == 4)) {
                overRating = 4;
                setRatingHighlighted(mRatingNames.get(4), true);
            }
        }
    }

    /**
     * The Handler is tied to the thread that constructs this controller. Timer ticks run on the
     * timer's own thread and post mUpdateResults here, so buttonRepeat and the view changes run on
     * the handler's thread.
     */
    private final Handler   mHandler          = new Handler();
    private final Runnable  mUpdateResults	  = new Runnable() {
        public void run() {
            buttonRepeat();
            setRatingArcRadiusPct( (float) progressValue / (float) maxValue );
        }
    };

    /**
     * Cancels both the timer and its task and clears both fields, so startButtonTimer can create a
     * new pair.
     */
    public synchronized void stopButtonTimer() {
        if ( buttonPressedTimer != null ) {
            buttonPressedTimer.cancel();
            buttonPressedTimer = null;
        }

        if ( buttonPressedTimerTask != null ) {
            buttonPressedTimerTask.cancel();
            buttonPressedTimerTask = null;
        }
    }

    /**
     * With restart true, any running timer is stopped and replaced. Otherwise a running timer is
     * left alone. The first tick comes after 50 ms and later ticks every incrementFrequencyMillis.
     */
    public synchronized void startButtonTimer(boolean restart, int incrementFrequencyMillis) {
        if (restart) {
            stopButtonTimer();
        }

        if (buttonPressedTimer == null || restart) {
            buttonPressedTimer = new Timer();

            buttonPressedTimerTask = new TimerTask() {
                @Override
                public void run() {
                    mHandler.post( mUpdateResults );
                }
            };

            buttonPressedTimer.schedule(buttonPressedTimerTask, 50, incrementFrequencyMillis);
        }
    }

    /**
     * While the button is held, the value bounces: at 100 it stops the rising sound and turns
     * down, and at 0 it turns up and starts the rising sound again. After release it waits out
     * pauseValue ticks, then falls 5 per tick to 0, where it stops the timer.
     */
    private void buttonRepeat() {
        if (!buttonPressed) {
            if (pauseValue > 0) {
                pauseValue--;
            }
            else {
                progressValue = (int)(progressValue - raterSwingDownIncrement);

                if (progressValue <= zeroValue) {
                    progressValue = zeroValue;

                    // stop the timer as we've completed a full cycle
                    stopButtonTimer();
                }
            }
        }
        else {
            if (valueIncreasing) {
                progressValue = (int)(progressValue + raterSwingUpIncrement);
                if (progressValue >= maxValue) {
                    if (mRaterSfxStreamId >= 0) {
                        DJXF.getDJXF().stopSoundFX(mRaterSfxStreamId);
                        mRaterSfxStreamId = -1;
                    }

                    progressValue = maxValue;
                    valueIncreasing = false;
                }
            }
            else {
                progressValue = (int)(progressValue - raterSwingDownIncrement);
                if (progressValue <= zeroValue) {
                    progressValue = zeroValue;
                    valueIncreasing = true;

                    mRaterSfxStreamId = DJXF.getDJXF().playSoundFX(DJXF.SFX.RATER_UP);
                }
            }
        }
    }

    /**
     * Only an index from 0 to one less than the poll's choice count, on a live event, is saved and
     * voted. A missing event, the nothing state, -1 or an out-of-range index only plays the
     * built-in sound, and indices outside 0 to 4 play nothing.
     */
    public void voteOnChoice(int choice_index) {
        if (mLastEvent == null) {
            // there is no event
            playSFXForRating(choice_index, "");
        }
        else if (mLastEvent.state.equals("nothing")) {
            // no active poll, just play the sound
            playSFXForRating(choice_index, "");
        }
        else if (mLastEvent.getChoices(0) != null && choice_index < mLastEvent.getChoices(0).length && choice_index >= 0) {
            // if we have a choice and a choice index then we're good to go!
            long eventid = mLastEvent.getPoll(0).event_id;
            // For example, event 12, poll 3 and rating 4 store 4 under game_rater_12_3_rating.
            long pollid = mLastEvent.getPoll(0).id;

            // save the chosen rating for this poll
            GameUtils.saveIntPref("game_rater_" + eventid + "_" + pollid + "_rating", choice_index);

            String custom_url = "";
            EventPollJson.EventChoiceSet choice = mLastEvent.getChoices(0)[choice_index];
            if (choice != null && choice.data != null && choice.data.sfx != null) {
                custom_url = choice.data.sfx;
            }

            playSFXForRating(choice_index, custom_url);

            // The border uses the choice text, or the choice id as a string when the text is
            // empty. An id that matches no text is then parsed as the order itself, so id 2 gives
            // the order 2 colour.
            setUsersAvatarBorder(choice.choice != null && !choice.choice.isEmpty() ? choice.choice : String.valueOf(choice.id));

            voteOnPoll(mLastEvent.getChoices(0)[choice_index], null);
        }
        else {
            playSFXForRating(choice_index, "");
        }
    }

    public void setUsersAvatarBorder(String choice) {
        mGameListener.setUsersAvatarBorder(getFriendCircleColorForChoice(choice));
    }

    /**
     * A non-empty custom url takes precedence. With an empty url, ratings outside 0 to 4 play
     * nothing.
     */
    private void playSFXForRating(int rating, String custom_url) {
        if (custom_url.length() > 0) {
            DJXF.getDJXF().playCustomSound(custom_url);
        }
        else {
            switch(rating) {
                case 0:
                    DJXF.getDJXF().playSoundFX(DJXF.SFX.RATER_0);
                    break;
                case 1:
                    DJXF.getDJXF().playSoundFX(DJXF.SFX.RATER_1);
                    break;
                case 2:
                    DJXF.getDJXF().playSoundFX(DJXF.SFX.RATER_2);
                    break;
                case 3:
                    DJXF.getDJXF().playSoundFX(DJXF.SFX.RATER_3);
                    break;
                case 4:
                    DJXF.getDJXF().playSoundFX(DJXF.SFX.RATER_4);
                    break;
            }
        }
    }

    /**
     * Finds the order of the choice whose text equals choice_name, falling back to parsing the
     * name as a number. For example, a choice "Good" with order 3 gives the green border. Orders
     * outside 0 to 4, a non-numeric unmatched name or no event defer to the base class.
     */
    @Override
    public int getFriendCircleColorForChoice(String choice_name) {
        if (mLastEvent != null) {
            EventPollJson.EventChoiceSet[] choices;
            if (mRevealMode) {
                choices = mLastEvent.getResultChoices(0);
            }
            else {
                choices = mLastEvent.getChoices(0);
            }

            int order = -1;
            for (EventPollJson.EventChoiceSet choice : choices) {
                if (choice.choice != null && choice.choice.equals(choice_name)) {
                    order = choice.order;
                    break;
                }
            }

            if (order == -1) {
                try {
                    order = Integer.parseInt(choice_name);
                } catch (NumberFormatException e) {
                    // not a numeric choice id
                }
            }

            switch (order) {
                case 0:
                    return R.color.social_item_border_red;
                case 1:
                    return R.color.social_item_border_orange;
                case 2:
                    return R.color.social_item_border_yellow;
                case 3:
                    return R.color.social_item_border_green;
                case 4:
                    return R.color.social_item_border_blue;
            }
            return super.getFriendCircleColorForChoice(choice_name);
        }
        else {
            // no event to look the choice up in
            return super.getFriendCircleColorForChoice(choice_name);
        }
    }

    /** A numeric poll's value is read as the rated choice's name. */
    @Override
    public int getFriendCircleColorForValue(int value) {
        return getFriendCircleColorForChoice(String.valueOf(value));
    }

    /**
     * Needs attachView first because it uses the bound views without null checks on the layouts.
     * The button keeps working here, but with mLastEvent null a release only plays the built-in
     * sound. The configured offline image is shown when set, and the ratings container is hidden.
     */
    public void setupForOfflineRater() {
        mRevealMode = false;

        mLayoutRater.setVisibility(View.VISIBLE);
        mLayoutRaterReveal.setVisibility(View.GONE);

        mQuestion.setText(Config.getString("playalong_rater__default_title"));

        setDefaultRaterLabels();

        if (!TextUtils.isEmpty(Config.getString("rater-offline-image"))) {
            if (mAvatarContainer != null) {
                mAvatarContainer.setVisibility(View.VISIBLE);
            }
            if (mRaterImage != null) {
                mRaterImage.setImageUrl(ParamStringUtils.createParamUrl(
                        Config.getString("rater-offline-image"),
                        getActivity().getResources().getDimensionPixelSize(R.dimen.rater_avatar_size),
                        ParamStringUtils.ImageRatio.RATIO_1TO1));
            }
        }
        else {
            if (mAvatarContainer != null) {
                mAvatarContainer.setVisibility(View.GONE);
            }
        }

        mRatingsContainer.setVisibility(View.GONE);
    }
}
