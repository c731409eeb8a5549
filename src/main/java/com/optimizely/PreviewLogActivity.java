/*
 * Shows a newest-first list of goal and error log entries taken from the shared Optimizely
 * instance's log buffer. onCreate copies both snapshots into one list, sorts it by timestamp and
 * hands it to LogAdapter. The adapter picks a row style from each entry's type and renders its age
 * relative to the current clock. The list is built once, so entries logged later appear only when
 * the activity is created again.
 */
package com.optimizely;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.optimizely.Preview.R;
import com.optimizely.utils.OptimizelyLogBuffer;
import com.optimizely.utils.OptimizelyLogBuffer.OptlyLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PreviewLogActivity extends OptlyActivity {

    @Nullable ListView      list;
    @Nullable LogAdapter    logAdapter;
    @NonNull Optimizely     optimizely  = Optimizely.sharedInstance();

    private static enum LogType {
        GOAL, ERROR
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preview_logs);

        list = (ListView) findViewById(R.id.list);

        OptimizelyLogBuffer logBuffer = optimizely.getLogBuffer();

        // Stays empty when there is no log buffer, so the adapter is still attached and simply
        // shows no rows.
        List<OptlyLog> logs = new ArrayList<>();
        if (logBuffer != null) {
            List<OptlyLog> currentGoals  = logBuffer.getGoalsSnapshot();
            List<OptlyLog> currentErrors = logBuffer.getErrorSnapshot();

            // linearize
            logs.addAll(currentGoals);
            // Goals and errors are appended as two blocks; the sort below interleaves them by
            // time.
            logs.addAll(currentErrors);

            // sort on timestamp, newest first
            Collections.sort(logs, new Comparator<OptlyLog>() {
                @Override
                public int compare(OptlyLog lhs, OptlyLog rhs) {
                    // Compares explicitly instead of returning a cast difference, so large
                    // timestamp gaps cannot overflow an int and flip the order; a later rhs
                    // returns 1, which puts newer entries first.
                    long t1 = lhs.getTimestamp(), t2 = rhs.getTimestamp();
                    if (t2 > t1)
                        return 1;
                    else if (t1 > t2)
                        return -1;
                    else
                        return 0;
                }
            });

        }

        logAdapter = new LogAdapter(this, logs);
        if (list != null)
            list.setAdapter(logAdapter);
    }

    static class LogAdapter extends BaseAdapter {
        /**
         * One minute in milliseconds.
         */
        public final static long    MS_IN_MIN = 60 * 1000;

        /**
         * Row view types; ListView needs these to run from 0 to getViewTypeCount() - 1.
         */
        public final static int     TYPE_ERROR = 0,
                                    TYPE_GOAL  = 1;

        private PreviewLogActivity previewLogActivity;
        private List<OptlyLog>     logs;

        LogAdapter(PreviewLogActivity previewLogActivity, List<OptlyLog> logs) {
            this.previewLogActivity = previewLogActivity;
            this.logs           = logs;
        }
        @Override
        public int getCount() {
            return logs.size();
        }

        @Override
        public OptlyLog getItem(int i) {
            return logs.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The id comes from the entry's hashCode, not from its position.
            return getItem(i).hashCode();
        }

        @Override
        public int getItemViewType(int position) {
            // An ERROR entry becomes TYPE_ERROR and a GOAL entry TYPE_GOAL; any other type falls
            // back to BaseAdapter's default of 0, which is the error row style.
            switch (getItem(position).getType()) {
                case ERROR:
                    return TYPE_ERROR;
                case GOAL:
                    return TYPE_GOAL;
                default:
                    return super.getItemViewType(position);
            }
        }

        @Override
        public int getViewTypeCount() {
            // Two types, one per LogType constant, so ListView only hands getView a recycled row
            // that was built for the same type.
            return LogType.values().length;
        }

        @Override
        public View getView(int i, View rowView, ViewGroup viewGroup) {
            // A recycled row keeps whatever was set on it before, so every field below is set
            // again on each call.
            if (rowView == null)
                rowView = LayoutInflater.from(previewLogActivity)
                        .inflate(R.layout.row_log, viewGroup , false);

            TextView  type       = (TextView)  rowView.findViewById(R.id.type);
            TextView  desc       = (TextView)  rowView.findViewById(R.id.desc);
            TextView  timeStamp  = (TextView)  rowView.findViewById(R.id.timeStamp);
            ImageView icon       = (ImageView) rowView.findViewById(R.id.icon);

            switch (getItemViewType(i)) {
                case TYPE_ERROR:
                    type.setText(R.string.row_title_error);
                    // The icon's visibility is set in both branches because a recycled goal row
                    // would otherwise still show its icon.
                    icon.setVisibility(View.INVISIBLE);
                    break;
                case TYPE_GOAL:
                    type.setText(R.string.row_title_event);
                    icon.setVisibility(View.VISIBLE);
                    icon.setImageResource(R.drawable.ic_info_black_18dp);
                    break;
            }

            OptlyLog log = getItem(i);
            desc.setText(log.getMessage());

            // For example, an age of 90,000 ms gives minDiff 1 and "1 minute ago", and 300,000 ms
            // gives "5 minutes ago". Anything under 60,000 ms, including a timestamp ahead of the
            // clock, shows the "just now" label.
            long timeDiff = System.currentTimeMillis() - log.getTimestamp();
            if (timeDiff < MS_IN_MIN) {
                timeStamp.setText(R.string.timestamp_just_now_label);
            } else {
                long minDiff = timeDiff / MS_IN_MIN;
                if (timeDiff < 2 * MS_IN_MIN) {
                    timeStamp.setText(String.format("%d minute ago", minDiff));
                } else {
                    timeStamp.setText(String.format("%d minutes ago", minDiff));
                }
            }


            return rowView;
        }
    }
}
