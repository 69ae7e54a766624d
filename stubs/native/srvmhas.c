/*
 * Stand-in for the native library srvmhas: the JNI bodies of the project's native classes, written
 * in C over POSIX for this machine. A call that succeeds sets status and native result true; a
 * failing system call sets the native result false with errno and its text; a name, id, home,
 * setting or interface that is not there throws the declared exception naming it.
 */
#include <jni.h>
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(ret, cls, name) JNIEXPORT ret JNICALL Java_oracle_ops_mgmt_has_##cls##_##name

/* Fills in result: the call completed, and the lower layer succeeded when ok, else errno. */
static void done(JNIEnv *env, jobject res, int ok)
{
  int err = errno;
  jclass c = (*env)->GetObjectClass(env, res);

  (*env)->SetBooleanField(env, res, (*env)->GetFieldID(env, c, "m_status", "Z"), JNI_TRUE);
  (*env)->SetBooleanField(env, res, (*env)->GetFieldID(env, c, "m_nativeResult", "Z"), ok != 0);
  if (!ok)
  {
    (*env)->SetIntField(env, res, (*env)->GetFieldID(env, c, "m_osErrCode", "I"), err);
    (*env)->SetObjectField(env, res,
                           (*env)->GetFieldID(env, c, "m_osString", "Ljava/lang/String;"),
                           (*env)->NewStringUTF(env, strerror(err)));
  }
}

/* HASContextNative: the module bits allocated so far and the trace levels. */
static jint s_modules = 0;
static jint s_crsTraceLevel = 0;
static jint s_cssTraceLevel = 0;

FN(void, HASContextNative, allocHASContext)(JNIEnv *env, jclass c, jint modules, jobject res)
{
  s_modules |= modules;
  done(env, res, 1);
}

FN(void, HASContextNative, freeHASContext)(JNIEnv *env, jclass c, jobject res)
{
  s_modules = 0;
  done(env, res, 1);
}

FN(void, HASContextNative, setCRSTraceLevel)(JNIEnv *env, jclass c, jobject res, jint level)
{
  s_crsTraceLevel = level;
  done(env, res, 1);
}

FN(void, HASContextNative, setCSSTraceLevel)(JNIEnv *env, jclass c, jobject res, jint level)
{
  s_cssTraceLevel = level;
  done(env, res, 1);
}
