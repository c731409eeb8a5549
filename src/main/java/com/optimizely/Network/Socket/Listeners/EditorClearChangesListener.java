/*
 * Undoes the editor's live changes. It asks the view module to clear its view changes, then
 * removes the fields that ChangeVariationListener sets. Those are "activeBranch" on each code
 * block and "value" on each variable in Optimizely's maps.
 */
package com.optimizely.Network.Socket.Listeners;

import com.google.gson.JsonObject;
import com.optimizely.Network.OptimizelySocket;
import com.optimizely.Optimizely;
import com.optimizely.OptimizelyEditorModule;
import com.optimizely.OptimizelyViewModule;

/** clearChanges (and getAll): puts the views, code blocks and variables back as they were. */
public class EditorClearChangesListener implements OptimizelySocket.Listener {
    private final Optimizely optimizely;
    private final OptimizelyViewModule viewModule;

    public EditorClearChangesListener(Optimizely optimizely, OptimizelyEditorModule editorModule, OptimizelyViewModule viewModule) {
        this.optimizely = optimizely;
        this.viewModule = viewModule;
    }

    @Override
    public void onMessage(JsonObject message) {
        viewModule.clearChanges();
        for (JsonObject codeBlock : optimizely.codeBlocks.values()) {
            // Only the field goes; the code block stays registered, so a later changeVariation can
            // set it again.
            codeBlock.remove("activeBranch");
        }
        for (JsonObject variable : optimizely.variables.values()) {
            variable.remove("value");
        }
    }
}
