/*
 * Sends a screenshot of the current activity when asked; all the work is in
 * OptimizelyScreenshot.sendScreenShotToEditor, which sends nothing before layout.
 */
package com.optimizely.Network.Socket.Listeners;

import com.google.gson.JsonObject;
import com.optimizely.Network.OptimizelyScreenshot;
import com.optimizely.Network.OptimizelySocket;

/** getAll, getScreenshot: a screenshot of the current activity. */
public class ScreenshotListener implements OptimizelySocket.Listener {
    private final OptimizelyScreenshot screenshot;

    public ScreenshotListener(OptimizelyScreenshot screenshot) {
        this.screenshot = screenshot;
    }

    @Override
    public void onMessage(JsonObject message) {
        screenshot.sendScreenShotToEditor();
    }
}
