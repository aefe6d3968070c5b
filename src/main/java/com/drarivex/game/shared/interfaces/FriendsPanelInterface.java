package com.drarivex.game.shared.interfaces;

import com.drarivex.game.shared.engine.types.EventJson;

import java.util.List;

/**
 * Supplies the player's own entry and the friend list, and shows the popup when a player scores.
 */
public interface FriendsPanelInterface {
    /**
     * Get my own scoring and personal data;
     */
    public EventJson.EventFriends getMe();

    /**
     * Get all friendly folk to my game;
     */
    public List<EventJson.EventFriends> getFriendPool();

    /**
     * Show the player scoring popup in-game;
     *
     * @param name  - name of scoring player
     * @param image - image associated
     * @param score - score (if one) associated
     */
    public void showPlayerScoredPopup(String name, String image, int score);
}
