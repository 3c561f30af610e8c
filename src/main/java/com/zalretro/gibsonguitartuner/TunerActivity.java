/*
 * Runs a guitar tuner screen with three faces in a ViewFlipper: a chromatic meter with a rotating
 * needle, a simple six-string tuner with a sliding light, and a configuration list. While tuning,
 * a Timer fires every 250 ms off the UI thread. On each tick it asks FrequencyAnalyzer for a
 * fundamental and a FrequencySummary, stores a non-null summary in the shared summary field and
 * posts one of the updater Runnables to the UI thread to move the needle or light. Mode changes go
 * through switchMode, a two-half flip animation whose listeners swap the flipper child and then
 * restart tuning. The mode constants double as flipper child indices, and tuning is stopped
 * whenever the config face is shown or the activity pauses.
 */
package com.zalretro.gibsonguitartuner;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.util.Timer;
import java.util.TimerTask;

public class TunerActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, MediaPlayer.OnCompletionListener {

    /**
     * Immutable tuning entry: a display name, a short label shown on the chromatic face, and the
     * indices that FrequencyAnalyzer.isFrequencyAtIndex compares against the closest note.
     */
    public static class Tuning {
        public final String name;
        public final String shortName;
        public final int[] freqs;

        Tuning(String name, String shortName, int[] freqs) {
            this.name = name;
            this.shortName = shortName;
            this.freqs = freqs;
        }
    }

    /**
     * The first entry has no indices, which the chromatic updater treats as accepting every note,
     * and it is also the starting tuning. The simple tuner always reads entry 1 and maps its
     * indices in order to the 6e, 5a, 4d, 3g, 2b and 1e string images, so that entry needs at
     * least six values.
     */
    public static final Tuning[] TUNINGS = {
            new Tuning("All Notes", "All Notes", new int[]{}),

            new Tuning("Standard: EADGBE",     "EADGBE", new int[]{28, 33, 38, 43, 47, 52}),
            new Tuning("Open G: DGDGBD",       "DGDGBD", new int[]{26, 31, 38, 43, 47, 50}),
            new Tuning("Open D: DADF#AD",      "DADF#AD", new int[]{26, 33, 38, 42, 45, 50}),
            new Tuning("D Modal: DADGAD",      "DADGAD", new int[]{26, 33, 38, 43, 45, 50}),
            new Tuning("Drop D: DADGBE",       "DADGBE", new int[]{26, 33, 38, 43, 47, 52}),
            new Tuning("Low C: CGDGAD",        "CGDGAD", new int[]{24, 31, 38, 43, 45, 50}),
            new Tuning("Open C: CGCGCE",       "CGCGCE", new int[]{24, 31, 36, 43, 48, 52}),
            new Tuning("All Fourths: EADGCF",  "EADGCF", new int[]{28, 33, 38, 43, 48, 53}),
            new Tuning("New Standard: CGDAEG", "CGDAEG", new int[]{24, 31, 38, 45, 52, 55}),
            new Tuning("Full Step Down: DGCFAD",  "DGCFAD", new int[]{26, 31, 36, 41, 45, 50}),
            new Tuning("E\u266D (flat): E\u266DA\u266DD\u266DG\u266DG\u266DE\u266D",   "E\u266DA\u266DD\u266DG\u266DG\u266DE\u266D", new int[]{27, 32, 37, 42, 46, 51}),   
    };
	
    /**
     * These values are also passed to flipper.setDisplayedChild and compared with
     * getDisplayedChild, so they must equal the positions of the chromatic, simple and config
     * children in the tuner layout.
     */
    private static final int MODE_CHROMATIC = 0;
    private static final int MODE_SIMPLE = 1;
    private static final int MODE_CONFIG = 2;
    /**
     * Needle rotation in degrees reached when a reading sits at the midpoint to a neighbouring
     * note; the meter resetter parks the needle at the negative end.
     */
    private static final int MAX_NEEDLE_DISPLACEMENT = 57;
    /**
     * Number of empty analyzer ticks counted before the meter is reset; at the 250 ms timer period
     * that is about two seconds.
     */
    private static final int TICKS_BEFORE_RESET = 8;
    /**
     * A reading whose truncated cents value is at or below this counts as in tune, which zeroes
     * the needle and lights the green lamp.
     */
    private static final int IN_TUNE_TOLERANCE_IN_CENTS = 4;

