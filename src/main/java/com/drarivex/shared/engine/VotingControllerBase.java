package com.drarivex.shared.engine;

/**
 * Base of VotingController: holds the initialiser that VotingController.getInstance stores.
 */
public abstract class VotingControllerBase {

    protected static VotingControllerInitialiser sControllerInitialiser = null;
}
