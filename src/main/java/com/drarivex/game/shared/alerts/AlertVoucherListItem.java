/*
 * A list row that shows one voucher alert: its image, title, details, terms link, issued and
 * expiry times, and optional web content. After XML inflation, onFinishInflate finds the child
 * views and wires the click handlers. The caller then calls setParent, setAlert and
 * setVoucherClickListener, followed by updateUI, which fills the views from the alert, applies its
 * colours and resolves the delete URL. When a list display URL is present, updateUI also
 * configures the embedded WebView and loads that URL on the main thread. Taps on the row or the go
 * button pass the alert to the listener, and a terms tap opens the terms URL through the parent
 * fragment.
 */
package com.drarivex.game.shared.alerts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meldelio.Meldelio;
import com.squareup.picasso.Picasso;
import com.drarivex.game.shared.R;
import com.drarivex.game.shared.engine.types.AlertsJson;
import com.drarivex.game.shared.playalong.adsync.Html5Activity;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.ui.utils.DateUtils;
import com.drarivex.shared.ui.utils.SendTrackingTask;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/**
 * The row is its own click listener, so a tap anywhere outside the terms text and the go button
 * reaches onClick below.
 */
public class AlertVoucherListItem extends FrameLayout implements View.OnClickListener
{
	/**
	 * These URL fields start empty so the terms tap's isEmpty check is safe before updateUI runs.
	 * updateUI replaces each one only when the alert supplies a value, so otherwise the row keeps
	 * whatever it held before.
	 */
	public String mTermsUrl = "";
	public String mUrl = "";
	public String mListDisplayUrl = "";
	public String mDeleteUrl = "";

	/**
	 * The terms activity is launched through this fragment; while it is null, terms taps do
	 * nothing.
	 */
	private ListFragment mParentFragment;
	private AlertsJson.Alert mAlert;
	private VoucherClickListener mVoucherClickListener;
	public ImageView mImage;
	public TextView mIssued;
	public TextView mTitle;
	public TextView mDetails;
	public TextView mExpires;
	public TextView mTerms;
	public ImageView mGoButton;
	public WebView mWebView;
	private Context mContext;
	public ProgressBar mLoadingView;
	private FrameLayout mLayoutBG;

