/*
 * Runs on a background thread and, according to the two flags set by the chained setters, reads
 * the app's resource names or its plugins through the application's class loader. Resource ids and
 * their names go to the id manager's idNames, and drawable names go to the view module's
 * imageNames. Plugins found by ServiceLoader replace the dispatcher's list.
 */
package com.optimizely.integration;

import android.os.AsyncTask;

import com.optimizely.Optimizely;
import com.optimizely.OptimizelyEditorModule;

import java.lang.reflect.Field;
import java.util.ServiceLoader;

/**
 * Loads, through the app's class loader, the app's resource id and drawable names (for the id
 * manager and the asset list) and its integration plugins (for the events dispatcher).
 */
public class OptimizelyClassLoaderTask extends AsyncTask<Void, Void, Void> {
    private final Optimizely optimizely;
    /**
     * Both flags start false, so a task run without loadFields or loadPlugins does nothing.
     */
    private boolean fields;
    private boolean plugins;

    public OptimizelyClassLoaderTask(Optimizely optimizely) {
        this.optimizely = optimizely;
    }

    public OptimizelyClassLoaderTask loadFields(boolean load) {
        fields = load;
        return this;
    }

    public OptimizelyClassLoaderTask loadPlugins(boolean load) {
        plugins = load;
        return this;
    }

    @Override
    protected Void doInBackground(Void... params) {
        ClassLoader classLoader = optimizely.getApplication().getClassLoader();
        if (fields) {
            // Nested classes use binary names, so the app's id class is "<package>.R$id".
            String rClass = optimizely.getApplication().getPackageName() + ".R$";
            try {
                // Public static int fields, read with a null receiver; each maps a resource id to
                // its field name.
                for (Field field : Class.forName(rClass + "id", true, classLoader).getFields()) {
                    optimizely.getIdManager().idNames.put(field.getInt(null), field.getName());
                }
                for (Field field : Class.forName(rClass + "drawable", true, classLoader).getFields()) {
                    ((OptimizelyEditorModule) optimizely.getEditorModule()).getViewModule().imageNames.add(field.getName());
                }
            } catch (ReflectiveOperationException e) {
                // A missing class is logged and the rest is skipped. If the id class is missing,
                // the drawable names are not read; names already added stay.
                optimizely.verboseLog(true, "OptimizelyClassLoaderTask", "Unable to read the app's resource names: " + e);
            }
        }
        if (plugins) {
            // Cleared first, so running the task again does not add the same plugins twice.
            optimizely.integrationEventsDispatcher.plugins.clear();
            // ServiceLoader creates each listed class lazily, with its no-argument constructor, as
            // the loop reaches it.
            for (OptimizelyPlugin plugin : ServiceLoader.load(OptimizelyPlugin.class, classLoader)) {
                optimizely.integrationEventsDispatcher.plugins.add(plugin);
            }
        }
        return null;
    }
}
