package com.drarivex.shared.engine.social.twitter.listeners;

import java.util.List;

/**
 * Result of a fetch from the twitter proxy. The list may hold nulls for items that were not tweets.
 */
public interface OnTwitProxyReceivedStatus {
    void onReceivedStatuses(List<twitter4j.Status> statuses);

    void onFailed(int errorCode);
}
