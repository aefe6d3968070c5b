/*
 * One voting event: its type, creation time in UTC milliseconds, vote counts, contestant, user,
 * free text and error. It can be rendered in three ways: an analytics event sent through
 * AppAnalytics, a line built from a caller-supplied format array in getJSON, and fixed English
 * text in getReadableText. The constructor stamps the current time, and callers then fill the
 * public fields through the setters before rendering. Not every type is covered by every renderer.
 * logItemToFlurry sends nothing for VotesUpdated, LockedVotesUpdated and Unknown. getJSON returns
 * an empty string for VotesTimeout, VoteOpened, VoteClosed, the three IAP types and Unknown.
 */
package com.drarivex.inappvoting.engine.types;

import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.config.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.joda.time.DateTime;

public class VotingHistoryItem {

    /**
     * Prefix joined to each analytics event name; for example, the VotesSent case logs "Voting:
     * Votes sent".
     */
    public static String VOTING_LOGGING_EVENT_NAME = "Voting: ";

    /**
     * The constant order is significant: getJSON picks its format string by ordinal, so inserting
     * or reordering constants changes which string each type uses.
     */
    public enum VotingItemType {
        VotingItemTypeVotesSent,
        VotingItemTypeVotesConfirmed,
        VotingItemTypeVotesFailed,
        VotingItemTypeInitialisationOk,
        VotingItemTypeInitialisationFailed,
        VotingItemTypeLimitReached,
        VotingItemTypeReportSent,
        VotingItemTypeReportSentFailed,
        VotingItemTypeLoginFailed,
        VotingItemTypeLoginOK,
        VotingItemTypeVotesUpdated,
        VotingItemTypeLockedVotesUpdated,
        VotingItemTypeVotesTimeout,
        VotingItemTypeVoteOpened,
        VotingItemTypeVoteClosed,
        VotingItemTypeIAPStarted,
        VotingItemTypeIAPCompleted,
        VotingItemTypeIAPFailed,
        VotingItemTypeUnknown,
    }

    public Integer mID = 0;
    public VotingItemType mType = VotingItemType.VotingItemTypeUnknown;
    /**
     * Milliseconds since the epoch. Both formatters set the UTC time zone, so rendering does not
     * depend on the device zone.
     */
    public Long mDatetime = 0L;	// everything stored as UTC
    public Integer mVotes = 0;
    public Integer mVotesLeft = 0;
    public Integer mLockedVotes = 0;
    /**
     * Stays -1 until setVoteId is called; the VoteOpened and VoteClosed outputs show it as it
     * stands.
     */
    public Integer mVoteId = -1;
    public String mContestant = "";
    public String mUser = "";
    public String mText = "";
    /**
     * Empty by default. getJSON replaces an empty error with "unknown" for the three failure types
     * it handles.
     */
    public String mError = "";

    /**
     * Joda DateTime.now().getMillis() gives the current epoch milliseconds, so each item is
     * timestamped when it is created, not when it is logged.
     */
    public VotingHistoryItem() {
        mDatetime = DateTime.now().getMillis(); // now
    }


    public void setID(Integer ID) {
        mID = ID;
    }

    public void setType(VotingItemType Type) {
        mType = Type;
    }

    public void setVotes(int votes) {
        mVotes = votes;
    }

    public void setVotesLeft(int votes_left) {
        mVotesLeft = votes_left;
    }

    public void setLockedVotes(int num_locked) { mLockedVotes = num_locked; }

    public void setContestant(String contestant) {
        mContestant = contestant;
    }

    public void setUser(String user) {
        mUser = user;
    }

    public void setText(String text) {
        mText = text;
    }

    public void setError(String error) {
        mError = error;
    }

    public void setVoteId(int vote_id) { mVoteId = vote_id;}

