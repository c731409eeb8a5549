/*
 * Lists the calls that Optimizely makes on its editor module. In startOptimizely it calls
 * setViewModule and then initialize, then, by the saved running mode, setupEditMode, or
 * replayPreviewSettings followed by setupPreviewMode. Its activity callbacks forward created,
 * resumed and paused events.
 */
package com.optimizely;

import android.app.Activity;
import android.view.View;

import java.util.Map;

/** What Optimizely asks of its editor module. */
public interface EditorModule {
    void setViewModule(ViewModule viewModule);

    void initialize();

    /**
     * Optimizely.sendMap returns this result, or false when it has no editor module.
     */
    boolean sendMap(Map<String, Object> message);

    void setupEditMode();

    void tearDownEditMode();

    void setupPreviewMode();

    void replayPreviewSettings();

    void enableGesture(View view);

    void onActivityCreated(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);
}
