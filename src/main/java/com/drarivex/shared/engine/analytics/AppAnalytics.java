/*
 * Turns app happenings (screen and view timing, content views, video and ad failures, sharing,
 * social login, contestant and voting actions) into named analytics events with small string maps.
 * The events go to the inherited onLogEvent, onStartTimedEvent, onEndTimedEvent and onError
 * methods. Callers reach the object through getInstance, which lazily creates one shared instance
 * held in a static field. Parameter maps all start from buildParams, so a null first key or value
 * is dropped, while keys put afterwards are stored even with null values. Timed events come in
 * start/end method pairs that build the same name string, and every method body first reports its
 * own name and arguments to Meldelio.evaluateEvent.
 */
package com.drarivex.shared.engine.analytics;

import android.content.Context;

import com.meldelio.Meldelio;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.types.NewsItemDetails;

import java.util.HashMap;
import java.util.Map;

/**
 * Reporting itself happens in AnalyticsWrapper's inherited methods, including the clicked* calls;
 * this class only chooses event names and assembles parameter maps.
 */
public class AppAnalytics extends AnalyticsWrapper {

  /**
   * Shared instance handed out by getInstance; it stays null until the first call.
   */
  private static AppAnalytics mInstance;

  /**
   * Uses the static form of evaluateEvent with the class name because no instance exists yet. The
   * first call constructs the object, and every later call returns that same object, so any state
   * the base class keeps is shared by all callers.
   */
  public static AppAnalytics getInstance() {
    Meldelio.evaluateEvent(
      null,
      "com.drarivex.shared.engine.analytics.AppAnalytics",
      "getInstance",
      null
    );
    if (mInstance == null) {
      mInstance = new AppAnalytics();
    }
    return mInstance;
  }

  /**
   * Returns the caller's map unchanged, or a fresh empty HashMap when given null, so the result is
   * never null and no extra keys are added here.
   */
  @Override
  protected Map<String, String> addGenericParams(Map<String, String> params) {
    Meldelio.evaluateEvent(this, "addGenericParams", new Object[]{ params });
    if (params == null) {
      params = new HashMap<String, String>();
    }
    return params;
  }

  /**
   * With a null screen name the map comes back empty, so ScreenStart and ScreenEnd still log, just
   * without a ScreenName entry.
   */
  private Map<String, String> buildScreenParams(String screenName) {
    Meldelio.evaluateEvent(this, "buildScreenParams", new Object[]{ screenName });
    return buildParams("ScreenName", screenName);
  }

  /**
   * Always returns a new mutable HashMap that callers keep adding to. The pair is stored only when
   * both key and value are non-null, so buildParams("ID", null) gives an empty map rather than a
   * null entry. The capacity of 1 is only a sizing hint, and later puts grow the map.
   */
  public Map<String, String> buildParams(String key1, String value1) {
    Meldelio.evaluateEvent(this, "buildParams", new Object[]{ key1, value1 });
    Map<String, String> params = new HashMap<String, String>(1);
    if (key1 != null && value1 != null) {
      params.put(key1, value1);
    }
    return params;
  }

  /**
   * "Home" becomes the timed event "Home:viewOnScreen". endViewOnScreen builds the identical
   * string, so a start and an end refer to the same event only when both get the same view_name.
   */
  public void startViewOnScreen(String view_name) {
    Meldelio.evaluateEvent(this, "startViewOnScreen", new Object[]{ view_name });
    onStartTimedEvent(view_name + ":viewOnScreen");
  }

  public void endViewOnScreen(String view_name) {
    Meldelio.evaluateEvent(this, "endViewOnScreen", new Object[]{ view_name });
    onEndTimedEvent(view_name + ":viewOnScreen");
  }

  /**
   * event must be non-null, since switching on a null enum throws NullPointerException. uid goes
   * through buildParams and is dropped when null, while name is put directly and kept even when
   * null.
   */
  public void onBuzzerEvent(BuzzerEvent event, String buzzer_name, String buzzer_uid) {
    Meldelio.evaluateEvent(
      this,
      "onBuzzerEvent",
      new Object[]{ event, buzzer_name, buzzer_uid }
    );
    Map<String, String> params = buildParams("uid", buzzer_uid);
    params.put("name", buzzer_name);
    // Fallback name, kept if no case below matches.
    String eventName = "Buzzer: Unspecified";
    switch (event) {
      case CHANGING_BUZZER:
        eventName = "Buzzer: Changing buzzer";
        break;
      case BLING_LOADED:
        eventName = "Buzzer: Bling loaded";
        break;
      case BUZZED:
        eventName = "Buzzer: Buzzed";
        break;
      case BLING_PRESSED :
        eventName = "Buzzer: Bling pressed";
        break;
      // There is no break, so control falls into default, which only breaks; the name stays
      // "Buzzer: Exploded".
      case EXPLODED :
        eventName = "Buzzer: Exploded";
      default:
        break;
    }
    onLogEvent(eventName, params);
  }