	/**
	 * The other two constructors chain here with a null AttributeSet and/or a zero style.
	 */
	public AlertVoucherListItem( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );
		mContext = context;

	}

	public AlertVoucherListItem( Context context )
	{
		this( context, null, 0 );
		mContext = context;
	}

	public AlertVoucherListItem( Context context, AttributeSet attrs )
	{
		this( context, attrs, 0 );
		mContext = context;

	}


	/**
	 * Runs once the children exist, binding them by id. In edit mode the layout preview skips all
	 * binding and listener setup. updateUI later uses most of these views without null checks;
	 * only mWebView is checked.
	 */
	@Override
	protected void onFinishInflate()
	{
		Meldelio.evaluateEvent(this, "onFinishInflate", null);

		super.onFinishInflate();
		if( !isInEditMode() )
		{
			mImage = (ImageView) findViewById( R.id.voucher_alert_image );
			mIssued = (TextView) findViewById( R.id.alert_issued_time );
			mTitle = (TextView) findViewById( R.id.voucher_title );
			mDetails = (TextView) findViewById( R.id.voucher_details );
			mExpires = (TextView) findViewById( R.id.voucher_expires );
			mTerms = (TextView) findViewById( R.id.voucher_tandcs );
			mGoButton = (ImageView) findViewById( R.id.voucher_go_button );
			mWebView = (WebView) findViewById( R.id.voucher_webview );
			mLoadingView = (ProgressBar) findViewById( R.id.loading_view );
			mLayoutBG = (FrameLayout) findViewById(R.id.alert_bg);

			// Covers the whole row. The terms text and the go button install their own listeners
			// below, so taps on them do not reach this one.
			setOnClickListener( this );

			if( mTerms != null )
			{
				// OR-ing in the underline flag keeps the paint flags the text already has.
				mTerms.setPaintFlags( mTerms.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG );
				mTerms.setOnClickListener( new OnClickListener()
				{
					@Override
					public void onClick( View arg0 )
					{
						Meldelio.evaluateEvent(this, "onClick", new Object[] { arg0 } );

						if( mParentFragment != null )
						{
							// Terms are opened only when a parent fragment is set and updateUI has
							// stored a non-empty terms URL. The analytics event carries mUrl, the
							// voucher's main link, as its link parameter.
							if( !mTermsUrl.isEmpty() )
							{
								Map<String, String> params = AppAnalytics.getInstance().buildParams( "link", mUrl );
								AppAnalytics.getInstance().onLogEvent( "Wallet: Terms link tap", params );

								mParentFragment.startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( mTermsUrl ) ) );
							}

						}
					}
				} );
			}

			if (mGoButton != null) {
				mGoButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						Meldelio.evaluateEvent(this, "onClick", new Object[]{view});
						// The listener is notified first, and the click-tracking request is sent
						// only when a listener is set.
						if (mVoucherClickListener != null) {
							mVoucherClickListener.onVoucherClicked(mAlert);

							try {
								if (mAlert != null && mAlert.data != null && mAlert.data.data != null && mAlert.data.data.tracking_click != null) {
									// Use CacheBuster for now
									long cacheBuster = System.nanoTime();
									// tracking_click is used as a format pattern, and the
									// nanosecond clock fills its placeholder so each request URL
									// differs. For example, a pattern ending in "cb=%d" with
									// cacheBuster 123 gives "cb=123". A malformed pattern or URL
									// is caught below, so tracking is silently skipped.
									String trackingClickPixelUrlString = String.format(mAlert.data.data.tracking_click, cacheBuster);
									URL trackingClickPixelUrl = new URL(trackingClickPixelUrlString);

									new SendTrackingTask().execute(trackingClickPixelUrl);
								}
							} catch (MalformedURLException should_not_happen) {
								// Intended to be empty
							} catch (java.util.IllegalFormatException bad_format) {
								// Intended to be empty
							}
						}
					}
				});
			}

		}


	}

	public void setParent( ListFragment parentFrag )
	{
		Meldelio.evaluateEvent(this, "setParent", new Object[] { parentFrag } );

		mParentFragment = parentFrag;
	}

	/**
	 * Only stores the alert; nothing on screen changes until updateUI is called.
	 */
	public void setAlert( AlertsJson.Alert alert )
	{
		Meldelio.evaluateEvent(this, "setAlert", new Object[] { alert } );

		mAlert = alert;
	}

	public void setVoucherClickListener( VoucherClickListener voucherClickListener )
	{
		Meldelio.evaluateEvent(this, "setVoucherClickListener", new Object[] { voucherClickListener } );

		mVoucherClickListener = voucherClickListener;
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void updateUI()
	{
		Meldelio.evaluateEvent(this, "updateUI", null);

		// With no alert or no alert data, the row is left exactly as it is.
		if( mAlert != null && mAlert.data != null )
		{
			if( mAlert.data.image != null )
			{
				// The image is requested at a square size taken from the alert_image_size
				// dimension, with both width and height passed to createParamUrl.
				int imageSize = mContext.getResources().getDimensionPixelSize( R.dimen.alert_image_size );
				final String imageUrl = ParamStringUtils.createParamUrl( mAlert.data.image, imageSize, imageSize );
				Picasso.with( getContext() ).load( imageUrl ).into( mImage );
			}


			// The default colours are applied only when there is no list display URL; otherwise
			// the views keep the colours they already had.
			if( mAlert.data != null && mAlert.data.listDisplayUrl != null && !mAlert.data.listDisplayUrl.isEmpty() )
			{
			}
			else
			{
				// Set defaults here
				mLayoutBG.setBackgroundResource(R.color.alert_bg);
				mIssued.setTextColor( getResources().getColor(R.color.alert_issued_time) );
				mTitle.setTextColor( getResources().getColor(R.color.alert_title) );
				mDetails.setTextColor( getResources().getColor(R.color.alert_details) );
				mTerms.setTextColor( getResources().getColor(R.color.alert_terms) );
				mExpires.setTextColor( getResources().getColor(R.color.alert_ends_in) );
			}


			// The go button is reset to white on each update before text_color may tint it.
			mGoButton.setColorFilter( Color.WHITE, PorterDuff.Mode.MULTIPLY );
			if( mAlert.data.data != null )
			{
				// Colours arrive without the leading '#'. For example, "FF8800" becomes "#FF8800"
				// before Color.parseColor. A string it cannot parse throws
				// IllegalArgumentException, which is not caught here.
				if( mAlert.data.data.background_color != null && !mAlert.data.data.background_color.isEmpty() )
				{
					String colorString = "#" + mAlert.data.data.background_color;
					int bg_color = Color.parseColor(colorString);
					mLayoutBG.setBackgroundColor(bg_color);
				}

				if( mAlert.data.data.text_color != null && !mAlert.data.data.text_color.isEmpty() )
				{
					String colorString = "#" + mAlert.data.data.text_color;
					int txt_color = Color.parseColor(colorString);
					mIssued.setTextColor( txt_color );
					mTitle.setTextColor( txt_color );
					mDetails.setTextColor( txt_color );
					mTerms.setTextColor( txt_color );
					mGoButton.setColorFilter(txt_color, PorterDuff.Mode.MULTIPLY);
				}

				// Applied after text_color, so a title colour overrides the shared text colour for
				// the title only. text_color never touches mExpires; only ends_in_color does.
				if( mAlert.data.data.title_color != null && !mAlert.data.data.title_color.isEmpty() )
				{
					String colorString = "#" + mAlert.data.data.title_color;
					int title_color = Color.parseColor(colorString);
					mTitle.setTextColor( title_color );
				}

				if( mAlert.data.data.ends_in_color != null && !mAlert.data.data.ends_in_color.isEmpty() )
				{
					String colorString = "#" + mAlert.data.data.ends_in_color;
					int endsin_color = Color.parseColor(colorString);
					mExpires.setTextColor( endsin_color );
				}

			}


			// Null fields leave the previous text in place rather than clearing it.
			if( mAlert.data.title != null )
			{
				mTitle.setText( mAlert.data.title );
			}
			if( mAlert.data.details != null )
			{
				mDetails.setText( mAlert.data.details );
			}

			if( mAlert.data.terms != null )
			{
				mTerms.setText( mAlert.data.terms );
			}

			if( mAlert.data.url != null )
			{
				mUrl = mAlert.data.url;
			}
			if( mAlert.data.terms_url != null )
			{
				mTermsUrl = mAlert.data.terms_url;
			}

			if( mAlert.data.expires != null )
			{
				// The expiry is turned into a relative offset from now and inserted into the
				// configured "voucher-ends-in" format string.
				String localisedTime = DateUtils.getRelativeTimeOffset( mAlert.data.expires.getTime(), System.currentTimeMillis() );
				mExpires.setText( String.format( Config.getString( "voucher-ends-in" ), localisedTime ) );
			}
			else
			{
				mExpires.setText( Config.getString( "voucher-no-expiry" ) );
			}

			if( mAlert.data.issued != null )
			{
				String localisedTime = DateUtils.getRelativeTimeOffset( mAlert.data.issued.getTime(), System.currentTimeMillis() );
				mIssued.setText( String.format( Config.getString( "voucher-issued" ), localisedTime ) );
				mIssued.setVisibility( View.VISIBLE );
			}
			else// keeps the item size consistent when there is no issue date
			{
				// INVISIBLE rather than GONE keeps the space, so every row has the same height.
				mIssued.setVisibility( View.INVISIBLE );
			}


			if (mAlert.data.delete_url != null && !mAlert.data.delete_url.isEmpty())
			{
				// The delete URL is made absolute. For example, an access point "A" and delete_url
				// "/x" give "A/x", while a URL already starting with "A" is kept as is.
				mDeleteUrl = mAlert.data.delete_url;
				String serverAccessPoint = Config.getString("server-access-point");
				if (!mDeleteUrl.startsWith(serverAccessPoint))
				{
					mDeleteUrl = serverAccessPoint + mDeleteUrl;
				}
			}

			// The WebView is optional in the layout; without it, all the web setup is skipped.
			if (mWebView == null) {
				Log.debug(getClass(), "#$# mWebView is NULL for '" + mAlert.data.title + "'!!! so not setting webview UI");
			}
			else {
				Log.debug(getClass(), "#$# mWebView is NOT NULL for '" + mAlert.data.title + "'!!! so setting webview UI");
				if (mAlert.data.listDisplayUrl != null && !mAlert.data.listDisplayUrl.isEmpty()) {
					Log.debug(getClass(), "#$# listDIsplayUrl is not null or empty, continuing");
					mListDisplayUrl = mAlert.data.listDisplayUrl;
					// Remote WebView debugging is switched on only on API 19 or later, and only
					// for debuggable builds.
					if (android.os.Build.VERSION.SDK_INT >= 19
							&& (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
						// KitKat Webview debug --> chrome://inspect
						WebView.setWebContentsDebuggingEnabled(true);
					}
					mWebView.setWebChromeClient(new WebChromeClient() {
					});

					WebSettings webSettings = mWebView.getSettings();
					webSettings.setJavaScriptEnabled(true);
					webSettings.setDomStorageEnabled(true);
					webSettings.setDatabaseEnabled(true);
					webSettings.setGeolocationEnabled(true);

					webSettings.setPluginState(WebSettings.PluginState.ON);

					if (android.os.Build.VERSION.SDK_INT >= 17) {
						webSettings.setMediaPlaybackRequiresUserGesture(false);
					}

					mWebView.setWebViewClient(new WebViewClient() {
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							Meldelio.evaluateEvent(this, "shouldOverrideUrlLoading", new Object[]{view, url});


							// exthttp = APP opens URL in browser
							// inthttp = APP opens URL in webview


							if (url.startsWith("inthttp")) {
								String urlToLoadInWebview = url.replaceFirst("inthttp", "http");
								Intent i = new Intent(mContext, Html5Activity.class);
								i.putExtra("HTML5_URL", urlToLoadInWebview);
								if (mContext != null) {
									mContext.startActivity(i);
								}
							} else {
								String urlToLoadInBrowser = url.replaceFirst("exthttp", "http");
								if (mContext != null) {
									mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlToLoadInBrowser)));
								}
							}
							return true;
						}

						// Shows the spinner while a page loads; onPageFinished hides it again, and
						// both events are logged with the URL.
						public void onPageStarted(WebView view, String url, Bitmap favicon) {
							Meldelio.evaluateEvent(this, "onPageStarted", new Object[]{view, url, favicon});

							Map<String, String> params = AppAnalytics.getInstance().buildParams("URL", url);
							AppAnalytics.getInstance().onLogEvent("Voucher WebView: Ad requested", params);

							if (mLoadingView != null) {
								mLoadingView.setVisibility(View.VISIBLE);
							}
							super.onPageStarted(view, url, favicon);
						}

						@Override
						public void onPageFinished(WebView view, String url) {
							Meldelio.evaluateEvent(this, "onPageFinished", new Object[]{view, url});

							Map<String, String> params = AppAnalytics.getInstance().buildParams("URL", url);
							AppAnalytics.getInstance().onLogEvent("Voucher WebView: Ad finished load", params);

							if (mLoadingView != null) {
								mLoadingView.setVisibility(View.GONE);
							}
							super.onPageFinished(view, url);
						}

						@Override
						public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
							// Load failures are only logged to analytics with their description;
							// the spinner is not hidden here.
							Meldelio.evaluateEvent(this, "onReceivedError", new Object[]{view, new Integer(errorCode), description, failingUrl});

							Map<String, String> params = AppAnalytics.getInstance().buildParams("URL", failingUrl);
							params.put("error", description);
							AppAnalytics.getInstance().onLogEvent("Voucher WebView: Ad failed load", params);
							super.onReceivedError(view, errorCode, description, failingUrl);
						}

					});

					// Routed through the helper because updateUI may be called off the main
					// thread.
					setWebViewUrlFromUiThread(mListDisplayUrl);

				}
				else {
					Log.debug(getClass(), "#$# listDIsplayUrl null or empty, returning");
				}
			}
		}
	}

	/**
	 * WebView calls must happen on the main thread. The URL is loaded directly when already there,
	 * and otherwise posted to the main looper. Exceptions from loadUrl are logged and reported as
	 * handled instead of being thrown. The log lines read mAlert.data.title, so an alert with data
	 * must be set first.
	 */
	private void setWebViewUrlFromUiThread(final String url)
	{
		Meldelio.evaluateEvent(this, "setWebViewUrlFromUiThread", new Object[] { url } );


		if(Looper.myLooper() == Looper.getMainLooper())
		{
			try {
				if (mWebView != null) {
					mWebView.loadUrl(url);
					Log.debug(getClass(), "#$# mWebView is not NULL for '" + mAlert.data.title + "' when trying to actually set url: " + url);
				} else {
					Log.debug(getClass(), "#$# mWebView is NULL for '" + mAlert.data.title + "' when trying to actually set url: " + url);
				}
			} catch(Exception e) {
				Log.error(getClass(),"mWebView.loadUrl(): " + e.getLocalizedMessage());
				AppAnalytics.getInstance().onHandledException(e);
			}
		}
		else
		{
			// The captured final url is used when the runnable later runs on the main thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run()
				{
					Meldelio.evaluateEvent(this, "run", null);

					try {
						if (mWebView != null) {
							mWebView.loadUrl(url);
							Log.debug(getClass(), "#$# mWebView is not NULL for '" + mAlert.data.title + "' when trying to actually set url: " + url);
						} else {
							Log.debug(getClass(), "#$# mWebView is NULL for '" + mAlert.data.title + "' when trying to actually set url" + url);
						}
					} catch(Exception e) {
						Log.error(getClass(),"mWebView.loadUrl(): " + e.getLocalizedMessage());
						AppAnalytics.getInstance().onHandledException(e);
					}
				}
			});
		}

	}

	/**
	 * A row tap only notifies the listener; unlike the go button, it sends no tracking request.
	 */
	@Override
	public void onClick( View v )
	{
		Meldelio.evaluateEvent(this, "onClick", new Object[] { v } );

		if( mVoucherClickListener != null )
		{
			mVoucherClickListener.onVoucherClicked( mAlert );
		}
	}


}