    /**
     * Replaced from TunerConfigAdapter when back is pressed on the config face.
     */
    private Tuning tuning = TUNINGS[0];
    private int mode = MODE_CHROMATIC;
    private Timer timer;
    private MediaPlayer mediaPlayer;
    /**
     * Last target y of the light animation, used as the start of the next one because fill-after
     * animations do not move the view's real position.
     */
    private int simpleTunerLightIndicatorPosition;
    private int simpleTunerMaxIndicatorDisplacement;
    private ImageView simpleTunerLightIndicator;
    private ImageView simpleTunerLightIndicatorBackground;
    private ImageView advancedTunerLight;
    private ImageView simpleTuner1eImage;
    private ImageView simpleTuner2bImage;
    private ImageView simpleTuner3gImage;
    private ImageView simpleTuner4dImage;
    private ImageView simpleTuner5aImage;
    private ImageView simpleTuner6eImage;
    private ImageView advancedTunerNeedle;
    private TextView advancedTunerNoteText;
    private TextView advancedTunerOctaveText;
    private TextView advancedTunerNoteFrequencyText;
    private TextView advancedTunerActualFrequencyText;
    private TextView advancedTunerFreqDiffText;
    private TextView advancedTunerFreqNegativeText;
    private TextView advancedTunerTuningText;
    private ListView listView;
    private TunerConfigAdapter adapter;
    private ViewFlipper flipper;
    /**
     * When true, string buttons play reference notes and simple mode runs no pitch detection.
     */
    private boolean playNotes;
    private int repeatCounter;
    /**
     * Last target angle of the needle, used as the start of the next rotation for the same reason
     * as the light position.
     */
    private int advancedTunerNeedleAngle;
    private FrequencyAnalyzer frequencyAnalyzer;
    /**
     * Latest non-null reading, written on the timer thread just before an updater is posted and
     * read by that updater on the UI thread.
     */
    private FrequencyAnalyzer.FrequencySummary summary;
    /**
     * Counts empty ticks; it is zeroed only by the updaters when a reading matches the tuning, not
     * by every non-null reading.
     */
    private int noReadingTicks;
    private boolean closestNoteInCurrentTuning;
    
    /**
     * Body of each timer tick, run on the Timer thread. A null summary means no usable pitch: the
     * first eight such ticks are only counted, and every later one posts meterResetter until an
     * updater zeroes the counter. Non-null readings go to the simple or chromatic updater
     * depending on mode.
     */
    private Runnable tunerTimerHandler = new Runnable() {
        @Override
        public void run() {
            double frequency = frequencyAnalyzer.getFundamentalFrequency();
            FrequencyAnalyzer.FrequencySummary s = frequencyAnalyzer.getFrequencySummary(frequency);
            if (s != null) {
                summary = s;
                runOnUiThread(mode == MODE_SIMPLE ? simpleTunerIndicatorUpdater : advancedTunerMeterUpdater);
            } else if (noReadingTicks < TICKS_BEFORE_RESET) {
                noReadingTicks++;
            } else {
                runOnUiThread(meterResetter);
            }
        }
    };
        
    /**
     * Parks the needle at full negative displacement and switches off the green light, showing an
     * idle meter.
     */
    private Runnable meterResetter = new Runnable() {
        @Override
        public void run() {
            rotateNeedleToAngle(-MAX_NEEDLE_DISPLACEMENT);
            advancedTunerLight.setImageResource(R.drawable.icon_green_light_off);
        }
    };
    
