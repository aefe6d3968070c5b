/*
 * Starts the OAuth sign-in by asking for a request token tied to the app's callback URL, read from
 * the twitter_callback string resource. The token goes to onReceivedRequestToken. On a
 * TwitterException the listener gets the exception message and HTTP status code instead.
 * TwitterAccessTokenTask's verifier exchange depends on this token, so this task must run first on
 * the same Twitter instance.
 */
package com.drarivex.shared.engine.social.twitter.tasks;

import android.content.Context;

import com.meldelio.Meldelio;
import com.drarivex.shared.R;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.async.ParallelAsyncTask;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.RequestToken;

public class TwitterRequestTokenTask extends ParallelAsyncTask<Void, Void, RequestToken>
{
	public interface OnReceivedRequestToken
	{
		void onReceivedRequestToken(RequestToken requestToken);

		void onFailed(String error, int code);
	}

	private final Twitter		mTwitter;
	private final OnReceivedRequestToken mListener;
	/**
	 * These stay null and -1 after an IllegalStateException, so onFailed(null, -1) means no
	 * TwitterException was involved.
	 */
	private String				mError	= null;
	private int					mCode	= -1;

	public TwitterRequestTokenTask(Twitter twitter, OnReceivedRequestToken listener)
	{
		mTwitter = twitter;
		mListener = listener;
	}

	@Override
	protected RequestToken doInBackground(Void... params)
	{
		Meldelio.evaluateEvent(this, "doInBackground", new Object[] { params });
		try
		{
			
			// The application Context comes from AppContextProvider because the task holds no
			// Context of its own.
			Context ctx = AppContextProvider.getContext();
			String twitter_callback=ctx.getResources().getString(R.string.twitter_callback);
			
			return mTwitter.getOAuthRequestToken(twitter_callback);
		}
		catch (IllegalStateException e)
		{
			Log.error(TwitterRequestTokenTask.class, "IllegalStateException", e);
		}
		catch (TwitterException e)
		{
			Log.error(TwitterRequestTokenTask.class, "TwitterException", e);
			mError = e.getMessage();
			mCode = e.getStatusCode();
		}
		return null;
	}

	@Override
	protected void onPostExecute(RequestToken requestToken)
	{
		Meldelio.evaluateEvent(this, "onPostExecute", new Object[] { requestToken });
		if (requestToken != null)
			mListener.onReceivedRequestToken(requestToken);
		else
			mListener.onFailed(mError, mCode);
	}

}
