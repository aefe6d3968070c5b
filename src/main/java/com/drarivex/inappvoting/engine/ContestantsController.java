/*
 * Keeps the latest contestant array fetched from the configured contestant feed and tells
 * registered listeners whether each fetch succeeded or failed. doRequestUpdateContestants starts a
 * parallel ServerRequestTask with this object as both task listener and request listener. onResult
 * stores a non-null array and hands it to every live listener, while onError clears the stored
 * array and reports failure. Listeners are held as weak references, so one that is no longer
 * referenced elsewhere drops out without removeListener.
 */
package com.drarivex.inappvoting.engine;

import com.meldelio.Meldelio;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.ContestantParser;
import com.drarivex.shared.engine.requests.ContestantsRequest;
import com.drarivex.shared.engine.requests.ServerRequest;
import com.drarivex.shared.engine.requests.ServerRequestTask;
import com.drarivex.shared.engine.types.ContestantJson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ContestantsController implements
	ServerRequest.ServerRequestListener<ContestantJson[]>,
	ServerRequestTask.ServerRequestTaskListener<ContestantJson[]>
{
	private static ContestantsController sInstance = null;
	
	public static ContestantsController getInstance(){
		Meldelio.evaluateEvent(null, "com.drarivex.inappvoting.engine.ContestantsController", "getInstance", null);
		return ContestantsControllerHolder.sInstance;
	}
	
	/**
	 * The JVM runs this holder's initialiser on the first getInstance call, so the shared instance
	 * is built once without explicit locking.
	 */
	private static class ContestantsControllerHolder{
		static ContestantsController sInstance = new ContestantsController();
	}
	
	public interface ContestantsListener{
		void handleContestantsUpdated(ContestantJson[] contestants);
		void handleContestantsUpdateFailed();
	}


	private ContestantJson[] mContestants = null;

	private ArrayList<WeakReference<ContestantsListener>> mListeners = new ArrayList<WeakReference<ContestantsListener>>();

	private void cleanupListeners()
	{
		Meldelio.evaluateEvent(this, "cleanupListeners", null);
		if (mListeners.size() != 0) {
			// Walks from the end so removing index i-1 never shifts an entry still to be visited.
			// With three entries of which the last two are cleared, index 2 and then index 1 are
			// removed and index 0 stays.
			for (int i = mListeners.size(); i > 0; i--) {
				WeakReference<ContestantsListener> l = mListeners.get(i - 1);
				if (l.get() == null) {
					mListeners.remove(i - 1);
				}
			}
		}
	}

	public void addListener(ContestantsListener l)
	{
		Meldelio.evaluateEvent(this, "addListener", new Object[] {l});
			cleanupListeners();
			// Compares by identity, so adding the same listener object twice keeps one entry.
			for (WeakReference<ContestantsListener> listener : mListeners) {
				if (listener.get() == l) {
					// found the listener so don't add.
					return;
				}
			}
			mListeners.add(new WeakReference<ContestantsListener>(l));
	}

	public void removeListener(ContestantsListener l)
	{
		Meldelio.evaluateEvent(this, "removeListener", new Object[] {l});
		Utils.removeWeakReference(mListeners, l);
	}

	@Override
	public void onResult(ServerRequest<ContestantJson[]> serverRequest, ContestantJson[] contestants) {
		Meldelio.evaluateEvent(this, "onResult", new Object[] {serverRequest, contestants});
		// A null result leaves the previous array in place and notifies no one.
		if(contestants != null){
    		mContestants = contestants;
    		
    		for (WeakReference<ContestantsListener> l : mListeners) {
				if (l.get() != null) {
					l.get().handleContestantsUpdated(mContestants);
				}
    		}
		}
	}
	
	@Override
	public void onRequestStarted(ServerRequest<ContestantJson[]> serverRequest) {
		Meldelio.evaluateEvent(this, "onRequestStarted", new Object[] {serverRequest});
	}

	@Override
	public void onError(ServerRequest<ContestantJson[]> serverRequest, ErrorType type, Exception exception) {
		Meldelio.evaluateEvent(this, "onError", new Object[] {serverRequest, type, exception});
		// After a failed fetch getContestants returns null until a later fetch succeeds.
		mContestants = null;

		for (WeakReference<ContestantsListener> l : mListeners) {
			if (l.get() != null) {
				l.get().handleContestantsUpdateFailed();
			}
		}
		
	}

	@Override
	public void onCancelled(ServerRequest<ContestantJson[]> serverRequest) {
		Meldelio.evaluateEvent(this, "onCancelled", new Object[] {serverRequest});
	}

	@Override
	public void onRequestFinished(ServerRequest<ContestantJson[]> serverRequest, ContestantJson[] t, boolean isCached) {
		Meldelio.evaluateEvent(this, "onRequestFinished", new Object[] {serverRequest, t, isCached});
	}
	
	public void doRequestUpdateContestants(){
		Meldelio.evaluateEvent(this, "doRequestUpdateContestants", null);
		String url = Config.getString("contestant-feed-url");
		// A missing or empty feed URL means no request is made and no listener hears anything.
		if(url != null && url.length() > 0){
			new ServerRequestTask<ContestantJson[]>(this).executeInParallel(new ContestantsRequest(
							url,
							Http.CacheMode.DEFAULT,
							new ContestantParser(ContestantJson[].class),
							this));
		}
	}

	public ContestantJson[] getContestants() {
		Meldelio.evaluateEvent(this, "getContestants", null);
		return mContestants;
	}
	
}
