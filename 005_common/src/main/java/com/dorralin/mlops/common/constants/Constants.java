/*
 * Holds the library version string that getVersion returns.
 */
package com.dorralin.mlops.common.constants;

public final class Constants {

    private static final String MLOPS_VERSION = "10.2.0";

    public static String getVersion() {
        return MLOPS_VERSION;
    }
}
