/*
 * Turns the text output of a license listing tool, one line per call to _stdoutWritten, into
 * LicenseRecord entries and keeps the ones a subclass accepts. A "Trust Flags" line starts a new
 * entry, and labelled lines fill in its IDs. Once a product ID is known, a line starting INCREMENT
 * or FEATURE begins a feature definition, which may run on over lines ending in a backslash. When
 * a feature ends, the entry goes to inRelevantFulfillment and is stored if accepted. A copy with
 * the same IDs and empty features then collects the next feature, so one fulfillment can produce
 * several records. The fields keep their state between calls, so lines must arrive in output
 * order.
 */
package com.nordedex.activation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class FlexLicenseParser extends CommandOutputListener {

    private static final String FULFILLMENT_ID = "Fulfillment ID: ";
    private static final String FULFILLMENT_TYPE = "Fulfillment Type: ";
    private static final String ENTITLEMENT_ID = "Entitlement ID: ";
    private static final String PRODUCT_ID = "Product ID: ";

    /**
     * The entry being filled; it stays null until the first "Trust Flags" line.
     */
    LicenseEntry currentEntry;
    /**
     * Records accepted by inRelevantFulfillment, in the order their features ended.
     */
    List<LicenseRecord> matchingEntries;
    /**
     * True while a feature definition is still open across continuation lines.
     */
    boolean inFeature = false;
    /**
     * Set by any output at all; getErrorMessage uses it to tell "no output" apart from other
     * failures.
     */
    boolean seenSomething = false;

    private static class LicenseEntry implements LicenseRecord {
        boolean broken = false;
        String fulfillmentId, fulfillmentType, productId, entitlementId;
        StringBuilder features = new StringBuilder();

        LicenseEntry() {
        }

        /**
         * Copies the flag and the IDs but not features, so the new entry starts with empty feature
         * text under the same fulfillment.
         */
        LicenseEntry(LicenseEntry copyFrom) {
            broken = copyFrom.broken;
            fulfillmentType = copyFrom.fulfillmentType;
            fulfillmentId = copyFrom.fulfillmentId;
            entitlementId = copyFrom.entitlementId;
            productId = copyFrom.productId;
        }

        public String getFulfillmentType() {
            return fulfillmentType;
        }

        public String getFulfillmentId() {
            return fulfillmentId;
        }

        public String getEntitlementId() {
            return entitlementId;
        }
        public String getFeatures() {
            return features.toString();
        }
        public String getProductId() {
            return productId;
        }

        public boolean isBroken() {
            return broken;
        }

        /**
         * If the third whitespace-separated word of the features equals the fixed literal, the
         * second word is returned: for "INCREMENT abc <literal> 1.0" that gives "abc". With fewer
         * than three words or any other third word, it falls back to the product ID.
         */
        public String getProductName() {
            String[] split = getFeatures().trim().split("\\s+");
            if(split.length >= 3 && "geneious".equals(split[2])) {
                return split[1];
            }
            return getProductId();
        }
    }

    public interface LicenseRecord {
        boolean isBroken();

        String getFulfillmentType();

        String getFulfillmentId();

        String getEntitlementId();

        String getFeatures();

        String getProductId();

        String getProductName();
    }

    public FlexLicenseParser() {
        this(false);
    }

    public FlexLicenseParser(boolean log) {
        super(log);
        matchingEntries = new ArrayList<LicenseRecord>();
    }

    /**
     * Output counts as a success if it contains either marker, even when no record matched.
     */
    protected boolean knownSuccess(String output) {
        return output.contains("Trust Flags") || output.contains("No fulfillment records");
    }

    protected void _stdoutWritten(String output) {
        output = output.trim();
        seenSomething = true;

        // A new "Trust Flags" line replaces any unfinished entry, and the BROKEN marker on that
        // line flags the new entry.
        if (output.startsWith("Trust Flags")) {
            currentEntry = new LicenseEntry();
            if (output.contains("**BROKEN**")) {
                currentEntry.broken = true;
            }
        }
        if (output.startsWith(FULFILLMENT_ID)) {
            currentEntry.fulfillmentId = output.substring(FULFILLMENT_ID.length());
        } else if(output.startsWith(FULFILLMENT_TYPE)) {
            currentEntry.fulfillmentType = output.substring(FULFILLMENT_TYPE.length());
        } else if(output.startsWith(ENTITLEMENT_ID)) {
            currentEntry.entitlementId = output.substring(ENTITLEMENT_ID.length());
        } else if(output.startsWith(PRODUCT_ID)) {
            currentEntry.productId = output.substring(PRODUCT_ID.length());
        } else if(currentEntry != null && currentEntry.productId != null) {
            // Lines between features that start with neither keyword are skipped.
            if (!inFeature && (output.startsWith("INCREMENT") || output.startsWith("FEATURE"))) {
                inFeature = true;
            }
            // Empty lines add no text and do not close an open feature.
            if (inFeature && output.length() > 0) {
                if (currentEntry.features.length() != 0) {
                    currentEntry.features.append(" ");
                }
                // Removes a trailing continuation backslash before appending and joins the pieces
                // with single spaces.
                currentEntry.features.append((output.endsWith("\\") ? output.substring(0, output.length() - 1) : output).trim());
                // A trailing backslash keeps the feature open, so "INCREMENT a b \" followed by
                // "1.0 x" builds "INCREMENT a b 1.0 x".
                inFeature = output.endsWith("\\");
                if(!inFeature) {
                    if(inRelevantFulfillment(currentEntry)) {
                        matchingEntries.add(currentEntry);
                    }
                    // Switches to a copy so the stored record is not changed by later lines, and
                    // the next feature keeps the same IDs.
                    currentEntry = new LicenseEntry(currentEntry);
                }
            }
        }
    }

    /**
     * Subclasses decide which finished records are kept.
     */
    protected abstract boolean inRelevantFulfillment(LicenseRecord currentEntry);

    /**
     * A read-only view backed by the live list, so it also shows records added later.
     */
    public List<LicenseRecord> getMatchingEntries() {
        return Collections.unmodifiableList(matchingEntries);
    }

    protected String getErrorMessage() {
        if(!seenSomething) { // If we've not seen anything this computer has no installed features under FlexNet
            return "Looks like the licensing service isn't installed";
        }
        return super.getErrorMessage();
    }
}
