package com.nordedex.activation;

/**
 * Identifies a particular concrete product (including version number)
 */
public class ProductDescriptor {
    /**
     * The name of the product.
     */
    public final String name;

    /**
     * The product identifier, matched against the product IDs of license entries.
     */
    public final String product;

    /**
     * The version number of the product.
     */
    public final String version;

    /**
     * Values are stored as given. ProductLicenseParser calls contains with product, so it must be
     * non-null there.
     */
    public ProductDescriptor(String name, String product, String version) {
        this.name = name;
        this.product = product;
        this.version = version;
    }
}