    /**
     * Turns the shared summary into a needle angle and text. The fraction of the way from the
     * closest note to the midpoint toward its neighbour becomes cents when multiplied by 50 and
     * the needle angle when multiplied by 57. Example: closest note 100 Hz, upper midpoint 104 Hz,
     * reading 102 Hz gives 1 - 2/4 = 0.5, so 25 cents and a 28 degree needle; a 100.3 Hz reading
     * gives 0.075, so 3 cents, and the needle goes to 0 with the light on.
     */
    private Runnable advancedTunerMeterUpdater = new Runnable () {
        @Override
        public void run() {
            double percentage;
            // -9999 marks that no branch matched, so the needle is left where it is.
            int angle = -9999;
            int cents = 0;
            
            // determine if the closest note is what is configured in the tuning
            closestNoteInCurrentTuning = true;
            
            // and if not an "All notes" tuning
            if (tuning != null && tuning.freqs.length > 0) {
                closestNoteInCurrentTuning = false;
                // The assignment inside the condition keeps the last comparison, so the flag ends
                // true only if some index matched and the loop broke there.
                for (int index: tuning.freqs) {
                    if (closestNoteInCurrentTuning = frequencyAnalyzer.isFrequencyAtIndex(summary.closestNoteFrequency, index))
                        break;
                }
            }
            
            if (closestNoteInCurrentTuning && summary.frequency > summary.closestNoteFrequency) {
                noReadingTicks = 0;
                percentage = 1 - ((summary.upperMidPointToNextClosestNote - summary.frequency) / (summary.upperMidPointToNextClosestNote  - summary.closestNoteFrequency));
                cents = (int) (50 * percentage);

                if (cents > IN_TUNE_TOLERANCE_IN_CENTS) {
                    angle = (int) (MAX_NEEDLE_DISPLACEMENT * percentage);
                    advancedTunerLight.setImageResource(R.drawable.icon_green_light_off);
                } else {
                    angle = 0;
                    advancedTunerLight.setImageResource(R.drawable.icon_green_light_on);
                }
                advancedTunerFreqNegativeText.setVisibility(View.INVISIBLE);
            } else if (closestNoteInCurrentTuning && summary.frequency < summary.closestNoteFrequency) {
                noReadingTicks = 0;
                // Flat readings mirror the sharp case against the lower midpoint: closest 100 Hz,
                // lower midpoint 96 Hz, reading 98 Hz gives 0.5, 25 cents and a -28 degree needle,
                // with the minus sign shown beside the cents.
                percentage = 1 - ((summary.frequency - summary.lowerMidPointToNextClosestNote) / (summary.closestNoteFrequency - summary.lowerMidPointToNextClosestNote));
                cents = (int) (50 * percentage);

                if (cents > IN_TUNE_TOLERANCE_IN_CENTS) {
                    angle = (int) (-MAX_NEEDLE_DISPLACEMENT * percentage);
                    advancedTunerLight.setImageResource(R.drawable.icon_green_light_off);
                } else {
                    angle = 0;
                    advancedTunerLight.setImageResource(R.drawable.icon_green_light_on);
                }
                advancedTunerFreqNegativeText.setVisibility(View.VISIBLE);
            } else if (closestNoteInCurrentTuning && summary.closestNoteFrequency == summary.frequency) {
                // An exact match skips the fraction, which would be zero anyway, and treats the
                // note as in tune.
                noReadingTicks = 0;
                angle = 0;
                advancedTunerLight.setImageResource(R.drawable.icon_green_light_on);
                advancedTunerFreqNegativeText.setVisibility(View.INVISIBLE);
            }

            // Text is only refreshed for notes in the tuning, so other pitches leave the last
            // matched note on screen. The cents text is always a magnitude; direction comes from
            // the separate minus sign view.
            if (closestNoteInCurrentTuning) {
                advancedTunerNoteText.setText(String.valueOf(summary.closestNote));
                advancedTunerNoteFrequencyText.setText(String.format("%.2f Hz", summary.closestNoteFrequency));
                advancedTunerActualFrequencyText.setText(String.format("%.2f Hz", summary.frequency));
                advancedTunerFreqDiffText.setText(String.format("%d cents", cents));
                // A sharp closest note gets its octave label prefixed with a # sign.
                if (summary.closestNoteIsSharp) {
                    advancedTunerOctaveText.setText(String.format("#%d", summary.closestNoteOctave));    
                } else {
                    advancedTunerOctaveText.setText(String.format("%d", summary.closestNoteOctave));
                }
            }
                
            if (angle != -9999) {
                rotateNeedleToAngle(angle);
            }
        }
    };
    
