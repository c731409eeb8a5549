/*
 * Lets the user choose, per experiment, which variation to preview. Experiments from the data file
 * are listed sorted by description, and the choices live in selectedExpIdToVarIdMap, which starts
 * from the saved preview settings. Tapping a row opens PreviewVarsActivity for that experiment,
 * and its result is merged back into the map. Done saves the choices when at least one exists and
 * restarts in preview mode, Reset clears them and restarts, and the menu opens the log or restarts
 * in normal mode.
 */
package com.optimizely;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.optimizely.Core.OptimizelyStorage;
import com.optimizely.Core.OptimizelyStorageFactory;
import com.optimizely.JSON.OptimizelyExperiment;
import com.optimizely.JSON.OptimizelyVariation;
import com.optimizely.Preview.R;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PreviewExpsActivity extends OptlyActivity {
    /**
     * Matched in onActivityResult so that only results from the variation picker are merged.
     */
    public static final int VAR_REQUEST_CODE = 100;

    @NonNull
    Optimizely optimizely = Optimizely.sharedInstance();

    @Nullable
    OptimizelyEditorModule optimizelyEditorModule;

    /**
     * Replaced in onCreate by the data file's map and left empty when Optimizely is inactive.
     */
    @NonNull
    Map<String, OptimizelyExperiment> expIdToExpMap = new HashMap<>();

    @Nullable
    ListView expList;

    @Nullable
    ExpAdapter expAdapter;

    /**
     * Experiment id to chosen variation id; experiments without an entry have no choice.
     */
    @NonNull
    Map<String, String> selectedExpIdToVarIdMap = new HashMap<>();

    @Nullable OptimizelyStorage optimizelyStorage;

    @Nullable Button reset;
    @Nullable Button done;

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preview);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.act_exp_title);
        }

        // When inactive, finish() is requested but the method goes on and builds an adapter over
        // the empty map.
        if (optimizely.isActive()) {
            expIdToExpMap = optimizely.getOptimizelyData().getExperimentsById();
            optimizelyStorage = OptimizelyStorageFactory.getStorageInstance(this);
            optimizelyEditorModule = (OptimizelyEditorModule)optimizely.getEditorModule();
            if (optimizelyEditorModule != null) {
                // Later selections and Reset change whichever map this call returns.
                selectedExpIdToVarIdMap = optimizelyEditorModule.getPreviewSettings();
            }
        } else {
            finish();
        }

        expList = (ListView)findViewById(R.id.expList);
        reset = (Button)findViewById(R.id.reset);
        done = (Button)findViewById(R.id.done);

        expAdapter = new ExpAdapter(this, expIdToExpMap);
        if (expList != null) {
            expList.setAdapter(expAdapter);
        }

        expList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent(PreviewExpsActivity.this, PreviewVarsActivity.class);
                intent.putExtra(PreviewVarsActivity.EXTRA_EXP_ID, Long.toString(id));
                intent.putExtra(PreviewVarsActivity.EXTRA_VAR_ID, selectedExpIdToVarIdMap.get(Long.toString(id)));
                startActivityForResult(intent, VAR_REQUEST_CODE);
            }
        });

        if (reset != null) {
            reset.setOnClickListener(resetOnClickListener);
        }

        if (done != null) {
            done.setOnClickListener(doneOnClickListener);
        }
    }

    /**
     * The JSONObject is built only to count entries; the map itself is what gets saved. org.json
     * drops a key whose value is null, so {"1": null} leaves dict empty and nothing is saved.
     */
    View.OnClickListener doneOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            JSONObject dict = new JSONObject();
            for (Map.Entry<String, String> expIdToVarIdEntry : selectedExpIdToVarIdMap.entrySet()) {
                try {
                    dict.put(expIdToVarIdEntry.getKey(), expIdToVarIdEntry.getValue());
                } catch (JSONException e) {
                    optimizely.verboseLog(PreviewExpsActivity.class.getSimpleName(),
                            "Unable to preview exp: %s var: %s", expIdToVarIdEntry.getKey(),
                            expIdToVarIdEntry.getValue());
                }
            }
            // With nothing to save, the stored settings are left as they were.
            if (optimizelyEditorModule != null && dict.length() > 0) {
                optimizelyEditorModule.getPreviewManager().savePreviewSettings(selectedExpIdToVarIdMap);
            }

            // The restart happens whenever storage and module exist, even if nothing was saved.
            if (optimizelyStorage != null && optimizelyEditorModule != null) {
                optimizelyEditorModule.getPreviewManager().restartInPreviewMode();
            }
        }
    };

    /**
     * The in-memory choices are cleared first so the redrawn rows show their defaults.
     */
    View.OnClickListener resetOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            selectedExpIdToVarIdMap.clear();
            if (expAdapter != null) {
                expAdapter.notifyDataSetChanged();
                // Stored settings are cleared and the app restarts only when the adapter exists
                // and both fields are set.
                if (optimizelyStorage != null && optimizelyEditorModule != null) {
                    optimizelyEditorModule.getPreviewManager().clearPreviewSettings();
                    optimizelyEditorModule.getPreviewManager().restartInPreviewMode();
                }
            }
        }
    };

    /**
     * Used by the adapter for each row; null means no variation was chosen.
     */
    @Nullable
    String getSelectedVar(String expId) {
        return selectedExpIdToVarIdMap.get(expId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and other request codes are ignored; an OK result is expected to carry
        // both extras.
        if (resultCode == RESULT_OK && requestCode == VAR_REQUEST_CODE) {
            // Choosing again for the same experiment replaces the earlier variation.
            selectedExpIdToVarIdMap.put(data.getStringExtra(PreviewVarsActivity.EXTRA_EXP_ID), data.getStringExtra(PreviewVarsActivity.EXTRA_VAR_ID));
            if (expAdapter != null) {
                expAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_preview_exps, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both items still fall through to the superclass handler.
        if (item.getItemId() == R.id.activity_log) {
            startActivity(new Intent(this, PreviewLogActivity.class));
        } else if (item.getItemId() == R.id.quit) {
            if (optimizelyEditorModule != null) {
                optimizelyEditorModule.getPreviewManager().restartInNormalMode();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rows are ordered through a sorted map from description to id, while item lookups go back to
     * the id map.
     */
    static class ExpAdapter extends BaseAdapter {

        @NonNull
        private Map<String, OptimizelyExperiment> expIdToExpMap;

        @NonNull
        private PreviewExpsActivity previewExpsActivity;

        /**
         * A TreeMap keyed by description, then id, puts rows in description order.
         */
        @NonNull
        Map<String, String> expDescToExpId = new TreeMap<String, String>();

        ExpAdapter(@NonNull PreviewExpsActivity previewExpsActivity, @NonNull Map<String, OptimizelyExperiment> expIdToExpMap) {
            this.previewExpsActivity = previewExpsActivity;
            this.expIdToExpMap = expIdToExpMap;

            for (Map.Entry<String, OptimizelyExperiment> expIdToExpEntry : expIdToExpMap.entrySet()) {
                // Appending '\0' and the id keeps experiments with the same description apart and
                // orders them by id string: "Banner\0123" sorts before "Banner\0124". Since '\0'
                // is the lowest character, "Ab" also sorts before "Abc".
                expDescToExpId.put(expIdToExpEntry.getValue().getDescription() + '\0' + expIdToExpEntry.getKey(), expIdToExpEntry.getKey());
            }
        }

        @Override
        public int getCount() {
            // Equals the sorted map's size, because each id produces a distinct key.
            return expIdToExpMap.size();
        }

        @Override
        public OptimizelyExperiment getItem(int i) {
            // The values are copied to an array in key order on every call, so position i is the
            // i-th experiment by description.
            String expId = expDescToExpId.values().toArray(new String[expDescToExpId.size()])[i];
            return expIdToExpMap.get(expId);
        }

        @Override
        public long getItemId(int i) {
            // The ids must parse as longs; a non-numeric id throws NumberFormatException.
            return Long.parseLong(expDescToExpId.values().toArray(new String[expDescToExpId.size()])[i]);
        }

        @Override
        public View getView(int expPos, View convertView, ViewGroup parent) {
            // A recycled row is reused; a new one is inflated only when none is passed in.
            if (convertView == null) {
                convertView = LayoutInflater.from(previewExpsActivity)
                        .inflate(android.R.layout.simple_list_item_2,
                                parent, false);
            }

            OptimizelyExperiment optimizelyExperiment = getItem(expPos);

            TextView expDescription = (TextView)convertView.findViewById(android.R.id.text1);
            expDescription.setText(optimizelyExperiment.getDescription());

            TextView varDescription = (TextView)convertView.findViewById(android.R.id.text2);
            String selectedVarId = previewExpsActivity.getSelectedVar(optimizelyExperiment.getExperimentId());
            // Defaults to the "original" label when nothing below replaces it.
            String description = previewExpsActivity.getString(R.string.original_var_label);

            // With a choice, the matching variation's description is shown, and an unmatched id
            // keeps the default label. Without a choice, the first variation's description is
            // shown, and an experiment with no variations keeps the default.
            if (selectedVarId  != null) {
                for (int i = 0; i < optimizelyExperiment.getVariations().size(); i++) {
                    OptimizelyVariation variation = optimizelyExperiment.getVariations().get(i);
                    if (selectedVarId.equals(variation.getVariationId())) {
                        description = variation.getDescription();
                        break;
                    }
                }
            } else if (optimizelyExperiment.getVariations().size() > 0) {
                description = optimizelyExperiment.getVariations().get(0).getDescription();
            }

            varDescription.setText(description);

            return convertView;
        }
    }
}
