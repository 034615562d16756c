package com.nordedex.activation;

import java.util.List;

public class FulfillmentIdParser extends FlexLicenseParser {

    private List<String> fulfillmentIds;

    public FulfillmentIdParser(List<String> fulfillmentIds) {
        this.fulfillmentIds = fulfillmentIds;
    }

    /**
     * Compares the record's entitlement ID against the given list, which is held, not copied.
     */
    protected boolean inRelevantFulfillment(LicenseRecord rec) {
        String entitlementId = rec.getEntitlementId();
        return fulfillmentIds.contains(entitlementId);
    }
}
