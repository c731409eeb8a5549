/*
 * Holds the SDK's process-wide state in one eagerly built shared instance, which also receives the
 * app's activity lifecycle callbacks. startOptimizely fills its fields in a fixed order. It wires
 * the editor and view modules, registers the callbacks, and then restores the running mode saved
 * by the last run, the cached experiments and any mode-specific setup. The editor and view modules
 * and the socket listeners reach the shared state through sharedInstance, for example the
 * codeBlocks and variables registries. stopOptimizely saves the mode, unregisters the callbacks
 * and clears isActive, which ends the example launcher's loop.
 */
package com.optimizely;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.JsonObject;
import com.optimizely.Core.OptimizelyData;
import com.optimizely.Core.OptimizelyStorageFactory;
import com.optimizely.View.idmanager.OptimizelyIdManager;
import com.optimizely.integration.IntegrationEventsDispatcher;
import com.optimizely.utils.OptimizelyLogBuffer;

import java.util.LinkedHashMap;
import java.util.Map;

/** The SDK's entry point: an app calls startOptimizely from Application.onCreate. */
public class Optimizely implements Application.ActivityLifecycleCallbacks {
    public enum OptimizelyRunningMode { NORMAL, EDIT, PREVIEW }

    /**
     * Built when the class loads, so sharedInstance never returns null, even before
     * startOptimizely.
     */
    private static final Optimizely sharedInstance = new Optimizely();

    /**
     * This public field can be changed directly, but only setRunningMode saves the mode for the
     * next start.
     */
    public OptimizelyRunningMode runningMode = OptimizelyRunningMode.NORMAL;
    public String apiToken;
    /**
     * Replaced by startOptimizely, so goals and errors recorded before the start go to a buffer
     * that is then dropped.
     */
    public OptimizelyLogBuffer logBuffer = new OptimizelyLogBuffer();
    /** Code blocks and live variables registered by the editor, by name. */
    public final Map<String, JsonObject> codeBlocks = new LinkedHashMap<>();
    public final Map<String, JsonObject> variables = new LinkedHashMap<>();
    public IntegrationEventsDispatcher integrationEventsDispatcher = new IntegrationEventsDispatcher();

    private Application application;
    private Activity currentActivity;
    private EditorModule editorModule;
    private OptimizelyData optimizelyData;
    private OptimizelyIdManager idManager;
    /**
     * Set to true by startOptimizely and to false by stopOptimizely; it is never set back to true
     * without a new start.
     */
    private boolean active;
    private boolean visualExperimentsEnabled = true;

    public static @NonNull Optimizely sharedInstance() {
        return sharedInstance;
    }

    /** Starts the SDK in the running mode saved by its last run. */
    public static void startOptimizely(@NonNull String apiToken, @NonNull Application application) {
        Optimizely optimizely = sharedInstance();
        optimizely.apiToken = apiToken;
        optimizely.application = application;
        optimizely.active = true;
        optimizely.logBuffer = new OptimizelyLogBuffer();
        // The id manager and the data object are fresh on each start, so forced variations and
        // parsed experiments from an earlier start do not carry over.
        optimizely.idManager = new OptimizelyIdManager();
        optimizely.optimizelyData = new OptimizelyData(optimizely);
        EditorModule editorModule = OptimizelyEditorModule.sharedInstance(optimizely);
        // The view module is set before initialize, so initialize already has it.
        editorModule.setViewModule(new OptimizelyViewModule(optimizely));
        editorModule.initialize();
        application.registerActivityLifecycleCallbacks(optimizely);

        // The mode is read only after the callbacks are registered; the mode-specific setup then
        // runs last, with the cached experiments already loaded.
        optimizely.runningMode = OptimizelyStorageFactory.getStorageInstance(application).getRunningMode();
        optimizely.optimizelyData.loadCachedDataFile();
        if (optimizely.runningMode == OptimizelyRunningMode.EDIT) {
            editorModule.setupEditMode();
        } else if (optimizely.runningMode == OptimizelyRunningMode.PREVIEW) {
            // The saved preview choices are replayed before preview mode is set up.
            editorModule.replayPreviewSettings();
            editorModule.setupPreviewMode();
        }
    }

