/*
 * Builds a view's Optimizely id. A view whose resource id is in idNames gets that name. Otherwise
 * its id is its parent's id, built recursively, plus "/Class[index]". The recursion ends at a
 * named ancestor or at the root, whose parent is not a ViewGroup. A view's index changes when
 * siblings before it are added or removed, and so does its id.
 */
package com.optimizely.View.idmanager;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * A stable id for each view: its resource name, else its path from the nearest named ancestor,
 * one "Class[index in parent]" step a level.
 */
public class OptimizelyIdManager {
    /** The app's resource ids and their names, which the class loader task fills. */
    public final Map<Integer, String> idNames = new HashMap<>();

    public @NonNull String getOptimizelyId(@NonNull View view) {
        // A view with no resource id, or one the app's id class does not list, is not in the map
        // and falls through to the path.
        String name = idNames.get(view.getId());
        if (name != null) {
            return name;
        }
        String step = view.getClass().getSimpleName();
        if (!(view.getParent() instanceof ViewGroup)) {
            // The top of the tree: just the simple class name.
            return step;
        }
        ViewGroup parent = (ViewGroup) view.getParent();
        // An unnamed TextView at index 2 under a LinearLayout named "content" gets
        // "content/TextView[2]".
        return getOptimizelyId(parent) + "/" + step + "[" + parent.indexOfChild(view) + "]";
    }
}
