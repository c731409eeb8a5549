/*
 * Builds an OptimizelyStorage over the app-private preferences file "optimizely"; each call
 * returns a new wrapper over that same file.
 */
package com.optimizely.Core;

import android.content.Context;
import android.support.annotation.NonNull;

public class OptimizelyStorageFactory {
    public static @NonNull OptimizelyStorage getStorageInstance(@NonNull Context context) {
        return new OptimizelyStorage(context.getSharedPreferences("optimizely", Context.MODE_PRIVATE));
    }
}
