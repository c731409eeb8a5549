/*
 * Starts the Optimizely SDK once per process from Application.onCreate, with this application and
 * a token read from a system property.
 */
package host;

import android.app.Application;

import com.optimizely.Optimizely;

/** The host app: starts the SDK with the API token from the system property optimizely.apiToken. */
public class HostApplication extends Application {
    /**
     * Read once, when the class loads; without the property the token is "example-token".
     */
    static final String API_TOKEN = System.getProperty("optimizely.apiToken", "example-token");

    @Override
    public void onCreate() {
        super.onCreate();
        Optimizely.startOptimizely(API_TOKEN, this);
    }
}
