/*
 * Keeps records whose product ID contains the descriptor's product string as a substring, so one
 * descriptor can match several longer IDs; records without a product ID are rejected, and logging
 * is on by default.
 */
package com.nordedex.activation;

public class ProductLicenseParser extends FlexLicenseParser {

    private final ProductDescriptor product;

    public ProductLicenseParser(ProductDescriptor product) {
        this(product, true);
    }

    public ProductLicenseParser(ProductDescriptor product, boolean log) {
        super(log);
        this.product = product;
    }

    protected boolean inRelevantFulfillment(LicenseRecord rec) {
        String productId = rec.getProductId();
        return productId != null && productId.contains(product.product);
    }

    protected boolean isEnabled() {
        return true;
    }
}
