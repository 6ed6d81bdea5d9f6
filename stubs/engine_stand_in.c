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
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define FNX_ERR_NONE 0
#define FNX_ERR_BASE (-1000)
#define FNX_ERR_INVALID_CORE (FNX_ERR_BASE + 0)
#define FNX_ERR_INVALID_ARGUMENT (FNX_ERR_BASE + 2)
#define FNX_ERR_FILE_NOT_FOUND (FNX_ERR_BASE + 4)
#define FNX_ERR_INVALID_API_CALL (FNX_ERR_BASE + 10)
#define FNX_ERR_BUFFER_TOO_SMALL (FNX_ERR_BASE + 12)
#define FNX_ERR_MAX_NNETS (FNX_ERR_BASE + 17)
#define FNX_ERR_NNET_IN_USE (FNX_ERR_BASE + 18)
#define FNX_ERR_NO_DICTIONARY (FNX_ERR_BASE + 24)
#define FNX_ERR_NNET_NOT_SET (FNX_ERR_BASE + 30)
#define FNX_ERR_NO_SHARED_PATH (FNX_ERR_BASE + 34)
#define FNX_ERR_SERIAL_NUMBER (FNX_ERR_BASE + 38)
#define FNX_ERR_LAST (FNX_ERR_BASE + 38)
#define FNX_STATUS_BASE 1000
#define FNX_STATUS_LAST (FNX_STATUS_BASE + 1)
#define FNX_RESULTS_BASE 65536
#define FNX_RESULTS_LAST (FNX_RESULTS_BASE + 4)

#define FN(cls, name) JNICALL Java_com_telbelia_voicein_android_##cls##_##name
#define CORE_ARGS JNIEnv *env, jclass cls, jlong h, jobject self
#define GETCORE(none) Core *c = core_get(h); if (!c) return none

#define NNET_SLOTS 8
#define LANGUAGES 9
#define ASR_TYPES 3

typedef struct Core {
  char err[512];
  char *shared, *project, *gen_nnet, *digit_nnet, *alpha_nnet, *custom_dict, *asr_dict, *tts;
  char *nnets[NNET_SLOTS];
  int tts_lang;
  char **waves; /* the wave input files still waiting, from wave_next on */
  int nwaves, wave_next, waves_set;
  int rejection, replay, detect_thresh, vowel, skip_lead, disable_rejection, concurrent, detect_speech;
  int beep, first_id;
} Core;

/* The handle table, behind one mutex with the registered memory files. */
typedef struct { jlong handle; Core *core; } Slot;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Slot *slots;
static int nslots;
static jlong last_handle;

/* Registered combined memory-file maps; a global reference keeps each buffer alive. */
typedef struct { jobject buffer; const char *base; jlong size; } MemMap;
static MemMap *maps;
static int nmaps;
static const char MAP_MARKER[8] = {'F', 'N', 'X', 'M', 'F', 'M', 'A', 'P'};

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

/* A malloc'd copy of a Java string (modified UTF-8), or NULL for null. */
static char *jstr(JNIEnv *env, jstring s) {
  if (!s) return NULL;
  const char *u = (*env)->GetStringUTFChars(env, s, NULL);
  char *r = strdup(u);
  (*env)->ReleaseStringUTFChars(env, s, u);
  return r;
}

static jstring mkstr(JNIEnv *env, const char *s) { return s ? (*env)->NewStringUTF(env, s) : NULL; }

static jobject mkfile(JNIEnv *env, const char *path) {
  if (!path) return NULL;
  jclass fc = (*env)->FindClass(env, "java/io/File");
  return (*env)->NewObject(env, fc, (*env)->GetMethodID(env, fc, "<init>", "(Ljava/lang/String;)V"), mkstr(env, path));
}

/* An out-array that is null is skipped; a non-null one gets its slot 0 set. */
static void put_int(JNIEnv *env, jintArray a, jint v) {
  if (a && (*env)->GetArrayLength(env, a) > 0) (*env)->SetIntArrayRegion(env, a, 0, 1, &v);
}

static void put_obj(JNIEnv *env, jobjectArray a, jobject v) {
  if (a && (*env)->GetArrayLength(env, a) > 0) (*env)->SetObjectArrayElement(env, a, 0, v);
}

static char *path_of(Core *c, const char *name) {
  char *p = malloc(strlen(name) + (c->shared ? strlen(c->shared) : 0) + 2);
  if (name[0] != '/' && c->shared) sprintf(p, "%s/%s", c->shared, name);
  else strcpy(p, name);
  return p;
}

