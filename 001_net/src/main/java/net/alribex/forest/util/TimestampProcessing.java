/*
 * Static helpers that reformat timestamp strings with SimpleDateFormat: one formats the current
 * time, one cuts the day out of that same format, and two parse day-name text after stripping a
 * CEST or CET zone name. Each converter parses with a source pattern and formats with a
 * destination pattern. On a ParseException it logs the error and returns its input, with any zone
 * name already removed, so a failed conversion still yields a string.
 */
package net.alribex.forest.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TimestampProcessing {

    public static final String DATE_FORMAT_NOW = "dd-MM-yyyy HH:mm:ss";

    /**
     * Uses the default time zone and locale; the result has the form getDayTimestamp parses, as
     * main shows.
     */
    public static String now() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
        return sdf.format(cal.getTime());
    }

    /* Takes a timestamp of form 04-06-2011 10:23:20
     * and returns only the day 04-06-2011
     */
    public static String getDayTimestamp(String strDate) {

        try {
            SimpleDateFormat sdfSource = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss");
            Date date = sdfSource.parse(strDate);
            SimpleDateFormat sdfDestination = new SimpleDateFormat("dd-MM-yyyy");
            strDate = sdfDestination.format(date);
        } catch (ParseException pe) {
            Logger.getLogger(TimestampProcessing.class.getName()).log(Level.SEVERE, null, pe);
        }
        // On failure the original string, time included, is returned.
        return strDate;
    }

    /* Takes a timestamp of form Mon Apr 26 10:39:23 CEST 2010
     * and returns 26-04_10 --> day & hour
     */
    public static String ConvertDate(String strDate) {

        // Only " CEST" is removed and the year stays; parse(String) stops once the pattern is
        // matched, so the year is ignored and the date falls in 1970, which dd-MM_HH never shows.
        strDate = strDate.replace(" CEST", "");
        // Day and month names such as Mon and Apr parse only when the default locale uses English
        // names.
        SimpleDateFormat sdfSource = new SimpleDateFormat("EEE MMM dd HH:mm:ss");
        Date date;
        try {
            date = sdfSource.parse(strDate);

            // HH prints a 24-hour clock, so 10:39 gives "26-04_10" and 22:39 gives
            // "26-04_22".
            SimpleDateFormat sdfDestination = new SimpleDateFormat("dd-MM_HH");
            strDate = sdfDestination.format(date);
        } catch (ParseException ex) {
            Logger.getLogger(TimestampProcessing.class.getName()).log(Level.SEVERE, null, ex);
        }
        return strDate;
    }

    /* Takes a timestamp of form Mon Apr 26 10:39:23 CEST 2010
     * and returns 2010-04-26 10:39:23
     */
    public static String ConvertTimestampForPostgres(String strDate) {

        System.out.println("\n*************Convert timestamp for POSTGRES: " + strDate);

        // Both zone names are removed so the year directly follows the seconds as the pattern
        // requires; with any other zone name parsing fails and the string comes back unchanged.
        strDate = strDate.replace(" CEST", "");
        strDate = strDate.replace(" CET", "");
        try {
            SimpleDateFormat sdfSource = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy");
            Date date = sdfSource.parse(strDate);
            SimpleDateFormat sdfDestination = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            strDate = sdfDestination.format(date);
        } catch (ParseException pe) {
            Logger.getLogger(TimestampProcessing.class.getName()).log(Level.SEVERE, null, pe);
        }
        System.out.println(" --> *************\n" + strDate);
        return strDate;
    }

    /**
     * Prints each conversion once for a manual check.
     */
    public static void main(String arg[]) {

        System.out.println("Now : " + TimestampProcessing.now());
        System.out.println("Conversion: " + TimestampProcessing.ConvertDate("Mon Apr 26 10:38:00 CEST 2010"));
        System.out.println("\nFor Postgres\n" + TimestampProcessing.ConvertTimestampForPostgres("Mon Apr 26 10:38:00 CEST 2010"));

        System.out.println("\ngetDayTimestamp" + TimestampProcessing.getDayTimestamp(now()));
    }
}
