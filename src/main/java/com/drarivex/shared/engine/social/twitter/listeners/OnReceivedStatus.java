package com.drarivex.shared.engine.social.twitter.listeners;

/**
 * Result of a task that fetches one tweet.
 */
public interface OnReceivedStatus {
    void onReceivedStatus(twitter4j.Status status);

    void onFailed(int errorCode);
}
