package com.drarivex.contentbase.ui.utils;

import android.webkit.WebView;
import android.widget.ImageView;

/**
 * Listener used to notify the parent activity that the ui is ready and that the banner ad can be requested
 */
public interface BannerAdRequestListener {
    /**
     * Receives the view the banner ad should be shown in, once the ui is ready.
     */
    public void bannerAdRequested(ImageView adBanner);
    public void bannerAdWebViewRequested(WebView webView);
}
