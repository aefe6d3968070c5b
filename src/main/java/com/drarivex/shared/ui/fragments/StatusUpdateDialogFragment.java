/*
 * Shows a compose dialog that posts a status through the twitter4j Twitter client of the account
 * held by TweetStore, optionally as a reply to another status. newInstance stores the initial text
 * and reply id as arguments, and onCreate reads them back and takes the client. onViewCreated
 * binds the views, wires the listeners, opens the keyboard and widens the window once it has been
 * laid out. Sending goes through tweet(), which checks the text against 140 characters, shows a
 * non-cancelable progress dialog and runs TwitterStatusUpdateTask. Its callbacks clear mTweeting
 * and dismiss the progress dialog, then either close this dialog and record the status or show an
 * error dialog.
 */
package com.drarivex.shared.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.meldelio.Meldelio;
import com.meldelio.model.activity.MeldelioActivityHandler;
import com.drarivex.shared.R;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.engine.social.twitter.TweetStore;
import com.drarivex.shared.engine.social.twitter.tasks.TwitterStatusUpdateTask;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;

/**
 * StatusUpdateDialogFragment.
 *
 * Dialog that lets the user compose and send a tweet from the stored Twitter account.
 */
public class StatusUpdateDialogFragment extends DialogFragment
{
    /**
     * Tag shared by every error dialog from displayErrorDialog, so a new one replaces any earlier
     * dialog found under this tag.
     */
    private static final String NO_CONNECTION_DIALOG_TAG = "dialog";
    /**
     * Tag under which the progress dialog is shown while a status update runs.
     */
    private static final String TWEETING_DIALOG_TAG = "tweet_progress";
    /**
     * Holds the views found in onViewCreated; it is set to null in onDestroyView, so callbacks
     * that can outlive the view check it before use.
     */
    private static class ViewReferences
    {
        Button cancel;
        TextView characterCount;
        Button sendTweet;
        EditText tweet;
        TextView userName;
    }

    /**
     * Taken from the stored TweetStore account in onCreate and used both to send the update and to
     * look up the screen name.
     */
    private Twitter mTwitter;
    private ViewReferences mViewRefs;
    private String mInitialMessage;
    /**
     * Status id to reply to, or -1 when the arguments carry none; any value of 0 or more marks the
     * update as a reply.
     */
    private long mInReplyToStatusId;
    /**
     * True from just before the update task starts until either of its callbacks runs; while it is
     * set the send button ignores clicks.
     */
    private boolean mTweeting;

    /**
     * Default constructor for the fragment, required by system
     */
    public StatusUpdateDialogFragment() {
    }

