/*
 * Maps a version date and a plugin start date to an upgrade category number, using four fixed
 * yearly cutoffs built in the default time zone.
 */
package com.nordedex.activation;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class UpgradeWindows {
    public static int getUpgradeCategory(Date pluginStartDate, Date versionDate) {
        if(versionDate == null) {
            return -1;
        }
        // Checked newest first: 9, 8 or 7 need a version after the 2015, 2014 or 2013 cutoff and a
        // start before the 2012 cutoff. Otherwise the result is 6 if the version is after the 2012
        // cutoff, else 5.
        return versionDate.after(getCutoffDate2015()) && pluginStartDate.before(getCutoffDate2012()) ? 9 : versionDate
                .after(getCutoffDate2014()) && pluginStartDate.before(getCutoffDate2012()) ? 8 : versionDate
                .after(getCutoffDate2013()) && pluginStartDate.before(getCutoffDate2012()) ? 7 : (versionDate.after(getCutoffDate2012()) ? 6 : 5);
    }

    public static Date getCutoffDate2012() {
        Calendar cal = GregorianCalendar.getInstance();
        // 1 October 2012 at midnight in the default time zone.
        cal.set(2012, Calendar.OCTOBER, 1, 0, 0, 0);
        return cal.getTime();
    }

    private static Date getCutoffDate2013() {
        Calendar cal = GregorianCalendar.getInstance();
        cal.set(2013, Calendar.OCTOBER, 8, 0, 0, 0);
        return cal.getTime();
    }

    private static Date getCutoffDate2014() {
        Calendar cal = GregorianCalendar.getInstance();
        cal.set(2014, Calendar.OCTOBER, 7, 0, 0, 0);
        return cal.getTime();
    }

    private static Date getCutoffDate2015() {
        Calendar cal = GregorianCalendar.getInstance();
        cal.set(2015, Calendar.OCTOBER, 6, 0, 0, 0);
        return cal.getTime();
    }
}
