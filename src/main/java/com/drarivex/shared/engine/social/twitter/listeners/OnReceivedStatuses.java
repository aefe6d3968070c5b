package com.drarivex.shared.engine.social.twitter.listeners;

import twitter4j.ResponseList;

/**
 * Result of a task that fetches a page of tweets from the Twitter REST API.
 */
public interface OnReceivedStatuses {
    void onReceivedStatuses(ResponseList<twitter4j.Status> statuses);

    /**
     * @param errorCode  the HTTP status of the failure, or -1
     * @param resetAfter seconds to wait before trying again, or -1
     */
    void onFailed(int errorCode, int resetAfter);
}
