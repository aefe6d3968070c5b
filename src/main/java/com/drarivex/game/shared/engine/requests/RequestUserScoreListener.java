package com.drarivex.game.shared.engine.requests;

import com.drarivex.game.shared.engine.types.UserScoreJson;

/**
 * Receives the outcome of RequestUserScore.
 */
public interface RequestUserScoreListener {

	public void doUserScoreUpdate(UserScoreJson jsonObject);

	public void doUserScoreError();
}
