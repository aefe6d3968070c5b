package com.drarivex.shared.engine.social;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.engine.oAuth.TellyToFacebookOAuth;
import com.drarivex.shared.engine.types.NewsItemBase;
import com.drarivex.shared.engine.types.NewsItemDetails;

import java.util.List;

/**
 * Helper class that provides methods to facilitate sharing activities.
 *
 */
public class ShareHelper {
	
	/**
	 * Supported packages/channels for sharing. 
	 * 
	 */
	public enum SharePackage {
		TWITTER, FACEBOOK
	}

	/**
	 * Share the specified news item using the default channel.
	 * 
	 * @param newsItem The item to be shared.
	 * @param activity The Activity calling the method.
	 */
	public static void share(@NonNull NewsItemBase newsItem,
			@NonNull final Activity activity) {
		
		String shareString = null;
		String title = null;
		
		// A null or empty link falls back to the offline text, used as both the title and the
		// body.
		if (TextUtils.isEmpty(newsItem.link_url)) {
			// If the link URL is not specified we'll just do a "check this out" kind of thing.
			shareString = Config.getString("latest__sharetext_offline");
			title = Config.getString("latest__sharetext_offline");
			
			AppAnalytics.getInstance().shareCmsItemNoUrlStarted(newsItem.type);
			
		} else {
			title = newsItem.title;
			
			String fmt = null;
			// Only type codes 1, 2, 3 and 6 have a share text; 1 and 6 both use the news text. Any
			// other type leaves fmt null, so nothing is shared and no analytics event is logged.
			switch (newsItem.type) {
			case 1:
				fmt = Config.getString("latest__sharetext_news");
				break;
			case 2:
				fmt = Config.getString("latest__sharetext_gallery");
				break;
			case 3:
				fmt = Config.getString("latest__sharetext_video");
				break;
			case 6:
				fmt = Config.getString("latest__sharetext_news");
				break;
			}
			
			if (fmt != null) {
				// The link is substituted into the configured text's format specifier, e.g. "Watch
				// this: %s" with link L gives "Watch this: L". A text with no specifier shares
				// without the link.
				shareString = String.format(fmt, newsItem.link_url);
				
				AppAnalytics.getInstance().shareCmsItemUrlStarted(
						newsItem.id, newsItem.type, newsItem.title, newsItem.link_url);
			}
		}
		
		// Bring up the share chooser.
		if (shareString != null) {
			share(title, shareString, activity);
		}
	}
	
	/**
	 * Share the specified gallery image using the default channel.
	 * 
	 * @param item The gallery item being viewed.
	 * @param image The image being shared.
	 * @param activity The Activity calling the method.
	 */
	public static void share(@NonNull NewsItemBase item,
			@NonNull NewsItemDetails.GalleryImage image,
			@NonNull final Activity activity) {
		
		String shareString = null;
		String title = null;
		
		if ((image.share_url == null) || image.share_url.isEmpty()) {			
			// If the share URL is not specified we'll just do a "check this out" kind of thing.
			title = Config.getString("latest__sharetext_offline");
			shareString = Config.getString("latest__sharetext_offline");
			
			AppAnalytics.getInstance().shareCmsItemNoUrlStarted(item.type);
			
		} else {
			// An empty description falls back to the item title, and analytics records that chosen
			// title rather than item.title. The description must be non-null here.
			title = (!image.desc.isEmpty()) ? image.desc : item.title;
			
			// Create the default sharing content.
			final String fmt = Config.getString("latest__sharetext_gallery");			
			if (fmt != null) {
				shareString = String.format(fmt, image.share_url);
				
				AppAnalytics.getInstance().shareCmsItemUrlStarted(
						item.id, item.type, title, image.share_url);
			}
		}
		
		// Bring up the share chooser.
		if (shareString != null) {
			share(title, shareString, activity);
		}		
	}
	
	/**
	 * Share the specified text through a chooser of all apps that accept plain text.
	 * 
	 * @param title The title/subject of the share, if any.
	 * @param text The text to be shared.
	 * @param activity The Activity calling the method.
	 */
	public static void share(final String title, final String text, final Activity activity) {
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		// Title and subject extras are left out when the title is null or empty, and the receiving
		// app then picks its own.
		if (!TextUtils.isEmpty(title)) {
			shareIntent.putExtra(Intent.EXTRA_TITLE, title);
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		}
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		shareIntent.setType("text/plain");

		// Let the user choose.
		activity.startActivity(Intent.createChooser(shareIntent,
				Config.getString("share__share")));
	}

	/**
	 * Support sharing via other other channels like Twitter & Facebook as well.
	 * 
	 * @param pkg The requested channel.
	 * @param text The text to be shared.
	 * @param activity The Activity calling the method.
	 */
	public static void share(SharePackage pkg, final String text, final Activity activity) {
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		shareIntent.setType("text/plain");

		// See what options we have.
		final PackageManager pm = activity.getPackageManager();
		// MATCH_DEFAULT_ONLY lists only activities that accept implicit intents, which is how this
		// intent is sent if no Twitter app is found.
		final List<ResolveInfo> shareActivities = pm.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);

		switch (pkg) {
		case TWITTER:
			String twitterPackage = "com.twitter.android";
			boolean twitterInstalled = false;
			for (final ResolveInfo ri : shareActivities) {
				// This is a prefix match, so the first listed activity from any package whose name
				// starts with the Twitter package id wins. setClassName makes the intent explicit,
				// so no chooser is shown.
				if (ri.activityInfo.packageName.startsWith(twitterPackage)) {
					shareIntent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
					twitterInstalled = true;
					break;
				}
			}

			if (twitterInstalled) {
				activity.startActivity(shareIntent);
			} else {
				// Hmm, we got a # in the string so we want to encode it.
				final String escapedText = text.replace("#", "%23");
				
				Intent sendIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://twitter.com/intent/tweet?text=" + escapedText));
				activity.startActivity(Intent.createChooser(sendIntent,
						Config.getString("share__share")));
			}
			
			// This is logged in both branches, when the share UI is launched, not when the user
			// actually posts.
			AppAnalytics.getInstance().onLogEvent("Share:ViaTwitter");
			break;

		case FACEBOOK:
			shareFacebookViaSDK(text);
			break;
		}
		
	}

	/**
	 * Shares the specified text via Facebook.
	 * 
	 * @param text The text to be shared.
	 */
	static public void shareFacebookViaSDK(final String text) {
		AppAnalytics.getInstance().onLogEvent("Share:ViaFacebook");
		TellyToFacebookOAuth.getInstance().shareResult(text);
	}
}
