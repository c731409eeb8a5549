/*
 * Holds one variation, filled by Gson from the keys "id" and "description" of an entry in an
 * experiment's "variations".
 */
package com.optimizely.JSON;

/** A variation of an experiment, as the data file gives it. */
public class OptimizelyVariation {
    private String id;
    private String description;

    public String getVariationId() {
        return id;
    }

    public String getDescription() {
        return description;
    }
}
