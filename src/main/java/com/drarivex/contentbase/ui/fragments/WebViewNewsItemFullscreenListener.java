package com.drarivex.contentbase.ui.fragments;

/**
 * a listener interface to listen whenever the WebView is expanded to fullscreen (activity level)
 *
 */

public interface WebViewNewsItemFullscreenListener {

    void toFullscreen();

    /**
     * Counterpart of toFullscreen, called when leaving fullscreen.
     */
    void closeFullscreen();
}
