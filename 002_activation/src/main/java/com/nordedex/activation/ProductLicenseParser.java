/*
 * Keeps only license entries whose product ID contains the given ProductDescriptor's product
 * string.
 */
package com.nordedex.activation;

public class ProductLicenseParser extends LicenseOutputParser {

    private final ProductDescriptor product;

    public ProductLicenseParser(ProductDescriptor product) {
        this.product = product;
    }

    @Override
    protected boolean inRelevantFulfillment(LicenseOutputParser.LicenseEntry entry) {
        String productId = entry.productId();
        // This is a substring test, so any product ID containing that string matches, and entries
        // without a product ID never do.
        return productId != null && productId.contains(product.product);
    }
}
