/*
 * Shows a gallery news item as a grid of images, with an optional HTML footer below it when the
 * gallery_grid_has_webview resource is true. The overrides populateViewDetails and
 * populateViewCommon fill the grid, footer, date and title from the item's details and base data.
 * The grid's adapter takes this fragment as its listener, so a tapped cell comes back through
 * imageSelected and opens the full-screen gallery at that image. When the footer is used, the grid
 * adapter is set a second time once the footer page finishes loading, and the scroll view is then
 * moved back to the top.
 */
package com.drarivex.contentbase.ui.fragments;

import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.drarivex.contentbase.R;
import com.drarivex.contentbase.engine.news.NewsItemStateStore;
import com.drarivex.contentbase.ui.activities.GalleryNewsItemFullActivity;
import com.drarivex.contentbase.ui.adapters.GalleryGridAdapter;
import com.drarivex.contentbase.ui.views.ExpandableHeightGridView;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.engine.types.NewsItemBase;
import com.drarivex.shared.engine.types.NewsItemDetails;
import com.drarivex.shared.ui.utils.DateUtils;
import com.drarivex.shared.ui.utils.SponsorshipTracking;

// This one uses the GridView for layout, optionally with a WebView footer
public class GalleryNewsItemGridFragment extends NewsItemFragment implements GalleryGridAdapter.GalleryGridAdapterListener
{
	/**
	 * Sends the sponsor-logo tracking event and a screen analytics event on every resume, before
	 * the base class resumes.
	 */
	@Override
	public void onResume()
	{
		SponsorshipTracking.sendTrackingEvent(SponsorshipTracking.Tracking.SPONSOR_LOGO);
		AppAnalytics.getInstance().onLogEvent("Latest:GalleryNewsItemGridFragment:onResume");
		super.onResume();
	}
	
	@Override
	protected int getLayoutResId()
	{
		return R.layout.frag_gallery_news_item_grid;
	}

	@Override
	protected void populateViewDetails(final View view, NewsItemDetails newsItemDetails)
	{
		super.populateViewDetails(view, newsItemDetails);

		final GridView galleryNewsItemPhotoGrid = (GridView)view.findViewById(R.id.galleryNewsItemPhotoGrid);
		// Passing this fragment as the adapter's listener is what routes cell taps to
		// imageSelected.
		galleryNewsItemPhotoGrid.setAdapter(new GalleryGridAdapter(this, getActivity(), newsItemDetails.gallery_images));
		// Final copy so the anonymous WebViewClient below can read the item when the page
		// finishes.
		final NewsItemDetails newsItem = newsItemDetails;
		AppAnalytics.getInstance().galleryViewed(newsItemDetails.id, newsItemDetails.title, getActivity());
		// Only layouts whose boolean resource is true take the footer path; otherwise the grid
		// alone is shown.
		if (getResources().getBoolean(R.bool.gallery_grid_has_webview))
		{
			// The footer layout must use an ExpandableHeightGridView; if the cast fails, an error
			// is logged, the activity is finished and no footer is set up.
			try
			{
				((ExpandableHeightGridView)galleryNewsItemPhotoGrid).setExpanded(true);
			}
			catch (ClassCastException e)
			{
				Log.error(getClass(), "#$# GridVew must be an ExpandableHeightGridView");
				getActivity().finish();
				return;
			}

			WebView webview = (WebView) view.findViewById(R.id.gallery_footer);
			webview.loadData(getHtml(newsItemDetails), "text/html", "UTF-8");
			WebSettings webSettings = webview.getSettings();
			// JavaScript is enabled for the description HTML shown in the footer.
			webSettings.setJavaScriptEnabled(true);
			webSettings.setDefaultTextEncodingName("utf-8");
			webview.loadDataWithBaseURL(null, getHtml(newsItemDetails), "text/html", "utf-8", null);
			// Default footer font size is 20 on tablets and 16 on other devices.
			if (Utils.isTablet())
			{
				webview.getSettings().setDefaultFontSize(20);
			}
			else
			{
				webview.getSettings().setDefaultFontSize(16);
			}

			webview.setWebViewClient(new WebViewClient()
			{
				@Override
				public void onPageFinished(WebView webView, String url)
				{
					// Runs after the footer HTML has loaded: it builds a fresh grid adapter over
					// the same images, logs an article view, and scrolls the outer scroll view to
					// the top-left.
					super.onPageFinished(webView, url);

					// load the images
					galleryNewsItemPhotoGrid.setAdapter(new GalleryGridAdapter(GalleryNewsItemGridFragment.this, getActivity(), newsItem.gallery_images));
					AppAnalytics.getInstance().newsArticleViewed(newsItem.id, newsItem.title, getActivity());

					ScrollView gallery_scrollview = (ScrollView)view.findViewById(R.id.gallery_grid_scrollview);
					gallery_scrollview.scrollTo(0, 0);
				}
			});
		}
	}

	
	/**
	 * Builds the footer HTML: a style block declaring a Georgia font face loaded from the app's
	 * assets and black link colour, then a black font tag, then the item's description as it
	 * stands.
	 */
	public String getHtml(NewsItemDetails newsItemDetails)
	{
		String body_html = newsItemDetails.description;
		String customFont =
	            "<style type='text/css'>"
                        + "@font-face {" + "font-family: MyFont;"
                        + "src: url('file:///android_asset/fonts/Georgia.ttf')} "
                        + "body {font-family: MyFont} "
                        + "a {color:#000000;}</style>";

		return   customFont + "<font color='black'>"+body_html;
	}

