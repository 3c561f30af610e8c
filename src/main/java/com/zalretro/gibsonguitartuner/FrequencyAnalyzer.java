/*
 * Records short bursts of 16-bit mono microphone audio at 44100 Hz and hands each burst to a
 * native routine in the "tuner" library for a pitch estimate. It also maps any frequency onto a
 * 100-entry note table that runs from C0 to D#8. getFundamentalFrequency does the recording and
 * the native call. getFrequencySummary binary-searches the table for the nearest note and adds
 * midpoints to its neighbours, so callers can tell how far a pitch is from that note. The recorder
 * is shared state guarded by the object's lock, and after release getFundamentalFrequency returns
 * 0.
 */
package com.zalretro.gibsonguitartuner;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class FrequencyAnalyzer {
    /**
     * Upper bound on the samples read per burst; at 44100 Hz, 1500 samples is about 34 ms of
     * audio.
     */
    private static final int MAX_SAMPLE_SIZE = 1500;
    private static final int SAMPLE_RATE = 44100;

    static {
        // Loaded when the class is initialised, so getFrequencyNative is linked before any
        // instance exists.
        System.loadLibrary("tuner");
    }

    /**
     * Must equal FREQUENCIES.length, because the search and the edge handling use it as the table
     * size.
     */
    private static final int TOTAL_FREQUENCIES = 100;
    /**
     * Must stay sorted by ascending frequency, because getFrequencySummary binary-searches it. The
     * sharp flag marks the sharp of the listed letter; for example, 17.32 is C sharp in octave 0.
     */
    private static final FrequencyData[] FREQUENCIES = {
            new FrequencyData(16.35, 'C', 0, false),
            new FrequencyData(17.32, 'C', 0, true),
            new FrequencyData(18.35, 'D', 0, false),
            new FrequencyData(19.45, 'D', 0, true),
            new FrequencyData(20.6, 'E', 0, false),
            new FrequencyData(21.83, 'F', 0, false),
            new FrequencyData(23.12, 'F', 0, true),
            new FrequencyData(24.5, 'G', 0, false),
            new FrequencyData(25.96, 'G', 0, true),
            new FrequencyData(27.5, 'A', 0, false),
            new FrequencyData(29.14, 'A', 0, true),
            new FrequencyData(30.87, 'B', 0, false),
            new FrequencyData(32.7, 'C', 1, false),
            new FrequencyData(34.65, 'C', 1, true),
            new FrequencyData(36.71, 'D', 1, false),
            new FrequencyData(38.89, 'D', 1, true),
            new FrequencyData(41.2, 'E', 1, false),
            new FrequencyData(43.65, 'F', 1, false),
            new FrequencyData(46.25, 'F', 1, true),
            new FrequencyData(49.0, 'G', 1, false),
            new FrequencyData(51.91, 'G', 1, true),
            new FrequencyData(55.0, 'A', 1, false),
            new FrequencyData(58.27, 'A', 1, true),
            new FrequencyData(61.74, 'B', 1, false),
            new FrequencyData(65.41, 'C', 2, false),
            new FrequencyData(69.3, 'C', 2, true),
            new FrequencyData(73.42, 'D', 2, false),
            new FrequencyData(77.78, 'D', 2, true),
            new FrequencyData(82.41, 'E', 2, false),
            new FrequencyData(87.31, 'F', 2, false),
            new FrequencyData(92.5, 'F', 2, true),
            new FrequencyData(98.0, 'G', 2, false),
            new FrequencyData(103.83, 'G', 2, true),
            new FrequencyData(110.0, 'A', 2, false),
            new FrequencyData(116.54, 'A', 2, true),
            new FrequencyData(123.47, 'B', 2, false),
            new FrequencyData(130.81, 'C', 3, false),
            new FrequencyData(138.59, 'C', 3, true),
            new FrequencyData(146.83, 'D', 3, false),
            new FrequencyData(155.56, 'D', 3, true),
            new FrequencyData(164.81, 'E', 3, false),
            new FrequencyData(174.61, 'F', 3, false),
            new FrequencyData(185.0, 'F', 3, true),
            new FrequencyData(196.0, 'G', 3, false),
            new FrequencyData(207.65, 'G', 3, true),
            new FrequencyData(220.0, 'A', 3, false),
            new FrequencyData(233.08, 'A', 3, true),
            new FrequencyData(246.94, 'B', 3, false),
            new FrequencyData(261.63, 'C', 4, false),
            new FrequencyData(277.18, 'C', 4, true),
            new FrequencyData(293.66, 'D', 4, false),
            new FrequencyData(311.13, 'D', 4, true),
            new FrequencyData(329.63, 'E', 4, false),
            new FrequencyData(349.23, 'F', 4, false),
            new FrequencyData(369.99, 'F', 4, true),
            new FrequencyData(392.0, 'G', 4, false),
            new FrequencyData(415.3, 'G', 4, true),
            new FrequencyData(440.0, 'A', 4, false),
            new FrequencyData(466.16, 'A', 4, true),
            new FrequencyData(493.88, 'B', 4, false),
            new FrequencyData(523.25, 'C', 5, false),
            new FrequencyData(554.37, 'C', 5, true),
            new FrequencyData(587.33, 'D', 5, false),
            new FrequencyData(622.25, 'D', 5, true),
            new FrequencyData(659.26, 'E', 5, false),
            new FrequencyData(698.46, 'F', 5, false),
            new FrequencyData(739.99, 'F', 5, true),
            new FrequencyData(783.99, 'G', 5, false),
            new FrequencyData(830.61, 'G', 5, true),
            new FrequencyData(880.0, 'A', 5, false),
            new FrequencyData(932.33, 'A', 5, true),
            new FrequencyData(987.77, 'B', 5, false),
            new FrequencyData(1046.5, 'C', 6, false),
            new FrequencyData(1108.73, 'C', 6, true),
            new FrequencyData(1174.66, 'D', 6, false),
            new FrequencyData(1244.51, 'D', 6, true),
            new FrequencyData(1318.51, 'E', 6, false),
            new FrequencyData(1396.91, 'F', 6, false),
            new FrequencyData(1479.98, 'F', 6, true),
            new FrequencyData(1567.98, 'G', 6, false),
            new FrequencyData(1661.22, 'G', 6, true),
            new FrequencyData(1760.0, 'A', 6, false),
            new FrequencyData(1864.66, 'A', 6, true),
            new FrequencyData(1975.53, 'B', 6, false),
            new FrequencyData(2093.0, 'C', 7, false),
            new FrequencyData(2217.46, 'C', 7, true),
            new FrequencyData(2349.32, 'D', 7, false),
            new FrequencyData(2489.02, 'D', 7, true),
            new FrequencyData(2637.02, 'E', 7, false),
            new FrequencyData(2793.83, 'F', 7, false),
            new FrequencyData(2959.96, 'F', 7, true),
            new FrequencyData(3135.96, 'G', 7, false),
            new FrequencyData(3322.44, 'G', 7, true),
            new FrequencyData(3520.0, 'A', 7, false),
            new FrequencyData(3729.31, 'A', 7, true),
            new FrequencyData(3951.07, 'B', 7, false),
            new FrequencyData(4186.01, 'C', 8, false),
            new FrequencyData(4434.92, 'C', 8, true),
            new FrequencyData(4698.64, 'D', 8, false),
            new FrequencyData(4978.03, 'D', 8, true) };

    public native double getFrequencyNative(short sample[], int length);

    private AudioRecord audioRecord;
    private short sample[];
    /**
     * Number of samples filled by the last read, or a negative AudioRecord error code if the read
     * failed.
     */
    private int sampleLength;

    public FrequencyAnalyzer() {
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);

        // getMinBufferSize returns bytes and each sample is two bytes, so this raises the buffer
        // to at least 3000 bytes (1500 samples); a negative error value is raised to 3000 too.
        if (minSize < MAX_SAMPLE_SIZE * 2) {
            minSize = MAX_SAMPLE_SIZE * 2;
        }

        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize);
        // Halving the byte size gives at least MAX_SAMPLE_SIZE shorts, so the read below fits in
        // the array.
        sample = new short[minSize / 2];
    }

    /**
     * Synchronized with release, so the recorder cannot be released between the null check and the
     * read.
     */
    public synchronized double getFundamentalFrequency() {
        double fundamentalFreq = 0;

        if (audioRecord != null && audioRecord.getState() != AudioRecord.STATE_UNINITIALIZED) {
            try {
                // Starting and stopping around each read makes every burst fresh audio, not audio
                // buffered since the previous call.
                audioRecord.startRecording();
                sampleLength = audioRecord.read(sample, 0, MAX_SAMPLE_SIZE);
                audioRecord.stop();
            }
            catch (IllegalStateException ise) {
                // A recorder in the wrong state yields 0, the same value returned when there is no
                // recorder.
                return fundamentalFreq;
            }

            // sampleLength may be below MAX_SAMPLE_SIZE or negative; it is passed on unchanged.
            fundamentalFreq = getFrequencyNative(sample, sampleLength);
        }

        return fundamentalFreq;
    }

    /**
     * Settles where the search ended, between entries min and min+1. If min is -1 the frequency is
     * below C0, and index 0 is returned only from 15.865 Hz up (16.35 minus half the 0.97 gap). If
     * max is past the end, the last index is returned only below 5117.725 Hz. Otherwise the nearer
     * entry wins by midpoint, and a tie goes to max; -1 means out of range.
     */
    private int getFrequencyIndexBetween(double frequency, int min, int max) {
        int closestIndex = -1;

        if (min < 0) {
            double closestNoteMidPoint = FREQUENCIES[0].frequency
                    - ((FREQUENCIES[1].frequency - FREQUENCIES[0].frequency) / 2);

            if (frequency >= closestNoteMidPoint) {
                closestIndex = 0;
            }
        }
        else if (max > TOTAL_FREQUENCIES - 1) {
            double closestNoteMidPoint = FREQUENCIES[TOTAL_FREQUENCIES - 1].frequency
                    + ((FREQUENCIES[TOTAL_FREQUENCIES - 1].frequency - FREQUENCIES[TOTAL_FREQUENCIES - 2].frequency) / 2);

            if (frequency < closestNoteMidPoint) {
                closestIndex = TOTAL_FREQUENCIES - 1;
            }
        }
        else {
            double closestNoteMidPoint = FREQUENCIES[min].frequency
                    + ((FREQUENCIES[max].frequency - FREQUENCIES[min].frequency) / 2);

            closestIndex = frequency < closestNoteMidPoint ? min : max;
        }

        return closestIndex;
    }

    /**
     * Binary search: an exact match returns mid at once. Otherwise, when the range closes, the
     * pair around mid goes to getFrequencyIndexBetween; for example, 445 Hz ends between A4 (440)
     * and A#4 (466.16), and their midpoint 453.08 makes A4 closest. A frequency of 0 falls below
     * the table and yields null.
     */
    public FrequencySummary getFrequencySummary(double frequency) {
        int min = 0;
        int max = TOTAL_FREQUENCIES - 1;
        int closestIndex = -1;

        while (min <= max) {
            int mid = ((min + max) / 2);
            
            if (frequency < FREQUENCIES[mid].frequency) {
                max = mid - 1;
                if (min > max) {
                    closestIndex = getFrequencyIndexBetween(frequency, mid - 1, mid);
                }
            }
            else if (frequency > FREQUENCIES[mid].frequency) {
                min = mid + 1;
                if (min > max) {
                    closestIndex = getFrequencyIndexBetween(frequency, mid, mid + 1);
                }
            }
            else {
                closestIndex = mid;
                break;
            }
        }

        FrequencySummary freqData = null;

        if (closestIndex != -1) {
            freqData = new FrequencySummary(frequency, FREQUENCIES[closestIndex].note,
                    FREQUENCIES[closestIndex].frequency,
                    FREQUENCIES[closestIndex].octave,
                    FREQUENCIES[closestIndex].sharp);

            // Edge entries have only one neighbour, so both midpoints mirror that single gap; for
            // C0 they are 16.35 minus and plus 0.485.
            if (closestIndex == 0) {
                freqData.lowerMidPointToNextClosestNote = FREQUENCIES[closestIndex].frequency
                        - ((FREQUENCIES[closestIndex + 1].frequency - FREQUENCIES[closestIndex].frequency) / 2);
                freqData.upperMidPointToNextClosestNote = FREQUENCIES[closestIndex].frequency
                        + ((FREQUENCIES[closestIndex + 1].frequency - FREQUENCIES[closestIndex].frequency) / 2);
            }
            else if (closestIndex == TOTAL_FREQUENCIES - 1) {
                freqData.lowerMidPointToNextClosestNote = FREQUENCIES[TOTAL_FREQUENCIES - 1].frequency
                        - ((FREQUENCIES[TOTAL_FREQUENCIES - 1].frequency - FREQUENCIES[closestIndex - 1].frequency) / 2);
                freqData.upperMidPointToNextClosestNote = FREQUENCIES[TOTAL_FREQUENCIES - 1].frequency
                        + ((FREQUENCIES[TOTAL_FREQUENCIES - 1].frequency - FREQUENCIES[closestIndex - 1].frequency) / 2);
            }
            else {
                // Interior notes use half of each adjacent gap, so the band can be uneven; for A4
                // it runs from 427.65 (toward G#4 at 415.3) to 453.08.
                freqData.lowerMidPointToNextClosestNote = FREQUENCIES[closestIndex].frequency
                        - ((FREQUENCIES[closestIndex].frequency - FREQUENCIES[closestIndex - 1].frequency) / 2);
                freqData.upperMidPointToNextClosestNote = FREQUENCIES[closestIndex].frequency
                        + ((FREQUENCIES[closestIndex + 1].frequency - FREQUENCIES[closestIndex].frequency) / 2);
            }
        }

        return freqData;
    }

    /**
     * Exact double comparison, so 440.0 matches index 57 but 440.01 does not; an index outside 0
     * to 99 throws ArrayIndexOutOfBoundsException.
     */
    public boolean isFrequencyAtIndex(double frequency, int index) {
        return FREQUENCIES[index].frequency == frequency;
    }

    /**
     * Nulling the field makes later getFundamentalFrequency calls return 0, and a repeated release
     * does nothing.
     */
    public synchronized void release() {
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }

    private static class FrequencyData {
        final double frequency;
        final char note;
        final int octave;
        final boolean sharp;

        FrequencyData(double frequency, char note, int octave, boolean sharp) {
            this.frequency = frequency;
            this.note = note;
            this.octave = octave;
            this.sharp = sharp;
        }
    }

    /**
     * Result of getFrequencySummary: the measured frequency, the nearest note's data, and two
     * midpoints that bound the frequencies mapping to that note. The midpoints are not final
     * because they are set after construction.
     */
    public static class FrequencySummary {
        public final double frequency;
        public final char closestNote;
        public final double closestNoteFrequency;
        public final int closestNoteOctave;
        public final boolean closestNoteIsSharp;
        public double lowerMidPointToNextClosestNote;
        public double upperMidPointToNextClosestNote;

        FrequencySummary(double frequency, char closestNote, double closestNoteFrequency,
                int closestNoteOctave, boolean closestNoteIsSharp) {

            this.frequency = frequency;
            this.closestNote = closestNote;
            this.closestNoteFrequency = closestNoteFrequency;
            this.closestNoteOctave = closestNoteOctave;
            this.closestNoteIsSharp = closestNoteIsSharp;
        }
    }
}
