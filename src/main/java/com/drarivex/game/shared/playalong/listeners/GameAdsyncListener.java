/*
 * Callbacks an ad-sync view uses to report to its host: video prepared and completed, close
 * presses, server responses for close, vote unlock, scoreboard and page errors, and requests to
 * start an activity.
 */
package com.drarivex.game.shared.playalong.listeners;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

public interface GameAdsyncListener {
    public FragmentActivity parentActivity();

    public void onAdsyncVideoPrepared();

    public void onAdsyncVideoCompleted();

    public void closeAdsyncPressed();

    public void receivedCloseAdsyncResponse();

    public void receivedVoteUnlockResponse(String voteResponse);

    public void receivedShowScoreboardResponse();

    public void receivedPageErrorResponse(int statusCode, String message, String uuid);

    void requestStartActivity(Intent intent);
}
