package com.drarivex.shared.ui.utils;

import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.config.Config;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.joda.time.PeriodType;

/**
 * Date and elapsed-time formatting. Every pattern and wording comes from Config keys.
 */
public class DateUtils {

    /**
     * The constant for milliseconds per week.
     */
    public static final int MILLIS_PER_WEEK = 604800000;
    private static final int MILLIS_PER_SECOND = 1000;
    private static final int MILLIS_PER_MINUTE = 60000;
    private static final int MILLIS_PER_HOUR = 3600000;
    private static final int MILLIS_PER_DAY = 86400000;
    private static final int DAYS_PER_WEEK = 7;

    /**
     * @param date The {@link java.util.Date date} to be formatted
     * @return a nicely formatted string representing any {@link java.util.Date date} passed in
     * @see #formatRelativeDate(java.util.Date, boolean)
     */
    public static String formatRelativeDate( Date date ) {

    	return formatRelativeDate( date, false );
    }

    /**
     * @param date The {@link java.util.Date date} to be formatted
     * @param appendAgo Currently ignored
     *
     * @return a nicely formatted string representing any {@link java.util.Date date} passed in
     */
    public static String formatRelativeDate( Date date, boolean appendAgo ) {

        // Compare the date to the current date

        DateTime pub_date = new DateTime( date, DateTimeZone.UTC );
        DateTime now      = new DateTime( DateTimeZone.UTC );

        // PeriodType.time() has no day or larger fields, so hours keep counting past 24 (two days
        // gives 48). Minutes and seconds are 0–59 remainders.
        Period time_since_pub = new Period(pub_date, now, PeriodType.time());
        String title          = null;
        String s              = null;

        AppContextProvider.getContext();
        try {

            // For 1 h 30 min, hours is 1, minutes 30 and total 90, which takes the hours string
            // with "1". For 45 min, the minutes string gets "45".
            int total_minutes = (( time_since_pub.getHours()*60 )+ time_since_pub.getMinutes());

            // Relative text is used only under 24 hours and with at least one whole minute.
            // Everything else goes to the else branch.
            if (( time_since_pub.getHours() < 24 )&&( total_minutes > 0 )) {

                    if ( total_minutes < 60 ) {
                        // Less than an hour
                        title = Config.getString( "latest_date_time__elapsed_minutes" );
                        // The Config strings take the count as a single %s argument.
                        s = String.format( title, String.valueOf ( total_minutes ) );
                    } else {
                        // More than an hour
                        title = Config.getString( "latest_date_time__elapsed_hours" );
                        s = String.format( title, String.valueOf ( time_since_pub.getHours() ) );
                    }
            }
            else {

                // Display the seconds
                if ( total_minutes > 0 ) {

                    // Display the date in standard format
                    SimpleDateFormat sdf = new SimpleDateFormat( Config.getString( "latest__absolute_date_format_long" ));
                    // Reached at 24 hours or more. It formats the
                    // original date, not the period.
                    s = sdf.format( date );
                }
                else {

                    // Just display the seconds
                    title = Config.getString( "latest_date_time__elapsed_seconds" );
                    // Reached only under a minute. getSeconds() is the 0–59 remainder.
                    s = String.format( title, String.valueOf ( time_since_pub.getSeconds() ) );
                }
            }
        }
        catch ( IllegalArgumentException e ) {
            // Log the exception and report the error
            final AppAnalytics analytics = AppAnalytics.getInstance();
            // IllegalArgumentException covers malformed String.format strings and bad
            // SimpleDateFormat patterns. The exception message then becomes the returned text.
            analytics.onHandledException( e );
            s = e.getMessage();
        }

        return s;
    }

