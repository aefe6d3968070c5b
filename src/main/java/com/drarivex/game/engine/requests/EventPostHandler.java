package com.drarivex.game.engine.requests;

import com.meldelio.Meldelio;
import com.drarivex.game.shared.engine.types.VoteResponseJson;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;

import java.util.Vector;

/*
 ***************************************************************************************************
 ***************************************************************************************************
 * EventPostHandler
 *
 * Controller class for handling PendingVotes that may have failed to send to the API server. As
 * long as this class holds a pending object, the service checking the event will attempt to
 * resend it.
 *
 **
 ***************************************************************************************************
 ***************************************************************************************************
  */

public class EventPostHandler implements OAuthServerRequest.OAuthServerRequestListener,
  OAuthServerRequestTask.OAuthServerRequestTaskListener {

  /*
   ***************************
  
        Data Members
  
     ***************************
   */

  private final Vector<EventPostPendingObject> mFailedPOSTS = new Vector<EventPostPendingObject>();

  /** Default amount of failures allowed before dropping the post */
  private int mRequestFailsAllowed = 3;

  /** Listener class to device UI elements */
  private EventPostListener mListener = null;

  /*
   ***************************
   
         Configuration
   
     ***************************
   */
  public void setListener(EventPostListener listener) {
    Meldelio.evaluateEvent(this, "setListener", new Object[]{listener});
    mListener = listener;
  }

  /*
   ***************************
   
         API
   
     ***************************
   */

  /**
   * Configure how many times the same post may fail before it is dropped
   * @param fails
   */
  public void setRequestFailsAllowed(int fails) {
    Meldelio.evaluateEvent(this, "setRequestFailsAllowed", new Object[]{new Integer(fails)});
    mRequestFailsAllowed = fails;
  }

  /*
   ***************************
   
         Methods
   
     ***************************
   */

  @Override
  public void onRequestFinished(OAuthServerRequest serverRequest, Object result, boolean success) {
    Meldelio.evaluateEvent(this, "onRequestFinished", new Object[]{serverRequest, result, new Boolean(success)});
    onRequestFinished(serverRequest, (VoteResponseJson) result, success);
  }

  @Override
  public void onResult(OAuthServerRequest serverRequest, Object result) {
    Meldelio.evaluateEvent(this, "onResult", new Object[]{serverRequest, result});
    onResult(serverRequest, (VoteResponseJson) result);
  }

  public void onRequestFinished(OAuthServerRequest<VoteResponseJson> serverRequest,
    VoteResponseJson result, boolean success) {
    Meldelio.evaluateEvent(this, "onRequestFinished", new Object[]{serverRequest, result, new Boolean(success)});
  }

  @Override
  public void onRequestStarted(OAuthServerRequest serverRequest) {
    Meldelio.evaluateEvent(this, "onRequestStarted", new Object[]{serverRequest});
  }

  @Override
  public void onError(OAuthServerRequest serverRequest,
                      OAuthServerRequest.OAuthServerRequestListener.ErrorType errorType,
                      Exception exception) {
    Meldelio.evaluateEvent(this, "onError", new Object[]{serverRequest, errorType, exception});
    // Get the failed post data
    EventPostPendingObject pendingObject = ((EventPostRequest) serverRequest).getPostPendingObject();

    // Increase the counter
    pendingObject.incrementFailedAttempts();

    // firstFailedPost reads the same queue from other callers, so every access locks on the
    // vector.
    synchronized (mFailedPOSTS) {
      // Drop the vote if it has failed too many times
      if (pendingObject.getAttempts() > mRequestFailsAllowed) {
        mFailedPOSTS.remove(pendingObject);
      } else if (!mFailedPOSTS.contains(pendingObject)) {
        mFailedPOSTS.add(pendingObject);
      }
    }
  }

  public void onResult(OAuthServerRequest<VoteResponseJson> serverRequest, VoteResponseJson result) {
    Meldelio.evaluateEvent(this, "onResult", new Object[]{serverRequest, result});
    // Get the failed post data
    EventPostPendingObject pendingObject = ((EventPostRequest) serverRequest).getPostPendingObject();

    // If this failed before, remove it from queue
    if (pendingObject.getAttempts() > 0) {
      synchronized (mFailedPOSTS) {
        mFailedPOSTS.remove(pendingObject);
      }
    }

    if (mListener != null) {
      mListener.doServerUpdate(result);
    }
  }

  @Override
  public void onCancelled(OAuthServerRequest serverRequest) {
    Meldelio.evaluateEvent(this, "onCancelled", new Object[]{serverRequest});
  }


  /*
   ***************************
   
         API
   
     ***************************
   */

  /**
   * Returns the first failed event POST request in the queue or null if no failed POSTs are
   * currently in the queue.
   * @return the first failed POST
   */
  public EventPostPendingObject firstFailedPost() {
    Meldelio.evaluateEvent(this, "firstFailedPost", null);
    synchronized (mFailedPOSTS) {
      if (!mFailedPOSTS.isEmpty()) {
        // The entry is not removed here; it leaves the queue only on success or after too many
        // failures.
        return mFailedPOSTS.firstElement();
      } else {
        return null;
      }
    }
  }


}
