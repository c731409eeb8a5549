/*
 * Looks up one view by the string "id" from the message and replies with a "view" message that
 * carries the view module's JSON for it. When no view has that id, the value is null, and Gson's
 * default settings leave "view" out.
 */
package com.optimizely.Network.Socket.Listeners;

import android.view.View;

import com.google.gson.JsonObject;
import com.optimizely.Network.OptimizelySocket;
import com.optimizely.Optimizely;
import com.optimizely.OptimizelyEditorModule;
import com.optimizely.OptimizelyViewModule;

/** getView {id}: that view, without "view" when there is none. */
public class ViewListener implements OptimizelySocket.Listener {
    private final OptimizelyViewModule viewModule;
    private final OptimizelyEditorModule editorModule;

    public ViewListener(Optimizely optimizely, OptimizelyViewModule viewModule, OptimizelyEditorModule editorModule) {
        this.viewModule = viewModule;
        this.editorModule = editorModule;
    }

    @Override
    public void onMessage(JsonObject message) {
        View view = viewModule.findViewById(message.get("id").getAsString());
        // The reply is sent even when the view is missing, so the editor always gets an answer to
        // its request.
        editorModule.sendMap(OptimizelySocket.message("view", "view", view == null ? null : viewModule.getViewJson(view)));
    }
}
