/*
 * Lists the variations of one experiment so the user can pick one, then returns the pick to the
 * calling activity. The experiment id arrives in EXTRA_EXP_ID, and an optional EXTRA_VAR_ID marks
 * which row starts out checked. A click puts both ids into the result intent with RESULT_OK and
 * finishes the activity, so the same two keys carry both the input and the output.
 */
package com.optimizely;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.optimizely.JSON.OptimizelyExperiment;
import com.optimizely.JSON.OptimizelyVariation;
import com.optimizely.Preview.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PreviewVarsActivity extends OptlyActivity {

    /**
     * Intent keys read from the incoming intent and written back into the result intent.
     */
    public static final String  EXTRA_EXP_ID = "com.optimizely.EXTRA_EXP_ID",
                                EXTRA_VAR_ID = "com.optimizely.EXTRA_VAR_ID";

    @Nullable ListView      listView;
    @Nullable ListAdapter   varsAdapter;
    @Nullable List<OptimizelyVariation> vars;

    // Singletons
    @NonNull  Optimizely    optimizely = Optimizely.sharedInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preview_vars);

        listView = (ListView) findViewById(R.id.list);

        // Get experiment and variation IDs from intent

        final String extraExpId = getIntent().getStringExtra(EXTRA_EXP_ID);
        final String extraVarId = getIntent().getStringExtra(EXTRA_VAR_ID);

        // Using the experiment ID, get list of variations for that experiment

        Map<String, OptimizelyExperiment> expIdToExpMap = optimizely.getOptimizelyData().getExperimentsById();
        vars = new ArrayList<>();

        // Scans the map for an entry whose key equals the requested id and stops at the first
        // match. If nothing matches, the list stays empty and the title is left unchanged.
        for (Map.Entry<String, OptimizelyExperiment> entry: expIdToExpMap.entrySet()) {
            if (extraExpId.equals(entry.getKey())) {
                vars.addAll(entry.getValue().getVariations());
                // The screen title becomes the experiment's description.
                setTitle(entry.getValue().getDescription());
                break;
            }
        }

        // Create custom adapter to listview

        if (listView != null) {
            varsAdapter = new VarAdapter(this, vars);
            listView.setAdapter(varsAdapter);

            // If extra_varid is set, select that variation

            if (extraVarId != null) {
                // Checks the row whose variation id equals the requested one; if none matches, no
                // row is checked.
                for (int i = 0; i < vars.size(); i++) {
                    OptimizelyVariation var = vars.get(i);
                    if (extraVarId.equals(var.getVariationId())) {
                        listView.setItemChecked(i, true);
                        break;
                    }
                }

            } else {
                // & select the first variation by default
                listView.setItemChecked(0, true);
            }

            // On item click, set result and finish activity

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // getItemAtPosition returns the adapter's getItem, so this is the variation
                    // shown in the clicked row.
                    OptimizelyVariation var = (OptimizelyVariation) adapterView.getItemAtPosition(i);
                    Intent intent = new Intent();
                    // The experiment id is echoed back so the caller can tell which experiment the
                    // chosen variation belongs to.
                    intent.putExtra(EXTRA_EXP_ID, extraExpId);
                    intent.putExtra(EXTRA_VAR_ID, var.getVariationId());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }
    }

   /**
    * Adapts the variation list to rows that show each variation's description.
    */
   static class VarAdapter extends BaseAdapter {

        private List<OptimizelyVariation> vars;
        private PreviewVarsActivity activity;

        VarAdapter(PreviewVarsActivity activity, List<OptimizelyVariation> vars) {
            this.activity = activity;
            this.vars     = vars;
        }

        @Override
        public int getCount() {
            return vars.size();
        }

        @Override
        public OptimizelyVariation getItem(int i) {
            return vars.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Expects each variation id to be a decimal number that fits in a long; Long.parseLong
            // throws NumberFormatException otherwise.
            return Long.parseLong(getItem(i).getVariationId());
        }

        @Override
        public View getView(int i, View rowView, ViewGroup viewGroup) {
            if (rowView == null) {
                // A new row is inflated only when there is no recycled view to reuse.
                rowView = LayoutInflater.from(activity)
                        .inflate(R.layout.row_var, viewGroup, false);
            }

            TextView desc = (TextView) rowView.findViewById(android.R.id.text1);
            desc.setText(getItem(i).getDescription());

            return rowView;
        }
    }


}
