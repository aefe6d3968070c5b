package com.drarivex.game.shared.interfaces;

import com.drarivex.game.shared.engine.types.EventJson;

/**
 * What the friends panel asks of the game screen it sits in.
 */
public interface GameFragmentInterface {
    /**
     * @return the colour resource of the ring around the friend's avatar for the given poll
     */
    public int getBorderResourceForFriend(EventJson.EventFriends friend, int pollId);

    public void showPlayerProfile();
}
