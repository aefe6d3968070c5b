/*
 * Holds one switcher option's tab name, website and two slugs, read by Moshi from hyphenated JSON
 * keys.
 */
package com.drarivex.core.ui.switcher;

import com.squareup.moshi.Json;

public class SwitcherOption {
    @Json(name = "contestant-tab-name")
    public String contestantTabName;

    @Json(name = "showapp-website")
    public String showappWebsite;

    @Json(name = "cms-slug")
    public String cmsSlug;

    @Json(name = "playalong-slug")
    public String playalongSlug;

}