    /**
     * Simple-mode counterpart of the chromatic updater, idle while note playing is on. A reading
     * counts only if it matches the standard-tuning index of whichever string image is currently
     * lit, so with no string lit nothing moves. The same midpoint fraction is scaled by the
     * screen-dependent maximum displacement.
     */
    private Runnable simpleTunerIndicatorUpdater = new Runnable () {
        @Override
        public void run() {
            double percentage;

            if (!playNotes) {
                int y = -9999;

                // determine if the closest note is what is configured as the current string
                int[] freqs = TUNINGS[1].freqs;
                // Each term pairs a string image with its index in TUNINGS[1]; only a visible
                // image can match.
                closestNoteInCurrentTuning = (simpleTuner6eImage.getVisibility() == View.VISIBLE && frequencyAnalyzer.isFrequencyAtIndex(summary.closestNoteFrequency, freqs[0])) || 
                                             (simpleTuner5aImage.getVisibility() == View.VISIBLE && frequencyAnalyzer.isFrequencyAtIndex(summary.closestNoteFrequency, freqs[1])) || 
                                             (simpleTuner4dImage.getVisibility() == View.VISIBLE && frequencyAnalyzer.isFrequencyAtIndex(summary.closestNoteFrequency, freqs[2])) || 
                                             (simpleTuner3gImage.getVisibility() == View.VISIBLE && frequencyAnalyzer.isFrequencyAtIndex(summary.closestNoteFrequency, freqs[3])) || 
                                             (simpleTuner2bImage.getVisibility() == View.VISIBLE && frequencyAnalyzer.isFrequencyAtIndex(summary.closestNoteFrequency, freqs[4])) || 
                                             (simpleTuner1eImage.getVisibility() == View.VISIBLE && frequencyAnalyzer.isFrequencyAtIndex(summary.closestNoteFrequency, freqs[5]));
 
                if (closestNoteInCurrentTuning && summary.frequency > summary.closestNoteFrequency) {
                    noReadingTicks = 0;
                    percentage = 1 - ((summary.upperMidPointToNextClosestNote - summary.frequency) / (summary.upperMidPointToNextClosestNote  - summary.closestNoteFrequency));
                    // The sign is negated so sharp moves the light to negative y. For example, 0.5
                    // with a displacement of 91 gives y = -45.
                    y = (int) (percentage * -simpleTunerMaxIndicatorDisplacement);
                } else if (closestNoteInCurrentTuning && summary.frequency < summary.closestNoteFrequency) {
                    noReadingTicks = 0;
                    // Flat readings move the light to positive y: with a displacement of 85, a
                    // fraction of 0.5 gives y = 42.
                    percentage = 1 - ((summary.frequency - summary.lowerMidPointToNextClosestNote) / (summary.closestNoteFrequency - summary.lowerMidPointToNextClosestNote));
                    y = (int) (percentage * simpleTunerMaxIndicatorDisplacement);
                } else if (closestNoteInCurrentTuning && summary.closestNoteFrequency == summary.frequency) {
                    noReadingTicks = 0;
                    y = 0;
                }
                if (y != -9999) {
                    moveLightToPosition(y);
                }
            }
        }
    };
    
