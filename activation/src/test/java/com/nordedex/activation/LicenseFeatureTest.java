/*
 * Runs the FlexnetFeatureLineTest cases against LicenseFeature, whose fields are expiry, issued,
 * start, timeLeft and upgradeDate. It also checks ReleaseVersion.versionFor, which maps an issue
 * date and an upgrade date to a version number. The permanent line and the date helper come from
 * FlexnetFeatureLineTest.
 */
package com.nordedex.activation;

import org.junit.jupiter.api.Test;

import java.util.Date;

import static com.nordedex.activation.FlexnetFeatureLineTest.PERMANENT;
import static com.nordedex.activation.FlexnetFeatureLineTest.date;
import static org.junit.jupiter.api.Assertions.*;

class LicenseFeatureTest {

    @Test
    void permanentFeatureGetsUpgradeValueAndQuotedVendorString() throws Exception {
        LicenseFeature feature = new LicenseFeature(PERMANENT);
        assertEquals("biologics", feature.featureName);
        assertNull(feature.expiry);
        assertEquals(date("01-Dec-2010"), feature.issued);
        assertEquals(date("01-Dec-2010"), feature.start);
        // The version field 2015.1201 yields upgradeDate on the first of December that year, and
        // timeLeft holds "9" as text, matching versionFor below.
        assertEquals("9", feature.timeLeft);
        assertEquals(date("01-Dec-2015"), feature.upgradeDate);
        assertEquals("Lab licence", feature.vendorString);
    }

    @Test
    void expiringFeatureGetsAnExtraDayAndNoUpgradeValue() throws Exception {
        LicenseFeature feature = new LicenseFeature("FEATURE extras geneious 7.0 31-Dec-2014 uncounted ISSUED=01-Jan-2013 START=01-Jan-2013 SIGN=AB");
        // Expiry is one day past the date written in the line; expiring lines get no timeLeft and
        // no upgradeDate.
        assertEquals(date("01-Jan-2015"), feature.expiry);
        assertNull(feature.timeLeft);
        assertNull(feature.upgradeDate);
        assertEquals("", feature.vendorString);
    }

    @Test
    void missingRequiredFieldsThrow() {
        // Removing ISSUED, START or SIGN must each fail with "No <field> in feature".
        for(String field : new String[] {"ISSUED=01-Dec-2010 ", "START=01-Dec-2010 ", "SIGN=\"0123 4567\""}) {
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> new LicenseFeature(PERMANENT.replace(field, "")));
            assertEquals("No " + field.substring(0, field.indexOf('=')) + " in feature", e.getMessage());
        }
    }

    @Test
    void releaseVersionFollowsTheCutoffs() throws Exception {
        Date before2012 = date("01-May-2011");
        // From the newest cutoff on, the result is the year itself (2019) rather than the next
        // small number after 11.
        assertEquals(2019, ReleaseVersion.versionFor(before2012, date("01-Jan-2019")));
        assertEquals(11, ReleaseVersion.versionFor(before2012, date("01-Jan-2018")));
        assertEquals(10, ReleaseVersion.versionFor(before2012, date("01-Jan-2017")));
        assertEquals(9, ReleaseVersion.versionFor(before2012, date("01-Dec-2015")));
        assertEquals(8, ReleaseVersion.versionFor(before2012, date("01-Jan-2015")));
        assertEquals(7, ReleaseVersion.versionFor(before2012, date("01-Jan-2014")));
        assertEquals(6, ReleaseVersion.versionFor(before2012, date("01-Jan-2013")));
        assertEquals(5, ReleaseVersion.versionFor(before2012, ReleaseVersion.getCutoff2012()));
        // The same upgrade date gives 6 for a later issue date, against 9 for an early one.
        assertEquals(6, ReleaseVersion.versionFor(date("01-Jan-2013"), date("01-Dec-2015")));
        // A null upgrade date gives -1.
        assertEquals(-1, ReleaseVersion.versionFor(before2012, null));
    }
}
