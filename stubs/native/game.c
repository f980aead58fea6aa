/*
 * Stand-in for the native game library "game" (libgame.so), whose real build is not part of this
 * project. Each native that the Java side calls appends one line naming the call and its arguments
 * to the file named by the GAME_NATIVE_LOG environment variable (default target/game-native.log),
 * where a run and a test can read it.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static FILE *open_log(void)
{
    const char *path = getenv("GAME_NATIVE_LOG");
    return fopen(path ? path : "target/game-native.log", "a");
}

/* Writes "name(number, text, text)" with the first `strings` texts; a null jstring prints as null. */
static void log_call(JNIEnv *env, const char *name, const char *number, jstring s1, jstring s2, int strings)
{
    const char *t1 = s1 ? (*env)->GetStringUTFChars(env, s1, NULL) : NULL;
    const char *t2 = s2 ? (*env)->GetStringUTFChars(env, s2, NULL) : NULL;
    FILE *f = open_log();
    if (f) {
        fprintf(f, "%s(%s", name, number);
        if (strings > 0) fprintf(f, "%s%s", *number ? ", " : "", t1 ? t1 : "null");
        if (strings > 1) fprintf(f, ", %s", t2 ? t2 : "null");
        fprintf(f, ")\n");
        fclose(f);
    }
    if (t1) (*env)->ReleaseStringUTFChars(env, s1, t1);
    if (t2) (*env)->ReleaseStringUTFChars(env, s2, t2);
}

JNIEXPORT void JNICALL Java_com_welmelin_social_JNIConnectBase_onLogin(JNIEnv *env, jclass c, jint type, jint state, jstring description, jstring zoneid)
{
    char number[32];
    snprintf(number, sizeof(number), "%d, %d", (int) type, (int) state);
    log_call(env, "onLogin", number, description, zoneid, 2);
}

JNIEXPORT void JNICALL Java_com_welmelin_social_JNIConnectBase_onLogout(JNIEnv *env, jclass c, jint type)
{
    char number[16];
    snprintf(number, sizeof(number), "%d", (int) type);
    log_call(env, "onLogout", number, NULL, NULL, 0);
}

JNIEXPORT void JNICALL Java_com_welmelin_social_JNIConnectBase_onGetProfile(JNIEnv *env, jclass c, jint type, jstring json)
{
    char number[16];
    snprintf(number, sizeof(number), "%d", (int) type);
    log_call(env, "onGetProfile", number, json, NULL, 1);
}

JNIEXPORT void JNICALL Java_com_welmelin_bbrr_JNIConnect_onPauseAllVoice(JNIEnv *env, jclass c)
{
    log_call(env, "onPauseAllVoice", "", NULL, NULL, 0);
}

JNIEXPORT void JNICALL Java_com_welmelin_bbrr_JNIConnect_onResumeAllVoice(JNIEnv *env, jclass c)
{
    log_call(env, "onResumeAllVoice", "", NULL, NULL, 0);
}

JNIEXPORT void JNICALL Java_com_welmelin_bbrr_JNIConnect_onDirectSelectChannel(JNIEnv *env, jclass c, jstring zoneid, jint state)
{
    const char *t = zoneid ? (*env)->GetStringUTFChars(env, zoneid, NULL) : NULL;
    FILE *f = open_log();
    if (f) {
        fprintf(f, "onDirectSelectChannel(%s, %d)\n", t ? t : "null", (int) state);
        fclose(f);
    }
    if (t) (*env)->ReleaseStringUTFChars(env, zoneid, t);
}

JNIEXPORT void JNICALL Java_com_welmelin_bbrr_JNIConnect_onDirectPay(JNIEnv *env, jclass c, jboolean state)
{
    log_call(env, "onDirectPay", state ? "true" : "false", NULL, NULL, 0);
}

JNIEXPORT void JNICALL Java_com_welmelin_bbrr_JNIConnect_onCompleteAdReq(JNIEnv *env, jclass c)
{
    log_call(env, "onCompleteAdReq", "", NULL, NULL, 0);
}