  /**
   * Sends a one-entry map such as {"ScreenName":"Home"}; onScreenEnd below sends the same map
   * under "ScreenEnd".
   */
  public void onScreenStart(String screenName){
    Meldelio.evaluateEvent(this, "onScreenStart", new Object[]{ screenName });
    onLogEvent("ScreenStart", buildScreenParams(screenName));
  }

  public void onScreenEnd(String screenName){
    Meldelio.evaluateEvent(this, "onScreenEnd", new Object[]{ screenName });
    onLogEvent("ScreenEnd", buildScreenParams(screenName));
  }

  public void onSponsorSplashScreenShown() {
    Meldelio.evaluateEvent(this, "onSponsorSplashScreenShown", null);
    onLogEvent("Sponsor splash screen shown");
  }

  /**
   * Begin and end use the same literal name, so these two calls bracket one timed event.
   */
  public void beginApplicationDidBecomeActive() {
    Meldelio.evaluateEvent(this, "beginApplicationDidBecomeActive", null);
    onStartTimedEvent("App:applicationDidBecomeActive");
  }

  public void endApplicationDidBecomeActive() {
    Meldelio.evaluateEvent(this, "endApplicationDidBecomeActive", null);
    onEndTimedEvent("App:applicationDidBecomeActive");
  }

  /**
   * For id 42 and title "Finals" this logs {"ID":"42","title":"Finals"}, then passes context to
   * clickedViewGallery, so one call makes two reports. The ID key is always present because a long
   * never converts to null.
   */
  public void galleryViewed(long id, String title, Context context) {
    Meldelio.evaluateEvent(
      this,
      "galleryViewed",
      new Object[]{ id, title, context }
    );
    Map<String, String> params = buildParams("ID", Long.toString(id));
    params.put("title", title);
    onLogEvent("Gallery Viewed", params);
    clickedViewGallery(context);
  }

  public void logCMSFilterChange(String filterName) {
    Meldelio.evaluateEvent(this, "logCMSFilterChange", new Object[]{ filterName });
    onLogEvent("CMS Filter Changed", buildParams("Category", filterName));
  }

  /**
   * Same ID/title map as galleryViewed, but under "News Article Viewed" and followed by
   * clickedViewArticle instead.
   */
  public void newsArticleViewed(long id, String title, Context context) {
    Meldelio.evaluateEvent(
      this,
      "newsArticleViewed",
      new Object[]{ id, title, context }
    );
    Map<String, String> params = buildParams("ID", Long.toString(id));
    params.put("title", title);
    onLogEvent("News Article Viewed", params);
    clickedViewArticle(context);
  }

  /**
   * Builds the ID/title map like galleryViewed but makes no clicked* call.
   */
  public void galleryImageViewed(long id, String title) {
    Meldelio.evaluateEvent(this, "galleryImageViewed", new Object[]{ id, title });
    Map<String, String> params = buildParams("ID", Long.toString(id));
    params.put("title", title);
    onLogEvent("Gallery Image Viewed", params);
  }

  /**
   * Same map shape as galleryImageViewed, only the event name differs.
   */
  public void videoDetailViewed(long id, String title) {
    Meldelio.evaluateEvent(this, "videoDetailViewed", new Object[]{ id, title });
    Map<String, String> params = buildParams("ID", Long.toString(id));
    params.put("title", title);
    onLogEvent("Video Detail Viewed", params);
  }

  /**
   * Shares the "Video Viewed" name with videoViewedByFilter. This variant carries only the ID,
   * with no filter key, and also calls clickedViewVideo.
   */
  public void videoViewedNoFilter(long id, Context context) {
    Meldelio.evaluateEvent(this, "videoViewedNoFilter", new Object[]{ id, context });
    Map<String, String> params = buildParams("ID", Long.toString(id));
    onLogEvent("Video Viewed", params);
    clickedViewVideo(context);
  }

  /**
   * filter is put directly and kept even when null; no context is taken, so no clicked* call
   * follows.
   */
  public void videoViewedByFilter(long id, String filter) {
    Meldelio.evaluateEvent(this, "videoViewedByFilter", new Object[]{ id, filter });
    Map<String, String> params = buildParams("ID", Long.toString(id));
    params.put("filter", filter);
    onLogEvent("Video Viewed", params);
  }

