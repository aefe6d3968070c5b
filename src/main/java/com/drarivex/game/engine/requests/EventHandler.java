package com.drarivex.game.engine.requests;

import com.meldelio.Meldelio;
import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.OAuthController;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;

import org.apache.http.client.HttpResponseException;

/*
 ***************************************************************************************************
 ***************************************************************************************************
 * EventHandler
 *
 * Helper class for handling event server queries. The actual HTTP request is done in
 * {@link com.drarivex.shared.engine.requests.OAuthServerRequest}.
 *
 **
 ***************************************************************************************************
 ***************************************************************************************************
  */

public class EventHandler implements OAuthServerRequestTask.OAuthServerRequestTaskListener,
  OAuthServerRequest.OAuthServerRequestListener {

  /*
   ***************************
  
        Data Members
  
     ***************************
   */

  /**
   * Default amount of failures allowed. After this the request delay starts to increase
   */
  private int mRequestFailsAllowed = 3;

  /**
   * Listener class to device UI elements 
   */
  private EventListener mListener = null;

  /**
   * Last successful result, with its polls already sorted; null until the first result arrives.
   */
  private EventJson mLastEvent;

  /** current GET fails */
  private int mCurrentGETFails = 0;

  /** Current OAuth fails */
  private int mCurrentOAuthFails = 0;

  /** Default delay between event GET requests */
  private int mDefaultRequestDelay = 3;  

  /** Current delay between event GET requests */
  private int mCurrentRequestDelay = 3;

  /*
   ***************************
   
         Configuration
   
     ***************************
   */

  public void setListener(EventListener listener) {
    Meldelio.evaluateEvent(this, "setListener", new Object[]{listener});
    mListener = listener;
  }

  /**
   * Sets the default delay between event GET requests. This is also automatically increased when
   * the requests start failing, and the delay is reset to this value after a successful request.
   * @param defaultRequestDelay the default delay
   */
  public void setDefaultRequestDelay(int defaultRequestDelay) {
    Meldelio.evaluateEvent(this, "setDefaultRequestDelay", new Object[]{new Integer(defaultRequestDelay)});
    mDefaultRequestDelay = defaultRequestDelay;
    // The current delay is reset as well, which discards any backoff in progress.
    mCurrentRequestDelay = defaultRequestDelay;
  }

  /*
   ***************************
   
         API
   
     ***************************
   */

  /**
   * Returns the current delay between event requests. This grows while requests keep failing.
   * @return the current delay
   */
  public int getCurrentRequestDelay() {
    Meldelio.evaluateEvent(this, "getCurrentRequestDelay", null);
    return mCurrentRequestDelay;
  }

  /**
   * Configure how many times the same query may fail before the request delay is
   * increased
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
    // Passes the untyped callback to the typed overload; a result that is not an EventJson throws
    // ClassCastException.
    onRequestFinished(serverRequest, (EventJson) result, success);
  }

  @Override
  public void onResult(OAuthServerRequest serverRequest, Object result) {
    Meldelio.evaluateEvent(this, "onResult", new Object[]{serverRequest, result});
    onResult(serverRequest, (EventJson) result);
  }

  public void onRequestFinished(OAuthServerRequest<EventJson> serverRequest, EventJson result, boolean success) {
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
    // With no connection the listener hears about it before the failure is counted.
    if (!Utils.hasInternet()) {
      if (mListener != null) {
        mListener.activateConnectionProblem();
      }
    }

    Log.debug(getClass(), "onError, mCurrentFails=" + mCurrentGETFails);

    // Throttling issues
    if (exception.getClass() == HttpResponseException.class) {
      HttpResponseException httpResponseException = (HttpResponseException) exception;

      int statusCode = httpResponseException.getStatusCode();
      // A 429 switches to the offline rater and returns early, so it is not counted as a GET
      // failure and does not change the delay.
      if (statusCode == 429) {
        if (mListener != null) {
          mListener.activateOfflineRater(true);
        }
        return;
      } else if (statusCode == 401) {
        // A 401 counts as both an OAuth failure and a GET failure, and re-authentication is
        // requested on every 401 once the count reaches mRequestFailsAllowed, until a result
        // resets it.
        mCurrentOAuthFails++;
        if (mCurrentOAuthFails >= mRequestFailsAllowed) {
          OAuthController.getInstance().reauthenticateToDrarivex();
        }
      }
    }

    mCurrentGETFails++;
    // The problem is reported only on the first failure in a row; without internet it was already
    // reported above.
    if (mCurrentGETFails == 1 && Utils.hasInternet()) {
      if (mListener != null) {
        mListener.activateConnectionProblem();
      }
    }

    // Delay the requests
    if (mCurrentGETFails == mRequestFailsAllowed) {
      mCurrentRequestDelay = mCurrentRequestDelay * 2;
      Log.debug(getClass(), "increased delay, mCurrentRequestDelay=" + mCurrentRequestDelay);
    } else if (mCurrentGETFails >= (mRequestFailsAllowed * 2)) {
      mCurrentRequestDelay = mCurrentRequestDelay * 2;
      Log.debug(getClass(), "increased delay, mCurrentRequestDelay=" + mCurrentRequestDelay);
    }
  }

  public void onResult(OAuthServerRequest<EventJson> serverRequest, EventJson result) {
    Meldelio.evaluateEvent(this, "onResult", new Object[]{serverRequest, result});
    // result must not be null; its polls are sorted before it is stored or passed to the listener.
    result.sortPolls();

    // Reset fail counts
    mCurrentGETFails = 0;
    mCurrentOAuthFails = 0;
    // Any success clears both fail counters and the backoff.
    mCurrentRequestDelay = mDefaultRequestDelay;
    mLastEvent = result;

    if (mListener != null) {
      mListener.doServerUpdate(result);
    }
  }

  /**
   * Returns the latest event
   * @return the event or {@code null} if no event is available
   */
  public EventJson getLastEvent() {
    Meldelio.evaluateEvent(this, "getLastEvent", null);
    return mLastEvent;
  }

  @Override
  public void onCancelled(OAuthServerRequest serverRequest) {
    Meldelio.evaluateEvent(this, "onCancelled", new Object[]{serverRequest});
  }


}
