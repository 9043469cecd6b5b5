/* Stand-in for the app's native library (its Qt program and CAD engine are not rebuilt here).
 * It holds the three natives that the Java side declares and writes what they get to stderr. */
#include <jni.h>
#include <stdio.h>

static void printString(JNIEnv *env, jstring s)
{
    const char *chars = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    fputs(chars ? chars : "(null)", stderr);
    if (chars)
        (*env)->ReleaseStringUTFChars(env, s, chars);
}

JNIEXPORT void JNICALL Java_com_nornedor_gui_NorneDorActivity_setupCadExEnvironment(JNIEnv *env, jclass cls, jboolean loggingEnabled, jstring workDir)
{
    fprintf(stderr, "setupCadExEnvironment: logging %d, work directory ", loggingEnabled);
    printString(env, workDir);
    fputc('\n', stderr);
}

JNIEXPORT void JNICALL Java_com_nornedor_gui_NorneDorActivity_sendPermissionsResult(JNIEnv *env, jclass cls, jint requestCode, jobjectArray permissions, jintArray grantResults)
{
    jsize n = permissions ? (*env)->GetArrayLength(env, permissions) : 0;
    jint *grants = grantResults ? (*env)->GetIntArrayElements(env, grantResults, NULL) : NULL;
    fprintf(stderr, "sendPermissionsResult: request %d", requestCode);
    for (jsize i = 0; i < n; i++) {
        fputc(' ', stderr);
        printString(env, (jstring)(*env)->GetObjectArrayElement(env, permissions, i));
        if (grants && i < (*env)->GetArrayLength(env, grantResults))
            fprintf(stderr, "=%d", grants[i]);
    }
    fputc('\n', stderr);
    if (grants)
        (*env)->ReleaseIntArrayElements(env, grantResults, grants, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_nornedor_util_Logger_nativeLog(JNIEnv *env, jclass cls, jstring tag, jstring message)
{
    printString(env, tag);
    fputs(": ", stderr);
    printString(env, message);
    fputc('\n', stderr);
}