  /**
   * Routes a news item by its display_type string to one of the three view loggers; any other type
   * logs nothing. A null item or display_type throws NullPointerException, since the string switch
   * reads it first.
   */
  public void trackWebviewNewsItemFragment(NewsItemDetails item, Context context) {
    Meldelio.evaluateEvent(this, "trackWebviewNewsItemFragment", new Object[]{ item, context });
    switch (item.display_type) {
      case "photogallery":
        galleryViewed(item.id, item.title, context);
        break;
      case "article":
        newsArticleViewed(item.id, item.title, context);
        break;
      case "video":
        videoViewedNoFilter(item.id, context);
        break;
    }
  }

  public void goodItemForMainVideo() {
    Meldelio.evaluateEvent(this, "goodItemForMainVideo", null);
    onLogEvent("Good item for main video");
  }

  /**
   * A null URL leaves the map empty, but the impression is still logged.
   */
  public void mainVideoImpression(String videoUrl) {
    Meldelio.evaluateEvent(this, "mainVideoImpression", new Object[]{ videoUrl });
    onLogEvent(
      "Video:Impression - user started watching main video",
      buildParams("url", videoUrl)
    );
  }

  /**
   * error is the first key, so a null error drops it, while domain is always put.
   */
  public void sendTrackingTaskFailed(String error, String urlDomain) {
    Meldelio.evaluateEvent(
      this,
      "sendTrackingTaskFailed",
      new Object[]{ error, urlDomain }
    );
    Map<String, String> params = buildParams("error", error);
    params.put("domain", urlDomain);
    onLogEvent("sendTrackingTaskFailed", params);
  }

  /**
   * Carries no parameters, unlike the advert failure events below.
   */
  public void advertVideoImpression() {
    Meldelio.evaluateEvent(this, "advertVideoImpression", null);
    onLogEvent("Video:Impression - user started watching new ad");
  }

  /**
   * statusCode is always present as decimal text; url is kept even when null.
   */
  public void advertRequestAdSlotHttpException(int statusCode, String url) {
    Meldelio.evaluateEvent(
      this,
      "advertRequestAdSlotHttpException",
      new Object[]{ statusCode, url }
    );
    Map<String, String> params = buildParams("statusCode", Integer.toString(statusCode));
    params.put("url", url);
    onLogEvent("Video:advertRequestAdSlotHttpException", params);
  }

  public void advertRequestAdSlotException(String error, String url) {
    Meldelio.evaluateEvent(
      this,
      "advertRequestAdSlotException",
      new Object[]{ error, url }
    );
    Map<String, String> params = buildParams("error", error);
    params.put("url", url);
    onLogEvent("Video:advertRequestAdSlotException", params);
  }

  /**
   * Only an error key, dropped when the error text is null.
   */
  public void advertVastParseFailed(String error) {
    Meldelio.evaluateEvent(this, "advertVastParseFailed", new Object[]{ error });
    Map<String, String> params = buildParams("error", error);
    onLogEvent("Video:advertVastParseFailed", params);
  }

  public void advertMalformedTrackingUrl(String error, String url) {
    Meldelio.evaluateEvent(
      this,
      "advertMalformedTrackingUrl",
      new Object[]{ error, url }
    );
    Map<String, String> params = buildParams("error", error);
    params.put("url", url);
    onLogEvent("Video:advertMalformedTrackingUrl", params);
  }

  /**
   * The CMS address goes under the key "CMSURL".
   */
  public void mainVideoCmsLoadFailed(String cmsUrl) {
    Meldelio.evaluateEvent(this, "mainVideoCmsLoadFailed", new Object[]{ cmsUrl });
    onLogEvent("Main video CMS load failed", buildParams("CMSURL", cmsUrl));
  }

  /**
   * The name "Video:viewOnScreen" is the same string startViewOnScreen("Video") would build, so
   * the two methods address the same timed event.
   */
  public void startVideoViewOnScreen() {
    Meldelio.evaluateEvent(this, "startVideoViewOnScreen", null);
    onStartTimedEvent("Video:viewOnScreen");
  }

  public void endVideoViewOnScreen() {
    Meldelio.evaluateEvent(this, "endVideoViewOnScreen", null);
    onEndTimedEvent("Video:viewOnScreen");
  }

  public void videoMainVideoFailed() {
    Meldelio.evaluateEvent(this, "videoMainVideoFailed", null);
    onLogEvent("Video:mainVideoFailed");
  }

