package com.drarivex.contentbase.engine.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView set up for pages with embedded video: scripts on, and media may start without a tap.
 * Its VideoEnabledWebChromeClient takes the video full screen.
 */
public class VideoEnabledWebView extends WebView
{
    public VideoEnabledWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setMediaPlaybackRequiresUserGesture(false);
    }
}
