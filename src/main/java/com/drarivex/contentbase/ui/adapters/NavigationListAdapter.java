/*
 * Builds the navigation drawer menu from configuration, turning option keys into NavbarButtonEntry
 * records and one prebuilt NavDrawerListItem row per entry. createNavEntries fills mEntries,
 * appends visible additional options and optionally moves privacy to the end, then inflates every
 * row through getNavView and re-applies the highlight. The list widget reads counts from mEntries
 * and rows from mViews, which createNavEntries keeps the same length. setSelectedIndex and
 * getSelectedIndex share mSelectedIndex to move the highlight between those stored rows.
 */
package com.drarivex.contentbase.ui.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.meldelio.Meldelio;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.engine.SpotifyController;
import com.drarivex.contentbase.ui.widgets.NavDrawerListItem;
import com.drarivex.shared.engine.OAuthController;
import com.drarivex.shared.engine.config.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * This simple adapter is used for the navigation drawer menu.
 */
public class NavigationListAdapter extends BaseAdapter {
    private final Context mContext;
    /**
     * These are prebuilt rows, index-aligned with mEntries and rebuilt only by createNavEntries.
     */
    private final List<NavDrawerListItem> mViews = new ArrayList<>();
    private final List<NavbarButtonEntry> mEntries = new ArrayList<>();

    /**
     * MIN_VALUE marks "nothing selected"; every check tests for >= 0, so any negative value means
     * no highlighted row.
     */
    private int mSelectedIndex = Integer.MIN_VALUE;

    public NavigationListAdapter(Context context) {
        mContext = context;
    }

    /**
     * This is one menu row: the label shown, the action type, and for ADDITIONAL entries the
     * target url.
     */
    public static class NavbarButtonEntry {
        public String title;
        public NavbarButtonType type;
        public String url; //only used with NavbarButtonType.ADDITIONAL
    }

    public enum NavbarButtonType {
        TERMS,
        LICENSE,
        FAQ,
        LOGIN_FACEBOOK,
        LOGOUT_FACEBOOK,
        LOGIN_TWITTER,
        LOGOUT_TWITTER,
        VOTING_HELP,
        PRIVACY,
        SPONSORED_GAME,
        LIVE_POLLING,
        PROFILE,
        LOGIN_SPOTIFY,
        LOGOUT_SPOTIFY,
        ADDITIONAL
    }