    /**
     * Called when a reference note finishes. simpleTunerPlayNote sets the counter to 3, so a note
     * is heard four times in total; after the last play every string image is cleared and the
     * player is released.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        if (repeatCounter > 0) {
            --repeatCounter;
            mediaPlayer.start();
        } else {
            simpleTunerTurnOffAllNotes();
            simpleTunerStopPlayingNote();
        }
    }
    
    /**
     * Both mode buttons copy the current mode and the play-notes flag into the shared config items
     * before flipping to the config face, so the list opens showing the live state. The back
     * button goes through onKeyDown with a null event.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case (R.id.btn_back): onKeyDown(KeyEvent.KEYCODE_BACK, null); break;
        case (R.id.btn_tuner_adv_mode): 
        case (R.id.simple_tuner_mode_button): 
            TunerConfigAdapter.CHROMATIC_ITEM.isSelected = (mode == MODE_CHROMATIC);
            TunerConfigAdapter.SIMPLE_ITEM.isSelected = (mode == MODE_SIMPLE);
            TunerConfigAdapter.SIMPLE_ITEM.isToggled = playNotes;
            switchMode(MODE_CONFIG, 0, -90); 
            break;
        // Each string button passes its highlight image and the matching reference-note resource.
        case (R.id.simple_tuner_6e_button): simpleTunerButtonClicked(simpleTuner6eImage, R.raw.low_e);  break;
        case (R.id.simple_tuner_5a_button): simpleTunerButtonClicked(simpleTuner5aImage, R.raw.a);      break;
        case (R.id.simple_tuner_4d_button): simpleTunerButtonClicked(simpleTuner4dImage, R.raw.d);      break;
        case (R.id.simple_tuner_3g_button): simpleTunerButtonClicked(simpleTuner3gImage, R.raw.g);      break;
        case (R.id.simple_tuner_2b_button): simpleTunerButtonClicked(simpleTuner2bImage, R.raw.b);      break;
        case (R.id.simple_tuner_1e_button): simpleTunerButtonClicked(simpleTuner1eImage, R.raw.hi_e);   break;
        }
    }

    /**
     * Inflates the layout, routes volume keys to the music stream, caches views, wires click
     * listeners and picks images sized for the screen height.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 1. set content view
        setContentView(R.layout.tuner);

        // 2. set handler for volume control keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // 3. initialize variables and Views
        TunerConfigAdapter.SIMPLE_ITEM.isSelected = false;
        // The simple item is static state on TunerConfigAdapter, so it is cleared here along with
        // the line above, and each new activity starts with simple mode unselected and note
        // playing off.
        TunerConfigAdapter.SIMPLE_ITEM.isToggled = false;
        
        simpleTuner1eImage = (ImageView) findViewById(R.id.fg_1e_string_active);
        simpleTuner2bImage = (ImageView) findViewById(R.id.fg_2b_string_active);
        simpleTuner3gImage = (ImageView) findViewById(R.id.fg_3g_string_active);
        simpleTuner4dImage = (ImageView) findViewById(R.id.fg_4d_string_active);
        simpleTuner5aImage = (ImageView) findViewById(R.id.fg_5a_string_active);
        simpleTuner6eImage = (ImageView) findViewById(R.id.fg_6e_string_active);
        
        simpleTunerLightIndicatorBackground = (ImageView) findViewById(R.id.simple_tuner_inlay_grad);
        simpleTunerLightIndicator = (ImageView) findViewById(R.id.simple_tuner_indicator);
        
        findViewById(R.id.simple_tuner_1e_button).setOnClickListener(this);
        findViewById(R.id.simple_tuner_2b_button).setOnClickListener(this);
        findViewById(R.id.simple_tuner_3g_button).setOnClickListener(this);
        findViewById(R.id.simple_tuner_4d_button).setOnClickListener(this);
        findViewById(R.id.simple_tuner_5a_button).setOnClickListener(this);
        findViewById(R.id.simple_tuner_6e_button).setOnClickListener(this);
        findViewById(R.id.simple_tuner_mode_button).setOnClickListener(this);
        findViewById(R.id.btn_tuner_adv_mode).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);

        advancedTunerNeedle = (ImageView) findViewById(R.id.tuner_adv_needle);
        advancedTunerLight = (ImageView) findViewById(R.id.tuner_adv_green_light);
        
        advancedTunerNoteText = (TextView) findViewById(R.id.tuner_note_text);
        advancedTunerOctaveText = (TextView) findViewById(R.id.tuner_note_octave_text);
        advancedTunerNoteFrequencyText= (TextView) findViewById(R.id.tuner_note_freq_text);
        advancedTunerActualFrequencyText = (TextView) findViewById(R.id.tuner_freq_text);
        advancedTunerFreqDiffText = (TextView) findViewById(R.id.tuner_freq_diff_text);
        advancedTunerFreqNegativeText = (TextView) findViewById(R.id.tuner_freq_diff_minus_text);
        advancedTunerTuningText = (TextView) findViewById(R.id.text_tuner_adv_mode);
        // The starting tuning is the first entry, so the label starts with its short name.
        advancedTunerTuningText.setText(tuning.shortName);
        
        adapter = new TunerConfigAdapter(this);
        listView = (ListView) findViewById(R.id.tuner_config_list); 
        
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The footer is added with null data and as not selectable, so clicks never reach it and
        // getItemAtPosition returns null for its row, which onItemClick skips.
        final View v = inflater.inflate(R.layout.list_footer, null);
        listView.addFooterView(v, null, false);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
        
        flipper = (ViewFlipper) findViewById(R.id.flipper);
        // Keeps the children's drawing caches after animation, since the flipper is animated on
        // every mode change.
        flipper.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);
        
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        
        // Height thresholds pick the light's travel and a matching image set; below both
        // thresholds the layout's own images stay and the travel is 75.
        if (dm.heightPixels >= 569) { // 854 px tall screen
            simpleTunerMaxIndicatorDisplacement = 91;
            
            ((ImageView) findViewById(R.id.bg_simple_tuner)).setImageResource(R.drawable.elem_simple_tuner_static_854);
            simpleTuner1eImage.setImageResource(R.drawable.fg_1e_string_active_854);
            simpleTuner2bImage.setImageResource(R.drawable.fg_2b_string_active_854);
            simpleTuner3gImage.setImageResource(R.drawable.fg_3g_string_active_854);
            simpleTuner4dImage.setImageResource(R.drawable.fg_4d_string_active_854);
            simpleTuner5aImage.setImageResource(R.drawable.fg_5a_string_active_854);
            simpleTuner6eImage.setImageResource(R.drawable.fg_6e_string_active_854);
                    
            simpleTunerLightIndicator.setImageResource(R.drawable.bg_simple_tuner_indicator_854);
            simpleTunerLightIndicatorBackground.setImageResource(R.drawable.bg_simple_tuner_inlay_grad_854);      
        } else if (dm.heightPixels >= 533) { // 800 px tall screen
            simpleTunerMaxIndicatorDisplacement = 85;

            ((ImageView) findViewById(R.id.bg_simple_tuner)).setImageResource(R.drawable.elem_simple_tuner_static_800);
            
            simpleTuner1eImage.setImageResource(R.drawable.fg_1e_string_active_800);
            simpleTuner2bImage.setImageResource(R.drawable.fg_2b_string_active_800);
            simpleTuner3gImage.setImageResource(R.drawable.fg_3g_string_active_800);
            simpleTuner4dImage.setImageResource(R.drawable.fg_4d_string_active_800);
            simpleTuner5aImage.setImageResource(R.drawable.fg_5a_string_active_800);
            simpleTuner6eImage.setImageResource(R.drawable.fg_6e_string_active_800);
            
            simpleTunerLightIndicator.setImageResource(R.drawable.bg_simple_tuner_indicator_800);
            simpleTunerLightIndicatorBackground.setImageResource(R.drawable.bg_simple_tuner_inlay_grad_800);              
        } else {
            simpleTunerMaxIndicatorDisplacement = 75;
        }
    }
    
    /**
     * Applies a click in the config list. Disabled items are ignored except the simple-mode item.
     * Clicking the selected simple-mode item toggles note playing; clicking an unselected item
     * selects it, clears a conflicting selection, and enables the tuning rows only when the chosen
     * item is not simple mode. Clicking any other already selected item only redraws it.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        TunerConfigItem option = (TunerConfigItem) parent.getItemAtPosition(position);
        
        if (!option.isEnabled && !option.isSimpleMode()) 
            return;
        
        if (option.isSimpleMode() && option.isSelected) {
            option.isToggled = !option.isToggled;
        } else if (!option.isSelected) {
            option.isSelected = true;
            
            // Tunings exclude each other, and simple and chromatic modes exclude each other; the
            // loop covers every row, including the footer's null item.
            for (int i = 0; i < parent.getCount(); i++) {
                if (i == position)
                    continue;
                
                TunerConfigItem otherItem = (TunerConfigItem) parent.getItemAtPosition(i);
                if (otherItem == null)
                    continue;
                
                if (otherItem.isSelected && 
                        ((otherItem.isTuning() && option.isTuning()) ||
                         (option.isSimpleMode() && otherItem.isChromaticMode()) ||
                         (option.isChromaticMode() && otherItem.isSimpleMode()))) {
                    otherItem.isSelected = false;
                }
                
                if (otherItem.isTuning() || otherItem.isTuningHeader()) {
                    otherItem.isEnabled = !option.isSimpleMode();
                }
            }
        }
        
        // The clicked row's view is restyled at once, and notifyDataSetChanged rebinds the other
        // rows so changes made in the loop show.
        option.setIcon(v);
        option.setTextColor(v);
        adapter.notifyDataSetChanged();
    }
    
    /**
     * On the config face, back commits the list's choices: note playing, the selected tuning and
     * simple versus chromatic mode are read from TunerConfigAdapter, and the flip returns to that
     * face. Any other key, or back on a tuner face, goes to BaseActivity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retVal = false;
        if ((keyCode == KeyEvent.KEYCODE_BACK) && flipper.getDisplayedChild() == MODE_CONFIG) {
            playNotes = TunerConfigAdapter.SIMPLE_ITEM.isToggled;
            tuning = TunerConfigAdapter.getSelectedTuning();
            switchMode(TunerConfigAdapter.SIMPLE_ITEM.isSelected ? MODE_SIMPLE : MODE_CHROMATIC, 0, -90);
            retVal = true;
        } else {
            retVal = super.onKeyDown(keyCode, event);
        }
        return retVal;
    }
    
    /**
     * Tuning does not run on the config face, so pause and resume only stop or start it on the
     * tuner faces.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mode != MODE_CONFIG)
            stopTuning();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if (mode != MODE_CONFIG)
            startTuning();
    }
    
    /**
     * First half of the flip: rotates the flipper from start to end degrees about its centre with
     * depth 310. The mode field is set before the animation, so a pause or resume during the flip
     * acts on the new mode. Its end listener posts ModeSwitcher, which swaps the child and plays
     * the second half.
     */
    private void switchMode(int mode, float start, float end) {
        this.mode = mode;
        if (mode == MODE_CONFIG) {
            // Leaving for config stops the timer and analyzer at once; returning starts them only
            // when the second half ends.
            stopTuning();
        }
        
        float px = flipper.getWidth() / 2.0f;
        float py = flipper.getHeight() / 2.0f;
        float z = 310.0f;

        FlipAnimation rotation = new FlipAnimation(start, end, px, py, z, true);
        rotation.setDuration(500);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        rotation.setAnimationListener(new FlipHalfwayCompleteListener(mode));
        flipper.startAnimation(rotation);
    }
    
