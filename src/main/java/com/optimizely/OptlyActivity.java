package com.optimizely;

import android.app.Activity;

/** Base of the SDK's own screens, which the SDK leaves out of edit and preview handling. */
public class OptlyActivity extends Activity {
}
