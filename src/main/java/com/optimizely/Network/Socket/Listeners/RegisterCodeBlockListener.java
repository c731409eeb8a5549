/*
 * Registers, or replaces, one entry in a name-to-JsonObject registry from an incoming message. It
 * stores a deep copy without "action" under the message's "name". For example, {"action":
 * "setCodeTest", "name": "n"} is stored under "n" as {"name": "n"}.
 */
package com.optimizely.Network.Socket.Listeners;

import com.google.gson.JsonObject;
import com.optimizely.Network.OptimizelySocket;
import com.optimizely.Optimizely;

import java.util.Map;

/** setCodeTest: registers the message (less its action) under its name. */
public class RegisterCodeBlockListener implements OptimizelySocket.Listener {
    private final Map<String, JsonObject> registry;

    public RegisterCodeBlockListener(Map<String, JsonObject> codeBlocks, Optimizely optimizely) {
        this.registry = codeBlocks;
    }

    @Override
    public void onMessage(JsonObject message) {
        // The copy matters because every listener for the action gets the same object, and
        // removing "action" from it would change what the others see.
        JsonObject entry = message.deepCopy();
        entry.remove("action");
        // A repeated name replaces the earlier entry, together with any "activeBranch" or "value"
        // that had been set on it.
        registry.put(entry.get("name").getAsString(), entry);
    }
}