    /** Turns off the visual editor; call before starting. */
    public static void setVisualExperimentsEnabled(boolean enabled) {
        // Only the flag is stored; isVisualExperimentsEnabled reads it, and the shown start code
        // does not check it.
        sharedInstance().visualExperimentsEnabled = enabled;
    }

    /** Records a goal; preview mode shows it in the activity log. */
    public static void trackEvent(@NonNull String eventName) {
        sharedInstance().logBuffer.addGoal(eventName);
    }

    public static void forceVariation(@NonNull String variationId, @NonNull String experimentId) {
        // optimizelyData is created by startOptimizely, so this needs the SDK to have started.
        sharedInstance().optimizelyData.forceVariation(variationId, experimentId);
    }

    /** Tears edit mode down, saves the running mode and stops handling activities. */
    public void stopOptimizely() {
        // The null checks let this run on an instance that was never started; then it only clears
        // the active flag.
        if (editorModule != null) {
            editorModule.tearDownEditMode();
        }
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(this);
            // Saving the current mode again means the next start resumes in the same mode, since
            // startOptimizely restores it from storage.
            setRunningMode(runningMode);
        }
        active = false;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isVisualExperimentsEnabled() {
        return visualExperimentsEnabled;
    }

    /** Sets and saves the mode that the next start uses. */
    public void setRunningMode(@NonNull OptimizelyRunningMode runningMode) {
        this.runningMode = runningMode;
        // Storage is opened on the application, so this needs startOptimizely to have run first.
        OptimizelyStorageFactory.getStorageInstance(application).setRunningMode(runningMode);
    }

    public @Nullable Application getApplication() {
        return application;
    }

    /** The resumed activity, else the application. */
    public Context getCurrentContext() {
        // This is null only before startOptimizely; between a pause and the next resume it returns
        // the application.
        return currentActivity != null ? currentActivity : application;
    }

    public @Nullable EditorModule getEditorModule() {
        return editorModule;
    }

    public void setEditorModule(@Nullable EditorModule editorModule) {
        this.editorModule = editorModule;
    }

    public OptimizelyData getOptimizelyData() {
        return optimizelyData;
    }

    public OptimizelyIdManager getIdManager() {
        return idManager;
    }

    public OptimizelyLogBuffer getLogBuffer() {
        return logBuffer;
    }

    public boolean sendMap(@NonNull Map<String, Object> message) {
        // False both when there is no editor module and when the module reports that it did not
        // send.
        return editorModule != null && editorModule.sendMap(message);
    }

    public void verboseLog(boolean isError, String tag, String message) {
        if (isError) {
            Log.e(tag, message);
        } else {
            Log.d(tag, message);
        }
    }

    public void verboseLog(String tag, String format, Object... args) {
        // The text is built with String.format and logged at debug level; for example, ("Tag", "%d
        // views", 3) logs "3 views".
        verboseLog(false, tag, String.format(format, args));
    }

    /** Logs an error and records it for the preview log; a fatal one stops the SDK. */
    public void errorInComponent(boolean fatal, String component, String errorType, String message) {
        // The buffer entry has the form component, space, error type, colon, message; for example,
        // "Socket closed: lost" comes from "Socket", "closed" and "lost".
        logBuffer.addError(component + " " + errorType + ": " + message);
        verboseLog(true, component, message);
        if (fatal) {
            // A fatal error runs the full stop, which also saves the running mode.
            stopOptimizely();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Forwarded unconditionally, so the editor module must be set before any activity is
        // created.
        editorModule.onActivityCreated(activity);
    }

    /** The SDK's own screens get no preview button and no edit gesture. */
    @Override
    public void onActivityResumed(Activity activity) {
        // The current activity is recorded even for OptlyActivity screens, so getCurrentContext
        // can return one of the SDK's own screens.
        currentActivity = activity;
        if (activity instanceof OptlyActivity) {
            return;
        }
        editorModule.onActivityResumed(activity);
        if (runningMode == OptimizelyRunningMode.EDIT) {
            // The gesture is attached to the activity's content view, the container that holds the
            // app's own layout.
            editorModule.enableGesture(activity.findViewById(android.R.id.content));
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Clearing the activity here means nothing holds a paused activity; getCurrentContext
        // falls back to the application.
        currentActivity = null;
        editorModule.onActivityPaused(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
