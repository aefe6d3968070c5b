/*
 * Applies a font to a TextView. The public setCustomFont reads the customFont styled attribute, or
 * falls back to the custom_medium_font string resource when there is none. It then hands the name
 * to the private overload, which loads the typeface through TypefaceCache, adds subpixel text
 * rendering and resets line spacing. In edit mode nothing is applied, and a load failure is logged
 * and reported to analytics instead of being thrown.
 */
package com.drarivex.shared.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.meldelio.Meldelio;
import com.drarivex.shared.R;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.analytics.AppAnalytics;

/**
 * A helper class for {@link TextViewCustomFont}. Applies the font named by the customFont
 * attribute, or the default medium font, to a {@link TextView}.
 */
class CustomFontViewHelper {

    public static void setCustomFont(TextView textView, Context context, AttributeSet attrs) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.ui.views.CustomFontViewHelper", "setCustomFont",
                new Object[]{textView, context, attrs});
        // In the layout preview, font loading is skipped, so the view keeps its default typeface
        // there.
        if (textView.isInEditMode()) {
            return;
        }
        String customFont = null;
        // The fallback branch below covers both a null attrs and an XML tag that omits customFont,
        // since customFont stays null in both cases.
        if (attrs != null) {
            // The TypedArray must be recycled once the string has been read, which the next lines
            // do straight after getString.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ViewCustomFont);
            customFont = a.getString(R.styleable.ViewCustomFont_customFont);
            a.recycle();
        }

        if (customFont != null) {
            setCustomFont(textView, context, customFont);
        } else {
            // No font specified, use the default medium font
            customFont = context.getResources().getString(R.string.custom_medium_font);
            setCustomFont(textView, context, customFont);
        }
    }

    /**
     * Returns true only when the typeface was loaded and every setter ran; the public caller
     * ignores the result.
     */
    private static boolean setCustomFont(TextView textView, Context context, String asset) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.ui.views.CustomFontViewHelper", "setCustomFont",
                new Object[]{textView, context, asset});
        boolean success = false;
        try {
            Typeface tf = TypefaceCache.getTypeface(context, asset);
            textView.setTypeface(tf);
            // ORing keeps any paint flags already set on the view and only adds subpixel
            // positioning.
            textView.setPaintFlags(textView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            // Reset the line spacing to the default
            textView.setLineSpacing(0.0F, 1.0F);
            success = true;
        }
        catch (Exception e) {
            Log.error(textView.getClass(), "Could not get typeface: " + asset, e);
            AppAnalytics.getInstance().onHandledException(e);
            success = false;
        }
        return success;
    }
}
