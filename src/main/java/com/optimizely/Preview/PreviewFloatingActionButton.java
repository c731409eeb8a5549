/*
 * Keeps one floating button on the current activity's window while the SDK runs in edit or preview
 * mode. start only stores the Optimizely instance, so show does nothing until start has been
 * called. Both fields are static and shared by every activity, so each show first removes the
 * button left on any earlier activity. The running mode is read again on each click to choose the
 * screen to open.
 */
package com.optimizely.Preview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.optimizely.EditInfoActivity;
import com.optimizely.Optimizely;
import com.optimizely.OptimizelyEditorModule;
import com.optimizely.OptimizelyViewModule;
import com.optimizely.PreviewExpsActivity;

/**
 * The small button over the app once edit or preview mode started: it opens the edit info screen
 * in edit mode and the preview experiments screen in preview mode.
 */
public class PreviewFloatingActionButton {
    private static Optimizely optimizely;
    /**
     * The one button on screen, or null after hide.
     */
    private static View button;

    public static void start(Optimizely optimizely, OptimizelyViewModule viewModule, OptimizelyEditorModule editorModule) {
        PreviewFloatingActionButton.optimizely = optimizely;
    }

    public static void show(final Activity activity) {
        // No button before start or in normal mode.
        if (optimizely == null || optimizely.runningMode == Optimizely.OptimizelyRunningMode.NORMAL) {
            return;
        }
        // The earlier button may sit on another activity's window; removing it keeps at most one
        // button in the app.
        hide(activity);
        Button fab = new Button(activity);
        fab.setText("Optimizely");
        fab.setTextColor(Color.WHITE);
        fab.setBackgroundColor(Color.rgb(0x21, 0x66, 0xc4));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The mode is read at click time, so a button added in one mode follows a later
                // change of mode.
                activity.startActivity(new Intent(activity, optimizely.runningMode == Optimizely.OptimizelyRunningMode.EDIT
                        ? EditInfoActivity.class : PreviewExpsActivity.class));
            }
        });
        ((ViewGroup) activity.getWindow().getDecorView()).addView(fab, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        button = fab;
    }

    public static void hide(Activity activity) {
        // The parent is null when the window already dropped the view. The field is cleared either
        // way.
        if (button != null && button.getParent() != null) {
            ((ViewGroup) button.getParent()).removeView(button);
        }
        button = null;
    }
}
