/*
 * Receives the result of a download; for the data file, the success value is the file's text.
 */
package com.optimizely.Network;

/** Receives the outcome of a download on the main thread. */
public interface OptimizelyNetworkResult<T> {
    void onDownloadFinished(T result);

    /** what: the HTTP status, or -1 with no answer. */
    void onDownloadError(int what);
}
