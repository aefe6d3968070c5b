/*
 * Runs a two-choice poll screen that shows a question, an optional photo, the two choice labels
 * and a green/red result bar pair. attachView binds the views and waits for the first layout pass
 * to size the photo and bars, and safeServerUpdate then redraws from each server event. A tap on a
 * choice sends the vote through the parent, saves the chosen id in preferences, blocks further
 * taps and switches to the highlighted state. The update path, the click path and the layout
 * listener share mServerData, mUserChoiceId and the mGlobalLayout and mPhotoLoaded flags, so
 * attachView must run before any server update.
 */
package com.drarivex.game.playalong.decision_time;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.drarivex.game.R;
import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.game.shared.engine.types.EventPollJson;
import com.drarivex.game.shared.playalong.GameSubViewBase;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.config.Config;

import java.util.ArrayList;

public class GameDecisionTimePlayAlong extends GameSubViewBase {

    // Views
    private TextView mPollTitle;
    private TextView mPollQuestion;

    private ImageView mDefaultPhoto;
    private ImageView mPhoto;

    private ImageView mBarRed;
    private ImageView mBarGreen;

    /**
     * Photo size is computed once in the layout listener and reused both for the view size and for
     * the image request URL.
     */
    private int mPhotoHeight = 0;
    private int mPhotoWidth = 0;
    /**
     * Becomes true after the first layout pass that has the views; until then, photo loading and
     * bar sizing in safeServerUpdate are skipped.
     */
    private boolean mGlobalLayout = false;
    /**
     * Stops the photo from being requested again on each update until a new poll or state resets
     * it.
     */
    private boolean mPhotoLoaded = false;

    /**
     * Width of the red bar after the first measure; a share of 1.0 maps to this many pixels on
     * either bar.
     */
    private int mBarWidth = 0;

    /**
     * Index 0 is the first option, labelled yes and drawn as the green bar; index 1 is the second,
     * labelled no and drawn as the red bar.
     */
    private final ArrayList<RelativeLayout> mPollChoice = new ArrayList<RelativeLayout>();
    private final ArrayList<TextView> mPollChoiceText = new ArrayList<TextView>();
    private final ArrayList<ImageView> mPollChoiceBG = new ArrayList<ImageView>();
    private ImageView mPollChoiceBGYes;
    private ImageView mPollChoiceBGNo;
    private TextView mPollChoiceTextYes;
    private TextView mPollChoiceTextNo;


    private EventJson mServerData = null;
    private boolean mClickHandlersSet = false;
    /**
     * -1 means no vote on the current poll; any other value is the id of the choice the user
     * picked.
     */
    private long mUserChoiceId = -1;

    @Override
    protected int getLayoutResID() {
        return R.layout.game_decision_time;
    }

    @Override
    public void doAnimateViewIn() {
    }