	@Override
	protected void populateViewCommon(View view, NewsItemBase newsItemBase)
	{
		super.populateViewCommon(view, newsItemBase);
		
		// The unread flag from the state store is passed to both date setters below.
		boolean isNew = NewsItemStateStore.getInstance().isUnread(newsItemBase);
		
		// The config flag chooses an absolute timestamp or a relative date with the "ago" variant;
		// either form can be upper-cased by a second flag.
		if(Config.getBoolean("latest-item-date-absolute"))
		{
			String datestamp = DateUtils.formatAbsoluteDateTime(newsItemBase.pubdateUtc);
			if (Config.getBoolean("latest-item-date-uppercase")){datestamp = datestamp.toUpperCase();}
			setDateText(view, datestamp, isNew);
		}
		else
		{
			String datestamp = DateUtils.formatRelativeDate(newsItemBase.pubdateUtc);
			if (Config.getBoolean("latest-item-date-uppercase")){datestamp = datestamp.toUpperCase();}
			setDateTextAppendingAgo(view, datestamp, isNew);
		}
		
		
		
		TextView galleryNewsItemTitleText = (TextView) view .findViewById(R.id.newsItemTitleText);
		galleryNewsItemTitleText.setText(newsItemBase.title);
	}

	@Override
	public void imageSelected(int index)
	{
		// Opens the full-screen gallery for the current item, starting at the tapped image's
		// index.
		GalleryNewsItemFullActivity.launch(getActivity(), getNewsItemDetails(), index);
	}

	/**
	 * Moves the grid's selection to an image, doing nothing if the view is gone, the grid is
	 * missing, or the index is out of range; with 12 images, index 12 or -1 is ignored and 0 to 11
	 * is applied.
	 */
	public void setSelectedIndex(int selectedIndex)
	{
		View rootView = getView();
		if (rootView == null)
		{
			return;
		}
		final GridView galleryNewsItemPhotoGrid = (GridView) rootView.findViewById(R.id.galleryNewsItemPhotoGrid);
		if (galleryNewsItemPhotoGrid == null)
		{
			return;
		}
		if (selectedIndex < 0 || selectedIndex >= galleryNewsItemPhotoGrid.getCount())
		{
			return;
		}
		galleryNewsItemPhotoGrid.setSelection(selectedIndex);
	}
}
