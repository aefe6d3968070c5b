package com.drarivex.contentbase.engine.utils;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Shows a page's full-screen video in the video layout, hiding the layout that holds the web view
 * until the video leaves full screen (or back is pressed). While the video prepares, the loading
 * view is shown. The web view is the one it serves.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient
{
    public interface ToggledFullscreenCallback
    {
        void toggledFullscreen(boolean fullscreen);
    }

    private final View mNonVideoLayout;
    private final ViewGroup mVideoLayout;
    private final View mLoadingView;

    private View mVideoView;
    private CustomViewCallback mVideoViewCallback;
    private ToggledFullscreenCallback mToggledFullscreenCallback;

    public VideoEnabledWebChromeClient(View nonVideoLayout, ViewGroup videoLayout, View loadingView, VideoEnabledWebView webView)
    {
        mNonVideoLayout = nonVideoLayout;
        mVideoLayout = videoLayout;
        mLoadingView = loadingView;
    }

    public void setOnToggledFullscreen(ToggledFullscreenCallback callback)
    {
        mToggledFullscreenCallback = callback;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback)
    {
        mVideoView = view;
        mVideoViewCallback = callback;
        mNonVideoLayout.setVisibility(View.INVISIBLE);
        mVideoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mVideoLayout.setVisibility(View.VISIBLE);
        if (mToggledFullscreenCallback != null)
        {
            mToggledFullscreenCallback.toggledFullscreen(true);
        }
    }

    @Override
    public void onHideCustomView()
    {
        if (mVideoView == null)
        {
            return;
        }
        mVideoLayout.setVisibility(View.INVISIBLE);
        mVideoLayout.removeView(mVideoView);
        mNonVideoLayout.setVisibility(View.VISIBLE);
        if (mVideoViewCallback != null)
        {
            mVideoViewCallback.onCustomViewHidden();
        }
        mVideoView = null;
        mVideoViewCallback = null;
        if (mToggledFullscreenCallback != null)
        {
            mToggledFullscreenCallback.toggledFullscreen(false);
        }
    }

    @Override
    public View getVideoLoadingProgressView()
    {
        return mLoadingView;
    }

    /**
     * Leaves full screen if a video is showing; returns whether it did.
     */
    public boolean onBackPressed()
    {
        if (mVideoView != null)
        {
            onHideCustomView();
            return true;
        }
        return false;
    }
}
