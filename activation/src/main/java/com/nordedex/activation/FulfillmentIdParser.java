/*
 * Keeps records whose entitlement ID is in the given list by exact List.contains matching, so a
 * record without an ID matches only a null element.
 */
package com.nordedex.activation;

import java.util.List;

public class FulfillmentIdParser extends FlexLicenseParser {

    private List<String> entitlementIds;

    public FulfillmentIdParser(List<String> entitlementIds) {
        this.entitlementIds = entitlementIds;
    }

    protected boolean inRelevantFulfillment(LicenseRecord rec) {
        String entitlementId = rec.getEntitlementId();
        return entitlementIds.contains(entitlementId);
    }
}