    /**
     * Sends one analytics event whose name and parameters depend on mType. Example: VotesSent with
     * mVotes 3 and contestant "C" logs "Voting: Votes sent" with Votes=3 and Contestant=C. A type
     * with no case here falls to default and logs nothing.
     */
    public void logItemToFlurry() {
        Map<String,String> lParams;

        switch (mType) {
            case VotingItemTypeVotesSent:
                lParams = AppAnalytics.getInstance().buildParams("Votes", mVotes.toString());
                lParams.put("Contestant", mContestant);
                AppAnalytics.getInstance().onLogEvent(VOTING_LOGGING_EVENT_NAME+"Votes sent", lParams);
                break;
            case VotingItemTypeVotesConfirmed:
                lParams = AppAnalytics.getInstance().buildParams("Votes", mVotes.toString());
                lParams.put("Contestant",mContestant);
                AppAnalytics.getInstance().onLogEvent(VOTING_LOGGING_EVENT_NAME+"Votes confirmed", lParams);
                break;
            case VotingItemTypeVotesFailed:
                // The failure event starts from the Error parameter and adds Contestant and Votes,
                // so it carries three parameters.
                lParams = AppAnalytics.getInstance().buildParams("Error", mError);
                lParams.put("Contestant",mContestant);
                lParams.put("Votes", mVotes.toString());
                AppAnalytics.getInstance().onLogEvent(VOTING_LOGGING_EVENT_NAME+"Votes failed", lParams);
                break;
            case VotingItemTypeInitialisationOk:
                // Types with nothing to report use the overload without a parameter map.
                AppAnalytics.getInstance().onLogEvent(VOTING_LOGGING_EVENT_NAME+"Initialised Voting");
                break;
            case VotingItemTypeInitialisationFailed:
                lParams = AppAnalytics.getInstance().buildParams("Error", mError);
                AppAnalytics.getInstance().onLogEvent(VOTING_LOGGING_EVENT_NAME+"Initialised Voting failed", lParams);
                break;
            case VotingItemTypeLimitReached:
                AppAnalytics.getInstance().onLogEvent(VOTING_LOGGING_EVENT_NAME+"Voting Limit Reached");
                break;
            case VotingItemTypeReportSent:
                AppAnalytics.getInstance().onLogEvent(VOTING_LOGGING_EVENT_NAME+"Report sent");
                break;
            case VotingItemTypeReportSentFailed:
                lParams = AppAnalytics.getInstance().buildParams("Error", mError);
                AppAnalytics.getInstance().onLogEvent(VOTING_LOGGING_EVENT_NAME+"Report failed", lParams);
                break;
            case VotingItemTypeLoginFailed:
                lParams = AppAnalytics.getInstance().buildParams("Error", mError);
                AppAnalytics.getInstance().onLogEvent(VOTING_LOGGING_EVENT_NAME+"Registration failed", lParams);
                break;
            case VotingItemTypeLoginOK:
                AppAnalytics.getInstance().onLogEvent(VOTING_LOGGING_EVENT_NAME+"Registered with Voting");
                break;
            // Only the vote count is sent; a timed-out item's contestant and error are not sent to
            // analytics.
            case VotingItemTypeVotesTimeout:
                lParams = AppAnalytics.getInstance().buildParams("Votes",mVotes.toString());
                AppAnalytics.getInstance().onLogEvent(VOTING_LOGGING_EVENT_NAME+"Votes timed out", lParams);
                break;
            // The vote id is sent as text, so the default of -1 is sent as "-1" when it was never
            // set.
            case VotingItemTypeVoteOpened:
                lParams = AppAnalytics.getInstance().buildParams("vote id",mVoteId.toString());
                AppAnalytics.getInstance().onLogEvent(VOTING_LOGGING_EVENT_NAME+"Vote open", lParams);
                break;
            case VotingItemTypeVoteClosed:
                lParams = AppAnalytics.getInstance().buildParams("vote id",mVoteId.toString());
                AppAnalytics.getInstance().onLogEvent(VOTING_LOGGING_EVENT_NAME+"Vote closed", lParams);
                break;
            case VotingItemTypeIAPStarted:
                // For purchase events, mText carries the id sent under the parameter "id".
                lParams = AppAnalytics.getInstance().buildParams("id",mText.toString());
                AppAnalytics.getInstance().onLogEvent(VOTING_LOGGING_EVENT_NAME+"Purchase started", lParams);
                break;
            case VotingItemTypeIAPCompleted:
                lParams = AppAnalytics.getInstance().buildParams("id",mText.toString());
                AppAnalytics.getInstance().onLogEvent(VOTING_LOGGING_EVENT_NAME+"Purchase confirmed", lParams);
                break;
            case VotingItemTypeIAPFailed:
                lParams = AppAnalytics.getInstance().buildParams("id",mText.toString());
                lParams.put("Error", mError);
                AppAnalytics.getInstance().onLogEvent(VOTING_LOGGING_EVENT_NAME+"Purchase failed", lParams);
                break;
            case VotingItemTypeUnknown:
            default:
                // do nothing
                break;
        }
    }