  /**
   * hasNetwork is read from Utils.hasInternet when this runs, not when the error occurred. For
   * what 1 and extra 2 with a connection, the map is {"hasNetwork":"true","what":"1","extra":"2"},
   * and all three keys are always present.
   */
  public void videoPlaybackError(int what, int extra) {
    Meldelio.evaluateEvent(
      this,
      "videoPlaybackError",
      new Object[]{ what, extra }
    );
    Map<String, String> params = buildParams("hasNetwork", Boolean.toString(Utils.hasInternet()));
    params.put("what", Integer.toString(what));
    params.put("extra", Integer.toString(extra));

    onLogEvent("VideoPlaybackError", params);
  }

  /**
   * The code goes under "what", the key videoPlaybackError also uses, with hasNetwork checked the
   * same way.
   */
  public void youTubeInitializationFailure(int error) {
    Meldelio.evaluateEvent(this, "youTubeInitializationFailure", new Object[]{ error });
    Map<String, String> params = buildParams("hasNetwork", Boolean.toString(Utils.hasInternet()));
    params.put("what", Integer.toString(error));

    onLogEvent("YouTubeInitializationFailure", params);
  }

  public void youTubePlaybackError(int error) {
    Meldelio.evaluateEvent(this, "youTubePlaybackError", new Object[]{ error });
    Map<String, String> params = buildParams("hasNetwork", Boolean.toString(Utils.hasInternet()));
    params.put("what", Integer.toString(error));
    onLogEvent("YouTubePlaybackError", params);
  }

  /**
   * Codes outside 0 to 2 leave eventName null; for example 3 logs nothing at all.
   */
  public void shareCmsItemNoUrlStarted(int display_type) {
    Meldelio.evaluateEvent(
      this,
      "shareCmsItemNoUrlStarted",
      new Object[]{ display_type }
    );
    String eventName = null;
    // display types: 0 = article, 1 = video, 2 = gallery
    switch (display_type) {
      case 0:
        eventName = "News Article:shareArticleNoURLStarted";
        break;
      case 1:
        eventName = "Video:shareVideoNoURLStarted";
        break;
      case 2:
        eventName = "Gallery:shareGalleryNoURLStarted";
        break;
    }
    // This guard is what keeps an unmapped code from reaching onLogEvent with a null name.
    if (eventName != null) {
      onLogEvent(eventName);
    }
  }

  /**
   * Uses the same code-to-name mapping as shareCmsItemNoUrlStarted. For id 7 and type 1 this logs
   * "Video:shareVideoURLStarted" with ID "7" plus URL and title, which are kept even when null.
   * Unknown types skip both the map and the log.
   */
  public void shareCmsItemUrlStarted(
    long id,
    int display_type,
    String item_title,
    String item_url
  ) {
    Meldelio.evaluateEvent(
      this,
      "shareCmsItemUrlStarted",
      new Object[]{ id, display_type, item_title, item_url }
    );
    String eventName = null;
    // display types: 0 = article, 1 = video, 2 = gallery
    switch (display_type) {
      case 0:
        eventName = "News Article:shareArticleURLStarted";
        break;
      case 1:
        eventName = "Video:shareVideoURLStarted";
        break;
      case 2:
        eventName = "Gallery:shareGalleryURLStarted";
        break;
    }
    if (eventName != null) {
      Map<String, String> params = buildParams("ID", Long.toString(id));
      params.put("URL", item_url);
      params.put("title", item_title);
      onLogEvent(eventName, params);
    }
  }

  /**
   * Success logs a bare name; only the failure event below carries parameters.
   */
  public void configFileLoadFromServerSucceeded() {
    Meldelio.evaluateEvent(this, "configFileLoadFromServerSucceeded", null);
    onLogEvent("Config: file load from server succeeded");
  }

  /**
   * ex must be non-null because ex.toString() is called. Throwable.toString gives the class name,
   * followed by the message when one is set.
   */
  public void configFileLoadFromServerFailed(Exception ex) {
    Meldelio.evaluateEvent(
      this,
      "configFileLoadFromServerFailed",
      new Object[]{ ex }
    );
    onLogEvent(
      "Config: file load from server failed",
      buildParams("error", ex.toString())
    );
  }

  public void interactionSeenEventStateChange() {
    Meldelio.evaluateEvent(this, "interactionSeenEventStateChange", null);
    onLogEvent("Interaction seen event state change");
  }