    /**
     * @param date The {@link java.util.Date date} to be formatted
     * @return a formatted string showing the date and time.
     */
    public static String formatAbsoluteDateTime(Date date) {

        String s;

        // Compare the date to the current date
        Calendar now = Calendar.getInstance();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // The same calendar day in the default time zone gets the short pattern. The year check
        // keeps the same day of another year on the long pattern.
        if (cal.get(Calendar.YEAR) == now.get(Calendar.YEAR) && cal.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
            s = Config.getString("latest__absolute_date_format_short");
        } else {
            s = Config.getString("latest__absolute_date_format_long");
        }

        SimpleDateFormat sdf = new SimpleDateFormat(s);
        return sdf.format(date);
    }
    public static String getTwitterTimeOffset( long time, long currentTime ) {

        String string = "";

        long delta_millis = (currentTime - time );
        // A time in the future is shown as one second.
        if ( delta_millis < 0 ) delta_millis = MILLIS_PER_SECOND;

        AppContextProvider.getContext();

        // Integer division truncates: 90,000 ms gives 1 minute, and 7,199,999 ms gives 1 hour.
        if ( delta_millis < MILLIS_PER_MINUTE ) {
            string = String.format( Config.getString( "twitter__social_s_ago" ), delta_millis / MILLIS_PER_SECOND );
        }
        else if ( delta_millis < MILLIS_PER_HOUR ) {
            string = String.format( Config.getString( "twitter__social_m_ago" ), delta_millis / MILLIS_PER_MINUTE );
        }
        else if ( delta_millis < MILLIS_PER_DAY ) {
            string = String.format( Config.getString( "twitter__social_h_ago" ), delta_millis / MILLIS_PER_HOUR );
        }
        else {
            // Transform date to correct format
            DateTime date = new DateTime( time, DateTimeZone.UTC );
            // Beyond a day, the date itself is shown, formatted in UTC with a Joda pattern from
            // Config.
            string = date.toString( Config.getString( "twitter__short_date_format" ) );
        }

        return string;
    }

    public static String getRelativeTimeOffset( long time, long currentTime ) {

        long delta_millis = (currentTime - time );
        // The difference is absolute, so future times read like past ones. The 1000 floor keeps
        // the result from showing 0 seconds.
        if ( delta_millis < 0 ) delta_millis = - delta_millis;
        if ( delta_millis < 1000 ) delta_millis = 1000;

        AppContextProvider.getContext();

        if ( delta_millis < MILLIS_PER_MINUTE) {
            return String.format( Config.getString( "twitter__social_s_ago" ), delta_millis / MILLIS_PER_SECOND );
        }
        else if ( delta_millis < MILLIS_PER_HOUR) {
            return String.format( Config.getString( "twitter__social_m_ago" ), delta_millis / MILLIS_PER_MINUTE );
        }
        else if ( delta_millis < MILLIS_PER_DAY) {
            return String.format( Config.getString( "twitter__social_h_ago" ), delta_millis / MILLIS_PER_HOUR );
        }
        else {
            // There is no upper band: 3 days 5 hours gives 3.
            return String.format( Config.getString( "twitter__social_d_ago" ), delta_millis / MILLIS_PER_DAY );
        }
    }

