/*
 * Answers the editor with a "deviceInfo" message. It holds the Android id from OptimizelyUtils,
 * the device model from android.os.Build, and the SDK version and platform from the SDK's own
 * Build class.
 */
package com.optimizely.Network.Socket.Listeners;

import com.google.gson.JsonObject;
import com.optimizely.Build;
import com.optimizely.Core.OptimizelyUtils;
import com.optimizely.Network.OptimizelySocket;
import com.optimizely.Optimizely;
import com.optimizely.OptimizelyEditorModule;

import java.util.Map;

/** getAll: the device id, model, SDK version and platform. */
public class DeviceInfoListener implements OptimizelySocket.Listener {
    private final OptimizelyEditorModule editorModule;

    public DeviceInfoListener(Optimizely optimizely, OptimizelyEditorModule editorModule) {
        this.editorModule = editorModule;
    }

    @Override
    public void onMessage(JsonObject message) {
        Map<String, Object> deviceInfo = OptimizelySocket.message("deviceInfo", "deviceId", OptimizelyUtils.deviceId());
        // The fully qualified name is needed because the imported com.optimizely.Build hides
        // android.os.Build.
        deviceInfo.put("model", android.os.Build.MODEL);
        deviceInfo.put("sdkVersion", Build.sdkVersion());
        deviceInfo.put("platform", Build.platform);
        // The id comes from the shared instance's application, so this listener needs
        // startOptimizely to have run.
        editorModule.sendMap(deviceInfo);
    }
}
