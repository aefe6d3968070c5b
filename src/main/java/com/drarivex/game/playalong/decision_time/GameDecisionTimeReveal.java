/*
 * Shows the revealed outcome of a two-choice decision poll: the question, an optional photo, the
 * winning side's percentage and label on a green or red background, and a sound effect. Updates
 * arrive through safeServerUpdate, which resets the photo and the stored user choice whenever the
 * state or first poll id changes, then recomputes shares and highlights the user's remembered
 * choice through the parent controller. attachView binds the views and waits for the first global
 * layout to size the photo near 16:9, then replays the last update so the image can load.
 * onDestroyView clears the data and flags so a recreated view starts over.
 */
package com.drarivex.game.playalong.decision_time;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.drarivex.game.R;
import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.game.shared.engine.types.EventPollJson;
import com.drarivex.game.shared.engine.utils.DJ;
import com.drarivex.game.shared.playalong.GameSubViewBase;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.ui.views.TextViewCustomFont;

public class GameDecisionTimeReveal extends GameSubViewBase {

	private TextView mPollQuestion;

	/**
	 * Photo size in pixels, measured in the layout listener from the default photo's width and
	 * passed with the image URL to createParamUrl.
	 */
	private int mPhotoHeight = 0;
	private int mPhotoWidth = 0;
	private boolean mGlobalLayout = false; //This is set once the view has been created and is ready for photo to be cropped to 16:9
	private boolean mPhotoLoaded = false;
	private EventJson mServerData = null;
	/**
	 * Id of the choice the user picked, read from preferences for each poll; -1 means no choice is
	 * known.
	 */
	private long mUserChoiceId = -1;
	private ImageView mPhoto;
	private ImageView mDefaultPhoto;
	private TextViewCustomFont mLabelPercent;
	private TextViewCustomFont mLabelYesNo;
	private TextView mPollTitle;
	private ImageView mBGRed;
	private ImageView mBGGreen;
	/**
	 * Keeps the decision sound to one play until the next state or poll change resets it.
	 */
	private boolean msg_shown = false;