  /**
   * Reports through onError rather than onLogEvent. The three codes are always present as text,
   * while errorType and errorMessage are stored even when null.
   */
  public void facebookAuthenticationError (
    int httpResponseErrorCode,
    int facebookErrorCode,
    int facebookSubErrorCode,
    String errorType,
    String errorMessage
  ) {
    Meldelio.evaluateEvent(
      this,
      "facebookAuthenticationError",
      new Object[]{
        httpResponseErrorCode,
        facebookErrorCode,
        facebookSubErrorCode,
        errorType,
        errorMessage
      }
    );
    Map<String, String> params =
      buildParams("httpResponseErrorCode", Integer.toString(httpResponseErrorCode));
    params.put("facebookErrorCode", Integer.toString(facebookErrorCode));
    params.put("facebookSubErrorCode", Integer.toString(facebookSubErrorCode));
    params.put("errorType", errorType);
    params.put("errorMessage", errorMessage);
    onError("facebookAuthenticationError", params);
  }

  /**
   * These Facebook UI and result events carry no parameters, only distinct names.
   */
  public void facebookAuthenticationFailed() {
    Meldelio.evaluateEvent(this, "facebookAuthenticationFailed", null);
    onLogEvent("FB Authentication Failed");
  }

  public void facebookConnectPressed() {
    Meldelio.evaluateEvent(this, "facebookConnectPressed", null);
    onLogEvent("FB Connect Pressed");
  }

  public void facebookCancelPressed() {
    Meldelio.evaluateEvent(this, "facebookCancelPressed", null);
    onLogEvent("FB Cancel Pressed");
  }

  public void facebookAuthenticationSuccess() {
    Meldelio.evaluateEvent(this, "facebookAuthenticationSuccess", null);
    onLogEvent("FB Authentication Success");
  }

  public void facebookRequestFailed() {
    Meldelio.evaluateEvent(this, "facebookRequestFailed", null);
    onLogEvent("FB request failed");
  }

  public void facebookLogoutMenuPressed() {
    Meldelio.evaluateEvent(this, "facebookLogoutMenuPressed", null);
    onLogEvent("FB Logout Menu Pressed");
  }

  /**
   * Logged under the "Playalong View" prefix, separate from the Social View login tap further
   * down.
   */
  public void gameTappedTwitterLogin() {
    Meldelio.evaluateEvent(this, "gameTappedTwitterLogin", null);
    onLogEvent("Playalong View:Tapped twitter login");
  }

  public void twitterLogoutMenuPressed() {
    Meldelio.evaluateEvent(this, "twitterLogoutMenuPressed", null);
    onLogEvent("Twitter Logout Menu Pressed");
  }

  public void socialViewTwitterDidLogin() {
    Meldelio.evaluateEvent(this, "socialViewTwitterDidLogin", null);
    onLogEvent("Social View:Twitter did login");
  }

  /**
   * "" + errorCode yields the same decimal text as Integer.toString. The no-argument overload
   * below logs a different event name with no code.
   */
  public void socialViewTwitterDidNotLogin(int errorCode) {
    Meldelio.evaluateEvent(
      this,
      "socialViewTwitterDidNotLogin",
      new Object[]{ errorCode }
    );
    Map<String, String> params = buildParams("code", "" + errorCode);
    onLogEvent("Social View:Twitter did not login - error", params);
  }

  /**
   * Uses the same "code" key as the login failure, under its own event name.
   */
  public void socialViewTwitterFailedToGetRequestToken(int errorCode) {
    Meldelio.evaluateEvent(
      this,
      "socialViewTwitterFailedToGetRequestToken",
      new Object[]{ errorCode }
    );
    Map<String, String> params = buildParams("code", "" + errorCode);
    onLogEvent("Social View:Twitter fetch request token failed - error", params);
  }

  /**
   * Overload without a code; it shares the method name in evaluateEvent but logs a distinct event
   * name.
   */
  public void socialViewTwitterDidNotLogin() {
    Meldelio.evaluateEvent(this, "socialViewTwitterDidNotLogin", null);
    onLogEvent("Social View:Twitter did not login");
  }

  /**
   * Uses the same "code" key as the Social View Twitter failures.
   */
  public void twitterError(int error_code) {
    Meldelio.evaluateEvent(this, "twitterError", new Object[]{ error_code });
    Map<String, String> params = buildParams("code", Integer.toString(error_code));
    onLogEvent("Twitter error", params);
  }

  /**
   * Timed pair keyed by "Social View:viewDidAppear"; endSocialView must follow with the same
   * literal.
   */
  public void startSocialView() {
    Meldelio.evaluateEvent(this, "startSocialView", null);
    onStartTimedEvent("Social View:viewDidAppear");
  }

  public void endSocialView() {
    Meldelio.evaluateEvent(this, "endSocialView", null);
    onEndTimedEvent("Social View:viewDidAppear");
  }

