/*
 * Retrieves the authenticated user's favourite tweets through getFavorites, runs as a
 * ParallelAsyncTask, and passes them to an OnReceivedStatuses listener. The worker step records
 * the HTTP status and retry delay of a TwitterException in fields, and onPostExecute forwards them
 * to onFailed. No Paging is passed, so only the library's default page is requested.
 */
package com.drarivex.shared.engine.social.twitter.tasks;

import com.meldelio.Meldelio;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.async.ParallelAsyncTask;
import com.drarivex.shared.engine.social.twitter.listeners.OnReceivedStatuses;

import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class GetUserFavouritesTask extends ParallelAsyncTask<Void, Void, ResponseList<twitter4j.Status>>
{

	private final Twitter		mTwitter;
	private final OnReceivedStatuses mListener;
	/**
	 * Both default to -1, which is what onFailed receives after an IllegalStateException.
	 */
	private int mErrorCode = -1, mResetTime = -1;

	public GetUserFavouritesTask(Twitter twitter, OnReceivedStatuses listener)
	{
		mTwitter = twitter;
		mListener = listener;
	}

	@Override
	protected ResponseList<twitter4j.Status> doInBackground(Void... params)
	{
		Meldelio.evaluateEvent(this, "doInBackground", new Object[] { params });
		try
		{
			ResponseList<twitter4j.Status> responseList = mTwitter.getFavorites();

			return responseList;
		}
		catch (IllegalStateException e)
		{
			Log.error(GetUserFavouritesTask.class, "IllegalStateException", e);
		}
		catch (TwitterException e)
		{
			Log.error(GetUserFavouritesTask.class, "TwitterException", e);
			mErrorCode = e.getStatusCode();
			mResetTime = e.getRetryAfter();
		}
		return null;
	}

	@Override
	protected void onPostExecute(ResponseList<twitter4j.Status> statuses)
	{
		Meldelio.evaluateEvent(this, "onPostExecute", new Object[] { statuses });
		// The null test works because both catch branches fall through to return null.
		if (statuses != null)
			mListener.onReceivedStatuses(statuses);
		else
			mListener.onFailed(mErrorCode, mResetTime);
	}
	

}
