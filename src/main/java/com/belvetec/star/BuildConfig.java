package com.belvetec.star;

/**
 * Build settings of the debug build for the "india" region, the one every screen is written for.
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "com.belvetec.star";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "india";
}
