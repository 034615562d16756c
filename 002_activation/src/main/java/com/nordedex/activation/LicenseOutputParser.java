/*
 * Reads a licensing tool's listing of fulfillment records line by line and collects the feature
 * entries a subclass deems relevant. A "Trust Flags" line starts a new record, and prefixed lines
 * fill in its IDs and type. Once a product ID is known, INCREMENT or FEATURE text, including
 * backslash-continued lines, is gathered into the entry's feature text. Each completed feature is
 * offered to inRelevantFulfillment and kept if accepted, and callers read the result through
 * getMatchingEntries after the run.
 */
package com.nordedex.activation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class LicenseOutputParser extends ActivationOutputListener {

    private static final String FULFILLMENT_ID = "Fulfillment ID: ";
    private static final String FULFILLMENT_TYPE = "Fulfillment Type: ";
    private static final String ENTITLEMENT_ID = "Entitlement ID: ";
    private static final String PRODUCT_ID = "Product ID: ";
    /**
     * Record being filled; it is replaced by a fresh copy after each completed feature, so several
     * features of one record share its IDs.
     */
    LicenseEntryImpl currentEntry;
    List<LicenseEntry> matchingEntries;
    /**
     * True while a feature's backslash-continued lines are still arriving.
     */
    boolean inFeature = false;
    /**
     * Set by any stdout line; it stays false only when the tool printed nothing at all.
     */
    boolean seenSomething = false;

    public interface LicenseEntry {
        boolean isBroken();
        String fulfillmentType();
        String fulfillmentId();
        String entitlementId();
        String featureText();
        String productId();
    }

    private static class LicenseEntryImpl implements LicenseEntry {

        boolean broken = false;
        String fulfillmentType, fulfillmentId, entitlementId, productId;
        StringBuilder featureText = new StringBuilder();

        LicenseEntryImpl() {
        }

        /**
         * Copies the flags and IDs but starts with empty feature text, so the next feature of the
         * same record begins clean.
         */
        LicenseEntryImpl(LicenseEntryImpl toCopy) {
            this.broken = toCopy.broken;
            this.fulfillmentType = toCopy.fulfillmentType;
            this.fulfillmentId = toCopy.fulfillmentId;
            this.entitlementId = toCopy.entitlementId;
            this.productId = toCopy.productId;
        }

        public String fulfillmentType() {
            return fulfillmentType;
        }

        public String fulfillmentId() {
            return fulfillmentId;
        }

        public String entitlementId() {
            return entitlementId;
        }

        public String featureText() {
            return featureText.toString();
        }

        public String productId() {
            return productId;
        }

        public boolean isBroken() {
            return broken;
        }
    }

    public LicenseOutputParser() {
        matchingEntries = new ArrayList<LicenseEntry>();
    }

    /**
     * Either marker means the listing ran, so getErrorMessage reports no error even when nothing
     * matched.
     */
    protected boolean knownSuccess(String line) {
        return line.contains("Trust Flags") || line.contains("No fulfillment records");
    }

    protected void _stdoutWritten(String line) {
        System.out.println(line);
        line = line.trim();
        seenSomething = true;
        // The BROKEN marker on the Trust Flags line is recorded on the new entry.
        if(line.startsWith("Trust Flags")) {
            currentEntry = new LicenseEntryImpl();       
            if(line.contains("**BROKEN**")) {
                currentEntry.broken = true;
            }
        }

        // Field lines are matched on the trimmed text and set only the current entry's value, so a
        // field line must follow a Trust Flags line.
        if(line.startsWith(FULFILLMENT_ID)) {
            currentEntry.fulfillmentId = line.substring(FULFILLMENT_ID.length());
        } else if(line.startsWith(FULFILLMENT_TYPE)) {
            currentEntry.fulfillmentType = line.substring(FULFILLMENT_TYPE.length());
        } else if(line.startsWith(ENTITLEMENT_ID)) {
            currentEntry.entitlementId = line.substring(ENTITLEMENT_ID.length());
        } else if(line.startsWith(PRODUCT_ID)) {
            currentEntry.productId = line.substring(PRODUCT_ID.length());
        } else if(currentEntry == null || currentEntry.productId == null) {
            // do nothing
        } else {
            // Feature text is collected only after the record has a product ID; before that,
            // non-field lines are ignored.
            if(!inFeature && (line.startsWith("INCREMENT") || line.startsWith("FEATURE"))) {
                inFeature = true;
            }
            if(inFeature && line.length() > 0) {
                if(currentEntry.featureText.length() != 0) {
                    // we've already got something.  add a space for continuation
                    currentEntry.featureText.append(" ");
                }
                // The line, minus its last character and trimmed, is appended, with a space
                // between continuation pieces.
                currentEntry.featureText.append(line.substring(0, line.length()-1).trim());
                // A line ending in a backslash continues the feature; any other line closes it.
                inFeature = line.endsWith("\\");
                if(!inFeature) {
                    // For example, an INCREMENT line ending in a backslash followed by one plain
                    // line yields one entry whose text joins both pieces with a space, and that
                    // entry is offered once to inRelevantFulfillment.
                    if(inRelevantFulfillment(currentEntry)) {
                        matchingEntries.add(currentEntry);
                    }
                    currentEntry = new LicenseEntryImpl(currentEntry);
                }
            }
        }
    }

    protected abstract boolean inRelevantFulfillment(LicenseEntry entry);

    public List<LicenseEntry> getMatchingEntries() {
        return Collections.unmodifiableList(matchingEntries);
    }

    /**
     * Empty output is reported as a missing licensing service before the base class's success and
     * fallback checks run.
     */
    protected String getErrorMessage() {
        if(!seenSomething) {
            return "Looks like the licensing service isn't installed";
        }
        return super.getErrorMessage();
    }
}
