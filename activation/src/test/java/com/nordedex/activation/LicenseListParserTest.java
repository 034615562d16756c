/*
 * Checks the LicenseListParser subclasses against a canned -view listing held in LISTING, which
 * other tests reuse as store content and as parser input. VendorFeatureFilter selects by product
 * identity, and ListFeatureFilter selects by entitlement ID. Results are read as LicenseEntry
 * values once every line has gone through stdoutWritten.
 */
package com.nordedex.activation;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class LicenseListParserTest {

    /**
     * Two records, each started by a Trust Flags line. The first is trusted and has a three-line
     * continued INCREMENT plus a one-line one. The second is flagged **BROKEN** and has no type
     * line and no "Feature line(s):" header.
     */
    static final String[] LISTING = {
            "Trust Flags: FULLY TRUSTED",
            "Fulfillment Type: TRIAL",
            "Fulfillment ID: FID_1",
            "Entitlement ID: ENT-1",
            "Product ID: NAME=biologics;VERSION=1.0",
            "Feature line(s):",
            "INCREMENT biologics geneious 2015.1201 permanent uncounted \\",
            "\tVENDOR_STRING=\"Lab licence\" ISSUED=01-Dec-2010 \\",
            "\tSTART=01-Dec-2010 SIGN=\"0123 4567\"",
            "INCREMENT extras geneious 7.0 31-Dec-2014 uncounted ISSUED=01-Jan-2013 START=01-Jan-2013 SIGN=AB",
            "Trust Flags: **BROKEN**",
            "Fulfillment ID: FID_2",
            "Entitlement ID: ENT-2",
            "Product ID: other",
            "INCREMENT other vendor2 1.0 permanent uncounted ISSUED=01-Jan-2013 START=01-Jan-2013 SIGN=CD",
    };

    /**
     * Pushes each line through stdoutWritten in order and returns the same parser with its
     * subclass type kept.
     */
    static <T extends LicenseListParser> T feed(T parser, String... lines) {
        for(String line : lines) {
            parser.stdoutWritten(line);
        }
        return parser;
    }

    @Test
    void vendorFilterKeepsOneEntryPerFeatureOfTheVendor() {
        // Only FID_1's product, biologics, matches, and each of its two feature lines becomes its
        // own entry.
        VendorFeatureFilter parser = feed(new VendorFeatureFilter(new FeatureIdentity("biologics", "biologics", "1.0"), false), LISTING);
        List<LicenseListParser.LicenseEntry> entries = parser.getMatchingEntries();
        assertEquals(2, entries.size());
        // The continued feature appears as one line, with its backslashes and tabs gone and the
        // pieces joined by single spaces.
        assertEquals("INCREMENT biologics geneious 2015.1201 permanent uncounted VENDOR_STRING=\"Lab licence\" ISSUED=01-Dec-2010 START=01-Dec-2010 SIGN=\"0123 4567\"", entries.get(0).getFeatureText());
        assertEquals("biologics", entries.get(0).getFeatureName());
        assertEquals("extras", entries.get(1).getFeatureName());
        for(LicenseListParser.LicenseEntry entry : entries) {
            assertEquals("FID_1", entry.getFulfillmentId());
            assertEquals("ENT-1", entry.getEntitlementId());
            assertEquals("TRIAL", entry.getFulfillmentType());
            assertFalse(entry.isBroken());
        }
        assertNull(parser.getErrorMessage());
    }

    @Test
    void listFilterMatchesEntitlementIds() {
        // ENT-2 selects the broken record, which is still returned, flagged by isBroken.
        ListFeatureFilter parser = feed(new ListFeatureFilter(Arrays.asList("ENT-2")), LISTING);
        List<LicenseListParser.LicenseEntry> entries = parser.getMatchingEntries();
        assertEquals(1, entries.size());
        assertTrue(entries.get(0).isBroken());
        assertEquals("FID_2", entries.get(0).getFulfillmentId());
        assertEquals("other", entries.get(0).getFeatureName());
    }

    @Test
    void errorMessageTellsAnEmptyListingFromNoOutput() {
        // "No fulfillment records" means an empty listing, so there is no error.
        assertNull(feed(new ListFeatureFilter(Arrays.asList("ENT-1")), "No fulfillment records").getErrorMessage());
        // No output at all reads as the service not being installed.
        assertEquals("Looks like the licensing service isn't installed", new ListFeatureFilter(Arrays.asList("ENT-1")).getErrorMessage());
        // Unrecognised output gives the generic message.
        assertEquals("Unknown error", feed(new ListFeatureFilter(Arrays.asList("ENT-1")), "something else").getErrorMessage());
    }
}