/*
 * Walks a combined map: the marker, an int count, then per file an int name length, the name, an
 * int data length and the data. Returns -1 when it is malformed, else 1 when it holds the name
 * (data and len then point at its bytes), 0 when not.
 */
static int map_walk(const char *b, jlong size, const char *name, const char **data, int32_t *len) {
  int32_t n, nl, dl;
  jlong at = 12;
  if (size < 12 || memcmp(b, MAP_MARKER, 8)) return -1;
  memcpy(&n, b + 8, 4);
  for (int32_t i = 0; i < n; i++) {
    if (at + 4 > size) return -1;
    memcpy(&nl, b + at, 4);
    if (nl < 0 || at + 8 + nl > size) return -1;
    const char *nm = b + at + 4;
    memcpy(&dl, nm + nl, 4);
    at += 8 + nl;
    if (dl < 0 || at + dl > size) return -1;
    if (name && (size_t)nl == strlen(name) && !memcmp(name, nm, nl)) {
      *data = b + at;
      *len = dl;
      return 1;
    }
    at += dl;
  }
  return 0;
}

/*
 * Resolves a file name: a registered memory file of exactly that name, else a file on disk, a
 * relative name against the shared path when one is set. When data is not NULL the file's bytes
 * are copied into a malloc'd buffer.
 */
static int find_file(Core *c, const char *name, char **data, long *len) {
  const char *mem = NULL;
  int32_t mlen = 0, inmem = 0;
  pthread_mutex_lock(&lock);
  for (int i = nmaps - 1; i >= 0 && !inmem; i--) inmem = map_walk(maps[i].base, maps[i].size, name, &mem, &mlen) == 1;
  if (inmem && data) {
    *data = malloc(mlen + 1);
    memcpy(*data, mem, mlen);
    *len = mlen;
  }
  pthread_mutex_unlock(&lock);
  if (inmem) return FNX_ERR_NONE;
  struct stat st;
  char *p = path_of(c, name);
  int found = stat(p, &st) == 0 && S_ISREG(st.st_mode);
  if (found && data) {
    FILE *f = fopen(p, "rb");
    *len = st.st_size;
    *data = malloc(*len + 1);
    found = f && fread(*data, 1, *len, f) == (size_t)*len;
    if (f) fclose(f);
    if (!found) free(*data);
  }
  free(p);
  return found ? FNX_ERR_NONE : fail(c, FNX_ERR_FILE_NOT_FOUND, "file not found: %s", name);
}

/* Sets a resource file setting to a name that must resolve. */
static int set_file(JNIEnv *env, Core *c, jstring name, char **field) {
  char *s = jstr(env, name);
  if (!s) return fail(c, FNX_ERR_INVALID_ARGUMENT, "the file name is null");
  int r = find_file(c, s, NULL, NULL);
  if (r) { free(s); return r; }
  free(*field);
  *field = s;
  return FNX_ERR_NONE;
}

static int set_dir(JNIEnv *env, Core *c, jstring name, char **field) {
  struct stat st;
  char *s = jstr(env, name);
  if (!s) return fail(c, FNX_ERR_INVALID_ARGUMENT, "the path is null");
  if (stat(s, &st) != 0 || !S_ISDIR(st.st_mode)) {
    fail(c, FNX_ERR_FILE_NOT_FOUND, "directory not found: %s", s);
    free(s);
    return FNX_ERR_FILE_NOT_FOUND;
  }
  free(*field);
  *field = s;
  return FNX_ERR_NONE;
}

