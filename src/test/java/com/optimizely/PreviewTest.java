/*
 * Runs the SDK inside the example host app under Robolectric and drives it the way a user would,
 * by clicking views, tapping list rows and following deep links. It then checks the saved running
 * mode and preview choices, the forced variations, the activities that were started, and whether
 * the process was killed. A kill stands for the SDK restarting the app. Every test starts from the
 * data file in stubs/datafile.json, which is written into storage before the test body. One test
 * also serves that file from a local HTTP server so the SDK can fetch it.
 */
package com.optimizely;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.optimizely.Core.OptimizelyData;
import com.optimizely.Preview.R;
import com.optimizely.utils.OptimizelyLogBuffer.OptlyLog;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import host.HostActivity;
import standin.DataFileHost;

import static com.optimizely.Optimizely.OptimizelyRunningMode.EDIT;
import static com.optimizely.Optimizely.OptimizelyRunningMode.NORMAL;
import static com.optimizely.Optimizely.OptimizelyRunningMode.PREVIEW;
import static com.optimizely.PreviewVarsActivity.EXTRA_EXP_ID;
import static com.optimizely.PreviewVarsActivity.EXTRA_VAR_ID;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Starting in each mode, preview mode and its four screens. */
public class PreviewTest extends SdkTestCase {
    /**
     * The host app's onCreate has already started the SDK when this runs, so tests that need these
     * experiments either reload them with loadCachedDataFile or relaunch with launchIn. The path
     * is relative, so the tests must run from the project root.
     */
    @Before
    public void cacheTheDataFile() throws Exception {
        storage().setDataFile(new String(Files.readAllBytes(Paths.get("stubs/datafile.json")), "UTF-8"));
    }

    /**
     * ShadowProcess records a restart as a kill of this process's own pid.
     */
    static boolean restarted() {
        return ShadowProcess.wasKilled(android.os.Process.myPid());
    }

    /**
     * Asks the adapter for a fresh row view with no view to recycle, so it checks what the adapter
     * renders for that row. It throws if the id is missing from the row or is not a TextView.
     */
    static String text(ListView list, int row, int id) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void normalStartLoadsTheCachedDataFileAndStopEndsIt() {
        // The SDK the host app started is stopped, NORMAL is saved and the SDK starts again, so it
        // reads the data file cached in cacheTheDataFile.
        launchIn(NORMAL);
        assertTrue(optimizely.isActive());
        assertEquals("Checkout button", optimizely.getOptimizelyData().getExperimentsById().get("1001").getDescription());
        optimizely.stopOptimizely();
        assertFalse(optimizely.isActive());
    }

