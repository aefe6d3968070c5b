/*
 * Builds a problem-report form, fills its texts from Config, checks the entered values on submit
 * and hands them to VotingController before closing the host activity. onCreateView gathers the
 * optional issue spinner and four text fields into mEditField in a fixed order. The config arrays
 * voting-report-field-hints and voting-report-fields are matched to that list by index, so their
 * entries must follow the same order and be at least as many. Checking stops at the first failing
 * field with an alert and leaves the form open.
 */
package com.drarivex.inappvoting.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.drarivex.inappvoting.R;
import com.drarivex.inappvoting.engine.VotingController;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.ui.utils.AppUtils;
import com.drarivex.shared.ui.utils.SponsorshipTracking;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class will show a screen for users to submit a problem with
 * the Voting article.
 */
public class VoteReportFragment extends Fragment {

	/**
	 * Form inputs in screen order: the spinner first when it is visible, then name, email, phone
	 * and question; every index into the config arrays follows this order.
	 */
	private final ArrayList<View> mEditField = new ArrayList<View>();
	private RelativeLayout mButtonSubmit = null;
	private Spinner        mSpinnerIssue = null;
	private FrameLayout    mLayoutQuestionCatchAll = null;
	private TextView       mTextEmailNote = null;

	@Override
	public void onCreate (Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);

