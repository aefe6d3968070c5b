/*
 * Hosts a GameFragment from the activity_game layout and is started through the launch overloads,
 * which put a URL and an optional state override into the intent. onCreate fixes the orientation,
 * turns on Up navigation and passes those intent values to the fragment when either is present.
 * The Up button and closeActivity finish with RESULT_CANCELED, and results for the Facebook
 * request code reach a tagged helper fragment before normal dispatch.
 */
package com.drarivex.game.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.meldelio.Meldelio;
import com.drarivex.game.R;
import com.drarivex.game.ui.fragments.GameFragment;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AnalyticsActivity;
import com.drarivex.shared.engine.social.facebook.FacebookHelper;

public class GameActivity extends AnalyticsActivity {
    /**
     * Intent extra keys written by launch and read back in onCreate.
     */
    public static final String EXTRA_URL = "URL";
    public static final String EXTRA_OVERRIDE = "OVERRIDE";

    private GameFragment mFragment;

    private String mUrl, mStateOverride;

    /**
     * The shorter overloads pass null for whatever they omit and end in the four-argument version.
     */
    public static void launch(Context context, String url) {
        Meldelio.evaluateEvent(null, "com.drarivex.game.ui.activities.GameActivity", "launch",
                new Object[]{context, url});
        launch(context, url, null, null);
    }

    public static void launch(Context context, String url, String state_override) {
        Meldelio.evaluateEvent(null, "com.drarivex.game.ui.activities.GameActivity", "launch",
                new Object[]{context, url, state_override});
        launch(context, url, state_override, null);
    }

    /**
     * extra is merged after the two named extras, so any "URL" or "OVERRIDE" key inside it
     * replaces the value set just above.
     */
    public static void launch(Context context, String url, String state_override, Bundle extra) {
        Meldelio.evaluateEvent(null, "com.drarivex.game.ui.activities.GameActivity", "launch",
                new Object[]{context, url, state_override, extra});
        Intent intent = new Intent(context, GameActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_OVERRIDE, state_override);
        if (extra != null)
            intent.putExtras(extra);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Meldelio.evaluateEvent(this, "onCreate", new Object[]{savedInstanceState});
        super.onCreate(savedInstanceState);

        // Tablets get sensor-driven landscape, everything else sensor-driven portrait.
        if (Utils.isTablet()) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        setContentView(R.layout.activity_game);

        FragmentManager fm = getSupportFragmentManager();
        // The fragment is declared in activity_game, so this lookup only works after
        // setContentView.
        mFragment = (GameFragment) fm.findFragmentById(R.id.gameFragment);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (getIntent() != null) {
            mUrl = getIntent().getStringExtra(EXTRA_URL);
            mStateOverride = getIntent().getStringExtra(EXTRA_OVERRIDE);

            // Either value may still be null here; both are passed on unchanged when at least one
            // is set.
            if (mUrl != null || mStateOverride != null) {
                mFragment.setUrlOverride(mUrl, mStateOverride);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Meldelio.evaluateEvent(this, "onOptionsItemSelected", new Object[]{item});
        // Up closes the activity, and the item is still passed to super, whose return value is
        // used.
        if(item.getItemId() == android.R.id.home) {
            closeActivity();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Meldelio.evaluateEvent(this, "onActivityResult", new Object[]{requestCode, resultCode, data});
        // Results for request code FACEBOOK_REQUEST_CODE go to the FACEBOOK_FRAG fragment before
        // super runs. If no such fragment is attached, that step is skipped.
        if (requestCode == FacebookHelper.FACEBOOK_REQUEST_CODE) {
            //make sure the fragment onActivityResult gets triggered to let the facebook sdk handle it
            FacebookHelper facebookHelper = (FacebookHelper) getSupportFragmentManager().findFragmentByTag("FACEBOOK_FRAG");
            if (facebookHelper != null) {
                facebookHelper.onActivityResult(requestCode, resultCode, data);
            }
        }
        // super runs for every request code, including the forwarded Facebook one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void closeActivity() {
        Meldelio.evaluateEvent(this, "closeActivity", null);
        // An empty intent accompanies RESULT_CANCELED, so callers receive no extras.
        Intent returnIntent = new Intent();
        setResult(Activity.RESULT_CANCELED, returnIntent);
        finish();
    }
}
