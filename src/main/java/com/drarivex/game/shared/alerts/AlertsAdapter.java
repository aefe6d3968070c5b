package com.drarivex.game.shared.alerts;

import android.graphics.PorterDuff;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meldelio.Meldelio;
import com.drarivex.game.shared.R;
import com.drarivex.game.shared.engine.types.AlertsJson;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.ui.utils.SendTrackingTask;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the alerts list
 * 
 */
public class AlertsAdapter extends BaseAdapter {

	private final ListFragment mFragment;

	private List<AlertsJson.Alert> mAlerts;

	private VoucherClickListener mVoucherClickListener;
	
	public enum AlertViewType {
		TYPE_SPONSOR_VOUCHER,
		TYPE_VOUCHER,
		TYPE_NO_ALERTS,
		TYPE_LOADING,
		TYPE_OFFLINE,
		TYPE_SPONSOR_VOUCHER_WEBVIEW,
		TYPE_VOUCHER_WEBVIEW
	}
	
	/**
	 * Cached once so getView can turn the ordinal from getItemViewType back into the enum without
	 * allocating an array per row.
	 */
	private final AlertViewType[] mAlertViewTypeValues = AlertViewType.values();

	private boolean mShowLoading = true;

	public AlertsAdapter(ListFragment fragment, VoucherClickListener voucherClickListener) {
		mFragment = fragment;
		mVoucherClickListener = voucherClickListener;
	}
	
	/**
	 * Set alerts
	 * 
	 * @param alerts
	 */
	public void setAlerts(final List<AlertsJson.Alert> alerts) {
		Meldelio.evaluateEvent(this, "setAlerts", new Object[]{alerts});
		
		// Copies the list, so later changes to the caller's list do not reach the adapter. A null
		// list throws.
		mAlerts = new ArrayList<AlertsJson.Alert>(alerts);
		
		notifyDataSetChanged();
		
	}
	public void clearAlerts() {
		Meldelio.evaluateEvent(this, "clearAlerts", null);
		
		// Empties only the adapter's copy, leaving the caller's list untouched.
		if (mAlerts != null) {
			mAlerts.clear();
		}
		
		notifyDataSetChanged();
		
	}

	@Override
	public int getCount() {
		Meldelio.evaluateEvent(this, "getCount", null);
		// With no alerts, or none set yet, the count is 1 so the list still shows one status row
		// at position 0.
		return (mAlerts != null && mAlerts.size() > 0) ? mAlerts.size() : 1;
	}
	
	public AlertsJson.Alert getAlert(int position) {
		// Returns null for the status row. Otherwise position must be within the list's range.
		return (mAlerts == null || mAlerts.size() == 0) ? null : mAlerts.get(position);
	}

	@Override
	public AlertsJson.Alert getItem(int position) {
		Meldelio.evaluateEvent(this, "getItem", new Object[]{position});
		return getAlert(position);
	}

	@Override
	public long getItemId(int position) {
		Meldelio.evaluateEvent(this, "getItemId", new Object[]{position});
		return 0;
	}
	
	/*
	 * The returned value is the ordinal of an AlertViewType, so the enum order must match the layouts used in getView.
	 */
	@Override
	public int getItemViewType(int position) {
		Meldelio.evaluateEvent(this, "getItemViewType", new Object[]{position});

		int viewType;

		if (mAlerts != null && mAlerts.size() > 0) {

			// Alerts
			switch (mAlerts.get(position).getAlertType()) {
			case SponsorVoucher:
				// A non-empty listDisplayUrl selects the web view layout. A null data, null URL or
				// empty URL falls back to the plain voucher row.
				viewType = (mAlerts.get(position).data != null && mAlerts.get(position).data.listDisplayUrl != null && !mAlerts
						.get(position).data.listDisplayUrl.isEmpty()) ? AlertViewType.TYPE_SPONSOR_VOUCHER_WEBVIEW
						.ordinal() : AlertViewType.TYPE_SPONSOR_VOUCHER.ordinal();
				break;

			default:
				viewType = (mAlerts.get(position).data != null && mAlerts.get(position).data.listDisplayUrl != null && !mAlerts
						.get(position).data.listDisplayUrl.isEmpty()) ? AlertViewType.TYPE_VOUCHER_WEBVIEW.ordinal()
						: AlertViewType.TYPE_VOUCHER.ordinal();
				break;
			}
		}
		
		// No alerts: show a single status row (loading, empty or offline)
		else {
			// The offline row takes precedence over mShowLoading when there is no connection.
			if (Utils.hasInternet()) {
				viewType = mShowLoading ? AlertViewType.TYPE_LOADING.ordinal() : AlertViewType.TYPE_NO_ALERTS.ordinal();
			}
			else {
				viewType = AlertViewType.TYPE_OFFLINE.ordinal();
			}
		}
		
		return viewType;
		
	}

