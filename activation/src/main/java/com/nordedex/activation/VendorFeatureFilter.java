/*
 * Selects license entries whose product ID contains the vendor of the given feature identity.
 */
package com.nordedex.activation;

public class VendorFeatureFilter extends LicenseListParser {
    private final FeatureIdentity feature;

    public VendorFeatureFilter(FeatureIdentity feature) {
        // Defaults verbose to true.
        this(feature, true);
    }

    public VendorFeatureFilter(FeatureIdentity feature, boolean verbose) {
        super(verbose);
        this.feature = feature;
    }

    @Override
    protected boolean inRelevantFulfillment(LicenseEntry entry) {
        String productId = entry.getProductId();
        // This is a substring match, so the vendor appearing anywhere in the ID counts; a null ID
        // never matches.
        return productId != null && productId.contains(feature.vendor);
    }

    /**
     * @return true
     */
    protected boolean alwaysMatches() {
        return true;
    }
}
