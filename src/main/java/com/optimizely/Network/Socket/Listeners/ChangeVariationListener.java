/*
 * Applies one variation that the editor sends to the running app. Named code blocks get
 * "activeBranch", named live variables get "value", and each view found by its id gets its
 * properties set. The code block and variable maps are changed in place, so whoever holds those
 * JsonObjects sees the new fields. EditorClearChangesListener removes the same two fields later.
 */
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
        // The order is code blocks, then variables, then views; a missing section counts as having
        // no changes.
        register(codeBlocks, changes(message, "codeBlocks"), "activeBranch");
        register(variables, changes(message, "variables"), "value");
        for (Map.Entry<String, JsonElement> change : changes(message, "views")) {
            View view = viewModule.findViewById(change.getKey());
            // Ids with no matching view in the current screen are skipped without a log, and the
            // result of setViewProperty is not checked.
            if (view != null) {
                for (Map.Entry<String, JsonElement> property : change.getValue().getAsJsonObject().entrySet()) {
                    viewModule.setViewProperty(view, property.getKey(), property.getValue());
                }
            }
        }
    }

    /** Each registered entry that a change names takes its value under the field. */
    private static void register(Map<String, JsonObject> registry, Set<Map.Entry<String, JsonElement>> changes, String field) {
        for (Map.Entry<String, JsonElement> change : changes) {
            if (registry.containsKey(change.getKey())) {
                registry.get(change.getKey()).add(field, change.getValue());
            }
        }
    }

    private static Set<Map.Entry<String, JsonElement>> changes(JsonObject message, String key) {
        // The entry set is a live view of the message's object, not a copy.
        return message.has(key) ? message.getAsJsonObject(key).entrySet()
                : Collections.<Map.Entry<String, JsonElement>>emptySet();
    }
}