	@Override
	public void safeServerUpdate(EventJson result){

		if(mServerData == null || !mServerData.state.equals(result.state) || ( mServerData != null && result.getPollID(0) != mServerData.getPollID(0))){
			//If there is no local server data, OR the state does not match, OR the pollID differs,
			//then the photo and the stored user choice are reset so they can be reloaded.
			mPhotoLoaded = false;
			mDefaultPhoto.setVisibility(View.VISIBLE);
			msg_shown = false;
			EventJson.EventResult poll = result.getResultPoll(0);
			// The key includes the poll id, so each poll keeps its own answer; -1 is the fallback
			// when nothing was saved.
			mUserChoiceId = GameUtils.getLongPref("decisiontime_pollid_" + poll.id + "_choiceid", -1);
		}

		mServerData = result;

		EventPollJson.EventChoiceSet[] choices = result.getResultChoices(0);

		if(mUserChoiceId >= 0){ //user has said yes or no - but need to make sure the choice exists in server result!
			boolean userExistsInServerPoll = userChoiceExists(result);
			// A stored choice missing from the server's choice list is cleared both in memory and
			// in preferences, so nothing is highlighted for it.
			if(!userExistsInServerPoll){
				mUserChoiceId = -1;
				GameUtils.saveLongPref("decisiontime_pollid_" + result.data.results[0].id + "_choiceid", mUserChoiceId);
			}
		}

		mPollQuestion.setText(result.data.results[0].question);

		// The image is fetched once per reset and only after layout has measured the photo; an
		// update that arrives earlier is replayed by the layout listener.
		if(mGlobalLayout && !mPhotoLoaded){
			if(result.data.results[0].data.image != null && !result.data.results[0].data.image.isEmpty()){
				String url = result.data.results[0].data.image;
				// Relative image paths get the configured server access point as a prefix.
				if(!GameUtils.checkUrlContainsHost(url))
				{
					url = Config.getString("server-access-point")+url;
				}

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
			}else{
				mDefaultPhoto.setVisibility(View.VISIBLE);
				mPhoto.setVisibility(View.GONE);
			}
			mPhotoLoaded = true;
		}

		//Work out overall result percentages
		int total_votes = 0;
		// The vote total is only used when a choice has no usable server percentage.
		for(EventPollJson.EventChoiceSet choice : choices){
			total_votes += choice.result;
		}
		mBGRed.setVisibility(View.GONE);
		mBGGreen.setVisibility(View.GONE);
		boolean info_set = false;
		double red_pct = 0;
		double green_pct = 0;
		String decision_time_pct = "50%";
		String decision_time_result = "?";
		if(choices != null){
			decision_time_result = choices[0].choice;
		}
		int index = 0;
		for(EventPollJson.EventChoiceSet choice : choices){
			double percent = 0;
			// A server percentage that is present and non-negative is used first, so 65 becomes
			// 0.65. Otherwise the share comes from votes, so 30 of 40 gives 0.75. With neither,
			// the share stays 0.
			if(choice.percentage != null && choice.percentage >= 0){
				percent = ((float)choice.percentage)/100.0f;
			}else if(total_votes > 0){
				percent = (double)choice.result / (double)total_votes;
			}

			// The first choice counts as green. Any later choice sets red to the rest of green's
			// share, so a green share of 0.75 gives 0.25 whatever the later choice's own share is.
			if(index == 0){
				green_pct = percent;
			}else{
				red_pct = 1.0 - green_pct;
			}

			// Only a share strictly above half picks a winner. Two shares of exactly 0.5 leave
			// info_set false and fall through to the tie branch.
			if(percent > 0.5)
			{
				//Show this choice over 50%
				if(index == 0){
					mBGRed.setVisibility(View.GONE);
					mBGGreen.setVisibility(View.VISIBLE);
				}else{
					mBGRed.setVisibility(View.VISIBLE);
					mBGGreen.setVisibility(View.GONE);
				}
				// A resource flag chooses between the server's choice text and the configured
				// yes/no strings.
				if(getParent().getActivity().getResources().getBoolean(R.bool.obay_playalong_server_choice_text)){
					decision_time_result = choice.choice.toUpperCase();
				}else{
					if(index == 0){
						decision_time_result = Config.getString("playalong_decision_time__yes").toUpperCase();
					}else{
						decision_time_result = Config.getString("playalong_decision_time__no").toUpperCase();
					}
				}
				decision_time_pct = GameUtils.percentAsInt(percent) + "%";
				mLabelPercent.setText(decision_time_pct);
				mLabelYesNo.setText(String.format(Config.getString("playalong_decision_time__reveal"), decision_time_result));
				info_set = true;
			}

			index++;
		}

		// The tie branch shows green with the default 50% and either the first choice's text or
		// the configured yes text. It then sets green to 0.5 and red to 0, so the sound below is
		// the yes effect.
		if(!info_set){
			//CATCH ALL IF CLIENT/SERVER DATA IS A TIE
			mBGRed.setVisibility(View.GONE);
			mBGGreen.setVisibility(View.VISIBLE);
			mLabelPercent.setText(decision_time_pct);
			if(getParent().getActivity().getResources().getBoolean(R.bool.obay_playalong_server_choice_text)){
				decision_time_result = String.format(Config.getString("playalong_decision_time__reveal"), decision_time_result.toUpperCase());
			}else{
				decision_time_result = Config.getString("playalong_decision_time__yes").toUpperCase();
				decision_time_result = String.format(Config.getString("playalong_decision_time__reveal"), decision_time_result);
			}
			mLabelYesNo.setText(decision_time_result);
			green_pct = 0.5;
			red_pct = 0;
		}

		//Set the actual users choice held in local storage
		highlightUserChoice(result);

		if(!msg_shown){
			msg_shown = true;

			// Red above green plays the no sound; ties and green majorities play yes.
			if(red_pct > green_pct){
				DJ.getDJ().playSoundFX(DJ.SFX.DECISION_NO);
			}else{
				DJ.getDJ().playSoundFX(DJ.SFX.DECISION_YES);
			}
		}
	}

