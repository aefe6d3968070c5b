/*
 * Polls a content list endpoint on the main looper at the configured interval and shows a
 * new-content indicator when the first returned item's id differs from the long stored under "id"
 * in the "new_content_poller_prefs" preferences. startPolling posts a runnable that fires a
 * request and then re-posts itself. This single instance is both the task listener and the request
 * listener for every request, so its callbacks update the refreshing flag, the retry count and the
 * cached latest page. The timer, URL, top id and listeners are static and so shared by every
 * caller. Listeners are held weakly, and each callback is skipped once its listener has been
 * collected.
 */
package com.drarivex.contentbase.engine.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.drarivex.contentbase.engine.news.NewsItemStateStore;
import com.drarivex.contentbase.engine.parsers.NewsItemPageParser;
import com.drarivex.contentbase.engine.requests.NewsItemPageRequest;
import com.drarivex.contentbase.engine.types.NewsItemPageJson;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.DebugSettings;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.requests.ServerRequest;
import com.drarivex.shared.engine.requests.ServerRequestTask;
import com.drarivex.shared.engine.types.NewsItemBase;
import com.drarivex.shared.ui.activities.MainActivityBase;

import java.lang.ref.WeakReference;

public class NewContentPoller implements ServerRequest.ServerRequestListener<NewsItemPageJson>, ServerRequestTask.ServerRequestTaskListener<NewsItemPageJson> {
	public interface NewContentPollerListener {
		void hideNewContentIndicator();
		void showNewContentIndicator();
	}
	public interface NewContentListener {
		void newContent();
	}

	public static final String PREF_TAG = "new_content_poller_prefs";

	/**
	 * Bound to the main looper, so the poll runnable runs on the UI thread whichever thread
	 * started polling.
	 */
	private static Handler sTimedRefreshHandler = new Handler(Looper.getMainLooper());
	private static Runnable sTimedRefreshRunnable = null;
	
	private static long sTopNewsItemId;
	/**
	 * Built on the first request and reused afterwards, so later changes to the slug or the item
	 * request count are not picked up.
	 */
	private static String sUrl = null;
	private static WeakReference<NewContentPollerListener> sListener;
	private static WeakReference<NewContentListener> sNewContentListener;
	/**
	 * Created eagerly and reached only through getInstance, because the constructor is private.
	 */
	private static NewContentPoller sInstance = new NewContentPoller();

	private NewsItemPageJson mNewsItemPage;
	private int mTries;
	private boolean mRefreshing;


	public static NewContentPoller getInstance() {
		return sInstance;
	}

	private NewContentPoller() {
		mTries = 0;
		mRefreshing = false;

	}

	public void setNewContentPollerListener(NewContentPollerListener listener) {
		sListener = new WeakReference<>(listener);
	}

	public void setNewContentListener(NewContentListener listener) {
		sNewContentListener = new WeakReference<>(listener);
	}

	public void startPolling() {
		if (debug()) Log.debug(NewContentPoller.class, "CONTENT POLL - starting polling");
		startPollTimer();
	}

	public void stopPolling() {
		if (debug()) Log.debug(NewContentPoller.class, "CONTENT POLL - stopping polling");
		stopPollTimer();
	}
	
	/**
	 * Removing the pending runnable ends the current chain, since each run re-posts itself only
	 * while it is running.
	 */
	private synchronized void stopPollTimer() {
		if (sTimedRefreshHandler != null)
			sTimedRefreshHandler.removeCallbacks(sTimedRefreshRunnable);
		sTimedRefreshRunnable = null;
	}
	
	private synchronized void restartPollTimer() {
		startPollTimer();
		
	}
	
	/**
	 * The config value is read in seconds and converted to milliseconds, e.g. 60 becomes 60000.
	 */
	private synchronized void startPollTimer() {
		long interval = Config.getInteger("cms-poll-interval") * 1000;
		
		// Cancelling first keeps a single pending chain, so calling startPolling again restarts
		// the countdown instead of adding a second schedule.
		stopPollTimer();
		
		sTimedRefreshRunnable = new Runnable() {
			public void run() {
				// The request is asynchronous and the timer is re-armed straight away, so a slow
				// response can still be pending when the next poll fires.
				requestContent();
				restartPollTimer();
				
			}
		};
		sTimedRefreshHandler.postDelayed(sTimedRefreshRunnable, interval);
	}

	public void requestHideNewContentIndicator() {
		if (sListener != null && sListener.get() != null)
			sListener.get().hideNewContentIndicator();
	}

