package com.drarivex.game.engine.requests;

import com.drarivex.game.shared.engine.types.VoteResponseJson;

/**
 * Receives the server's reply to each vote or value that EventPostHandler sent.
 */
public interface EventPostListener {

    public void doServerUpdate(VoteResponseJson response);
}
