/*
 * Collects goals and errors in two separate lists, each in the order added, with a timestamp per
 * entry. Every access is synchronized on the buffer, and the snapshots are copies, so a caller can
 * iterate while other threads keep adding.
 */
package com.optimizely.utils;

import java.util.ArrayList;
import java.util.List;

/** Goals and errors of this run, for the preview log. */
public class OptimizelyLogBuffer {
    public static class OptlyLog {
        public enum Type { GOAL, ERROR }

        /**
         * Set when the entry is created, which is when addGoal or addError runs.
         */
        private final long timestamp = System.currentTimeMillis();
        private final Type type;
        private final String message;

        /**
         * Package-private, so entries come only from this buffer.
         */
        OptlyLog(Type type, String message) {
            this.type = type;
            this.message = message;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public Type getType() {
            return type;
        }

        public String getMessage() {
            return message;
        }
    }

    private final List<OptlyLog> goals = new ArrayList<>();
    private final List<OptlyLog> errors = new ArrayList<>();

    public synchronized void addGoal(String message) {
        goals.add(new OptlyLog(OptlyLog.Type.GOAL, message));
    }

    public synchronized void addError(String message) {
        errors.add(new OptlyLog(OptlyLog.Type.ERROR, message));
    }

    public synchronized List<OptlyLog> getGoalsSnapshot() {
        return new ArrayList<>(goals);
    }

    public synchronized List<OptlyLog> getErrorSnapshot() {
        return new ArrayList<>(errors);
    }
}