    /**
     * Builds one line from format[mType.ordinal()]. Each format string gets the formatted time
     * first, then the values for its type. The array must have at least 18 entries, the ordinal of
     * VotingItemTypeUnknown, one for each type before it. A null or shorter array returns ""
     * without formatting anything.
     */
    public String getJSON(String[] format) {
        String result = "";
        if ((format != null) &&
                (format.length >= VotingItemType.VotingItemTypeUnknown.ordinal())) {
            // make a formatted date
            SimpleDateFormat formatter = new SimpleDateFormat(Config.getString("inapp-voting-log-datefmt"));
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            String formatted_datetime = formatter.format(new Date(mDatetime)); // as UTC

            // get the format string that matches the item type
            String fmt = "";
            // The bounds check matters because the length test allows exactly 18 entries, one
            // fewer than the number of constants. With 18 entries, Unknown's ordinal is out of
            // range and fmt stays "".
            if (mType.ordinal() < format.length) {
                fmt = format[mType.ordinal()];
            }

            switch (mType) {
                // Sent and Confirmed share one argument list: time, vote count, contestant.
                // Example: the format "%s %d for %s" with time T, 2 votes and contestant "C" gives
                // "T 2 for C".
                case VotingItemTypeVotesSent:
                case VotingItemTypeVotesConfirmed:
                    result=String.format(fmt,formatted_datetime, mVotes, mContestant);
                    break;
                // Failure lines get the error as a fourth argument after the time, vote count and
                // contestant.
                case VotingItemTypeVotesFailed:
                    result=String.format(fmt, formatted_datetime, mVotes, mContestant,mError);
                    break;
                // Only the user id follows the time here; the error and vote fields are not
                // passed.
                case VotingItemTypeInitialisationOk:
                    result=String.format(fmt, formatted_datetime, mUser);
                    break;
                case VotingItemTypeInitialisationFailed:
                    // An empty error is replaced by "unknown", so the line never shows a blank
                    // reason. The same rule applies to ReportSentFailed and LoginFailed below.
                    if (!mError.isEmpty()) {
                        result=String.format(fmt, formatted_datetime, mError);
                    } else {
                        result=String.format(fmt, formatted_datetime, "unknown");
                    }
                    break;
                // Types that pass only the time need format strings with a single placeholder;
                // extra placeholders would make String.format throw.
                case VotingItemTypeLimitReached:
                    result=String.format(fmt, formatted_datetime);
                    break;
                case VotingItemTypeReportSent:
                    result=String.format(fmt, formatted_datetime);
                    break;
                case VotingItemTypeReportSentFailed:
                    if (!mError.isEmpty()) {
                        result=String.format(fmt, formatted_datetime, mError);
                    } else {
                        result=String.format(fmt, formatted_datetime, "unknown");
                    }
                    break;
                case VotingItemTypeLoginFailed:
                    if (!mError.isEmpty()) {
                        result=String.format(fmt, formatted_datetime, mError);
                    } else {
                        result=String.format(fmt, formatted_datetime, "unknown");
                    }
                    break;
                case VotingItemTypeLoginOK:
                    result=String.format(fmt, formatted_datetime);
                    break;
                // The two update types each pass one count: votes left here, locked votes in the
                // next case.
                case VotingItemTypeVotesUpdated:
                    result=String.format(fmt, formatted_datetime, mVotesLeft);
                    break;
                case VotingItemTypeLockedVotesUpdated:
                    result=String.format(fmt, formatted_datetime, mLockedVotes);
                    break;
                // These types have slots in the format array but produce "" here, since no format
                // call is made for them.
                case VotingItemTypeVotesTimeout:
                case VotingItemTypeVoteOpened:
                case VotingItemTypeVoteClosed:
                case VotingItemTypeIAPStarted:
                case VotingItemTypeIAPCompleted:
                case VotingItemTypeIAPFailed:
                    // unused format strings
                    break;
                case VotingItemTypeUnknown:
                default:
                    // do nothing
                    break;
            }
        }
        return (result);
    }

