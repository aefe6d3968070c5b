package com.drarivex.game.engine.requests;

import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.game.shared.engine.types.VoteResponseJson;

/**
 * Implemented by the screen that polls the play-along event. EventHandler reports each polled
 * event and each failure through it, and the vote handler hands on the replies to its posts.
 */
public interface EventListener {

    public void doServerUpdate(EventJson event);

    public void updateFromPostCall(VoteResponseJson response);

    public void activateConnectionProblem();

    /**
     * @param overCapacity true when the server turned the poll away as over capacity (429)
     */
    public void activateOfflineRater(boolean overCapacity);

    public void activateSorryWeAreNotHere();

    public long getCurrentEventId();

    public int getRequestFailsAllowed();

    public int getRequestDelaySuccess();
}
