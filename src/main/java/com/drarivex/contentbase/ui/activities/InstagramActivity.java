/*
 * Hosts the Instagram feed fragment and wires a banner advert into it. onCreate gives the fragment
 * its feed URL from Config and triggers a refresh, then builds one advert URL from the configured
 * template. It installs a listener through which the fragment asks for the advert either as an
 * image or as a web page. Whether the advert is shown at all depends on a Config flag chosen by
 * device type.
 */
package com.drarivex.contentbase.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ImageView;

import com.meldelio.Meldelio;
import com.squareup.picasso.Picasso;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.ui.fragments.InstagramFragment;
import com.drarivex.contentbase.ui.utils.BannerAdRequestListener;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.ui.activities.SponsoredAnalyticsActivity;

import java.util.Random;

public class InstagramActivity extends SponsoredAnalyticsActivity {
    public static void launch(Activity fromActivity) {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.ui.activities.InstagramActivity", "launch", new Object[]{fromActivity});
        launch(fromActivity, InstagramActivity.class, null);
    }

    /**
     * Generic helper that can start a subclass with optional extras; the public launch passes
     * none.
     */
    private static void launch(Activity fromActivity, Class<? extends InstagramActivity> clazz, Bundle extras) {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.ui.activities.InstagramActivity", "launch", new Object[]{fromActivity, clazz, extras});
        Intent intent = new Intent(fromActivity, clazz);

        if (extras != null) {
            intent.putExtras(extras);
        }

        fromActivity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Meldelio.evaluateEvent(this, "onCreate", new Object[]{savedInstanceState});
        super.onCreate(savedInstanceState);

        if (Utils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        setContentView(R.layout.activity_instagram);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        InstagramFragment fragment = (InstagramFragment)getSupportFragmentManager().findFragmentById(R.id.instagramFragment);

        // The feed URL is set first, so the refresh that follows has it.
        fragment.setFeedUrl(Config.getString("instagram-feed"));

        fragment.refreshFeedData();

		/*
		 * Configure advert
		 */
        Random rand = new Random();
        String ad_url = "";
        // If the config object or its social-view entry is missing, the advert URL stays empty.
        Config.BannerAdUrls bannerAdUrls = Config.getConfigurationObject("banner-ad-urls", Config.BannerAdUrls.class);
        if (bannerAdUrls != null && bannerAdUrls.bannerAdSocialView != null) {
            // The random int fills the template's format specifier, so each creation of this
            // activity produces a different URL; String.format ignores the extra argument if the
            // template has no specifier.
            ad_url = String.format(bannerAdUrls.bannerAdSocialView.phone, rand.nextInt());
        }

        // These values are copied into final locals so the anonymous listener can capture them;
        // inside the listener, this refers to the listener itself, hence the separate activity
        // reference.
        final String adUrlFinal = ad_url;
        final InstagramActivity activity = this;
        fragment.setBannerAdRequestListener(new BannerAdRequestListener() {

            @Override
            public void bannerAdRequested(ImageView container) {
                Meldelio.evaluateEvent(this, "bannerAdRequested", new Object[]{container});
                // Dimensions are truncated to whole pixels (320.6 becomes 320) before being passed
                // with the URL to createParamUrl.
                int height = (int) getResources().getDimension(R.dimen.banner_ad_social_height);
                int width = (int) getResources().getDimension(R.dimen.banner_ad_social_width);
                String param_url = ParamStringUtils.createParamUrl(adUrlFinal, width, height);
                // Picasso loads the resulting image into the container asynchronously.
                Picasso.with(AppContextProvider.getContext()).load(param_url).into(container);
            }

            @Override
            public void bannerAdWebViewRequested(WebView container) {
                Meldelio.evaluateEvent(this, "bannerAdWebViewRequested", new Object[]{container});
                Utils.doPrepareWebBannerAd(activity, container, true);

                // Without a connection, about:blank is loaded instead, which replaces any earlier
                // page in the view.
                if (Utils.hasInternet()) {
                    container.loadUrl(adUrlFinal);
                } else {
                    container.loadUrl("about:blank");
                }
            }
        });

        // Tablets and phones are controlled by separate Config flags, and the advert stays off
        // unless the matching flag is true.
        boolean isBannerAdvertEnabled = false;

        if (Utils.isTablet()) {
            if (Config.getBoolean("banner-ad-android-tablet-enabled")) {
                isBannerAdvertEnabled = true;
            }
        } else {
            if (Config.getBoolean("banner-ad-android-phone-enabled")) {
                isBannerAdvertEnabled = true;
            }
        }

        fragment.setShouldShowAdvert(isBannerAdvertEnabled);

        // Banner refresh is requested only when the advert is enabled; otherwise the fragment's
        // own setting is left as it is.
        if (isBannerAdvertEnabled) {
            fragment.setRefreshBannerAd(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Meldelio.evaluateEvent(this, "onOptionsItemSelected", new Object[]{item});
        // Home finishes the activity, but super still runs and decides the return value.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
