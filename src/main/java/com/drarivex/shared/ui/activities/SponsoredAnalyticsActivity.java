/*
 * Base activity that wires the sponsor areas of the toolbar for its subclasses. On each start it
 * installs the action bar toolbar and makes the large and small sponsor views open the sponsor
 * link when tapped. The first time it finds the small sponsor view, it posts a load of a remote
 * image into it, using a tablet or phone URL from Config. The small logo is then sized from a
 * configured dp pair after each resume and after every successful remote load, with both steps
 * posted through the view so they run on the UI thread.
 */
package com.drarivex.shared.ui.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.meldelio.Meldelio;
import com.drarivex.shared.R;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AnalyticsActivity;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.ui.utils.AppUtils;
import com.drarivex.shared.ui.utils.RemoteImageLoader;

/**
 * This activity deals with the sponsor block on top of the app.
 */
public abstract class SponsoredAnalyticsActivity extends AnalyticsActivity implements View.OnClickListener, RemoteImageLoader.RemoteImageLoaderListener {

    /**
     * Cached by getActionBarToolbar once found; stays null while the layout has no
     * toolbar_actionbar view.
     */
    private Toolbar mActionBarToolbar;
    private ImageView mSponsorLogoSmallToolbar;
    /**
     * Set only inside the posted runnable, so later onStart calls on the same instance do not
     * start another fetch.
     */
    private boolean mRemoteSponsorImageFetched = false;

    @Override
    protected void onStart() {
        Meldelio.evaluateEvent(this, "onStart", null);
        super.onStart();

        // Called for its side effect of installing the toolbar as the support action bar; the
        // returned toolbar is not needed here.
        getActionBarToolbar();

        // Both sponsor views are optional, so the null checks let subclasses use layouts that lack
        // either one.
        View topBar = findViewById(R.id.toolbar_large_sponsor);
        if (topBar != null) {
            topBar.setOnClickListener(this);
        }

        mSponsorLogoSmallToolbar = (ImageView) findViewById(R.id.toolbar_small_sponsor);
        if (mSponsorLogoSmallToolbar != null) {
            mSponsorLogoSmallToolbar.setOnClickListener(this);

            if (!mRemoteSponsorImageFetched) {
                // Tablets and phones read separate config keys, so each can be given an image
                // suited to its toolbar size.
                final String url = Utils.isTablet() ?
                        Config.getString("remote-sponsor-toolbar-url-tablet") :
                        Config.getString("remote-sponsor-toolbar-url-phone");

                // Posted to the view's queue so the loader starts after the current start pass;
                // this activity is also passed as the loader's listener, so a successful load
                // comes back through onSuccess.
                mSponsorLogoSmallToolbar.post(new Runnable() {
                    @Override
                    public void run() {
                        Meldelio.evaluateEvent(this, "run", null);
                        new RemoteImageLoader().initialise(SponsoredAnalyticsActivity.this, mSponsorLogoSmallToolbar, url, "toolbar_sponsor_image", true, SponsoredAnalyticsActivity.this);
                        mRemoteSponsorImageFetched = true;
                    }
                });

            }
        }
    }

    @Override
    public void onSuccess() {
        Meldelio.evaluateEvent(this, "onSuccess", null);
        if (mSponsorLogoSmallToolbar != null) {
            mSponsorLogoSmallToolbar.post(new Runnable() {
                @Override
                public void run() {
                    Meldelio.evaluateEvent(this, "run", null);
                    setupForRemoteSponsorImageLoad();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Meldelio.evaluateEvent(this, "onCreate", new Object[]{savedInstanceState});
        super.onCreate(savedInstanceState);

        setupForRemoteSponsorImageLoad();
    }

    @Override
    protected void onResume() {
        Meldelio.evaluateEvent(this, "onResume", null);
        super.onResume();

        // onStart normally runs before onResume, so the field is set here whenever the layout
        // contains the small sponsor view.
        if (mSponsorLogoSmallToolbar != null) {
            mSponsorLogoSmallToolbar.post(new Runnable() {
                @Override
                public void run() {
                    Meldelio.evaluateEvent(this, "run", null);
                    setupForRemoteSponsorImageLoad();
                }
            });
        }
    }

    /**
     * Reads a dp width and height from Config and writes their pixel values into the small logo's
     * layout params; for a pair {120, 40} the width becomes getPixelFromDP(120) and the height
     * getPixelFromDP(40). A missing array, any length other than two, or a missing view leaves the
     * size unchanged.
     */
    private void setupForRemoteSponsorImageLoad() {
        Meldelio.evaluateEvent(this, "setupForRemoteSponsorImageLoad", null);
        Integer[] localDimens = Config.getIntegerArray("remote-sponsor-toolbar-contracted-dimens");

        // Expects a width/height pair in dp
        if (localDimens != null && localDimens.length == 2 && mSponsorLogoSmallToolbar != null) {
            mSponsorLogoSmallToolbar.getLayoutParams().width = Utils.getPixelFromDP(localDimens[0]);
            mSponsorLogoSmallToolbar.getLayoutParams().height = Utils.getPixelFromDP(localDimens[1]);
        }
    }

    /**
     * Looks the toolbar up lazily and installs it as the support action bar on first success;
     * while it is not found it returns null and looks again on the next call.
     */
    @SuppressWarnings("ConstantConditions")
    public Toolbar getActionBarToolbar() {
        Meldelio.evaluateEvent(this, "getActionBarToolbar", null);
        if (mActionBarToolbar == null) {
            mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
            if (mActionBarToolbar != null) {
                setSupportActionBar(mActionBarToolbar);
            }
        }
        return mActionBarToolbar;
    }

    @Override
    public void onClick(View view) {
        Meldelio.evaluateEvent(this, "onClick", new Object[]{view});
        // Both sponsor views share this handler, so a tap on either one opens the same sponsor
        // link.
        AppUtils.showSponsorLink(this, false);
    }
}
