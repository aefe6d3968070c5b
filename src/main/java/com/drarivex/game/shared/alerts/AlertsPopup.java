/*
 * Shows the user's alerts in a popup list, either fetched from the server or as a single alert
 * passed in the fragment arguments. onCreateView inflates the root and creates the
 * JSONObjectHandler, and onStart then builds the adapter, sets up the list and swipe-to-dismiss,
 * and picks the fetch path or the single-alert path. Fetched results go through an
 * AlertsRequestHandler into the adapter and tint the arrow with the first alert's colour. Swiping
 * a voucher card sends a DELETE whose replies come back to doResponseReceived or doError, which
 * only log them. Tapping a voucher may copy its code, then logs analytics and opens its URL, and
 * the dismissal taps blank any WebViews before popping the back stack.
 */
package com.drarivex.game.shared.alerts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.meldelio.Meldelio;
import com.meldelio.model.activity.MeldelioActivityHandler;
import com.drarivex.game.shared.R;
import com.drarivex.game.shared.engine.requests.AlertsRequest;
import com.drarivex.game.shared.engine.requests.DeleteRequest;
import com.drarivex.game.shared.engine.requests.JSONObjectHandler;
import com.drarivex.game.shared.engine.requests.ResponseListener;
import com.drarivex.game.shared.engine.types.AlertsJson;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.OAuthController;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.ui.utils.SwipeDismissListViewTouchListener;
import com.drarivex.shared.ui.views.DismissableListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.json.JSONObject;

public class AlertsPopup extends ListFragment implements DismissableListView.OnNoItemClickListener, ResponseListener {

    /**
     * Arguments key for one serialized AlertsJson.Alert, which onStart reads only when arguments
     * are present.
     */
    public static final String EXTRA_ALERT = "extra_alert";
    public static final String TAG_ALERTS = "fragment_alerts";
    private AlertsAdapter mAlertsAdapter;
    /**
     * Set when a fetch starts and cleared by onResult, onError and onCancelled, so
     * requestAlertsFromServer ignores calls while a fetch is outstanding.
     */
    private boolean mServerRequestInProgress = false;
    private AlertsRequest mServerRequest;
    private AlertsRequest.AlertsRequestHandler mRequestHandler;
    /**
     * Receives the DELETE replies from sendDeleteRequest and passes them to doResponseReceived and
     * doError, because onCreateView registers this fragment as its listener.
     */
    private JSONObjectHandler mHandler;
    /**
     * The fragment arguments: null selects the server fetch path in onStart, and non-null selects
     * the single-alert path.
     */
    private Bundle mBundle = null;
    private View mTapToDismissArea;
    private View mView;
    private ImageView mArrow;

    /**
     * Returns the root inflated in onCreateView, so it is null until that method has run.
     */
    public View getView() {
        return mView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onCreateView",
                new Object[]{inflater, container, savedInstanceState});
        // Inflate the popup layout.
        mView = (ViewGroup) inflater
                .inflate(R.layout.frag_alerts_popup, container, false);

