package com.drarivex.game.playalong.quiz;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.drarivex.game.R;
import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.game.shared.engine.types.EventPollJson;
import com.drarivex.game.shared.engine.utils.DJ;
import com.drarivex.game.shared.playalong.GameSubViewBase;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.config.Config;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class GameQuizPoll extends GameSubViewBase implements GameQuizChoiceListener {

    //
    // CONSTANTS
    //
    private static final int QUIZ_CHOICES = 8;

    /**
     * Each tick subtracts exactly this amount from mMSLeft. The remaining time counts ticks, not
     * wall-clock time.
     */
    private final int COUNTDOWN_DELAY_MS = 250;

    //
    // Pause timer obj
    //
    private final Handler mPauseTimerHandler = new Handler();
    private Timer mPauseTimer;
    private TimerTask mPauseTimerTask;

    //
    // Countdown timer obj
    //
    private final Handler mHandler = new Handler();
    private Timer mCountdownTimer;
    private TimerTask mCountdownTimerTask;

    //
    // resources
    //
    private Resources mResources;

    //
    // Views
    //

    // Header
    private FrameLayout mTimerHolder = null;
    private View mTimeLeft = null;
    private RelativeLayout mTimesUpHolder = null;

    // Answer layout
    private LinearLayout mAnswersLayout = null;

    // waiting layout
    private FrameLayout mLayoutWaiting;
    private TextView mTextWaitSubtitle;

    // Quiz Elements
    private TextView mQuizTitle = null;
    private TextView mQuestion = null;
    private ImageView mImagePhoto;

    // Question n of n
    private LinearLayout mLayoutNOfN = null;
    private TextView mTextN = null;
    private TextView mTextOfN = null;

    // Answer buttons
    private final ArrayList<FrameLayout> mQuizChoiceHolders   = new ArrayList<FrameLayout>();
    private final ArrayList<GameQuizChoice> mQuizChoices = new ArrayList<GameQuizChoice>();

    //
    // DATA
    //
    private int mCurrentQuestionIndex = 0;
    private int mNumQuestions = 0;
    /**
     * -1 means no answer. Otherwise it is a position in the current choice set.
     */
    private int mUserChoiceIndex = -1;      // hold the user's choice just incase we get a new even packet


    /**
     * Both are in milliseconds.
     */
    private int mMaxTime = 0;
    private int mMSLeft = 0;

    private boolean mTimedPoll = false;

    // server data
    private EventJson mServerData = null;

    ///
    /// listener to clamp the choice holder heights after layout
    ///
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;

    //
    // COMMON OVERRIDES
    //
    @Override
    protected int getLayoutResID() {
        return R.layout.game_quiz_poll;
    }

    @Override
    public void attachView(View v) {

        mResources = AppContextProvider.getContext().getResources();

        LayoutInflater inf = (LayoutInflater)AppContextProvider.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // title text
        final TextView quizTimeUpText = (TextView) v.findViewById(R.id.text_quiz_times_up);
        quizTimeUpText.setText(Config.getString("playalong_trivia__times_up"));
        TextView waitTitleText = (TextView) v.findViewById(R.id.text_wait_title);
        waitTitleText.setText(Config.getString("playalong_trivia__waitreveal_title"));

        // Header elements
        mTimerHolder = (FrameLayout) v.findViewById(R.id.layout_timer);
        mTimeLeft = v.findViewById(R.id.timeleft);

        // Time's up screen
        mTimesUpHolder = (RelativeLayout) v.findViewById(R.id.layout_times_up);
        // Answer elements
        mAnswersLayout = (LinearLayout) v.findViewById(R.id.layout_answers);

        // Wait overlay
        mLayoutWaiting = (FrameLayout) v.findViewById(R.id.layout_waiting);
        mTextWaitSubtitle = (TextView) v.findViewById(R.id.text_wait_subtitle);
        showWaitingOverlay(false);

        // Quiz elements
        mQuizTitle = (TextView) v.findViewById(R.id.text_title);
        mQuestion = (TextView) v.findViewById(R.id.text_question);

        // photo
        mImagePhoto = (ImageView) v.findViewById(R.id.image_photo);

        // Question n of n layout text items
        mLayoutNOfN = (LinearLayout) v.findViewById(R.id.layout_question_n_of_n);
        mTextN = (TextView) v.findViewById(R.id.text_question_n);
        mTextOfN = (TextView) v.findViewById(R.id.text_question_of_n);

        // setup the for quiz choice layout holders
        mQuizChoiceHolders.add((FrameLayout) v.findViewById(R.id.layout_choice_1));
        mQuizChoiceHolders.add((FrameLayout) v.findViewById(R.id.layout_choice_2));
        mQuizChoiceHolders.add((FrameLayout) v.findViewById(R.id.layout_choice_3));
        mQuizChoiceHolders.add((FrameLayout) v.findViewById(R.id.layout_choice_4));
        mQuizChoiceHolders.add((FrameLayout) v.findViewById(R.id.layout_choice_5));
        mQuizChoiceHolders.add((FrameLayout) v.findViewById(R.id.layout_choice_6));
        mQuizChoiceHolders.add((FrameLayout) v.findViewById(R.id.layout_choice_7));
        mQuizChoiceHolders.add((FrameLayout) v.findViewById(R.id.layout_choice_8));

        // Create one choice view per holder
        for (int i = 0; i < QUIZ_CHOICES; ++i) {
            final GameQuizChoice new_choice;
            // ChoiceColor must have at least QUIZ_CHOICES values, or this index throws.
            GameQuizChoice.ChoiceColor color = GameQuizChoice.ChoiceColor.values()[i];
            new_choice = new GameQuizChoice();
            new_choice.setListener(this);
            new_choice.createChoice(inf);
            // choice_options must have at least QUIZ_CHOICES entries.
            new_choice.setColor(color, ((GameQuizController) mParent).currentStateQuizConfig().properties.number_as_icon, ((GameQuizController) mParent).currentStateQuizConfig().properties.number_as_image, ((GameQuizController) mParent).currentStateQuizConfig().properties.choice_options[i]);
            new_choice.setStyle(GameQuizChoice.ChoiceStyle.TRIVIA);
            new_choice.setChoiceIndex(i);
            //
            // Set up container with choice inside it
            //
            mQuizChoices.add(new_choice);
            if( new_choice.getView() != null ) {
                mQuizChoiceHolders.get(i).addView(new_choice.getView());
            }
            //
            // View is ready, now set its layout inside the holder
            //
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER_VERTICAL;
            new_choice.getView().setLayoutParams(params);
        }

        /// listen for global layout complete
        mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // getDimension returns pixels as a float, and the cast drops the fraction.
                final int maxHeightPx = (int) mResources.getDimension(R.dimen.quiz_choice_height);
                final int minHeightPx = (int) mResources.getDimension(R.dimen.min_quiz_choice_height);
                //
                // clamp each visible choice holder between the min and max choice height
                //
                for ( FrameLayout quizLayout : mQuizChoiceHolders ) {
                    // Hidden holders are skipped, so unused choices keep their GONE state.
                    if (quizLayout.getVisibility() == View.VISIBLE) {
                        if (quizLayout.getMeasuredHeight() > maxHeightPx) {
                            // New params drop the weight of 1 set in setupForNextQuestion, so a
                            // clamped holder keeps a fixed height.
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, maxHeightPx);
                            quizLayout.setLayoutParams(params);
                        } else if (quizLayout.getMeasuredHeight() < minHeightPx) {
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, minHeightPx);
                            quizLayout.setLayoutParams(params);
                        }
                    }
                }

                // Clamping replaces layout params, which triggers another layout. Removing the
                // listener here limits clamping to one pass per question.
                mAnswersLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        };

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DJ.getDJ().releasePlayer(DJ.SFX.TRIVIA_DURING);
    }

    //
    // OVERRIDES
    //
    @Override
    public void onDestroyView() {

        // Stop any timers
        stopPauseTimer();
        stopCountdownTimer();

        // Views
        mTimerHolder = null;
        mTimesUpHolder = null;
        mServerData = null;
        mQuestion = null;
        // With empty lists, setupForNextQuestion skips all view work until attachView fills them
        // again.
        mQuizChoices.clear();
        mQuizChoiceHolders.clear();
    }

    private void showWaitingOverlay(boolean show) {
        if ( show ) {

            mLayoutWaiting.setVisibility(View.VISIBLE);
            String subtitle =((GameQuizController) mParent).currentStateQuizConfig().getWaitMessage();
            mTextWaitSubtitle.setText(subtitle);
        }
        else {
            mLayoutWaiting.setVisibility(View.GONE);
        }
    }

    private boolean isRevealMode() {
        return ((GameQuizController) mParent).isRevealMode();
    }

    private boolean isInstantReveal() {
        final EventPollJson poll = mServerData.getPoll(mCurrentQuestionIndex);
        if ( poll == null )
            return false;

        // Only show_result values 1 and -1 allow an instant reveal.
        final boolean reveal_for_poll = poll.show_result == 1 || poll.show_result == -1;

        boolean has_data_to_reveal = false;
        // There must be something to show: a stored answer or an expired timer for this poll.
        if ( mUserChoiceIndex >= 0 || userRanOutOfTimeForPoll()) {
            has_data_to_reveal = true;
        }

        return reveal_for_poll && has_data_to_reveal && ((GameQuizController) mParent).currentStateQuizConfig().properties.auto_reveal;
    }

    private boolean isMultiChoicePoll() {
        return getLastEvent() != null && getLastEvent().data != null && getLastEvent().data.polls != null && getLastEvent().data.polls.length > 1;
    }

    private boolean isSongsQuiz() {
        return ((GameQuizController) mParent).getPollType() == GameQuizController.PollType.SONGS;
    }

    private boolean isTriviaQuiz() {
        return ((GameQuizController) mParent).getPollType() == GameQuizController.PollType.TRIVIA_QUIZ;
    }

    private boolean shouldRevealAnswer() {
        // should reveal if PM is enabled or we are on an instant reveal poll
        return isRevealMode() || isInstantReveal();
    }

    //
    // Update from server safely
    //
    @Override
    public void safeServerUpdate(EventJson result) {

        long pollid = -1;
        long prevpollid = -1;

        if ( result != null ) {

            // Determine the new and the previous poll id to detect a poll change
            if ( isRevealMode() ) {
                pollid = result.data.results[mCurrentQuestionIndex].id;
            }
            else {
                pollid = result.getPollID(mCurrentQuestionIndex);
            }
            // On first data prevpollid stays -1.
            if ( mServerData != null ) {

                // The previous data may be from either mode. Whether it has results decides where
                // its id is read from.
                if ( mServerData.data.results != null ) {
                    prevpollid = mServerData.data.results[mCurrentQuestionIndex].id;
                } else {
                    prevpollid = mServerData.getPollID(mCurrentQuestionIndex);
                }
            }

            // first time we got data, or new poll?
            if ( mServerData == null || !mServerData.state.equals(result.state) || pollid != prevpollid ) {

                showWaitingOverlay(false);

                mServerData = result;
                mParent.setActivityTitle("");
                mCurrentQuestionIndex = 0;
                mNumQuestions = mServerData.numPolls();

                // For songs quizzes, continue after the last answered poll if there is
                // one, otherwise open up the last seen poll, otherwise start with first poll
                if ( isSongsQuiz() ) {
                    // This returns the index of the poll last stored as seen under "_poll_seen",
                    // or -1.
                    final int last_seen_index = indexOfLastAnsweredPoll();
                    if ( last_seen_index >= 0 ) {
                        final int answered_choice_index = indexIfUserAnsweredPoll(last_seen_index);
                        if ( answered_choice_index >= 0 ) {
                            // We came in and user already answered last poll
                            mCurrentQuestionIndex = last_seen_index;
                            // pauseTimerCallback moves on to the poll after the answered one, or
                            // ends the playalong if that was the last one. For example, a last
                            // seen poll at index 2 of 5 that is already answered continues at
                            // index 3. The return skips setupForNextQuestion below because
                            // pauseTimerCallback already calls it.
                            mTimedPoll = ((GameQuizController) mParent).currentStateQuizConfig().isTimedPoll() && !isRevealMode();
                            pauseTimerCallback();
                            return;
                        }
                        else {
                            // user has not answered the last seen poll, open it up again
                            if (last_seen_index < mNumQuestions) {
                                mCurrentQuestionIndex = last_seen_index;
                            }
                        }
                    }
                }

                // Trivia and songs quizzes start each rebuild with no answer. setupForNextQuestion
                // still recomputes it for other types.
                if ( isTriviaQuiz() || isSongsQuiz() ) {
                    mUserChoiceIndex = -1;
                }
                else {
                    mUserChoiceIndex = indexIfUserAnsweredPoll(mCurrentQuestionIndex);
                }
                // The countdown runs only for an unanswered poll outside reveal mode.
                // setupForNextQuestion reads this flag.
                mTimedPoll = ((GameQuizController) mParent).currentStateQuizConfig().isTimedPoll() && mUserChoiceIndex < 0 && !isRevealMode();
                setupForNextQuestion();
            }

            // for polls, refresh the revealed results with the latest data
            if ( ((GameQuizController) mParent).getPollType() == GameQuizController.PollType.POLL && shouldRevealAnswer() ) {
                mServerData = result;
                updatePollRevealResults(mUserChoiceIndex);
            }
        }
    }

    @Override
    public void doAnimateViewIn() {
    }

    @Override
    public void choiceLayoutCompleted(int choice_index) {
        // Only the callback for choice index 3 refreshes, so this runs once per layout instead of
        // once for each choice.
        if ( choice_index == 3 && mServerData != null ) {

            // Refresh UI with same poll data we have
            safeServerUpdate(mServerData);

            // Failsafe to make sure all our fonts are aligned
            resetChoiceFontSizes();
            alignChoiceFontSizes(mCurrentQuestionIndex);
        }
    }

    //
    // Reset every choice label to the default font size
    //
    private void resetChoiceFontSizes() {

        float default_size = mParent.getActivity().getResources().getDimension(R.dimen.quiz_choice_label);
        for( GameQuizChoice gamechoice : mQuizChoices ) {
            gamechoice.setLabelFontSize(default_size);
        }
    }

    private void alignChoiceFontSizes(int pollindex) {

        float smallest_font = calculateSmallestFontSize(pollindex);

        // Use the smallest font on each choice so they all match
        for( GameQuizChoice gamechoice : mQuizChoices ) {
           gamechoice.setLabelFontSize(smallest_font);
        }
    }

    private float calculateSmallestFontSize(int pollindex) {
        EventPollJson.EventChoiceSet[] choices;
        float smallest = 999999;

        // get the positions of the choices (based on poll mode)
        if ( isRevealMode() ) {
            choices = mServerData.getResultChoices(pollindex);
        }
        else {
            choices = mServerData.getChoices(pollindex);
        }

        int index = 0;
        if( choices != null )
            for (EventPollJson.EventChoiceSet set : choices) {
                // Choices map to views by position. Only the first choices.length labels are
                // compared, so hidden views are ignored.
                GameQuizChoice gamechoice = mQuizChoices.get(index);
                if ( gamechoice.getLabelFontSize() < smallest ) {
                    smallest = gamechoice.getLabelFontSize();
                }
                index++;
            }

        return smallest;
    }

    //
    // Quiz choice button callback
    //
    @Override
    public void userClickedQuizChoice(int choice_index) {

        // Ignore user clicks on any poll that has already been answered
        if ( !shouldRevealAnswer() && mUserChoiceIndex < 0 && !userRanOutOfTimeForPoll() && (!mTimedPoll || mMSLeft>0) ) {

            // Stop timer on click if we have one going
            stopCountdownTimer();

            EventPollJson.EventChoiceSet[] choices = getEventChoiceSet();
            if (choices != null && choice_index < choices.length) {

                long choiceid = choices[choice_index].id;

                // Send the vote
                mParent.voteOnPoll(choices[choice_index], null);

                long eventid = mServerData.eventid;
                // Stores the choice id, not its position. For example, event 12 and poll 34 give
                // "game_quiz_12_poll_34_answered". indexIfUserAnsweredPoll reads the same key.
                String pref_next_poll = "game_quiz_" + eventid + "_poll_" + getPollID() + "_answered";
                GameUtils.saveLongPref(pref_next_poll, choiceid);

                // Re-figure out if user anwered the poll--we can look at this as a index value
                // greater than -1 to determine we already have an answer for current poll index
                mUserChoiceIndex = indexIfUserAnsweredPoll(mCurrentQuestionIndex);

                setupForRevealAnswer(choice_index);
                // After 3 s, trivia and songs quizzes move on. Other poll types stay on this
                // question.
                startPauseTimer(3.0);   // pause before moving on
            }
        }
    }

    private boolean userRanOutOfTimeForPoll() {
        // The flag is -2 once the countdown expired. It is -1 when missing or after a trivia
        // question resets it, so only an expired timer returns true.
        final String trivia_pref_key = "quiz_timer_expired_" + mServerData.eventid + "_" + getPollID();
        final int time_out_flag = GameUtils.getIntPref(trivia_pref_key, -1);
        return time_out_flag == -2;
    }

    /**
     * Returns the index of the poll the user saw last, or -1 if it is not found
     */
    private int indexOfLastAnsweredPoll() {
        long eventid = mServerData.eventid;
        String pref_next_poll = "game_quiz_" + eventid + "_poll_seen";
        long last_seen_pollid = GameUtils.getLongPref(pref_next_poll, -1);

        int index=0;
        // Only data.polls is searched, never the results array.
        for ( EventPollJson poll : mServerData.data.polls ) {
            if ( poll.id == last_seen_pollid )
                return index;
            index+=1;
        }

        // not found, utility methods can interpret this however they want
        return -1;
    }

    /**
     * Checks if user answered the poll specified by the poll index, if he did the index of the answer is returned
     * otherwise -1 is returned.
     */
    private int indexIfUserAnsweredPoll(int pollindex) {

        EventPollJson.EventChoiceSet[] choices;
        int index;

        // get the positions of the choices (based on poll mode)
        if ( isRevealMode() ) {
            choices = mServerData.getResultChoices(pollindex);
        }
        else {
            final EventPollJson poll = mServerData.getPoll(pollindex);
            choices = poll.choice_set;
        }

        // see if user answered this poll
        long eventid = mServerData.eventid;
        String pref_answerd_poll_id = "game_quiz_" + eventid + "_poll_" + getPollID(pollindex) + "_answered";
        long last_voted_choiceid = GameUtils.getLongPref(pref_answerd_poll_id, -1);

        // if user voted on this, get the index of the choice
        index = 0;
        // -1 is the default for a poll with no stored vote. Any id of 0 or more is searched in the
        // current choice set.
        if ( last_voted_choiceid >= 0 ) {
            for (EventPollJson.EventChoiceSet choice : choices) {
                if (choice.id == last_voted_choiceid) {
                    return index;
                }
                index++;
            }
        }

        return -1;
    }

    //
    // Setup poll title draws the poll title box, the titles can be configured in controller "team panel" config item
    //
    private void setupPollTitle(EventPollJson.EventPollData pollData) {
        String poll_title = Config.getString(((GameQuizController) mParent).currentStateQuizConfig().team_panel.title);

        // Only set the poll title to the poll title if the override server title is not enabled, and we want to use poll title
        boolean usePollTitle = Config.getBoolean("quiz-force-override-server-title") == false;
        if ( usePollTitle ) {
            final Config.QuizConfigJson quizConfig = ((GameQuizController) mParent).currentStateQuizConfig();
            usePollTitle = usePollTitle
                    && quizConfig != null &&
                    quizConfig.team_panel != null &&
                    quizConfig.team_panel.use_poll_title &&
                    pollData != null &&
                    !TextUtils.isEmpty(pollData.title)
            ;
            if ( usePollTitle ) {
                poll_title = pollData.title;
            }
        }

        mQuizTitle.setText(poll_title);
    }

    //
    // Setup the correct quiz question based on the current data we have and view we're in
    //
    private void setupForNextQuestion() {

        EventPollJson.EventChoiceSet[] choices = null;
        long poll_id = 0;
        // Reveal mode never shows the photo.
        if ( isRevealMode() ) {
            if ( mImagePhoto != null ) {
                mImagePhoto.setVisibility(View.GONE);
            }
            final EventJson.EventResult poll = mServerData.getResultPoll(mCurrentQuestionIndex);
            if ( poll != null ) {
                choices = poll.choice_set;
                poll_id = poll.id;

                setupPollTitle(poll.data);
            }
        }
        else {
            final EventPollJson poll = mServerData.getPoll(mCurrentQuestionIndex);
            if ( poll != null ) {
                choices = poll.choice_set;
                poll_id = poll.id;

                // Update header
                setupPollTitle(poll.data);

                // Image
                if ( mImagePhoto != null ) {

                    // if they gave an image then show it
                    if ( poll.data.image == null || poll.data.image.isEmpty() ) {
                        mImagePhoto.setVisibility(View.GONE);
                    }
                    else {
                        mImagePhoto.setVisibility(View.VISIBLE);

                        int image_width = (int) mResources.getDimension(R.dimen.quiz_poll_photo_width);
                        // Requests a 16:9 image sized to the photo width dimension.
                        String url = ParamStringUtils.createParamUrl(poll.data.image, image_width, ParamStringUtils.ImageRatio.RATIO_16BY9);
                        Picasso.with(getParent().getActivity()).load(url).into(mImagePhoto);
                    }
                }
            }
        }


        // In trivia mode we can handle the iterating ourselves
        if ( isTriviaQuiz() ) {
            // Trivia resets its expired flag to -1 each time a question is set up, so a revisited
            // trivia question gets a fresh countdown.
            mUserChoiceIndex = -1;
            final String trivia_pref_key = "quiz_timer_expired_" + mServerData.eventid + "_" + poll_id;
            GameUtils.saveIntPref(trivia_pref_key, -1);
        }
        else {
            mUserChoiceIndex = indexIfUserAnsweredPoll(mCurrentQuestionIndex);
        }

        //
        // Update friend panel as well
        //
        mParent.refreshFriendsPanel();

        // Failsafe check to make sure the choices and views are correctly setup
        if ( mQuestion != null && !mQuizChoices.isEmpty() && choices != null && choices.length<=mQuizChoices.size() ) {

            mQuestion.setText(getPollQuestion());
            // Shown only for more than one question. For example, index 0 of 3 fills in "1" and
            // "3".
            if ( mNumQuestions > 1 ) {
                String n = String.format(Config.getString("playalong_trivia__question_n"), String.valueOf(mCurrentQuestionIndex+1));
                String of_n = String.format(Config.getString("playalong_trivia__question_of_n"), String.valueOf(mNumQuestions));
                mTextN.setText(n);
                mTextOfN.setText(" " + of_n);
                mLayoutNOfN.setVisibility(View.VISIBLE);
            }
            else {
                mLayoutNOfN.setVisibility(View.GONE);
            }

            // Update what poll user saw lately
            long eventid = mServerData.eventid;
            String pref_next_poll = "game_quiz_" + eventid + "_poll_seen";
            // Saved only when the question is actually shown. indexOfLastAnsweredPoll reads it
            // back.
            GameUtils.saveLongPref(pref_next_poll, poll_id);

            // Reset the fonts to the default size before the new labels are set
            resetChoiceFontSizes();

            int index = 0;
            for( EventPollJson.EventChoiceSet choice : choices ) {

                GameQuizChoice gamechoice = mQuizChoices.get(index);
                FrameLayout gamechoice_holder = mQuizChoiceHolders.get(index);

                if ( gamechoice_holder != null ) {
                    // show
                    gamechoice_holder.setVisibility(View.VISIBLE);
                    // add weight
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int)mResources.getDimension(R.dimen.quiz_choice_height), 1f);
                    gamechoice_holder.setLayoutParams(params);
                }

                // choice labels (either image or text)
                gamechoice.setLabel(choice.choice);
                gamechoice.setImage(choice.data.image);

                if ( ((GameQuizController) mParent).getPollType() == GameQuizController.PollType.POLL ) {
                    gamechoice.setStyle(GameQuizChoice.ChoiceStyle.POLL);
                }
                else {
                    // Trivia teams and quiz both used trivia style
                    gamechoice.setStyle(GameQuizChoice.ChoiceStyle.TRIVIA);
                }
                // Clears any selection and reveal state left from the previous question.
                gamechoice.setChoiceSelected(false, false, false, false, 0.0f, false, false);

                index++;
            }

            // give all choices the same (smallest) font size
            alignChoiceFontSizes(mCurrentQuestionIndex);

            //
            // if there were less choices, then we need to hide some of the buttons
            //
            if ( index < QUIZ_CHOICES ) {

                // hide the rest of them
                for (int i=index; i<QUIZ_CHOICES; ++i ) {
                    FrameLayout gamechoice_holder = mQuizChoiceHolders.get(i);
                    if ( gamechoice_holder != null ) {
                        gamechoice_holder.setVisibility(View.GONE);
                    }
                }
            }

            // clamp choice heights only after the layout is done, because then the measured heights are correct
            mAnswersLayout.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);

            if ( mTimedPoll ) {
                mTimerHolder.setVisibility(View.VISIBLE);
                // For example, a 20 s duration gives mMaxTime 20000 and 80 ticks of 250 ms.
                final float time = ((GameQuizController) mParent).currentStateQuizConfig().getTimerDuration(getPoll().data.time);
                mMaxTime = (int)(time*1000);
                mMSLeft = mMaxTime;
                setTimerWidth(1.0f);
                // An answered or expired poll shows a full, stopped bar.
                if ( mUserChoiceIndex < 0 && ! userRanOutOfTimeForPoll() ) {
                    startCountdownTimer();
                }
            }
            else {
                mTimerHolder.setVisibility(View.GONE);
                stopCountdownTimer();
            }

            // Always hide times up layout
            mTimesUpHolder.setVisibility(View.GONE);

            // Call for reveal, if user answered call reveal, or if answers are visible call reveal
            if ( mUserChoiceIndex >= 0 || shouldRevealAnswer() ) {
                setupForRevealAnswer(mUserChoiceIndex);
            }
        }
    }

    //
    // Setup for reveal answer
    //  This is called when the user clicks an answer, from setupForNextQuestion(),
    //  or when handling time's up.
    //  The given choice_index is the users choice, even if we are in reveal mode
    //
    private void setupForRevealAnswer(int choice_index) {

        if ( ((GameQuizController) mParent).getPollType() == GameQuizController.PollType.POLL ) {
            updatePollRevealResults(choice_index);
        }
        else {
           revealTriviaAnswer(choice_index);
        }
    }

    private void revealTriviaAnswer(int choice_index) {

        int index=0;
        EventPollJson.EventChoiceSet[] choices = getEventChoiceSet();
        boolean user_correct = false;

        //
        // Fill in user choice and percentages
        //
        for( EventPollJson.EventChoiceSet choice : choices ) {

            // get the choice for this set
            GameQuizChoice gamechoice = mQuizChoices.get(index);

            // setup
            boolean selected = false;
            // Trivia always passes a full bar. Only polls show vote shares.
            float pct = 1.0f;

            // user choice
            if ( choice_index == index ) {
                selected = true;
                if ( choice.is_correct ) {
                    user_correct = true;
                }
            }

            if ( choice_index == index ) {
                ((GameQuizController) mParent).setUsersAvatarBorder(choice.choice);
            }
            final boolean is_correct = choice.is_correct;

            final boolean show_pct = ((GameQuizController) mParent).currentStateQuizConfig().shouldShowPercentages();
            final boolean show_correct = ((GameQuizController) mParent).currentStateQuizConfig().shouldShowCorrectAnswer();

            // update user selection
            gamechoice.setChoiceSelected(selected, !selected, shouldRevealAnswer(), is_correct, pct, show_pct, show_correct);

            index+=1;
        }

        //
        // Show or hide the waiting view
        //
        if ( !shouldRevealAnswer() && !isMultiChoicePoll() ) {
            showWaitingOverlay(true);
        }
        else {

            // avoid audio update in multi-poll
            // and when its a song quiz, dont play answer audio
            if (!isMultiChoicePoll() && !isSongsQuiz()) {
                final EventPollJson poll = mServerData.getPoll(mCurrentQuestionIndex);
                // The pref makes the sound and score popup happen once per poll for this event,
                // even across rebuilds.
                final boolean sound_played = GameUtils.getBooleanPref("sfx_played_for_poll_" + mServerData.eventid + "_" + poll.id, false);
                if (!sound_played) {

                    DJ.SFX sfx = null;
                    String message = "";
                    String guessMessage = "";
                    int playerPoints = 0;


                    final Config.ConfigPlayAlongScoringMessages messages = Config.getConfigurationObject("playalong-scoring-messages", Config.ConfigPlayAlongScoringMessages.class);

                    // User out of time, user correct, or user incorrect
                    if (messages != null) {
                        // Running out of time counts as wrong, with the no-answer message and 0
                        // points.
                        if (mUserChoiceIndex < 0) {
                            message = Config.getString(messages.trivia.noanswer);
                            guessMessage = Config.getString(messages.trivia.bad_luck);
                            sfx = DJ.SFX.TRIVIA_INCORRECT;
                        } else if (user_correct) {
                            message = Config.getString(messages.trivia.correct);
                            playerPoints = poll.data.score;
                            guessMessage = Config.getString(messages.trivia.well_done);
                            sfx = DJ.SFX.TRIVIA_CORRECT;
                        } else {
                            message = Config.getString(messages.trivia.incorrect);
                            guessMessage = Config.getString(messages.trivia.bad_luck);
                            sfx = DJ.SFX.TRIVIA_INCORRECT;
                        }
                    }

                    // Without the scoring messages config, no sound plays, but the popup still
                    // shows with empty strings and 0 points.
                    if (sfx != null) {
                        DJ.getDJ().playSoundFX(sfx);
                    }

                    getParent().getGameListener().getFriendsPanel().showPlayerScoredPopup(message, guessMessage, playerPoints);

                    GameUtils.saveBooleanPref("sfx_played_for_poll_" + mServerData.eventid + "_" + poll.id, true);
                }
            }

            showWaitingOverlay(false);
        }
    }

    /**
     * choice_index is widened to long and compared to the int position. -1 matches no option.
     */
    private void updatePollRevealResults(long choice_index) {
        int index;
        EventPollJson.EventChoiceSet[] choices = getEventChoiceSet();

        // total up all votes
        int total_votes = 0;
        for( EventPollJson.EventChoiceSet choice : choices ) {
            total_votes+=getChoiceVotes(choice);
        }

        //
        // Fill in user choice and percentages
        //
        index=0;
        for( EventPollJson.EventChoiceSet choice : choices ) {

            // get the choice for this set
            GameQuizChoice gamechoice = mQuizChoices.get(index);

            boolean filled = false;
            boolean selected = false;

            // user choice
            if ( choice_index == index ) {
                filled = true;
                ((GameQuizController) mParent).setUsersAvatarBorder(choice.choice);
            }
            if ( choice_index == index ) {
                selected = true;
            }

            // set percentage on each (avoid divide by 0)
            final float pct;
            // Votes of 3 and 1 give 0.75 and 0.25. A server percentage of 40 overrides this with
            // 0.4. With no votes at all, every option shows 0, even if the server sent
            // percentages.
            if ( total_votes > 0 ) {

                // special case, if we have a percentage in the server for this option, use that
                if ( choice.percentage != null && choice.percentage >= 0 ) {
                    pct = (float) choice.percentage / 100.0f;
                }
                else {
                    pct = (float) getChoiceVotes(choice) / total_votes;
                }
            }
            else {
                pct = 0.0f;
            }
            final boolean show_pct = ((GameQuizController) mParent).currentStateQuizConfig().shouldShowPercentages();

            // update user selection
            gamechoice.setChoiceSelected(selected, !filled, shouldRevealAnswer(), false, pct, show_pct, false);
            index+=1;
        }

        //
        // Show or hide the waiting view
        //
        if ( shouldRevealAnswer() ) {
            showWaitingOverlay(false);
        }
        else {
            showWaitingOverlay(true);
        }
    }

    //
    // Utility methods
    //
    private EventPollJson getPoll() {
        // In reveal mode this always returns null.
        if ( mServerData != null && mServerData.data != null && !isRevealMode() ) {
            return mServerData.getPoll(mCurrentQuestionIndex);
        }
        return null;
    }

    private long getPollID(int poll_index) {
        // Returns -1 when there is no server data.
        long pollid = -1;
        if ( mServerData != null && mServerData.data != null ) {

            // In reveal mode without results, this falls back to the polls.
            if ( isRevealMode() && mServerData.data.results != null ) {
                pollid = mServerData.data.results[poll_index].id;
            }
            else {
                pollid = mServerData.getPollID(poll_index);
            }
        }
        return pollid;
    }

    private long getPollID() {
        return getPollID(mCurrentQuestionIndex);
    }

    private String getPollQuestion() {
        String question = "";
        if ( mServerData != null && mServerData.data != null ) {
            if ( isRevealMode() && mServerData.data.results != null ) {
                question = mServerData.data.results[mCurrentQuestionIndex].question;
            }
            else {
                question = mServerData.getPollQuestion(mCurrentQuestionIndex);
            }
        }
        return question;
    }

    private EventPollJson.EventChoiceSet[] getEventChoiceSet() {
        EventPollJson.EventChoiceSet[] choice_set = null;
        if ( mServerData != null && mServerData.data != null ) {
            if ( isRevealMode() && mServerData.data.results != null ) {
                choice_set = mServerData.data.results[mCurrentQuestionIndex].choice_set;
            }
            else {
                choice_set = mServerData.getChoices(mCurrentQuestionIndex);
            }
        }
        return choice_set;
    }

    private int getChoiceVotes(EventPollJson.EventChoiceSet choice) {
        int votes = 0;
        if ( choice != null ) {
            // Reveal data counts in result, live data in votes.
            if ( isRevealMode() )
                votes = choice.result;
            else
                votes = choice.votes;
        }
        return votes;
    }

    //
    // Countdown timer methods
    //
    private void setTimerWidth(float pct) {
        // Pivot on the left edge, so 0.5 shrinks the bar to its left half.
        mTimeLeft.setPivotX(0);
        mTimeLeft.setScaleX(pct);
    }

    // Pause the timer if it's running
    synchronized void stopCountdownTimer() {

        // pause audio
        DJ.getDJ().stopMediaSound(DJ.SFX.TRIVIA_DURING);

        // stop timer
        if( mCountdownTimer != null ) {
            mCountdownTimer.cancel();
            mCountdownTimer = null;
        }
        if( mCountdownTimerTask != null ) {
            mCountdownTimerTask.cancel();
            mCountdownTimerTask = null;
        }
        mHandler.removeCallbacks(mCountdownTimerTick);
    }

    //
    // Start countdown timer
    //
    synchronized void startCountdownTimer() {

        // Always start the audio, just incase play along was paused while poll was live
        DJ.getDJ().playMediaSound(DJ.SFX.TRIVIA_DURING, true);

        if (((GameQuizController) mParent).getPollType() == GameQuizController.PollType.TRIVIA) {
            DJ.getDJ().playSoundFX(DJ.SFX.TRIVIA_SINGLE_STARTING);
        }
        stopCountdownTimer();

        // start it if not yet started
        if( mCountdownTimer == null ) {
            // recreate the new task
            mCountdownTimer = new Timer();
            mCountdownTimerTask = new TimerTask() {
                public void run() {
                    // Timer tasks run on the Timer's own thread, so the tick is posted to mHandler
                    // and the views are touched on that handler's thread.
                    mHandler.post(mCountdownTimerTick);
                }
            };
            // schedule new task
            mCountdownTimer.schedule(mCountdownTimerTask, 0, COUNTDOWN_DELAY_MS);
        }
    }

    // posted to the UI thread by the countdown timer task
    private final Runnable mCountdownTimerTick = new Runnable() {
            public void run() {
                countdownTimerCallback();
        }
    };

    private void countdownTimerCallback() {

        // With mMaxTime 20000, the bar reaches zero after 80 ticks.
        mMSLeft-=COUNTDOWN_DELAY_MS;

        float pct = (float)mMSLeft/(float)mMaxTime;
        setTimerWidth(pct);

        //  Time's up, set the proper views and force reveal answer
        if ( mMSLeft <= 0 ) {

            stopCountdownTimer();

            // no answer revealed yet, so the user ran out of time before he could answer
            if( !shouldRevealAnswer() ) {
                EventPollJson poll = mServerData.getPoll(mCurrentQuestionIndex);
                final String trivia_pref_key = "quiz_timer_expired_" + mServerData.eventid + "_" + poll.id;
                // -2 is the value userRanOutOfTimeForPoll checks. It stays stored, so the timer
                // does not restart for this poll after a rebuild.
                GameUtils.saveIntPref(trivia_pref_key, -2);
                setupForRevealAnswer(mUserChoiceIndex);
            }

            // Timer hidden?
            if (((GameQuizController) mParent).currentStateQuizConfig().shouldHideOnTimeUp()) {
                mTimerHolder.setVisibility(View.GONE);
            }

            // Show the times up layout with a zoom in
            mTimesUpHolder.setVisibility(View.VISIBLE);

            Animation zoomInAnimation = AnimationUtils.loadAnimation(AppContextProvider.getContext(), R.anim.zoom_in_with_bounce);
            mTimesUpHolder.startAnimation(zoomInAnimation);

            // if stopping from poll timer, start a countdown to the next poll
            if ( mCountdownTimer == null ) {
                startPauseTimer(3.0);
            }
        }
    }

    //
    // Called when the pause timer fires; moves trivia and songs quizzes on to the next question
    //
    private void pauseTimerCallback() {
        // Other poll types stay on the current question.
        if ( isTriviaQuiz() || isSongsQuiz() ) {

            // For example, with 5 questions, index 4 becomes 5 and completes the playalong.
            mCurrentQuestionIndex+=1;

            if ( mCurrentQuestionIndex >= mNumQuestions ) {
                ((GameQuizController) mParent).handlePlayalongCompleted();
            }
            else {
                setupForNextQuestion();
            }
        }
    }

    // Pause the pause timer if it's running
    synchronized void stopPauseTimer() {
        if( mPauseTimer != null ) {
            mPauseTimer.cancel();
            mPauseTimer = null;
        }
        if( mPauseTimerTask != null ) {
            mPauseTimerTask.cancel();
            mPauseTimerTask = null;
        }
        mPauseTimerHandler.removeCallbacks(mPauseTimerTick);
    }

    //
    // Start 'pause'  timer
    //
    synchronized void startPauseTimer(double delay) {
        stopPauseTimer();

        // start it if not yet started
        if( mPauseTimer == null ) {
            // recreate the new task
            mPauseTimer = new Timer();
            mPauseTimerTask = new TimerTask() {
                public void run() {
                    mPauseTimerHandler.post(mPauseTimerTick);
                }
            };
            // schedule new task
            mPauseTimer.schedule(mPauseTimerTask, (int)delay*1000, (int)delay*1000);
        }
    }

    // posted to the UI thread by the pause timer task; fires once
    private final Runnable mPauseTimerTick = new Runnable() {
        public void run() {
            // The timer is scheduled with a repeating period, so it is stopped first. This makes
            // each pause fire exactly once.
            stopPauseTimer();
            pauseTimerCallback();
        }
    };
}
