/*
 * Turns twitter4j statuses into text that Android views can show, and answers questions about the
 * signed-in account through TweetStore. In the linking path, the public addLinks scans a
 * TextView's text with a regex. makeUrl builds each link's URL from the match, a transform filter
 * and a scheme prefix, and applyLink attaches an analytics-reporting or app-forcing URLSpan. The
 * view then gets a LinkMovementMethod so the spans react to taps. The status helpers always read
 * the retweeted status's text or author when the status is a retweet, and replace entity URLs with
 * their display forms, either as plain text or as HTML anchors.
 */
package com.drarivex.contentbase.ui.utils;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import com.meldelio.Meldelio;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.config.Config;
import com.drarivex.shared.engine.social.twitter.TweetStore;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import twitter4j.HashtagEntity;
import twitter4j.MediaEntity;
import twitter4j.Status;
import twitter4j.URLEntity;
import twitter4j.User;
import twitter4j.UserMentionEntity;

public class SocialViewUtils {

    public static final Pattern mentionPattern = Pattern.compile("");
    public static final Pattern hashtagPattern = Pattern.compile("");
    /**
     * Android's built-in web URL pattern, for linking plain addresses in text.
     */
    public static final Pattern urlPattern = Patterns.WEB_URL;

    /**
     * Prefixes that makeUrl puts before matched text: mentions point at the user intent page with
     * the match as screen_name, and hashtags point at the mobile search path.
     */
    public static String mentionScheme = "https://twitter.com/intent/user?screen_name=";
    public static String hashtagScheme = "https://mobile.twitter.com/search/";

    public static final Linkify.TransformFilter sLinkificationFilter = new Linkify.TransformFilter() {
        @Override
        public final String transformUrl(final Matcher match, String url) {
            Meldelio.evaluateEvent(this, "transformUrl", new Object[]{match, url});
            return match.group();
        }
    };

    /**
     * Keeps only capture group 1, so any pattern used with this filter needs at least one
     * capturing group, or group(1) throws IndexOutOfBoundsException.
     */
    public static final Linkify.TransformFilter sHashtagLinkificationFilter = new Linkify.TransformFilter() {
        @Override
        public final String transformUrl(final Matcher match, String url) {
            Meldelio.evaluateEvent(this, "transformUrl", new Object[]{match, url});

            return match.group(1);
        }
    };

    /**
     * Adds link spans for every match of the pattern to the view's text and makes the links clickable.
     */
    public static void addLinks(TextView text, Pattern p, String scheme, Linkify.MatchFilter matchFilter, Linkify.TransformFilter transformFilter, boolean overrideUrl) {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.ui.utils.SocialViewUtils", "addLinks", new Object[]{text, p, scheme, matchFilter, transformFilter, overrideUrl});

        // The spans are built on a separate SpannableString and written back only when at least
        // one match was linked, so a view with no accepted matches keeps its text and movement
        // method.
        SpannableString s = SpannableString.valueOf(text.getText());

        if (addLinks(s, p, scheme, matchFilter, transformFilter, overrideUrl)) {

            text.setText(s);
            addLinkMovementMethod(text);
        }
    }

