/*
 * Fetches the ids of the accounts the authenticated user follows and gives them to a listener as a
 * plain long array. doInBackground returns the twitter4j IDs wrapper, and onPostExecute unwraps it
 * with getIDs. On failure, onPostExecute forwards the status code and retry delay captured from a
 * TwitterException.
 */
package com.drarivex.shared.engine.social.twitter.tasks;

import android.os.AsyncTask;

import com.meldelio.Meldelio;
import com.drarivex.shared.engine.Log;

import twitter4j.IDs;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class TwitterFriendsIdsTask extends AsyncTask<Void, Void, IDs>
{
	private final Twitter	mTwitter;
	/**
	 * These -1 defaults reach onFailed when the failure was an IllegalStateException.
	 */
	private int			mErrorCode	= -1, mResetTime = -1;
	private final OnReceivedTwitterFriendsIdsListener mListener;

	public interface OnReceivedTwitterFriendsIdsListener
	{
		public void onReceivedTwitterFriendsIds(long[] twitterFriendsId);

		public void onFailed(int errorCode, int resetTime);
	}

	public TwitterFriendsIdsTask(Twitter twitter, OnReceivedTwitterFriendsIdsListener listener)
	{
		mTwitter = twitter;
		mListener = listener;
	}

	@Override
	protected IDs doInBackground(Void... params)
	{
		Meldelio.evaluateEvent(this, "doInBackground", new Object[] { params });
		try
		{
			// A cursor of -1 asks for the first page of results. The next cursor in the returned
			// IDs is not followed, so only that page is delivered.
			return mTwitter.getFriendsIDs(-1L);
		}
		catch (IllegalStateException e)
		{
			Log.error(TwitterFriendsIdsTask.class, "IllegalStateException", e);
		}
		catch (TwitterException e)
		{
			Log.error(TwitterFriendsIdsTask.class, "TwitterException", e);
			mErrorCode = e.getStatusCode();
			mResetTime = e.getRetryAfter();
		}
		return null;
	}

	@Override
	protected void onPostExecute(IDs twitterFriendsIds)
	{
		Meldelio.evaluateEvent(this, "onPostExecute", new Object[] { twitterFriendsIds });
		if (twitterFriendsIds != null)
			mListener.onReceivedTwitterFriendsIds(twitterFriendsIds.getIDs());
		else
			mListener.onFailed(mErrorCode, mResetTime);
	}

}
