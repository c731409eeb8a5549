/*
 * Covers the content view with a transparent layer, so that in edit mode every touch goes to this
 * listener instead of the app. When the finger lifts, it finds the deepest visible view under the
 * raw screen point and sends that view's JSON to the editor as "viewSelected". Only one layer
 * exists at a time, because the static field remembers it and wrap removes the old one first.
 */
package com.optimizely.View;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.optimizely.Network.OptimizelySocket;
import com.optimizely.Optimizely;
import com.optimizely.OptimizelyEditorModule;
import com.optimizely.OptimizelyViewModule;

/**
 * In edit mode a clear layer over the activity's content takes the touches; lifting the finger
 * sends the touched view to the editor as "viewSelected".
 */
public class EditGestureListener implements View.OnTouchListener {
    /**
     * Static, so a wrap on a new activity can remove the layer left on the last one, and so
     * touched can skip it.
     */
    private static View overlay;

    private final View content;
    private final OptimizelyEditorModule editorModule;
    private final OptimizelyViewModule viewModule;

    private EditGestureListener(View content, OptimizelyEditorModule editorModule, OptimizelyViewModule viewModule) {
        this.content = content;
        this.editorModule = editorModule;
        this.viewModule = viewModule;
    }

    public static void wrap(View view, Optimizely optimizely, OptimizelyEditorModule editorModule, OptimizelyViewModule viewModule) {
        if (overlay != null && overlay.getParent() != null) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
        // Added last, so it is drawn above the content's children and gets touches before them.
        // MATCH_PARENT makes it cover the whole view.
        overlay = new View(view.getContext());
        overlay.setOnTouchListener(new EditGestureListener(view, editorModule, viewModule));
        ((ViewGroup) view).addView(overlay, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public boolean onTouch(View layer, MotionEvent event) {
        // Only ACTION_UP sends anything. Returning true for every event consumes ACTION_DOWN, and
        // Android delivers the rest of a gesture only to the view that consumed its down event.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            editorModule.sendMap(OptimizelySocket.message("viewSelected", "view",
                    viewModule.getViewJson(touched(content, (int) event.getRawX(), (int) event.getRawY()))));
        }
        return true;
    }

    /** The deepest visible view under the point, the layer aside. */
    private static View touched(View view, int x, int y) {
        // Children are checked from last to first, so the child drawn on top wins where siblings
        // overlap. A view that is not a ViewGroup starts at -1 and skips the loop.
        for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
            View child = ((ViewGroup) view).getChildAt(i);
            int[] location = new int[2];
            child.getLocationOnScreen(location);
            // The layer must be skipped, or it would always be the touched view. The bounds are
            // half-open: a 100-wide child at x 0 takes x 0 to 99.
            if (child != overlay && child.getVisibility() == View.VISIBLE && x >= location[0] && y >= location[1]
                    && x < location[0] + child.getWidth() && y < location[1] + child.getHeight()) {
                return touched(child, x, y);
            }
        }
        // When no child contains the point, the view itself is the answer.
        return view;
    }
}