JNIEXPORT jlong FN(FonixCoreJNI, create)(JNIEnv *env, jclass cls) {
  Core *c = calloc(1, sizeof *c);
  c->detect_thresh = 1000;
  c->first_id = 1;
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
  char **strs[] = {&c->shared, &c->project, &c->gen_nnet, &c->digit_nnet, &c->alpha_nnet, &c->custom_dict,
                   &c->asr_dict, &c->tts};
  for (int i = 0; i < 8; i++) free(*strs[i]);
  for (int i = 0; i < NNET_SLOTS; i++) free(c->nnets[i]);
  for (int i = 0; i < c->nwaves; i++) free(c->waves[i]);
  free(c->waves);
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

/* Resource files */

#define FILE_GETTERS(cls, get, field, missing) \
  JNIEXPORT jobject FN(cls, get)(CORE_ARGS) { GETCORE(NULL); return mkfile(env, c->field); } \
  JNIEXPORT jint FN(cls, get##Ex)(CORE_ARGS, jobjectArray r) { \
    GETCORE(FNX_ERR_INVALID_CORE); \
    if (!c->field) return fail(c, missing, "no " #field " is set"); \
    put_obj(env, r, mkfile(env, c->field)); \
    return FNX_ERR_NONE; \
  }

FILE_GETTERS(FonixCoreJNI, getSharedPath, shared, FNX_ERR_NO_SHARED_PATH)
FILE_GETTERS(FonixCoreJNI, getCustomDictionary, custom_dict, FNX_ERR_NO_DICTIONARY)
FILE_GETTERS(FonixCoreJNI, getAsrDictionaryFile, asr_dict, FNX_ERR_NO_DICTIONARY)
FILE_GETTERS(FonixCoreFileJNI, getProjectPath, project, FNX_ERR_INVALID_API_CALL)

JNIEXPORT jint FN(FonixCoreJNI, setSharedPath)(CORE_ARGS, jstring path) {
  GETCORE(FNX_ERR_INVALID_CORE);
  return set_dir(env, c, path, &c->shared);
}

JNIEXPORT jint FN(FonixCoreFileJNI, setProjectPath)(CORE_ARGS, jstring path) {
  GETCORE(FNX_ERR_INVALID_CORE);
  return set_dir(env, c, path, &c->project);
}

JNIEXPORT jint FN(FonixCoreJNI, setGeneralNNetFile)(CORE_ARGS, jstring name, jint type) {
  GETCORE(FNX_ERR_INVALID_CORE);
  if (type < 0 || type >= ASR_TYPES) return fail(c, FNX_ERR_INVALID_ARGUMENT, "unknown ASR type %d", type);
  return set_file(env, c, name, &c->gen_nnet);
}

JNIEXPORT jint FN(FonixCoreJNI, setDigitNNetFile)(CORE_ARGS, jstring name) {
  GETCORE(FNX_ERR_INVALID_CORE);
  return set_file(env, c, name, &c->digit_nnet);
}

JNIEXPORT jint FN(FonixCoreJNI, setDigitNNetFileEx)(CORE_ARGS, jstring name) {
  GETCORE(FNX_ERR_INVALID_CORE);
  return set_file(env, c, name, &c->digit_nnet);
}

JNIEXPORT jint FN(FonixCoreJNI, setAlphaNNetFile)(CORE_ARGS, jstring name) {
  GETCORE(FNX_ERR_INVALID_CORE);
  return set_file(env, c, name, &c->alpha_nnet);
}

JNIEXPORT jstring FN(FonixCoreJNI, getAlphaNNetFile)(CORE_ARGS) {
  GETCORE(NULL);
  return mkstr(env, c->alpha_nnet);
}

JNIEXPORT jint FN(FonixCoreJNI, getAlphaNNetFileEx)(CORE_ARGS, jobjectArray r) {
  GETCORE(FNX_ERR_INVALID_CORE);
  if (!c->alpha_nnet) return fail(c, FNX_ERR_NNET_NOT_SET, "no alpha NNet file is set");
  put_obj(env, r, mkstr(env, c->alpha_nnet));
  return FNX_ERR_NONE;
}

JNIEXPORT jint FN(FonixCoreJNI, loadCustomNNetFile)(CORE_ARGS, jstring name, jint slot) {
  GETCORE(FNX_ERR_INVALID_CORE);
  if (slot < 0 || slot >= NNET_SLOTS) return fail(c, FNX_ERR_MAX_NNETS, "NNet slot %d is out of range", slot);
  if (c->nnets[slot]) return fail(c, FNX_ERR_NNET_IN_USE, "NNet slot %d is in use", slot);
  return set_file(env, c, name, &c->nnets[slot]);
}

JNIEXPORT jint FN(FonixCoreJNI, unloadCustomNNetFile)(CORE_ARGS, jint slot) {
  GETCORE(FNX_ERR_INVALID_CORE);
  if (slot < 0 || slot >= NNET_SLOTS) return fail(c, FNX_ERR_MAX_NNETS, "NNet slot %d is out of range", slot);
  if (!c->nnets[slot]) return fail(c, FNX_ERR_NNET_NOT_SET, "NNet slot %d is empty", slot);
  free(c->nnets[slot]);
  c->nnets[slot] = NULL;
  return FNX_ERR_NONE;
}

JNIEXPORT jint FN(FonixCoreJNI, setCustomDictionary)(CORE_ARGS, jstring name, jboolean flag) {
  GETCORE(FNX_ERR_INVALID_CORE);
  return set_file(env, c, name, &c->custom_dict);
}

JNIEXPORT jint FN(FonixCoreJNI, setAsrDictionaryFile)(CORE_ARGS, jstring name) {
  GETCORE(FNX_ERR_INVALID_CORE);
  return set_file(env, c, name, &c->asr_dict);
}

JNIEXPORT jint FN(FonixCoreJNI, setTtsFile)(CORE_ARGS, jstring name, jint lang) {
  GETCORE(FNX_ERR_INVALID_CORE);
  if (lang < 0 || lang >= LANGUAGES) return fail(c, FNX_ERR_INVALID_ARGUMENT, "unknown language %d", lang);
  int r = set_file(env, c, name, &c->tts);
  if (!r) c->tts_lang = lang;
  return r;
}

static void put_language(JNIEnv *env, Core *c, jobjectArray languageId) {
  jclass lc = (*env)->FindClass(env, "com/telbelia/voicein/android/FnxLanguageId");
  jmethodID m = (*env)->GetStaticMethodID(env, lc, "swigToEnum", "(I)Lcom/telbelia/voicein/android/FnxLanguageId;");
  put_obj(env, languageId, (*env)->CallStaticObjectMethod(env, lc, m, c->tts_lang));
}

JNIEXPORT jobject FN(FonixCoreJNI, getTtsFile)(CORE_ARGS, jobjectArray languageId) {
  GETCORE(NULL);
  if (c->tts) put_language(env, c, languageId);
  return mkfile(env, c->tts);
}

JNIEXPORT jint FN(FonixCoreJNI, getTtsFileEx)(CORE_ARGS, jobjectArray languageId, jobjectArray r) {
  GETCORE(FNX_ERR_INVALID_CORE);
  if (!c->tts) return fail(c, FNX_ERR_INVALID_API_CALL, "no TTS file is set");
  put_language(env, c, languageId);
  put_obj(env, r, mkfile(env, c->tts));
  return FNX_ERR_NONE;
}

/* Replaces the wave input with names that must all resolve. */
static int set_waves(Core *c, char **names, int n) {
  for (int i = 0; i < n; i++) {
    int r = find_file(c, names[i], NULL, NULL);
    if (r) {
      for (int j = 0; j < n; j++) free(names[j]);
      free(names);
      return r;
    }
  }
  for (int i = 0; i < c->nwaves; i++) free(c->waves[i]);
  free(c->waves);
  c->waves = names;
  c->nwaves = n;
  c->wave_next = 0;
  c->waves_set = 1;
  return FNX_ERR_NONE;
}

JNIEXPORT jint FN(FonixCoreJNI, setWaveIn)(CORE_ARGS, jstring name) {
  GETCORE(FNX_ERR_INVALID_CORE);
  if (!name) return fail(c, FNX_ERR_INVALID_ARGUMENT, "the wave file name is null");
  char **names = malloc(sizeof *names);
  names[0] = jstr(env, name);
  return set_waves(c, names, 1);
}

JNIEXPORT jint FN(FonixCoreJNI, setWaveInput)(CORE_ARGS, jobjectArray files) {
  GETCORE(FNX_ERR_INVALID_CORE);
  if (!files) return fail(c, FNX_ERR_INVALID_ARGUMENT, "the wave file list is null");
  int n = (*env)->GetArrayLength(env, files);
  jmethodID path = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/io/File"), "getPath", "()Ljava/lang/String;");
  char **names = calloc(n + 1, sizeof *names);
  for (int i = 0; i < n; i++) {
    jobject f = (*env)->GetObjectArrayElement(env, files, i);
    if (!f) {
      for (int j = 0; j < i; j++) free(names[j]);
      free(names);
      return fail(c, FNX_ERR_INVALID_ARGUMENT, "wave file %d is null", i);
    }
    names[i] = jstr(env, (*env)->CallObjectMethod(env, f, path));
  }
  return set_waves(c, names, n);
}

static jobjectArray waiting_waves(JNIEnv *env, Core *c, jintArray count) {
  int n = c->nwaves - c->wave_next;
  jobjectArray r = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/io/File"), NULL);
  for (int i = 0; i < n; i++) (*env)->SetObjectArrayElement(env, r, i, mkfile(env, c->waves[c->wave_next + i]));
  put_int(env, count, n);
  return r;
}

JNIEXPORT jobjectArray FN(FonixCoreJNI, getWaveInput)(CORE_ARGS, jintArray count) {
  GETCORE(NULL);
  return c->waves_set ? waiting_waves(env, c, count) : NULL;
}

JNIEXPORT jint FN(FonixCoreJNI, getWaveInputEx)(CORE_ARGS, jintArray count, jobjectArray r) {
  GETCORE(FNX_ERR_INVALID_CORE);
  if (!c->waves_set) return fail(c, FNX_ERR_INVALID_API_CALL, "no wave input is set");
  put_obj(env, r, waiting_waves(env, c, count));
  return FNX_ERR_NONE;
}

/* Settings */

#define INT_SETTER(cls, set, field, lo, hi) \
  JNIEXPORT jint FN(cls, set)(CORE_ARGS, jint v) { \
    GETCORE(FNX_ERR_INVALID_CORE); \
    if (v < (lo) || v > (hi)) return fail(c, FNX_ERR_INVALID_ARGUMENT, #set ": %d is out of range", v); \
    c->field = v; \
    return FNX_ERR_NONE; \
  }
#define BOOL_SETTER(cls, set, field) \
  JNIEXPORT jint FN(cls, set)(CORE_ARGS, jboolean v) { \
    GETCORE(FNX_ERR_INVALID_CORE); \
    c->field = v ? 1 : 0; \
    return FNX_ERR_NONE; \
  }
#define GETTER(cls, get, field) \
  JNIEXPORT jint FN(cls, get)(CORE_ARGS) { GETCORE(FNX_ERR_INVALID_CORE); return c->field; }

INT_SETTER(FonixCoreJNI, setRejectionStrength, rejection, 0, 100)
GETTER(FonixCoreJNI, getRejectionStrength, rejection)
BOOL_SETTER(FonixCoreJNI, setReplayInput, replay)
GETTER(FonixCoreJNI, getReplayInput, replay)
INT_SETTER(FonixCoreJNI, setDetectThresh, detect_thresh, 0, 0x7fffffff)
GETTER(FonixCoreJNI, getDetectThresh, detect_thresh)
INT_SETTER(FonixCoreJNI, setVowelDetection, vowel, 0, 0x7fffffff)
GETTER(FonixCoreJNI, getVowelDetection, vowel)
INT_SETTER(FonixCoreJNI, setSkipLeadFrames, skip_lead, 0, 0x7fffffff)
BOOL_SETTER(FonixCoreJNI, setDisableRejection, disable_rejection)
GETTER(FonixCoreFileJNI, getDisableRejection, disable_rejection)
BOOL_SETTER(FonixCoreJNI, setConcurrentRecog, concurrent)
GETTER(FonixCoreJNI, getConcurrentRecog, concurrent)
BOOL_SETTER(FonixCoreJNI, setDetectSpeech, detect_speech)
GETTER(FonixCoreJNI, getDetectSpeech, detect_speech)
BOOL_SETTER(FonixCoreFileJNI, setBeepOnRecognition, beep)
GETTER(FonixCoreFileJNI, getBeepOnRecognition, beep)
INT_SETTER(FonixCoreFileJNI, setFirstNodeId, first_id, 1, 0x7fffffff)

/* Memory files */

typedef struct { char *name; jbyte *data; jsize len; } Mapping;

#define MAPPING(p) ((Mapping *)(intptr_t)(p))

JNIEXPORT jlong FN(FonixPublicJNI, new_1FnxMemFileMapping)(JNIEnv *env, jclass cls) {
  return (jlong)(intptr_t)calloc(1, sizeof(Mapping));
}

JNIEXPORT void FN(FonixPublicJNI, delete_1FnxMemFileMapping)(JNIEnv *env, jclass cls, jlong p) {
  if (!p) return;
  free(MAPPING(p)->name);
  free(MAPPING(p)->data);
  free(MAPPING(p));
}

JNIEXPORT void FN(FonixPublicJNI, FnxMemFileMapping_1name_1set)(JNIEnv *env, jclass cls, jlong p, jobject self, jstring name) {
  if (!p) return;
  free(MAPPING(p)->name);
  MAPPING(p)->name = jstr(env, name);
}

JNIEXPORT jstring FN(FonixPublicJNI, FnxMemFileMapping_1name_1get)(JNIEnv *env, jclass cls, jlong p, jobject self) {
  return p ? mkstr(env, MAPPING(p)->name) : NULL;
}

JNIEXPORT void FN(FonixPublicJNI, FnxMemFileMapping_1data_1set)(JNIEnv *env, jclass cls, jlong p, jobject self, jbyteArray data) {
  if (!p) return;
  Mapping *m = MAPPING(p);
  free(m->data);
  m->data = NULL;
  m->len = 0;
  if (!data) return;
  m->len = (*env)->GetArrayLength(env, data);
  m->data = malloc(m->len + 1);
  (*env)->GetByteArrayRegion(env, data, 0, m->len, m->data);
}

JNIEXPORT jbyteArray FN(FonixPublicJNI, FnxMemFileMapping_1data_1get)(JNIEnv *env, jclass cls, jlong p, jobject self) {
  if (!p || !MAPPING(p)->data) return NULL;
  jbyteArray r = (*env)->NewByteArray(env, MAPPING(p)->len);
  (*env)->SetByteArrayRegion(env, r, 0, MAPPING(p)->len, MAPPING(p)->data);
  return r;
}

/* One direct buffer holding every mapping's name and bytes, laid out as map_walk reads it. */
JNIEXPORT jobject FN(FonixPublicJNI, combineMemFileMaps)(JNIEnv *env, jclass cls, jobjectArray mappings) {
  if (!mappings) return NULL;
  jsize n = (*env)->GetArrayLength(env, mappings);
  jfieldID ptr = (*env)->GetFieldID(env, (*env)->FindClass(env, "com/telbelia/voicein/android/FnxMemFileMapping"), "swigCPtr", "J");
  Mapping **ms = calloc(n + 1, sizeof *ms);
  int32_t count = 0;
  jlong size = 12;
  for (jsize i = 0; i < n; i++) {
    jobject o = (*env)->GetObjectArrayElement(env, mappings, i);
    Mapping *m = o ? MAPPING((*env)->GetLongField(env, o, ptr)) : NULL;
    if (!m || !m->name || !m->data) continue;
    ms[count++] = m;
    size += 8 + strlen(m->name) + m->len;
  }
  jclass bc = (*env)->FindClass(env, "java/nio/ByteBuffer");
  jobject buffer = (*env)->CallStaticObjectMethod(env, bc, (*env)->GetStaticMethodID(env, bc, "allocateDirect", "(I)Ljava/nio/ByteBuffer;"), (jint)size);
  char *b = buffer ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
  if (b) {
    memcpy(b, MAP_MARKER, 8);
    memcpy(b + 8, &count, 4);
    b += 12;
    for (int32_t i = 0; i < count; i++) {
      int32_t nl = (int32_t)strlen(ms[i]->name), dl = ms[i]->len;
      memcpy(b, &nl, 4);
      memcpy(b + 4, ms[i]->name, nl);
      memcpy(b + 4 + nl, &dl, 4);
      memcpy(b + 8 + nl, ms[i]->data, dl);
      b += 8 + nl + dl;
    }
  }
  free(ms);
  return buffer;
}

JNIEXPORT jboolean FN(FonixPublicJNI, memFileRegister)(JNIEnv *env, jclass cls, jobject buffer) {
  const char *base = buffer ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
  jlong size = base ? (*env)->GetDirectBufferCapacity(env, buffer) : 0;
  if (!base || map_walk(base, size, NULL, NULL, NULL) < 0) return JNI_FALSE;
  pthread_mutex_lock(&lock);
  int known = 0;
  for (int i = 0; i < nmaps; i++) known |= maps[i].base == base;
  if (!known) {
    maps = realloc(maps, (nmaps + 1) * sizeof *maps);
    maps[nmaps].buffer = (*env)->NewGlobalRef(env, buffer);
    maps[nmaps].base = base;
    maps[nmaps++].size = size;
  }
  pthread_mutex_unlock(&lock);
  return known ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT void FN(FonixPublicJNI, memFileUnregister)(JNIEnv *env, jclass cls, jobject buffer) {
  const char *base = buffer ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
  pthread_mutex_lock(&lock);
  for (int i = 0; i < nmaps; i++)
    if (maps[i].base == base) {
      (*env)->DeleteGlobalRef(env, maps[i].buffer);
      memmove(maps + i, maps + i + 1, (--nmaps - i) * sizeof *maps);
      break;
    }
  pthread_mutex_unlock(&lock);
}
