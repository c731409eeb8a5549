/*
 * Accepts a message and does nothing, so actions registered with it are handled without a reply
 * and without side effects.
 */
package com.optimizely.Network.Socket.Listeners;

import com.google.gson.JsonObject;
import com.optimizely.Network.OptimizelySocket;

/** For editor messages that need no answer from the device. */
public class NoOpListener implements OptimizelySocket.Listener {
    @Override
    public void onMessage(JsonObject message) {
    }
}
