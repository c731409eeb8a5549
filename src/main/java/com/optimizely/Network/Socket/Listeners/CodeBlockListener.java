/*
 * Replies with every registered entry of a registry as a list, under a key named after the action.
 * For example, the code block map gives {"action": "codeBlocks", "codeBlocks": [...]}. It sends
 * through the shared Optimizely instance, so nothing goes out while that instance has no editor
 * module.
 */
package com.optimizely.Network.Socket.Listeners;

import com.google.gson.JsonObject;
import com.optimizely.Network.OptimizelySocket;
import com.optimizely.Optimizely;

import java.util.ArrayList;
import java.util.Map;

/** getAll: the code blocks registered so far. */
public class CodeBlockListener implements OptimizelySocket.Listener {
    private final Map<String, JsonObject> registry;
    private final String action;

    public CodeBlockListener(Map<String, JsonObject> codeBlocks) {
        this(codeBlocks, "codeBlocks");
    }

    /**
     * Package-private so that VariableListener can reuse the reply with the variables map and the
     * action "variables".
     */
    CodeBlockListener(Map<String, JsonObject> registry, String action) {
        this.registry = registry;
        this.action = action;
    }

    @Override
    public void onMessage(JsonObject message) {
        // Copying the values into a list gives Gson a snapshot to serialize, in the registry's own
        // iteration order.
        Optimizely.sharedInstance().sendMap(OptimizelySocket.message(action, action, new ArrayList<>(registry.values())));
    }
}