    /**
     * This call must run before the drawer is shown, since getCount and getView return nothing
     * useful until it fills both lists; calling it again rebuilds everything, for example after a
     * login state change.
     */
    public void createNavEntries() {
        Meldelio.evaluateEvent(this, "createNavEntries", null);
        // When this flag is true, a PRIVACY option is held back in privacyEntry instead of being
        // added in place.
        final boolean privacyPolicyAtEnd = mContext.getResources().getBoolean(R.bool.privacy_policy_at_end);
        NavbarButtonEntry privacyEntry = null;

        mEntries.clear();

        final String[] navMenuOptions = Config.getStringArray("nav-menu-options");

        // Option keys are matched case-insensitively, and any key matching no branch is silently
        // skipped; list order follows the configured array.
        for (final String option : navMenuOptions) {
            final NavbarButtonEntry entry = new NavbarButtonEntry();

            if (option.equalsIgnoreCase("TERMS")) {
                entry.title = Config.getString("menu__terms_and_conditions");
                entry.type = NavbarButtonType.TERMS;
                mEntries.add(entry);
            } else if (option.equalsIgnoreCase("LICENSE")) {
                entry.title = Config.getString("menu__licences");
                entry.type = NavbarButtonType.LICENSE;
                mEntries.add(entry);
            } else if (option.equalsIgnoreCase("FAQ")) {
                entry.title = Config.getString("menu__faqs");
                entry.type = NavbarButtonType.FAQ;
                mEntries.add(entry);
            } else if (option.equalsIgnoreCase("FACEBOOK")) {
                // The label and type are chosen from the current connection state when the menu is
                // built, so a login or logout only shows after createNavEntries runs again.
                if (!OAuthController.getInstance().isFBConnected()) {
                    entry.title = Config.getString("menu__facebook_login");
                    entry.type = NavbarButtonType.LOGIN_FACEBOOK;
                } else {
                    entry.title = Config.getString("menu__facebook_logout");
                    entry.type = NavbarButtonType.LOGOUT_FACEBOOK;
                }
                mEntries.add(entry);
            } else if (option.equalsIgnoreCase("TWITTER")) {
                if (!OAuthController.getInstance().isTwitterConnected()) {
                    entry.title = Config.getString("menu__twitter_login");
                    entry.type = NavbarButtonType.LOGIN_TWITTER;
                } else {
                    entry.title = Config.getString("menu__twitter_logout");
                    entry.type = NavbarButtonType.LOGOUT_TWITTER;
                }
                mEntries.add(entry);
            } else if (option.equalsIgnoreCase("VOTEHELP")) {
                // Voting help appears only when both in-app voting and the voting tab are enabled;
                // otherwise the entry is dropped.
                if (Config.getBoolean("enable-inapp-voting") == true &&
                        Config.getBoolean("enable-voting-tab") == true) {
                    entry.title = Config.getString("menu__voting_help");
                    entry.type = NavbarButtonType.VOTING_HELP;
                    mEntries.add(entry);
                }
            } else if (option.equalsIgnoreCase("LIVEPOLLING")) {
                entry.title = Config.getString("menu__live_polling_link");
                entry.type = NavbarButtonType.LIVE_POLLING;
                mEntries.add(entry);
            } else if (option.equalsIgnoreCase("PRIVACY")) {
                if (!privacyPolicyAtEnd) {
                    entry.title = Config.getString("menu__privacy_policy");
                    entry.type = NavbarButtonType.PRIVACY;
                    mEntries.add(entry);
                } else {
                    // This keeps only the last PRIVACY option seen if the key repeats, while the
                    // in-place branch above adds one entry per occurrence.
                    privacyEntry = new NavbarButtonEntry();
                    privacyEntry.title = Config.getString("menu__privacy_policy");
                    privacyEntry.type = NavbarButtonType.PRIVACY;
                }
            } else if (option.equalsIgnoreCase("SPONSOREDGAME")) {
                entry.title = Config.getString("menu__sponsored_game_link");
                entry.type = NavbarButtonType.SPONSORED_GAME;
                mEntries.add(entry);
            } else if (option.equalsIgnoreCase("PROFILE")) {
                entry.title = Config.getString("menu__edit_profile");
                entry.type = NavbarButtonType.PROFILE;

                // The profile menu item is not added here
            } else if (option.equalsIgnoreCase("SPOTIFY")) {
                if (!SpotifyController.getInstance().isLoggedIn()) {
                    entry.title = Config.getString("menu__spotify_login");
                    entry.type = NavbarButtonType.LOGIN_SPOTIFY;
                } else {
                    entry.title = Config.getString("menu__spotify_logout");
                    entry.type = NavbarButtonType.LOGOUT_SPOTIFY;
                }
                mEntries.add(entry);
            }
        }

        //now to add any additional buttons
        final Config.AdditionalMenuOption[] additionalMenuOptions =
                Config.getConfigurationObjectArray("nav-menu-additional-options", Config.AdditionalMenuOption.class);

        // The config lookup may give null, and each option is skipped if it is null, lacks id,
        // title or url, or is not visible.
        if (additionalMenuOptions != null && additionalMenuOptions.length > 0) {
            for (final Config.AdditionalMenuOption additionalOption : additionalMenuOptions) {
                if (additionalOption == null ||
                    additionalOption.id == null ||
                    additionalOption.title == null ||
                    additionalOption.url == null ||
                    !additionalOption.visible) continue;

                final NavbarButtonEntry entry = new NavbarButtonEntry();
                entry.title = additionalOption.title;
                entry.type = NavbarButtonType.ADDITIONAL;
                entry.url = additionalOption.url;

                mEntries.add(entry);
            }
        }

        //add the privacy at end
        if (privacyPolicyAtEnd && privacyEntry != null) {
            mEntries.add(privacyEntry);
        }

        //lastly, build the rows to display the navbar
        mViews.clear();

        // One row is built per entry with a null convertView, so getNavView always inflates a
        // fresh layout.
        for (int i=0; i<mEntries.size(); i++) {
            NavDrawerListItem view = getNavView(null, i);
            mViews.add(view);
        }

        // Example: with index 5 selected and a rebuild yielding 4 rows, the selection resets to
        // none; with index 2 it stays, and the new row 2 is highlighted.
        if (mSelectedIndex >= mViews.size()) {
            mSelectedIndex = Integer.MIN_VALUE;
        } else if (mSelectedIndex >= 0) {
            mViews.get(mSelectedIndex).setItemSelected(true);
        }

        notifyDataSetChanged();
    }

