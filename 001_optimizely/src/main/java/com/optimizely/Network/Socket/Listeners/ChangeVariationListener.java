package com.optimizely.Network.Socket.Listeners;

import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.optimizely.Network.OptimizelySocket;
import com.optimizely.Optimizely;
import com.optimizely.OptimizelyViewModule;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * changeVariation {codeBlocks: {name: branch}, variables: {name: value}, views: {id: {property:
 * value}}}: the code blocks take the branch as "activeBranch", the variables the "value", and the
 * views the properties.
 */
public class ChangeVariationListener implements OptimizelySocket.Listener {
    private final OptimizelyViewModule viewModule;
    private final Map<String, JsonObject> codeBlocks;
    private final Map<String, JsonObject> variables;

    public ChangeVariationListener(Optimizely optimizely, OptimizelyViewModule viewModule,
                                   Map<String, JsonObject> codeBlocks, Map<String, JsonObject> variables) {
        this.viewModule = viewModule;
        this.codeBlocks = codeBlocks;
        this.variables = variables;
    }

    @Override
    public void onMessage(JsonObject message) {
        for (Map.Entry<String, JsonElement> change : changes(message, "codeBlocks")) {
            if (codeBlocks.containsKey(change.getKey())) {
                codeBlocks.get(change.getKey()).add("activeBranch", change.getValue());
            }
        }
        for (Map.Entry<String, JsonElement> change : changes(message, "variables")) {
            if (variables.containsKey(change.getKey())) {
                variables.get(change.getKey()).add("value", change.getValue());
            }
        }
        for (Map.Entry<String, JsonElement> change : changes(message, "views")) {
            View view = viewModule.findViewById(change.getKey());
            if (view != null) {
                for (Map.Entry<String, JsonElement> property : change.getValue().getAsJsonObject().entrySet()) {
                    viewModule.setViewProperty(view, property.getKey(), property.getValue());
                }
            }
        }
    }

    private static Set<Map.Entry<String, JsonElement>> changes(JsonObject message, String key) {
        return message.has(key) ? message.getAsJsonObject(key).entrySet()
                : Collections.<Map.Entry<String, JsonElement>>emptySet();
    }
}
