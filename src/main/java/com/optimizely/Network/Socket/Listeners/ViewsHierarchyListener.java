/*
 * Replies with the view module's view hierarchy for the current activity, in a single "views"
 * message.
 */
package com.optimizely.Network.Socket.Listeners;

import com.google.gson.JsonObject;
import com.optimizely.Network.OptimizelySocket;
import com.optimizely.Optimizely;
import com.optimizely.OptimizelyEditorModule;
import com.optimizely.OptimizelyViewModule;

/** getAll: every view of the current activity, by Optimizely id. */
public class ViewsHierarchyListener implements OptimizelySocket.Listener {
    private final OptimizelyViewModule viewModule;
    private final OptimizelyEditorModule editorModule;

    public ViewsHierarchyListener(Optimizely optimizely, OptimizelyViewModule viewModule, OptimizelyEditorModule editorModule) {
        this.viewModule = viewModule;
        this.editorModule = editorModule;
    }

    @Override
    public void onMessage(JsonObject message) {
        // The whole hierarchy goes out in one message; the incoming message's content is not read.
        editorModule.sendMap(OptimizelySocket.message("views", "views", viewModule.getViewHierarchy()));
    }
}
