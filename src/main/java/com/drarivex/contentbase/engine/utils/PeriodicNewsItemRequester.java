package com.drarivex.contentbase.engine.utils;

import android.os.Handler;
import android.os.Message;

import com.drarivex.contentbase.engine.types.NewsItem;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.engine.requests.ServerRequest;
import com.drarivex.shared.engine.requests.ServerRequestTask;

import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * This class schedules repeated cms polls at the interval defined by 'cms-poll-interval'
 * in the app's config.
 */
public class PeriodicNewsItemRequester {

	/**
	 * Static, and holds the requester weakly, so queued messages do not keep the requester alive.
	 * A message that arrives after the requester is collected is dropped.
	 */
	public static class PeriodicNewsItemHandler extends Handler {
		private final WeakReference<PeriodicNewsItemRequester> mRequester;

		public PeriodicNewsItemHandler(PeriodicNewsItemRequester requester) {
			// The no-argument Handler binds to the constructing thread's looper, so the requester
			// must be created on a thread that has one.
			super();

			mRequester = new WeakReference<>(requester);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_MAKE_REQUEST) {
				PeriodicNewsItemRequester requester = mRequester.get();
				if (requester != null) {
					requester.makeRequestAndSchedule();
				}
			}
		}
	}

	private final PeriodicNewsItemHandler mHandler = new PeriodicNewsItemHandler(this);
	private final ServerRequestTask.ServerRequestTaskListener<NewsItem[]> mTaskListener;
	private final ServerRequest.ServerRequestListener<NewsItem[]> mRequestListener;
	/**
	 * isStarted treats a queued message with this code as meaning started.
	 */
	private static final int MSG_MAKE_REQUEST = 42;

	public PeriodicNewsItemRequester(
			ServerRequestTask.ServerRequestTaskListener<NewsItem[]> taskListener,
			ServerRequest.ServerRequestListener<NewsItem[]> requestListener) {
		mTaskListener = taskListener;
		mRequestListener = requestListener;
	}

	/**
	 * Each run queues the next one, so a single message keeps the cycle going until stop removes
	 * it.
	 */
	private void makeRequestAndSchedule() {
		makeRequest();
		scheduleRequest();
	}

	private void makeRequest() {
		Log.debug(getClass(), "doing scheduled cms poll");
	}

	private void scheduleRequest() {
		final long interval = getPollIntervalMs();
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_MAKE_REQUEST), interval);
		Log.debug(getClass(), "scheduled cms poll for "
				+ new Date(System.currentTimeMillis() + interval));
	}

	/**
	 * @return The time between requests in milliseconds.
	 */
	long getPollIntervalMs() {
		// The config value is in seconds; for example, 30 gives 30000 ms.
		return Config.getInteger("cms-poll-interval") * 1000;
	}

	/**
	 * Start scheduling and making periodic requests. If the periodic requester is already started,
	 * this has no effect.
	 */
	public void start() {
		// Avoids queueing a second message beside a pending one, which would double the poll rate.
		if (!isStarted()) {
			scheduleRequest(); // cancelled or not yet started, so just schedule the next one
		}
	}

	/**
	 * Makes a single request for content now. This is interleaved with the periodic request
	 * mechanism, e.g. if this is called 2 seconds before the next periodic request, that will be
	 * cancelled and a new one scheduled one poll interval from now.
	 */
	public void makeRequestNow() {
		// Clearing the pending message first means the next periodic poll comes a full interval
		// after this one.
		stop(); // ensure any periodic requests don't occur too close after this one
		makeRequestAndSchedule();
	}

	boolean isStarted() {
		return mHandler.hasMessages(MSG_MAKE_REQUEST);
	}

	/**
	 * Stops scheduling and making requests. If any requests are scheduled, they will be
	 * cancelled.
	 */
	public void stop() {
		Log.debug(getClass(), "removing all scheduled cms polls");
		mHandler.removeMessages(MSG_MAKE_REQUEST); // stop the periodic requests
	}
}
