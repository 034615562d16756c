/*
 * Maps an upgrade's start date and a license issue date to a major version number by testing fixed
 * cutoff dates from newest to oldest.
 */
package com.nordedex.activation;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Works out the major version a license corresponds to from the dates involved in an upgrade.
 */
public class ReleaseVersion {
    /**
     * @param from          the date we are upgrading from
     * @param dateLicenseIssued  the date the new license was issued
     * @return an integer representing the major version number, or -1 if no issue date is given
     */
    public static int versionFor(Date from, Date dateLicenseIssued){
        if(dateLicenseIssued == null) {
            return -1;
        }

        // Tests run newest first, so the highest cutoff the issue date passes wins. Each of these
        // requires the start date to be before the 2012 cutoff. For example, a start of 2011-06-01
        // and an issue of 2015-01-01 passes only the 2014 cutoff, giving 8.
        if(dateLicenseIssued.after(getCutoff2018()) && from.before(getCutoff2012())) {
            return 2019;
        }

        if(dateLicenseIssued.after(getCutoff2017()) && from.before(getCutoff2012())) {
            return 11;
        }

        if(dateLicenseIssued.after(getCutoff2016()) && from.before(getCutoff2012())) {
            return 10;
        }

        if(dateLicenseIssued.after(getCutoff2015()) && from.before(getCutoff2012())) {
            return 9;
        }

        if(dateLicenseIssued.after(getCutoff2014()) && from.before(getCutoff2012())) {
            return 8;
        }

        if(dateLicenseIssued.after(getCutoff2013()) && from.before(getCutoff2012())){
            return 7;
        }

        // When the start date is on or after the 2012 cutoff, any issue date after that cutoff
        // gives 6; for example, a start in 2013 and an issue in 2019 gives 6.
        if(dateLicenseIssued.after(getCutoff2012())) {
            return 6;
        }

        // Issue dates on or before the 2012 cutoff give 5.
        return 5;
    }

    /**
     * Builds a new Date at midnight in the default time zone on each call; set() does not clear
     * milliseconds, so these carry over from the current time.
     */
    public static Date getCutoff2012() {
        Calendar cutoff2012 = GregorianCalendar.getInstance();
        cutoff2012.set(2012, Calendar.OCTOBER, 1, 0, 0, 0);
        return cutoff2012.getTime();
    }

    /**
     * Built the same way as the 2012 cutoff; after() is strict, so an issue date exactly on a
     * cutoff falls to the older version.
     */
    private static Date getCutoff2013() {
        Calendar cutoff2013 = GregorianCalendar.getInstance();
        cutoff2013.set(2013, Calendar.OCTOBER, 8, 0, 0, 0);
        return cutoff2013.getTime();
    }

    private static Date getCutoff2014() {
        Calendar cutoff2014 = GregorianCalendar.getInstance();
        cutoff2014.set(2014, Calendar.OCTOBER, 7, 0, 0, 0);
        return cutoff2014.getTime();
    }

    private static Date getCutoff2015() {
        Calendar cutoff2015 = GregorianCalendar.getInstance();
        cutoff2015.set(2015, Calendar.OCTOBER, 6, 0, 0, 0);
        return cutoff2015.getTime();
    }

    private static Date getCutoff2016() {
        Calendar cutoff2016 = GregorianCalendar.getInstance();
        cutoff2016.set(2016, Calendar.OCTOBER, 4, 0, 0, 0);
        return cutoff2016.getTime();
    }

    private static Date getCutoff2017() {
        Calendar cutoff2017 = GregorianCalendar.getInstance();
        cutoff2017.set(2017, Calendar.OCTOBER, 3, 0, 0, 0);
        return cutoff2017.getTime();
    }

    private static Date getCutoff2018() {
        Calendar cutoff2018 = GregorianCalendar.getInstance();
        cutoff2018.set(2018, Calendar.NOVEMBER, 6, 0, 0, 0);
        return cutoff2018.getTime();
    }
}
