/*
 * Queues votes for poll choices and sends them to the server one request at a time from a
 * background timer. addChoices registers one pending object per choice id, and voteOnPoll and
 * voteOnNumericPoll raise or add pending votes. Each timer tick first retries a failed post from
 * the EventPostHandler; if there is none, it posts the first object with pending votes and waits
 * for the response. Responses come back through doServerUpdate and are passed to the parent
 * fragment. The pending list is guarded by locking on itself, since UI calls and the timer thread
 * both touch it.
 */
package com.drarivex.game.playalong;

import com.meldelio.Meldelio;
import com.drarivex.game.engine.requests.EventPostHandler;
import com.drarivex.game.engine.requests.EventPostListener;
import com.drarivex.game.engine.requests.EventPostPendingObject;
import com.drarivex.game.engine.requests.EventPostRequest;
import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.game.shared.engine.types.EventPollJson;
import com.drarivex.game.shared.engine.types.VoteResponseJson;
import com.drarivex.game.ui.fragments.GameFragment;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.OAuthController;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

public class GameVoteHandler implements EventPostListener {
	
    // Background "post" server event handling updated on a timer.
	private Timer mPostTimer;
    /**
     * Replaced together with mPostTimer each time the timer is restarted, so cancelling one
     * cancels the current task as well.
     */
    private TimerTask mPostTimerTask;
	
	// Array of currently pending calls.
	private final ArrayList<EventPostPendingObject> mPostPendingObjects = new ArrayList<EventPostPendingObject>();
	 
    /**
     * Receives request results; this object is set as its listener so parsed responses reach
     * doServerUpdate, and it is asked for failed posts to retry.
     */
    private final EventPostHandler mEventPostHandler;
    
    // Pointer back to parent.
    private final GameFragment mParent;
	
	/**
	 * The number of request failures allowed is read from the parent only once, here.
	 */
	public GameVoteHandler(final GameFragment parent) {
		mEventPostHandler = new EventPostHandler();
		
		mParent = parent;
		
		mEventPostHandler.setRequestFailsAllowed(mParent.getRequestFailsAllowed());
		mEventPostHandler.setListener(this);
    }
	
	/**
	 * Drops every queued choice along with its pending votes; the timer is left running.
	 */
	public void reset() {
		Meldelio.evaluateEvent(this, "reset", null);
		synchronized(mPostPendingObjects) { mPostPendingObjects.clear(); }
	}
	
	/**
	 * Any running timer is cancelled and a new one posts at once, then every server-vote-interval
	 * seconds.
	 */
	public void startHandler() {
		Meldelio.evaluateEvent(this, "startHandler", null);
		startPostTimer(true);
	}
	
	public void stopHandler() {
		Meldelio.evaluateEvent(this, "stopHandler", null);
		stopPostTimer();
	}
	
	/**
	 * Choices whose id is already queued are skipped, so adding the same poll twice queues nothing
	 * new. A non-empty prediction_url wins over vote_url; for example, a choice with an empty
	 * prediction_url posts to its vote_url.
	 */
	public void addChoices(final EventPollJson.EventChoiceSet[] add) {
		Meldelio.evaluateEvent(this, "addChoices", new Object[]{add});
		if(add != null) synchronized(mPostPendingObjects) {
			for(final EventPollJson.EventChoiceSet option: add) {
				if(!isChoiceAlreadyAdded(option)) {
			    	if((option.prediction_url != null) && !option.prediction_url.isEmpty()) {
			    		mPostPendingObjects.add(new EventPostPendingObject(option.prediction_url, option.id)); 
		    		} else {
		    			mPostPendingObjects.add(new EventPostPendingObject(option.vote_url, option.id));
		    		}
		        }
			}
		}
	}
	
	/**
	 * Adds amount to the votes of every choice with this id across all polls of result, changing
	 * the object in place; for example, 12 votes and an amount of 1 give 13. A null result, data
	 * or polls leaves it unchanged.
	 */
	public void incrementChoiceValueAndUpdate(EventJson result, final long choiceid, final int amount) {
		Meldelio.evaluateEvent(this, "incrementChoiceValueAndUpdate", new Object[]{result, choiceid, amount});
		if(result != null) {
			if((result.data != null) && (result.data.polls != null)) {
				for(final EventPollJson option: result.data.polls) {
					for(final EventPollJson.EventChoiceSet choice: option.choice_set) {
						if(choice.id == choiceid) choice.votes += amount;
					}
				}
			}
		}
	}
	
	/**
	 * Returns the first queued object, in insertion order, that has more than zero pending votes,
	 * or null if there is none.
	 */
	private EventPostPendingObject getNextWaitingObject() {
		Meldelio.evaluateEvent(this, "getNextWaitingObject", null);
		// We need to do a clone on the array otherwise the iterator will blowout if we press buttons FAST.
		final ArrayList<EventPostPendingObject> clone;
		synchronized(mPostPendingObjects) { clone = (ArrayList<EventPostPendingObject>) mPostPendingObjects.clone(); }
		for(final EventPostPendingObject option: clone) {
			if(option.getPendingVotes() > 0) return option;
		}
		return null;
	}
	
	/**
	 * Every queued object with the choice's id gets one more pending vote, and params are merged
	 * into its post data. A choice never registered through addChoices is ignored.
	 */
	public void voteOnPoll(final EventPollJson.EventChoiceSet choice, final Map<String, String> params) {
		Meldelio.evaluateEvent(this, "voteOnPoll", new Object[]{choice, params});
		if((mPostPendingObjects != null) && (choice != null)) synchronized(mPostPendingObjects) {
			for(final EventPostPendingObject option: mPostPendingObjects) {
				if(option.getId() == choice.id) {
					// Update GET/POST content of the call.
					if(params != null) option.addUpdateExtraPostData(params);
					option.incrementPendingVotes();
				}
			}
		}
	}
	
