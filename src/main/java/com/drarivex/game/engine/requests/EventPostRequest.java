/*
 * Builds the form body for an OAuth-signed POST of one pending vote or value to the event server.
 * The constructor passes the URL, cache mode, consumer, parser and listener to OAuthServerRequest
 * and keeps the pending object. It then fixes the form fields through setPostData. The pending
 * object stays reachable so the POST handler can find it again on success or failure.
 */
package com.drarivex.game.engine.requests;

import com.meldelio.Meldelio;
import com.drarivex.game.shared.engine.types.VoteResponseJson;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.Parser;
import com.drarivex.shared.engine.requests.OAuthServerRequest;

import java.util.ArrayList;
import java.util.Map;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class EventPostRequest extends OAuthServerRequest<VoteResponseJson> {

  /*
   ***************************
  
        Data Members
  
     ***************************
   */

  /** POST parameter name for vote count / rating */
  private static final String COUNT_NAME = "count";

  /**
   * POST parameter for the actual ID token (UUID) for voting 
   */
  private static final String ID_TOKEN_NAME = "idtoken";
  /**
   * POST parameter value for ID token, which is put inside of
   * {@code ID_TOKEN_NAME}. This platform identifier is prepended to the unique app ID.
   */
  private static final String ID_TOKEN_VALUE = "android:";

  private final EventPostPendingObject mPostObject;

  /*
   ***************************
   
         Lifecycle
   
     ***************************
   */

  public EventPostRequest(String requestURL,
                          Http.CacheMode cacheMode,
                          EventPostPendingObject postObject,
                          CommonsHttpOAuthConsumer consumer,
                          Parser<VoteResponseJson> parser,
                          OAuthServerRequest.OAuthServerRequestListener<VoteResponseJson> listener) {
    super(requestURL, cacheMode, consumer, parser, listener);
    // Must be assigned before generatePostData, which reads it to choose the count.
    mPostObject = postObject;

    // The body is built only here, so later changes to the pending object, such as added votes,
    // never reach this request.
    generatePostData();
  }

  /*
   ***************************
   
         Methods
   
     ***************************
   */

  void generatePostData() {
    Meldelio.evaluateEvent(this, "generatePostData", null);
    ArrayList<NameValuePair> postDataValues = new ArrayList<NameValuePair>();
    // The idtoken must be always present, so add it
    postDataValues.add(new BasicNameValuePair(ID_TOKEN_NAME, ID_TOKEN_VALUE + Utils.generateUniqueAppID()));

    if (mPostObject != null) {
      if (mPostObject.isVote()) {
        // Example: a vote object with 3 pending votes sends count=3, while a value post built with
        // 5 sends count=5.
        postDataValues.add(new BasicNameValuePair(COUNT_NAME, String.valueOf(mPostObject.getPendingVotes())));
      } else {
        postDataValues.add(new BasicNameValuePair(COUNT_NAME, String.valueOf(mPostObject.getValue())));
      }
      if (mPostObject.hasExtraPostData()) {
        Map<String, String> extraData = mPostObject.getExtraPostData();
        // Extra fields follow the map's iteration order. A key equal to "count" or "idtoken" adds
        // a second pair rather than replacing the first.
        for (String key : extraData.keySet()) {
          postDataValues.add(new BasicNameValuePair(key, extraData.get(key)));
        }

      }

    }
    super.setPostData(postDataValues);
  }

  public EventPostPendingObject getPostPendingObject() {
    Meldelio.evaluateEvent(this, "getPostPendingObject", null);
    return mPostObject;
  }


}