  public void socialViewTappedTwitterLogin() {
    Meldelio.evaluateEvent(this, "socialViewTappedTwitterLogin", null);
    onLogEvent("Social View:Tapped twitter login");
  }

  /**
   * These tweet interaction events are plain names with no parameters.
   */
  public void socialViewTweetProfileFromListView() {
    Meldelio.evaluateEvent(this, "socialViewTweetProfileFromListView", null);
    onLogEvent("Social View:tweet profile from list view");
  }

  public void socialViewTweetFromSocialView() {
    Meldelio.evaluateEvent(this, "socialViewTweetFromSocialView", null);
    onLogEvent("Social View:Tweet from social view");
  }

  public void socialViewRetweet() {
    Meldelio.evaluateEvent(this, "socialViewRetweet", null);
    onLogEvent("Social View:Retweet");
  }

  public void socialViewRemoveRetweet() {
    Meldelio.evaluateEvent(this, "socialViewRemoveRetweet", null);
    onLogEvent("Social View:Remove Retweet");
  }

  public void socialViewFavouriteTweet() {
    Meldelio.evaluateEvent(this, "socialViewFavouriteTweet", null);
    onLogEvent("Social View:Favourite tweet");
  }

  public void socialViewUnfavouriteTweet() {
    Meldelio.evaluateEvent(this, "socialViewUnfavouriteTweet", null);
    onLogEvent("Social View:Unfavourite tweet");
  }

  public void socialViewTweetReply() {
    Meldelio.evaluateEvent(this, "socialViewTweetReply", null);
    onLogEvent("Social View:Tweet reply");
  }

  public void socialViewTweetFollow() {
    Meldelio.evaluateEvent(this, "socialViewTweetFollow", null);
    onLogEvent("Social View:Tweet follow");
  }

  public void socialViewTweetLinkPressed() {
    Meldelio.evaluateEvent(this, "socialViewTweetLinkPressed", null);
    onLogEvent("Social View:Tweet link pressed");
  }

  public void socialViewTweetExpand() {
    Meldelio.evaluateEvent(this, "socialViewTweetExpand", null);
    onLogEvent("Social View:Tweet expand pressed");
  }

  /**
   * Timed pair for the latest view; it is independent of the per-category pair below because the
   * names differ.
   */
  public void startLatestView() {
    Meldelio.evaluateEvent(this, "startLatestView", null);
    onStartTimedEvent("Latest View:viewDidAppear");
  }

  public void endLatestView() {
    Meldelio.evaluateEvent(this, "endLatestView", null);
    onEndTimedEvent("Latest View:viewDidAppear");
  }

  /**
   * category is concatenated, so null becomes "Latest Category null:viewDidAppear".
   * endLatestCategory must get the same category to form the same name.
   */
  public void startLatestCategory(String category) {
    Meldelio.evaluateEvent(this, "startLatestCategory", new Object[]{ category });
    onStartTimedEvent("Latest Category " + category + ":viewDidAppear");
  }

  public void endLatestCategory(String category) {
    Meldelio.evaluateEvent(this, "endLatestCategory", new Object[]{ category });
    onEndTimedEvent("Latest Category " + category + ":viewDidAppear");
  }

  /**
   * Parameters are attached only on start, and endContestantsView ends by name alone. The int id
   * is widened for Long.toString and gives the same digits, for example 5 becomes "5".
   */
  public void startContestantsView(int id, String name) {
    Meldelio.evaluateEvent(this, "startContestantsView", new Object[]{ id, name });
    Map<String, String> params = buildParams("id", Long.toString(id));
    params.put("contestant", name);
    onStartTimedEvent("Contestants View:viewDidAppear", params);
  }

  public void endContestantsView() {
    Meldelio.evaluateEvent(this, "endContestantsView", null);
    onEndTimedEvent("Contestants View:viewDidAppear");
  }

  /**
   * Same pattern as startContestantsView under its own event name, which endContestantDetailView
   * repeats.
   */
  public void startContestantDetailView(int id, String name) {
    Meldelio.evaluateEvent(
      this,
      "startContestantDetailView",
      new Object[]{ id, name }
    );
    Map<String, String> params = buildParams("id", Long.toString(id));
    params.put("contestant", name);
    onStartTimedEvent("Contestants: Tablet detail view", params);
  }

  public void endContestantDetailView() {
    Meldelio.evaluateEvent(this, "endContestantDetailView", null);
    onEndTimedEvent("Contestants: Tablet detail view");
  }

  /**
   * Timed pair without parameters.
   */
  public void startContestantsVideoView() {
    Meldelio.evaluateEvent(this, "startContestantsVideoView", null);
    onStartTimedEvent("Contestants Video View:viewDidAppear");
  }

