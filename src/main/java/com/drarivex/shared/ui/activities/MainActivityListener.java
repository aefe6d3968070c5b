package com.drarivex.shared.ui.activities;

/**
 * What a tab fragment asks of the main activity that hosts it.
 */
public interface MainActivityListener {
    void updateNextShowBanner();

    void updateLiveButton(int visibility);
}