		getActivity().setTitle("");
	}

	@Override
	public void onResume () {
		super.onResume();
		SponsorshipTracking.sendTrackingEvent(SponsorshipTracking.Tracking.SPONSOR_LOGO);
	}

	@Override
	public void onDestroy () {
		mEditField.clear();
		super.onDestroy();
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The layout comes from the package-private getLayoutId, so a subclass in this package can
		// supply another layout that has the same view ids.
		View view = inflater.inflate(this.getLayoutId(), container, false);

		if(Utils.isTablet()) {
			AppUtils.hideNextShowBanner(view);
		} else {
			AppUtils.updateNextShowBanner(view);
		}

		TextView textHeading = (TextView) view.findViewById(R.id.text_heading);
		textHeading.setText(Config.getString("report_problem__title"));

		TextView textSubheading = (TextView) view.findViewById(R.id.text_subheading);
		textSubheading.setText(Config.getString("report_problem__text"));

		TextView buttonSubmitText = (TextView) view.findViewById(R.id.button_submit_text);
		buttonSubmitText.setText(Config.getString("report_problem__send_button"));

		String email_note = Config.getString("report_problem__note");
		mTextEmailNote = (TextView) view.findViewById(R.id.text_note);
		mTextEmailNote.setMovementMethod(LinkMovementMethod.getInstance());
		// The note is HTML, and the link movement method makes any links in it tappable.
		mTextEmailNote.setText(Html.fromHtml(email_note));

		mLayoutQuestionCatchAll = (FrameLayout)view.findViewById(R.id.layout_question);
		// A tap anywhere in the question frame moves focus to the question field and opens the
		// keyboard, but only while that field is a visible EditText.
		mLayoutQuestionCatchAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View child = mLayoutQuestionCatchAll.findViewById(R.id.edittxt_question);
				if (child != null && child instanceof EditText && child.getVisibility() == View.VISIBLE) {
					child.requestFocus();
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(child, InputMethodManager.SHOW_IMPLICIT);
				}
			}
		});

		mSpinnerIssue = (Spinner)view.findViewById(R.id.spinner_select_issue);
		// The spinner is added only when present and visible, so the list holds four or five
		// fields and every later index shifts by one with it.
		if (mSpinnerIssue != null && mSpinnerIssue.getVisibility() == View.VISIBLE) {
			mSpinnerIssue.setSelection(0);
			mEditField.add(mSpinnerIssue);
		}

		mEditField.add((EditText) view.findViewById(R.id.edittxt_name));
		mEditField.add((EditText) view.findViewById(R.id.edittxt_email));
		mEditField.add((EditText) view.findViewById(R.id.edittxt_phone));
		mEditField.add((EditText) view.findViewById(R.id.edittxt_question));

		String formfieldHints[] = Config.getStringArray("voting-report-field-hints");
		// Hints are set only if the array covers every field; each entry is itself a config key
		// resolved through Config.getString, and the spinner's slot is used up without a hint.
		if (formfieldHints != null && formfieldHints.length >= mEditField.size()) {
			int index = 0;
			View editview;

			for (Iterator<View> it = mEditField.iterator(); it.hasNext(); index++) {
				editview = it.next();
				if (editview instanceof EditText) {
					String s = Config.getString(formfieldHints[index]);
					((EditText) editview).setHint(s);
				}
			}
		}

		mButtonSubmit = (RelativeLayout) view.findViewById(R.id.button_submit);
		mButtonSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String entered_fields[] = new String[mEditField.size()];
				String formfields[] = Config.getStringArray("voting-report-fields");

				// When the fields array is missing or too short, nothing is checked or sent, yet
				// the activity is still closed below.
				if (formfields != null && formfields.length >= mEditField.size()) {
					int index = 0;
					View editview;
					int issue_index;
					String question = "unknown question";
					String issue = "unknown issue";
					boolean checks_passed = true;
					JSONObject report = new JSONObject();

					for (Iterator<View> it = mEditField.iterator(); it.hasNext(); index++) {
						// Reset for each field so only the current field decides whether to stop.
						checks_passed = true;
						editview = it.next();

						if (editview instanceof EditText) {
							entered_fields[index] = ((EditText) editview).getText().toString();
						} else if (editview instanceof Spinner) {
							entered_fields[index] = String.valueOf(((Spinner) editview).getSelectedItem());
						}

						// Remove trailing whitespace
						if (entered_fields[index].length() > 0) {
							entered_fields[index] = entered_fields[index].replaceFirst("\\s+$", "");
						}

						// If this error config is absent, no field is checked at all and even
						// empty values pass through to the report.
						Config.ConfigVotingFormErrors configVotingFormErrors = Config.getConfigurationObject("voting-form-errors", Config.ConfigVotingFormErrors.class);
						if(configVotingFormErrors != null) {

							// Any empty field fails; an empty email gets the email message, every
							// other field the shared one.
							if(entered_fields[index].isEmpty()) {
								if(formfields[index].equalsIgnoreCase("email")) {
									showErrorAlert(
											Config.getString(configVotingFormErrors.email.title),
											Config.getString(configVotingFormErrors.email.message)
									);
								} else {
									showErrorAlert(
											Config.getString(configVotingFormErrors.all.title),
											Config.getString(configVotingFormErrors.all.message)
									);
								}
								checks_passed = false;
							} else if (formfields[index].equalsIgnoreCase("postcode")) {
								String pattern = Config.getString("voting-postcode-regexp");
								// String.matches requires the configured pattern to match the
								// whole postcode, not just part of it.
								checks_passed = entered_fields[index].matches(pattern);
								if(!checks_passed) {
									showErrorAlert(
											Config.getString(configVotingFormErrors.postcode.title),
											Config.getString(configVotingFormErrors.postcode.message)
									);
								}
							} else if (formfields[index].equalsIgnoreCase("email")) {
								String pattern = Config.getString("voting-email-regexp");
								checks_passed = entered_fields[index].matches(pattern);
								if(!checks_passed) {
									showErrorAlert(
											Config.getString(configVotingFormErrors.email.title),
											Config.getString(configVotingFormErrors.email.message)
									);
								}
							} else if (formfields[index].equalsIgnoreCase("phone")) {
								// Both tests must pass, so "12345" fails on length alone.
								checks_passed = PhoneNumberUtils.isGlobalPhoneNumber(entered_fields[index]) && (entered_fields[index].length() > 6);
								if(!checks_passed) {
									showErrorAlert(
											Config.getString(configVotingFormErrors.phone.title),
											Config.getString(configVotingFormErrors.phone.message)
									);
								}
							} else if (formfields[index].equalsIgnoreCase("category")) {
								issue_index = mSpinnerIssue.getSelectedItemPosition();
								// Position 0 counts as no issue chosen.
								if ( issue_index == 0 ) {
									checks_passed = false;
									showErrorAlert(
										Config.getString(configVotingFormErrors.category.title),
										Config.getString(configVotingFormErrors.category.message)
									);
								} else {
									issue = mSpinnerIssue.getSelectedItem().toString();
								}
							}
						}

						// Stay on the form so the user can correct the input
						if (!checks_passed) {
							// Returning here skips closeActivity, so the alert appears over the
							// still-open form.
							return;
						}

						// The question text is held back and written later together with the
						// issue; all other values go into the report under their configured field
						// name.
						if (formfields[index].equalsIgnoreCase("question")) {
							question = entered_fields[index];
						} else {
							try {
								report.put(formfields[index], entered_fields[index]);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

					try {
						// Gives e.g. "Login\nCannot vote"; "unknown issue" or "unknown question"
						// fill in when no category or question field set them.
						report.put("question", String.format("%s\n%s", issue, question));
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// Send the report data for handling
					VotingController.getInstance().sendReport(report, question);
				}
				// Reached after a successful send or when the fields array was unusable, never
				// after a failed check.
				closeActivity();
			}
		});

		return view;
	}

	private void showErrorAlert(String title, String message) {

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Setup ui
		builder.setTitle(title);
		builder.setMessage(message);

		// With no listener the OK button only dismisses the alert.
		builder.setPositiveButton(Config.getString("general__ok"), null);

		// Create alert dialog
		final AlertDialog alert = builder.create();
		alert.show();
	}

	private void closeActivity() {
		Activity parent = getActivity();

		// Close the activity from which we were called
		parent.finish();
	}

	/**
	 * Default layout for this form; overriding it changes the view that onCreateView inflates.
	 */
	int getLayoutId() { return R.layout.frag_vote_report; }

}
