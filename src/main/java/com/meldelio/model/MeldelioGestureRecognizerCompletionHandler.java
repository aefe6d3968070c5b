package com.meldelio.model;

/**
 * What a gesture recognizer does once its gesture is recognized.
 */
public interface MeldelioGestureRecognizerCompletionHandler {
    void doAction();
}
