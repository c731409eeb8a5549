/*
 * Takes a screenshot of the view module's root view and sends it to the editor as one message. The
 * view is drawn onto a full-size ARGB_8888 bitmap, compressed to PNG, and Base64-encoded into
 * {"action": "screenshot", "image": ...}. It sends nothing when there is no root view or the view
 * has not been laid out.
 */
package com.optimizely.Network;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Base64;
import android.view.View;

import com.optimizely.Optimizely;
import com.optimizely.OptimizelyEditorModule;
import com.optimizely.OptimizelyViewModule;

import java.io.ByteArrayOutputStream;

/** Draws the current activity's screen into a PNG and sends it to the editor. */
public class OptimizelyScreenshot {
    private final OptimizelyEditorModule editorModule;
    private final OptimizelyViewModule viewModule;

    public OptimizelyScreenshot(Optimizely optimizely, OptimizelyEditorModule editorModule, OptimizelyViewModule viewModule) {
        this.editorModule = editorModule;
        this.viewModule = viewModule;
    }

    public void sendScreenShotToEditor() {
        View root = viewModule.getRootView();
        // A view with zero width or height has not been laid out, and Bitmap.createBitmap rejects
        // zero sizes.
        if (root == null || root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        // Each pixel takes four bytes, so a 1080 x 1920 view needs 8,294,400 bytes before
        // compression.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // NO_WRAP keeps the Base64 text on a single line inside the JSON string.
        editorModule.sendMap(OptimizelySocket.message("screenshot", "image", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)));
    }
}
