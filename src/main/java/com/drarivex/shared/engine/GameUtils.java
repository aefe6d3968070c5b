/*
 * Static helpers for a game: typed save and get wrappers over one lazily opened private
 * SharedPreferences store, and user profile values (score, rank, rank movement, names, ids, avatar
 * URLs) kept as keys in that store. The class also holds dp and px conversion, screen size, bitmap
 * masking and nine-patch rendering, face-based eye overlays, view fades, and number formatting
 * with ordinal suffixes. State shared across calls is the cached preferences object and one
 * DecimalFormat. setUserScore raises a one-shot flag in the store, and getAnimatedScoreIfNew reads
 * and clears it. Each method first passes its class name, method name and arguments to
 * Meldelio.evaluateEvent.
 */
package com.drarivex.shared.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.media.FaceDetector;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.meldelio.Meldelio;
import com.drarivex.shared.R;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.config.Config;

import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Date;

public class GameUtils {
    private static final String TAG = "GameUtils";
    private static SharedPreferences mSettings = null;
    public static final String SP_NEXT_SHOW = "next_show";

    /**
     * Shared by both ordinal formatters. It groups digits in threes with the default locale's
     * separator and shows no decimals, so 1234567 gives "1,234,567" in an English locale.
     */
    private static final DecimalFormat mFormatter = new DecimalFormat("###,###,###,###");

    /**
     * Opens the preferences file on first use and caches it in mSettings, so every later call
     * reuses the same instance. The file name comes from the prefs_file string resource, and the
     * file is opened with MODE_PRIVATE. AppContextProvider must already hold a context when the
     * first preference call is made.
     */
    private static SharedPreferences getSharedPref() {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.GameUtils", "getSharedPref", null);
        if (mSettings==null) {
            String prefs_name = AppContextProvider.getContext().getResources().getString(R.string.prefs_file);
            mSettings = AppContextProvider.getContext().getSharedPreferences(prefs_name, Context.MODE_PRIVATE);
        }
        return mSettings;
    }

