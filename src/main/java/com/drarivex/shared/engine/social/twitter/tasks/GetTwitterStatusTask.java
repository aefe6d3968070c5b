/*
 * Fetches one tweet by id on a background thread and hands it to a listener on the UI thread.
 * doInBackground turns both caught exception types into a logged null result. onPostExecute
 * chooses the callback only by whether that result is null, so a completed run makes one of the
 * listener's two calls.
 */
package com.drarivex.shared.engine.social.twitter.tasks;

import android.os.AsyncTask;

import com.meldelio.Meldelio;
import com.drarivex.shared.engine.Log;

import twitter4j.Twitter;
import twitter4j.TwitterException;

class GetTwitterStatusTask extends AsyncTask<Void, Void, twitter4j.Status>
{

	/**
	 * Callback contract. onFailed carries no detail because this task records no error code.
	 */
	public interface OnReceivedStatus
	{
		void onReceivedStatus(twitter4j.Status status);

		void onFailed();
	}

	private final Twitter		mTwitter;
	private final OnReceivedStatus mListener;
	private final long			mStatusId;

	private GetTwitterStatusTask(Twitter twitter, long StatusId, OnReceivedStatus listener)
	{
		mTwitter = twitter;
		mListener = listener;
		mStatusId = StatusId;
	}

	@Override
	protected twitter4j.Status doInBackground(Void... params)
	{
		Meldelio.evaluateEvent(this, "doInBackground", new Object[] { params });
		try
		{
			return mTwitter.showStatus(mStatusId);
		}
		catch (IllegalStateException e)
		{
			Log.error(GetTwitterStatusTask.class, "IllegalStateException", e);
		}
		catch (TwitterException e)
		{
			Log.error(GetTwitterStatusTask.class, "TwitterException", e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(twitter4j.Status status)
	{
		Meldelio.evaluateEvent(this, "onPostExecute", new Object[] { status });
		if (status != null)
			mListener.onReceivedStatus(status);
		else
			mListener.onFailed();
	}

}
