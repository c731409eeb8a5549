/*
 * Answers the editor with {"action": "assets", "images": ...}, using the view module's imageNames;
 * the incoming message's content is not read.
 */
package com.optimizely.Network.Socket.Listeners;

import com.google.gson.JsonObject;
import com.optimizely.Network.OptimizelySocket;
import com.optimizely.OptimizelyEditorModule;
import com.optimizely.OptimizelyViewModule;

/** getAll: the names of the app's images. */
public class AssetListener implements OptimizelySocket.Listener {
    private final OptimizelyEditorModule editorModule;
    private final OptimizelyViewModule viewModule;

    public AssetListener(OptimizelyEditorModule editorModule, OptimizelyViewModule viewModule) {
        this.editorModule = editorModule;
        this.viewModule = viewModule;
    }

    @Override
    public void onMessage(JsonObject message) {
        // The reply goes through the editor module's sendMap, not straight to the socket.
        editorModule.sendMap(OptimizelySocket.message("assets", "images", viewModule.imageNames));
    }
}