    @Test
    public void previewStartForcesTheSavedChoicesAndTheButtonShowsOverTheAppUntilPaused() {
        // The choice is saved before the launch so that the PREVIEW start forces variation 2002
        // for experiment 1001.
        storage().setPreviewSettings(Collections.singletonMap("1001", "2002"));
        launchIn(PREVIEW);
        assertEquals(Collections.singletonMap("1001", "2002"), optimizely.getOptimizelyData().getForcedVariations());
        // The activity is built after the launch so that the preview button is added to its
        // window.
        ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).setup();
        ViewGroup decor = (ViewGroup) host.get().getWindow().getDecorView();
        // The button is the view added last to the decor view, which puts it over the app's own
        // layout.
        View button = decor.getChildAt(decor.getChildCount() - 1);
        button.performClick();
        assertEquals(PreviewExpsActivity.class.getName(), shadowOf(host.get()).getNextStartedActivity().getComponent().getClassName());
        // Pausing the activity removes the button, so the button's parent becomes null.
        host.pause();
        assertNull(button.getParent());
    }

    @Test
    public void linksSwitchToEditOrPreviewMode() {
        Robolectric.buildActivity(HostActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("optimizely://edit"))).setup();
        assertEquals(EDIT, storage().getRunningMode());
        // Only the preview link is checked for a restart; the edit link is checked only for the
        // mode it saves.
        Robolectric.buildActivity(HostActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("optimizely://preview"))).setup();
        assertTrue(restarted());
        assertEquals(PREVIEW, storage().getRunningMode());
    }

    @Test
    public void editInfoExitRestartsInNormalMode() {
        optimizely.setRunningMode(EDIT);
        Robolectric.buildActivity(EditInfoActivity.class).setup().get().findViewById(R.id.exit).performClick();
        assertTrue(restarted());
        assertEquals(NORMAL, storage().getRunningMode());
    }

    @Test
    public void editInfoPreviewFetchesTheDataFileThenRestartsInPreviewElseTellsTheError() throws Exception {
        // Port 0 lets the OS pick a free port. The socket is closed so that DataFileHost can bind
        // the same port.
        ServerSocket free = new ServerSocket(0);
        // The SDK fetches the data file from this host, so the requests go to the local server.
        OptimizelyData.DATA_FILE_HOSTNAME = "localhost:" + free.getLocalPort();
        free.close();
        HttpServer dataFileHost = DataFileHost.start(free.getLocalPort(), "stubs/datafile.json");
        View preview = Robolectric.buildActivity(EditInfoActivity.class).setup().get().findViewById(R.id.preview);
        preview.performClick();
        // until idles the main looper between polls, so work posted by the fetch can run before
        // the restart is seen.
        until(PreviewTest::restarted);
        assertEquals(PREVIEW, storage().getRunningMode());
        // stubs/datafile.json holds two experiments.
        assertEquals(2, optimizely.getOptimizelyData().getExperimentsById().size());
        // With the server stopped, the second fetch fails and the screen reports the failure as a
        // toast.
        dataFileHost.stop(0);
        preview.performClick();
        until(() -> "Unable to get preview settings".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void experimentsScreenListsChoicesAndSavesResetsOrQuits() {
        // Both experiments now have the description "Checkout button", so the rows are told apart
        // only by their variations: 1001 is in row 0 and 1002 in row 1. The data file is rewritten
        // after the SDK loaded it, so it has to be loaded again.
        storage().setDataFile(storage().getDataFile().replace("Welcome text", "Checkout button"));
        optimizely.getOptimizelyData().loadCachedDataFile();
        // Only 1002 has a saved choice, so row 0 (1001) shows "Original" and row 1 shows variation
        // 2102, "Short text".
        storage().setPreviewSettings(Collections.singletonMap("1002", "2102"));
        PreviewExpsActivity screen = Robolectric.buildActivity(PreviewExpsActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.expList);
        assertEquals("Checkout button", text(list, 0, android.R.id.text1));
        assertEquals("Original", text(list, 0, android.R.id.text2));
        assertEquals("Short text", text(list, 1, android.R.id.text2));
        shadowOf(list).performItemClick(0);
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals("1001", pick.getStringExtra(EXTRA_EXP_ID));
        // The result is fed back as if the variations screen had returned 2002 for 1001, and row 0
        // then shows that variation's name.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(EXTRA_EXP_ID, "1001").putExtra(EXTRA_VAR_ID, "2002"));
        assertEquals("Green button", text(list, 0, android.R.id.text2));

        // Done saves the choice just picked together with the earlier one for 1002, then restarts
        // in PREVIEW.
        screen.findViewById(R.id.done).performClick();
        assertTrue(restarted());
        assertEquals(PREVIEW, storage().getRunningMode());
        assertEquals("2002", storage().getPreviewSettings().get("1001"));
        assertEquals("2102", storage().getPreviewSettings().get("1002"));
        screen.findViewById(R.id.reset).performClick();
        assertTrue(storage().getPreviewSettings().isEmpty());
        shadowOf(screen).clickMenuItem(R.id.activity_log);
        assertEquals(PreviewLogActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        shadowOf(screen).clickMenuItem(R.id.quit);
        assertEquals(NORMAL, storage().getRunningMode());
    }

    @Test
    public void variationsScreenChecksTheChosenOneAndReturnsTheTappedOne() {
        // The SDK started before cacheTheDataFile ran, so the cached experiments are loaded here.
        optimizely.getOptimizelyData().loadCachedDataFile();
        PreviewVarsActivity screen = Robolectric.buildActivity(PreviewVarsActivity.class,
                new Intent().putExtra(EXTRA_EXP_ID, "1001").putExtra(EXTRA_VAR_ID, "2002")).setup().get();
        ListView list = screen.findViewById(R.id.list);
        assertEquals(2, list.getCount());
        // Variation 2002 is the second of experiment 1001's two variations, so position 1 is
        // checked. The screen's title is the experiment's description.
        assertEquals(1, list.getCheckedItemPosition());
        assertEquals("Checkout button", screen.getTitle());
        shadowOf(list).performItemClick(0);
        // Tapping row 0 returns that row's variation, 2001, as the result and finishes the screen.
        assertEquals("2001", shadowOf(screen).getResultIntent().getStringExtra(EXTRA_VAR_ID));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void logScreenShowsGoalsAndErrorsNewestFirst() throws Exception {
        Activity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        ((ViewGroup) ((ViewGroup) host.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        OptlyLog goal = optimizely.getLogBuffer().getGoalsSnapshot().get(0);
        Field timestamp = OptlyLog.class.getDeclaredField("timestamp");
        timestamp.setAccessible(true);
        // The recorded timestamp is moved back by 3 × 60000 ms, so the goal's row reads "3 minutes
        // ago".
        timestamp.setLong(goal, goal.getTimestamp() - 3 * 60000);
        // The error is logged after the goal, so being newest it takes row 0 as "just now", and
        // the goal moves down to row 1.
        optimizely.errorInComponent(false, "Socket", "IOException", "connection lost");
        ListView list = Robolectric.buildActivity(PreviewLogActivity.class).setup().get().findViewById(R.id.list);
        assertEquals("Error", text(list, 0, R.id.type));
        assertEquals("just now", text(list, 0, R.id.timeStamp));
        assertEquals("checkout", text(list, 1, R.id.desc));
        assertEquals("3 minutes ago", text(list, 1, R.id.timeStamp));
    }
}