    /**
     * Creates a new dialog fragment
     * @param initialMessage message the message to display by default in the edit text view
     * @param inReplyToStatusId inReplyToStatusId if this Tweet was a reply to another one, this is that id
     * @return the new dialog fragment
     */
    public static StatusUpdateDialogFragment newInstance(String initialMessage, long inReplyToStatusId)
    {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.ui.fragments.StatusUpdateDialogFragment", "newInstance",
                new Object[]{initialMessage, inReplyToStatusId});
        StatusUpdateDialogFragment frag = new StatusUpdateDialogFragment();
        Bundle args = new Bundle();
        // These keys must match the ones read back in onCreate.
        args.putString("initialMessage", initialMessage);
        args.putLong("inReplyToStatusId", inReplyToStatusId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        MeldelioActivityHandler.onLifecycleMethod(this, "onCreate", new Object[]{savedInstanceState});
        super.onCreate(savedInstanceState);
        mInitialMessage = getArguments().getString("initialMessage");
        // Falls back to -1 when the key is absent, which onViewCreated and tweet() read as not a
        // reply.
        mInReplyToStatusId = getArguments().getLong("inReplyToStatusId", -1);
        // The client is read once here and reused for the whole life of the fragment.
        mTwitter = TweetStore.getInstance().getAccount().getTwitter();
        Meldelio.processView(this, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        MeldelioActivityHandler.onLifecycleMethod(this, "onCreateView",
                new Object[]{inflater, container, savedInstanceState});
        return inflater.inflate(R.layout.frag_dialog_twitter_update_status, container, false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Meldelio.evaluateEvent(this, "onCreateDialog", new Object[]{savedInstanceState});
        // The default background and title are removed so only the inflated layout shows; a window
        // feature has to be requested before content is set, which is why this happens while the
        // dialog is created.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Meldelio.evaluateEvent(this, "onViewCreated", new Object[]{view, savedInstanceState});
        mViewRefs = new ViewReferences();
        mViewRefs.cancel = (Button) view.findViewById(R.id.cancel);
        mViewRefs.cancel.setText(Config.getString("general__cancel"));
        mViewRefs.characterCount = (TextView) view.findViewById(R.id.characters);
        mViewRefs.sendTweet = (Button) view.findViewById(R.id.send_tweet);
        mViewRefs.sendTweet.setText(Config.getString("twitter__send"));
        mViewRefs.userName = (TextView) view.findViewById(R.id.username);
        mViewRefs.tweet = (EditText) view.findViewById(R.id.tweet);

        TextView tweetHeader = (TextView) view.findViewById(R.id.text_tweet_header);
        tweetHeader.setText(Config.getString("twitter__header"));

        // An empty stored screen name starts a background lookup through FetchUserNameTask;
        // otherwise the stored name is shown at once with an "@" prefix.
        if (TweetStore.getInstance().getAccount().getScreenName().equals(""))
        {
            fetchUserName();
        }
        else
        {
            mViewRefs.userName.setText("@" + TweetStore.getInstance().getAccount().getScreenName());
        }

        // The count is recomputed on every edit, so the counter follows typing and pasting.
        mViewRefs.tweet.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                Meldelio.evaluateEvent(this, "beforeTextChanged", new Object[]{s, start, count, after});
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                Meldelio.evaluateEvent(this, "onTextChanged", new Object[]{s, start, before, count});
                updateCharacterCount(s);
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                Meldelio.evaluateEvent(this, "afterTextChanged", new Object[]{s});
            }
        });
        if (mInitialMessage != null)
        {
            mViewRefs.tweet.setText(mInitialMessage);

            // If the default message is a reply, move the cursor to the end of the message
            if (mInReplyToStatusId >= 0)
            {
                mViewRefs.tweet.setSelection(mInitialMessage.length());
            }
        }
        mViewRefs.cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Meldelio.evaluateEvent(this, "onClick", new Object[]{v});
                cancel();
            }
        });

        mViewRefs.sendTweet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Meldelio.evaluateEvent(this, "onClick", new Object[]{v});
                // Connectivity is checked first, so with no network an error dialog appears and no
                // task starts, whatever the state of mTweeting.
                if (!Utils.hasInternet())
                {
                    displayErrorDialog(Config.getString("reachability_alert__no_network_title"), Config.getString("reachability_alert__no_network"));
                }
                else if (!mTweeting)
                {
                    tweet();
                }
            }
        });
        // Sets the counter for the starting text; for example, an empty field shows 140 in white.
        updateCharacterCount(mViewRefs.tweet.getText());

        // Open the keyboard
        InputMethodManager imm = (InputMethodManager) AppContextProvider.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the application context's input service with no target view.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

        // Size the dialog window manually to the screen width minus padding
        ViewTreeObserver vto = mViewRefs.tweet.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout()
            {
                Meldelio.evaluateEvent(this, "onGlobalLayout", null);
                Window window = getDialog().getWindow();
                WindowManager.LayoutParams params = window.getAttributes();
                float padding = getResources().getDimension(R.dimen.padding_medium);
                // Width is the screen width minus medium padding on each side; for example, 1080
                // px with 16 px padding gives 1048 px.
                params.width = (int) (getResources().getDisplayMetrics().widthPixels - padding * 2);
                window.setAttributes(params);

                // Only needed once, so stop listening
                mViewRefs.tweet.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Cancels the tweet UI
     */
    private void cancel()
    {
        Meldelio.evaluateEvent(this, "cancel", null);
        // The success callback of the update task also closes the dialog through here.
        dismiss();
    }

    private void tweet()
    {
        Meldelio.evaluateEvent(this, "tweet", null);
        Editable tweetEditable = mViewRefs.tweet.getText();
        // Length counts the chars of the editable against a fixed limit of 140; for example, 150
        // characters give -10, and a toast is shown instead of sending.
        int charactersLeft = 140 - tweetEditable.length();

        // Checks run in order: too long, then empty, then send; the toasts only appear while the
        // fragment is attached to an activity.
        if (charactersLeft < 0)
        {
            if (getActivity() != null)
            {
                Toast.makeText(getActivity(), Config.getString("twitter__message_too_long"), Toast.LENGTH_SHORT).show();
            }
        }
        else if (tweetEditable.length() == 0)
        {
            if (getActivity() != null)
            {
                Toast.makeText(getActivity(), Config.getString("twitter__no_message"), Toast.LENGTH_SHORT).show();
            }
        }
        else if (getActivity() != null && getActivity().getSupportFragmentManager() != null)
        {
            // The reply id is attached only when one was passed in, so an ordinary update carries
            // none.
            final StatusUpdate update = new StatusUpdate(tweetEditable.toString());

            if (mInReplyToStatusId >= 0)
            {
                update.setInReplyToStatusId(mInReplyToStatusId);
            }
            final ProgressDialogFragment pd = ProgressDialogFragment.show(getActivity().getSupportFragmentManager(),
                    null,
                    Config.getString("twitter__status_update_tweeting"), TWEETING_DIALOG_TAG);
            // The user cannot cancel the progress dialog, so it stays up until one of the task
            // callbacks dismisses it.
            pd.setCancelable(false);
            TwitterStatusUpdateTask updateTask = new TwitterStatusUpdateTask(mTwitter, update, new TwitterStatusUpdateTask.OnReceivedStatus() {
                @Override
                public void onReceivedStatus(twitter4j.Status status)
                {
                    Meldelio.evaluateEvent(this, "onReceivedStatus", new Object[]{status});
                    // On success the flag is cleared, the progress and this dialog are closed, and
                    // the returned status is added to TweetStore.
                    mTweeting = false;
                    pd.dismiss();
                    cancel();
                    TweetStore.getInstance().addUserTweet(status);
                }

                @Override
                public void onFailed(String message)
                {
                    Meldelio.evaluateEvent(this, "onFailed", new Object[]{message});
                    mTweeting = false;
                    pd.dismiss();
                    // On failure this dialog stays open with its text intact, so the user can send
                    // again after closing the error dialog.
                    displayErrorDialog(Config.getString("twitter__error_title"), message);
                }
            });
            // The flag is set on the main thread before execute, so a later click handled on that
            // thread finds it set and does nothing.
            mTweeting = true;
            updateTask.execute();
        }
    }

    private void fetchUserName()
    {
        Meldelio.evaluateEvent(this, "fetchUserName", null);
        // The result is handled in FetchUserNameTask.onPostExecute on the main thread.
        new FetchUserNameTask().execute();
    }

    @Override
    public void onDestroyView()
    {
        MeldelioActivityHandler.onLifecycleMethod(this, "onDestroyView", null);
        // Null the view references
        mViewRefs = null;
        super.onDestroyView();
    }

    private void updateCharacterCount(CharSequence s)
    {
        Meldelio.evaluateEvent(this, "updateCharacterCount", new Object[]{s});
        // Uses the same 140 limit as tweet(); a negative count turns the counter yellow, for
        // example 145 characters show -5 in yellow.
        int charactersLeft = 140 - s.length();
        mViewRefs.characterCount.setText(String.valueOf(charactersLeft));
        if (charactersLeft < 0)
        {
            mViewRefs.characterCount.setTextColor(Color.YELLOW);
        }
        else
        {
            mViewRefs.characterCount.setTextColor(Color.WHITE);
        }
    }

    void displayErrorDialog(@StringRes int titleRes, @StringRes int messageRes)
    {
        Meldelio.evaluateEvent(this, "displayErrorDialog", new Object[]{titleRes, messageRes});
        // Resolves both string resources through the application context, then defers to the
        // String overload.
        displayErrorDialog(AppContextProvider.getContext().getString(titleRes), AppContextProvider.getContext().getString(messageRes));
    }

    void displayErrorDialog(String title, String message)
    {
        Meldelio.evaluateEvent(this, "displayErrorDialog", new Object[]{title, message});
        // With no attached activity, no dialog is shown and the error is dropped.
        if (getActivity() != null && getActivity().getSupportFragmentManager() != null)
        {
            // DialogFragment.show() will take care of adding the fragment
            // in a transaction.  We also want to remove any currently showing
            // dialog, so make our own transaction and take care of that here.
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag(NO_CONNECTION_DIALOG_TAG);
            if (prev != null)
            {
                ft.remove(prev);
            }
            // Because the transaction is on the back stack, pressing back pops it and removes the
            // error dialog.
            ft.addToBackStack(null);

            // Create and show the dialog.
            DialogFragment newFragment = ErrorDialogFragment.newInstance(title, message);
            // show commits the transaction, so the removal of the old dialog and the adding of the
            // new one happen together under the same tag.
            newFragment.show(ft, NO_CONNECTION_DIALOG_TAG);
        }
    }

    /**
     * The lifecycle overrides from here down report the event to MeldelioActivityHandler before
     * calling super; onPause, onResume, onStart and onViewStateRestored also call
     * Meldelio.processView after super.
     */
    @Override
    public void onActivityCreated(Bundle bundle)
    {
        MeldelioActivityHandler.onLifecycleMethod(this, "onActivityCreated", new Object[]{bundle});
        super.onActivityCreated(bundle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        MeldelioActivityHandler.onLifecycleMethod(this, "onActivityResult",
                new Object[]{requestCode, resultCode, intent});
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onAttach(Activity activity)
    {
        MeldelioActivityHandler.onLifecycleMethod(this, "onAttach", new Object[]{activity});
        super.onAttach(activity);
    }

    @Override
    public void onDestroy()
    {
        MeldelioActivityHandler.onLifecycleMethod(this, "onDestroy", null);
        super.onDestroy();
    }

    @Override
    public void onDetach()
    {
        MeldelioActivityHandler.onLifecycleMethod(this, "onDetach", null);
        super.onDetach();
    }

    @Override
    public void onPause()
    {
        MeldelioActivityHandler.onLifecycleMethod(this, "onPause", null);
        super.onPause();
        Meldelio.processView(this, "onPause");
    }

    @Override
    public void onResume()
    {
        MeldelioActivityHandler.onLifecycleMethod(this, "onResume", null);
        super.onResume();
        Meldelio.processView(this, "onResume");
    }

    @Override
    public void onStart()
    {
        MeldelioActivityHandler.onLifecycleMethod(this, "onStart", null);
        super.onStart();
        Meldelio.processView(this, "onStart");
    }

    @Override
    public void onStop()
    {
        MeldelioActivityHandler.onLifecycleMethod(this, "onStop", null);
        super.onStop();
    }

    @Override
    public void onViewStateRestored(Bundle bundle)
    {
        MeldelioActivityHandler.onLifecycleMethod(this, "onViewStateRestored", new Object[]{bundle});
        super.onViewStateRestored(bundle);
        Meldelio.processView(this, "onViewStateRestored");
    }

    /**
     * Looks up the screen name off the main thread, where the network call of getScreenName may
     * run.
     */
    private class FetchUserNameTask extends AsyncTask<Void, Void, String>
    {
        @Override
        protected String doInBackground(Void... params)
        {
            Meldelio.evaluateEvent(this, "doInBackground", new Object[]{params});
            try
            {
                return "@" + mTwitter.getScreenName();
            }
            catch (Exception e)
            {
                // Any failure becomes null, which onPostExecute treats as a lost connection.
                return null;
            }
        }

        /**
         * Shows the fetched user name, or removes the dialog when no name was returned.
         *
         * @param result result
         */
        @Override
        protected void onPostExecute(String result)
        {
            Meldelio.evaluateEvent(this, "onPostExecute", new Object[]{result});
            // A result that arrives after the dialog is no longer visible is dropped.
            if (isVisible())
            {
                if (result != null)
                {
                    // The view may have been destroyed while the lookup ran, hence the check
                    // before setting the name.
                    if (mViewRefs != null)
                    {
                        mViewRefs.userName.setText(result);
                    }
                }
                else
                {
                    if (getActivity() != null)
                    {
                        Toast.makeText(getActivity(), Config.getString("general__toast_no_connection"), Toast.LENGTH_LONG).show();
                        // With no name, a toast is shown and this dialog fragment is removed in a
                        // new transaction through the activity's fragment manager.
                        getActivity().getSupportFragmentManager().beginTransaction().remove(StatusUpdateDialogFragment.this).commit();
                    }
                }
            }
        }
    }
}
