/*
 * Drives the whole app as a device would, for a person to look at rather than to assert on. It
 * starts whichever activity the manifest marks as launcher and idles the main looper past the
 * splash delay. It then builds the activity the splash started and selects every tab in turn. Each
 * step is printed, and report draws its window into a PNG, so the SCREENS directory must exist
 * first. At the end it waits briefly for the cached splash file and prints its size.
 */
package com.zalretro.gibsonguitartuner.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TabHost;

import com.zalretro.gibsonguitartuner.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (see README): runs the app under Robolectric, the Android host. It launches
 * the manifest's launcher, goes on to the tab screen, shows each tab in turn, prints what it
 * reached and writes a PNG of each screen under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * A relative path, so it resolves against the directory the run starts in.
     */
    private static final File SCREENS = new File("target/screens");

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the launch intent's component, so the command follows whatever the
        // manifest names rather than a fixed class.
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        SCREENS.mkdirs();
        report("launcher " + splash.getLocalClassName(), splash, "0-splash");

        // Three seconds of looper time let the splash's delayed start of the next activity run;
        // getNextStartedActivity finds that activity only after this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        System.out.println("splash finished: " + splash.isFinishing() + ", then " + main.getLocalClassName());

        TabHost tabs = main.getTabHost();
        for (int i = 0; i < tabs.getTabWidget().getTabCount(); i++) {
            tabs.setCurrentTab(i);
            // Lets the screen's background loads (the lessons feed, thumbnails) arrive.
            for (int wait = 0; wait < 3; wait++) {
                // Background threads need real time, and what they post to the main looper runs
                // only when the looper is idled, so the two alternate three times.
                Thread.sleep(300);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            }
            Activity screen = main.getLocalActivityManager().getCurrentActivity();
            report("tab " + tabs.getCurrentTabTag() + ": " + screen.getLocalClassName() + " resumed "
                    + screen.isResumed(), main, (i + 1) + "-" + tabs.getCurrentTabTag());
        }

        File cachedSplash = main.getFileStreamPath("cached_splash");
        // Polls every 100 ms, at most 50 times, about 5 s in all, for the file MainActivity
        // writes; if it never appears, length() prints 0.
        for (int i = 0; i < 50 && !cachedSplash.exists(); i++) {
            Thread.sleep(100);
        }
        System.out.println("cached splash: " + cachedSplash + " (" + cachedSplash.length() + " bytes)");
    }

    private static void report(String reached, Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // Draws the decor at its laid-out size; Bitmap.createBitmap throws if either side is zero.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(SCREENS, name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(reached + " -> " + png);
    }
}
