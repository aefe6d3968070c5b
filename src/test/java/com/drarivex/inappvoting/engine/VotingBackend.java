package com.drarivex.inappvoting.engine;

import backend.Backend;
import backend.StandInBackend;

/**
 * The stand-in backend for the voting tests, on the shipped config's port, where the app fetches the
 * remote config that starts voting. After each test the engine's state polling stops, so it does
 * not reach into the next test's app.
 */
public class VotingBackend extends StandInBackend {

    public VotingBackend() {
        super(Backend.DEFAULT_PORT);
    }

    @Override
    protected void after() {
        VotingController.getInstance().onPause();
        super.after();
    }
}
