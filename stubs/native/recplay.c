/* Stand-in for the device's native screen recorder librecplay (natives of com.ZaldaTo.rec.Recorder).
 * Keeps the parameters, writes a header line and the received audio bytes to "filePath" between start and stop. */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define MAX_PARAMS 32

struct param {
    char *key;
    char *value;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct param params[MAX_PARAMS];
static int param_count = 0;

static FILE *out = NULL;
static int recording = 0;
static int paused = 0;
static long long started_ms = 0;   /* start of the current running stretch */
static long long recorded_ms = 0;  /* time recorded before the current stretch */

static long long now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000LL + ts.tv_nsec / 1000000LL;
}

/* Caller holds the lock. */
static const char *param_get(const char *key)
{
    int i;
    for (i = 0; i < param_count; i++) {
        if (strcmp(params[i].key, key) == 0) {
            return params[i].value;
        }
    }
    return NULL;
}

/* Caller holds the lock. */
static void param_set(const char *key, const char *value)
{
    int i;
    char *copy = strdup(value);
    if (copy == NULL) {
        return;
    }
    for (i = 0; i < param_count; i++) {
        if (strcmp(params[i].key, key) == 0) {
            free(params[i].value);
            params[i].value = copy;
            return;
        }
    }
    if (param_count < MAX_PARAMS) {
        params[param_count].key = strdup(key);
        if (params[param_count].key == NULL) {
            free(copy);
            return;
        }
        params[param_count].value = copy;
        param_count++;
    } else {
        free(copy);
    }
}

/* Caller holds the lock. */
static long long elapsed_ms(void)
{
    if (recording && !paused) {
        return recorded_ms + (now_ms() - started_ms);
    }
    return recorded_ms;
}

static void call_void_method(JNIEnv *env, jobject thiz, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID mid;
    if (cls == NULL) {
        return;
    }
    mid = (*env)->GetMethodID(env, cls, name, "()V");
    if (mid != NULL) {
        (*env)->CallVoidMethod(env, thiz, mid);
    }
    if ((*env)->ExceptionCheck(env)) {
        /* A failing callback must not break the recording; report and go on. */
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, cls);
}

JNIEXPORT void JNICALL
Java_com_ZaldaTo_rec_Recorder_setParam(JNIEnv *env, jobject thiz, jstring jkey, jstring jvalue)
{
    const char *key;
    const char *value;
    (void) thiz;
    if (jkey == NULL) {
        return;
    }
    key = (*env)->GetStringUTFChars(env, jkey, NULL);
    if (key == NULL) {
        return;
    }
    value = jvalue == NULL ? NULL : (*env)->GetStringUTFChars(env, jvalue, NULL);
    pthread_mutex_lock(&lock);
    param_set(key, value == NULL ? "" : value);
    pthread_mutex_unlock(&lock);
    if (value != NULL) {
        (*env)->ReleaseStringUTFChars(env, jvalue, value);
    }
    (*env)->ReleaseStringUTFChars(env, jkey, key);
}

