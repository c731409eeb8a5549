/*
 * Holds one experiment of the data file; Gson fills the fields by reflection from the JSON keys
 * "id", "description" and "variations".
 */
package com.optimizely.JSON;

import java.util.ArrayList;
import java.util.List;

/** An experiment, as the data file gives it. */
public class OptimizelyExperiment {
    public enum State { EXPERIMENT_STATE_RUNNING, EXPERIMENT_STATE_RUNNING_AND_VIEWED }

    private String id;
    private String description;
    /**
     * Gson builds the object through the default constructor, so an experiment without
     * "variations" keeps this empty list rather than null.
     */
    private List<OptimizelyVariation> variations = new ArrayList<>();

    public String getExperimentId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public List<OptimizelyVariation> getVariations() {
        return variations;
    }
}