    @Override
    public void attachView(View view) {
        // The code below indexes these lists at 0 and 1 only, so the layout must supply exactly
        // these two options.
        mPollChoice.add((RelativeLayout) view.findViewById(R.id.button_option_1));
        mPollChoice.add((RelativeLayout) view.findViewById(R.id.button_option_2));

        int idx = 0;
        for (RelativeLayout option: mPollChoice)        {
            mPollChoiceText.add((TextView) option.findViewById(R.id.poll_option_text));
            mPollChoiceBG.add((ImageView) option.findViewById(R.id.poll_img_bg));
            // The first option keeps only its yes overlay and the second only its no overlay; the
            // other overlay is hidden for good, and the kept ones start hidden until a vote is
            // shown.
            if (idx == 0)
            {
                mPollChoiceBGYes = (ImageView) option.findViewById(R.id.poll_img_yes);
                mPollChoiceBGYes.setVisibility(View.GONE);
                ImageView hideview = (ImageView) option.findViewById(R.id.poll_img_no);
                hideview.setVisibility(View.GONE);
                mPollChoiceTextYes = (TextView) option.findViewById(R.id.poll_option_text);
            }
            else
            {
                mPollChoiceBGNo = (ImageView) option.findViewById(R.id.poll_img_no);
                mPollChoiceBGNo.setVisibility(View.GONE);
                ImageView hideview = (ImageView) option.findViewById(R.id.poll_img_yes);
                hideview.setVisibility(View.GONE);
                mPollChoiceTextNo = (TextView) option.findViewById(R.id.poll_option_text);
            }
            idx++;
        }

        mPollTitle = (TextView) view.findViewById(R.id.poll_question_title);
        if (mPollTitle != null) {
            mPollTitle.setText(Config.getString("playalong_decision_time__title"));
        }
        mPollQuestion = (TextView) view.findViewById(R.id.poll_question_text);

        mDefaultPhoto = (ImageView) view.findViewById(R.id.image_default);
        mPhoto = (ImageView) view.findViewById(R.id.img_photo);
        mPhoto.setVisibility(View.GONE);

        // progress bars
        mBarRed = (ImageView) view.findViewById(R.id.xf_decision_bar_red);
        mBarGreen = (ImageView) view.findViewById(R.id.xf_decision_bar_green);


        // The listener fires on every layout pass, but the flag limits the sizing to the first
        // pass after attach or after onDestroyView clears it.
        view.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if ((!mGlobalLayout) && (mBarRed != null) && (mPhoto != null)) {
                            //Adjust on Resize - Store Screen Values
                            mBarWidth = mBarRed.getMeasuredWidth();
                            mPhotoWidth = mDefaultPhoto.getWidth();
                            // The photo height follows the default image width, e.g. a width of
                            // 1000 px gives a height of 560 px.
                            mPhotoHeight = (int) ((float)mPhotoWidth * 0.56);

                            mPhoto.getLayoutParams().width = mPhotoWidth;
                            mPhoto.getLayoutParams().height = mPhotoHeight;
                            mPhoto.requestLayout();
                            mDefaultPhoto.getLayoutParams().height = mPhotoHeight;
                            mDefaultPhoto.requestLayout();

                            mGlobalLayout = true;

                            // Server data can arrive before layout, when the photo and bars can't
                            // be sized yet, so it is replayed here now that sizes are known.
                            if (mServerData != null) {
                                GameDecisionTimePlayAlong.this.safeServerUpdate(mServerData);
                            }

                        }
                    }
                });

        // No button callbacks until we get data from the server.
        clearOnClickHandlers(true);
        // Makes both choice backgrounds visible and enabled, even though taps stay off until data
        // arrives.
        unhighlightAllChoices();
    }

    /**
     * mClickHandlersSet stops listeners from being added twice; both backgrounds get a listener
     * that passes its fixed index.
     */
    private void setOnClickHandlers() {
        if ((!mPollChoiceBG.isEmpty()) && (!mClickHandlersSet)) {
            mClickHandlersSet = true;
            mPollChoiceBG.get(0).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleOnClick(0);
                }
            });
            mPollChoiceBG.get(1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleOnClick(1);
                }
            });
            for (ImageView button : mPollChoiceBG) {
                button.setClickable(true);
            }
        }
    }

    /**
     * Records the choice id, sends the vote, turns taps off so a second vote can't be sent, and
     * saves the id under a key built from the poll id (poll 42 gives
     * "decisiontime_pollid_42_choiceid") before redrawing the highlight.
     */
    private void handleOnClick(final int index) {
        EventPollJson poll = mServerData.getPoll(0);
        mUserChoiceId = poll.choice_set[index].id;
        mParent.voteOnPoll(poll.choice_set[index], null);
        clearOnClickHandlers(true);
        GameUtils.saveLongPref("decisiontime_pollid_"+poll.id+"_choiceid",mUserChoiceId);
        highlightUserChoice(mServerData);
    }

    /**
     * With force set the listeners are cleared even when the flag says none were added, as
     * attachView does when the state is unknown.
     */
    private void clearOnClickHandlers(final boolean force) {
        if ((!mPollChoiceBG.isEmpty()) && (mClickHandlersSet || force)) {
            mClickHandlersSet = false;
            for (ImageView button : mPollChoiceBG) {
                button.setOnClickListener(null);
                button.setClickable(false);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Resets the data and flags so the next attachView starts over; mUserChoiceId and
        // mDefaultPhoto are kept.
        mServerData = null;
        mGlobalLayout = false;
        mPhotoLoaded = false;
        mPollTitle = null;
        mPollQuestion = null;

        mPhoto = null;
        mBarRed = null;
        mBarGreen = null;

        mPollChoice.clear();
        mPollChoiceText.clear();
        mPollChoiceBG.clear();
    }

    @Override
    public void safeServerUpdate(EventJson result) {

        // The question, tap handlers and highlights are rebuilt only on the first data, on a state
        // change or on a new poll id; other updates refresh just the photo and the bars.
        if ((mServerData == null) || (!mServerData.state.equals(result.state)) ||
                ((mServerData != null)&&(result.getPollID(0) != mServerData.getPollID(0)))) {
            mPhotoLoaded = false;

            mDefaultPhoto.setVisibility(View.VISIBLE);
            mPollQuestion.setText(result.getPollQuestion(0));

            // Check the user choice if any from this sequences.
            EventPollJson poll = result.getPoll(0);
            // A stored choice whose id is absent from the new poll's choices is dropped, and -1 is
            // saved under the new poll's key.
            if ((mUserChoiceId >= 0)&&(!userChoiceExists(result))) {
                // choice does not match, unset it!
                mUserChoiceId = -1;
                GameUtils.saveLongPref("decisiontime_pollid_"+poll.id+"_choiceid",mUserChoiceId);
                unhighlightAllChoices();
            }

            // Activate the no-select if required
            if (mUserChoiceId == -1) {
                setOnClickHandlers();
            }
            else {
                clearOnClickHandlers(false);
            }
            // Manage highlights.
            highlightUserChoice(result);
        }

        mServerData = result;
        // Kept before the photo step so the layout listener can replay the latest event.
        EventPollJson.EventChoiceSet[] choices = result.getChoices(0);

        // Populate photo img
        if (mGlobalLayout && !mPhotoLoaded) {

            if (result.data.polls[0].data.image != null && !result.data.polls[0].data.image.isEmpty()) {
                String url = result.data.polls[0].data.image;

                // Relative image paths are prefixed with the server base address from Config.
                if (!GameUtils.checkUrlContainsHost(url)) {
                    url = Config.getString("server-access-point") + url;
                }

                // The photo size is added to the request so the image is fetched at the view's
                // size.
                url = ParamStringUtils.createParamUrl(url, mPhotoWidth, mPhotoHeight);
                Picasso.with(getParent().getActivity()).load(url).into(mPhoto, new Callback() {
                    @Override
                    public void onSuccess() {
                        // The placeholder is hidden only after a successful load; on error it
                        // stays visible.
                        mDefaultPhoto.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onError() {
                    }
                });

                mPhoto.setVisibility(View.VISIBLE);
            } else {
                mPhoto.setVisibility(View.GONE);
                mDefaultPhoto.setVisibility(View.VISIBLE);
            }

            // Set even when the poll has no image, so no later update retries until a reset.
            mPhotoLoaded = true;
        }

        int total_votes = 0;
        for (EventPollJson.EventChoiceSet choice : choices) {
            total_votes += choice.votes;
        }

        double percent_green = 0.0;
        double percent_red = 0.0;
        int index = 0;
        int running_pct = 0;
        for (EventPollJson.EventChoiceSet choice : choices) {
            double percent = 0.0;
            final String choice_label;
            // A resource flag picks between the server's choice text and the configured yes/no
            // labels.
            if (getParent().getActivity().getResources().getBoolean(R.bool.obay_playalong_server_choice_text)) {
                choice_label = choice.choice;
            } else {
                if (index == 0) {
                    choice_label = Config.getString("playalong_decision_time__yes");
                }
                else {
                    choice_label = Config.getString("playalong_decision_time__no");
                }
            }
            if (total_votes > 0) {
                // The last choice takes the remainder of the integer percents already counted,
                // e.g. with 33 counted before it, it gets 1.0 - 0.33 = 0.67, so the shares add up
                // to one.
                if (index >= choices.length - 1) {
                    // subtract from 100 to make sure percents add up in case of rounding
                    percent = 1.0 - ((double) running_pct / 100.0);
                } else {
                    percent = ((double) choice.votes / (double) total_votes);
                }

                // Only index 0 feeds the green share; every later choice overwrites the red share,
                // so with two choices red is the second one.
                if (index == 0) {
                    percent_green = percent;
                } else {
                    percent_red = percent;
                }
            }

            // Before the user votes the results are hidden: both shares are zeroed, so the bars
            // fall back to their minimum width below.
            if (mUserChoiceId == -1) {
                updatePollInfo(index, choice_label, 0.5);
                percent_green = 0;
                percent_red = 0;
            } else {
                updatePollInfo(index, choice_label, percent);
            }

            // Adds this choice's percent to the running total that the last choice subtracts from.
            running_pct += GameUtils.percentAsInt(percent);

            index++;
        }

        if (mGlobalLayout) {
            // Shares become pixels against the measured width, e.g. 0.67 of a 300 px bar gives 201
            // px.
            int pct_green_width = (int) Math.abs(mBarWidth * percent_green);
            int pct_red_width = (int) Math.abs(mBarWidth * percent_red);

            if (percent_green > 0) {
                mBarGreen.getLayoutParams().width = pct_green_width;
                mBarGreen.setVisibility(View.VISIBLE);
            } else {
                // A zero share still shows a 4 dp sliver so the bar stays visible.
                mBarGreen.getLayoutParams().width = GameUtils.DpToPx(4);
                mBarGreen.setVisibility(View.VISIBLE);
            }

            if (percent_red > 0) {
                mBarRed.getLayoutParams().width = pct_red_width;
                mBarRed.setVisibility(View.VISIBLE);
            } else {
                mBarRed.getLayoutParams().width = GameUtils.DpToPx(4);
                mBarRed.setVisibility(View.VISIBLE);
            }
            // Width changes to layout params take effect only after a new layout request.
            mBarRed.requestLayout();
            mBarGreen.requestLayout();
        }
    }

    /**
     * Sets the label in upper case on the option at this index; the percent argument is not used.
     */
    private void updatePollInfo(final int index, final String choice, final double percent) {

        if (index == 0) {
            mPollChoiceText.get(0).setText(choice.toUpperCase());
        } else {
            mPollChoiceText.get(1).setText(choice.toUpperCase());
        }
    }

    private void highlightUserChoice(final EventJson result) {
        // This controller DOES NOT support multiple choices.
        EventPollJson.EventChoiceSet[] choices = result.getChoices(0);

        // After a vote both overlays are shown and, in the loop, both tappable backgrounds are
        // disabled and hidden.
        mPollChoiceBGYes.setVisibility((mUserChoiceId>=0) ? View.VISIBLE : View.GONE);
        mPollChoiceBGNo.setVisibility((mUserChoiceId>=0) ? View.VISIBLE : View.GONE);

        int index = 0;
        for (EventPollJson.EventChoiceSet choice : choices) {
            if (mUserChoiceId >= 0) {
                mPollChoiceBG.get(index).setEnabled(false);
                mPollChoiceBG.get(index).setVisibility(View.GONE);
            }
            // The parent must be a GameDecisionTimeController for this cast; it gets the chosen
            // choice text for the avatar border.
            if (choice.id == mUserChoiceId) {
                ((GameDecisionTimeController) mParent).setUsersAvatarBorder(choice.choice);

                // This is the users choice
                // Adjust ALPHA values and change to correct render
                TypedValue selected_bg_alpha = new TypedValue();
                // The alpha values are dimen resources read as raw floats with getFloat.
                mPollChoiceBGYes.getResources().getValue(R.dimen.decision_time_choice_selected_bg_alpha,selected_bg_alpha,true);
                float choice_selected_bg_alpha = selected_bg_alpha.getFloat();

                TypedValue unselected_bg_alpha = new TypedValue();
                mPollChoiceBGYes.getResources().getValue(R.dimen.decision_time_choice_unselected_bg_alpha,unselected_bg_alpha,true);
                float choice_unselected_bg_alpha = unselected_bg_alpha.getFloat();

                TypedValue selected_text_alpha = new TypedValue();
                mPollChoiceBGYes.getResources().getValue(R.dimen.decision_time_choice_selected_text_alpha,selected_text_alpha,true);
                float choice_selected_text_alpha = selected_text_alpha.getFloat();

                TypedValue unselected_text_alpha = new TypedValue();
                mPollChoiceBGYes.getResources().getValue(R.dimen.decision_time_choice_unselected_text_alpha,unselected_text_alpha,true);
                float choice_unselected_text_alpha = unselected_text_alpha.getFloat();

                // The chosen side gets the selected alphas and the other side the unselected ones,
                // for both background and text.
                if (index == 0) {
                    mPollChoiceBGYes.setAlpha(choice_selected_bg_alpha);
                    mPollChoiceBGNo.setAlpha(choice_unselected_bg_alpha);
                    mPollChoiceTextNo.setAlpha(choice_unselected_text_alpha);
                    mPollChoiceTextYes.setAlpha(choice_selected_text_alpha);
                }
                else {
                    mPollChoiceBGNo.setAlpha(choice_selected_bg_alpha);
                    mPollChoiceBGYes.setAlpha(choice_unselected_bg_alpha);
                    mPollChoiceTextNo.setAlpha(choice_selected_text_alpha);
                    mPollChoiceTextYes.setAlpha(choice_unselected_text_alpha);
                }
            }
            index++;
        }
    }

    /**
     * Undoes the hidden and disabled state that highlightUserChoice sets after a vote.
     */
    private void unhighlightAllChoices() {
        for (ImageView view : mPollChoiceBG) {
            view.setEnabled(true);
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Scans every choice of the first poll; returns false when the choice list is empty.
     */
    private boolean userChoiceExists(final EventJson result) {
        boolean exists = false;
        EventPollJson.EventChoiceSet[] choices = result.getChoices(0);

        for (EventPollJson.EventChoiceSet choice : choices) {
            if (choice.id == mUserChoiceId) {
                exists = true;
            }
        }

        return exists;
    }
}
