/*
 * Runs the host app as a single JUnit test under Robolectric, with HostApplication as the
 * application, so startOptimizely runs before the activity is built. The test launches
 * HostActivity with an optional deep link, then pumps the main looper. This runs the work that the
 * SDK posts there, such as socket messages and data file results. It stops when the SDK goes
 * inactive, when the process is marked killed, or when the time limit passes.
 */
package host;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.optimizely.Optimizely;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the host app under Robolectric and keeps its main looper turning until the SDK stops or
 * restarts the app, or example.seconds pass, with the link example.link.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class Launcher {
    public static void main(String[] args) {
        // The test runs in-process through JUnitCore, so the launcher can also be started as a
        // plain Java program.
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exit status 0 only when every test passed; 1 otherwise, after each failure's stack trace
        // is printed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws InterruptedException {
        Intent launch = new Intent(Intent.ACTION_MAIN);
        // The link is optional; without example.link, the intent carries only ACTION_MAIN and no
        // data.
        if (System.getProperty("example.link") != null) {
            launch.setData(Uri.parse(System.getProperty("example.link")));
        }
        Optimizely optimizely = Optimizely.sharedInstance();
        // setup() drives the activity through create, start and resume, so the SDK's
        // onActivityResumed has already run when the status is printed.
        Robolectric.buildActivity(HostActivity.class, launch).setup();
        System.out.println("host app started; SDK active: " + optimizely.isActive() + ", mode " + optimizely.runningMode);
        // The limit is in seconds; the default 86400 gives 1000 * 86400 = 86,400,000 ms, one day
        // from now.
        long end = System.currentTimeMillis() + 1000 * Long.getLong("example.seconds", 86400);
        // stopOptimizely clears isActive, and a killed process is read as the SDK asking for a
        // restart; either one ends the loop early.
        while (optimizely.isActive() && !ShadowProcess.wasKilled(android.os.Process.myPid()) && System.currentTimeMillis() < end) {
            // idle() runs everything posted to the main looper so far, including the Handler posts
            // made by the data download and the editor socket.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("host app ends; SDK active: " + optimizely.isActive() + ", restart asked: "
                + ShadowProcess.wasKilled(android.os.Process.myPid()) + ", mode " + optimizely.runningMode);
    }
}