  public void endContestantsVideoView() {
    Meldelio.evaluateEvent(this, "endContestantsVideoView", null);
    onEndTimedEvent("Contestants Video View:viewDidAppear");
  }

  /**
   * Here the name goes under "name", while the contestant view events use "contestant".
   */
  public void contestantsTappedTwitterFollow(long id, String name) {
    Meldelio.evaluateEvent(
      this,
      "contestantsTappedTwitterFollow",
      new Object[]{ id, name }
    );
    Map<String, String> params = buildParams("id", Long.toString(id));
    params.put("name", name);
    onLogEvent("Contestants: User pressed Twitter follow", params);
  }

  /**
   * id and the numeric uid are both always present; uid is stored under "instagram".
   */
  public void contestantsTappedInstagramFollow(long id, long uid, String name) {
    Meldelio.evaluateEvent(
      this,
      "contestantsTappedInstagramFollow",
      new Object[]{ id, uid, name }
    );
    Map<String, String> params = buildParams("id", Long.toString(id));
    params.put("instagram", Long.toString(uid));
    params.put("name", name);
    onLogEvent("Contestants: User pressed Instagram follow", params);
  }

  /**
   * Logs through the shared object from getInstance, then calls clickedSocialTab with the context.
   */
  public void instagramViewShown(Context context) {
    Meldelio.evaluateEvent(this, "instagramViewShown", new Object[]{ context });
    AppAnalytics.getInstance().onLogEvent("InstagramFragment:onResume");
    clickedSocialTab(context);
  }

  /**
   * A null instagramId drops the id key, while link is kept even when null. clickedInstagramPhoto
   * is called after the log.
   */
  public void instagramDetailViewed(String instagramId, String link, Context context) {
    Meldelio.evaluateEvent(
      this,
      "instagramDetailViewed",
      new Object[]{ instagramId, link, context }
    );
    Map<String, String> params = buildParams("id", instagramId);
    params.put("link", link);

    onLogEvent("InstagramDetail: viewed", params);
    clickedInstagramPhoto(context);
  }

  /**
   * Same map as instagramDetailViewed but with no clicked* call.
   */
  public void instagramDetailViewOnInstagramClicked(String instagramId, String link) {
    Meldelio.evaluateEvent(
      this,
      "instagramDetailViewOnInstagramClicked",
      new Object[]{ instagramId, link }
    );
    Map<String, String> params = buildParams("id", instagramId);
    params.put("link", link);

    onLogEvent("InstagramDetail: 'view on instagram' clicked", params);
  }

  /**
   * Starts "Content tab changed" with contestant and tab. endContestantsTabView ends it by the
   * same name without parameters.
   */
  public void startContestantsTabView(int id, String name, String tab) {
    Meldelio.evaluateEvent(
      this,
      "startContestantsTabView",
      new Object[]{ id, name, tab }
    );
    Map<String, String> params = buildParams("id", Long.toString(id));
    params.put("contestant", name);
    params.put("tab", tab);
    onStartTimedEvent("Content tab changed", params);
  }

  public void endContestantsTabView() {
    Meldelio.evaluateEvent(this, "endContestantsTabView", null);
    onEndTimedEvent("Content tab changed");
  }

  /**
   * Adds only the evaluateEvent call, then defers to the base handling.
   */
  @Override
  public void onHandledException(Exception ex) {
    Meldelio.evaluateEvent(this, "onHandledException", new Object[]{ ex });
    super.onHandledException(ex);
  }

  /**
   * Adds only the evaluateEvent call before the base class takes the user id.
   */
  @Override
  public void setUserId(String userId) {
    Meldelio.evaluateEvent(this, "setUserId", new Object[]{ userId });
    super.setUserId(userId);
  }

  /**
   * Timed pair for the vote view, ended by endVoteView with the same literal.
   */
  public void startVoteView() {
    Meldelio.evaluateEvent(this, "startVoteView", null);
    onStartTimedEvent("Vote View:viewDidAppear");
  }

  public void endVoteView() {
    Meldelio.evaluateEvent(this, "endVoteView", null);
    onEndTimedEvent("Vote View:viewDidAppear");
  }

  /**
   * Voting menu taps are logged as plain names with no parameters.
   */
  public void socialViewTappedVotingTerms() {
    Meldelio.evaluateEvent(this, "socialViewTappedVotingTerms", null);
    onLogEvent("Voting: Voting terms pressed");
  }

  public void socialViewTappedVotingFAQ() {
    Meldelio.evaluateEvent(this, "socialViewTappedVotingFAQ", null);
    onLogEvent("Voting: FAQs pressed");
  }