    /**
     * Fixed English text for display. It uses the hard-coded pattern "dd MM yyyy HH:mm:ss" in UTC
     * rather than the configured one, so it needs no Config lookup.
     */
    public String getReadableText() {
        String result = "";

        String date_format_backup = "dd MM yyyy HH:mm:ss";

        // make a formatted date
        SimpleDateFormat formatter = new SimpleDateFormat(date_format_backup);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String formatted_datetime = formatter.format(new Date(mDatetime)); // as UTC

        // The four vote types share one branch that builds the text from a verb phrase, the vote
        // count and the contestant.
        switch (mType) {
            case VotingItemTypeVotesSent:
            case VotingItemTypeVotesConfirmed:
            case VotingItemTypeVotesFailed:
            case VotingItemTypeVotesTimeout:
                // For VotesTimeout and VotesFailed the phrase already contains the time, so
                // formatted_datetime is cleared to keep the time from appearing twice.
                String PastTense = "";
                if (mType==VotingItemType.VotingItemTypeVotesSent) {
                    PastTense = "sent";
                } else if (mType==VotingItemType.VotingItemTypeVotesConfirmed) {
                    PastTense = "confirmed";
                } else if (mType==VotingItemType.VotingItemTypeVotesTimeout) {
                    PastTense = String.format("Vote timed out at \n%s", formatted_datetime);
                    formatted_datetime = "";
                } else {
                    PastTense = String.format("attempted at \n%s with error\n'%s'", formatted_datetime,mError);
                    formatted_datetime = "";
                }

                // A timeout message omits the vote count and contestant and consists only of its
                // phrase.
                if (mType==VotingItemType.VotingItemTypeVotesTimeout) {
                    if (!formatted_datetime.isEmpty()) {
                        result = String.format("%s at\n%s",PastTense,formatted_datetime);
                    } else {
                        result = String.format("%s",PastTense);
                    }
                } else {

                    // Example: a Confirmed item with 1 vote for "C" at time T gives "One vote for
                    // C confirmed at\nT". A Failed item with 2 votes and error E gives "2 votes
                    // for C attempted at \nT with error\n'E'".
                    if (mVotes == 1) {
                        result = "One vote";
                    } else {
                        result = String.format("%s votes", mVotes);
                    }

                    // The time is appended only for Sent and Confirmed, whose phrases do not
                    // already contain it.
                    if (!formatted_datetime.isEmpty()) {
                        result += String.format(" for %s %s at\n%s", mContestant, PastTense, formatted_datetime);
                    } else {
                        result += String.format(" for %s %s", mContestant,PastTense);
                    }
                }
                break;
            case VotingItemTypeInitialisationOk:
                result = String.format("Voting initialisation complete at\n%s\nUser ID: %s", formatted_datetime, mUser);
                break;
            case VotingItemTypeInitialisationFailed:
                // The error is printed as it stands; unlike getJSON, an empty error is not
                // replaced with "unknown".
                result = String.format("Voting initialisation at\n%s returned\n%s\nUser ID: %s", formatted_datetime, mError,mUser);
                break;
            case VotingItemTypeLimitReached:
                // The limit message shows only the user id and leaves out the time.
                result = String.format("Voting device limit reached\nUser ID: %s", mUser);
                break;
            case VotingItemTypeReportSent:
                result = String.format("Voting report problem sent at\n%s\n%s",formatted_datetime,mText);
                break;
            case VotingItemTypeReportSentFailed:
                result = String.format("Voting report problem failed at\n%s with error\n%s",formatted_datetime, mError);
                break;
            case VotingItemTypeLoginFailed:
                result = String.format("Vote registration failed at\n%s with error\n%s",formatted_datetime,mError);
                break;
            case VotingItemTypeLoginOK:
                result = String.format("Vote registration OK at\n%s",formatted_datetime);
                break;
            case VotingItemTypeVotesUpdated:
                result = String.format("Votes left updated to %s at\n%s", mVotesLeft, formatted_datetime);
                break;
            case VotingItemTypeLockedVotesUpdated:
                result = String.format("Locked votes updated to %s at\n%s", mLockedVotes, formatted_datetime);
                break;
            // An unset vote id prints as -1, for example "Vote Open (-1) at\nT".
            case VotingItemTypeVoteOpened:
                result = String.format("Vote Open (%s) at\n%s", mVoteId, formatted_datetime);
                break;
            case VotingItemTypeVoteClosed:
                result = String.format("Vote Closed (%s) at\n%s", mVoteId, formatted_datetime);
                break;
            case VotingItemTypeIAPStarted:
                result = String.format("Vote purchase started at\n%s\n%s",formatted_datetime,mText);
                break;
            case VotingItemTypeIAPCompleted:
                result = String.format("Vote purchase completed at\n%s\n%s",formatted_datetime,mText);
                break;
            // The failed-purchase text shows mText, not mError, after the time.
            case VotingItemTypeIAPFailed:
                result = String.format("Vote purchase failed at\n%s\n%s",formatted_datetime,mText);
                break;
            // Unknown, and any type without a case, returns "".
            case VotingItemTypeUnknown:
            default:
                // do nothing
                break;
        }

        return (result);
    }
}
