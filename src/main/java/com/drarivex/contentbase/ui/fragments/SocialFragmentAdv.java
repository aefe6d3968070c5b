/*
 * Social tab that holds either a Twitter or an Instagram child fragment in one content frame,
 * under a bar of two tab buttons. onViewCreated labels the buttons from config, wires their
 * clicks, and picks the first tab from two config flags. With only one flag on, it hides the bar;
 * with neither, it selects nothing. selectTabItem swaps the child fragment through the child
 * fragment manager, creating a new one only when the chosen tab is not already shown, and nulls
 * the other reference so that switching back recreates it. Creating the Instagram fragment also
 * sets up its banner ad, loaded either as an image or in a web view.
 */
package com.drarivex.contentbase.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.ui.utils.BannerAdRequestListener;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.ui.fragments.TabFragment;

import java.util.Random;

public class SocialFragmentAdv extends TabFragment {

    public enum SocialTabButton {
        TWITTER,
        INSTAGRAM,
    }


    /**
     * Written on each selection; nothing in this class reads it back.
     */
    private SocialTabButton mCurrentTab = SocialTabButton.TWITTER;

    /**
     * After any selection, at most one of these two is non-null, and that one is the fragment in
     * the content frame.
     */
    private TwitterKitFragment mTwitterKitFragment;
    private InstagramFragment mInstagramFragment;

    private RelativeLayout mTwitterTabButton;
    private RelativeLayout mInstagramTabButton;

    private TextView mTwitterTabText;
    private TextView mInstagramTabText;

    private View mTabBar;

