package com.drarivex.game.engine.types;

/**
 * A user's play-along history, as HistoryRequest receives it.
 */
public class HistoryJson {
}
