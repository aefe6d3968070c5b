package com.drarivex.contentbase.ui.fragments;

/**
 * Host of a video fragment: told when the last video of the queue has played.
 */
public interface VideoNewsItemFragmentListener {

    void onVideoFinished();
}
