/*
 * Wraps the SharedPreferences file "optimizely" with typed getters and setters for three keys. The
 * keys are the running mode saved as an enum name, the preview settings saved as JSON text, and
 * the raw data file text. Each setter commits synchronously, so a value written just before a
 * restart is already on disk when the next start reads it.
 */
package com.optimizely.Core;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.optimizely.Optimizely.OptimizelyRunningMode;

import java.util.HashMap;
import java.util.Map;

/** The SDK's saved state: running mode, preview settings and the cached data file. */
public class OptimizelyStorage {
    private final SharedPreferences preferences;

    /**
     * Package-private; instances come from OptimizelyStorageFactory, and all of them share the
     * same preferences file.
     */
    OptimizelyStorage(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public @NonNull OptimizelyRunningMode getRunningMode() {
        // Defaults to NORMAL when nothing was saved; a stored name that is not in the enum makes
        // valueOf throw.
        return OptimizelyRunningMode.valueOf(preferences.getString("runningMode", OptimizelyRunningMode.NORMAL.name()));
    }

    public void setRunningMode(@NonNull OptimizelyRunningMode runningMode) {
        preferences.edit().putString("runningMode", runningMode.name()).commit();
    }

    /** Experiment id to variation id. */
    public @NonNull Map<String, String> getPreviewSettings() {
        // An empty JSON object is the default, so with nothing saved the result is an empty map.
        // The anonymous TypeToken keeps the HashMap<String, String> type for Gson.
        return new Gson().fromJson(preferences.getString("previewSettings", "{}"),
                new TypeToken<HashMap<String, String>>() { }.getType());
    }

    public void setPreviewSettings(@NonNull Map<String, String> previewSettings) {
        preferences.edit().putString("previewSettings", new Gson().toJson(previewSettings)).commit();
    }

    public @Nullable String getDataFile() {
        // Null until a download has been saved; OptimizelyData treats null as "no cache".
        return preferences.getString("dataFile", null);
    }

    public void setDataFile(@NonNull String dataFile) {
        preferences.edit().putString("dataFile", dataFile).commit();
    }
}