    /**
     * Animates from the last stored angle because a fill-after RotateAnimation leaves the view's
     * own rotation unchanged; the pivot is given in pixels, and the 250 ms duration matches the
     * timer period.
     */
    private void rotateNeedleToAngle(int angle) {
        RotateAnimation rotation = new RotateAnimation(advancedTunerNeedleAngle, angle, 160.0f, 170.0f);
        rotation.setInterpolator(new AccelerateDecelerateInterpolator());
        rotation.setDuration(250);
        rotation.setFillEnabled(true);
        rotation.setFillAfter(true);
        advancedTunerNeedle.startAnimation(rotation);
        advancedTunerNeedleAngle = angle;
    }
    
    /**
     * Works like the needle, storing y as the start of the next move; at 500 ms, twice the timer
     * period, a new move can begin before the previous one ends.
     */
    private void moveLightToPosition(int y) {
        TranslateAnimation animation = new TranslateAnimation(0, 0, simpleTunerLightIndicatorPosition, y);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setDuration(500);
        animation.setFillEnabled(true);
        animation.setFillAfter(true);
        simpleTunerLightIndicator.startAnimation(animation);
        simpleTunerLightIndicatorPosition = y;
    }

    /**
     * Sends the light to the maximum positive offset. The argument says whether the string was lit
     * before the click: if it was, the string is now off and the light and its background are
     * hidden; otherwise they are shown. startTuning passes true, so the light starts hidden.
     */
    private void simpleTunerLightIndicatorReset(boolean isVisible) {
        moveLightToPosition(simpleTunerMaxIndicatorDisplacement);
        int v = isVisible ? View.INVISIBLE : View.VISIBLE;
        simpleTunerLightIndicatorBackground.setVisibility(v);
        simpleTunerLightIndicator.setVisibility(v);
    }
    
