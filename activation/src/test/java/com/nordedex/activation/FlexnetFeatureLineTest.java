/*
 * Checks how FlexnetFeatureLine splits a joined feature line into its name, dates, vendor string
 * and upgrade status, and checks UpgradeWindows.getUpgradeCategory, which maps an issue date and a
 * version date to a category number. PERMANENT and date are static so LicenseFeatureTest can reuse
 * them.
 */
package com.nordedex.activation;

import org.junit.jupiter.api.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.jupiter.api.Assertions.*;

class FlexnetFeatureLineTest {

    /**
     * Holds a quoted vendor string with a space in it and a quoted SIGN value, so parsing has to
     * respect quotes rather than splitting on every space.
     */
    static final String PERMANENT = "INCREMENT biologics geneious 2015.1201 permanent uncounted VENDOR_STRING=\"Lab licence\" ISSUED=01-Dec-2010 START=01-Dec-2010 SIGN=\"0123 4567\"";

    static Date date(String text) throws Exception {
        // The English locale lets month abbreviations such as Dec parse whatever the default
        // locale is; parse leaves the time at midnight, which matches dates from the parsed line.
        return new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).parse(text);
    }

    @Test
    void permanentFeatureGetsUpgradeStatusAndQuotedVendorString() throws Exception {
        FlexnetFeatureLine feature = new FlexnetFeatureLine(PERMANENT);
        assertEquals("biologics", feature.featureName);
        assertNull(feature.expiryDate);
        assertEquals(date("01-Dec-2010"), feature.issuedDate);
        assertEquals(date("01-Dec-2010"), feature.startDate);
        // A permanent line gets an upgrade status as text. Here, with 2015.1201 in the version
        // field, the expected version date is the first of December that year, and the status is
        // "9", matching the category test below.
        assertEquals("9", feature.upgradeStatus);
        assertEquals(date("01-Dec-2015"), feature.versionDate);
        assertEquals("Lab licence", feature.vendorString);
    }

    @Test
    void expiringFeatureGetsAnExtraDayAndNoUpgradeStatus() throws Exception {
        FlexnetFeatureLine feature = new FlexnetFeatureLine("FEATURE extras geneious 7.0 31-Dec-2014 uncounted ISSUED=01-Jan-2013 START=01-Jan-2013 SIGN=AB");
        // The expected expiry is the day after the date written in the line.
        assertEquals(date("01-Jan-2015"), feature.expiryDate);
        assertNull(feature.upgradeStatus);
        assertNull(feature.versionDate);
        // With no VENDOR_STRING present, the vendor string is empty rather than null.
        assertEquals("", feature.vendorString);
    }

    @Test
    void missingRequiredFieldsThrow() {
        // Each pass removes one required field, with its trailing space where it has one, from the
        // permanent line.
        for(String field : new String[] {"ISSUED=01-Dec-2010 ", "START=01-Dec-2010 ", "SIGN=\"0123 4567\""}) {
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> new FlexnetFeatureLine(PERMANENT.replace(field, "")));
            // The message names the field by its text before '=', e.g. "No SIGN in feature".
            assertEquals("No " + field.substring(0, field.indexOf('=')) + " in feature", e.getMessage());
        }
    }

    @Test
    void upgradeCategoryFollowsTheCutoffs() throws Exception {
        Date before2012 = date("01-May-2011");
        // For an early issue date, the category rises one step for each cutoff the version date
        // reaches, from 5 at the 2012 cutoff up to 9.
        assertEquals(9, UpgradeWindows.getUpgradeCategory(before2012, date("01-Dec-2015")));
        assertEquals(8, UpgradeWindows.getUpgradeCategory(before2012, date("01-Jan-2015")));
        assertEquals(7, UpgradeWindows.getUpgradeCategory(before2012, date("01-Jan-2014")));
        assertEquals(6, UpgradeWindows.getUpgradeCategory(before2012, date("01-Jan-2013")));
        assertEquals(5, UpgradeWindows.getUpgradeCategory(before2012, UpgradeWindows.getCutoffDate2012()));
        // A later issue date lowers the category for the same version date: 6 here against 9 for
        // the early issue date.
        assertEquals(6, UpgradeWindows.getUpgradeCategory(date("01-Jan-2013"), date("01-Dec-2015")));
        // A null version date yields -1 rather than an exception.
        assertEquals(-1, UpgradeWindows.getUpgradeCategory(before2012, null));
    }
}
