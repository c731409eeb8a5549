/*
 * Uses the register-by-name handling of RegisterCodeBlockListener on the live variables map
 * instead.
 */
package com.optimizely.Network.Socket.Listeners;

import com.google.gson.JsonObject;
import com.optimizely.Optimizely;

import java.util.Map;

/** setVariable: registers the message (less its action) under its name. */
public class RegisterVariableListener extends RegisterCodeBlockListener {
    public RegisterVariableListener(Map<String, JsonObject> variables, Optimizely optimizely) {
        super(variables, optimizely);
    }
}
