/*
 * Keeps one Typeface per asset name for the whole process. Each font is loaded from the assets
 * fonts/ folder on its first request, and the stored instance is returned after that.
 */
package com.drarivex.shared.ui.views;

import android.content.Context;
import android.graphics.Typeface;

import com.meldelio.Meldelio;

import java.util.HashMap;

class TypefaceCache {

    private static final HashMap<String, Typeface> sTypefaceMap = new HashMap<String, Typeface>();
    private static final String FONTS_SUBDIR = "fonts/";

    public static Typeface getTypeface(Context context, String asset) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.ui.views.TypefaceCache", "getTypeface",
                new Object[]{context, asset});
        Typeface tf = sTypefaceMap.get(asset);
        if (tf == null) {
            // If createFromAsset throws, put is never reached, so nothing is cached for that name
            // and the next call tries again.
            tf = Typeface.createFromAsset(context.getAssets(), FONTS_SUBDIR + asset);
            sTypefaceMap.put(asset, tf);
        }
        return tf;
    }
}
