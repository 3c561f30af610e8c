/*
 * Runs a metronome screen in which a tempo wheel sets the beats per minute, and the beat length in
 * milliseconds is derived from it. Starting plays one half swing of the needle; when that ends, a
 * timer task fires once per beat on a background thread, plays a click (accented on the first beat
 * of each bar when a time signature is set) and posts the next needle swing to the UI thread.
 * Tap-tempo counts taps, resets after four seconds without a tap, and sets the wheel from the
 * spacing of four taps. The time signature is saved on pause and restored on resume, and pausing
 * also switches the metronome off.
 */
package com.zalretro.gibsonguitartuner;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zalretro.gibsonguitartuner.TempoThumbWheel.OnTempoChangedListener;

import java.util.Timer;
import java.util.TimerTask;

public class MetronomeActivity extends BaseActivity implements OnClickListener,
	OnCheckedChangeListener, OnTempoChangedListener {

	private static final String[] TIME_SIG_STRINGS = { "None", "2/4", "3/4", "4/4" };
	/**
	 * Indexed directly by tempo in onTempoChanged, so a tempo must lie between 0 and 225 to have
	 * display text.
	 */
	private static final String[] BPM_STRINGS = new String[226];

	private static final int MILLIS_PER_MINUTE = 60 * 1000;

	private static final String PREFS_KEY_TIMESIG = "timeSignature";

	private static final int DEFAULT_BPM = 80;

	static {
		for (int i = 0; i < BPM_STRINGS.length; i++) {
			BPM_STRINGS[i] = String.valueOf(i);
		}
	}
	
	private SoundPool soundPool;
	private int tickId;
	private int tockId;

	private TextView bpmTextView;
	private ImageView needle;
	private RotateAnimation startRotation;
	private RotateAnimation rightRotation;
	private RotateAnimation leftRotation;
	/**
	 * The start swing ends at +27 degrees, so true selects leftRotation for the next swing; mover
	 * flips the flag after each swing.
	 */
	private boolean tickingToRight = true;
	private ToggleButton metronomeToggle;
	private TempoThumbWheel bpmWheel;

	// A value of 1 indicates no time signature (all ticks); any other
	// value is the number of beats per bar. This is the selected index
	// of the time signature dialog plus one.
	private int timeSignature = 1;

	private TextView timeSigTopTextView;
	private TextView timeSigBottomTextView;
	/**
	 * Beats played since the last start; a beat is accented when this is a multiple of
	 * timeSignature.
	 */
	private int tickCounter;

	private ImageView needleFlashView;
	private AlphaAnimation flash;

	/**
	 * Read by the timer thread and the animation listener, so clearing it stops both from playing
	 * or scheduling further beats.
	 */
	private boolean ticking;

	private boolean mute;
	private ImageView tapTempoFlashView;
	private AlphaAnimation tapTempoFlash;
	private ImageView tapTempoClockView;

	private TempoTapTask tempoTapTask;
	/**
	 * Taps in the current tap session, from 0 up to 4.
	 */
	private int tempoTaps;

	/**
	 * Zero means no tap session is in progress.
	 */
	private long firstTapTime;

	private long lastTapTime;

	private int bpm;

	/**
	 * Beat length in milliseconds, set in onTempoChanged; for example, 80 bpm gives 60000 / 80 =
	 * 750 ms.
	 */
	private int duration;

	private DriverTask driverTask;

	/**
	 * Each Timer runs its tasks on its own background thread; both are cancelled in onDestroy.
	 */
	private final Timer driverTimer = new Timer("metronome");
	private final Timer tempoTapTimer = new Timer("tempoTap");

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Always stop tempo tapping timer for any button press.
		stopTempoTapTracking();

		if (buttonView == metronomeToggle) {
			if (isChecked) {
				startMetronome();
			} else {
				stopMetronome();
			}
		} else {
			// Audio toggle changed. Either stop muting or begin muting.
			mute = isChecked;
		}
	}

	@Override
	public void onClick(View view) {
		// Tapping tempo button. Need to calculate tap timing.
		if (view.getId() == R.id.btn_tempo) {
			tempoTap();
		} else {
			// Timesig dialog. Stop tempo tapping if user pressed other
			// buttons.
			stopTempoTapTracking();
			// User pressed the time signature selector.
			new AlertDialog.Builder(this)
					.setTitle("Time Signature")
					.setSingleChoiceItems(TIME_SIG_STRINGS, timeSignature - 1,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// which is the zero-based dialog index, so "None" maps to 1
									// and "3/4" to 3.
									setTimeSignature(which + 1);
									dialog.dismiss();
								}

							}).show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.metronome);
		
		// Makes the volume keys adjust the music stream, which is the stream the SoundPool plays
		// on.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Retrieve the device's display metrics:
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Prepare sound pool:
		soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
		// Prepare ticker ID (regular beat; no time sig)
		tickId = soundPool.load(this, R.raw.tick, 1);
		// Prepare tocker ID (accented first beat of each bar for time sig)
		tockId = soundPool.load(this, R.raw.tock, 1);

		bpmTextView = (TextView) findViewById(R.id.bpm_text);
		needle = (ImageView) findViewById(R.id.metronome_needle);
		timeSigTopTextView = (TextView) findViewById(R.id.time_sig_top_text);
		timeSigBottomTextView = (TextView) findViewById(R.id.time_sig_bottom_text);
		needleFlashView = (ImageView) findViewById(R.id.metronome_needle_flash);

		// Pivot coordinates are in pixels. Fill-after holds the needle at 27 degrees until the
		// listener starts the per-beat swings.
		startRotation = new RotateAnimation(0f, 27f, 160f, 350f);
		startRotation.setInterpolator(new AccelerateDecelerateInterpolator());
		startRotation.setAnimationListener(initialAnimationListener);
		startRotation.setFillAfter(true);
		startRotation.setFillEnabled(true);
		// Full swings between -27 and +27 degrees, alternated by mover once per beat.
		rightRotation = new RotateAnimation(-27f, 27f, 160f, 350f);
		rightRotation.setInterpolator(new AccelerateDecelerateInterpolator());
		leftRotation = new RotateAnimation(27f, -27f, 160f, 350f);
		leftRotation.setInterpolator(new AccelerateDecelerateInterpolator());

		// Fades the needle highlight out over 200 ms, giving a visible beat in place of the sound
		// while muted.
		flash = new AlphaAnimation(1f, 0f);
		flash.setDuration(200);
		flash.setFillAfter(true);
		flash.setFillEnabled(true);
		// Pulses between transparent and 0.3 alpha indefinitely until tempoTapTrackingStopper
		// clears it.
		tapTempoFlash = new AlphaAnimation(0f, .3f);
		tapTempoFlash.setDuration(250);
		tapTempoFlash.setRepeatCount(Animation.INFINITE);
		tapTempoFlash.setRepeatMode(Animation.REVERSE);

		tapTempoFlashView = (ImageView) findViewById(R.id.btn_tempo_flash);
		tapTempoClockView = (ImageView) findViewById(R.id.tempo_tap_indicator);

		metronomeToggle = (ToggleButton) findViewById(R.id.metronome_start_stop_button);
		metronomeToggle.setOnCheckedChangeListener(this);
		findViewById(R.id.btn_tempo).setOnClickListener(this);
		findViewById(R.id.btn_timesig).setOnClickListener(this);
		((ToggleButton) findViewById(R.id.btn_audio))
				.setOnCheckedChangeListener(this);
		bpmWheel = (TempoThumbWheel) findViewById(R.id.bpm_wheel);
		bpmWheel.setOnTempoChangedListener(this);
		bpmWheel.setTempo(DEFAULT_BPM);
	}

	@Override
	protected void onDestroy() {
		// Stops both background threads before the SoundPool is released, so no scheduled task is
		// left to play through it.
		driverTimer.cancel();
		tempoTapTimer.cancel();
		soundPool.release();
		soundPool = null;
		super.onDestroy();
	}

	@Override
	public void onPause() {

		// Force the metronome to be off when the activity is paused:
		metronomeToggle.setChecked(false);

		// Get shared preferences:
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// commit writes synchronously, so the value is stored before the activity leaves the
		// foreground.
		prefs.edit().putInt(PREFS_KEY_TIMESIG, timeSignature).commit();

		super.onPause();
	}

  @Override
  protected void onResume() {
    super.onResume();
		// Get shared preferences:
  	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
  	// Defaults to 1, meaning no time signature.
  	setTimeSignature(prefs.getInt(PREFS_KEY_TIMESIG, 1));
  }
	
	@Override
	public void onTempoChanged(int newBpm) {
		stopTempoTapTracking();

		bpmTextView.setText(BPM_STRINGS[newBpm]);
		// Integer division, so the beat length is truncated; for example, 70 bpm gives 857 ms. A
		// tempo of 0 would divide by zero.
		duration = MILLIS_PER_MINUTE / newBpm;
		
		// The animations and the timer period take the beat length only at start, so a running
		// metronome is restarted to apply it.
		if (ticking) {
			startMetronome();
		}
	}

	private void updateTempoClockIndicatorImage() {
		// Uses the tap count before the current tap is added; at 3 the image is left unchanged.
		switch (tempoTaps) {
		case 0:
			tapTempoClockView.setImageResource(R.drawable.tempo_clock_2);
			break;
		case 1:
			tapTempoClockView.setImageResource(R.drawable.tempo_clock_3);
			break;
		case 2:
			tapTempoClockView.setImageResource(R.drawable.tempo_clock_4);
			break;
		}
	}

	private void setTimeSignature(int newTimeSig) {
		// A value of 1 clears the fraction display; any other value shows it over 4.
		if (newTimeSig == 1) {
			timeSigTopTextView.setText("");
			timeSigBottomTextView.setText("");
		} else {
			timeSigTopTextView.setText(String.valueOf(newTimeSig));
			timeSigBottomTextView.setText("4");
		}
		this.timeSignature = newTimeSig;
	}

	private void startMetronome() {
		// Cancels any earlier driver task first, so two beat schedules never run at once.
		stopMetronome();
		tickCounter = 0;
		ticking = true;
		tickingToRight = true;
		
		startRotation.setDuration(duration);
		leftRotation.setDuration(duration);
		rightRotation.setDuration(duration);

		needle.startAnimation(startRotation);
		needle.setKeepScreenOn(true);
	}

	private void stopMetronome() {
		ticking = false;
		// ticking was cleared on the line before, so the start-animation listener will not
		// schedule a new driver task.
		needle.clearAnimation();
		if (driverTask != null) {
			driverTask.cancel();
			driverTask = null;
		}
		needle.setKeepScreenOn(false);
	}

	private void stopTempoTapTracking() {
		if (tempoTapTask != null) {
			tempoTapTask.cancel();
			tempoTapTask = null;
		}
		// Resets the tap state and hides the indicators, even when no timeout was pending.
		tempoTapTrackingStopper.run();
	}

	private void tempoTap() {

		updateTempoClockIndicatorImage();

		// uptimeMillis is monotonic, so wall-clock changes cannot distort tap intervals.
		lastTapTime = SystemClock.uptimeMillis();

		if (firstTapTime == 0) {
			// First tap. Start the flash animation and show the clock indicator.
			tapTempoFlashView.clearAnimation();
			tapTempoFlashView.setVisibility(View.VISIBLE);
			tapTempoFlashView.startAnimation(tapTempoFlash);
			tapTempoClockView.setVisibility(View.VISIBLE);

			firstTapTime = lastTapTime;
		}

		// Cancels the pending timeout so that the four-second limit counts from the latest tap.
		if (tempoTapTask != null) {
			tempoTapTask.cancel();
		}

		tempoTaps++;

		if (tempoTaps > 3) {
			final double intervalSeconds = (lastTapTime - firstTapTime) / 1000.0;
			// Guards against division by zero when all taps share the same timestamp.
			if (intervalSeconds != 0) {
				// Four taps span three intervals. For example, taps at 0, 500, 1000 and 1500 ms
				// give 60 / 1.5 × 3 = 120 bpm.
				bpm = (int) (60.0 / intervalSeconds * (tempoTaps - 1));
				bpmWheel.setTempo(bpm);
			}
			tempoTapTrackingStopper.run();
		} else {

			tempoTapTask = new TempoTapTask();
			// If no further tap arrives within four seconds, TempoTapTask resets the session.
			tempoTapTimer.schedule(tempoTapTask, 4000);

		}
	}

	private Animation.AnimationListener initialAnimationListener = new Animation.AnimationListener() {
		public void onAnimationEnd(Animation animation) {

			// Once the animation ends, we schedule the periodic update
			// task to do the animation each beat.
			if (ticking) {
				driverTask = new DriverTask();
				// An initial delay of 0 plays the first beat as soon as the start swing finishes,
				// then repeats every beat length.
				driverTimer.scheduleAtFixedRate(driverTask, 0, duration);
			}
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}
	};

	private Runnable mover = new Runnable() {

		@Override
		public void run() {

			// Drops the previous swing, including its final position, before the next one starts.
			needle.clearAnimation();

			if (ticking) {
				needle
						.startAnimation(tickingToRight ? leftRotation
								: rightRotation);
				// While muted, the highlight flash replaces the click sound.
				if (mute) {
					needleFlashView.clearAnimation();
					needleFlashView.setVisibility(View.VISIBLE);
					needleFlashView.startAnimation(flash);
				}
				tickingToRight = !tickingToRight;
			}
		}

	};

	private Runnable tempoTapTrackingStopper = new Runnable() {

		@Override
		public void run() {
			tapTempoFlashView.clearAnimation();
			tapTempoFlashView.setVisibility(View.INVISIBLE);
			tapTempoClockView.setVisibility(View.INVISIBLE);
			firstTapTime = 0;
			lastTapTime = 0;
			tempoTaps = 0;
		}

	};

	private class DriverTask extends TimerTask {

		@Override
		public void run() {

			if (ticking) {
				// Play the sound, if not muted.
				if (!mute) {
					// In 4/4, counter values 0 and 4 give tock, and 1, 2 and 3 give tick. A value
					// of 1 gives only ticks.
					int toPlay = (timeSignature == 1) ? tickId
							: (tickCounter % timeSignature == 0) ? tockId : tickId;
					soundPool.play(toPlay, .999f, .999f, 1, 0, 1f);
				}
				
				// Move the needle.
				runOnUiThread(mover);
				
				// Incremented even when muted, so the bar position stays correct after unmuting.
				tickCounter++;
			}
		}
	}
	
	private class TempoTapTask extends TimerTask {

		@Override
		public void run() {
			// Timer tasks run off the UI thread, and the stopper touches views, so it is posted to
			// the UI thread.
			runOnUiThread(tempoTapTrackingStopper);
		}
	}
}
