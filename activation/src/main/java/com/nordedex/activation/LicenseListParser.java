/*
 * Parses the line-by-line output of a license-listing run into entries, one per feature line
 * block. A "Trust Flags" line starts a new record, and the header lines after it fill in IDs.
 * Feature text that starts with INCREMENT or FEATURE and continues with a trailing backslash is
 * joined into one string. When a feature ends, the subclass filter decides whether to keep it. A
 * copy that carries the same header fields then collects any further features of the same record.
 */
package com.nordedex.activation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class LicenseListParser extends ActivationOutputListener {

    private static final String FULFILLMENT_ID = "Fulfillment ID: ";
    private static final String FULFILLMENT_TYPE = "Fulfillment Type: ";
    private static final String ENTITLEMENT_ID = "Entitlement ID: ";
    private static final String PRODUCT_ID = "Product ID: ";

    public interface LicenseEntry {

        boolean isBroken();

        String getFulfillmentType();

        String getFulfillmentId();

        String getEntitlementId();

        String getFeatureText();

        String getProductId();

        String getFeatureName();
    }

    /**
     * Null until the first "Trust Flags" line; the header branches below expect that line to have
     * come first.
     */
    LicenseEntryImpl currentEntry;

    List<LicenseEntry> matchingEntries;

    // Note that we can't rely on a feature only being on one line.
    boolean inFeature = false;

    /**
     * Set by any line at all; getErrorMessage uses it to tell "no output" apart from other
     * failures.
     */
    boolean seenSomething = false;

    private static class LicenseEntryImpl implements LicenseEntry {

        boolean broken = false;
        String fulfillmentType;
        String fulfillmentId;
        String entitlementId;
        String productId;

        StringBuilder featureText;

        LicenseEntryImpl() {
            featureText = new StringBuilder();
        }

        /**
         * Copies the header fields but starts empty feature text, so each feature in one record
         * becomes its own entry with shared IDs.
         */
        LicenseEntryImpl(LicenseEntryImpl toCopy) {
            this.broken = toCopy.broken;
            this.fulfillmentType = toCopy.fulfillmentType;
            this.fulfillmentId = toCopy.fulfillmentId;
            this.entitlementId = toCopy.entitlementId;
            this.productId = toCopy.productId;
            this.featureText = new StringBuilder();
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

        public String getFeatureText() {
            return featureText.toString();
        }

        public String getProductId() {
            return productId;
        }

        public boolean isBroken() {
            return broken;
        }

        @Override
        public String getFeatureName() {
            String featureText = getFeatureText();
            String[] split = featureText.trim().split("\\s+");
            // For text like "INCREMENT featA X 1.0 …" whose third token X equals the literal, the
            // result is featA; otherwise it is the product ID.
            if(split.length >= 3 && "geneious".equals(split[2])) {
                return split[1];
            }
            return getProductId();
        }
    }


    public LicenseListParser() {
        this(false);
    }

    public LicenseListParser(boolean verbose) {
        super(verbose);
        this.matchingEntries = new ArrayList<LicenseEntry>();
    }


    protected boolean knownSuccess(String stdoutLine) {
        // Seeing any record, or the explicit empty-list line, counts as a successful listing.
        return stdoutLine.contains("Trust Flags") || stdoutLine.contains("No fulfillment records");
    }

    protected void _stdoutWritten(String stdoutLine) {
        String trimmed = stdoutLine.trim();
        seenSomething = true;

        if(trimmed.startsWith("Trust Flags")) {
            currentEntry = new LicenseEntryImpl();

            if(trimmed.contains("**BROKEN**")) {
                currentEntry.broken = true;
            }
        }

        if(trimmed.startsWith(FULFILLMENT_ID)) {
            currentEntry.fulfillmentId = trimmed.substring(FULFILLMENT_ID.length());
        } else if(trimmed.startsWith(FULFILLMENT_TYPE)) {
            currentEntry.fulfillmentType = trimmed.substring(FULFILLMENT_TYPE.length());
        } else if(trimmed.startsWith(ENTITLEMENT_ID)) {
            currentEntry.entitlementId = trimmed.substring(ENTITLEMENT_ID.length());
        } else if(trimmed.startsWith(PRODUCT_ID)) {
            currentEntry.productId = trimmed.substring(PRODUCT_ID.length());
        } else if(currentEntry != null && currentEntry.productId != null) {
            if(!inFeature && (trimmed.startsWith("INCREMENT") || (trimmed.startsWith("FEATURE")))) {
                inFeature = true;
            }
            // Blank lines are skipped and do not end a feature that is still continuing.
            if(inFeature && trimmed.length() > 0) {
                if(currentEntry.featureText.length() != 0) {
                    currentEntry.featureText.append(" ");
                }
                // strip the line continuation backslash, if any
                String featureLine = trimmed.endsWith("\\") ? trimmed.substring(0, trimmed.length() - 1) : trimmed;
                currentEntry.featureText.append(featureLine.trim());
                // A line without a trailing backslash closes the feature.
                inFeature = trimmed.endsWith("\\");
                if(!inFeature) {
                    if(inRelevantFulfillment(currentEntry)) {
                        matchingEntries.add(currentEntry);
                    }
                    // A fresh copy replaces the entry that was just closed, so later appends
                    // cannot change an entry already kept in matchingEntries.
                    currentEntry = new LicenseEntryImpl(currentEntry);
                }
            }

        }
    }


    protected abstract boolean inRelevantFulfillment(LicenseEntry currentEntry);

    public List<LicenseEntry> getMatchingEntries() {
        return Collections.unmodifiableList(matchingEntries);
    }

    protected String getErrorMessage() {
        // No output at all is reported as a missing service before the generic success and failure
        // checks run.
        if(!seenSomething) {
            return "Looks like the licensing service isn't installed";
        }
        return super.getErrorMessage();
    }
}
