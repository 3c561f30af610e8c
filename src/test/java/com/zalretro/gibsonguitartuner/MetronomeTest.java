/*
 * Drives the metronome tab through its views and reads what it plays from the shadow of its
 * private SoundPool. Beats arrive in real time, so listen polls the play counts until enough tick
 * and tock playbacks appear or the wait runs out. The tempo wheel is dragged with hand-built
 * MotionEvents. Because the host draws no frames, the test draws the wheel itself to advance a
 * fling. Tap spacing comes from idleFor, so the intervals follow the looper's clock.
 */
package com.zalretro.gibsonguitartuner;

import static com.zalretro.gibsonguitartuner.TabScreen.idleFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MetronomeTest {
    /**
     * JUnit builds a new instance for each test, so every test starts on a freshly opened tab
     * screen.
     */
    private TabScreen screen = new TabScreen();
    private MetronomeActivity metronome = screen.open(TabScreen.METRONOME);

    @After
    public void close() {
        screen.close();
    }

    private String text(int id) {
        return ((TextView) metronome.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return metronome.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void chooseTimeSignature(int item) {
        metronome.findViewById(R.id.btn_timesig).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item indexes follow this list: 0 is None and 2 is 3/4.
        assertArrayEquals(new CharSequence[] { "None", "2/4", "3/4", "4/4" }, shadowOf(dialog).getItems());
        shadowOf(dialog).clickOnItem(item);
    }

    private ShadowSoundPool sounds() {
        // Reads the activity's private soundPool field by reflection to reach its shadow.
        return shadowOf((android.media.SoundPool) ReflectionHelpers.getField(metronome, "soundPool"));
    }

    private int played(int sound) {
        return sounds().getResourcePlaybacks(sound).size();
    }

    /** The beats played since the last clearPlayed ("tock tick ..."), or fewer when none comes within waitMillis. */
    private String listen(int beats, long waitMillis) throws InterruptedException {
        StringBuilder heard = new StringBuilder();
        int ticks = 0, tocks = 0;
        for (long end = System.currentTimeMillis() + waitMillis; beats > 0 && System.currentTimeMillis() < end;) {
            // Tocks are checked first, so if a tock and a tick both arrived since the last poll,
            // the tock is written first.
            if (played(R.raw.tock) > tocks) {
                tocks++;
                heard.append("tock ");
                beats--;
            } else if (played(R.raw.tick) > ticks) {
                ticks++;
                heard.append("tick ");
                beats--;
            } else {
                Thread.sleep(5);
            }
        }
        return heard.toString().trim();
    }

    /** Starts the metronome: the opening swing, frame by frame, then the beats that follow it. */
    private String start(int beats) throws InterruptedException {
        // Clearing before the click keeps beats from an earlier start out of the count.
        sounds().clearPlayed();
        metronome.findViewById(R.id.metronome_start_stop_button).performClick();
        TabScreen.runFrames(500);
        return listen(beats, 3000);
    }

    /** The beats after the action, within waitMillis. */
    private String after(int button, int beats, long waitMillis) throws InterruptedException {
        metronome.findViewById(button).performClick();
        // Clearing after the click drops any beat played before the button took effect, so only
        // later beats count.
        sounds().clearPlayed();
        return listen(beats, waitMillis);
    }

    @Test
    public void beatsTickTockWithTimeSignatureMuteFlashesAndStopOrPauseEndsThem() throws Exception {
        chooseTimeSignature(2);
        ((TempoThumbWheel) metronome.findViewById(R.id.bpm_wheel)).setTempo(200);
        // 3/4 at 200 bpm: a tock opens each bar of three, so four beats read tock tick tick tock.
        assertEquals("tock tick tick tock", start(4));

        // At 200 bpm a beat falls every 300 ms, so a 700 ms window would hold at least two if the
        // sound were on.
        assertEquals("muted", "", after(R.id.btn_audio, 1, 700));
        idleFor(0);
        assertTrue(shown(R.id.metronome_needle_flash));
        assertNotNull(metronome.findViewById(R.id.metronome_needle_flash).getAnimation());
        assertNotEquals("sounding again", "", after(R.id.btn_audio, 1, 700));

        assertEquals("stopped", "", after(R.id.metronome_start_stop_button, 1, 700));

        chooseTimeSignature(0);
        assertEquals("tick tick", start(2));
        // Pausing the tab screen must stop the beats too.
        screen.main.pause();
        sounds().clearPlayed();
        assertEquals("paused", "", listen(1, 700));
    }

    private void drag(View view, float fromX, float toX) {
        drag(view, fromX, toX, 10);
    }

    /** Down, move and up stepMillis apart: 10 ms lets go with a fling, 500 ms lets go still. */
    private void drag(View view, float fromX, float toX, long stepMillis) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 30, 0));
        // Move and up share toX, so all the movement happens between down and move; the time
        // between events sets the release speed.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + stepMillis, MotionEvent.ACTION_MOVE, toX, 30, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 2 * stepMillis, MotionEvent.ACTION_UP, toX, 30, 0));
    }

    /** Taps the pad; returns the seconds from the first tap to the last. */
    private double tap(int times, long everyMillis) {
        long first = SystemClock.uptimeMillis(), last = first;
        for (int i = 0; i < times; i++) {
            if (i > 0)
                idleFor(everyMillis);
            last = SystemClock.uptimeMillis();
            metronome.findViewById(R.id.btn_tempo).performClick();
        }
        // Measured on the uptime clock, which idleFor advances between taps.
        return (last - first) / 1000.0;
    }

    @Test
    public void wheelAndTapPadSetTheTempo() throws Exception {
        View wheel = metronome.findViewById(R.id.bpm_wheel);
        assertEquals("80", text(R.id.bpm_text));
        // Dragging 100 px to the left lowers 80 to 60, about 5 px per beat a minute. The following
        // drags overshoot and stop at the bounds 225 and 1.
        drag(wheel, 200, 100);
        assertEquals("60", text(R.id.bpm_text));
        drag(wheel, 10, 2000);
        assertEquals("225", text(R.id.bpm_text));
        drag(wheel, 2000, 10);
        drag(wheel, 2000, 10);
        assertEquals("1", text(R.id.bpm_text));

        long now = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 30, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 60, 30, 0));
        // A quick 100 px flick starting from 1. At 5 px a step the drag alone would give 21, so
        // anything above 21 comes from the fling.
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 110, 30, 0));
        // The host draws no frames: the test draws the wheel as the display would.
        Canvas display = new Canvas(Bitmap.createBitmap(wheel.getWidth(), wheel.getHeight(), Bitmap.Config.ARGB_8888));
        // Sixty frames 50 ms apart give the fling three seconds to play out.
        for (int i = 0; i < 60; i++) {
            idleFor(50);
            wheel.draw(display);
        }
        assertTrue("the fling carries the tempo on", Integer.parseInt(text(R.id.bpm_text)) > 21);

        drag(wheel, 400, 200);
        wheel.draw(display);
        // A slow drag, 500 ms between events, catches the running fling and lets go without
        // starting a new one.
        drag(wheel, 200, 300, 500);
        String dragged = text(R.id.bpm_text);
        for (int i = 0; i < 10; i++) {
            idleFor(50);
            wheel.draw(display);
        }
        assertEquals("a touch stops the fling", dragged, text(R.id.bpm_text));

        // Two taps show the tap indicator; after a 4.5 s pause it is gone.
        tap(2, 500);
        assertTrue(shown(R.id.tempo_tap_indicator));
        assertEquals(R.drawable.tempo_clock_3, shadowOf(((android.widget.ImageView) metronome
                .findViewById(R.id.tempo_tap_indicator)).getDrawable()).getCreatedFromResId());
        TabScreen.waitFor(4500);
        assertFalse("a 4 s pause resets the taps", shown(R.id.tempo_tap_indicator));

        double seconds = tap(4, 500);
        // Four taps 1.5 s apart give 120 bpm; the host's clock adds a few ms to each step.
        assertEquals(String.valueOf((int) (60 / seconds * 3)), text(R.id.bpm_text));
        assertEquals(120, Integer.parseInt(text(R.id.bpm_text)), 3);
        assertFalse(shown(R.id.tempo_tap_indicator));
    }

    @Test
    public void timeSignatureShowsAndSurvivesPauseAndResume() {
        assertEquals("", text(R.id.time_sig_top_text));
        chooseTimeSignature(2);
        assertEquals("3", text(R.id.time_sig_top_text));
        assertEquals("4", text(R.id.time_sig_bottom_text));

        // Closing and opening a new tab screen shows that the chosen signature outlives the
        // activity.
        screen.close();
        screen = new TabScreen();
        metronome = screen.open(TabScreen.METRONOME);
        assertEquals("3", text(R.id.time_sig_top_text));
        chooseTimeSignature(0);
        assertEquals("", text(R.id.time_sig_bottom_text));
    }
}
