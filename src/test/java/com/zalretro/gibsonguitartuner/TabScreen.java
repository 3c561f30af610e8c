/*
 * Drives the app's tab host under Robolectric for the tests. Each instance builds a set-up
 * MainActivity, switches its host to a tab, and hands back that tab's activity from the host's
 * local activity manager; close() later tears it all down. The static helpers advance the shadowed
 * main looper's clock, mark every reported network disconnected, or wait for background threads in
 * real time and then run what those threads posted.
 */
package com.zalretro.gibsonguitartuner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Opens a tab's screen as the app does: the tab screen, MainActivity, creates it in its tab host. */
class TabScreen {
    static final int TUNER = 0, METRONOME = 1, CHORDS = 2, LESSONS = 3, WEB = 4;

    /**
     * Built at construction, so each test instance gets its own created, started and resumed
     * MainActivity.
     */
    final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

    @SuppressWarnings("unchecked")
    <T extends Activity> T open(int tab) {
        main.get().getTabHost().setCurrentTab(tab);
        // Runs the tasks posted by the tab switch without moving the clock, so the tab's activity
        // exists before it is fetched.
        idleFor(0);
        // Unchecked cast: T comes from the caller, so asking for the wrong type fails with a
        // ClassCastException at the assignment.
        return (T) main.get().getLocalActivityManager().getCurrentActivity();
    }

    /** Pauses and destroys the tab screen and its tabs, which stops their timers. */
    void close() {
        main.pause().stop().destroy();
    }

    /** Every connectivity service of the app then reports its networks disconnected. */
    static void goOffline() {
        for (NetworkInfo network : ((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo())
            shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
    }

    /** Runs the main looper's due tasks, advancing its clock by millis. */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the host's animation frames for millis of the main looper's clock, 50 ms at a time. */
    static void runFrames(long millis) {
        // With a step of 50, a millis that is not a multiple rounds up: 1520 runs 31 steps, 1550
        // ms in all. Zero runs nothing.
        for (long run = 0; run < millis; run += 50)
            idleFor(50);
    }

    /** Waits for the threads that an instance of owner started, then runs what they posted. */
    static void join(Class<?> owner) throws InterruptedException {
        // Only threads whose class is nested in owner match. A plain Thread has no enclosing class
        // and is skipped. Each join waits at most 10 s.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getClass().getEnclosingClass() == owner)
                thread.join(10000);
        idleFor(0);
    }

    /** Lets background threads work for millis of real time, then runs what they posted. */
    static void waitFor(long millis) throws InterruptedException {
        // A real sleep, because background threads run on wall time, not on the looper's clock.
        Thread.sleep(millis);
        idleFor(0);
    }
}
