/*
 * Shows one alert as an image popup over the game, then records and reports how the user dismissed
 * it. setAlert stores the alert, and show() asks Picasso for its image sized to the image view.
 * Only a successful load makes the view visible, fades it in, slides the container up and starts a
 * countdown of the alert's live duration. The close button and the countdown both go through
 * closePressed. The save button also posts to the alert's URL through an OAuth-signed request, and
 * a JSON reply that parses as voucher data makes the listener open the alerts popup.
 * onFinishInflate must run before show(), and mIsShowing is shared between the button, timer and
 * image callbacks.
 */
package com.drarivex.game.shared.playalong.popup;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.drarivex.game.shared.R;
import com.drarivex.game.shared.engine.requests.JSONObjectHandler;
import com.drarivex.game.shared.engine.requests.ResponseListener;
import com.drarivex.game.shared.engine.types.AlertsJson;
import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.game.shared.playalong.listeners.GamePopupListener;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.OAuthController;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.parsers.MyRawJSONObjectParser;
import com.drarivex.shared.engine.parsers.Parser;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.Iterator;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentGamePopup extends FrameLayout implements ResponseListener, EventListener {

    /**
     * Duration in milliseconds for both the fade and the container slide, on show and on hide.
     */
    private static final int ANIM_TIME = 500;

    private final Context mContext;

    private View mContainer;

    /**
     * Set in show() before the image loads and cleared on close, save, load error and destroy; the
     * load callback checks it, so a popup dismissed while its image was still loading never
     * appears.
     */
    private boolean mIsShowing = false;

    private EventJson.EventsDataAlert mAlert;

    private long mEventId;

    /**
     * Identifies the alert in the preference key written by savePref.
     */
    private String mAlertId;

    private TextView mAdvertisementText;

    /**
     * Receives request results and forwards them to this view, which becomes its listener in
     * onFinishInflate.
     */
    private JSONObjectHandler mHandler;

    private String mHost;

    private String mServerApiPath;

    private ImageView mImage;

    /**
     * Holds the pending auto-close countdown; null whenever none is scheduled.
     */
    private Handler mTimer;

    private View mCloseLayout;

    private View mSaveButton;

    private TextView mSaveText;

    private GamePopupListener mListener;

    /**
     * The other two constructors funnel into this one, the one-argument form passing a null
     * AttributeSet and then a defStyle of 0.
     */
    public FragmentGamePopup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public FragmentGamePopup(Context context) {
        this(context, null);
    }

    public FragmentGamePopup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Only stores the values; it must come before show(), since show() reads mAlert.image and a
     * successful load reads mAlert.live_duration.
     */
    public void setAlert(EventJson.EventsDataAlert alert, long eventId, String alertId) {
        Log.debug(getClass(), "#$# FragmentGamePopup. Setting popup alert");
        mAlert = alert;
        mEventId = eventId;
        mAlertId = alertId;
    }

    /**
     * Methods to handle the popup visibility. The popup only becomes visible once
     * the alert image has loaded.
     */

    public void show() {
        // Needs mImage from onFinishInflate. The image URL is built from the view's current pixel
        // size, so a 720 by 400 view yields createParamUrl(mAlert.image, 720, 400).
        Log.debug(getClass(), "#$# FragmentGamePopup. show()");
        mIsShowing = true;
        // A width of zero or less means the view has not been laid out yet; View.post runs the
        // runnable later on the UI thread, where the size is read again instead of passing zero.
        if (mImage.getWidth() <= 0) {
            mImage.post(new Runnable() {
                @Override
                public void run() {
                    String url = ParamStringUtils.createParamUrl(mAlert.image, mImage.getWidth(), mImage.getHeight());
                    loadImage(url);
                }
            });
        } else {
            String url = ParamStringUtils.createParamUrl(mAlert.image, mImage.getWidth(), mImage.getHeight());
            loadImage(url);
        }
    }

    /**
     * Nothing becomes visible until Picasso reports the outcome, so during a slow load the popup
     * stays hidden while mIsShowing is already true.
     */
    private void loadImage(String url) {
        Picasso.with(mContext)
                .load(url)
                .into(mImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.debug(getClass(), "#$# FragmentGamePopup. image successfully loaded");
                        if (!mIsShowing) {
                            return;
                        }
                        FragmentGamePopup.this.setVisibility(View.VISIBLE);
                        // live_duration is taken as seconds: a value of 8 schedules closePressed
                        // after 8000 ms.
                        startTimer(mAlert.live_duration * 1000);
                        setAlpha(0.f);
                        // The container starts offset by the popup's full height, below its bottom
                        // edge, and slides back to 0 alongside the fade.
                        mContainer.setTranslationY(getHeight());
                        // The end action pins this view's final visible, opaque, untranslated
                        // state once the fade completes.
                        animate().alpha(1.f).setDuration(ANIM_TIME).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                FragmentGamePopup.this.setVisibility(View.VISIBLE);
                                setAlpha(1.f);
                                setTranslationY(0.f);
                            }
                        }).start();
                        mContainer.animate().translationY(0).setDuration(ANIM_TIME).start();
                    }

                    @Override
                    public void onError() {
                        Log.debug(getClass(), "#$# FragmentGamePopup. image unsuccessfully loaded");
                        // Clears any countdown left from an earlier show and hides at once,
                        // without animation.
                        stopTimer();
                        mIsShowing = false;
                        hidePopup();
                    }
                });
    }

    public boolean isShowing() {
        return mIsShowing;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        Log.debug(getClass(), "#$# FragmentGamePopup. onFinishInflate starting");
        // In a layout editor preview the method stops here, before Config is read or any listener
        // is wired.
        if (isInEditMode()) {
            Log.debug(getClass(), "#$# FragmentGamePopup. onFinishInflate isInEditMode, returning");
            return;
        }

        mHost = Config.getString("server-access-point");
        mServerApiPath = mHost + Config.getString("server-api-path");

        mContainer = this.findViewById(R.id.alerts_popup_layout_container);

        mHandler = new JSONObjectHandler();
        mHandler.setListener(this);

        mCloseLayout = findViewById(R.id.layout_close);

        mCloseLayout = findViewById(R.id.btn_adsync_action_close);
        // The close button is not null-checked, so the layout must contain it; its click follows
        // the same path as the countdown expiring.
        mCloseLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closePressed();
            }
        });

        mSaveButton = findViewById(R.id.save_button);
        // The save button and both text views are optional; a layout without them still works, and
        // their captions come from Config.
        if (mSaveButton != null) {
            mSaveButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    savePressed();
                }
            });
        }

        mSaveText = (TextView) findViewById(R.id.save_button_text);
        if (mSaveText != null) {
            mSaveText.setText(Config.getString("alerts__popup_button_text"));
        }

        mAdvertisementText = (TextView) findViewById(R.id.advertisement_text);
        if (mAdvertisementText != null) {
            mAdvertisementText.setText(Config.getString("alerts__popup_corner_text"));
        }

        mImage = (ImageView) findViewById(R.id.alerts_popup_image);
        // Starts hidden; this needs mContainer, which must be found above.
        hidePopup();
    }

    /**
     * Button Presses
     */

    private void closePressed() {
        // Runs both for the close button and when the countdown expires.
        Log.debug(getClass(), "#$# closePressed()");

        // Without a context, listener or parent activity only the countdown stops: the alert is
        // not recorded, mIsShowing is left as it was and the view stays on screen.
        if (mContext == null || mListener == null || mListener.popupParentActivity() == null) {
            stopTimer();
            return;
        }

        // Recording the alert id before notifying the listener means a timeout counts the alert as
        // seen, just like a tap on close.
        savePref();
        stopTimer();
        if (mListener != null) {
            mListener.closePopupPressed();
        }
        mIsShowing = false;
        animateHidePopup();
    }

    private void savePressed() {
        // Unlike closePressed this has no listener guard, and it reads mAlert.url, so setAlert
        // must have run.
        Log.debug(getClass(), "#$# savePressed()");

        savePref();
        stopTimer();

        if (mListener != null) {
            mListener.savePopupPressed();
        }
        mIsShowing = false;

        // Post data is non-null here, so postOAuthedUrl attaches a post-data list built from
        // whatever keys the string parses to; the reply arrives later in doResponseReceived or
        // doError while the popup is already animating out.
        postForVoucher(mAlert.url, "");
        animateHidePopup();
    }

    private void savePref() {
        // With alert id 42 the key is playalong_alert_alertid_42; a null id gives the suffix null
        // through String.format.
        Log.debug(getClass(), "#$# savePref() alertId == " + mAlertId);

        GameUtils.saveBooleanPref(String.format("playalong_alert_alertid_%s", mAlertId), true);

        Log.debug(getClass(), "#$# savePref() " + String.format("playalong_alert_alertid_%s", mAlertId));
    }

    /**
     * Set up a listener to listen to the close and save button of the popup activity
     */
    public void setListener(GamePopupListener listener) {
        mListener = listener;
    }

    /**
     * Simple functions to animate moving the view offscreen and resetting the position
     */
    public void animateHidePopup() {
        // Fades the whole view out while the container slides down by its height, then resets
        // through hidePopup so the next show starts from a clean state.
        animate().alpha(0.f).setDuration(ANIM_TIME).withEndAction(new Runnable() {
            @Override
            public void run() {
                hidePopup();
                setAlpha(1.f);
                mContainer.setTranslationY(0.f);
            }
        }).start();
        mContainer.animate().translationYBy(getHeight()).setDuration(ANIM_TIME).start();
    }

    public void hidePopup() {
        // INVISIBLE keeps the popup's layout space, unlike GONE; alpha and translation reset
        // without animation.
        setVisibility(INVISIBLE);
        setAlpha(1.f);
        mContainer.setTranslationY(0.f);
    }

    private void postOAuthedUrl(String urlServer, String jsonPostData) {
        // Every occurrence of the literal text userid is replaced by the current user's id,
        // wherever it appears in the URL.
        urlServer = urlServer.replace("userid", GameUtils.getDrarivexUserId());

        OAuthServerRequestTask<JSONObject> mTask = new OAuthServerRequestTask<>(mHandler);

        String uuid = "";
        String delimiter = Config.getString("html5-js-uuid");
        // A URL of the form path, delimiter, id is sent to path, with id as the request UUID that
        // comes back in doResponseReceived and doError. split treats the delimiter as a regular
        // expression, and only the first two pieces are used.
        if (urlServer.contains(delimiter)) {
            String[] splitUrl = urlServer.split(delimiter);
            urlServer = splitUrl[0];
            uuid = splitUrl[1];
        }

        // The request is signed with the OAuth consumer, its reply is parsed into a raw
        // JSONObject, and the result is reported to mHandler.
        OAuthServerRequest<JSONObject> request = new OAuthServerRequest<>(urlServer, Http.CacheMode.FORCE_DONT_USE,
                OAuthController.getInstance().Consumer(), new MyRawJSONObjectParser(), mHandler);
        request.setUUID(uuid);
        // Null post data leaves the request without any; otherwise each top-level JSON key becomes
        // a pair with its value read as a String, and text that fails to parse still sets an empty
        // list.
        if (jsonPostData != null) {
            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            JSONObject query = null;
            try {
                query = new JSONObject(jsonPostData);
            } catch (JSONException e) {
            }

            if (query != null) {
                Iterator<String> iter = query.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    try {
                        String value = (String) query.get(key);
                        NameValuePair p = new BasicNameValuePair(key, value);
                        nameValuePairs.add(p);
                    } catch (JSONException e) {

                    }
                }
            }
            request.setPostData(nameValuePairs);
        }

        // The result arrives through mHandler in doResponseReceived or doError.
        mTask.execute(request);
    }

    /**
     * ResponseListener
     */

    @Override
    public void doError(String uuid, int statusCode) {
        // A failed request is only logged; the user sees nothing.
        Log.debug(getClass(), "#$# FragmentGamePopup doError. uuid == " + uuid + ", statusCode == " + statusCode);
    }

    @Override
    public void doResponseReceived(JSONObject jsonObject, String uuid) {
        // The JSONObject is turned back into UTF-8 bytes so JsonParser can map it onto AlertData;
        // if parsing fails, alertData stays null and no popup is opened.
        Log.debug(getClass(), "#$# FragmentGamePopup. doResponseReceived()");

        AlertsJson.Alert.AlertData alertData = null;
        try {
            JsonParser<AlertsJson.Alert.AlertData> parser = new JsonParser<>(AlertsJson.Alert.AlertData.class);
            ByteArrayInputStream bais = new ByteArrayInputStream(jsonObject.toString().getBytes("UTF-8"));
            alertData = parser.parse(bais, "UTF-8", false);
        } catch (Parser.ParseException | UnsupportedEncodingException e) {
            Log.debug(getClass(), "#$# doResponseReceived exception parsing to alertData");
            e.printStackTrace();
        }
        if (alertData != null) {
            // Wraps the parsed data as a non-hero alert of type voucher.
            AlertsJson.Alert alert = new AlertsJson.Alert();
            alert.data = alertData;
            alert.hero = false;
            alert.type = "voucher";

            showAlertPopup(alert);
        }
    }

    public void showAlertPopup(AlertsJson.Alert alert) {
        Log.debug(getClass(), "#$# showAlertPopup() !!! ");
        // With no listener set nothing happens, the analytics event included.
        if (mListener != null) {

            if (mListener != null) {
                mListener.openAlertsPopup();
            }
            AppAnalytics.getInstance().onLogEvent("Wallet: Window open new voucher");
        }
    }

    public boolean onAdsyncOptionsItemSelected(MenuItem item) {
        // Always returns false, so the menu item is left for other handlers.
        return false;
    }

    public void onPopupDestroy() {
        // Cancels the pending auto-close so closePressed cannot fire after destruction; the view's
        // visibility is left unchanged.
        stopTimer();
        mTimer = null;
        mIsShowing = false;
    }

    private synchronized void stopTimer() {
        // removeCallbacksAndMessages(null) drops every runnable and message queued on this
        // Handler.
        if (mTimer != null) {
            mTimer.removeCallbacksAndMessages(null);
            mTimer = null;
        }
    }

    private synchronized void startTimer(int delay) {
        // Stopping first keeps at most one countdown pending; the new Handler binds to the looper
        // of the calling thread.
        stopTimer();
        mTimer = new Handler();
        mTimer.postDelayed(new Runnable() {
            @Override
            public void run() {
                // We gracefully close the popup when the timer runs out
                closePressed();
            }
        }, delay);
    }

    private void postForVoucher(String url, String jsonPostData) {
        Log.debug(getClass(), "#$# FragmentGamePopup. postForVoucher()");
        postOAuthedUrl(url, jsonPostData);
    }
}
