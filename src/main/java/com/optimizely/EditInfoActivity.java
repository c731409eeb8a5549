/*
 * Screen offering two actions while the SDK is active: go back to normal running, or fetch fresh
 * settings and restart in preview mode. onCreate fills the storage and editor-module fields only
 * when Optimizely is active, and both click handlers do nothing unless both fields were filled.
 * The preview handler switches the running mode first, then starts a remote data file fetch whose
 * callback either restarts in preview mode or shows a toast.
 */
package com.optimizely;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Toast;

import com.optimizely.Core.OptimizelyStorage;
import com.optimizely.Core.OptimizelyStorageFactory;
import com.optimizely.Network.OptimizelyNetworkResult;
import com.optimizely.Preview.R;

public class EditInfoActivity extends OptlyActivity {
    @NonNull
    Optimizely optimizely = Optimizely.sharedInstance();

    @Nullable
    OptimizelyStorage optimizelyStorage;

    @Nullable
    OptimizelyEditorModule optimizelyEditorModule;

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_info);

        // When inactive, finish() is requested but onCreate still runs on and sets the title; both
        // fields stay null, so the buttons become no-ops.
        if (optimizely.isActive()) {
            optimizelyStorage = OptimizelyStorageFactory.getStorageInstance(this);
            optimizelyEditorModule = (OptimizelyEditorModule) optimizely.getEditorModule();
        } else {
            finish();
        }

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.edit_info_ab_title);
        }
    }

    public void onExitButtonClick(View view) {
        if (optimizelyStorage != null && optimizelyEditorModule != null) {
            optimizelyEditorModule.getPreviewManager().restartInNormalMode();
        }
    }

    public void onPreviewButtonClick(final View view) {
        if (optimizelyStorage != null && optimizelyEditorModule != null) {
            // The mode is set before the fetch starts and is left as PREVIEW even if the download
            // later fails.
            optimizely.setRunningMode(Optimizely.OptimizelyRunningMode.PREVIEW);

            final OptimizelyNetworkResult<String> networkResult = new OptimizelyNetworkResult<String>() {
                @Override
                public void onDownloadFinished(String result) {
                    // The downloaded string is not used; post() queues the restart on the view's
                    // UI thread instead of running it inside the download callback.
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            optimizelyEditorModule.getPreviewManager().restartInPreviewMode();
                        }
                    });

                }

                @Override
                public void onDownloadError(int what) {
                    // The error code is ignored; the user only sees a fixed message, and the
                    // activity stays open.
                    Toast.makeText(view.getContext(), "Unable to get preview settings", Toast.LENGTH_LONG).show();
                }
            };

            optimizely.getOptimizelyData().fetchRemoteDataFile(networkResult, false);
        }
    }
}
