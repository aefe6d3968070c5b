package com.meldelio.model;

import android.view.MotionEvent;

/**
 * A gesture recognizer that the SDK feeds the touch events of the showing window.
 */
public interface MeldelioGestureRecognizer {
    void process(MotionEvent event);

    void reset();
}
