/*
 * Passes SDK events to every plugin in the list, in list order.
 */
package com.optimizely.integration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Tells the app's integration plugins what the SDK does. */
public class IntegrationEventsDispatcher {
    /**
     * Filled by the class loader task on a background thread. A copy-on-write list lets it be
     * replaced while a send iterates over it.
     */
    final List<OptimizelyPlugin> plugins = new CopyOnWriteArrayList<>();

    public void sendOptimizelyEditorEnabled() {
        for (OptimizelyPlugin plugin : plugins) {
            plugin.onOptimizelyEditorEnabled();
        }
    }
}
