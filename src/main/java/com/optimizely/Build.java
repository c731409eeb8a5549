/*
 * Holds the SDK's version parts and platform name as constants, and joins the parts into dotted
 * version strings on each call.
 */
package com.optimizely;

import android.support.annotation.NonNull;

public final class Build {

    private static final String majorVersion   = "1";
    private static final String minorVersion   = "3";
    private static final String buildVersion   = "5";

    public  static final String platform = "android";


    @NonNull
    public static String sdkVersion() {
        // With the parts above this yields "1.3.5", while majorMinorVersion leaves out the third
        // part and gives "1.3".
        return String.format("%s.%s.%s", majorVersion, minorVersion, buildVersion);
    }

    @NonNull
    public static String majorMinorVersion() {
        return String.format("%s.%s", majorVersion, minorVersion);
    }
}
