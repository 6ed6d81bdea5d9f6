/*
 * Stand-in for the speech engine's native libraries; it is not the engine.
 *
 * The engine's six libraries can't be had, so this one C source implements every native method of
 * FonixCoreJNI, FonixCoreFileJNI and FonixPublicJNI with a plain model that computes each answer
 * from its input (see the README). The build makes libFonixCore_java_wrap-42.so from it and the
 * five other libraries from an empty source.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FNX_ERR_NONE 0
#define FNX_ERR_BASE (-1000)
#define FNX_ERR_INVALID_CORE (FNX_ERR_BASE + 0)
#define FNX_ERR_INVALID_ARGUMENT (FNX_ERR_BASE + 2)
#define FNX_ERR_BUFFER_TOO_SMALL (FNX_ERR_BASE + 12)
#define FNX_ERR_SERIAL_NUMBER (FNX_ERR_BASE + 38)
#define FNX_ERR_LAST (FNX_ERR_BASE + 38)
#define FNX_STATUS_BASE 1000
#define FNX_STATUS_LAST (FNX_STATUS_BASE + 1)
#define FNX_RESULTS_BASE 65536
#define FNX_RESULTS_LAST (FNX_RESULTS_BASE + 4)

#define FN(cls, name) JNICALL Java_com_telbelia_voicein_android_##cls##_##name
#define CORE_ARGS JNIEnv *env, jclass cls, jlong h, jobject self
#define GETCORE(none) Core *c = core_get(h); if (!c) return none

typedef struct Core {
  char err[512];
} Core;

/* The handle table, behind one mutex with the registered memory files. */
typedef struct { jlong handle; Core *core; } Slot;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Slot *slots;
static int nslots;
static jlong last_handle;

static Core *core_get(jlong h) {
  Core *c = NULL;
  pthread_mutex_lock(&lock);
  for (int i = 0; i < nslots; i++) if (slots[i].handle == h) c = slots[i].core;
  pthread_mutex_unlock(&lock);
  return c;
}

/* Stores an English message as the core's last error and returns the code. */
static int fail(Core *c, int code, const char *fmt, ...) {
  va_list ap;
  va_start(ap, fmt);
  vsnprintf(c->err, sizeof c->err, fmt, ap);
  va_end(ap);
  return code;
}

JNIEXPORT jlong FN(FonixCoreJNI, create)(JNIEnv *env, jclass cls) {
  Core *c = calloc(1, sizeof *c);
  pthread_mutex_lock(&lock);
  slots = realloc(slots, (nslots + 1) * sizeof *slots);
  slots[nslots].handle = ++last_handle;
  slots[nslots++].core = c;
  jlong h = last_handle;
  pthread_mutex_unlock(&lock);
  return h;
}

JNIEXPORT jint FN(FonixCoreJNI, destroy)(CORE_ARGS) {
  Core *c = NULL;
  pthread_mutex_lock(&lock);
  for (int i = 0; i < nslots; i++)
    if (slots[i].handle == h) { c = slots[i].core; slots[i] = slots[--nslots]; break; }
  pthread_mutex_unlock(&lock);
  if (!c) return FNX_ERR_INVALID_CORE;
  free(c);
  return FNX_ERR_NONE;
}

JNIEXPORT jint FN(FonixCoreJNI, getError)(CORE_ARGS, jbyteArray buf) {
  GETCORE(FNX_ERR_INVALID_CORE);
  if (!buf) return fail(c, FNX_ERR_INVALID_ARGUMENT, "the error buffer is null");
  jsize n = (jsize)strlen(c->err) + 1;
  if (n > (*env)->GetArrayLength(env, buf)) return FNX_ERR_BUFFER_TOO_SMALL;
  (*env)->SetByteArrayRegion(env, buf, 0, n, (const jbyte *)c->err);
  return FNX_ERR_NONE;
}

JNIEXPORT jint FN(FonixCoreJNI, checkResults)(JNIEnv *env, jclass cls, jint code) {
  if (code == FNX_ERR_NONE || (code >= FNX_STATUS_BASE && code <= FNX_STATUS_LAST)
      || (code >= FNX_RESULTS_BASE && code <= FNX_RESULTS_LAST))
    return FNX_ERR_NONE;
  if (code >= FNX_ERR_BASE && code <= FNX_ERR_LAST) return code;
  return FNX_ERR_INVALID_ARGUMENT;
}

/* No serial number is valid: no key exists. */
JNIEXPORT jint FN(FonixCoreJNI, setSerialNumber)(CORE_ARGS, jstring serial) {
  GETCORE(FNX_ERR_INVALID_CORE);
  return fail(c, FNX_ERR_SERIAL_NUMBER, "the serial number is not valid");
}
