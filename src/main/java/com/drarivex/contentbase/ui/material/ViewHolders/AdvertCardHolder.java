/*
 * Chooses one of three banner presentations for an advert card in a list and drives its loading.
 * The constructor reads the banner-ad-urls config once to fix the banner type, falling back to
 * flurry. It hides all three possible containers. It then loads at once for flurry, or, for
 * webview and image, only when the host is a CategoryMaterialFragment currently visible in its
 * pager. loadAdvert builds the ad URL from the config's phone or tablet template and shows the
 * matching container, while requestNewAdvert clears the requested flag first so the load can run
 * again.
 */
package com.drarivex.contentbase.ui.material.ViewHolders;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.ui.material.CategoryMaterialFragment;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.config.Config;

import java.util.Random;

/**
 * <p/>
 * The card view holder for an advert card. The advert is shown as a flurry container, a web view or an image,
 * depending on the configured banner ad type.
 *
 */
public class AdvertCardHolder extends RecyclerView.ViewHolder
{
    private static final String FLURRY = "flurry";
    private static final String WEBVIEW = "webview";
    private static final String IMAGE = "image";

    private final String mBannerAdType;

    private FrameLayout mCardFlurryAdContainer = null;
    private WebView mCardWebviewAdContainer = null;
    private ImageView mCardImageAdContainer = null;

    /**
     * Guards loadAdvert against repeated loads. Only the webview branch sets it, so the flurry and
     * image paths run again on every call to loadAdvert.
     */
    private boolean mAdvertRequested = false;