        // A click on the root that no child consumes closes the popup.
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Meldelio.evaluateEvent(this, "onClick", new Object[]{view});
                dismissPopup();
            }
        });

        // The arrow is used later for tinting and the tap area for dismissal; onStart null-checks
        // the tap area, so the layout may omit it.
        mArrow = (ImageView) mView.findViewById(R.id.arrow);
        mTapToDismissArea = mView.findViewById(R.id.tap_to_dismiss_area);

        mBundle = getArguments();
        // Created here, before onStart installs swipe-to-dismiss, so sendDeleteRequest always has
        // a handler to pass along.
        mHandler = new JSONObjectHandler();
        mHandler.setListener(this);
        return mView;
    }

    @Override
    public void onStart() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onStart", null);
        super.onStart();

        // A new adapter is built on every onStart, and its voucher callback sends each tap to
        // followVoucherLink, with or without a clipboard copy.
        mAlertsAdapter = new AlertsAdapter(this, new VoucherClickListener() {
            @Override
            public void onVoucherClicked(final AlertsJson.Alert alert) {
                Meldelio.evaluateEvent(this, "onVoucherClicked", new Object[]{alert});
                // Taps on alerts that have no data or no url do nothing.
                if (alert != null && alert.data != null && alert.data.url != null) {
                    // Vouchers flagged with copy_code offer to copy their code to the clipboard
                    // before the URL is opened.
                    if (alert.data.copy_code != null && alert.data.copy_code.equals(1f)) {
                        // copy_code is compared with the boxed Float 1, so only that exact value
                        // shows the dialog; both buttons open the link and differ only in whether
                        // the code is copied first.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(Config.getString("vouchers__copy_to_clipboard_message"));
                        builder.setPositiveButton(Config.getString("vouchers__copy_to_clipboard_message_positive"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Meldelio.evaluateEvent(this, "onClick", new Object[]{dialogInterface, i});
                                followVoucherLink(alert, true);
                            }
                        });
                        builder.setNegativeButton(Config.getString("vouchers__copy_to_clipboard_message_negative"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Meldelio.evaluateEvent(this, "onClick", new Object[]{dialogInterface, i});
                                followVoucherLink(alert, false);
                            }
                        });

                        AlertDialog popup = builder.create();
                        popup.show();
                    } else {
                        followVoucherLink(alert, false);
                    }
                }
            }
        });
        setListAdapter(mAlertsAdapter);

        // A transparent selector removes the pressed highlight on rows.
        getListView().setSelector(android.R.color.transparent);

        // Only a DismissableListView reports taps outside every row, and onNoItemClicked turns
        // those into dismissal.
        if (getListView() instanceof DismissableListView) {
            ((DismissableListView) getListView()).setOnNoItemClickListener(this);
        }

        // Transparent dividers of alert_divider_size leave a gap between cards without drawing a
        // line.
        ColorDrawable divider = new ColorDrawable(getResources().getColor(android.R.color.transparent));
        getListView().setDivider(divider);
        getListView()
                .setDividerHeight(getResources().getDimensionPixelSize(R.dimen.alert_divider_size));

        // Create a ListView-specific touch listener. ListViews are given
        // special treatment because
        // by default they handle touches for their list items... i.e. they give
        // their list items touch events.
        SwipeDismissListViewTouchListener touchListener =
                new SwipeDismissListViewTouchListener(
                        getListView(),
                        new SwipeDismissListViewTouchListener.DismissCallbacks() {
                            // Each alert type (or, list item) decides here if
                            // it can be dismissed or not. Only the "card" based
                            // voucher alerts can be removed, so we check that
                            // the "view item type" of the adapter position
                            // being passed to this method is one of these types.
                            @Override
                            public boolean canDismiss(int position) {
                                Meldelio.evaluateEvent(this, "canDismiss", new Object[]{position});
                                // The view type is compared with AlertViewType ordinals, so the
                                // adapter's getItemViewType must return those ordinals; a voucher
                                // card whose delete_url is "" still cannot be swiped.
                                int type = mAlertsAdapter.getItemViewType(position);
                                return
                                        // A dismissable card based alert must
                                        // also have a delete URL.
                                        (
                                                (
                                                        type == AlertsAdapter.AlertViewType.TYPE_SPONSOR_VOUCHER_WEBVIEW.ordinal() ||
                                                                type == AlertsAdapter.AlertViewType.TYPE_SPONSOR_VOUCHER.ordinal() ||
                                                                type == AlertsAdapter.AlertViewType.TYPE_VOUCHER_WEBVIEW.ordinal() ||
                                                                type == AlertsAdapter.AlertViewType.TYPE_VOUCHER.ordinal()
                                                )
                                                        &&
                                                        mAlertsAdapter.getItem(position) != null &&
                                                        mAlertsAdapter.getItem(position).data.delete_url != null &&
                                                        !mAlertsAdapter.getItem(position).data.delete_url.isEmpty()
                                        )
                                ;
                            }

                            @Override
                            public void onDismiss(ListView listView,
                                                  int[] reverseSortedPositions) {
                                Meldelio.evaluateEvent(this, "onDismiss", new Object[]{listView, reverseSortedPositions});
                                // Positions arrive in descending order, so each removal leaves the
                                // lower positions pointing at the same items: for [5, 2], row 5 is
                                // removed first and row 2 is unchanged. sendDeleteRequest must run
                                // before remove because it reads the alert at that position from
                                // the adapter.
                                for (int position : reverseSortedPositions) {
                                    Log.debug(getClass(), "#$# onDismiss alert pos " + position);
                                    sendDeleteRequest(position);
                                    mAlertsAdapter.remove(position);
                                }
                                // The list is refreshed once, after all removals, not once per
                                // row.
                                mAlertsAdapter.notifyDataSetChanged();
                            }
                        });

        // Add a touch listener to the list view.
        getListView().setOnTouchListener(touchListener);
        // Setting this scroll listener is required to ensure that during
        // ListView scrolling,
        // we don't look for swipes.
        getListView().setOnScrollListener(touchListener.makeScrollListener());

        // when getting into list of alerts via the action bar button, no bundle will be active. When clicking
        // on actual alert from a generated notification, a bundle will be present. check and choose correct
        // way of displaying appropriate alert(s) and handling the interactive showing/hiding.
        if (mBundle == null) {
            /*
             * Get the most recently cached access token
             */
            requestAlertsFromServer(OAuthController.getInstance().Consumer());
        } else {
            // The passed alert becomes the whole list, and a missing extra gives an empty list;
            // loading is switched off because no fetch runs.
            List<AlertsJson.Alert> alerts = new ArrayList<AlertsJson.Alert>();
            AlertsJson.Alert alert = (AlertsJson.Alert) mBundle.getSerializable(EXTRA_ALERT);
            if (alert != null) alerts.add(alert);
            mAlertsAdapter.setAlerts(alerts);
            mAlertsAdapter.showLoading(false);
        }

        // Taps on the area around the list close the popup just as taps on the root do.
        if (mTapToDismissArea != null)
            mTapToDismissArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Meldelio.evaluateEvent(this, "onClick", new Object[]{v});
                    dismissPopup();
                }
            });
        Meldelio.processView(this, "onStart");
    }

    protected void dismissPopup() {
        Meldelio.evaluateEvent(this, "dismissPopup", null);

        // Voucher WebViews are blanked before the fragment is popped.
        clearUpViews();
        Log.debug(getClass(), "#$# dismissPopup in AlertsPopup. Alerts List show now be hidden...");

        // Pops the most recent back-stack entry of the host activity's support fragment manager,
        // so the popup closes only when that entry is the one that added it.
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Requests the user's alerts from the server, signing the request with the
     * given OAuth consumer.
     *
     * @param consumer the OAuth consumer used to sign the request
     */
    public void requestAlertsFromServer(final CommonsHttpOAuthConsumer consumer) {
        Meldelio.evaluateEvent(this, "requestAlertsFromServer", new Object[]{consumer});
        // Calls made while a fetch is outstanding change nothing, not even the loading state.
        if (!mServerRequestInProgress) {

            String user = GameUtils.getDrarivexUserId();

            // An empty user id skips the fetch entirely, leaving loading off and the flag clear.
            if (!user.isEmpty()) {
                mAlertsAdapter.showLoading(true);

                mServerRequestInProgress = true;

                final String serverAccesspoint = Config.getString("server-access-point");
                final String serverApiAlerts = Config.getString("server-api-alerts");
                // The parts are joined without separators, so access point A, alerts path P and
                // user U give A + P + U + "/"; the configured values must carry their own slashes.
                String url = serverAccesspoint + serverApiAlerts + user + "/";

                mServerRequest = new AlertsRequest();
                // Each of onResult, onError and onCancelled clears the in-progress flag and hides
                // loading, and onRequestFinished changes neither.
                mRequestHandler = new AlertsRequest.AlertsRequestHandler() {

                    @Override
                    public void onResult(OAuthServerRequest<AlertsJson> request,
                                         AlertsJson result) {
                        Meldelio.evaluateEvent(this, "onResult", new Object[]{request, result});
                        final List<AlertsJson.Alert> alerts = new ArrayList<AlertsJson.Alert>();

                        // A null alerts array yields an empty list, which still replaces whatever
                        // the adapter held.
                        if (result.alerts != null) {
                            for (final AlertsJson.Alert entry : result.alerts) {
                                alerts.add(entry);
                            }
                        }

                        mAlertsAdapter.setAlerts(alerts);
                        mAlertsAdapter.showLoading(false);
                        mServerRequestInProgress = false;

                        // Tint the arrow with the background colour of the first alert.
                        if (mArrow != null && !alerts.isEmpty() && alerts.get(0).data != null && alerts.get(0).data.data != null
                                && alerts.get(0).data.data.background_color != null && !alerts.get(0).data.data.background_color.isEmpty()) {
                            // Hex "336699" gives red = 0x330000 / 0xFFFF = 3342336 / 65535 = 51,
                            // green = 0x6600 / 0xFF = 26112 / 255 = 102, and blue = 0x99 = 153;
                            // the integer division drops the fractions.
                            int bg_color = Color.parseColor(("#" + alerts.get(0).data.data.background_color));

                            int red = (bg_color & 0xFF0000) / 0xFFFF;
                            int green = (bg_color & 0xFF00) / 0xFF;
                            int blue = bg_color & 0xFF;

                            // Each RGB row multiplies every input by zero and adds the constant,
                            // and the alpha row copies the input alpha, so the arrow is painted
                            // one flat colour and keeps its shape and transparency.
                            float[] matrix = {0, 0, 0, 0, red,  0, 0, 0, 0, green,  0, 0, 0, 0, blue,  0, 0, 0, 1, 0};

                            ColorFilter colorFilter = new ColorMatrixColorFilter(matrix);
                            mArrow.setColorFilter(colorFilter);
                        }
                    }

                    @Override
                    public void onRequestStarted(OAuthServerRequest<AlertsJson> request) {
                        Meldelio.evaluateEvent(this, "onRequestStarted", new Object[]{request});
                    }

                    @Override
                    public void onError(OAuthServerRequest<AlertsJson> request,
                                        ErrorType type,
                                        Exception e) {
                        Meldelio.evaluateEvent(this, "onError", new Object[]{request, type, e});
                        // A failure keeps the alerts already in the adapter; hiding loading and
                        // clearing the flag lets a later call try again.
                        mAlertsAdapter.showLoading(false);
                        mServerRequestInProgress = false;
                    }

                    @Override
                    public void onCancelled(OAuthServerRequest<AlertsJson> request) {
                        Meldelio.evaluateEvent(this, "onCancelled", new Object[]{request});
                        mAlertsAdapter.showLoading(false);
                        mServerRequestInProgress = false;
                    }

                    @Override
                    public void onRequestFinished(OAuthServerRequest<AlertsJson> request,
                                                  AlertsJson result,
                                                  boolean success) {
                        Meldelio.evaluateEvent(this, "onRequestFinished", new Object[]{request, result, success});
                    }

                };

                mServerRequest.requestAlerts(url, consumer, mRequestHandler);
            }
        }
    }

    /**
     * DismissableListView calls this for taps outside any row, once onStart has registered the
     * fragment.
     */
    @Override
    public void onNoItemClicked() {
        Meldelio.evaluateEvent(this, "onNoItemClicked", null);
        // Dismiss the popup window.
        dismissPopup();
    }

    /**
     * Takes an adapter position and reads the alert through getListAdapter, the same adapter as
     * mAlertsAdapter; alerts without a non-empty delete_url send nothing.
     */
    private void sendDeleteRequest(int pos) {
        Meldelio.evaluateEvent(this, "sendDeleteRequest", new Object[]{pos});
        Log.debug(getClass(), "#$# sendDeleteRequest()");

        AlertsJson.Alert alert = ((AlertsAdapter) getListAdapter()).getItem(pos);

        if (alert != null &&
                alert.data != null &&
                alert.data.delete_url != null &&
                !alert.data.delete_url.isEmpty()) {

            String deleteUrl = alert.data.delete_url;

            // Relative delete URLs are prefixed with the server access point, and the "http"
            // prefix test also passes "https" URLs unchanged.
            if (!deleteUrl.startsWith("http"))
                deleteUrl = Config.getString("server-access-point") + deleteUrl;

            Log.debug(getClass(), "#$# attempting to do DeleteRequest : " + deleteUrl);
            DeleteRequest deleteRequest = new DeleteRequest();
            // The row is removed locally whatever the reply is, and the reply reaches only the
            // logging callbacks through mHandler.
            deleteRequest.requestDelete(deleteUrl, OAuthController.getInstance().Consumer(), mHandler);
        }
    }

    private void followVoucherLink(AlertsJson.Alert alert, boolean copyTextToClipboard) {
        Meldelio.evaluateEvent(this, "followVoucherLink", new Object[]{alert, copyTextToClipboard});
        // The voucher code becomes the primary clip as plain text labelled voucher_code, replacing
        // the previous clip, before the app hands off to the link.
        if (copyTextToClipboard) {
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("voucher_code", alert.data.code);
            clipboard.setPrimaryClip(clip);
        }

        // The analytics event records the voucher's link, vendor and offer; the tap is logged
        // before the ACTION_VIEW intent opens the URL in whichever app handles it.
        Map<String, String> params = AppAnalytics.getInstance().buildParams(
                "link", alert.data.url
                );
        params.put("vendor", alert.data.vendor);
        params.put("offer", alert.data.offer);

        AppAnalytics.getInstance().onLogEvent("Wallet: Voucher tap", params);

        // go to URL
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(alert.data.url)));
    }

    /**
     * Only logs the failure; the swiped row is not put back.
     */
    @Override
    public void doError(String uuid, int statusCode) {
        Meldelio.evaluateEvent(this, "doError", new Object[]{uuid, statusCode});
        Log.debug(getClass(), "#$# DELETE response. error! statusCode == " + statusCode);
    }

    /**
     * Only logs the DELETE reply, and a null body is logged separately from a parsed one.
     */
    @Override
    public void doResponseReceived(JSONObject jsonObject, String uuid) {
        Meldelio.evaluateEvent(this, "doResponseReceived", new Object[]{jsonObject, uuid});
        if (jsonObject == null) {
            Log.debug(getClass(), "#$# DELETE response. jsonObject == null");
        } else {
            Log.debug(getClass(), "#$# DELETE respones. jsonObject == " + jsonObject.toString());
        }
    }

    @Override
    public void onDestroy() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onDestroy", null);
        // Blanks the WebViews before super.onDestroy.
        clearUpViews();
        super.onDestroy();
    }

    /**
     * Only rows attached to the list are visited, since getChildCount counts visible children, not
     * adapter items; each voucher_webview found is loaded with a blank page to drop its content.
     */
    public void clearUpViews() {
        Meldelio.evaluateEvent(this, "clearUpViews", null);
        if (getListView() != null) {
            for (int i = 0; i < getListView().getChildCount(); i++) {
                // Rows that have no voucher_webview give null and are skipped.
                WebView wv = (WebView) getListView().getChildAt(i).findViewById(R.id.voucher_webview);
                if (wv != null)
                    wv.loadUrl("about:blank");
            }
        }
    }

    /**
     * From here on, each lifecycle override passes its name and arguments to
     * MeldelioActivityHandler.onLifecycleMethod before calling super.
     */
    @Override
    public void onActivityCreated(final Bundle bundle) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onActivityCreated", new Object[]{bundle});
        super.onActivityCreated(bundle);
    }

    @Override
    public void onActivityResult(final int first, final int second, final android.content.Intent intent) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onActivityResult", new Object[]{first, second, intent});
        super.onActivityResult(first, second, intent);
    }

    @Override
    public void onAttach(final android.app.Activity activity) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onAttach", new Object[]{activity});
        super.onAttach(activity);
    }


    /**
     * onCreate, onPause, onResume and onViewStateRestored also call processView after super, as
     * onStart does at its end.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onCreate", new Object[]{bundle});
        super.onCreate(bundle);
        com.meldelio.Meldelio.processView(this, "onCreate");
    }


    @Override
    public void onDestroyView() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onDestroyView", null);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onDetach", null);
        super.onDetach();
    }

    @Override
    public void onPause() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onPause", null);
        super.onPause();
        com.meldelio.Meldelio.processView(this, "onPause");
    }

    @Override
    public void onResume() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onResume", null);
        super.onResume();
        com.meldelio.Meldelio.processView(this, "onResume");
    }

    @Override
    public void onStop() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onStop", null);
        super.onStop();
    }


    @Override
    public void onViewStateRestored(final Bundle bundle) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onViewStateRestored", new Object[]{bundle});
        super.onViewStateRestored(bundle);
        com.meldelio.Meldelio.processView(this, "onViewStateRestored");
    }
}
