/*
 * Turns the editor's "experiments" object into a map of experiment id to variation id and hands it
 * to the editor module's preview manager. The settings are saved first and the restart in preview
 * mode is asked for second.
 */
package com.optimizely.Network.Socket.Listeners;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.optimizely.Network.OptimizelySocket;
import com.optimizely.Optimizely;
import com.optimizely.OptimizelyEditorModule;

import java.util.HashMap;
import java.util.Map;

/** startPreview {experiments: {experiment id: variation id}}: saves them and restarts in preview mode. */
public class StartPreviewListener implements OptimizelySocket.Listener {
    private final OptimizelyEditorModule editorModule;

    public StartPreviewListener(Optimizely optimizely, OptimizelyEditorModule editorModule) {
        this.editorModule = editorModule;
    }

    @Override
    public void onMessage(JsonObject message) {
        Map<String, String> previewSettings = new HashMap<>();
        for (Map.Entry<String, JsonElement> choice : message.getAsJsonObject("experiments").entrySet()) {
            // Each value is read with getAsString, so a variation id sent as a JSON number arrives
            // as its text.
            previewSettings.put(choice.getKey(), choice.getValue().getAsString());
        }
        editorModule.getPreviewManager().savePreviewSettings(previewSettings);
        // After the restart, startOptimizely sees the PREVIEW mode and calls replayPreviewSettings
        // before setupPreviewMode.
        editorModule.getPreviewManager().restartInPreviewMode();
    }
}
