/*
 * Adds a switcher between two show configurations, "ADULT" and "CHILD", on top of the main screen.
 * onCreate sets the toolbar logo from a stored choice, wires the toolbar button and opens the
 * switcher once, and the same showSwitcherFragment call then toggles the panel open or closed.
 * When the panel reports a selection, the matching switcher option from Config is written into the
 * user configuration, the panel is removed, and fragments are rebuilt by reselecting the current
 * tab. The removal path in removeSwitcher ends in showTooltipIfNeeded, which shows a hint at most
 * once.
 */
package com.drarivex.core.ui.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivex.R;
import com.drarivex.core.ui.switcher.SwitcherFragment;
import com.drarivex.core.ui.switcher.SwitcherOption;
import com.drarivex.shared.engine.config.Config;

public class MainActivityWithSwitcher extends MainActivity implements SwitcherFragment.OnSelectionListener {
    private ImageView mSwitcherShow = null;
    private ImageView mSwitcherButton = null;
    /**
     * Created lazily by reflection from the configured class name and then reused, so later
     * toggles add and remove the same instance.
     */
    private SwitcherFragment mFragmentSwitcher;
    private TextView mSwitcherTooltip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPreferences;
        Toolbar toolbar = getActionBarToolbar();

        if (toolbar != null) {
            mSwitcherShow = (ImageView) toolbar.findViewById(R.id.action_bar_show_logo);

            // The stored choice defaults to "ADULT", so with no saved value the adult logo is
            // shown.
            sharedPreferences = getSharedPreferences("SWITCHER_PREFS", MODE_PRIVATE);
            if(sharedPreferences.getString("CHOICE","ADULT").equals("ADULT")){
                mSwitcherShow.setImageResource(R.drawable.adult_show_logo);
            }else {
                mSwitcherShow.setImageResource(R.drawable.child_show_logo);
            }

            mSwitcherButton = (ImageView) toolbar.findViewById(R.id.action_bar_switcher);
            if (mSwitcherButton != null) {
                mSwitcherButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSwitcherFragment();
                    }
                });
            }
        }

        // Runs on every creation, so the panel slides in at start whenever the custom start screen
        // is enabled in Config.
        showSwitcherFragment();
    }

    private void showSwitcherFragment() {
        // When this flag is off, neither the toolbar button nor onCreate shows anything.
        if (Config.getBoolean("enable-custom-screen-on-start")) {
            String fragmentName = Config.getString("custom-screen-uri");

            if (mFragmentSwitcher == null) {
                try {
                    // The configured value must be a fully qualified class name of a
                    // SwitcherFragment subclass with a public no-argument constructor; failures
                    // are only printed.
                    Class<?> fragmentClass = Class.forName(fragmentName);
                    mFragmentSwitcher = (SwitcherFragment) fragmentClass.newInstance();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                }
            }

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // Acts as a toggle: checking both isAdded and the "SWITCHER" tag keeps a second copy
            // from being added before the first commit has run, and a second press closes the
            // panel instead.
            if (!mFragmentSwitcher.isAdded() && fm.findFragmentByTag("SWITCHER") == null) {
                ft.setCustomAnimations(com.drarivex.core.R.anim.slide_in_bottom,
                        com.drarivex.core.R.anim.slide_out_bottom);
                ft.add(R.id.content_frame_switcher, mFragmentSwitcher, "SWITCHER");
                ft.commit();
            } else {
                removeSwitcher();
            }
        }
    }

    @Override
    public void onSwitcherSelection(String selection) {
        SwitcherOption[] switcherOptions = Config.getConfigurationObjectArray("switcher-options", SwitcherOption.class);
        // Options are matched by position: "ADULT" uses the first array entry and "CHILD" the
        // second; any other string changes no config but still closes the panel and rebuilds.
        if (selection.equals("ADULT")) {
            if (mSwitcherShow != null) {
                mSwitcherShow.setImageResource(R.drawable.adult_show_logo);
            }
            changeConfig(switcherOptions[0]);
        } else if (selection.equals("CHILD")) {
            if (mSwitcherShow != null) {
                mSwitcherShow.setImageResource(R.drawable.child_show_logo);
            }
            changeConfig(switcherOptions[1]);
        }
        removeSwitcher();

        // Existing fragments were built with the old config values, so they are dropped and the
        // current tab is reselected to recreate them.
        destroyAllFragments();

        selectNavItem(mCurrentTab, 0);
    }

    private void removeSwitcher() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The getHost check avoids committing a removal for a fragment that is no longer attached
        // to a host.
        if (mFragmentSwitcher != null &&
                mFragmentSwitcher.isAdded() &&
                mFragmentSwitcher.getHost() != null){
            ft.setCustomAnimations(com.drarivex.core.R.anim.slide_in_bottom,
                    com.drarivex.core.R.anim.slide_out_bottom);
            ft.remove(mFragmentSwitcher);
            ft.commit();
        }

        showTooltipIfNeeded();
    }

    private void showTooltipIfNeeded(){
        SharedPreferences prefs = getSharedPreferences("PREFS", MODE_PRIVATE);
        // The flag is cleared before the view is looked up, so the hint appears at most once per
        // stored preferences, even if the view is missing.
        if (prefs.getBoolean("FIRST_RUN", true)){
            prefs.edit().putBoolean("FIRST_RUN", false).apply();

            mSwitcherTooltip = ( TextView ) findViewById(R.id.switcher_nav_tooltip);
            if ( mSwitcherTooltip != null){
                mSwitcherTooltip.setText(Config.getString("gp_config_switcher__tooltip"));
                mSwitcherTooltip.setVisibility(View.VISIBLE);
                mSwitcherTooltip.setAlpha(0.0f);
                // Timeline: fades in over 400 ms, then 4000 ms after posting fades out over 400 ms
                // and is set GONE so it no longer takes layout space.
                mSwitcherTooltip.animate().alpha(1.0f).setDuration(400L).start();

                mSwitcherTooltip.postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        if(mSwitcherTooltip!=null) {
                            mSwitcherTooltip.animate().alpha(0.0f).setDuration(400L).withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    if (mSwitcherTooltip != null) {
                                        mSwitcherTooltip.setVisibility(View.GONE);
                                    }
                                }
                            }).start();
                        }
                    }
                }, 4000L);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // if we have switcher Fragment on-screen, remove it instead of quitting the app
        if (mFragmentSwitcher != null &&
                mFragmentSwitcher.isAdded()) {
            removeSwitcher();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Both the stored config keys and the already visible contestants tab label are updated;
     * cacheUserConfiguration runs last, after all six entries are added.
     */
    private void changeConfig(SwitcherOption option) {
        Config.addUserConfigEntry("cms-slug", option.cmsSlug);
        Config.addUserConfigEntry("contestants__contestants", option.contestantTabName);
        Config.addUserConfigEntry("contestants__tab_bar_label", option.contestantTabName);
        if (mContestantsTabText != null) {
            mContestantsTabText.setText(Config.getString("contestants__tab_bar_label"));
        }
        Config.addUserConfigEntry("server-app-slug", option.playalongSlug);
        Config.addUserConfigEntry("sponsor-link", option.showappWebsite);
        Config.addUserConfigEntry("share-default-link", option.showappWebsite);

        Config.cacheUserConfiguration();
    }
}
