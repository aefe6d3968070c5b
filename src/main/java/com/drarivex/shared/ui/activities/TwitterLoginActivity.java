package com.drarivex.shared.ui.activities;

import android.os.Bundle;

import com.meldelio.Meldelio;
import com.drarivex.shared.R;

/**
 * Hosts the TwitterLoginFragment of its layout, which shows the Twitter sign-in page named by the
 * "extra_url" extra and finishes this activity with the OAuth verifier as its result.
 */
public class TwitterLoginActivity extends SponsoredAnalyticsActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Meldelio.evaluateEvent(this, "onCreate", new Object[]{savedInstanceState});
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_twitter_login);
    }
}
