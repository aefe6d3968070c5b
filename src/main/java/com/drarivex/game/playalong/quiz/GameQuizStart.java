/*
 * Shows a quiz start screen that either loads an HTML page into a WebView or fills native title,
 * subtitle and header image from the latest server event, and passes taps on the start area to the
 * GameQuizController parent. attachView finds the views, applies the configured "start_screen"
 * texts and wires the tap handler. safeServerUpdate then applies event data only while mViewSetup
 * is false and sets it, so one event is shown per setup. A layout listener clears the flag and
 * reapplies the last event once the root view reports a nonzero width.
 */
package com.drarivex.game.playalong.quiz;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.drarivex.game.R;
import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.game.shared.playalong.GameSubViewBase;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.config.Config;

public class GameQuizStart extends GameSubViewBase
{
    /**
     * Stays 0 until a layout pass reports a nonzero root width, so every layout pass before that
     * reapplies the last event.
     */
    private int mViewWidth = 0;
    private FrameLayout mLayoutTapHere;

    private TextView mTextTitle,
                     mTextSubtitle,
                     mTextClickToStart;

    private ImageView mImageView;
    private LinearLayout mLayoutStandard;
    private WebView mWebView;
    /**
     * Set by safeServerUpdate on the first event with data so that later events are ignored; only
     * the layout listener in attachView clears it.
     */
    private boolean mViewSetup = false;

    @Override
    protected int getLayoutResID()
    {
        return R.layout.game_quiz_start;
    }