    /**
     * Without a LinkMovementMethod the URLSpans are drawn but don't respond to taps; an existing
     * LinkMovementMethod is kept, and nothing is installed when the view has link clicking turned
     * off.
     */
    private static void addLinkMovementMethod(TextView t) {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.ui.utils.SocialViewUtils", "addLinkMovementMethod", new Object[]{t});

        MovementMethod m = t.getMovementMethod();

        if ((m == null) || !(m instanceof LinkMovementMethod)) {

            if (t.getLinksClickable()) {
                t.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    /**
     * Returns true as soon as any match passes the match filter, which tells the caller whether to
     * reset the view's text. A null scheme becomes an empty prefix, so URLs are then only what the
     * transform filter returns.
     */
    private static boolean addLinks(Spannable s, Pattern p, String scheme, Linkify.MatchFilter matchFilter, Linkify.TransformFilter transformFilter, boolean overrideUrl) {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.ui.utils.SocialViewUtils", "addLinks", new Object[]{s, p, scheme, matchFilter, transformFilter, overrideUrl});

        boolean hasMatches = false;
        String prefix = (scheme == null) ? "" : scheme.toLowerCase();
        // makeUrl takes a prefix array, but this method always passes exactly one entry.
        String[] prefixes = {prefix};

        Matcher m = p.matcher(s);
        while (m.find()) {
            int start = m.start();
            int end = m.end();
            boolean allowed = true;

            if (matchFilter != null) {
                allowed = matchFilter.acceptMatch(s, start, end);
            }

            if (allowed) {

                // Group 0 is the full match; the transform filter may swap it for something else,
                // such as a capture group.
                String url = makeUrl(m.group(0), prefixes, m, transformFilter);
                applyLink(url, start, end, s, overrideUrl);
                hasMatches = true;
            }
        }

        return hasMatches;
    }

    private static String makeUrl(String url, String[] prefixes, Matcher m, Linkify.TransformFilter filter) {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.ui.utils.SocialViewUtils", "makeUrl", new Object[]{url, prefixes, m, filter});

        int i;

        if (filter != null) {
            url = filter.transformUrl(m, url);
        }

        boolean hasPrefix = false;

        for (i = 0; i < prefixes.length; i++) {

            // The first prefix that matches while ignoring case wins, and the loop stops there; a
            // case-sensitive check then decides whether the URL's own casing has to be replaced.
            if (url.regionMatches(true, 0, prefixes[i], 0, prefixes[i].length())) {
                hasPrefix = true;

                if (!url.regionMatches(false, 0, prefixes[i], 0, prefixes[i].length())) {
                    url = prefixes[i] + url.substring(prefixes[i].length());
                }

                break;
            }
        }

        if (!hasPrefix) {
            url = prefixes[0] + url;
        }

        return url;
    }

    /**
     * overrideUrl picks the span that opens a specific app directly; otherwise a plain span with
     * analytics is used. Both log a link press when tapped.
     */
    private static void applyLink(String url, int start, int end, Spannable text, boolean overrideUrl) {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.ui.utils.SocialViewUtils", "applyLink", new Object[]{url, start, end, text, overrideUrl});

        URLSpan span;

        if (overrideUrl) {
            span = new ForcedURLSpan(url);
        } else {
            span = new AnalyticURLSpan(url);
        }

        // With exclusive-exclusive flags, text typed right at either edge of the link is not added
        // to it.
        text.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Link span that keeps the color URLSpan sets but drops the underline.
     */
    public static class URLSpanNoUnderline extends URLSpan {

        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(@NonNull TextPaint drawState) {
            Meldelio.evaluateEvent(this, "updateDrawState", new Object[]{drawState});

            // The super call comes first because it switches underlining on; reversing the order
            // would bring the underline back.
            super.updateDrawState(drawState);
            drawState.setUnderlineText(false);
        }
    }

    /**
     * Logs the tap to analytics, then opens the URL with URLSpan's default handling.
     */
    public static class AnalyticURLSpan extends URLSpan {

        public AnalyticURLSpan(String url) {
            super(url);
        }

        @Override
        public void onClick(@NonNull View widget) {
            Meldelio.evaluateEvent(this, "onClick", new Object[]{widget});

            AppAnalytics.getInstance().socialViewTweetLinkPressed();

            super.onClick(widget);
        }
    }

    public static class ForcedURLSpan extends URLSpan {

        public ForcedURLSpan(String url) {
            super(!Character.isLetter(url.charAt(url.length() - 1)) && !Character.isDigit(url.charAt(url.length() - 1)) ? url.substring(0, url.length() - 1) : url); // drop one trailing character that is neither a letter nor a digit
        }

        @Override
        public void onClick(@NonNull View widget) {
            Meldelio.evaluateEvent(this, "onClick", new Object[]{widget});

            AppAnalytics.getInstance().socialViewTweetLinkPressed();

            // Checks whether the VIEW intent resolves to the system chooser; if so, it skips the
            // chooser by starting one of the matching activities directly.
            Uri uri = Uri.parse(getURL());
            Context context = widget.getContext();
            PackageManager packageManager = context.getPackageManager();

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

                ComponentName c = intent.resolveActivity(packageManager);
                // A ResolverActivity in the resolved class name means no single default handler
                // exists. When a concrete activity resolves, or nothing resolves, the default
                // URLSpan click runs.
                if (c != null && c.getClassName().contains(".ResolverActivity")) {

                    List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent,
                            PackageManager.MATCH_DEFAULT_ONLY);

                    boolean found = !resolveInfos.isEmpty();
                    if (found) {
                        // The last entry of the list PackageManager returns is launched; the
                        // second intent names that activity's class explicitly, so no chooser
                        // appears.
                        ResolveInfo resolveInfo = resolveInfos.get(resolveInfos.size() - 1);

                        context.startActivity(new Intent(Intent.ACTION_VIEW, uri).setClassName(
                                resolveInfo.activityInfo.packageName,
                                resolveInfo.activityInfo.name));
                    } else {
                        super.onClick(widget);
                    }
                } else {
                    super.onClick(widget);
                }
            } catch (ActivityNotFoundException e) {
                super.onClick(widget);
            }
        }
    }

    /**
     * Swaps every URLSpan in the text for a URLSpanNoUnderline with the same URL and range.
     */
    public static void removeUnderlines(Spannable text) {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.ui.utils.SocialViewUtils", "removeUnderlines", new Object[]{text});

        URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
        for (URLSpan span : spans) {
            // The range has to be read before removeSpan, because a span that has been removed no
            // longer has a start or end in the text.
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            text.removeSpan(span);
            span = new URLSpanNoUnderline(span.getURL());
            text.setSpan(span, start, end, 0);
        }
    }

    public static String getTweetUser(Status status, Context context) {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.ui.utils.SocialViewUtils", "getTweetUser", new Object[]{status, context});

        String user = "";
        if (status != null) {
            if (status.getUser() != null && status.getUser().getScreenName() != null) {
                user = "@" + status.getUser().getScreenName();
                if (status.isRetweet()) {
                    if (status.getRetweetedStatus() != null && status.getRetweetedStatus().getUser() != null
                            && status.getRetweetedStatus().getUser().getScreenName() != null) {
                        user = String.format(Config.getString("twitter__retweet_user_fm"),
                                status.getRetweetedStatus().getUser().getScreenName(),
                                status.getUser().getScreenName());
                    }
                }

                user += " ";
            }
        }
        return user;
    }

    /**
     * Returns the display name, not the screen name: the original author's for a retweet when it
     * is available, otherwise the poster's. Returns null when nothing is available.
     */
    public static String getTweetAuthor(Status status) {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.ui.utils.SocialViewUtils", "getTweetAuthor", new Object[]{status});

        String user = null;
        if (status != null) {
            if (status.getUser() != null && status.getUser().getName() != null) {
                user = status.getUser().getName();
                if (status.isRetweet()) {
                    if (status.getRetweetedStatus() != null && status.getRetweetedStatus().getUser() != null
                            && status.getRetweetedStatus().getUser().getName() != null) {
                        user = status.getRetweetedStatus().getUser().getName();
                    }
                }

            }
        }
        return user;
    }

    /**
     * For "@" and then "#", walks the text in chunks: each chunk ends one character after the next
     * occurrence and is moved to tempStatus. The loop ends when the character is missing or is the
     * text's last character, and the rest of the text is joined back on.
     */
    private static String handle_spl_char(String statusString) {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.ui.utils.SocialViewUtils", "handle_spl_char", new Object[]{statusString});

        String[] spl_char = {"@", "#"};
        for (String aSpl_char : spl_char) {
            boolean isSplCharAvl = true;
            String tempStatus = "";

            while (isSplCharAvl) {
                int IndexOfChar = statusString.indexOf(aSpl_char);
                if (IndexOfChar != -1 && IndexOfChar + 1 < statusString.length()) {
                    boolean engChar = String.valueOf(statusString.charAt(IndexOfChar + 1)).matches("");
                    if (engChar) {
                        statusString = statusString.replace(aSpl_char, "" + aSpl_char);
                        // Cutting at IndexOfChar + 2 keeps the character after the symbol in the
                        // processed part, so the next indexOf search starts past this occurrence.
                        tempStatus += statusString.substring(0, IndexOfChar + 2);
                        statusString = statusString.substring(IndexOfChar + 2, statusString.length());
                    } else {
                        statusString = statusString.replace(aSpl_char, "" + aSpl_char);
                        tempStatus += statusString.substring(0, IndexOfChar + 2);
                        statusString = statusString.substring(IndexOfChar + 2, statusString.length());
                    }
                } else {
                    break;
                }
            }
            statusString = tempStatus + statusString;
        }
        return statusString;
    }

    /**
     * Both status and, for retweets, getRetweetedStatus() must be non-null, since neither is
     * checked before getText().
     */
    private static String getTweetStatus(Status status) {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.ui.utils.SocialViewUtils", "getTweetStatus", new Object[]{status});

        String statusString = status.getText();
        if (status.isRetweet()) {
            statusString = status.getRetweetedStatus().getText();
        }

        return handle_spl_char(statusString);
    }

    /**
     * Replaces every occurrence of each entity's link with its shorter display form, first for URL
     * entities and then for media entities.
     */
    public static String getStatusWithDisplayURLs(Status status) {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.ui.utils.SocialViewUtils", "getStatusWithDisplayURLs", new Object[]{status});

        String statusString = getTweetStatus(status);
        for (URLEntity urlEntity : status.getURLEntities()) {
            if (statusString.contains(urlEntity.getURL())) {
                statusString = statusString.replace(urlEntity.getURL(), urlEntity.getDisplayURL());
            }
        }
        for (MediaEntity mediaEntity : status.getMediaEntities()) {
            if (statusString.contains(mediaEntity.getURL())) {
                statusString = statusString.replace(mediaEntity.getURL(), mediaEntity.getDisplayURL());
            }
        }
        return statusString;
    }

    public static String getStatusWithDisplayURLsAndLinks(Status status) {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.ui.utils.SocialViewUtils", "getStatusWithDisplayURLsAndLinks", new Object[]{status});

        // Newlines are removed and the text is HTML-encoded before any anchors are added, so tags
        // inserted later are not escaped. Each entity URL is encoded the same way so that
        // contains() and replace() can match it in the encoded text.
        String statusString = TextUtils.htmlEncode(getTweetStatus(status).replaceAll("\n", ""));
        for (URLEntity urlEntity : status.getURLEntities()) {
            String url = TextUtils.htmlEncode(urlEntity.getURL());
            if (statusString.contains(url)) {
                statusString = statusString.replace(url, "<a href='" + url + "'>" + TextUtils.htmlEncode(urlEntity.getDisplayURL()) + "");
            }
        }
        for (MediaEntity mediaEntity : status.getMediaEntities()) {
            String url = TextUtils.htmlEncode(mediaEntity.getURL());
            if (statusString.contains(url)) {
                statusString = statusString.replace(url, "<a href='" + url + "'>" + TextUtils.htmlEncode(mediaEntity.getDisplayURL()) + "");
            }
        }
        // Mentions and hashtags use replaceFirst, so each entity links only its first "@name" or
        // "#tag". Pattern.quote and quoteReplacement keep characters in names and URLs from being
        // read as regex syntax.
        for (UserMentionEntity userMentionEntity : status.getUserMentionEntities()) {
            String screenName = TextUtils.htmlEncode(userMentionEntity.getScreenName());
            if (statusString.contains(screenName)) {
                statusString = statusString.replaceFirst(Pattern.quote("@" + screenName), Matcher.quoteReplacement("<a href='https://twitter.com/" + screenName + "'>@" + screenName + ""));
            }
        }
        for (HashtagEntity hashtagEntity : status.getHashtagEntities()) {
            String hashtag = TextUtils.htmlEncode(hashtagEntity.getText());
            if (statusString.contains(hashtag)) {
                // %23 is the URL-encoded '#', so the search link queries the hashtag itself.
                statusString = statusString.replaceFirst(Pattern.quote("#" + hashtag), Matcher.quoteReplacement("<a href='https://twitter.com/search?q=%23" + hashtag + "'>#" + hashtag + ""));
            }
        }
        return statusString;
    }

    /**
     * Callbacks through which a tweet list item passes user actions to its host.
     * socialListItemAttemptingFollow returns a boolean answer to the host.
     */
    public static interface SocialListItemListener {
        public void socialListItemFollowRequested(Status status);

        public void socialListItemUnfollowRequested(Status status);

        public void socialListItemReplyRequested(Status status);

        public void socialListItemFavouriteRequested(Status status);

        public void socialListItemUnfavouriteRequested(Status status);

        public void socialListItemRetweetPressed(Status status);

        public boolean socialListItemAttemptingFollow(User user);

        public void socialListItemRequestLogin();
    }

    /**
     * Callbacks for Twitter login and for following or unfollowing a contestant.
     */
    public static interface TwitterClickListener {
        public void twitterLoginClicked();

        public void followContestantClicked();

        public void unfollowContestantClicked();
    }

    /**
     * For a retweet, this checks whether the account follows the original author, not the
     * retweeter; the account comes from TweetStore's shared instance.
     */
    public static Boolean isFollowingAuthor(Status status) {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.ui.utils.SocialViewUtils", "isFollowingAuthor", new Object[]{status});

        if (status.isRetweet()) {
            return TweetStore.getInstance().getAccount().isFriend(status.getRetweetedStatus().getUser());
        } else {
            return TweetStore.getInstance().getAccount().isFriend(status.getUser());
        }
    }

    /**
     * Compares the author's ID with the account's user ID, using the original author for retweets.
     * Throws NullPointerException when the needed status or user is missing.
     */
    public static Boolean isUsersTweet(Status status) {
        Meldelio.evaluateEvent(null, "com.drarivex.contentbase.ui.utils.SocialViewUtils", "isUsersTweet", new Object[]{status});

        if (status.isRetweet()) {
            return status.getRetweetedStatus().getUser().getId() == TweetStore.getInstance().getAccount().getUserId();
        } else {
            return status.getUser().getId() == TweetStore.getInstance().getAccount().getUserId();
        }
    }
}
