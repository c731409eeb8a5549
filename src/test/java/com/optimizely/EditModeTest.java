/*
 * Runs edit mode end to end against an EditorStandIn on a free local port. Each test launches the
 * host activity in edit mode and waits for the device to connect. It then broadcasts editor
 * messages and reads the device's answers through ask, which records every action it sees in seen.
 * The after step stops the SDK, turns visual experiments back on and stops the editor, so no test
 * inherits state from another.
 */
package com.optimizely;

import android.graphics.Typeface;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.optimizely.Network.OptimizelySocket;
import com.optimizely.integration.OptimizelyPlugin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import host.HostActivity;
import standin.EditorStandIn;

import static com.optimizely.Optimizely.OptimizelyRunningMode.EDIT;
import static com.optimizely.Optimizely.OptimizelyRunningMode.NORMAL;
import static com.optimizely.Optimizely.OptimizelyRunningMode.PREVIEW;
import static org.junit.Assert.*;

/** Edit mode against the stand-in editor. */
public class EditModeTest extends SdkTestCase {
    public static class Plugin implements OptimizelyPlugin {
        /**
         * Static, because ServiceLoader creates its own instance; startEditor resets it before
         * each test.
         */
        static int editorEnabled;

        @Override
        public void onOptimizelyEditorEnabled() {
            editorEnabled++;
        }
    }

    EditorStandIn editor;
    final List<String> seen = new ArrayList<>();
    ViewGroup layout;

    @Before
    public void startEditor() throws Exception {
        // Port 0 asks for any free port. The probe socket is closed so that the editor can bind
        // the same port.
        ServerSocket free = new ServerSocket(0);
        OptimizelySocket.SOCKET_HOSTNAME = "localhost:" + free.getLocalPort();
        free.close();
        // "localhost:" is 10 characters, so substring(10) yields the port, e.g. "localhost:51234"
        // gives 51234.
        editor = new EditorStandIn(Integer.parseInt(OptimizelySocket.SOCKET_HOSTNAME.substring(10)));
        editor.start();
        // Fixes the device id that the deviceInfo answer must carry.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        Plugin.editorEnabled = 0;
    }

    @After
    public void stopEditor() throws Exception {
        optimizely.stopOptimizely();
        // The flag is static, so a test that turns it off would leak into later tests.
        Optimizely.setVisualExperimentsEnabled(true);
        editor.stop();
    }

    void launchInEditMode() throws Exception {
        launchIn(EDIT);
        // The first child of the content frame, i.e. the host layout's root, whose children the
        // tests touch.
        layout = (ViewGroup) ((ViewGroup) Robolectric.buildActivity(HostActivity.class).setup().get()
                .findViewById(android.R.id.content)).getChildAt(0);
        // The SDK connects on its own; nothing can be asked before the connection exists.
        until(() -> !editor.getConnections().isEmpty());
    }

    /** Sends the message, if any, then waits for the device's next answer with that action. */
    JsonObject ask(String message, final String action) throws Exception {
        if (message != null) {
            editor.broadcast(message);
        }
        // An array, because the lambda cannot assign a local variable.
        final JsonObject[] answer = new JsonObject[1];
        until(() -> {
            String received = editor.received.poll();
            if (received != null) {
                JsonObject json = JsonParser.parseString(received).getAsJsonObject();
                seen.add(json.get("action").getAsString());
                // Answers with other actions are taken off the queue and dropped, so later asks
                // must expect answers in the order they arrive.
                answer[0] = action.equals(json.get("action").getAsString()) ? json : null;
            }
            return answer[0] != null;
        });
        return answer[0];
    }

    @Test
    public void getAllAnswersEveryPart() throws Exception {
        launchInEditMode();
        assertEquals(1, Plugin.editorEnabled);
        // One getAll yields several answers. Each later ask(null, …) only waits for the next one,
        // so this test also depends on their order: deviceInfo, views, screenshot, assets,
        // deviceFonts, variables.
        JsonObject deviceInfo = ask("{'action':'getAll'}", "deviceInfo");
        assertEquals("device-1", deviceInfo.get("deviceId").getAsString());
        assertEquals("1.3.5", deviceInfo.get("sdkVersion").getAsString());
        assertTrue(ask(null, "views").toString().contains("Welcome to the shop"));
        byte[] png = Base64.getDecoder().decode(ask(null, "screenshot").get("image").getAsString());
        // Bytes 1 to 3 of the PNG signature spell "PNG".
        assertEquals("PNG", new String(png, 1, 3));
        assertTrue(ask(null, "assets").get("images").toString().contains("ic_info_black_18dp"));
        assertTrue(ask(null, "deviceFonts").toString().contains("DejaVu Sans Mono Oblique"));
        ask(null, "variables");
    }

    @Test
    public void withVisualExperimentsOffOnlyDeviceInfoCodeBlocksAndVariablesAnswer() throws Exception {
        Optimizely.setVisualExperimentsEnabled(false);
        launchInEditMode();
        ask("{'action':'getAll'}", "variables");
        // seen holds every answer up to variables, so this proves no views, screenshot, assets or
        // fonts answers came before it.
        assertEquals(Arrays.asList("deviceInfo", "codeBlocks", "variables"), seen);
    }

