/*
 * The "tuner" pitch library behind FrequencyAnalyzer.getFrequencyNative: finds the fundamental
 * frequency of 16-bit mono PCM sampled at 44100 Hz with the normalised difference function
 * (the first dip below the threshold, refined by parabolic interpolation).
 */
#include <jni.h>
#include <stdlib.h>

#define SAMPLE_RATE 44100.0
#define MIN_FREQUENCY 60.0
#define MIN_LAG 2
#define THRESHOLD 0.15

/* Returns the pitch in Hz, or 0 when there is no clear pitch (silence, noise, too few samples). */
static double find_pitch(const jshort *x, int length)
{
    int max_lag = (int) (SAMPLE_RATE / MIN_FREQUENCY) + 1;
    if (max_lag > length / 2)
        max_lag = length / 2;
    if (max_lag <= MIN_LAG + 1)
        return 0;

    int window = length - max_lag;
    double *diff = malloc((max_lag + 1) * sizeof(double));
    double *norm = malloc((max_lag + 1) * sizeof(double));
    double running_sum = 0;
    norm[0] = 1;

    for (int lag = 1; lag <= max_lag; lag++) {
        double sum = 0;
        for (int j = 0; j < window; j++) {
            double d = (double) x[j] - x[j + lag];
            sum += d * d;
        }
        diff[lag] = sum;
        running_sum += sum;
        norm[lag] = running_sum > 0 ? sum * lag / running_sum : 1;
    }

    double frequency = 0;
    for (int lag = MIN_LAG; lag < max_lag; lag++) {
        if (norm[lag] < THRESHOLD) {
            while (lag + 1 < max_lag && norm[lag + 1] < norm[lag])
                lag++;
            double a = diff[lag - 1], b = diff[lag], c = diff[lag + 1];
            double denominator = a - 2 * b + c;
            double shift = denominator > 0 ? (a - c) / (2 * denominator) : 0;
            frequency = SAMPLE_RATE / (lag + shift);
            break;
        }
    }

    free(diff);
    free(norm);
    return frequency;
}

JNIEXPORT jdouble JNICALL
Java_com_zalretro_gibsonguitartuner_FrequencyAnalyzer_getFrequencyNative(JNIEnv *env, jobject thiz,
        jshortArray sample, jint length)
{
    if (length <= 0)
        return 0;
    jsize size = (*env)->GetArrayLength(env, sample);
    if (length > size)
        length = size;

    jshort *x = (*env)->GetShortArrayElements(env, sample, NULL);
    double frequency = find_pitch(x, length);
    (*env)->ReleaseShortArrayElements(env, sample, x, JNI_ABORT);
    return frequency;
}
