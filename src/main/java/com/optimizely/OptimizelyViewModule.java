/*
 * Reads the current activity's views into JSON for the editor and writes the properties the editor
 * sets back onto the live views. getViewHierarchy and findViewById both walk the tree from the
 * window's decor view, parent before children, and key each view by the id manager's Optimizely
 * id. setViewProperty reads the view's present properties through getProperties and keeps the
 * first value it replaces for each view id in originals. It then applies the new value.
 * clearChanges replays those first values on the views that still carry the same ids and then
 * empties the map.
 */
package com.optimizely;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The current activity's views as the editor sees them, keyed by Optimizely id, and the
 * properties that the editor sets on them, whose first values are kept so they can be put back.
 */
public class OptimizelyViewModule implements ViewModule {
    /**
     * Gives the current context, used to find the root view, and the id manager, used to key every
     * view.
     */
    private final Optimizely optimizely;
    private final FontsManager fontsManager;
    /** View id to property to the value it had before the editor first set it. */
    private final Map<String, JsonObject> originals = new HashMap<>();
    /** The app's drawable names, which the class loader task fills. */
    public final Set<String> imageNames = new TreeSet<>();

    public OptimizelyViewModule(@NonNull Optimizely optimizely) {
        this.optimizely = optimizely;
        this.fontsManager = new FontsManager(optimizely);
    }

    public @NonNull FontsManager getFontsManager() {
        return fontsManager;
    }

    /**
     * Null when the current context is not an Activity; the hierarchy is then an empty object and
     * findViewById finds nothing.
     */
    public @Nullable View getRootView() {
        Context context = optimizely.getCurrentContext();
        return context instanceof Activity ? ((Activity) context).getWindow().getDecorView() : null;
    }

    /** Every view of the current activity, by Optimizely id. */
    public @NonNull JsonObject getViewHierarchy() {
        JsonObject views = new JsonObject();
        for (View view : views(getRootView(), new ArrayList<View>())) {
            // JsonObject.add replaces an existing key, so if two views share an Optimizely id,
            // only the later one in walk order stays.
            views.add(optimizely.getIdManager().getOptimizelyId(view), getViewJson(view));
        }
        return views;
    }

    /**
     * Adds the view before its children, which gives a depth-first pre-order list. A null root
     * gives an empty list, and the instanceof check in the loop condition lets leaf views skip the
     * loop.
     */
    private static List<View> views(@Nullable View view, List<View> views) {
        if (view != null) {
            views.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            views(((ViewGroup) view).getChildAt(i), views);
        }
        return views;
    }

    public @NonNull JsonObject getViewJson(@NonNull View view) {
        JsonObject json = getProperties(view);
        int[] location = new int[2];
        // Screen coordinates, not coordinates in the parent. A 1080x200 view at x 0, y 48 gives
        // the frame [0,48,1080,200].
        view.getLocationOnScreen(location);
        json.addProperty("id", optimizely.getIdManager().getOptimizelyId(view));
        json.addProperty("class", view.getClass().getName());
        json.add("frame", new Gson().toJsonTree(new int[] {location[0], location[1], view.getWidth(), view.getHeight()}));
        return json;
    }

    /** The properties that can be set on this view, with their values now. */
    private JsonObject getProperties(View view) {
        JsonObject properties = new JsonObject();
        properties.addProperty("visibility", view.getVisibility());
        // Only a missing or plain-colour background is reported, and a missing one is reported as
        // transparent, "#00000000". For any other drawable there is no backgroundColor key, so
        // setViewProperty refuses that property.
        if (view.getBackground() == null || view.getBackground() instanceof ColorDrawable) {
            properties.addProperty("backgroundColor", color(view.getBackground() == null ? Color.TRANSPARENT
                    : ((ColorDrawable) view.getBackground()).getColor()));
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            properties.addProperty("text", textView.getText().toString());
            properties.addProperty("textColor", color(textView.getCurrentTextColor()));
            properties.add("font", new Gson().toJsonTree(fontsManager.getFontMap(textView)));
        }
        return properties;
    }

    private static String color(int color) {
        // %08X prints the int as eight unsigned hex digits with alpha kept. For example,
        // 0xFFFF0000 (a negative int) becomes "#FFFF0000", and 0x00FF00 becomes "#0000FF00".
        return String.format("#%08X", color);
    }

    public @Nullable View findViewById(@NonNull String optimizelyId) {
        // A linear walk of the whole tree on every call; the first view in pre-order whose id
        // matches wins.
        for (View view : views(getRootView(), new ArrayList<View>())) {
            if (optimizelyId.equals(optimizely.getIdManager().getOptimizelyId(view))) {
                return view;
            }
        }
        return null;
    }

    /** False when the view has no such property. Colours are "#AARRGGBB" or "#RRGGBB". */
    public boolean setViewProperty(@NonNull View view, @NonNull String property, @NonNull JsonElement value) {
        JsonObject current = getProperties(view);
        // A property is accepted only if getProperties reports it for this view now, so text,
        // textColor and font are accepted only on a TextView.
        if (!current.has(property)) {
            return false;
        }
        String id = optimizely.getIdManager().getOptimizelyId(view);
        // One JsonObject per view id, created on that view's first change.
        if (!originals.containsKey(id)) {
            originals.put(id, new JsonObject());
        }
        // Only the first value is kept. Setting text "Welcome" to "Hi" and then to "Hello" leaves
        // "Welcome" in originals, and that is what clearChanges restores.
        if (!originals.get(id).has(property)) {
            originals.get(id).add(property, current.get(property));
        }
        // Runs after the old value is recorded, because getProperties would read the new value
        // once it is applied.
        apply(view, property, value);
        return true;
    }

    private void apply(View view, String property, JsonElement value) {
        // Colour strings go through Color.parseColor, which accepts "#RRGGBB" and "#AARRGGBB" and
        // throws IllegalArgumentException on anything else. The "#AARRGGBB" values saved in
        // originals parse back unchanged.
        switch (property) {
            case "visibility":
                view.setVisibility(value.getAsInt());
                break;
            case "backgroundColor":
                view.setBackgroundColor(Color.parseColor(value.getAsString()));
                break;
            case "text":
                ((TextView) view).setText(value.getAsString());
                break;
            case "textColor":
                ((TextView) view).setTextColor(Color.parseColor(value.getAsString()));
                break;
            default:
                // Reached only by "font", since setViewProperty admits only the keys getProperties
                // emits. The JSON object becomes a Map for the FontsManager.
                fontsManager.setFont((TextView) view, new Gson().fromJson(value, Map.class));
        }
    }

    /** Puts back every property that the editor set on the current activity's views. */
    public void clearChanges() {
        for (Map.Entry<String, JsonObject> viewOriginals : originals.entrySet()) {
            // Null when no view in the current activity has this id any more. Such a view's first
            // values are skipped and are still dropped by the clear below.
            View view = findViewById(viewOriginals.getKey());
            for (Map.Entry<String, JsonElement> original : viewOriginals.getValue().entrySet()) {
                if (view != null) {
                    // Goes to apply directly, not through setViewProperty, so putting values back
                    // records no new originals.
                    apply(view, original.getKey(), original.getValue());
                }
            }
        }
        originals.clear();
    }
}
