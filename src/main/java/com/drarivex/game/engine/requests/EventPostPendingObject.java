/*
 * Holds one pending POST to the event server: target URL, the count or value to send, extra form
 * fields, an optional database ID and the number of failed sends. A vote object starts with zero
 * pending votes that callers increment. A value object is a single post carrying mValue. Each
 * constructor ends in validateUrl, so the URL is normalised once, at construction.
 * EventPostRequest reads these fields to build its form, and EventPostHandler counts failures on
 * the same instance.
 */
package com.drarivex.game.engine.requests;

import com.meldelio.Meldelio;
import com.drarivex.shared.engine.config.Config;

import java.util.HashMap;
import java.util.Map;

public class EventPostPendingObject {

  /*
   ***************************
  
        Data Members
  
     ***************************
   */

  /** Amount of vote attempts that have failed already */
  private int mAttempts = 0;
  /** Amount of votes to be sent  */
  private int mVotesPending;
  /**
   * Sent as the count for non-vote posts; it stays zero for votes, which send mVotesPending
   * instead.
   */
  private int mValue;  
  private String mVoteURL;
  private boolean mIsVote = true;
  /**
   * -1 means no database ID; only the first constructor and setId change it.
   */
  private long mId = -1;
  private Map<String, String> mExtraPostData = new HashMap<String, String>();

  /*
   ***************************
  
        Lifecycle
  
     ***************************
   */

  public EventPostPendingObject(String url, long dbId) {
    // Vote form: pending votes start at 0 and mIsVote stays true, so callers add votes with
    // incrementPendingVotes.
    mVoteURL = url;
    mId = dbId;
    validateUrl();
  }

  public EventPostPendingObject(String url, int value) {
    mVotesPending = 1;
    mIsVote = false;
    mValue = value;
    mVoteURL = url;
    validateUrl();
  }

  /**
   * Copies the URL, kind, count, value and extra data into this object's own map. It does not copy
   * mAttempts or mId, so the copy starts at zero failures with ID -1.
   */
  public EventPostPendingObject(EventPostPendingObject postObject) {
    mVotesPending = postObject.getPendingVotes();
    mVoteURL = postObject.getVoteURL();
    mIsVote = postObject.isVote();
    mValue = postObject.getValue();
    if (postObject.hasExtraPostData()) {
      mExtraPostData.putAll(postObject.getExtraPostData());
    }
    validateUrl();
  }

  /*
   ***************************
  
        API
  
     ***************************
   */

  /**
   * Returns the amount of failed attempts
   */
  public int getAttempts() {
    Meldelio.evaluateEvent(this, "getAttempts", null);
    return mAttempts;
  }

  /**
   * Increments the counter of failed attempts
   */
  public void incrementFailedAttempts() {
    Meldelio.evaluateEvent(this, "incrementFailedAttempts", null);
    ++mAttempts;
  }

  public void incrementPendingVotes() {
    Meldelio.evaluateEvent(this, "incrementPendingVotes", null);
    ++mVotesPending;
  }

  /**
   * Returns the amount of votes pending to be sent
   */
  public int getPendingVotes() {
    Meldelio.evaluateEvent(this, "getPendingVotes", null);
    return mVotesPending;
  }

  public int getValue() {
    Meldelio.evaluateEvent(this, "getValue", null);
    return mValue;
  }

  public void reset() {
    Meldelio.evaluateEvent(this, "reset", null);
    // Clears only the vote count; failed attempts, value and extra data stay.
    mVotesPending = 0;
  }

  /**
   * Returns the URL to which the pending data will be posted
   */
  public String getVoteURL() {
    Meldelio.evaluateEvent(this, "getVoteURL", null);
    return mVoteURL;
  }


  /*
   ***************************
  
        Methods
  
     ***************************
   */

  public boolean isVote() {
    Meldelio.evaluateEvent(this, "isVote", null);
    return mIsVote;
  }

  public long getId() {
    Meldelio.evaluateEvent(this, "getId", null);
    return mId;
  }

  public void setId(long newId) {
    Meldelio.evaluateEvent(this, "setId", new Object[]{new Long(newId)});
    mId = newId;
  }

  public boolean hasExtraPostData() {
    Meldelio.evaluateEvent(this, "hasExtraPostData", null);
    return !mExtraPostData.isEmpty();
  }

  public Map<String, String> getExtraPostData() {
    Meldelio.evaluateEvent(this, "getExtraPostData", null);
    // Returns the live map, so a caller's changes alter what later requests send.
    return mExtraPostData;
  }

  public void addUpdateExtraPostData(String key, String value) {
    Meldelio.evaluateEvent(this, "addUpdateExtraPostData", new Object[]{key, value});
    mExtraPostData.put(key, value);
  }

  public void addUpdateExtraPostData(Map<String, String> extraData) {
    Meldelio.evaluateEvent(this, "addUpdateExtraPostData", new Object[]{extraData});
    if (extraData != null) {
      mExtraPostData.putAll(extraData);
    }
  }

  private void validateUrl() {
    Meldelio.evaluateEvent(this, "validateUrl", null);
    // Ensure that the URL is valid
    String accesspoint = Config.getString("server-access-point");
    String accesspointSecure = Config.getString("server-access-point-secure");
    if (!mVoteURL.contains(accesspoint) && !mVoteURL.contains(accesspointSecure)) {
      mVoteURL = accesspoint + mVoteURL;
    }
    if (!mVoteURL.contains("http")) {
      mVoteURL = "http://" + mVoteURL;
    }
  }


}
