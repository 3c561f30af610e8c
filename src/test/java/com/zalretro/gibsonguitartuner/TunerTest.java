/*
 * Tests the tuner tab through its views. Every AudioRecord read returns a sine at the frequency in
 * tone. hear() sets that frequency and then waits in real time for the tuner's thread to post its
 * result. The assertions read texts, drawable ids, and two private fields by reflection. Before
 * each test the shared config items are reset and the tuner tab is opened; afterwards the tab
 * screen is closed. Config changes go through list taps, as a user makes them. The flipper moves
 * between the meter (0), the simple tuner (1) and the config list (2) only while frames run.
 */
package com.zalretro.gibsonguitartuner;

import static com.zalretro.gibsonguitartuner.TabScreen.idleFor;
import static com.zalretro.gibsonguitartuner.TabScreen.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TunerTest {
    /**
     * Row positions in the config list: two modes and a tuning. STANDARD - 1 is the tuning that is
     * selected at start.
     */
    private static final int CHROMATIC = 1, SIMPLE = 2, STANDARD = 5;

    /** The microphone's stand-in plays a steady tone at this frequency; 0 is silence. */
    private static volatile double tone;
    private final TabScreen screen = new TabScreen();
    private TunerActivity tuner;

    @Before
    public void open() {
        // Starts in silence, so no tone left by an earlier test is heard.
        tone = 0;
        // The config items are static: each test starts from the first start's choice.
        TunerConfigAdapter items = new TunerConfigAdapter(RuntimeEnvironment.getApplication());
        // Enables every row and selects only chromatic mode and the tuning before STANDARD. This
        // runs before the tab opens, so the tuner starts from this state.
        for (int i = 0; i < items.getCount(); i++) {
            items.getItem(i).isEnabled = true;
            items.getItem(i).isSelected = i == CHROMATIC || i == STANDARD - 1;
        }
        // Fills each read with a sine of amplitude 8000 at 44100 samples per second. The phase
        // restarts on every read, and a tone of 0 gives all zeros. tone is read here on the audio
        // thread while the test thread writes it.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int length, boolean blocking) {
                for (int i = 0; i < length; i++)
                    buffer[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * tone * i / 44100));
                return length;
            }
        });
        tuner = screen.open(TabScreen.TUNER);
    }

    @After
    public void close() {
        screen.close();
    }

    private void hear(double frequency) throws InterruptedException {
        tone = frequency;
        // 600 ms of real time lets the tuner's thread take reads and post its result.
        waitFor(600);
    }

    private String text(int id) {
        return ((TextView) tuner.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return tuner.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private int imageOf(int id) {
        // Compares by the resource id the drawable was created from, so the expected values are
        // R.drawable ids.
        return shadowOf(((ImageView) tuner.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private int needleAngle() {
        // Reads a private field by its name, so renaming that field breaks this helper.
        return ReflectionHelpers.getField(tuner, "advancedTunerNeedleAngle");
    }

    private ViewFlipper flipper() {
        return (ViewFlipper) tuner.findViewById(R.id.flipper);
    }

    /** Taps a row of the config list as the user does. */
    private void tapConfig(int position) {
        ListView list = (ListView) tuner.findViewById(R.id.tuner_config_list);
        // getChildAt counts only the visible rows, hence the subtraction.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
    }

    private TunerConfigItem config(int position) {
        return (TunerConfigItem) ((ListView) tuner.findViewById(R.id.tuner_config_list)).getItemAtPosition(position);
    }

    /** Both halves of the flip, frame by frame. */
    private void flip() {
        // 1500 ms runs as 30 frames of 50 ms.
        TabScreen.runFrames(1500);
    }

    private void openConfig(int modeButton) {
        tuner.findViewById(modeButton).performClick();
        flip();
        assertEquals(2, flipper().getDisplayedChild());
    }

    @Test
    public void chromaticMeterShowsNoteCentsNeedleAndGreenLightThenParks() throws Exception {
        // 111 Hz is nearest A2 at 110 Hz and about 15.7 cents sharp, so there is no minus sign and
        // the needle angle is positive.
        hear(111);
        assertEquals("A", text(R.id.tuner_note_text));
        assertEquals("2", text(R.id.tuner_note_octave_text));
        assertEquals("110.00 Hz", text(R.id.tuner_note_freq_text));
        assertEquals("111.00 Hz", text(R.id.tuner_freq_text));
        assertEquals("15 cents", text(R.id.tuner_freq_diff_text));
        assertFalse(shown(R.id.tuner_freq_diff_minus_text));
        assertEquals(17, needleAngle());
        assertEquals(R.drawable.icon_green_light_off, imageOf(R.id.tuner_adv_green_light));

        // 109 Hz is about 15.8 cents flat: the minus sign shows and the needle angle turns
        // negative.
        hear(109);
        assertEquals("16 cents", text(R.id.tuner_freq_diff_text));
        assertTrue(shown(R.id.tuner_freq_diff_minus_text));
        assertEquals(-18, needleAngle());

        // 139 Hz is nearest C#3, about 138.6 Hz. The sharp sign travels in the octave text.
        hear(139);
        assertEquals("C", text(R.id.tuner_note_text));
        assertEquals("#3", text(R.id.tuner_note_octave_text));

        // 110.05 Hz is under one cent sharp, which centers the needle and lights the green light.
        hear(110.05);
        assertEquals(0, needleAngle());
        assertEquals(R.drawable.icon_green_light_on, imageOf(R.id.tuner_adv_green_light));

        // In silence the needle first holds at 0. Only after 3 more seconds does it park at -57
        // with the light off.
        hear(0);
        assertEquals(0, needleAngle());
        waitFor(3000);
        assertEquals(-57, needleAngle());
        assertEquals(R.drawable.icon_green_light_off, imageOf(R.id.tuner_adv_green_light));
    }

    @Test
    public void configSelectionRulesAndStandardTuningFilterTheNotes() throws Exception {
        openConfig(R.id.btn_tuner_adv_mode);
        assertTrue(config(CHROMATIC).isSelected);

        // Selecting one tuning clears the other, so only one tuning is selected at a time.
        tapConfig(STANDARD);
        assertTrue(config(STANDARD).isSelected);
        assertFalse("one tuning at a time", config(STANDARD - 1).isSelected);

        tapConfig(SIMPLE);
        assertTrue(config(SIMPLE).isSelected);
        assertFalse(config(CHROMATIC).isSelected);
        assertFalse("simple disables the tunings", config(STANDARD).isEnabled);
        tapConfig(STANDARD - 1);
        assertFalse("a disabled tuning ignores taps", config(STANDARD - 1).isSelected);
        tapConfig(SIMPLE);
        assertTrue("tapping the selected simple item toggles play notes", config(SIMPLE).isToggled);

        tapConfig(CHROMATIC);
        assertTrue(config(CHROMATIC).isSelected);
        assertFalse(config(SIMPLE).isSelected);
        assertTrue(config(STANDARD).isEnabled);

        tuner.findViewById(R.id.btn_back).performClick();
        // The pause and resume fall during the flip back, which is the case the thread count below
        // checks.
        screen.main.pause().resume();
        flip();
        assertEquals(0, flipper().getDisplayedChild());
        waitFor(100);
        assertEquals("a pause and resume during the flip starts no second tuner", 1, Thread.getAllStackTraces().keySet()
                .stream().filter(thread -> thread.getName().equals("tuner")).count());
        assertEquals("EADGBE", text(R.id.text_tuner_adv_mode));

        // 131 Hz is nearest C3, which the selected tuning filters out: the note text is cleared
        // and the needle stays at 0.
        hear(131);
        assertEquals("C is not in EADGBE", "", text(R.id.tuner_note_text));
        assertEquals(0, needleAngle());
        hear(111);
        assertEquals("A", text(R.id.tuner_note_text));
        assertEquals(17, needleAngle());
    }

    private void switchToSimple(boolean playNotes) {
        openConfig(R.id.btn_tuner_adv_mode);
        tapConfig(SIMPLE);
        if (playNotes)
            tapConfig(SIMPLE);
        // Back from the config list with simple selected lands on child 1, the simple tuner.
        tuner.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        flip();
        assertEquals(1, flipper().getDisplayedChild());
    }

    private int indicatorPosition() {
        return ReflectionHelpers.getField(tuner, "simpleTunerLightIndicatorPosition");
    }

    @Test
    public void simpleTunerStringMovesItsIndicatorUpWhenSharpDownWhenFlat() throws Exception {
        switchToSimple(false);
        tuner.findViewById(R.id.simple_tuner_5a_button).performClick();
        assertTrue(shown(R.id.fg_5a_string_active));
        assertTrue(shown(R.id.simple_tuner_indicator));

        hear(111);
        // The sign is inverted: sharp 111 Hz gives a negative position and flat 109 Hz a positive
        // one.
        assertEquals(-22, indicatorPosition());
        hear(109);
        assertEquals(24, indicatorPosition());
        // 147 Hz is nearest D3, not string 5's A, so the indicator keeps its last position.
        hear(147);
        assertEquals("D is not the lit string", 24, indicatorPosition());

        tuner.findViewById(R.id.simple_tuner_5a_button).performClick();
        assertFalse(shown(R.id.fg_5a_string_active));
        assertFalse(shown(R.id.simple_tuner_indicator));
    }

    @Test
    public void simpleTunerPlaysTheStringsNoteFourTimesThenClears() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every media reports a length of 500 ms, and each new player's shadow is collected.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        switchToSimple(true);

        tuner.findViewById(R.id.simple_tuner_6e_button).performClick();
        assertTrue(shown(R.id.fg_6e_string_active));
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(DataSource.toDataSource("android.resource://" + tuner.getPackageName() + "/" + R.raw.low_e),
                players.get(0).getDataSource());

        // Four plays of 500 ms take 2000 ms, so 1900 ms falls inside the fourth play and 2100 ms
        // falls after it.
        idleFor(1900);
        assertTrue("the fourth play still runs", shown(R.id.fg_6e_string_active));
        idleFor(200);
        assertFalse(shown(R.id.fg_6e_string_active));
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }
}
