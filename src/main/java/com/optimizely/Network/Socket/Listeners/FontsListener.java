/*
 * Passes the request to the view module's fonts manager, which sends the fonts; the message's
 * content is not read.
 */
package com.optimizely.Network.Socket.Listeners;

import com.google.gson.JsonObject;
import com.optimizely.Network.OptimizelySocket;
import com.optimizely.OptimizelyViewModule;

/** getAll: the fonts on the device and in the app. */
public class FontsListener implements OptimizelySocket.Listener {
    private final OptimizelyViewModule viewModule;

    public FontsListener(OptimizelyViewModule viewModule) {
        this.viewModule = viewModule;
    }

    @Override
    public void onMessage(JsonObject message) {
        viewModule.getFontsManager().sendFonts();
    }
}