    /**
     * Loads at once when the view already has a measured width, since the sized URL is built from
     * that width; otherwise the load waits for a layout pass.
     */
    private void setupLoadImage(final String url)
    {
        if (mImageView != null)
        {
            int iw = mImageView.getMeasuredWidth();
            if (iw > 0)
            {
                loadImage(iw, url);
            }
            else
            {
                // Wait until the image view has been measured before requesting a sized image
                mImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener stays registered until the view is attached and measured
                        // and the last event still names an image. Then it removes itself so the
                        // image loads at most once.
                        if (mImageView != null &&
                                getParent() != null &&
                                getLastEvent().data.quiz_start_image != null &&
                                !getLastEvent().data.quiz_start_image.isEmpty()) {
                            int iw = mImageView.getMeasuredWidth();
                            // While the width reads 0 the listener stays registered and waits for
                            // a later layout pass.
                            if (iw > 0) {
                                mImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                loadImage(iw, url);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * The request URL carries the width and a 16:9 ratio, for example width 720 with RATIO_16BY9,
     * and the 16x9 placeholder shows both while loading and when the load fails.
     */
    private void loadImage(int w, String url)
    {
        String sizedImage = ParamStringUtils.createParamUrl(
                url, w, ParamStringUtils.ImageRatio.RATIO_16BY9);

        Picasso.with(AppContextProvider.getContext())
                .load(sizedImage)
                .placeholder(R.drawable.placeholder_16x9)
                .error(R.drawable.placeholder_16x9)
                .into(mImageView);
    }

    /**
     * safeServerUpdate uses mLayoutStandard and mWebView without null checks, so this must run
     * before any event is applied.
     */
    @Override
    public void attachView(final View view)
    {
        mLayoutStandard = (LinearLayout) view.findViewById(R.id.layout_start_trivia);

        mImageView = (ImageView) view.findViewById(R.id.midweek_quiz_header);

        mTextTitle = (TextView) view.findViewById(R.id.text_quiz_title);
        mTextSubtitle = (TextView) view.findViewById(R.id.text_quiz_subtitle);

        Config.ConfigPlaylongQuizStart conf;
        // These texts are defaults: in native mode safeServerUpdate overwrites title and subtitle
        // whenever the event carries non-empty text, and with no config the layout's own texts
        // stay.
        conf = Config.getConfigurationObject(
                "start_screen",
                Config.ConfigPlaylongQuizStart.class);
        if (conf != null)
        {
            mTextTitle.setText(Config.getString(conf.title));
            mTextSubtitle.setText(Config.getString(conf.question));
        }

        mWebView = (WebView) view.findViewById(R.id.web_view);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        mWebView.setBackgroundColor(Color.TRANSPARENT);

        // Returning true after loadUrl keeps every link navigation inside this WebView instead of
        // handing it to another app.
        mWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });

        mLayoutTapHere = (FrameLayout) view.findViewById(R.id.layout_quiz_tap_here);
        mLayoutTapHere.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is ignored while there is no parent; the cast expects the parent to be
                // a GameQuizController.
                if (mParent != null)
                {
                    ((GameQuizController) mParent).userClickedTapToStart();
                }
            }
        });

        mTextClickToStart = (TextView) view.findViewById(R.id.text_quiz_tap_here);
        // Unlike the click handler, this reads mParent with no null check, so the parent must
        // already be set. SONGS polls get button_songchoice, and every other poll type gets
        // button.
        if (((GameQuizController)mParent).getPollType() == GameQuizController.PollType.SONGS)
        {
            if (conf != null)
                mTextClickToStart.setText(Config.getString(conf.button_songchoice));
        }
        else
        {
            if (conf != null)
                mTextClickToStart.setText(Config.getString(conf.button));
        }


        // The listener is never removed; after the first nonzero width it does nothing. Clearing
        // mViewSetup lets an event that was applied before layout be applied again now that the
        // views have a size.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                if (mViewWidth == 0)
                {
                    mViewWidth = view.getWidth();


                    if (getLastEvent() != null)
                    {
                        mViewSetup = false;
                        safeServerUpdate(getLastEvent());
                    }
                }
            }
        });
    }

    @Override
    public void onDestroyView()
    {
        // Only the tap layout reference is released here; the other view references are kept.
        mLayoutTapHere = null;
    }

    @Override
    public void safeServerUpdate(EventJson lastEvent)
    {
        // Null events, events without data and repeat calls after a successful setup all fall
        // through without changes.
        if (lastEvent != null && lastEvent.data != null && !mViewSetup)
        {
            mViewSetup = true;

            // HTML SUPPORT
            //----------------------
            if (lastEvent.data.quiz_title_atablet != null &&
                !lastEvent.data.quiz_title_atablet.isEmpty() &&
                lastEvent.data.quiz_title_aphone != null &&
                !lastEvent.data.quiz_title_aphone.isEmpty())
            {
                // HTML mode needs both the tablet and phone URLs to be non-empty; if either is
                // missing, the native layout is used. Utils.isTablet chooses which of the two URLs
                // is loaded.
                mLayoutStandard.setVisibility(View.GONE);
                mWebView.setVisibility(View.VISIBLE);

                if (Utils.isTablet() == true)
                {
                    mWebView.loadUrl(lastEvent.data.quiz_title_atablet);
                }
                else
                {
                    mWebView.loadUrl(lastEvent.data.quiz_title_aphone);
                }
            }

            // NATIVE SUPPORT
            //----------------------
            else
            {
                // Only non-empty event texts replace the current ones, and the header image is
                // requested only when the event names one.
                mLayoutStandard.setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.GONE);

                if (mTextTitle != null && lastEvent.data.title_text != null && !lastEvent.data.title_text.isEmpty())
                {
                    mTextTitle.setText(lastEvent.data.title_text);
                }

                if (mTextSubtitle != null && lastEvent.data.subtitle_text != null && !lastEvent.data.subtitle_text.isEmpty())
                {
                    mTextSubtitle.setText(lastEvent.data.subtitle_text);
                }

                if (mImageView != null && lastEvent.data.quiz_start_image != null && !lastEvent.data.quiz_start_image.isEmpty())
                {
                    setupLoadImage(lastEvent.data.quiz_start_image);
                }
            }
        }
    }

    @Override
    public void doAnimateViewIn()
    {

    }
}
