/*
 * Every pitch test goes through hear, which installs a Robolectric audio source before a
 * FrequencyAnalyzer is made and releases the analyzer afterwards, so each reading uses a fresh
 * analyzer. Signals are built from wave samples at 44100 Hz. The summary tests call
 * getFrequencySummary directly with a frequency and need no audio.
 */
package com.zalretro.gibsonguitartuner;

import static org.junit.Assert.*;

import android.media.AudioRecord;

import java.util.Random;
import java.util.function.IntUnaryOperator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/** The native pitch library through FrequencyAnalyzer, fed by the microphone's stand-in, and the note table. */
@RunWith(RobolectricTestRunner.class)
public class FrequencyAnalyzerTest {

    /** What one reading of the microphone returns: the signal's samples, or a read error. */
    private static double hear(IntUnaryOperator signal, int readResult) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int length, boolean blocking) {
                // The index restarts at 0 on every read, so each buffer begins at the same phase
                // of the signal.
                for (int i = 0; i < length; i++)
                    buffer[offset + i] = (short) signal.applyAsInt(i);
                // A readResult of 0 stands for a full read of length samples; any other value is
                // returned unchanged, such as an error code.
                return readResult == 0 ? length : readResult;
            }
        });
        FrequencyAnalyzer analyzer = new FrequencyAnalyzer();
        try {
            return analyzer.getFundamentalFrequency();
        } finally {
            analyzer.release();
        }
    }

    private static int wave(double frequency, double amplitude, int i) {
        // Sample i of a sine sampled 44100 times a second, truncated toward zero: wave(110, 3000,
        // 100) is 2999, close to the first peak.
        return (int) (amplitude * Math.sin(2 * Math.PI * frequency * i / 44100));
    }

    @Test
    public void harmonicRichToneGivesItsFundamental() {
        // The fundamental is the weakest of the three partials. The summed amplitudes peak at no
        // more than 16000, inside the short range, so the cast in hear does not wrap.
        double pitch = hear(i -> wave(110, 3000, i) + wave(220, 7000, i) + wave(330, 6000, i), 0);
        assertEquals(110, pitch, 0.5);
        FrequencyAnalyzer.FrequencySummary summary = new FrequencyAnalyzer().getFrequencySummary(pitch);
        assertEquals('A', summary.closestNote);
        assertEquals(2, summary.closestNoteOctave);
    }

    @Test
    public void lowEIsCloseEnoughForTheInTuneLight() {
        assertEquals(82.41, hear(i -> wave(82.41, 8000, i), 0), 0.1);
        assertEquals(1396.91, hear(i -> wave(1396.91, 8000, i), 0), 1);
    }

    @Test
    public void silenceNoiseAndFailedReadsGiveNoPitch() {
        assertEquals(0, hear(i -> 0, 0), 0);
        // A fixed seed makes the noise the same on every run.
        Random random = new Random(7);
        assertEquals(0, hear(i -> random.nextInt(8000) - 4000, 0), 0);
        assertEquals(0, hear(i -> wave(110, 8000, i), AudioRecord.ERROR_INVALID_OPERATION), 0);
        assertNull(new FrequencyAnalyzer().getFrequencySummary(0));
    }

    @Test
    public void summaryFindsTheNearestNoteAndItsBand() {
        FrequencyAnalyzer analyzer = new FrequencyAnalyzer();
        FrequencyAnalyzer.FrequencySummary a4 = analyzer.getFrequencySummary(440);
        assertEquals(440, a4.closestNoteFrequency, 0);
        // The band around A4 runs from 427.65 to 453.08. So 453.0 still counts as A, while 453.1
        // lies past the upper bound and is reported as A with the sharp flag.
        assertEquals(427.65, a4.lowerMidPointToNextClosestNote, 1e-9);
        assertEquals(453.08, a4.upperMidPointToNextClosestNote, 1e-9);
        assertEquals('A', analyzer.getFrequencySummary(453.0).closestNote);
        FrequencyAnalyzer.FrequencySummary aSharp4 = analyzer.getFrequencySummary(453.1);
        assertEquals('A', aSharp4.closestNote);
        assertTrue(aSharp4.closestNoteIsSharp);

        // These are the ends of the note table: 15.8 and 5118 fall outside it and give null, while
        // 15.9 and 5117 snap to its lowest and highest notes.
        assertNull(analyzer.getFrequencySummary(15.8));
        assertEquals(16.35, analyzer.getFrequencySummary(15.9).closestNoteFrequency, 0);
        assertEquals(4978.03, analyzer.getFrequencySummary(5117).closestNoteFrequency, 0);
        assertNull(analyzer.getFrequencySummary(5118));

        assertTrue(analyzer.isFrequencyAtIndex(110.0, 33));
        assertFalse(analyzer.isFrequencyAtIndex(110.0, 34));
        analyzer.release();
    }
}