    @Override
    protected int getLayoutId() {
        return R.layout.social_tab_adv;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an activity or its fragment manager, the options menu is never enabled and the
        // title is not cleared.
        if (getActivity() == null || getActivity().getSupportFragmentManager() == null) return;

        setHasOptionsMenu(true);

        if (getActivity() != null) {
            getActivity().setTitle("");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (view == null) return;

        mTabBar = view.findViewById(R.id.tab_bar_spacer);

        mTwitterTabText = (TextView) view.findViewById(R.id.tab_twitter_label);
        mTwitterTabText.setText(Config.getString("twitter__radio_button"));

        mInstagramTabText = (TextView) view.findViewById(R.id.tab_instagram_label);
        mInstagramTabText.setText(Config.getString("instagram__radio_button"));

        mTwitterTabButton = (RelativeLayout) view.findViewById(R.id.tab_twitter);
        if (mTwitterTabButton != null) {
            mTwitterTabButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    selectTabItem(SocialTabButton.TWITTER);
                }
            });
        }

        mInstagramTabButton = (RelativeLayout) view.findViewById(R.id.tab_instagram);
        if (mInstagramTabButton != null) {
            mInstagramTabButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    selectTabItem(SocialTabButton.INSTAGRAM);
                }
            });
        }

        final boolean enableTwitterInSocialTab = Config.getBoolean("enable-twitter-in-social-tab");
        final boolean enableInstagramInSocialTab = Config.getBoolean("enable-instagram-in-social-tab");

        // With both enabled, Twitter is shown first and the bar stays visible. With neither
        // enabled, no tab is selected and the content frame stays empty.
        if (enableTwitterInSocialTab && enableInstagramInSocialTab) {
            selectTabItem(SocialTabButton.TWITTER);
        } else if (enableTwitterInSocialTab) {
            selectTabItem(SocialTabButton.TWITTER);
            hideFilterTabs();
        } else if (enableInstagramInSocialTab) {
            selectTabItem(SocialTabButton.INSTAGRAM);
            hideFilterTabs();
        }
    }

    private void hideFilterTabs() {

        if (mTabBar != null) {
            mTabBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void selectTab(RelativeLayout button, TextView label, boolean isSelected) {

        if (button == null) return;

        // Unselected labels are dimmed to 70% opacity.
        label.setAlpha(isSelected ? 1.0f : 0.7f);

        View highlight = button.findViewById(R.id.tab_highlight);
        if (highlight != null) {
            // INVISIBLE rather than GONE keeps the highlight's space, so the tab layout does not
            // shift between states.
            highlight.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void deselectTabs() {

        selectTab(mTwitterTabButton, mTwitterTabText, false);
        selectTab(mInstagramTabButton, mInstagramTabText, false);
    }

    private void selectTabItem(SocialTabButton buttonPosition) {

        // No transaction is started once the activity is gone or finishing.
        if (getActivity() == null || getActivity().isFinishing()) return;

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();

        mCurrentTab = buttonPosition;

        switch (buttonPosition) {

            case TWITTER:
                // Reselecting the current tab only refreshes the highlight; the empty transaction
                // is still committed.
                if (mTwitterKitFragment == null) {
                    // Clearing the other reference makes a later switch build a new instance
                    // instead of reusing the replaced one.
                    mInstagramFragment = null;
                    mTwitterKitFragment = new TwitterKitFragment();
                    ft.replace(R.id.social_content_frame, mTwitterKitFragment);
                }

                deselectTabs();
                selectTab(mTwitterTabButton, mTwitterTabText, true);
                break;
            case INSTAGRAM:
                if (mInstagramFragment == null) {
                    mTwitterKitFragment = null;
                    mInstagramFragment = new InstagramFragment();
                    mInstagramFragment.setFeedUrl(Config.getString("instagram-feed"));
                    ft.replace(R.id.social_content_frame, mInstagramFragment);

                    // The ad URL is worked out once per new Instagram fragment and captured by the
                    // listener below; each new fragment gets a fresh random number.
                    Config.BannerAdUrls bannerAdUrls = Config.getConfigurationObject("banner-ad-urls", Config.BannerAdUrls.class);
                    final String ad_url;
                    if (bannerAdUrls != null && bannerAdUrls.bannerAdSocialView != null) {
                        Random rand = new Random();
                        // The config pattern is formatted with a random int, which may be
                        // negative. Without config entries, the URL is the empty string.
                        ad_url = String.format(bannerAdUrls.bannerAdSocialView.phone, rand.nextInt());
                    } else {
                        ad_url = "";
                    }

                    mInstagramFragment.setBannerAdRequestListener(new BannerAdRequestListener() {
                        @Override
                        public void bannerAdRequested(ImageView container) {
                            // Image path: the size comes from dimension resources, is added to the
                            // URL by createParamUrl, and Picasso loads the result into the given
                            // ImageView.
                            final int height = (int) getResources().getDimension(R.dimen.banner_ad_social_height);
                            final int width = (int) getResources().getDimension(R.dimen.banner_ad_social_width);
                            String param_url = ParamStringUtils.createParamUrl(ad_url, width, height);
                            Picasso.with(AppContextProvider.getContext()).load(param_url).into(container);
                        }

                        @Override
                        public void bannerAdWebViewRequested(WebView container) {
                            // Web path: the web view is prepared first, then loads the ad URL, or
                            // about:blank when there is no internet connection.
                            Utils.doPrepareWebBannerAd(getActivity(), container, true);

                            if (Utils.hasInternet()) {
                                container.loadUrl(ad_url);
                            } else {
                                container.loadUrl("about:blank");
                            }
                        }
                    });

                    boolean isBannerAdvertEnabled = false;
                    // The device type decides which config flag switches the banner on.
                    if(Utils.isTablet()){
                        isBannerAdvertEnabled =  Config.getBoolean("banner-ad-android-tablet-enabled");
                    } else {
                        isBannerAdvertEnabled =  Config.getBoolean("banner-ad-android-phone-enabled");
                    }
                    mInstagramFragment.setShouldShowAdvert(isBannerAdvertEnabled);

                    // A banner refresh is requested only when the advert is enabled.
                    if(isBannerAdvertEnabled){
                        mInstagramFragment.setRefreshBannerAd(true);
                    }
                }

                deselectTabs();
                selectTab(mInstagramTabButton, mInstagramTabText, true);
                break;
            default:
                break;
        }

        // Allowing state loss lets the swap go through even after state has been saved, at the
        // cost that it may not survive a restore.
        ft.commitAllowingStateLoss();
    }
}