    /**
     * Each save method logs and skips a null key instead of writing. apply() updates the in-memory
     * map at once and writes to disk in the background, so a get right after a save already sees
     * the new value.
     */
    public static void saveBooleanPref(String prefname, boolean prefvalue) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.GameUtils", "saveBooleanPref", new Object[]{prefname, prefvalue});
        if (prefname==null) {
            Log.e(TAG, "Can't saveBooleanPref of name null");
        }
        else {
            SharedPreferences.Editor editor = getSharedPref().edit();
            editor.putBoolean(prefname, prefvalue);
            editor.apply();
        }
    }
    /**
     * Each getter returns the default when the key is absent. SharedPreferences throws
     * ClassCastException when the stored value has a different type, so every key must always be
     * saved and read through the same typed pair.
     */
    public static boolean getBooleanPref(String prefname, boolean defaultvalue) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.GameUtils", "getBooleanPref", new Object[]{prefname, defaultvalue});
        return getSharedPref().getBoolean(prefname, defaultvalue);
    }

    public static void saveLongPref(String prefname, long prefvalue) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.GameUtils", "saveLongPref", new Object[]{prefname, prefvalue});
        if (prefname==null) {
            Log.e(TAG, "Can't saveLongPref of name null");
        }
        else {
            SharedPreferences.Editor editor = getSharedPref().edit();
            editor.putLong(prefname, prefvalue);
            editor.apply();
        }
    }
    public static long getLongPref(String prefname, long defaultvalue) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.GameUtils", "getLongPref", new Object[]{prefname, defaultvalue});
        return getSharedPref().getLong(prefname, defaultvalue);
    }

    public static void saveIntPref(String prefname, int prefvalue) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.GameUtils", "saveIntPref", new Object[]{prefname, prefvalue});
        if (prefname==null) {
            Log.e(TAG, "Can't saveIntPref of name null");
        }
        else {
            SharedPreferences.Editor editor = getSharedPref().edit();
            editor.putInt(prefname, prefvalue);
            editor.apply();
        }
    }
    public static int getIntPref(String prefname, int defaultvalue) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.GameUtils", "getIntPref", new Object[]{prefname, defaultvalue});
        return getSharedPref().getInt(prefname, defaultvalue);
    }

    public static void saveFloatPref(String prefname, float prefvalue) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.GameUtils", "saveFloatPref", new Object[]{prefname, prefvalue});
        if (prefname==null) {
            Log.e(TAG, "Can't saveFloatPref of name null");
        }
        else {
            SharedPreferences.Editor editor = getSharedPref().edit();
            editor.putFloat(prefname, prefvalue);
            editor.apply();
        }
    }
    public static float getFloatPref(String prefname, float defaultvalue) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.GameUtils", "getFloatPref", new Object[]{prefname, defaultvalue});
        return getSharedPref().getFloat(prefname, defaultvalue);
    }

    public static void saveStringPref(String prefname, String prefvalue) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.GameUtils", "saveStringPref", new Object[]{prefname, prefvalue});
        if (prefname==null) {
            Log.e(TAG, "Can't saveStringPref of name null");
        }
        else {
            SharedPreferences.Editor editor = getSharedPref().edit();
            editor.putString(prefname, prefvalue);
            editor.apply();
        }
    }
    public static String getStringPref(String prefname, String defaultvalue) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.GameUtils", "getStringPref", new Object[]{prefname, defaultvalue});
        return getSharedPref().getString(prefname, defaultvalue);
    }


    /**
     * Scales dp by the display density and truncates toward zero. At density 2.0, 15 dp gives 30
     * px, and at density 1.5, 15 dp gives 22.5, which becomes 22.
     */
    public static int DpToPx( int d ){
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.GameUtils", "DpToPx", new Object[]{d});
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, d, 
                AppContextProvider.getContext().getResources().getDisplayMetrics());
    }

    /**
     * Divides by densityDpi over 160, the dpi of one dp, and truncates the result. At 480 dpi, 300
     * px gives 300 / 3 = 100 dp, and 301 px also gives 100.
     */
    public static int PxToDp( int px ){
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.GameUtils", "PxToDp", new Object[]{px});
        Resources resources = AppContextProvider.getContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return (int)dp;
    }

    /**
     * Returns a new ARGB bitmap the size of the mask, holding source pixels only where the mask is
     * opaque. When scale is false, the source is cropped from x = offset_source and y = 0. The
     * source must then reach at least offset_source plus the mask width across and the mask height
     * down, or createBitmap throws.
     */
    public static Bitmap maskBitmapImage(Bitmap source, Bitmap mask, boolean scale, int offset_source, int offset_mask) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.GameUtils", "maskBitmapImage", new Object[]{source, mask, scale, offset_source, offset_mask});
        Bitmap result = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
        Bitmap bm;
        if (scale) {
            bm = Bitmap.createScaledBitmap(source, mask.getWidth(), mask.getHeight(), true);
        }
        else {
            bm = Bitmap.createBitmap(source, offset_source, 0, mask.getWidth(), mask.getHeight());
        }
        Canvas mCanvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // The source has to be drawn before the mask. DST_IN keeps what is already on the canvas
        // and multiplies its alpha by the mask's alpha, so a fully transparent mask pixel clears
        // the source and an opaque one keeps it. offset_mask shifts the source to the right within
        // the result.
        mCanvas.drawBitmap(bm, offset_mask, 0, null);
        mCanvas.drawBitmap(mask, 0, 0, paint);
        paint.setXfermode(null);
        return result;
    }

    public static boolean checkUrlContainsHost(String url) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.GameUtils", "checkUrlContainsHost", new Object[]{url});
        try {
            URL checkUrl = new URL(url);
            if (!checkUrl.getHost().isEmpty()) {
                return true;
            }
        } catch (MalformedURLException e) {
            AppAnalytics.getInstance().onHandledException(e);
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Takes a fraction, so 0.125 becomes 12.5, rounded half up to "13". The BigDecimal holds the
     * double's exact binary value, so the rounding works on that value and not on its decimal
     * text.
     */
    public static String percentAsString(double pct) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.GameUtils", "percentAsString", new Object[]{pct});
        BigDecimal bd = new BigDecimal(100.0 * pct).setScale(0, BigDecimal.ROUND_HALF_UP);
        return bd.toBigInteger().toString();
    }

 /**
  * Same rounding as percentAsString, returned as an int. 0.994 gives 99.4, which rounds to 99.
  */
 public static int percentAsInt(double pct) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.GameUtils", "percentAsInt", new Object[]{pct});
        BigDecimal bd = new BigDecimal(100.0 * pct).setScale(0, BigDecimal.ROUND_HALF_UP);
        return bd.toBigInteger().intValue();
    }

    /**
     * Asks the window manager for the default display and returns the size that Display.getSize
     * reports, in pixels.
     */
    public static Point getScreenDimensions() {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.GameUtils", "getScreenDimensions", null);
        WindowManager wm = (WindowManager)AppContextProvider.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point screensize = new Point();
        display.getSize(screensize);
        return screensize;
    }

    /**
     * Takes a fraction of the screen height and truncates it. On a display 1920 px high, 0.25
     * gives 480 px.
     */
    public static int pctToPxFromTop(double pct) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.GameUtils", "pctToPxFromTop", new Object[]{pct});
        Point screensize = GameUtils.getScreenDimensions();
        return (int)((double)screensize.y*pct);
    }

    public static void fadeViewIn(View view, int milliseconds) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.GameUtils", "fadeViewIn", new Object[]{view, milliseconds});
        fadeViewFromTo(view, milliseconds, 0.0f, 1.0f);
    }
    public static void fadeViewOut(View view, int milliseconds) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.GameUtils", "fadeViewOut", new Object[]{view, milliseconds});
        fadeViewFromTo(view, milliseconds, 1.0f, 0.0f);
    }

    /**
     * An AlphaAnimation only changes how the view is drawn, not its alpha property. The listener
     * therefore fixes the final state when the fade ends: a target of zero hides the view with
     * GONE, and any other target is written to the view's alpha. The visibility is left unchanged
     * for a non-zero target.
     */
    public static void fadeViewFromTo(final View view, int milliseconds, float from_alpha, final float to_alpha) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.GameUtils", "fadeViewFromTo", new Object[]{view, milliseconds, from_alpha, to_alpha});
        AlphaAnimation alpha_fromto = new AlphaAnimation(from_alpha, to_alpha);
        alpha_fromto.setDuration(milliseconds);
        alpha_fromto.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                Meldelio.evaluateEvent(this, "onAnimationEnd", new Object[]{animation});
                if (to_alpha==0.0f) view.setVisibility(View.GONE);
                else view.setAlpha(to_alpha);
            }
            public void onAnimationRepeat(Animation animation) {
                Meldelio.evaluateEvent(this, "onAnimationRepeat", new Object[]{animation});
            }
            public void onAnimationStart(Animation animation) {
                Meldelio.evaluateEvent(this, "onAnimationStart", new Object[]{animation});
            }
        });

        view.startAnimation(alpha_fromto);
    }

    /**
     * Unlike fadeViewOut, this ends with INVISIBLE, so the view keeps its place in the layout
     * rather than collapsing as GONE does.
     */
    public static void fadeViewInvisible(final View view, int milliseconds) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.GameUtils", "fadeViewInvisible", new Object[]{view, milliseconds});
        AlphaAnimation alpha_out = new AlphaAnimation(1.0f, 0.0f);
        alpha_out.setDuration(milliseconds);
        alpha_out.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd  (Animation animation) {
                Meldelio.evaluateEvent(this, "onAnimationEnd", new Object[]{animation});
                view.setVisibility(View.INVISIBLE);
            }
            public void onAnimationRepeat(Animation animation) {
                Meldelio.evaluateEvent(this, "onAnimationRepeat", new Object[]{animation});
            }
            public void onAnimationStart (Animation animation) {
                Meldelio.evaluateEvent(this, "onAnimationStart", new Object[]{animation});
            }
        });

        view.startAnimation(alpha_out);
    }

    private static int getUserScore() {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.GameUtils", "getUserScore", null);
        return getIntPref("user_score", 0);
    }
    /**
     * The flag is raised only when the new score differs from the stored one. The comparison has
     * to run before the save, because once the new score is written the two values always match.
     */
    public static void setUserScore(int score) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.GameUtils", "setUserScore", new Object[]{score});
        if (score!=getIntPref("user_score", 0)) {
            saveBooleanPref("animate_next_get", true);
        }
        saveIntPref("user_score", score);
    }

    /**
     * Reads the flag and clears it in the same step, so after a score change only the first caller
     * gets true and later calls get false until the score changes again.
     */
    private static boolean animateScore() {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.GameUtils", "animateScore", null);
        boolean animate = getBooleanPref("animate_next_get", false);
        if (animate) {
            saveBooleanPref("animate_next_get", false);
        }
        return animate;
    }

    /**
     * Does nothing when the TextView is null, and in that case the flag is not consumed either.
     * The bounce animation is attached only when the score changed since the last display. The
     * score is then written as grouped digits without a suffix.
     */
    public static void getAnimatedScoreIfNew(TextView tv) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.GameUtils", "getAnimatedScoreIfNew", new Object[]{tv});
        if (tv!=null) {
            if (animateScore()) {
                Animation zoomAnimation = AnimationUtils.loadAnimation(AppContextProvider.getContext(), R.anim.zoom_in_with_bounce);
                tv.setAnimation(zoomAnimation);
            }
            tv.setText(GameUtils.createFormattedOrdinalNumber(getUserScore()));
        }
    }

    public static int getUserRank() {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.GameUtils", "getUserRank", null);
        // 999999 serves as the rank when none has been saved yet.
        return getIntPref("user_rank", 999999);
    }

    public static void setUserRank(int rank) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.GameUtils", "setUserRank", new Object[]{rank});
        saveIntPref("user_rank", rank);
    }

    // Movement is the difference between the rank saved at the last update
    // and the current rank. If the last update was 60 seconds ago or less
    // it won't recalculate.
    public static void updateUserMovement() {
        // Movement is positive when the rank number went down. For example, an old rank of 50 and
        // a current rank of 42, read more than 60 seconds after the last save, store a movement of
        // 8 and make 42 the new baseline.
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.GameUtils", "updateUserMovement", null);
        int old_rank = getIntPref("old_rank", 0);
        // Here the rank defaults to 0, not the 999999 that getUserRank returns, so a missing rank
        // becomes a baseline of 0.
        int rank     = getIntPref("user_rank", 0);
        Date now = new Date();
        // The timestamp is stored in whole seconds, which is the unit of the 60-second check
        // below.
        long date_now = now.getTime() / 1000L;
        long date_since = getLongPref("date_rank_saved", 0);
        // A zero timestamp means no baseline exists yet. The first call records the current rank
        // and time and reports no movement.
        if (date_since>0) {
            if ((date_now - date_since)>60) {
                int movement = old_rank - rank;
                saveIntPref("user_movement", movement);
                saveIntPref("old_rank", rank);
                saveLongPref("date_rank_saved", date_now);
            }
        }
        else {
            saveIntPref("user_movement", 0);
            saveIntPref("old_rank", rank);
            saveLongPref("date_rank_saved", date_now);
        }
    }

    public static int getUserMovement() {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.GameUtils", "getUserMovement", null);
        return getIntPref("user_movement", 0);
    }

    public static String getFacebookName(String defaultname) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.GameUtils", "getFacebookName", new Object[]{defaultname});
        // An empty stored name counts as unset, so the caller's default is used both when the key
        // is missing and when an empty string was saved.
        String name = getStringPref("user_facebook_name", "");
        if (name.isEmpty()) name = defaultname;
        return name;
    }
    public static void setFacebookName(String name) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.GameUtils", "setFacebookName", new Object[]{name});
        saveStringPref("user_facebook_name", name);
    }
    public static void setFacebookEmail(String email) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.GameUtils", "setFacebookEmail", new Object[]{email});
        saveStringPref("user_facebook_email", email);
    }
    public static String getFacebookEmail() {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.GameUtils", "getFacebookEmail", null);
        return getStringPref("user_facebook_email", "");
    }
    /**
     * Keeps the text up to and including the first letter after the first space, so "Jane Doe"
     * gives "Jane D" and "Mary Ann Lee" gives "Mary A". A name without a space, with a leading
     * space, or whose first space is its last character is returned unchanged, and null stays
     * null.
     */
    public static String firstNameAndSurnameInitial(String username) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.GameUtils", "firstNameAndSurnameInitial", new Object[]{username});
        String name = username;
        if (username!=null) {
            int index = name.indexOf(" ");
            if ((index>0) && (index<(name.length()-1))) {
                name = name.substring(0, index+2);
            }
        }
        return name;
    }

    public static String getFacebookPictureUrl() {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.GameUtils", "getFacebookPictureUrl", null);
        return getStringPref("user_facebook_picture", "");
    }
    public static void setFacebookPictureUrl(String url) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.GameUtils", "setFacebookPictureUrl", new Object[]{url});
        saveStringPref("user_facebook_picture", url);
    }

    public static String getDrarivexUserName(String defaultname) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.GameUtils", "getDrarivexUserName", new Object[]{defaultname});
        String name = getStringPref("drarivex_user_name", "");
        if (name.isEmpty()) name = defaultname;
        return name;
    }
    public static void setDrarivexUserName(String name) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.GameUtils", "setDrarivexUserName", new Object[]{name});
        saveStringPref("drarivex_user_name", name);
    }

    public static String getDrarivexUserId() {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.GameUtils", "getDrarivexUserId", null);
        return getStringPref("drarivex_user_id", "");
    }
    public static void setDrarivexUserId(String name) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.GameUtils", "setDrarivexUserId", new Object[]{name});
        saveStringPref("drarivex_user_id", name);
    }

    public static String getDrarivexUserAvatarUrl() {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.GameUtils", "getDrarivexUserAvatarUrl", null);
        return getStringPref("drarivex_user_avatar_url", "");
    }
    public static void setDrarivexUserAvatarUrl(String url) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.GameUtils", "setDrarivexUserAvatarUrl", new Object[]{url});
        saveStringPref("drarivex_user_avatar_url", url);
    }

    /**
     * Builds an avatar URL for the wanted size from the host the URL contains. For the first host
     * the scheme is upgraded to https, and for the first two hosts size parameters are added
     * through ParamStringUtils.createParamUrl unless a width= parameter is already present. Any
     * other URL is treated as a Twitter image.
     */
    public static String getSizedAvatarUrl(String avatar_url, Boolean large_twitter_image, int desired_width, int desired_height) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.GameUtils", "getSizedAvatarUrl", new Object[]{avatar_url, large_twitter_image, desired_width, desired_height});
        String avatar_url_sized;
        if (avatar_url==null) {
            avatar_url_sized = null;
        }
        else if (avatar_url.contains("graph.facebook.com")) {
            // The https upgrade happens before the width check, so even a URL that already has a
            // size comes back with a secure scheme.
            avatar_url_sized = (avatar_url.contains("http://")) ? avatar_url.replace("http://", "https://") : avatar_url;
            if (!avatar_url_sized.contains("width=")) {
                avatar_url_sized = ParamStringUtils.createParamUrl(avatar_url_sized, desired_width, desired_height);
            }
        }
        else if (avatar_url.contains("drarivex.com")) {
            if (!avatar_url.contains("width=")) {
                avatar_url_sized = ParamStringUtils.createParamUrl(avatar_url, desired_width, desired_height);
            } else {
                avatar_url_sized = avatar_url;
            }
        }
        else {
            // Twitter avatar: swap the size suffix of the image name
            avatar_url_sized = large_twitter_image ? avatar_url.replace("_normal", "_bigger") : avatar_url;
        }
        return avatar_url_sized;

    }

    /**
     * Decodes the resource together with its nine-patch chunk, and setting the bounds to w by h
     * makes the drawable stretch its stretchable regions to that size. It is then rendered into a
     * new ARGB bitmap of exactly w by h. The empty Rect gives the drawable no padding.
     */
    public static Bitmap getNinePatchBitmap(int id, int w, int h, Context context) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.GameUtils", "getNinePatchBitmap", new Object[]{id, w, h, context});
        //Our drawable
        Bitmap image = BitmapFactory.decodeResource(context.getResources(), id);
        byte[] chunk = image.getNinePatchChunk();
        NinePatchDrawable np_drawable = new NinePatchDrawable(image, chunk, new Rect(), null);
        np_drawable.setBounds(0, 0, w, h);
        Bitmap output_bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output_bitmap);
        np_drawable.draw(canvas);
        return output_bitmap;
    }

    /**
     * Chooses an English-style suffix from the last digit, with 11, 12 and 13 as exceptions. So 1
     * and 21 give "st", 11 and 111 give "th", 22 gives "nd", 112 gives "th", and 23 gives "rd".
     * For a negative number the Java remainder is negative, so it always gets "th". The suffix
     * texts are looked up through Config.getString.
     */
    public static String findOrdinalSuffixOf(int i) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.GameUtils", "findOrdinalSuffixOf", new Object[]{i});
        int j = i % 10;
        int k = i % 100;
        return (j==1 && (k!=11)) ?
            Config.getString("scoreboard__ordinal_st") :
            (j==2 && (k!=12)) ?
            Config.getString("scoreboard__ordinal_nd") :
            (j==3 && (k!=13)) ?
            Config.getString("scoreboard__ordinal_rd") :
            Config.getString("scoreboard__ordinal_th");
    }

    /**
     * Joins the grouped digits and the suffix, so 1021 becomes "1,021st" in an English locale.
     */
    public static String createFormattedOrdinalNumberWithSuffix(int i) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.GameUtils", "createFormattedOrdinalNumberWithSuffix", new Object[]{i});
        String s = mFormatter.format(i);
        return s + findOrdinalSuffixOf(i);
    }
    public static String createFormattedOrdinalNumber(int i) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.GameUtils", "createFormattedOrdinalNumber", new Object[]{i});
        return mFormatter.format(i);
    }

    /**
     * Returns a copy of the image with an eye drawable drawn over each detected eye. When no face
     * is found, the source bitmap itself is returned rather than a copy.
     */
    public static Bitmap addGooglyEyes(Context context, Bitmap source_bitmap) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.GameUtils", "addGooglyEyes", new Object[]{context, source_bitmap});
        int MAX_FACES = 10;
        // FaceDetector only accepts RGB_565 bitmaps, so the source is first redrawn onto a 565
        // copy of the same size. That copy also serves as the canvas for the eyes.
        Bitmap convertedBitmap = Bitmap.createBitmap(source_bitmap.getWidth(), source_bitmap.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(convertedBitmap);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        canvas.drawBitmap(source_bitmap, 0, 0, paint);

        FaceDetector face_detector = new FaceDetector(convertedBitmap.getWidth(), convertedBitmap.getHeight(), MAX_FACES);
        FaceDetector.Face[] faces = new FaceDetector.Face[MAX_FACES];
        // findFaces fills the array from the start, and any slots beyond face_count stay null,
        // which is why the loop skips null entries. No more than MAX_FACES faces are found.
        int face_count = face_detector.findFaces(convertedBitmap, faces);
        if (face_count>0) {
            for (FaceDetector.Face face : faces) {
                if (face!=null) {
                    // Set midpoint
                    PointF mid = new PointF();
                    face.getMidPoint(mid);
                    // we can't get the EXACT eye location, so we'll guess
                    int guessed_size = GameUtils.DpToPx((int) (face.eyesDistance() / 3));
                    Bitmap eye = BitmapFactory.decodeResource(context.getResources(), R.drawable.eye);
                    Bitmap resizedEye = Bitmap.createScaledBitmap(eye,guessed_size,guessed_size,false);

                    // Each eye is centred half the eye distance to the left or right of the face
                    // midpoint, at the midpoint's height. With a midpoint x of 200, an eye
                    // distance of 60 and a size of 40, the left eye is drawn from x = 150 and the
                    // right one from x = 210.
                    float x_l = mid.x - (face.eyesDistance() / 2.0f) - (guessed_size / 2);
                    float x_r = mid.x + (face.eyesDistance() / 2.0f) - (guessed_size / 2);
                    float y = mid.y - (guessed_size / 2);

                    canvas.drawBitmap(resizedEye, x_l, y, paint);
                    canvas.drawBitmap(resizedEye, x_r, y, paint);
                }
            }
        }
        else {
            convertedBitmap = source_bitmap;
        }
        return convertedBitmap;
    }

    /**
     * Treats base + value as an integer scaled by 10^exponent and prints it with exponent
     * decimals. Base 1000, value 234 and exponent 2 give 1234 / 100, printed as "12.34". An
     * exponent above 5 is still divided out in full but printed with 5 decimals. A negative
     * exponent skips the loop and also prints with 5 decimals.
     */
    public static String formatValueWithExponent(int base, int value, int exponent) {
        Meldelio.evaluateEvent(null, "com.drarivex.shared.engine.GameUtils", "formatValueWithExponent", new Object[]{base, value, exponent});
        String s;
        float value_exponent = base+value;
        // The value is divided by ten once per step in float precision, so large totals or many
        // steps can lose trailing digits.
        for (int i=0; i<exponent; i++) value_exponent /= 10.0f;
        switch (exponent) {
            // String.format uses the default locale, so the decimal separator follows the device's
            // setting.
            case 0 : s = String.format("%.0f", value_exponent); break;
            case 1 : s = String.format("%.1f", value_exponent); break;
            case 2 : s = String.format("%.2f", value_exponent); break;
            case 3 : s = String.format("%.3f", value_exponent); break;
            case 4 : s = String.format("%.4f", value_exponent); break;
            default: s = String.format("%.5f", value_exponent); break;
        }
        return s;
    };
}