    /**
     * Releases any previous player before creating one for the resource, then arms three repeats
     * for onCompletion.
     */
    private void simpleTunerPlayNote(int noteId) {
        simpleTunerStopPlayingNote();
        mediaPlayer = MediaPlayer.create(this, noteId);
        mediaPlayer.setOnCompletionListener(this);
        repeatCounter = 3;
        mediaPlayer.start();
    }

    /**
     * Reads the image's visibility before all strings are cleared. In play mode the chosen string
     * always lights and its note plays; otherwise the click toggles it, so clicking the lit string
     * leaves every string off.
     */
    private void simpleTunerButtonClicked(ImageView iv, int noteId) {
        boolean visible = iv.getVisibility() == View.VISIBLE;
        simpleTunerTurnOffAllNotes();
        if (playNotes) {
            iv.setVisibility(View.VISIBLE);
            simpleTunerPlayNote(noteId);
        } else {
            iv.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
            simpleTunerLightIndicatorReset(visible);
        }
    }
    
    /**
     * Releasing and nulling the player lets this run repeatedly, from stopTuning and from
     * onCompletion.
     */
    private void simpleTunerStopPlayingNote() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
    
    private void simpleTunerTurnOffAllNotes() {
        simpleTuner1eImage.setVisibility(View.INVISIBLE);
        simpleTuner2bImage.setVisibility(View.INVISIBLE);
        simpleTuner3gImage.setVisibility(View.INVISIBLE);
        simpleTuner4dImage.setVisibility(View.INVISIBLE);
        simpleTuner5aImage.setVisibility(View.INVISIBLE);
        simpleTuner6eImage.setVisibility(View.INVISIBLE);
    }
    
