/*
 * Plain JUnit checks that run without Robolectric. They cover the SDK's version strings, an
 * experiment state that counts as viewed only in RUNNING_AND_VIEWED, and a font-name reader that
 * gives null for bytes that are not a font.
 */
package com.optimizely;

import com.optimizely.JSON.OptimizelyExperiment;
import com.optimizely.integration.OptimizelyExperimentState;

import org.junit.Test;

import java.io.ByteArrayInputStream;

import static org.junit.Assert.*;

public class VersionStateAndFontNameTest {
    @Test
    public void versions() {
        assertEquals("1.3.5", Build.sdkVersion());
        // The major and minor version is the first two parts of "1.3.5".
        assertEquals("1.3", Build.majorMinorVersion());
    }

    @Test
    public void viewedOnlyWhenRunningAndViewed() {
        OptimizelyExperimentState state = new OptimizelyExperimentState();
        state._runningState = OptimizelyExperiment.State.EXPERIMENT_STATE_RUNNING_AND_VIEWED;
        assertTrue(state.hasBeenViewedDuringThisSession());
        state._runningState = OptimizelyExperiment.State.EXPERIMENT_STATE_RUNNING;
        assertFalse(state.hasBeenViewedDuringThisSession());
    }

    @Test
    public void noFontNameWithoutAFont() {
        // JSON bytes are not a TrueType file, so the reader returns null rather than throwing.
        assertNull(new TTFAnalyzer().getTtfFontName(new ByteArrayInputStream("{\"not\": \"a font\"}".getBytes())));
    }
}