    /**
     * The layout is picked from the entry type, then the label, a cleared highlight and the
     * position are set; convertView is always replaced and never reused.
     */
    private NavDrawerListItem getNavView(NavDrawerListItem convertView, int pos) {
        Meldelio.evaluateEvent(this, "getNavView", new Object[]{convertView, Integer.valueOf(pos)});
        final NavbarButtonEntry entry = mEntries.get(pos);

        // With the compact style on, account, profile and FAQ entries keep the full layout and all
        // others use the secondary layout; with it off, every entry uses the full layout.
        if (mContext != null && mContext.getResources().getBoolean(R.bool.xfdr_nav_menu_item_style)) {
            if (mContext.getResources().getBoolean(R.bool.xfdr_nav_menu_item_style)) {
                //login/logout, profile and FAQ items use the normal (full) layout
                if (entry.type != NavbarButtonType.LOGIN_FACEBOOK &&
                        entry.type != NavbarButtonType.LOGOUT_FACEBOOK &&
                        entry.type != NavbarButtonType.LOGIN_TWITTER &&
                        entry.type != NavbarButtonType.LOGOUT_TWITTER &&
                        entry.type != NavbarButtonType.PROFILE &&
                        entry.type != NavbarButtonType.LOGIN_SPOTIFY &&
                        entry.type != NavbarButtonType.LOGOUT_SPOTIFY &&
                        entry.type != NavbarButtonType.FAQ) {
                    // The privacy row gets an icon only when "nav-menu-privacy-icon" names
                    // something; that name is looked up as a drawable in the image view's package.
                    if (entry.type == NavbarButtonType.PRIVACY &&
                            !TextUtils.isEmpty(Config.getString("nav-menu-privacy-icon"))) {
                        //build the view with the icon on the privacy cell
                        convertView = (NavDrawerListItem)View.inflate(mContext, R.layout.navdrawer_listitem_secondary, null);
                        // The icon is skipped when the secondary layout has no cookie_icon view.
                        final ImageView image = (ImageView) convertView.findViewById(R.id.cookie_icon);
                        if (image != null) {
                            final Context imgContext = image.getContext();
                            final int iconResource = imgContext.getResources().getIdentifier(
                                    Config.getString("nav-menu-privacy-icon"),
                                    "drawable", imgContext.getPackageName());

                            image.setImageResource(iconResource);
                            image.setVisibility(View.VISIBLE);
                        }
                    } else {
                        //use the secondary layout, skip the icon
                        convertView = (NavDrawerListItem) View.inflate(mContext, R.layout.navdrawer_listitem_secondary, null);
                    }
                }
                else
                    convertView = (NavDrawerListItem) View.inflate(mContext, R.layout.navdrawer_listitem, null);
            }
        }
        else {
            convertView = (NavDrawerListItem)View.inflate(mContext, R.layout.navdrawer_listitem, null);
        }

        String title = entry.title;

        // Every row starts unselected here, and createNavEntries re-applies the highlight
        // afterwards.
        convertView.setLabel(title);
        convertView.setItemSelected(false);
        convertView.setPosition(pos);

        return convertView;
    }

    /**
     * Lets the adapter know what the currently selected section is, so it can update
     * the selection. The adapter will indicate the selected position by highlighting
     * the nav entry. A negative index only clears the highlight of the current entry.
     *
     * @param index The index of the section that was selected
     * @return true if index was updated, false if index is out of range
     */
    public boolean setSelectedIndex(int index) {
        Meldelio.evaluateEvent(this, "setSelectedIndex", new Object[]{Integer.valueOf(index)});
        boolean indexSelected = true;

        // An index at or beyond the row count is rejected and changes nothing; for example, 3 with
        // three rows returns false.
        if (mViews.size() <= index) {
            indexSelected = false;
        }
        else {
            // The old highlight is cleared before the new one is set, so at most one row appears
            // selected.
            if (mSelectedIndex >= 0) {
                mViews.get(mSelectedIndex).setItemSelected(false);
            }
            // A negative index clears the highlight but leaves mSelectedIndex at its old value, so
            // getSelectedIndex still reports the previous row.
            if (index >= 0) {
                mSelectedIndex = index;
                mViews.get(mSelectedIndex).setItemSelected(true);
            }
        }

        return indexSelected;
    }

    public int getSelectedIndex() {
        Meldelio.evaluateEvent(this, "getSelectedIndex", null);
        return mSelectedIndex;
    }

    @Override
    public int getCount() {
        Meldelio.evaluateEvent(this, "getCount", null);
        // The count comes from mEntries, while getView reads mViews; both match only after
        // createNavEntries.
        return mEntries.size();
    }

    @Override
    public Object getItem(int position) {
        Meldelio.evaluateEvent(this, "getItem", new Object[]{Integer.valueOf(position)});
        return mEntries.get(position);
    }

    @Override
    public long getItemId(int position) {
        Meldelio.evaluateEvent(this, "getItemId", new Object[]{Integer.valueOf(position)});
        // The id is just the position, so ids change whenever a rebuild reorders entries.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // This returns the stored prebuilt row rather than convertView, so the same view objects
        // carry the highlight set by setSelectedIndex.
        final View view = mViews.get(position);
        // The row goes to Meldelio with its position before processView, and null with -1 after
        // it, as in the other adapter.
        Meldelio.getViewReturnValue(view, position);
        Meldelio.processView(this, "getView");
        Meldelio.getViewReturnValue(null, -1);
        return view;
    }
}
