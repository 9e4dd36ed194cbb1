/*
 * Stand-in for libObmedorUtility, the maker's native reporting library, which can't be had here.
 * JNILIB loads it; this stand-in only logs the report that JNILIB.doData hands it (type, oemid,
 * softid, version, sdk) to standard error and returns. Nothing is sent anywhere.
 */
#include <jni.h>
#include <stdio.h>

static const char *chars(JNIEnv *env, jstring s)
{
    return s == NULL ? NULL : (*env)->GetStringUTFChars(env, s, NULL);
}

JNIEXPORT jint JNICALL Java_com_obmedor_Utility_JNILIB_doData(JNIEnv *env, jclass cls, jobject context,
        jstring oemid, jstring softid, jint versionCode, jint sdk, jint type)
{
    const char *oem = chars(env, oemid);
    const char *soft = chars(env, softid);
    fprintf(stderr, "ObmedorUtility report: type=%d oemid=%s softid=%s version=%d sdk=%d\n",
            (int) type, oem ? oem : "", soft ? soft : "", (int) versionCode, (int) sdk);
    fflush(stderr);
    if (oem != NULL)
        (*env)->ReleaseStringUTFChars(env, oemid, oem);
    if (soft != NULL)
        (*env)->ReleaseStringUTFChars(env, softid, soft);
    return 0;
}