    @Test
    public void setViewPropertyAndChangeVariationApplyAndClearChangesPutsBack() throws Exception {
        launchInEditMode();
        TextView welcome = (TextView) layout.getChildAt(0);
        String id = optimizely.getIdManager().getOptimizelyId(welcome), getView = "{'action':'getView','id':'" + id + "'}";
        // The first font the device reports, which is later checked to be an existing file.
        String font = ask("{'action':'getAll'}", "deviceFonts").getAsJsonArray("fonts").get(0).getAsJsonObject().get("fontName").getAsString();
        editor.broadcast("{'action':'setCodeTest','name':'flow','branches':['a','b']}");
        editor.broadcast("{'action':'setVariable','name':'discount','defaultValue':5}");
        editor.broadcast(getView.replace("getView", "highlightView"));
        editor.broadcast("{'action':'setViewProperty','id':'" + id + "','property':'font','value':{'fontName':'" + font + "','pointSize':18}}");
        editor.broadcast("{'action':'changeVariation','codeBlocks':{'flow':'b'},'variables':{'discount':10},"
                + "'views':{'" + id + "':{'text':'Hi','textColor':'#FF0000'}}}");
        // The messages above are sent without waiting. This answer comes only after they have been
        // handled, since the device answers in order.
        JsonObject view = ask(getView, "view").getAsJsonObject("view");
        assertEquals("Hi", view.get("text").getAsString());
        assertEquals(font, view.getAsJsonObject("font").get("fontName").getAsString());
        assertTrue(new File(font).isFile());
        assertNotEquals(Typeface.DEFAULT, welcome.getTypeface());
        assertEquals(0xFFFF0000, welcome.getCurrentTextColor());
        assertEquals("b", optimizely.codeBlocks.get("flow").get("activeBranch").getAsString());
        assertEquals(10, optimizely.variables.get("discount").get("value").getAsInt());
        OptimizelyViewModule viewModule = ((OptimizelyEditorModule) optimizely.getEditorModule()).getViewModule();
        // A ViewGroup reports no "text" property, so it is refused and nothing is recorded for it.
        assertFalse(viewModule.setViewProperty(layout, "text", new JsonPrimitive("x")));

        editor.broadcast("{'action':'clearChanges'}");
        assertEquals("Welcome to the shop", ask(getView, "view").getAsJsonObject("view").get("text").getAsString());
        // The text colour the view had before the changes.
        assertEquals(0x8A000000, welcome.getCurrentTextColor());
        assertEquals("DEFAULT", viewModule.getFontsManager().getFontMap(welcome).get("fontName"));
        assertEquals(Typeface.DEFAULT, welcome.getTypeface());
        // After clearChanges, the code block and variable are reported as first defined, without
        // an active branch or value.
        assertEquals("[{'name':'flow','branches':['a','b']}]", ask("{'action':'getAll'}", "codeBlocks").get("codeBlocks").toString().replace('"', '\''));
        assertEquals("[{'name':'discount','defaultValue':5}]", ask(null, "variables").get("variables").toString().replace('"', '\''));
    }

    @Test
    public void tapSelectsTheTouchedView() throws Exception {
        launchInEditMode();
        int[] at = new int[2];
        layout.getChildAt(1).getLocationOnScreen(at);
        // Sent to the root, so the edit layer on top receives both events; the point is 5 pixels
        // inside the second child.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            layout.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + 5, at[1] + 5, 0));
        }
        assertEquals("Checkout", ask(null, "viewSelected").getAsJsonObject("view").get("text").getAsString());
        // Checks that the tap logged no goal.
        assertTrue(optimizely.getLogBuffer().getGoalsSnapshot().isEmpty());
    }

    @Test
    public void batchedMessagesGoOutAtItsEndAndImmediateOnesAtOnce() throws Exception {
        launchInEditMode();
        OptimizelyEditorModule editorModule = (OptimizelyEditorModule) optimizely.getEditorModule();
        editorModule.socketBatchBegin();
        editorModule.sendMap(OptimizelySocket.message("batched", "n", 1));
        JsonObject immediate = new JsonObject();
        immediate.addProperty("action", "immediate");
        editorModule.sendObjectImmediate(immediate);
        editorModule.socketBatchEnd();
        ask(null, "batched");
        // The immediate message left while the batch was open; the batched one left only at
        // socketBatchEnd.
        assertEquals(Arrays.asList("immediate", "batched"), seen);
    }

    @Test
    public void withoutASocketSendingFailsAndOnAClosedOneTheSdkStopsInNormalMode() throws Exception {
        Map<String, Object> message = OptimizelySocket.message("ping", "n", 1);
        // A new editor module has no socket yet, so sending reports failure.
        assertFalse(new OptimizelyEditorModule(optimizely).sendMap(message));
        launchInEditMode();
        ((OptimizelyEditorModule) optimizely.getEditorModule()).tearDownEditMode();
        until(() -> editor.getConnections().isEmpty());
        // Sending on the closed socket stops the SDK and stores normal mode.
        optimizely.sendMap(message);
        assertFalse(optimizely.isActive());
        assertEquals(NORMAL, storage().getRunningMode());
    }

    @Test
    public void startPreviewSavesTheChoicesAndRestartsInPreviewMode() throws Exception {
        launchInEditMode();
        editor.broadcast("{'action':'startPreview','experiments':{'1001':'2002'}}");
        // restart kills the process, which the shadow records instead of ending the test run.
        until(() -> ShadowProcess.wasKilled(android.os.Process.myPid()));
        // The mode and the choices must be in storage before the kill, for the next process to
        // read them.
        assertEquals(PREVIEW, storage().getRunningMode());
        assertEquals("2002", storage().getPreviewSettings().get("1001"));
    }

}