    /**
     * Marker form such as "/Date(1500)/", meaning 1500 ms after the epoch.
     */
    static private final String JSON_DATE_PREFIX = "/Date(";
    static private final String JSON_DATE_SUFFIX = ")/";
    public static Date parseJsonDate(String text) {

        Date date;
        // Either marker alone selects this branch. The 6-character prefix length and 2-character
        // suffix length are always cut off, and the rest must parse as a long or
        // NumberFormatException reaches the caller.
        if (text.startsWith(JSON_DATE_PREFIX) || text.endsWith(JSON_DATE_SUFFIX)) {
            long datelong = Long.valueOf(text.substring(JSON_DATE_PREFIX.length(), text.length() - JSON_DATE_SUFFIX.length()));
            date = new Date(datelong);
        } else {
            // iso 8601 format
            TimeZone tz = TimeZone.getTimeZone("UTC");
            SimpleDateFormat format;
            // The pattern is chosen by shape: 'T' with or without a '.' fraction, otherwise a
            // space-separated form with six fraction digits.
            if (text.contains("T")) {
                if (text.contains(".")) {
                    format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                } else {
                    format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                }
            } else {
                format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
                int dot = text.lastIndexOf('.');
                if (dot > -1 && text.length() - dot - 1 > 3) text = text.substring(0, dot + 4);
            }
            // The patterns carry no zone, so the text is read as UTC.
            format.setTimeZone(tz);
            try {
                date = format.parse(text);
            } catch (ParseException ex) {
                // Unparseable text yields the current time, so this method never returns null.
                date = new Date();
                Log.debug(Utils.class, "Could not parse date string in JSON from server. String == " + text);
            }
        }
        return date;
    }
    /**
     * @param date The date used as a source
     * @return The date as a string, formatted for display in a single line (eg Last updated NNN - with the '- Last Updated...' not included) i.e. eg. 23 minutes ago / Today - 14:03
     */
    public static String getSmallDateStringSingleLine(Date date) {
        // Get the last date/time and change the display depending on age
        String datestamp;

        // Absolute mode skips the spacer and double-line handling.
        final boolean ad = Config.getBoolean("latest-item-date-absolute");
        if (ad) {
            datestamp = DateUtils.formatAbsoluteDateTime(date);
            if (Config.getBoolean("latest-item-date-uppercase")) datestamp = datestamp.toUpperCase();
        } else {
            datestamp = DateUtils.formatRelativeDate(date);
            // Uppercasing happens before the suffix is appended, so the suffix keeps its Config
            // case.
            if (Config.getBoolean("latest-item-date-uppercase")) datestamp = datestamp.toUpperCase();
            // The suffix is added only when the text has neither a space nor a newline.
            if (DateUtils.getIndexOfSpacer(datestamp) == -1) {
                datestamp += " " + Config.getString("latest_date_time__ago");
            }
            // With double-line on, every space becomes a newline, including the one before the
            // suffix.
            if ((datestamp.contains(" "))&&(Config.getBoolean("latest-item-date-doubleline")) ){
                datestamp = datestamp.replace(" ", "\n");
            }
        }

        return datestamp;
    }

    /**
     * @param date The date used as a source
     * @return The date as a string, formatted for display in a double line (eg Last updated NNN - with the '- Last Updated...' not included) i.e. eg. 23 minutes ago / Today - 14:03
     */
    public static String getSmallDateStringDoubleLine(Date date) {
        // Get the last date/time and change the display depending on age
        String datestamp;

        final boolean ad = Config.getBoolean("latest-item-date-absolute");
        if (ad) {
            datestamp = DateUtils.formatAbsoluteDateTime(date);
            if (Config.getBoolean("latest-item-date-uppercase")) datestamp = datestamp.toUpperCase();
            // Unlike the single-line version, absolute mode here always splits at spaces, whatever
            // latest-item-date-doubleline says.
            if (datestamp != null) datestamp = datestamp.replace(" ", "\n");
        } else {
            datestamp = DateUtils.formatRelativeDate(date);
            if (Config.getBoolean("latest-item-date-uppercase")) datestamp = datestamp.toUpperCase();
            if (DateUtils.getIndexOfSpacer(datestamp) == -1) {
                datestamp += " " + Config.getString("latest_date_time__ago");
            }
            if ((datestamp.contains(" "))&&(Config.getBoolean("latest-item-date-doubleline")) ){
                datestamp = datestamp.replace(" ", "\n");
            }
        }

        return datestamp;
    }

    /**
     * @param txt The text to be searched
     * @return The index of first space or newline character in string where there is either a whitespace or newline, or both (otherwise -1)
     */
    public static int getIndexOfSpacer(String txt){

        boolean hasSpace   = false;
        boolean hasNewLine = false;

        // Returns the earlier of the first space and the first newline: "12 min\nago" gives 2. A
        // null txt throws NullPointerException.
        int idx    =  txt.indexOf(" ");
        int idxnl  =  txt.indexOf("\n");
        if (idx > -1)  hasSpace = true;
        if (idxnl > -1) hasNewLine = true;
        if ((hasSpace)&&(hasNewLine)){
            return ((idx < idxnl) ? idx : idxnl);
        } else if ((hasSpace)&&(!hasNewLine)){
            idx  = txt.indexOf(" ");
            return idx;
        } else if ((!hasSpace)&&(hasNewLine)){
            idx  = txt.indexOf("\n");
            return idx;
        } else {
            return -1;
        }

    }

}
