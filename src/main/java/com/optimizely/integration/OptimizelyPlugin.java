/*
 * Callback that the events dispatcher calls on each loaded plugin when the editor is enabled.
 */
package com.optimizely.integration;

/**
 * An app's integration plugin. The SDK finds plugins with java.util.ServiceLoader: list the
 * class in META-INF/services/com.optimizely.integration.OptimizelyPlugin.
 */
public interface OptimizelyPlugin {
    void onOptimizelyEditorEnabled();
}
