/*
 * Reads the device's ANDROID_ID through the content resolver of the shared Optimizely instance's
 * application.
 */
package com.optimizely.Core;

import android.provider.Settings;

import com.optimizely.Optimizely;

public class OptimizelyUtils {
    /** The device's Android id, which the editor shows to tell devices apart. */
    public static String deviceId() {
        // This needs startOptimizely to have run, because before that the shared instance has no
        // application.
        return Settings.Secure.getString(Optimizely.sharedInstance().getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }
}
