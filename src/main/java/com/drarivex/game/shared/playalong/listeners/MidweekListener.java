package com.drarivex.game.shared.playalong.listeners;

/**
 * Implemented by the midweek screen that hosts a fixed play-along poll.
 */
public interface MidweekListener {
    public void userClickedExpand();
}
