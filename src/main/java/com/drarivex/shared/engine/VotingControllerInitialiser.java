package com.drarivex.shared.engine;

import android.content.Context;

/**
 * Starts the voting engine for a service id; VotingController implements it.
 */
public interface VotingControllerInitialiser {

    void initialiseVotingController(Context context, String service_id);
}
