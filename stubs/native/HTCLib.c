/*
 * Plain stand-in for the card-reader vendor's native library behind com.bradevel.htclib.HTCLibJni
 * (the vendor's library is not rebuilt). It keeps what it is given and writes each value as a line
 * to the log file it was told of: "log <path>", "package <name>", "audio <status>".
 */
#include <jni.h>
#include <stdio.h>

static char logFile[4096];
static char packageName[256];
static int audioStatus = -1;

static void note(const char *what, const char *value) {
    FILE *f;
    if (!logFile[0] || !(f = fopen(logFile, "a")))
        return;
    fprintf(f, "%s %s\n", what, value);
    fclose(f);
}

static int keep(JNIEnv *env, jstring s, char *buf, size_t size) {
    const char *c;
    if (s == NULL || (c = (*env)->GetStringUTFChars(env, s, NULL)) == NULL)
        return -1;
    snprintf(buf, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_bradevel_htclib_HTCLibJni_SetLogFile(JNIEnv *env, jclass cls, jstring filename) {
    FILE *f;
    if (keep(env, filename, logFile, sizeof logFile) != 0 || !(f = fopen(logFile, "a"))) {
        logFile[0] = '\0';
        return -1;
    }
    fclose(f);
    note("log", logFile);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_bradevel_htclib_HTCLibJni_SetPackageName(JNIEnv *env, jclass cls, jstring name) {
    if (keep(env, name, packageName, sizeof packageName) != 0)
        return -1;
    note("package", packageName);
    return 0;
}

JNIEXPORT void JNICALL Java_com_bradevel_htclib_HTCLibJni_SetAudioStatus(JNIEnv *env, jclass cls, jint status) {
    char text[16];
    audioStatus = status;
    snprintf(text, sizeof text, "%d", audioStatus);
    note("audio", text);
}
