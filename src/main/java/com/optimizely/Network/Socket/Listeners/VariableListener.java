/*
 * Replies with every registered live variable, as {"action": "variables", "variables": [...]}.
 */
package com.optimizely.Network.Socket.Listeners;

import com.google.gson.JsonObject;

import java.util.Map;

/** getAll: the live variables registered so far. */
public class VariableListener extends CodeBlockListener {
    public VariableListener(Map<String, JsonObject> variables) {
        super(variables, "variables");
    }
}
