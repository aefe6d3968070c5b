/*
 * Looks up the numeric id of the account the Twitter instance is authorized as and reports it to
 * an OnReceivedTwitterId listener. The id is boxed into a Long so that null can mark failure, and
 * onFailed carries no error detail.
 */
package com.drarivex.shared.engine.social.twitter.tasks;

import android.os.AsyncTask;

import com.meldelio.Meldelio;
import com.drarivex.shared.engine.Log;

import twitter4j.Twitter;
import twitter4j.TwitterException;

public class TwitterIdTask extends AsyncTask<Void, Void, Long>
{
	public interface OnReceivedTwitterId
	{
		void onReceivedTwitterId(long twitterId);

		void onFailed();
	}

	private final Twitter		mTwitter;
	private final OnReceivedTwitterId mListener;

	public TwitterIdTask(Twitter twitter, OnReceivedTwitterId listener)
	{
		mTwitter = twitter;
		mListener = listener;
	}

	@Override
	protected Long doInBackground(Void... params)
	{
		Meldelio.evaluateEvent(this, "doInBackground", new Object[] { params });
		try
		{
			// The long from getId is autoboxed here. Any real id, including 0, counts as success,
			// since only null is tested later.
			return mTwitter.getId();
		}
		catch (IllegalStateException e)
		{
			Log.error(TwitterIdTask.class, "IllegalStateException", e);
		}
		catch (TwitterException e)
		{
			Log.error(TwitterIdTask.class, "TwitterException", e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Long twitterId)
	{
		Meldelio.evaluateEvent(this, "onPostExecute", new Object[] { twitterId });
		// Unboxing is safe in this branch because null has already been ruled out.
		if (twitterId != null)
			mListener.onReceivedTwitterId(twitterId);
		else
			mListener.onFailed();
	}

}
