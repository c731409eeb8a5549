/*
 * Holds the project's experiments, keyed by id, and the variations forced for preview. Both live
 * in memory and are reached through the shared Optimizely instance. The data file text is kept in
 * OptimizelyStorage: fetchRemoteDataFile downloads it on a pool thread, and then, on the main
 * thread, saves it and calls loadCachedDataFile. That method always parses whatever storage holds,
 * so storage stays the one source of the parsed map.
 */
package com.optimizely.Core;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.optimizely.JSON.OptimizelyExperiment;
import com.optimizely.Network.OptimizelyNetworkResult;
import com.optimizely.Optimizely;
import com.optimizely.utils.OptimizelyThreadPoolExecutor;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * The project's experiments, from its data file: {"experiments": [{"id", "description",
 * "variations": [{"id", "description"}]}]}, and the variations forced for preview.
 */
public class OptimizelyData {
    /** host:port of the data file's web host; the system property optimizely.dataHost sets it. */
    public static String DATA_FILE_HOSTNAME = System.getProperty("optimizely.dataHost", "localhost:8026");

    /**
     * The owning instance, which supplies the application for storage, the API token and logging.
     */
    private final Optimizely optimizely;
    /**
     * Filled only by loadCachedDataFile; the getter hands out this live map, not a copy.
     */
    private final Map<String, OptimizelyExperiment> experimentsById = new HashMap<>();
    /**
     * Keyed by experiment id, so each experiment has at most one forced variation.
     */
    private final Map<String, String> forcedVariations = new HashMap<>();

    public OptimizelyData(@NonNull Optimizely optimizely) {
        this.optimizely = optimizely;
    }

    public @NonNull Map<String, OptimizelyExperiment> getExperimentsById() {
        return experimentsById;
    }

    /** Experiment id to the variation id forced for it. */
    public @NonNull Map<String, String> getForcedVariations() {
        return forcedVariations;
    }

    public void forceVariation(@NonNull String variationId, @NonNull String experimentId) {
        // The key is the experiment; forcing a second variation for the same experiment replaces
        // the first.
        forcedVariations.put(experimentId, variationId);
    }

    public void clearForceBucketingSettings() {
        forcedVariations.clear();
    }

    public void loadCachedDataFile() {
        // Reads the text that fetchRemoteDataFile saved; with no cached file, the current map is
        // left as it is.
        String dataFile = OptimizelyStorageFactory.getStorageInstance(optimizely.getApplication()).getDataFile();
        if (dataFile != null) {
            // Cleared before parsing so that experiments dropped from the new file don't linger.
            experimentsById.clear();
            for (JsonElement experiment : JsonParser.parseString(dataFile).getAsJsonObject().getAsJsonArray("experiments")) {
                OptimizelyExperiment optimizelyExperiment = new Gson().fromJson(experiment, OptimizelyExperiment.class);
                // A repeated experiment id keeps the last entry in the file's array.
                experimentsById.put(optimizelyExperiment.getExperimentId(), optimizelyExperiment);
            }
        }
    }

    /**
     * Downloads the data file for this API token, caches and loads it, and reports on the main
     * thread. With useCache, a cached data file is reported without downloading.
     */
    public void fetchRemoteDataFile(@NonNull final OptimizelyNetworkResult<String> result, boolean useCache) {
        final Handler mainThread = new Handler(Looper.getMainLooper());
        // Without useCache the cached file is skipped entirely, so the download always runs.
        String cached = useCache ? OptimizelyStorageFactory.getStorageInstance(optimizely.getApplication()).getDataFile() : null;
        if (cached != null) {
            // A cache hit is reported at once, on the calling thread, and without parsing the file
            // again.
            result.onDownloadFinished(cached);
            return;
        }
        // The HTTP call runs on the SDK's thread pool, so the calling thread is never blocked by
        // the network.
        OptimizelyThreadPoolExecutor.instance().execute(new Runnable() {
            @Override
            public void run() {
                // The value stays at -1 when no HTTP status was read, for example when opening the
                // connection throws.
                int code = -1;
                String dataFile = null;
                try {
                    // The path is the API token plus ".json"; for example, token t gives "/t.json"
                    // on the data host.
                    HttpURLConnection connection = (HttpURLConnection) new URL("http://" + DATA_FILE_HOSTNAME
                            + "/" + optimizely.apiToken + ".json").openConnection();
                    code = connection.getResponseCode();
                    if (code == HttpURLConnection.HTTP_OK) {
                        // The "\A" delimiter matches only at the start of input, so next() returns
                        // the whole body as one string.
                        dataFile = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
                    }
                } catch (IOException e) {
                    optimizely.verboseLog(true, "OptimizelyData", "Unable to download the data file: " + e);
                }
                // These are copied into final locals so the main-thread Runnable can capture them.
                final int what = code;
                final String downloaded = dataFile;
                // Storage writes, parsing and both callbacks happen on the main thread, the same
                // thread as the activity callbacks that use the data.
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        if (downloaded == null) {
                            // Any status other than 200 leaves the text null, so the error
                            // callback gets that status, or -1.
                            result.onDownloadError(what);
                            return;
                        }
                        // The file is saved first, because loadCachedDataFile reads it back from
                        // storage rather than taking it as an argument.
                        OptimizelyStorageFactory.getStorageInstance(optimizely.getApplication()).setDataFile(downloaded);
                        loadCachedDataFile();
                        result.onDownloadFinished(downloaded);
                    }
                });
            }
        });
    }
}
