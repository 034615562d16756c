/*
 * Checks the FlexLicenseParser subclasses by feeding them the utility's -view output line by line
 * through stdoutWritten, as a running command would. ProductLicenseParser keeps the records for
 * one product, and FulfillmentIdParser keeps those whose entitlement ID is in a given list. Both
 * are read through getMatchingEntries and getErrorMessage once feeding is done.
 */
package com.nordedex.activation;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class FlexLicenseParserTest {

    /**
     * Returns the same parser it was given, typed as the subclass, so a test can chain
     * construction, feeding and queries.
     */
    static <T extends FlexLicenseParser> T feed(T parser, String... lines) {
        for(String line : lines) {
            parser.stdoutWritten(line);
        }
        return parser;
    }

    @Test
    void productParserKeepsOneRecordPerFeatureOfTheProduct() {
        // The listing breaks the first INCREMENT over three lines. The record must hold it as one
        // line, with each trailing backslash and leading tab removed and the pieces joined by
        // single spaces, as the expected string below shows.
        ProductLicenseParser parser = feed(new ProductLicenseParser(new ProductDescriptor("Biologics", "biologics", "1.0"), false), LicenseListParserTest.LISTING);
        List<FlexLicenseParser.LicenseRecord> records = parser.getMatchingEntries();
        assertEquals(2, records.size());
        assertEquals("INCREMENT biologics geneious 2015.1201 permanent uncounted VENDOR_STRING=\"Lab licence\" ISSUED=01-Dec-2010 START=01-Dec-2010 SIGN=\"0123 4567\"", records.get(0).getFeatures());
        assertEquals("biologics", records.get(0).getProductName());
        assertEquals("extras", records.get(1).getProductName());
        // Type, fulfillment ID and entitlement ID come from the header above the feature lines, so
        // both features of FID_1 share them.
        for(FlexLicenseParser.LicenseRecord record : records) {
            assertEquals("FID_1", record.getFulfillmentId());
            assertEquals("ENT-1", record.getEntitlementId());
            assertEquals("TRIAL", record.getFulfillmentType());
            assertFalse(record.isBroken());
        }
        assertNull(parser.getErrorMessage());
    }

    @Test
    void fulfillmentIdParserMatchesEntitlementIds() {
        // Matching is by entitlement ID, and it picks up FID_2 even though its trust flags are
        // **BROKEN**; isBroken reports that flag rather than filtering it out.
        FulfillmentIdParser parser = feed(new FulfillmentIdParser(Arrays.asList("ENT-2")), LicenseListParserTest.LISTING);
        List<FlexLicenseParser.LicenseRecord> records = parser.getMatchingEntries();
        assertEquals(1, records.size());
        assertTrue(records.get(0).isBroken());
        assertEquals("FID_2", records.get(0).getFulfillmentId());
        assertEquals("other", records.get(0).getProductName());
    }

    @Test
    void errorMessageTellsAnEmptyListingFromNoOutput() {
        // A listing that reports no records is not an error.
        assertNull(feed(new FulfillmentIdParser(Arrays.asList("ENT-1")), "No fulfillment records").getErrorMessage());
        // A parser that was never fed reports the service as not installed.
        assertEquals("Looks like the licensing service isn't installed", new FulfillmentIdParser(Arrays.asList("ENT-1")).getErrorMessage());
        // Output that has some content but no recognisable record gives a generic message.
        assertEquals("Unknown error", feed(new FulfillmentIdParser(Arrays.asList("ENT-1")), "something else").getErrorMessage());
    }
}