/* Appends the first length bytes while recording; 0 on success, nonzero stops the audio thread. */
JNIEXPORT jint JNICALL
Java_com_ZaldaTo_rec_Recorder_writeAudioData(JNIEnv *env, jobject thiz, jbyteArray buff, jint length)
{
    jint ret = 0;
    jsize size;
    (void) thiz;
    if (buff == NULL || length < 0) {
        return -1;
    }
    size = (*env)->GetArrayLength(env, buff);
    if (length > size) {
        length = size;
    }
    pthread_mutex_lock(&lock);
    if (!recording || out == NULL) {
        ret = -1;
    } else if (!paused && length > 0) {
        jbyte *bytes = (*env)->GetByteArrayElements(env, buff, NULL);
        if (bytes == NULL) {
            ret = -1;
        } else {
            if (fwrite(bytes, 1, (size_t) length, out) != (size_t) length || fflush(out) != 0) {
                ret = -1;
            }
            (*env)->ReleaseByteArrayElements(env, buff, bytes, JNI_ABORT);
        }
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

JNIEXPORT void JNICALL
Java_com_ZaldaTo_rec_Recorder_pauseRecord(JNIEnv *env, jobject thiz)
{
    (void) env;
    (void) thiz;
    pthread_mutex_lock(&lock);
    if (recording && !paused) {
        recorded_ms += now_ms() - started_ms;
        paused = 1;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_ZaldaTo_rec_Recorder_resumeRecord(JNIEnv *env, jobject thiz)
{
    (void) env;
    (void) thiz;
    pthread_mutex_lock(&lock);
    if (recording && paused) {
        started_ms = now_ms();
        paused = 0;
    }
    pthread_mutex_unlock(&lock);
}

/* Milliseconds recorded, paused time left out; after stop, the length of the last recording. */
JNIEXPORT jint JNICALL
Java_com_ZaldaTo_rec_Recorder_getRecordTimeMS(JNIEnv *env, jobject thiz)
{
    long long ms;
    (void) env;
    (void) thiz;
    pthread_mutex_lock(&lock);
    ms = elapsed_ms();
    pthread_mutex_unlock(&lock);
    return (jint) ms;
}

JNIEXPORT jint JNICALL
Java_com_ZaldaTo_rec_Recorder_support(JNIEnv *env, jobject thiz)
{
    (void) env;
    (void) thiz;
    return 1;
}

JNIEXPORT jboolean JNICALL
Java_com_ZaldaTo_rec_Recorder_supportUHD(JNIEnv *env, jobject thiz)
{
    (void) env;
    (void) thiz;
    return JNI_TRUE;
}

/* Opens "filePath" and writes the header line; false when already recording or the file will not open. */
JNIEXPORT jboolean JNICALL
Java_com_ZaldaTo_rec_Recorder_startRecord(JNIEnv *env, jobject thiz)
{
    const char *path;
    const char *audio;
    int audio_enabled = 0;
    int i;

    pthread_mutex_lock(&lock);
    if (recording) {
        pthread_mutex_unlock(&lock);
        return JNI_FALSE;
    }
    path = param_get("filePath");
    if (path == NULL || path[0] == '\0') {
        pthread_mutex_unlock(&lock);
        return JNI_FALSE;
    }
    out = fopen(path, "wb");
    if (out == NULL) {
        pthread_mutex_unlock(&lock);
        return JNI_FALSE;
    }
    fputs("RECPLAY-STANDIN", out);
    for (i = 0; i < param_count; i++) {
        fprintf(out, " %s=%s", params[i].key, params[i].value);
    }
    fputc('\n', out);
    fflush(out);

    audio = param_get("audioEnable");
    audio_enabled = audio != NULL && atoi(audio) != 0;
    recording = 1;
    paused = 0;
    recorded_ms = 0;
    started_ms = now_ms();
    pthread_mutex_unlock(&lock);

    /* Outside the lock: the audio thread it starts calls writeAudioData. */
    if (audio_enabled) {
        call_void_method(env, thiz, "startAudioRecord");
    }
    return JNI_TRUE;
}

/* Stops the audio, closes the file; false when nothing was recording. */
JNIEXPORT jboolean JNICALL
Java_com_ZaldaTo_rec_Recorder_stopRecord(JNIEnv *env, jobject thiz)
{
    int was_recording;
    int ok = 1;

    pthread_mutex_lock(&lock);
    was_recording = recording;
    pthread_mutex_unlock(&lock);
    if (!was_recording) {
        return JNI_FALSE;
    }

    call_void_method(env, thiz, "stopAudioRecord");

    pthread_mutex_lock(&lock);
    if (recording) {
        recorded_ms = elapsed_ms();
        recording = 0;
        paused = 0;
        if (out != NULL) {
            ok = fclose(out) == 0;
            out = NULL;
        }
    }
    pthread_mutex_unlock(&lock);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_ZaldaTo_rec_Recorder_isRecording(JNIEnv *env, jobject thiz)
{
    int r;
    (void) env;
    (void) thiz;
    pthread_mutex_lock(&lock);
    r = recording;
    pthread_mutex_unlock(&lock);
    return r ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_ZaldaTo_rec_Recorder_isPaused(JNIEnv *env, jobject thiz)
{
    int p;
    (void) env;
    (void) thiz;
    pthread_mutex_lock(&lock);
    p = recording && paused;
    pthread_mutex_unlock(&lock);
    return p ? JNI_TRUE : JNI_FALSE;
}