	public void requestShowNewContentIndicator() {
		if (sListener != null && sListener.get() != null)
			sListener.get().showNewContentIndicator();
	}

	private void requestContent() {
		if (sUrl == null)
			sUrl = setupUrl();
		ServerRequestTask<NewsItemPageJson> serverRequestTask = new ServerRequestTask<>(sInstance);
		ServerRequest<NewsItemPageJson> serverRequest = new NewsItemPageRequest(sUrl, Http.CacheMode.DEFAULT, new NewsItemPageParser(), sInstance);
		serverRequestTask.executeInParallel(serverRequest);
	}

	private String setupUrl() {
		String requestUrl = Config.getString("cms-list-all-v2");
		String appSlug = "";

		// In debug mode a non-empty debug slug replaces the configured one; a null or empty debug
		// slug falls back to "server-app-slug".
		if (DebugSettings.getInstance().getDebugging()) {
			appSlug = DebugSettings.getInstance().getSlug();
			if (appSlug == null || appSlug.isEmpty()) {
				appSlug = Config.getString("server-app-slug");
			}
		} else {
			appSlug = Config.getString("server-app-slug");
		}

		// The literal "[slug]" is replaced first, and then the item request count fills the
		// remaining format specifier, e.g. "list/[slug]?n=%s" with slug "app" and count 20 gives
		// "list/app?n=20".
		requestUrl = String.format(requestUrl.replace("[slug]", appSlug), NewsItemStateStore.getItemRequestCount());
		return requestUrl;
	}

	@Override
	public void onRequestStarted(ServerRequest serverRequest) {
		mRefreshing = true;
	}

	@Override
	public void onError(ServerRequest serverRequest, ErrorType errorType, Exception e) {
		// The no-network dialog is shown only when the device reports no connection; other errors
		// just clear the flag.
		if(!Utils.hasInternet()){
			MainActivityBase.sInstance.showNoNetworkConnectionDialog();
		}
		mRefreshing = false;
	}

	@Override
	public void onCancelled(ServerRequest serverRequest) {
		mRefreshing = false;
	}

	@Override
	public void onRequestFinished(ServerRequest<NewsItemPageJson> serverRequest, NewsItemPageJson newsItemPageJson, boolean success) {
		// A failure triggers an immediate retry while fewer than three have been made. After three
		// retries the counter stays at 3, so later failures are not retried until a success resets
		// it to 0.
		if (!success) {
			if (mTries < 3) {
				requestContent();
				mTries++;
			}
		} else {
			mTries = 0;
		}
	}

	@Override
	public void onResult(ServerRequest<NewsItemPageJson> serverRequest, NewsItemPageJson result) {
		if (debug()) Log.debug(NewContentPoller.class, "CONTENT POLL - onResult()");

		mNewsItemPage = result;
		NewsItemBase[] newsItems = result.results;

		// An empty result keeps the previous top id, so the comparison below uses that older
		// value.
		if (newsItems.length > 0)
			sTopNewsItemId = newsItems[0].id;

		// Without an indicator listener the comparison is skipped, and the new content listener is
		// not notified either.
		if (sListener != null && sListener.get() != null) {

			// Get the id of the top news item that has been seen
			final SharedPreferences prefs = AppContextProvider.getContext().getSharedPreferences(PREF_TAG, Context.MODE_PRIVATE);
			// When no id has been stored, this default is used for the comparison.
			long topLastRequestId = prefs.getLong("id", -1987235);

			if (debug()) Log.debug(NewContentPoller.class, "CONTENT POLL - top NEW news item id == " + sTopNewsItemId);
			if (debug()) Log.debug(NewContentPoller.class, "CONTENT POLL - top SEEN news item id == " + topLastRequestId);

			// If the new top id differs from the top seen id, show the indicator
			// and notify the new content listener
			if (sTopNewsItemId != topLastRequestId) {
				if (debug()) Log.debug(NewContentPoller.class, "CONTENT POLL - showing new content indicator");
				sListener.get().showNewContentIndicator();
				if (sNewContentListener != null && sNewContentListener.get() != null)
					sNewContentListener.get().newContent();
			}
		}
	}

	/**
	 * Returns the last page passed to onResult, or null before the first result arrives.
	 */
	public NewsItemPageJson getLatestNewsItemPage() {
		return mNewsItemPage;
	}

	public boolean isRefreshing() {
		return mRefreshing;
	}


	private boolean debug() {
		return DebugSettings.getInstance().getDebugging();
	}

}
