package com.drarivex.shared.ui.views;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;

import java.util.concurrent.atomic.AtomicInteger;

import com.meldelio.Meldelio;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.analytics.AppAnalytics;

/**
 * A view that runs the Html.fromHtml code on a background thread.
 */
public class HtmlTextView extends TextViewCustomFont {

    /**
     * A Handler built with no arguments binds to the looper of the constructing thread. For a view
     * that is the UI thread, where the posted text is set.
     */
    private final Handler mHandler = new Handler();
    private final AtomicInteger mHtmlRequest = new AtomicInteger();
    private HtmlTextViewListener mListener;

    public HtmlTextView(Context context) {
        super(context);

        initialise();
    }

    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialise();
    }

    public HtmlTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initialise();
    }

    private void initialise() {
        Meldelio.evaluateEvent(this, "initialise", null);
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setHtmlTextViewListener(HtmlTextViewListener listener) {
        Meldelio.evaluateEvent(this, "setHtmlTextViewListener", new Object[]{listener});
        this.mListener = listener;
    }

    /**
     * Converts the html to a {@link CharSequence} and sets the text on the text view on the UI
     * thread, but parsing is done off the UI thread.
     */
    public void setHtml(final String html) {
        Meldelio.evaluateEvent(this, "setHtml", new Object[]{html});
        // Each call starts its own thread; only the result of the latest call sets the text.
        final int request = mHtmlRequest.incrementAndGet();
        Thread thread = new Thread("HtmlTextView - html conversion") {
            @Override
            public void run() {
                Meldelio.evaluateEvent(this, "run", null);
                try {
                    final CharSequence text = Html.fromHtml(html);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (request == mHtmlRequest.get()) {
                                dispatchSetText(text);
                            }
                        }
                    });
                }
                catch (Exception e) {
                    // On a parse failure the view keeps its old text and the listener is not
                    // called.
                    Log.error(getClass(), "HtmlTextView - converting HTML", e);
                    AppAnalytics.getInstance().onHandledException(e);
                }
            }
        };
        thread.start();
    }

    /**
     * Just as it says, it converts the HTML and sets the text on this thread. Use this method for
     * small HTML blurbs.
     */
    public void setHtmlNow(String html) {
        Meldelio.evaluateEvent(this, "setHtmlNow", new Object[]{html});
        // Parses on the calling thread, so this must run on the UI thread, as setText does.
        setText(Html.fromHtml(html));
    }

    private void dispatchSetText(final CharSequence text) {
        Meldelio.evaluateEvent(this, "dispatchSetText", new Object[]{text});
        // setText must run on the UI thread, so the parsed text is posted back through mHandler.
        // If the post is refused, the text is never set and only the log shows it.
        boolean posted = mHandler.post(new Runnable() {
            @Override
            public void run() {
                Meldelio.evaluateEvent(this, "run", null);
                try {
                    Log.debug(getClass(), "HtmlTextView - setting text");
                    setText(text);
                    Log.debug(getClass(), "HtmlTextView - text set: "
                            + text.subSequence(0, Math.min(20, text.length())));
                    // The listener is read when the post runs, so one set after setHtml but before
                    // then is still called.
                    if (mListener != null) {
                        mListener.onHtmlTextSet(HtmlTextView.this);
                    }
                } catch (Exception e) {
                    Log.error(getClass(), "HtmlTextView - setting text", e);
                    AppAnalytics.getInstance().onHandledException(e);
                }
            }
        });
        Log.debug(getClass(), "HtmlTextView - setting text posted: " + posted);
    }

    /**
     * A listener to listen to when the html text has been set.
     */
    public interface HtmlTextViewListener {
        /**
         * Called when the html text is set to {@code view}.
         *
         * @param view
         *            the {@link HtmlTextView}.
         */
        void onHtmlTextSet(HtmlTextView view);
    }
}