	/*
	 * One row layout per AlertViewType
	 */
	public int getViewTypeCount() {
		Meldelio.evaluateEvent(this, "getViewTypeCount", null);
		// Must equal the number of AlertViewType constants, because getItemViewType returns their
		// ordinals and the list needs every type below this count.
		return AlertViewType.values().length;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view;
		final int viewType = getItemViewType(position);

		AlertViewType alertViewType = mAlertViewTypeValues[viewType];
		
		switch(alertViewType) {
		case TYPE_SPONSOR_VOUCHER_WEBVIEW:
		case TYPE_VOUCHER_WEBVIEW:
			view = createVoucherView(position, convertView, parent, true);
			break;
		case TYPE_SPONSOR_VOUCHER:
		case TYPE_VOUCHER:
			view = createVoucherView(position, convertView, parent);
			break;
		case TYPE_LOADING:
			view = View.inflate(mFragment.getActivity(), R.layout.li_alerts_loading, null);
			final TextView text = (TextView) view.findViewById(R.id.text_alerts_loading);
			text.setText(Config.getString("alerts__loading"));
			ProgressBar bar = (ProgressBar)view.findViewById(R.id.loading_spinner);
			if (bar != null) {
				bar.getIndeterminateDrawable().setColorFilter(AppContextProvider.getContext().getResources().getColor(R.color.highlight_text),
						android.graphics.PorterDuff.Mode.SRC_IN);
			}
			break;
		case TYPE_NO_ALERTS:
			view = View.inflate(mFragment.getActivity(), R.layout.li_alerts_no_notifications, null);
			// The no-alerts and offline layouts reuse the text_alerts_loading id for their
			// message.
			final TextView textNoAlerts = (TextView) view.findViewById(R.id.text_alerts_loading);
			textNoAlerts.setText(Config.getString("alerts__no_notifications"));
			break;
		case TYPE_OFFLINE:
			view = View.inflate(mFragment.getActivity(), R.layout.li_alerts_offline, null);
			final TextView textOffline = (TextView) view.findViewById(R.id.text_alerts_loading);
			textOffline.setText(Config.getString("alerts__offline"));
			break;
		default:
			view = createVoucherView(position, convertView, parent);
			break;
		}

		Meldelio.getViewReturnValue(view, position);
		Meldelio.processView(this, "getView");
		// The captured view is reset to null and -1 once processed.
		Meldelio.getViewReturnValue(null, -1);

		return view;

	}

	/**
	 * Builds the voucher row for an alert, without a web view.
	 * 
	 * @param position
	 * @param convertView
	 * @param parent
	 * 
	 * @return the voucher row
	 */
	private View createVoucherView(int position, View convertView, ViewGroup parent) {
		Meldelio.evaluateEvent(this, "createVoucherView", new Object[]{position, convertView, parent});
		
		return createVoucherView(position, convertView, parent, false);
		
	}
	
	/**
	 * Builds the voucher row for an alert and sends its shown-tracking request.
	 * 
	 * @param position
	 * @param convertView
	 * @param parent
	 * @param hasWebView
	 * 
	 * @return the voucher row
	 */
	private View createVoucherView(int position, View convertView, ViewGroup parent, boolean hasWebView) {
		Meldelio.evaluateEvent(this, "createVoucherView", new Object[]{position, convertView, parent, hasWebView});
		
		AlertsJson.Alert alert = getAlert(position);

		// Reuse the recycled view when it is a voucher row
		AlertVoucherListItem voucherView = null;
		// Only voucher rows are reused. Status rows are inflated fresh each time and ignore
		// convertView.
		if (convertView != null && convertView instanceof AlertVoucherListItem) {
			voucherView = (AlertVoucherListItem) convertView;
		}

		// Otherwise inflate a new one from the XML.
		if (voucherView == null) {

			// Passing parent applies its layout params to the row without attaching it
			LayoutInflater inflater = LayoutInflater.from(mFragment.getActivity());
			if(hasWebView) {
				voucherView = (AlertVoucherListItem) inflater.inflate(R.layout.li_alert_voucher_webview, parent, false);
			}
			else {
				voucherView = (AlertVoucherListItem) inflater.inflate(R.layout.li_alert_voucher, parent, false);
			}
		}
		
		// A recycled row is rebound to this position's alert, fragment and listener on every call.
		voucherView.setAlert(alert);
		voucherView.setParent(mFragment);
		voucherView.updateUI();
		voucherView.setVoucherClickListener(mVoucherClickListener);

		// Send the shown-tracking request if the alert has one
		if(alert != null) {
			try {
				if(alert.data != null && alert.data.data != null ) {
					if ((alert.data.data != null && alert.data.data.tracking_shown != null)) {
						
						long rand = System.nanoTime();
						// tracking_shown is used as a format pattern, filled with the nanoTime
						// value so each request URL differs. If the pattern has no specifier, the
						// argument is ignored.
						String urlString = String.format(alert.data.data.tracking_shown, rand);
						URL url = new URL(urlString);
						
						SendTrackingTask task = new SendTrackingTask();
						// A tracking request is sent every time a voucher row is bound, so
						// scrolling a row back into view sends it again.
						task.execute(url);
			    	}
				}

				
			} catch (MalformedURLException e) {
				// Tracking is best-effort; a malformed URL is ignored
			} catch (java.util.IllegalFormatException e) {
				// Tracking is best-effort; a bad format pattern is ignored
			}
		}
		
		return voucherView;
		
	}
	
	/**
	 * Specify if the list shows a loading row when there are no alerts
	 * 
	 * @param show
	 */
	public void showLoading(final boolean show) {
		Meldelio.evaluateEvent(this, "showLoading", new Object[]{show});

		mShowLoading = show;

		// Refreshes so an empty list switches between the loading and no-alerts rows.
		notifyDataSetChanged();

	}
	
	public void remove(int pos) {
		Meldelio.evaluateEvent(this, "remove", new Object[]{pos});
		// Out-of-range positions are ignored.
		if (pos >= 0 && pos < mAlerts.size()) {
			mAlerts.remove(pos);
		}
	}

}
