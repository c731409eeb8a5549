/*
 * Editing and preview support for the SDK, kept as one process-wide instance that owns the editor
 * socket, the screenshot helper and the preview manager. initialize() must run before
 * getPreviewManager or getScreenshot return anything but null. setupEditMode opens the socket,
 * registers handlers by message name and blocks on a class-loader task; setupPreviewMode resets
 * the log buffer and blocks on the same kind of task. The send helpers wrap socket calls, log
 * failures and, on IllegalStateException, drop back to NORMAL mode and stop Optimizely. Activity
 * hooks show or hide the floating preview button, and replayPreviewSettings turns stored choices
 * into forced variations.
 */
package com.optimizely;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.google.gson.JsonObject;
import com.optimizely.Core.OptimizelyUtils;
import com.optimizely.Network.OptimizelyScreenshot;
import com.optimizely.Network.OptimizelySocket;
import com.optimizely.Network.Socket.Listeners.AssetListener;
import com.optimizely.Network.Socket.Listeners.ChangeVariationListener;
import com.optimizely.Network.Socket.Listeners.CodeBlockListener;
import com.optimizely.Network.Socket.Listeners.DeviceInfoListener;
import com.optimizely.Network.Socket.Listeners.EditorClearChangesListener;
import com.optimizely.Network.Socket.Listeners.FontsListener;
import com.optimizely.Network.Socket.Listeners.NoOpListener;
import com.optimizely.Network.Socket.Listeners.RegisterCodeBlockListener;
import com.optimizely.Network.Socket.Listeners.RegisterVariableListener;
import com.optimizely.Network.Socket.Listeners.ScreenshotListener;
import com.optimizely.Network.Socket.Listeners.StartPreviewListener;
import com.optimizely.Network.Socket.Listeners.VariableListener;
import com.optimizely.Network.Socket.Listeners.ViewListener;
import com.optimizely.Network.Socket.Listeners.ViewPropertyListener;
import com.optimizely.Network.Socket.Listeners.ViewsHierarchyListener;
import com.optimizely.Preview.OptimizelyPreview;
import com.optimizely.Preview.PreviewFloatingActionButton;
import com.optimizely.Preview.ShortLinkHandler;
import com.optimizely.View.EditGestureListener;
import com.optimizely.integration.OptimizelyClassLoaderTask;
import com.optimizely.utils.OptimizelyLogBuffer;
import com.optimizely.utils.OptimizelyThreadPoolExecutor;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class OptimizelyEditorModule implements EditorModule {
    @NonNull
    Optimizely optimizely;

    /**
     * Created lazily by sharedInstance and reused by every later call.
     */
    static OptimizelyEditorModule sharedInstance;
    OptimizelyScreenshot screenshot;
    OptimizelySocket socket;
    OptimizelyPreview previewManager;

    @Nullable
    private OptimizelyViewModule viewModule;

    /**
     * Synchronized so concurrent first calls build a single instance. Later calls do not construct
     * anything, yet still register the existing instance on the Optimizely passed in; the
     * instance's own optimizely field keeps the value from the first call.
     */
    static synchronized @NonNull
    OptimizelyEditorModule sharedInstance(@NonNull Optimizely optimizely) {
        if (OptimizelyEditorModule.sharedInstance == null) {
            OptimizelyEditorModule.sharedInstance = new OptimizelyEditorModule(optimizely);
        }
        optimizely.setEditorModule(sharedInstance);
        return OptimizelyEditorModule.sharedInstance;
    }

    OptimizelyEditorModule(@NonNull Optimizely optimizely) {
        this.optimizely = optimizely;
    }

    private static void setSocketHost(@NonNull String hostname) {
        OptimizelySocket.SOCKET_HOSTNAME = hostname;
    }

    public void setOptimizely(@NonNull Optimizely optimizely) {
        this.optimizely = optimizely;
    }

    public @Nullable OptimizelyViewModule getViewModule() {
        return viewModule;
    }

    /**
     * Only OptimizelyViewModule instances are kept; any other type, null included, is ignored and
     * the previous value stays.
     */
    public void setViewModule(@Nullable ViewModule viewModule) {
        if (!(viewModule instanceof OptimizelyViewModule)) {
            return;
        }

        this.viewModule = (OptimizelyViewModule)viewModule;
    }


    /**
     * Without an application nothing is built, so previewManager and screenshot remain null.
     */
    public void initialize() {
        if (optimizely.getApplication() == null) {
            return;
        }

        // The screenshot helper exists only if a view module was set before initialize; setting
        // one later does not create it.
        if (viewModule != null) {
            screenshot = new OptimizelyScreenshot(optimizely, this, viewModule);
        }
        previewManager = new OptimizelyPreview(optimizely, this);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void start() {

    }

    /**
     * Returns false only when the socket is missing or the send throws NullPointerException. After
     * an IllegalStateException it logs, resets the mode, stops Optimizely and still returns true.
     */
    public boolean sendMap(@NonNull Map<String, Object> message) {
        if (socket == null) {
            optimizely.verboseLog(true, "Optimizely Logging",
                "Tried to send message when the socket is not ready." +
                " Check your network connection and try entering edit mode again.");
            return false;
        }

        try {
            socket.sendMap(message);
        } catch (NullPointerException e) {
            optimizely.verboseLog(true, "Optimizely Logging",
                "Tried to send message when the socket is not ready." +
                " Check your network connection and try entering edit mode again.");
            return false;
        } catch (IllegalStateException e) {
            optimizely.verboseLog(true, "Optimizely Logging",
                "Socket closed due to inactivity." +
                " Restart your app and" +
                "re-enter edit mode when you're ready to continue editing.");
            // The mode field is written directly, before stopOptimizely runs.
            optimizely.runningMode = Optimizely.OptimizelyRunningMode.NORMAL;
            optimizely.stopOptimizely();
        }

        return true;
    }

    /**
     * Same contract and failure handling as sendMap, but calls the socket's immediate send.
     */
    public boolean sendObjectImmediate(@NonNull JsonObject message) {
        if (socket == null) {
            optimizely.verboseLog(true, "Optimizely Logging",
                "Tried to send message when the socket is not ready." +
                " Check your network connection and try entering edit mode again.");
            return false;
        }

        try {
            socket.sendObjectImmediate(message);
        } catch (NullPointerException e) {
            optimizely.verboseLog(true, "Optimizely Logging",
                "Tried to send message when the socket is not ready." +
                " Check your network connection and try entering edit mode again.");
            return false;
        } catch (IllegalStateException e) {
            optimizely.verboseLog(true, "Optimizely Logging",
                "Socket closed due to inactivity." +
                " Restart your app and" +
                "re-enter edit mode when you're ready to continue editing.");
            optimizely.runningMode = Optimizely.OptimizelyRunningMode.NORMAL;
            optimizely.stopOptimizely();
        }

        return true;
    }

    /**
     * No exceptions are caught here, and the log text differs from the other helpers.
     */
    public void socketBatchBegin() {
        if (socket == null) {
            optimizely.verboseLog(true, "Optimizely Logging", "Tried to send message on null socket");
            return;
        }
        socket.batchBegin();
    }

    /**
     * An IOException is only logged, a NullPointerException returns quietly, and an
     * IllegalStateException ends edit mode as in sendMap.
     */
    public void socketBatchEnd() {
        if (socket == null) {
            optimizely.verboseLog(true, "Optimizely Logging",
                "Tried to send message when the socket is not ready." +
                " Check your network connection and try entering edit mode again.");
            return;
        }

        try {
            socket.batchEnd();
        } catch (IOException e) {
            optimizely.verboseLog(true, "Optimizely Logging",
                "Error sending messages " + e.getLocalizedMessage());
        } catch (NullPointerException e) {
            optimizely.verboseLog(true, "Optimizely Logging",
                "Tried to send message when the socket is not ready." +
                " Check your network connection and try entering edit mode again.");
            return;
        } catch (IllegalStateException e) {
            optimizely.verboseLog(true, "Optimizely Logging",
                "Socket closed due to inactivity. Restart your app andre-enter" +
                " edit mode when you're ready to continue editing.");
            optimizely.runningMode = Optimizely.OptimizelyRunningMode.NORMAL;
            optimizely.stopOptimizely();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setupEditMode() {
        // The floating button is started before the socket is created.
        PreviewFloatingActionButton.start(optimizely, viewModule, this);
        socket = new OptimizelySocket(optimizely.apiToken,
                                        OptimizelyUtils.deviceId(),
                                        optimizely);
        // Several handlers are added under the same "getAll" name; each addListener call passes a
        // fresh handler object.
        socket.addListener("getAll", new DeviceInfoListener(optimizely, this));
        // Handlers that touch views, screenshots, assets and fonts are added only when visual
        // experiments are enabled; the code block, variable and preview handlers below are always
        // added.
        if (optimizely.isVisualExperimentsEnabled()) {
            socket.addListener("getAll", new EditorClearChangesListener(optimizely, this, viewModule));
            socket.addListener("getAll", new ViewsHierarchyListener(optimizely, viewModule, this));

            // Screenshot handlers are skipped when initialize ran without a view module.
            if (screenshot != null) {
                socket.addListener("getAll", new ScreenshotListener(screenshot));
                socket.addListener("getScreenshot", new ScreenshotListener(screenshot));
            }

            socket.addListener("getView", new ViewListener(optimizely, viewModule, this));
            socket.addListener("setViewProperty", new ViewPropertyListener(optimizely, viewModule));
            socket.addListener("highlightView", new NoOpListener());
            socket.addListener("getAll", new AssetListener(this, viewModule));
            socket.addListener("getAll", new FontsListener(viewModule));
        }

        // Added outside the visual-experiments check, as a separate instance from the "getAll" one
        // above.
        socket.addListener("clearChanges", new EditorClearChangesListener(optimizely, this, viewModule));
        socket.addListener("changeVariation", new ChangeVariationListener(optimizely, viewModule, optimizely.codeBlocks, optimizely.variables));
        socket.addListener("getAll", new CodeBlockListener(optimizely.codeBlocks));
        socket.addListener("getAll", new VariableListener(optimizely.variables));
        socket.addListener("setCodeTest", new RegisterCodeBlockListener(optimizely.codeBlocks, optimizely));
        socket.addListener("setVariable", new RegisterVariableListener(optimizely.variables, optimizely));
        socket.addListener("startPreview", new StartPreviewListener(optimizely, this));

        // All handlers are registered before the socket starts.
        socket.startSocket();

        // The loader task runs on the shared pool executor, and get() then blocks the calling
        // thread until it finishes.
        AsyncTask asyncTask = new OptimizelyClassLoaderTask(optimizely).loadFields(true).loadPlugins(true).executeOnExecutor(OptimizelyThreadPoolExecutor.instance());

        try {
            // Failures are reported without rethrowing, so edit mode carries on and the
            // editor-enabled event is still sent.
            asyncTask.get();
        } catch (InterruptedException | ExecutionException e) {
            optimizely.errorInComponent(false, OptimizelyClassLoaderTask.class.getSimpleName(),
                e.getClass().getSimpleName(), "Unable to finish class loader task when starting edit mode");
        }

        optimizely.integrationEventsDispatcher.sendOptimizelyEditorEnabled();
    }

    /**
     * Stops the socket but keeps the reference, so the send helpers still find a non-null socket
     * afterwards.
     */
    public void tearDownEditMode() {
        if (socket != null) {
            socket.stopSocket();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setupPreviewMode() {
        //keep our preview log fresh
        optimizely.logBuffer = new OptimizelyLogBuffer();

        // Same loader task with plugins and fields requested in the other order. The floating
        // button starts after the task is queued but before waiting on it.
        AsyncTask asyncTask = new OptimizelyClassLoaderTask(optimizely).loadPlugins(true).loadFields(true).executeOnExecutor(OptimizelyThreadPoolExecutor.instance());
        PreviewFloatingActionButton.start(optimizely, viewModule, this);

        try {
            // As in edit mode, a failure is reported and preview setup still completes.
            asyncTask.get();
        } catch (InterruptedException | ExecutionException e) {
            optimizely.errorInComponent(false, OptimizelyClassLoaderTask.class.getSimpleName(),
                    e.getClass().getSimpleName(), "Unable to finish class loader task when starting preview");
        }
    }

    /**
     * Requires initialize to have run with a view module set, since screenshot is null otherwise.
     */
    public void sendScreenShotToEditor() {
        screenshot.sendScreenShotToEditor();
    }

    /**
     * Does nothing when no view module has been set.
     */
    public void enableGesture(View view) {
        if (viewModule != null) {
            EditGestureListener.wrap(view, optimizely, this, viewModule);
        }
    }

    public void onActivityCreated(Activity activity) {

    }

    /**
     * On each resume the button is shown and the activity's launch intent is passed to short-link
     * handling.
     */
    public void onActivityResumed(Activity activity) {
        PreviewFloatingActionButton.show(activity);

        ShortLinkHandler.handleStartActivityIntent(activity.getIntent(), optimizely, this);
    }

    public void onActivityPaused(Activity activity) {
        PreviewFloatingActionButton.hide(activity);
    }

    /**
     * Null until initialize has run with an application present.
     */
    public @NonNull OptimizelyPreview getPreviewManager() {
        return previewManager;
    }

    public @Nullable
    OptimizelySocket getSocket() { return socket; }

    public @NonNull OptimizelyScreenshot getScreenshot() { return screenshot; }

    public Map<String, String> getPreviewSettings() {
        return getPreviewManager().loadPreviewSettings();
    }

    public void replayPreviewSettings() {
        //Remove all forced variation bucketing before replaying the saved preview settings
        optimizely.getOptimizelyData().clearForceBucketingSettings();
        Map<String, String> devicePreviewSettingsMap = getPreviewSettings();
        for (Map.Entry<String, String> devicePreviewSettingsEntry : devicePreviewSettingsMap.entrySet()) {
            // The stored map is experiment id to variation id, so the value goes first: an entry
            // "123"→"456" becomes forceVariation("456", "123").
            Optimizely.forceVariation(devicePreviewSettingsEntry.getValue(), devicePreviewSettingsEntry.getKey());
        }
    }
}
