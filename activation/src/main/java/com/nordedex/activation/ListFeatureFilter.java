package com.nordedex.activation;

import java.util.List;

/**
 * Allows fulfillments of features in a FulfillmentList to be filtered
 * according to a list of allowed entitlement IDs
 */
public class ListFeatureFilter extends LicenseListParser {
    
    private List<String> entitlementIds;
    
    public ListFeatureFilter(List<String> entitlementIds) {
        this.entitlementIds = entitlementIds;
    }

    @Override
    protected boolean inRelevantFulfillment(LicenseEntry entry) {
        // List.contains needs an exact, case-sensitive match of the entitlement ID.
        return entitlementIds.contains(entry.getEntitlementId());
    }
}