	/**
	 * Each numeric vote queues a new object keyed by the vote value itself, with no duplicate
	 * check. vote must not be null, since it is unboxed.
	 */
	public void voteOnNumericPoll(final String voteUrl, final Integer vote, final Map<String, String> params) {
		Meldelio.evaluateEvent(this, "voteOnNumericPoll", new Object[]{voteUrl, vote, params});
		final EventPostPendingObject pending = new EventPostPendingObject(voteUrl, vote.intValue());
			
		// Update GET/POST content of the call.
		if(params != null) pending.addUpdateExtraPostData(params);
			
		synchronized(mPostPendingObjects) { mPostPendingObjects.add(pending); }
	}
	
	/**
	 * Reads the list without locking, so callers must hold the mPostPendingObjects lock, as
	 * addChoices does.
	 */
	private boolean isChoiceAlreadyAdded(EventPollJson.EventChoiceSet choice) {
		Meldelio.evaluateEvent(this, "isChoiceAlreadyAdded", new Object[]{choice});
		// Don't double add.
		for(EventPostPendingObject item: mPostPendingObjects) {
			if(item.getId() == choice.id) return true;
		}
		return false;
	}

	/**
	 * Cancels the timer and task but keeps the references, so startPostTimer recreates them only
	 * when start_new is true.
	 */
	private synchronized void stopPostTimer() {
		Meldelio.evaluateEvent(this, "stopPostTimer", null);
        if(mPostTimer != null) mPostTimer.cancel();
        if(mPostTimerTask != null) mPostTimerTask.cancel();
	}
	
	private synchronized void startPostTimer(boolean start_new) {
		Meldelio.evaluateEvent(this, "startPostTimer", new Object[]{start_new});
		startPostTimer(start_new, Config.getInteger("server-vote-interval").intValue());
	}
	
	/**
	 * Votes are sent only when the shared OAuth consumer holds both a token and a token secret.
	 */
	private boolean isUserOAuthed() {
		Meldelio.evaluateEvent(this, "isUserOAuthed", null);
        CommonsHttpOAuthConsumer consumer = OAuthController.getInstance().Consumer();
        return (consumer != null) && (consumer.getToken() != null) && (consumer.getTokenSecret() != null);
    }
	
	/**
	 * With start_new true, the old timer is cancelled and replaced. With false, a timer is created
	 * only if none exists yet.
	 */
	private synchronized void startPostTimer(boolean start_new, int delay_seconds) {
		Meldelio.evaluateEvent(this, "startPostTimer", new Object[]{start_new, delay_seconds});
		if(start_new) stopPostTimer();
    	if((mPostTimer == null) || start_new) {
            mPostTimer = new Timer();
            mPostTimerTask = new TimerTask() {
                @Override
                public void run() {
                	Meldelio.evaluateEvent(this, "run", null);
                	if(isUserOAuthed()) {
                    	final OAuthServerRequestTask<VoteResponseJson> post = new OAuthServerRequestTask<VoteResponseJson>(mEventPostHandler);
                        
                        // Failed posts are retried before any new votes are sent.
                        EventPostPendingObject current = mEventPostHandler.firstFailedPost();
                        // A queued object is taken only when nothing needs retrying. This happens
                        // under the list lock, so no vote can slip in between copying the object
                        // and resetting it.
                        if(current == null) synchronized(mPostPendingObjects) {
                        	final EventPostPendingObject next = getNextWaitingObject();
                        	if(next != null) {
                        		// We're only allowed one at once so break into that.
                        		current = new EventPostPendingObject(next);
                        		// The copy is what gets posted; the queued original is reset so it
                        		// can collect further votes.
                        		next.reset();
                        	}
                        }
                        
                        // A post with zero pending votes, including a retried one, is not sent.
                        if((current != null) && (current.getPendingVotes() > 0)) {	
                        	final EventPostRequest request =
	                        	new EventPostRequest
	                        		(current.getVoteURL(),
	                        		 Http.CacheMode.FORCE_DONT_USE,
	                        		 current,
	                        		 OAuthController.getInstance().Consumer(),
	                        		 new JsonParser<VoteResponseJson>(VoteResponseJson.class),
	                        		 mEventPostHandler);
                        	post.execute(request);
                        	
                            try {
                                // Wait for the request to finish before the next post can be sent.
                                Log.debug(this.getClass(), "mPostTimerTask PRE-post.get();");
                                // get blocks this timer thread. Because a Timer runs its tasks on
                                // one thread, the next tick cannot start until this post finishes.
                                post.get();
                                Log.debug(this.getClass(), "mPostTimerTask POST-post.get();");
                            }
                            catch(InterruptedException e) { Log.debug(this.getClass(), e.toString()); }
                            catch(ExecutionException e) { Log.debug(this.getClass(), e.toString()); }
                        }
                	} else {
                		Log.debug(this.getClass(), "Not attempting to send votes, user not oauthed!");
                	}
                }
            };
            // Runs first with no delay, then repeats with a period of delay_seconds * 1000 ms; for
            // example, 5 seconds gives 5000 ms, counted from each run's actual start.
            mPostTimer.schedule(mPostTimerTask, 0, (delay_seconds * 1000));
    	}
		
	}
	
	/**
	 * Called back with a parsed vote response; a null response is dropped and never reaches the
	 * parent.
	 */
	@Override
	public void doServerUpdate(final VoteResponseJson jsonObject) {
		Meldelio.evaluateEvent(this, "doServerUpdate", new Object[]{jsonObject});
		if(jsonObject != null) {
			mParent.updateFromPostCall(jsonObject);
		}
	}
}
