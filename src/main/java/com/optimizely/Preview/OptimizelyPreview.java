/*
 * Keeps the preview choices, a map from experiment id to variation id, in the application's
 * storage instance so they survive a restart, and restarts the app in preview or normal mode.
 * Clearing writes an empty map rather than removing anything. restart stores the running mode
 * first, then starts the launcher activity in a new task and kills the current process, so the
 * next process starts in the stored mode.
 */
package com.optimizely.Preview;

import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.support.annotation.NonNull;

import com.optimizely.Core.OptimizelyStorageFactory;
import com.optimizely.Optimizely;
import com.optimizely.Optimizely.OptimizelyRunningMode;
import com.optimizely.OptimizelyEditorModule;

import java.util.HashMap;
import java.util.Map;

/** The preview choices (experiment id to variation id) and restarts into another mode. */
public class OptimizelyPreview {
    private final Optimizely optimizely;

    public OptimizelyPreview(@NonNull Optimizely optimizely, @NonNull OptimizelyEditorModule editorModule) {
        this.optimizely = optimizely;
    }

    public void savePreviewSettings(@NonNull Map<String, String> previewSettings) {
        OptimizelyStorageFactory.getStorageInstance(optimizely.getApplication()).setPreviewSettings(previewSettings);
    }

    public @NonNull Map<String, String> loadPreviewSettings() {
        return OptimizelyStorageFactory.getStorageInstance(optimizely.getApplication()).getPreviewSettings();
    }

    public void clearPreviewSettings() {
        savePreviewSettings(new HashMap<String, String>());
    }

    public void restartInPreviewMode() {
        restart(OptimizelyRunningMode.PREVIEW);
    }

    public void restartInNormalMode() {
        restart(OptimizelyRunningMode.NORMAL);
    }

    /** Saves the mode, launches the app's launcher activity anew and ends this process. */
    private void restart(OptimizelyRunningMode runningMode) {
        // Must come before the process is killed, or the relaunched process would not start in the
        // new mode.
        optimizely.setRunningMode(runningMode);
        Context application = optimizely.getApplication();
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        if (launch != null) {
            // NEW_TASK is required to start an activity from the application context, outside any
            // activity. CLEAR_TASK drops the existing task so the launcher activity starts alone.
            application.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }
        // Runs even when the package has no launcher activity; in that case the app simply ends.
        Process.killProcess(Process.myPid());
    }
}
