/*
 * Reads the launch intent's data link and acts only on the "optimizely" scheme. Host "edit"
 * switches to edit mode in place, with no restart. Host "preview" goes through
 * restartInPreviewMode, which kills the process. A link for the mode already running does nothing,
 * and so does any other host.
 */
package com.optimizely.Preview;

import android.content.Intent;
import android.net.Uri;

import com.optimizely.Optimizely;
import com.optimizely.Optimizely.OptimizelyRunningMode;
import com.optimizely.OptimizelyEditorModule;

/** A launch intent with the link optimizely://edit or optimizely://preview switches to that mode. */
public class ShortLinkHandler {
    public static void handleStartActivityIntent(Intent intent, Optimizely optimizely, OptimizelyEditorModule editorModule) {
        Uri link = intent == null ? null : intent.getData();
        if (link == null || !"optimizely".equals(link.getScheme())) {
            return;
        }
        if ("edit".equals(link.getHost()) && optimizely.runningMode != OptimizelyRunningMode.EDIT) {
            optimizely.setRunningMode(OptimizelyRunningMode.EDIT);
            editorModule.setupEditMode();
        } else if ("preview".equals(link.getHost()) && optimizely.runningMode != OptimizelyRunningMode.PREVIEW) {
            editorModule.getPreviewManager().restartInPreviewMode();
        }
    }
}
