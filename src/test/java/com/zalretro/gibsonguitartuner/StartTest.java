/*
 * Covers the launch path from splash to tabs, and the caching of the server's splash that the next
 * launch shows. launchSplash builds SplashActivity from the package's launch intent, as the
 * launcher would. The caching test starts MainActivity through a TabScreen three times. Between
 * runs it changes the cached file, checking that the file is replaced only when the server's copy
 * is newer.
 */
package com.zalretro.gibsonguitartuner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TabHost;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static ImageView launchSplash() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return (ImageView) Robolectric.buildActivity(SplashActivity.class, launch).setup().get().findViewById(R.id.splash);
    }

    @Test
    public void launcherShowsSplashThenFiveTabsAndBackAsksToQuit() {
        ImageView splash = launchSplash();
        assertEquals(R.drawable.splash_default, shadowOf(splash.getDrawable()).getCreatedFromResId());
        // Three seconds of looper time pass the splash's 2000 ms delay, by which point it has
        // started MainActivity and finished.
        TabScreen.idleFor(3000);
        Activity splashScreen = (Activity) splash.getContext();
        Intent next = shadowOf(splashScreen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splashScreen.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TabHost tabs = main.getTabHost();
        assertEquals(5, tabs.getTabWidget().getTabCount());
        // The expected screen class for each tab index, in tab order.
        Class<?>[] screens = { TunerActivity.class, MetronomeActivity.class, ChordsActivity.class,
                LessonsActivity.class, WebActivity.class };
        for (int i = 0; i < screens.length; i++) {
            tabs.setCurrentTab(i);
            TabScreen.idleFor(0);
            Activity screen = main.getLocalActivityManager().getCurrentActivity();
            assertEquals(screens[i], screen.getClass());
            assertTrue(screen.isResumed());
        }
        Activity web = main.getLocalActivityManager().getCurrentActivity();
        web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(quit.isShowing());
        // Confirming the quit dialog finishes the screen it came from.
        quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TabScreen.idleFor(0);
        assertTrue(web.isFinishing());
        // Pauses the embedded activities as finishing before the test ends.
        main.getLocalActivityManager().dispatchPause(true);
    }

    private static byte[] startAndFetchSplash() throws Exception {
        // Opening and closing a tab screen runs MainActivity's start. TabScreen.join is then
        // called for MainActivity before the cached file is read.
        new TabScreen().close();
        TabScreen.join(MainActivity.class);
        return Files.readAllBytes(RuntimeEnvironment.getApplication().getFileStreamPath("cached_splash").toPath());
    }

    @Test
    public void startCachesTheServersNewerSplashForTheNextLaunch() throws Exception {
        byte[] served = Files.readAllBytes(Paths.get("stubs/www/guitarapp/splash/droid/GibLMGSplash320x460.jpg"));
        assertArrayEquals(served, startAndFetchSplash());

        File cached = RuntimeEnvironment.getApplication().getFileStreamPath("cached_splash");
        // A file just written is newer than the server's copy, so the next start keeps these three
        // bytes.
        Files.write(cached.toPath(), new byte[] { 1, 2, 3 });
        assertArrayEquals("not modified since the copy was saved", new byte[] { 1, 2, 3 }, startAndFetchSplash());
        // Moving the modification time far back makes the server's copy count as newer.
        cached.setLastModified(946684800000L);
        assertArrayEquals("the server's copy is newer", served, startAndFetchSplash());

        // The launcher now decodes the cached JPEG rather than a bundled drawable; the tolerance
        // of 8 on the red channel allows for small differences in decoding.
        int shown = ((BitmapDrawable) launchSplash().getDrawable()).getBitmap().getPixel(160, 230);
        assertEquals(0x7A, Color.red(shown), 8);
    }
}
