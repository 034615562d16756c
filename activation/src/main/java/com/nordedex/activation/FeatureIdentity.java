/*
 * Immutable holder of a feature name, vendor and version, read directly through its public final
 * fields.
 */
package com.nordedex.activation;

public class FeatureIdentity {
    public final String feature;
    public final String vendor;
    public final String version;

    public FeatureIdentity(String feature, String vendor, String version) {
        this.feature = feature;
        this.vendor = vendor;
        this.version = version;
    }
}