    private void startTuning() {
        // A start that no stop followed (a pause and resume during the flip) is stopped first.
        stopTuning();
        // Clears the chromatic text left from the last session and shows the current tuning's
        // short name.
        updateAdvancedTunerTuning();
        
        // Pitch detection runs only where a meter is shown: always in chromatic mode, and in
        // simple mode only while note playing is off. The timer starts at once and repeats every
        // 250 ms, running tunerTimerHandler on its own thread.
        if (mode == MODE_CHROMATIC || (mode == MODE_SIMPLE && !playNotes)) {
            try {
                frequencyAnalyzer = new FrequencyAnalyzer();
                timer = new Timer("tuner"); 
                timer.schedule(new TimerTask () {  
                    @Override
                    public void run() { 
                        tunerTimerHandler.run();
                    }   
                }, 0, 250);
            } catch (Exception e) {
                // If the analyzer or timer cannot be created, a toast is shown and the rest of the
                // start still runs.
                Toast.makeText(this, R.string.tuner_error_msg, Toast.LENGTH_LONG).show();
            }
        }
        simpleTunerLightIndicatorReset(true);
        // The screen stays on while a tuner face is shown; stopTuning turns this off.
        flipper.setKeepScreenOn(true);
    }
    
    /**
     * Undoes startTuning: releases the player, clears the string images, cancels the timer,
     * releases the analyzer and lets the screen turn off.
     */
    private void stopTuning() {
        simpleTunerStopPlayingNote();
        simpleTunerTurnOffAllNotes();
        if (timer != null)
            timer.cancel();
        if (frequencyAnalyzer != null)
            frequencyAnalyzer.release();
        flipper.setKeepScreenOn(false);
    }

    private void updateAdvancedTunerTuning() {
        advancedTunerNoteText.setText("");
        advancedTunerOctaveText.setText("");
        advancedTunerNoteFrequencyText.setText("");
        advancedTunerActualFrequencyText.setText("");
        advancedTunerFreqNegativeText.setVisibility(View.INVISIBLE);
        advancedTunerFreqDiffText.setText("");
        advancedTunerTuningText.setText(tuning.shortName);
    }
    
    /**
     * Second half of the flip, posted once the first half ends: shows the flipper child whose
     * index is the mode, then rotates it from 90 degrees back to flat so the new face appears to
     * turn in.
     */
    private final class ModeSwitcher implements Runnable {
        private final int mode;
        
        public ModeSwitcher(int mode) {
            this.mode = mode;
        }
        
        @Override
        public void run() {
            final float centerX = flipper.getWidth() / 2.0f;
            final float centerY = flipper.getHeight() / 2.0f;
            final float z = 310.0f;
            final float rotation = 90.0f;
            final Animation animation = new FlipAnimation(rotation, 0, centerX, centerY, z, false);
            animation.setDuration(500);
            animation.setFillAfter(true);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.setAnimationListener(new FlipCompleteListener(mode));
            flipper.setDisplayedChild(mode);
            flipper.startAnimation(animation);
        }
    }
    
    /**
     * Uses only the end of the first half, posting the switch to the flipper's queue rather than
     * running it inside the callback.
     */
    private final class FlipHalfwayCompleteListener implements Animation.AnimationListener {
        private final int mode;
        
        private FlipHalfwayCompleteListener(int mode) {
            this.mode = mode;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            flipper.post(new ModeSwitcher(mode));
        }

        @Override
        public void onAnimationRepeat(Animation animation) { }

        @Override
        public void onAnimationStart(Animation animation) { }
    }
    
    /**
     * Ends the flip: starts tuning for the chromatic and simple faces and leaves the config face
     * idle.
     */
    private final class FlipCompleteListener implements Animation.AnimationListener {
        private final int mode;
        
        private FlipCompleteListener(int mode) {
            this.mode = mode;
        }
        @Override
        public void onAnimationEnd(Animation animation) {
            if (mode != MODE_CONFIG)
                startTuning();
        }

        @Override
        public void onAnimationRepeat(Animation animation) { }

        @Override
        public void onAnimationStart(Animation animation) { }
    }
}
