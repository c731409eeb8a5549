/*
 * Public holder for one experiment's ids, descriptions and running state.
 */
package com.optimizely.integration;

import com.optimizely.JSON.OptimizelyExperiment;

public class OptimizelyExperimentState {

	public String experimentId;
    public String experimentDescription;
    public String activeVariationId;
    public String activeVariationDescription;
	public OptimizelyExperiment.State _runningState;
	/**
	 * True only in RUNNING_AND_VIEWED. _runningState must be set first, because a null value makes
	 * this call throw.
	 */
	public boolean hasBeenViewedDuringThisSession() {
		return _runningState.equals(OptimizelyExperiment.State.EXPERIMENT_STATE_RUNNING_AND_VIEWED);
	}


}