    /**
     * Construct the advert card view holder and cache the main ad view.
     *
     * @param card     - Pre-inflated card view.
     * @param fragment - The fragment hosting the card, may be null.
     */
    public AdvertCardHolder(View card, Fragment fragment)
    {
        super(card);

        // cache the advert view
        mCardFlurryAdContainer = (FrameLayout) card.findViewById(R.id.banner);
        mCardWebviewAdContainer = (WebView) card.findViewById(R.id.banner_webview);
        mCardImageAdContainer = (ImageView) card.findViewById(R.id.banner_image);

        // Any of the three containers may be absent from the inflated layout, so every use is
        // null-checked.
        if (mCardWebviewAdContainer != null)
        {
            // Hide anyway before it is ready
            mCardWebviewAdContainer.setVisibility(View.GONE);
            if (fragment != null) {
                // Keeps the card behind the web view showing through until the ad page draws.
                mCardWebviewAdContainer.setBackgroundColor(fragment.getResources().getColor(android.R.color.transparent));
            }
        }

        if (mCardFlurryAdContainer != null) {
            mCardFlurryAdContainer.setVisibility(View.GONE);
        }

        if (mCardImageAdContainer != null) {
            mCardImageAdContainer.setVisibility(View.GONE);
            mCardImageAdContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // The config is read at click time, so the link follows the current
                    // banner-ad-urls config rather than the one seen at construction.
                    Config.BannerAdUrls urls = Config.getConfigurationObject("banner-ad-urls", Config.BannerAdUrls.class);
                    if (fragment != null && urls != null && urls.bannerAdLatestView != null) {
                        Utils.showPopupLink(fragment.getActivity(), urls.bannerAdLatestView.adlink);
                    }
                }
            });
        }

        // When the config or its latest-view entry is missing, the type falls back to flurry, so
        // only the flurry container can be shown.
        Config.BannerAdUrls urls = Config.getConfigurationObject("banner-ad-urls", Config.BannerAdUrls.class);
        if (urls != null && urls.bannerAdLatestView != null) {
            mBannerAdType = urls.bannerAdLatestView.type;
        } else {
            mBannerAdType = FLURRY;
        }

        if (mBannerAdType.equalsIgnoreCase(FLURRY)) {
            // Fetch the ad straight away
            if (mCardFlurryAdContainer != null) {
                loadAdvert();
            }
        } else if (mBannerAdType.equalsIgnoreCase(WEBVIEW)) {
            // The web view is prepared even when the fragment is not visible, so a later
            // loadAdvert call only needs to load the URL.
            if (mCardWebviewAdContainer != null && fragment != null && fragment.getActivity() != null) {
                Utils.doPrepareWebBannerAd(fragment.getActivity(), mCardWebviewAdContainer, true);
                if (fragment instanceof CategoryMaterialFragment) {
                    // Fetch the ad straight away if this fragment is visible in the pager
                    if (((CategoryMaterialFragment) fragment).isFragmentVisibleInPager()) {
                        loadAdvert();
                    }
                }
            }
        } else if (mBannerAdType.equalsIgnoreCase(IMAGE)) {
            if (mCardImageAdContainer != null) {
                if (fragment instanceof CategoryMaterialFragment) {
                    // Fetch the ad straight away if this fragment is visible in the pager
                    if (((CategoryMaterialFragment) fragment).isFragmentVisibleInPager()) {
                        loadAdvert();
                    }
                }
            }
        }
    }

    /**
     * After destroy the web view cannot be used again, so loadAdvert or requestNewAdvert must not
     * run on this holder afterwards.
     */
    public void recycleWebview()
    {
        if (mCardWebviewAdContainer != null) {
            mCardWebviewAdContainer.removeAllViews();
            mCardWebviewAdContainer.loadUrl("about:blank");
            mCardWebviewAdContainer.destroy();
        }
    }

    /**
     * Loads and shows the advert. Can be called multiple times, will not load again once an advert has been requested.
     */
    void loadAdvert()
    {
        if (!mAdvertRequested) {
            Config.BannerAdUrls urls = Config.getConfigurationObject("banner-ad-urls", Config.BannerAdUrls.class);
            // Stays empty when the config has no latest-view entry, and that empty string is then
            // what the web view loads or the image URL is built from.
            String adUrl = "";
            if (urls != null && urls.bannerAdLatestView != null) {
                Random rand = new Random();
                // The random int is the single format argument, so a template with one %d
                // placeholder gets a different number on each request. The tablet template is used
                // when Utils.isTablet() is true.
                adUrl = String.format(Utils.isTablet() ? urls.bannerAdLatestView.tablet : urls.bannerAdLatestView.phone, rand.nextInt());
            }

            if (mBannerAdType.equalsIgnoreCase(FLURRY)) {
                if (mCardFlurryAdContainer != null) {
                    mCardFlurryAdContainer.setVisibility(View.VISIBLE);
                }
            } else if (mBannerAdType.equalsIgnoreCase(WEBVIEW)) {
                if (mCardWebviewAdContainer != null) {
                    if (Utils.hasInternet()) {
                        mCardWebviewAdContainer.loadUrl(adUrl);
                    } else {
                        // Without a connection, a blank page replaces any earlier ad, and the flag
                        // below is still set.
                        mCardWebviewAdContainer.loadUrl("about:blank");
                    }
                    mAdvertRequested = true;
                }
            } else if (mBannerAdType.equalsIgnoreCase(IMAGE)) {
                if (mCardImageAdContainer != null) {
                    // getDimension returns pixels as a float and the cast truncates them, for
                    // example 50.7 becomes 50.
                    int bannerAdHeight = (int) mCardImageAdContainer.getResources().getDimension(R.dimen.banner_ad_latest_height);
                    int bannerAdWidth = (int) mCardImageAdContainer.getResources().getDimension(R.dimen.banner_ad_latest_width);
                    String imageUrl = ParamStringUtils.createParamUrl(adUrl, bannerAdWidth, bannerAdHeight);
                    mCardImageAdContainer.setVisibility(View.VISIBLE);
                    // Picasso ties the request to this image view, so a later load into the same
                    // view replaces this one.
                    Picasso.with(AppContextProvider.getContext())
                            .load(imageUrl)
                            .into(mCardImageAdContainer);
                }
            }
        }
    }

    /**
     * Forces a new advert to be requested.
     */
    public void requestNewAdvert() { mAdvertRequested = false; loadAdvert(); }
}
