/*
 * Runs the app off-device: main starts JUnit on this class, whose single test sets up a phone with
 * the store, starts CamActivity and prints the save directory and what the screen shows. Failure
 * traces are printed, and the exit code is 0 only when the test passed.
 */
package com.ralrarex.burstcam;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/** The start: Robolectric hosts the app on a phone set up by Phone and prints its main screen. */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Phone.setUp(true);
        CamActivity activity = Phone.start(null).get();
        System.out.println("Burst Mode Camera, saving to " + StoragePaths.getAppDirectory());
        System.out.print(Phone.screen(activity));
    }
}
