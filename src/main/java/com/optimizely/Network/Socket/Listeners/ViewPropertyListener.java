/*
 * Sets one property on one view, as the editor asks. It reads the "id" and "property" strings and
 * passes the raw "value" element to the view module, which reports by a boolean whether it could
 * set it. A missing view and a refused property are both logged at error level, with the property
 * and id; nothing is sent back to the editor.
 */
package com.optimizely.Network.Socket.Listeners;

import android.view.View;

import com.google.gson.JsonObject;
import com.optimizely.Network.OptimizelySocket;
import com.optimizely.Optimizely;
import com.optimizely.OptimizelyViewModule;

/** setViewProperty {id, property, value}: sets it on the view; what can't be set is logged. */
public class ViewPropertyListener implements OptimizelySocket.Listener {
    private final Optimizely optimizely;
    private final OptimizelyViewModule viewModule;

    public ViewPropertyListener(Optimizely optimizely, OptimizelyViewModule viewModule) {
        this.optimizely = optimizely;
        this.viewModule = viewModule;
    }

    @Override
    public void onMessage(JsonObject message) {
        String id = message.get("id").getAsString();
        String property = message.get("property").getAsString();
        View view = viewModule.findViewById(id);
        // With the short-circuit, setViewProperty is never called when the view is missing.
        if (view == null || !viewModule.setViewProperty(view, property, message.get("value"))) {
            optimizely.verboseLog(true, "ViewPropertyListener", "Unable to set " + property + " on " + id);
        }
    }
}
