package com.nordedex.activation;

import java.util.List;

/**
 * Allows fulfillments of features in a FulfillmentList to be filtered
 * according to a list of allowed names
 */
public class ListFeatureFilter extends LicenseListParser {
    
    private List<String> allowedNames;
    
    public ListFeatureFilter(List<String> allowedNames) {
        this.allowedNames = allowedNames;
    }

    @Override
    protected boolean inRelevantFulfillment(LicenseEntry entry) {
        // List.contains needs an exact, case-sensitive match of the entitlement ID.
        return allowedNames.contains(entry.getEntitlementId());
    }
}