	@Override
	protected int getLayoutResID() {
		return R.layout.game_decision_time_reveal;
	}

	@Override
	public void attachView(View view){
		mPollTitle = (TextView) view.findViewById(R.id.poll_question_title);
		if(mPollTitle != null){
			mPollTitle.setText(Config.getString("playalong_decision_time__title"));
		}

		mPollQuestion = (TextView) view.findViewById(R.id.poll_question_text);

		mPhoto = (ImageView) view.findViewById(R.id.img_photo);
		mPhoto.setVisibility(View.GONE);
		mDefaultPhoto = (ImageView) view.findViewById(R.id.image_default);


		mLabelPercent = (TextViewCustomFont) view.findViewById(R.id.reveal_decision_pct);
		mLabelYesNo = (TextViewCustomFont) view.findViewById(R.id.reveal_decision_yes_no);

		mBGRed = (ImageView) view.findViewById(R.id.xf_decision_red_feedback);
		mBGGreen =  (ImageView) view.findViewById(R.id.xf_decision_green_feedback);

		// Calculate the photo sizes once the View has been created. (To ensure it has a valid dimension set)
		ViewTreeObserver vto = view.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if(!mGlobalLayout && mPhoto != null){
					mPhotoWidth = mDefaultPhoto.getWidth();
					// The height is 0.56 of the width, close to 16:9. A width of 1080 gives 604.8,
					// which is truncated to 604.
					mPhotoHeight = (int)((float)mPhotoWidth * 0.56);

					mPhoto.getLayoutParams().width = mPhotoWidth;
					mPhoto.getLayoutParams().height = mPhotoHeight;
					mPhoto.requestLayout();

					mDefaultPhoto.getLayoutParams().height = mPhotoHeight;
					mDefaultPhoto.requestLayout();

					// This flag limits the sizing to the first layout pass of each view;
					// onDestroyView clears it.
					mGlobalLayout = true;

					// Replaying the stored data lets an update that came before layout now load
					// the photo.
					if(mServerData != null){
						safeServerUpdate(mServerData);
					}
				}
			}
		});
	}

	@Override
	public void onDestroyView(){
		// Resetting these flags makes a recreated view measure again and reload its photo.
		mServerData = null;
		mGlobalLayout = false;
		mPhotoLoaded = false;
		mPollQuestion = null;
		mPhoto = null;
		mLabelPercent = null;
		mLabelYesNo = null;
		mBGRed = null;
		mBGGreen = null;
	}

	@Override
	public void doAnimateViewIn(){

	}

	/**
	 * Scans every choice of the first result for the stored id.
	 */
	private boolean userChoiceExists(EventJson result){
		boolean exists = false;
		//Make sure user poll choice is valid
		EventPollJson.EventChoiceSet[] choices = result.getResultChoices(0);
		for(EventPollJson.EventChoiceSet choice : choices){
			if(choice.id == mUserChoiceId){
				exists = true;
			}
		}
		return exists;
	}

	/**
	 * Casts the parent to GameDecisionTimeController and passes it the text of the matching
	 * choice. No call is made when nothing matches, as with the -1 id.
	 */
	private void highlightUserChoice(EventJson result){
		//Show the actual users choice held in local storage
		EventPollJson.EventChoiceSet[] choices = result.getResultChoices(0);
		for(EventPollJson.EventChoiceSet choice : choices){
			if(choice.id == mUserChoiceId){
				((GameDecisionTimeController) mParent).setUsersAvatarBorder(choice.choice);
			}
		}
	}
}