  public void socialViewTappedVotingHistory() {
    Meldelio.evaluateEvent(this, "socialViewTappedVotingHistory", null);
    onLogEvent("Voting: History pressed");
  }

  public void socialViewTappedReportProblem() {
    Meldelio.evaluateEvent(this, "socialViewTappedReportProblem", null);
    onLogEvent("Voting: Report a problem pressed ");
  }

  /**
   * The voting ad events all put the URL under "url"; a null URL gives an empty map, but the event
   * still logs.
   */
  public void inappVotingBannerAdClicked(String adUrl) {
    Meldelio.evaluateEvent(this, "inappVotingBannerAdClicked", new Object[]{ adUrl });
    Map<String, String> params = buildParams("url", adUrl);
    onLogEvent("Voting: Voting banner ad clicked", params);
  }

  public void inappVotingOtherWaysClicked(String websiteUrl) {
    Meldelio.evaluateEvent(
      this,
      "inappVotingOtherWaysClicked",
      new Object[]{ websiteUrl }
    );
    Map<String, String> params = buildParams("url", websiteUrl);
    onLogEvent("Voting: Other ways of voting pressed", params);
  }

  public void inappVotingAdsyncLaunchedClicked(String adUrl) {
    Meldelio.evaluateEvent(this, "inappVotingAdsyncLaunchedClicked", new Object[]{ adUrl });
    Map<String, String> params = buildParams("url", adUrl);
    onLogEvent("Voting: Adsync launched", params);
  }

  /**
   * The only unlock event without a URL parameter.
   */
  public void inappVotingVotesUnlockedViaNoAdsync() {
    Meldelio.evaluateEvent(this, "inappVotingVotesUnlockedViaNoAdsync", null);
    onLogEvent("Voting: Votes unlocked no adsync");
  }

  public void inappVotingVotesUnlockedViaAdsync(String adUrl) {
    Meldelio.evaluateEvent(this, "inappVotingVotesUnlockedViaAdsync", new Object[]{ adUrl });
    Map<String, String> params = buildParams("url", adUrl);
    onLogEvent("Voting: Votes unlocked via adsync", params);
  }

  public void inappVotingVotesUnlockedViaFailedAdsync(String adUrl) {
    Meldelio.evaluateEvent(this, "inappVotingVotesUnlockedViaFailedAdsync", new Object[]{ adUrl });
    Map<String, String> params = buildParams("url", adUrl);
    onLogEvent("Voting: Votes unlocked via failed adsync", params);
  }

  public void inappVotingVotesUnlockedViaHungAdsync(String adUrl) {
    Meldelio.evaluateEvent(this, "inappVotingVotesUnlockedViaHungAdsync", new Object[]{ adUrl });
    Map<String, String> params = buildParams("url", adUrl);
    onLogEvent("Voting: Votes unlocked via hung adsync", params);
  }

  public void inappVotingVotesUnlockedViaClosedAdsync(String adUrl) {
    Meldelio.evaluateEvent(this, "inappVotingVotesUnlockedViaClosedAdsync", new Object[]{ adUrl });
    Map<String, String> params = buildParams("url", adUrl);
    onLogEvent("Voting: Votes unlocked via closed adsync", params);
  }

  /**
   * The contestant id is always present as decimal text under "contestant_id".
   */
  public void inappVotingVoteForButtonPressed (int contestantId) {
    Meldelio.evaluateEvent(this, "inappVotingVoteForButtonPressed", new Object[]{ contestantId });
    Map<String, String> params = buildParams("contestant_id", Integer.toString(contestantId));
    onLogEvent("Voting: Vote For Button Pressed", params);
  }

  public void inappVotingTrackBannerAdShown(String adUrl) {
    Meldelio.evaluateEvent(this, "inappVotingTrackBannerAdShown", new Object[]{ adUrl });
    Map<String, String> params = buildParams("url", adUrl);
    onLogEvent("Voting: Voting banner ad seen", params);
  }

  public void inappVotingTrackLargeAdShown(String adUrl) {
    Meldelio.evaluateEvent(this, "inappVotingTrackLargeAdShown", new Object[]{ adUrl });
    Map<String, String> params = buildParams("url", adUrl);
    onLogEvent("Voting: Voting large ad seen", params);
  }

  /**
   * Buzzer actions that onBuzzerEvent maps to event names; each constant has its own case there.
   */
  public enum BuzzerEvent {
    CHANGING_BUZZER,
    BLING_LOADED,
    BUZZED,
    BLING_PRESSED,
    EXPLODED
  }

}
