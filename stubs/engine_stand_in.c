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
#define FNX_ERR_INVALID_NODE (FNX_ERR_BASE + 1)
#define FNX_ERR_INVALID_ARGUMENT (FNX_ERR_BASE + 2)
#define FNX_ERR_FILE_NOT_FOUND (FNX_ERR_BASE + 4)
#define FNX_ERR_FILE_WRITE (FNX_ERR_BASE + 6)
#define FNX_ERR_FILE_FORMAT (FNX_ERR_BASE + 8)
#define FNX_ERR_SAMPLE_RATE_MISMATCH (FNX_ERR_BASE + 9)
#define FNX_ERR_INVALID_API_CALL (FNX_ERR_BASE + 10)
#define FNX_ERR_BUFFER_TOO_SMALL (FNX_ERR_BASE + 12)
#define FNX_ERR_NO_WAVE_DATA (FNX_ERR_BASE + 13)
#define FNX_ERR_INVALID_PRONUNCIATION (FNX_ERR_BASE + 15)
#define FNX_ERR_MAX_NNETS (FNX_ERR_BASE + 17)
#define FNX_ERR_NNET_IN_USE (FNX_ERR_BASE + 18)
#define FNX_ERR_NO_DICTIONARY (FNX_ERR_BASE + 24)
#define FNX_ERR_NO_GEN_NNET (FNX_ERR_BASE + 25)
#define FNX_ERR_INIT_SMALL_TTS (FNX_ERR_BASE + 26)
#define FNX_ERR_READ_NODE_FILE (FNX_ERR_BASE + 27)
#define FNX_ERR_NNET_NOT_SET (FNX_ERR_BASE + 30)
#define FNX_ERR_NODE_NOT_FOUND (FNX_ERR_BASE + 31)
#define FNX_ERR_ALPHA_NODE_NOT_RESET (FNX_ERR_BASE + 33)
#define FNX_ERR_NO_SHARED_PATH (FNX_ERR_BASE + 34)
#define FNX_ERR_NOWORDS (FNX_ERR_BASE + 35)
#define FNX_ERR_SERIAL_NUMBER (FNX_ERR_BASE + 38)
#define FNX_ERR_LAST (FNX_ERR_BASE + 38)
#define FNX_STATUS_BASE 1000
#define FNX_STATUS_LAST (FNX_STATUS_BASE + 1)
#define FNX_RESULTS_BASE 65536
#define FNX_REJECTED FNX_RESULTS_BASE
#define FNX_RESULTS_LAST (FNX_RESULTS_BASE + 4)

#define FN(cls, name) JNICALL Java_com_telbelia_voicein_android_##cls##_##name
#define CORE_ARGS JNIEnv *env, jclass cls, jlong h, jobject self
#define GETCORE(none) Core *c = core_get(h); if (!c) return none

#define FRAME 160 /* samples of a frame at 16 kHz */
#define RATE 16000
#define SEGMENT_GAP 10 /* silent frames that end a segment */
#define NNET_SLOTS 8
#define LANGUAGES 9
#define ASR_TYPES 3

enum { K_WORD, K_KEYWORD, K_GRAMMAR, K_PHONETIC, K_DIGIT, K_ALPHA, K_EMPTY, K_ALIGN };
enum { P_REJECTION, P_TRAILING, P_LEADING, P_MAXRECORD, P_BACKOFF, P_ACTIVE, P_SEARCH, P_NBEST, P_ALPHAVAR,
       P_PHONSCORE, NPARAMS };

/* A word with its pronunciation (phonemes separated by spaces, or NULL) and option object. */
typedef struct { char *word, *pron; jobject opt; } Word;
typedef struct { Word *w; int n; } List;

typedef struct Node {
  int id, kind, lang, rejection_set, alpha_done;
  int p[NPARAMS];
  char *name;
  List words;
  jshort *raw; /* audio set for the next run, or NULL */
  int nraw;
} Node;

/* An entry of the last run's n-best list; pron is the word's or the generated one. */
typedef struct { Word w; int node, score, start, end; } Entry;

typedef struct Core {
  char err[512];
  char *shared, *project, *gen_nnet, *digit_nnet, *alpha_nnet, *custom_dict, *asr_dict, *tts;
  char *nnets[NNET_SLOTS];
  int tts_lang;
  char **waves; /* the wave input files still waiting, from wave_next on */
  int nwaves, wave_next, waves_set;
  int rejection, replay, detect_thresh, vowel, skip_lead, disable_rejection, concurrent, detect_speech;
  int beep, first_id;
  Node **nodes; /* in ascending id order */
  int nnodes, next_id;
  /* The last run: its audio, speech frames, nodes, recognized node (0 when rejected) and results. */
  int ran, rejected, recognized, first, last, segments, score;
  jshort *audio;
  int naudio;
  int *run_ids, nrun;
  Entry *results;
  int nresults, cur;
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
    (*data)[mlen] = 0;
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
    (*data)[*len] = 0;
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

static void word_free(JNIEnv *env, Word *w) {
  free(w->word);
  free(w->pron);
  if (w->opt) (*env)->DeleteGlobalRef(env, w->opt);
}

static void list_free(JNIEnv *env, List *l) {
  for (int i = 0; i < l->n; i++) word_free(env, &l->w[i]);
  free(l->w);
  l->w = NULL;
  l->n = 0;
}

static void node_free(JNIEnv *env, Core *c, Node *n) {
  int i = 0;
  while (c->nodes[i] != n) i++;
  memmove(c->nodes + i, c->nodes + i + 1, (--c->nnodes - i) * sizeof *c->nodes);
  list_free(env, &n->words);
  free(n->name);
  free(n->raw);
  free(n);
}

static void results_free(JNIEnv *env, Core *c) {
  for (int i = 0; i < c->nresults; i++) word_free(env, &c->results[i].w);
  free(c->results);
  c->results = NULL;
  c->nresults = c->cur = 0;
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
  for (size_t i = 0; i < sizeof strs / sizeof *strs; i++) free(*strs[i]);
  for (int i = 0; i < NNET_SLOTS; i++) free(c->nnets[i]);
  for (int i = 0; i < c->nwaves; i++) free(c->waves[i]);
  free(c->waves);
  while (c->nnodes) node_free(env, c, c->nodes[0]);
  free(c->nodes);
  results_free(env, c);
  free(c->audio);
  free(c->run_ids);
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

#define FILE_SETTER(cls, set, setter, field) \
  JNIEXPORT jint FN(cls, set)(CORE_ARGS, jstring name) { \
    GETCORE(FNX_ERR_INVALID_CORE); \
    return setter(env, c, name, &c->field); \
  }

FILE_GETTERS(FonixCoreJNI, getSharedPath, shared, FNX_ERR_NO_SHARED_PATH)
FILE_GETTERS(FonixCoreJNI, getCustomDictionary, custom_dict, FNX_ERR_NO_DICTIONARY)
FILE_GETTERS(FonixCoreJNI, getAsrDictionaryFile, asr_dict, FNX_ERR_NO_DICTIONARY)
FILE_GETTERS(FonixCoreFileJNI, getProjectPath, project, FNX_ERR_INVALID_API_CALL)

FILE_SETTER(FonixCoreJNI, setSharedPath, set_dir, shared)
FILE_SETTER(FonixCoreFileJNI, setProjectPath, set_dir, project)
JNIEXPORT jint FN(FonixCoreJNI, setGeneralNNetFile)(CORE_ARGS, jstring name, jint type) {
  GETCORE(FNX_ERR_INVALID_CORE);
  if (type < 0 || type >= ASR_TYPES) return fail(c, FNX_ERR_INVALID_ARGUMENT, "unknown ASR type %d", type);
  return set_file(env, c, name, &c->gen_nnet);
}

FILE_SETTER(FonixCoreJNI, setDigitNNetFile, set_file, digit_nnet)
FILE_SETTER(FonixCoreJNI, setDigitNNetFileEx, set_file, digit_nnet)
FILE_SETTER(FonixCoreJNI, setAlphaNNetFile, set_file, alpha_nnet)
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

FILE_SETTER(FonixCoreJNI, setAsrDictionaryFile, set_file, asr_dict)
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

/* Nodes */

static Node *node_get(Core *c, int id) {
  for (int i = 0; i < c->nnodes; i++) if (c->nodes[i]->id == id) return c->nodes[i];
  return NULL;
}

#define GETNODE(id) \
  Node *n = node_get(c, id); \
  if (!n) return fail(c, FNX_ERR_INVALID_NODE, "no node has id %d", id)

/* Items of a string split on '|', each trimmed; an empty or null string gives none. */
static int split(JNIEnv *env, jstring js, char ***out) {
  int n = 0;
  char *all = jstr(env, js), *s = all;
  *out = NULL;
  for (char *p = s; s && *s; p++) {
    if (*p != '|' && *p) continue;
    char *b = s, *e = p;
    while (b < e && *b == ' ') b++;
    while (e > b && e[-1] == ' ') e--;
    *out = realloc(*out, (n + 1) * sizeof **out);
    (*out)[n++] = strndup(b, e - b);
    s = *p ? p + 1 : NULL;
  }
  free(all);
  return n;
}

static void strs_free(char **v, int n) {
  for (int i = 0; i < n; i++) free(v[i]);
  free(v);
}

/* The words of a String[]; n is -1 when the array or one of its items is null. */
static List list_of(JNIEnv *env, jobjectArray words) {
  List l = {NULL, words ? (*env)->GetArrayLength(env, words) : -1};
  if (l.n > 0) l.w = calloc(l.n, sizeof *l.w);
  for (int i = 0; i < l.n; i++)
    if (!(l.w[i].word = jstr(env, (*env)->GetObjectArrayElement(env, words, i)))) {
      list_free(env, &l);
      l.n = -1;
    }
  return l;
}

static List list_split(JNIEnv *env, jstring s) {
  char **v;
  List l = {NULL, split(env, s, &v)};
  l.w = calloc(l.n + 1, sizeof *l.w);
  for (int i = 0; i < l.n; i++) l.w[i].word = v[i];
  free(v);
  return l;
}

/* Pronunciations and options by index, from arrays or '|' strings; a missing one stays NULL. */
static void add_prons(JNIEnv *env, List *l, jobjectArray prons, jstring pronstr) {
  char **v = NULL;
  int n = prons ? (*env)->GetArrayLength(env, prons) : split(env, pronstr, &v);
  for (int i = 0; i < n && i < l->n; i++) {
    char *p = prons ? jstr(env, (*env)->GetObjectArrayElement(env, prons, i)) : v[i];
    if (p && !*p) { free(p); p = NULL; }
    l->w[i].pron = p;
    if (v) v[i] = NULL;
  }
  strs_free(v, v ? n : 0);
}

/* Returns the number of options given. */
static int add_opts(JNIEnv *env, List *l, jobjectArray opts, jstring optstr) {
  char **v = NULL;
  int n = opts ? (*env)->GetArrayLength(env, opts) : split(env, optstr, &v);
  for (int i = 0; i < n && i < l->n; i++) {
    jobject o = opts ? (*env)->GetObjectArrayElement(env, opts, i) : (*env)->NewStringUTF(env, v[i]);
    l->w[i].opt = o ? (*env)->NewGlobalRef(env, o) : NULL;
  }
  strs_free(v, v ? n : 0);
  return n;
}

/* The number of UTF-16 chars of the longest phoneme (space-separated) of a pronunciation. */
static int longest_phoneme(const char *pron) {
  int most = 0, cur = 0;
  for (const char *p = pron; *p; p++) {
    if (*p == ' ') cur = 0;
    else if ((*p & 0xC0) != 0x80 && ++cur > most) most = cur;
  }
  return most;
}

/* Checks a word list; on error it is freed. */
static int check_list(JNIEnv *env, Core *c, List *l, int need_words) {
  if (l->n < 0) return fail(c, FNX_ERR_INVALID_ARGUMENT, "the word list or one of its words is null");
  if (need_words && l->n == 0) {
    list_free(env, l);
    return fail(c, FNX_ERR_NOWORDS, "the word list is empty");
  }
  for (int i = 0; i < l->n; i++)
    if (l->w[i].pron && longest_phoneme(l->w[i].pron) > 2) {
      int r = fail(c, FNX_ERR_INVALID_PRONUNCIATION, "a phoneme of \"%s\" is longer than two chars", l->w[i].pron);
      list_free(env, l);
      return r;
    }
  return FNX_ERR_NONE;
}

/* Makes a node from a word list (checked first) and returns its id or an error. */
static int add_node(JNIEnv *env, Core *c, int kind, jstring name, List l, int need_words) {
  int r = check_list(env, c, &l, need_words);
  if (r) return r;
  Node *n = calloc(1, sizeof *n);
  n->id = c->next_id > c->first_id ? c->next_id : c->first_id;
  c->next_id = n->id + 1;
  n->kind = kind;
  n->name = jstr(env, name);
  n->words = l;
  n->p[P_NBEST] = 1;
  c->nodes = realloc(c->nodes, (c->nnodes + 1) * sizeof *c->nodes);
  c->nodes[c->nnodes++] = n;
  return n->id;
}

static List letters(const char *first, int count) {
  List l = {calloc(count, sizeof(Word)), count};
  for (int i = 0; i < count; i++) {
    l.w[i].word = strndup(first, 1);
    l.w[i].word[0] += i;
  }
  return l;
}

JNIEXPORT jint FN(FonixCoreJNI, createKeyWordNode)(CORE_ARGS, jstring name, jobjectArray words) {
  GETCORE(FNX_ERR_INVALID_CORE);
  return add_node(env, c, K_KEYWORD, name, list_of(env, words), 1);
}

JNIEXPORT jint FN(FonixCoreJNI, createKeyWordNodeFromString)(CORE_ARGS, jstring name, jstring words) {
  GETCORE(FNX_ERR_INVALID_CORE);
  return add_node(env, c, K_KEYWORD, name, list_split(env, words), 1);
}

JNIEXPORT jint FN(FonixCoreJNI, createWordNode)(CORE_ARGS, jstring name, jobjectArray words) {
  GETCORE(FNX_ERR_INVALID_CORE);
  return add_node(env, c, K_WORD, name, list_of(env, words), 1);
}

/* The options count must match the options given; else the list is freed. */
static int options_match(JNIEnv *env, Core *c, List *l, int given, int count) {
  if (given == count) return 1;
  list_free(env, l);
  fail(c, FNX_ERR_INVALID_ARGUMENT, "the options count %d does not match the %d options", count, given);
  return 0;
}

JNIEXPORT jint FN(FonixCoreJNI, createWordNodeEx)(CORE_ARGS, jobjectArray words, jobjectArray prons, jboolean connected, jobjectArray opts, jint count) {
  GETCORE(FNX_ERR_INVALID_CORE);
  List l = list_of(env, words);
  add_prons(env, &l, prons, NULL);
  return options_match(env, c, &l, add_opts(env, &l, opts, NULL), count) ? add_node(env, c, K_WORD, NULL, l, 1) : FNX_ERR_INVALID_ARGUMENT;
}

JNIEXPORT jint FN(FonixCoreJNI, createWordNodeExFromString)(CORE_ARGS, jstring name, jstring words, jstring prons, jboolean connected, jstring opts, jint count) {
  GETCORE(FNX_ERR_INVALID_CORE);
  List l = list_split(env, words);
  add_prons(env, &l, NULL, prons);
  return options_match(env, c, &l, add_opts(env, &l, NULL, opts), count) ? add_node(env, c, K_WORD, name, l, 1) : FNX_ERR_INVALID_ARGUMENT;
}

JNIEXPORT jint FN(FonixCoreJNI, createGrammarNode)(CORE_ARGS, jstring name, jstring grammar) {
  GETCORE(FNX_ERR_INVALID_CORE);
  return add_node(env, c, K_GRAMMAR, name, list_split(env, grammar), 1);
}

JNIEXPORT jint FN(FonixCoreJNI, createGrammarNodeEx)(CORE_ARGS, jstring name, jint type, jobjectArray words, jobjectArray prons, jboolean connectors, jint count) {
  GETCORE(FNX_ERR_INVALID_CORE);
  List l = list_of(env, words);
  add_prons(env, &l, prons, NULL);
  return add_node(env, c, K_GRAMMAR, name, l, 1);
}

static int add_alpha(JNIEnv *env, Core *c, jstring name, List l, int lang) {
  if (l.n == 0) {
    free(l.w);
    l = letters("a", 26);
  }
  int id = add_node(env, c, K_ALPHA, name, l, 1);
  if (id > 0) node_get(c, id)->lang = lang;
  return id;
}

JNIEXPORT jint FN(FonixCoreJNI, createAlphaNode)(CORE_ARGS, jobjectArray words, jobjectArray opts, jint lang) {
  GETCORE(FNX_ERR_INVALID_CORE);
  if (lang < 0 || lang >= LANGUAGES) return fail(c, FNX_ERR_INVALID_ARGUMENT, "unknown language %d", lang);
  List l = words ? list_of(env, words) : (List){NULL, 0};
  add_opts(env, &l, opts, NULL);
  return add_alpha(env, c, NULL, l, lang);
}

JNIEXPORT jint FN(FonixCoreJNI, createAlphaNodeFromString)(CORE_ARGS, jstring name, jstring words, jstring opts) {
  GETCORE(FNX_ERR_INVALID_CORE);
  List l = list_split(env, words);
  add_opts(env, &l, NULL, opts);
  return add_alpha(env, c, name, l, 0);
}

/* The wrapper passes the node name first and its flags second. */
JNIEXPORT jint FN(FonixCoreJNI, createDigitNode)(CORE_ARGS, jstring name, jstring flags) {
  GETCORE(FNX_ERR_INVALID_CORE);
  return add_node(env, c, K_DIGIT, name, letters("0", 10), 1);
}

JNIEXPORT jint FN(FonixCoreJNI, createPhoneticNode)(CORE_ARGS, jstring name, jstring pron) {
  GETCORE(FNX_ERR_INVALID_CORE);
  char *p = jstr(env, pron);
  List l = {NULL, p && *p ? 1 : 0};
  if (l.n) {
    l.w = calloc(1, sizeof *l.w);
    l.w[0].word = p;
    l.w[0].pron = strdup(p);
  } else free(p);
  return add_node(env, c, K_PHONETIC, name, l, 1);
}

JNIEXPORT jint FN(FonixCoreFileJNI, createEmptyNode)(CORE_ARGS, jstring name) {
  GETCORE(FNX_ERR_INVALID_CORE);
  return add_node(env, c, K_EMPTY, name, (List){NULL, 0}, 0);
}

JNIEXPORT jint FN(FonixCoreFileJNI, setNodeName)(CORE_ARGS, jint id, jstring name) {
  GETCORE(FNX_ERR_INVALID_CORE);
  GETNODE(id);
  free(n->name);
  n->name = jstr(env, name);
  return FNX_ERR_NONE;
}

JNIEXPORT jstring FN(FonixCoreFileJNI, getNodeName)(CORE_ARGS, jint id) {
  GETCORE(NULL);
  Node *n = node_get(c, id);
  if (!n) fail(c, FNX_ERR_INVALID_NODE, "no node has id %d", id);
  return n ? mkstr(env, n->name) : NULL;
}

JNIEXPORT jint FN(FonixCoreFileJNI, getNodeNameEx)(CORE_ARGS, jint id, jobjectArray r) {
  GETCORE(FNX_ERR_INVALID_CORE);
  GETNODE(id);
  put_obj(env, r, mkstr(env, n->name));
  return FNX_ERR_NONE;
}

JNIEXPORT jint FN(FonixCoreFileJNI, getNodeId)(CORE_ARGS, jstring name) {
  GETCORE(FNX_ERR_INVALID_CORE);
  char *s = jstr(env, name);
  int id = FNX_ERR_NODE_NOT_FOUND;
  for (int i = c->nnodes - 1; i >= 0; i--)
    if (s && c->nodes[i]->name && !strcmp(s, c->nodes[i]->name)) id = c->nodes[i]->id;
  if (id < 0) fail(c, id, "no node is named %s", s ? s : "null");
  free(s);
  return id;
}

static jobjectArray mkstrs(JNIEnv *env, int n, char **v, int stride) {
  jobjectArray r = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
  for (int i = 0; i < n; i++) {
    jstring s = mkstr(env, *(char **)((char *)v + (size_t)i * stride));
    (*env)->SetObjectArrayElement(env, r, i, s);
    if (s) (*env)->DeleteLocalRef(env, s);
  }
  return r;
}

JNIEXPORT jint FN(FonixCoreFileJNI, getNodeWords)(CORE_ARGS, jint id, jobjectArray r) {
  GETCORE(FNX_ERR_INVALID_CORE);
  GETNODE(id);
  put_obj(env, r, mkstrs(env, n->words.n, &n->words.w->word, sizeof(Word)));
  return FNX_ERR_NONE;
}

JNIEXPORT jint FN(FonixCoreFileJNI, getFirstNodeId)(CORE_ARGS) {
  GETCORE(FNX_ERR_INVALID_CORE);
  return c->nnodes ? c->nodes[0]->id : fail(c, FNX_ERR_NODE_NOT_FOUND, "there is no node");
}

JNIEXPORT jint FN(FonixCoreFileJNI, getNextNodeId)(CORE_ARGS, jint last, jint internal) {
  GETCORE(FNX_ERR_INVALID_CORE);
  for (int i = 0; i < c->nnodes; i++) if (c->nodes[i]->id > last) return c->nodes[i]->id;
  return fail(c, FNX_ERR_NODE_NOT_FOUND, "there is no node after %d", last);
}

/* Replaces a node's words with a list, checked first. */
static int replace_words(JNIEnv *env, Core *c, Node *n, List l) {
  int r = check_list(env, c, &l, 1);
  if (r) return r;
  list_free(env, &n->words);
  n->words = l;
  return FNX_ERR_NONE;
}

JNIEXPORT jint FN(FonixCoreJNI, changeNodeWords)(CORE_ARGS, jint id, jobjectArray words) {
  GETCORE(FNX_ERR_INVALID_CORE);
  GETNODE(id);
  return replace_words(env, c, n, list_of(env, words));
}

JNIEXPORT jint FN(FonixCoreJNI, changeNodeWordsEx)(CORE_ARGS, jint id, jobjectArray words, jobjectArray prons) {
  GETCORE(FNX_ERR_INVALID_CORE);
  GETNODE(id);
  List l = list_of(env, words);
  add_prons(env, &l, prons, NULL);
  return replace_words(env, c, n, l);
}

JNIEXPORT jint FN(FonixCoreJNI, changeNodeWordsExFromString)(CORE_ARGS, jint id, jstring words, jstring prons) {
  GETCORE(FNX_ERR_INVALID_CORE);
  GETNODE(id);
  List l = list_split(env, words);
  add_prons(env, &l, NULL, prons);
  return replace_words(env, c, n, l);
}

JNIEXPORT jint FN(FonixCoreJNI, changeNodeGrammar)(CORE_ARGS, jint id, jstring grammar) {
  GETCORE(FNX_ERR_INVALID_CORE);
  GETNODE(id);
  return replace_words(env, c, n, list_split(env, grammar));
}

/* The grammar's alternatives become the words; words[] and prons[] give their pronunciations. */
JNIEXPORT jint FN(FonixCoreJNI, changeNodeGrammarEx)(CORE_ARGS, jint id, jstring grammar, jobjectArray words, jobjectArray prons) {
  GETCORE(FNX_ERR_INVALID_CORE);
  GETNODE(id);
  List l = list_split(env, grammar), lex = list_of(env, words);
  add_prons(env, &lex, prons, NULL);
  for (int i = 0; i < l.n; i++)
    for (int j = 0; j < lex.n && !l.w[i].pron; j++)
      if (lex.w[j].pron && !strcmp(l.w[i].word, lex.w[j].word)) l.w[i].pron = strdup(lex.w[j].pron);
  list_free(env, &lex);
  return replace_words(env, c, n, l);
}

enum { CHANGE_APPEND, CHANGE_REPLACE, CHANGE_DELETE };

JNIEXPORT jint FN(FonixCoreJNI, changeNodeData)(CORE_ARGS, jint id, jstring name, jobjectArray words, jint type, jobjectArray prons, jboolean connectors, jobjectArray opts) {
  GETCORE(FNX_ERR_INVALID_CORE);
  GETNODE(id);
  if (type < CHANGE_APPEND || type > CHANGE_DELETE) return fail(c, FNX_ERR_INVALID_ARGUMENT, "unknown change type %d", type);
  int r = FNX_ERR_NONE;
  if (words) {
    List l = list_of(env, words);
    add_prons(env, &l, prons, NULL);
    add_opts(env, &l, opts, NULL);
    if ((r = check_list(env, c, &l, type == CHANGE_REPLACE))) return r;
    if (type == CHANGE_REPLACE) {
      list_free(env, &n->words);
      n->words = l;
    } else if (type == CHANGE_APPEND) {
      n->words.w = realloc(n->words.w, (n->words.n + l.n) * sizeof(Word) + 1);
      memcpy(n->words.w + n->words.n, l.w, l.n * sizeof(Word));
      n->words.n += l.n;
      free(l.w);
    } else {
      int kept = 0;
      for (int i = 0; i < n->words.n; i++) {
        int gone = 0;
        for (int j = 0; j < l.n; j++) gone |= !strcmp(n->words.w[i].word, l.w[j].word);
        if (gone) word_free(env, &n->words.w[i]);
        else n->words.w[kept++] = n->words.w[i];
      }
      n->words.n = kept;
      list_free(env, &l);
    }
  }
  if (name) {
    free(n->name);
    n->name = jstr(env, name);
  }
  return r;
}

JNIEXPORT jint FN(FonixCoreJNI, destroyNode)(CORE_ARGS, jint id) {
  GETCORE(FNX_ERR_INVALID_CORE);
  GETNODE(id);
  node_free(env, c, n);
  return FNX_ERR_NONE;
}

JNIEXPORT jint FN(FonixCoreJNI, destroyNodes)(CORE_ARGS) {
  GETCORE(FNX_ERR_INVALID_CORE);
  while (c->nnodes) node_free(env, c, c->nodes[0]);
  return FNX_ERR_NONE;
}

/* Node files, in a text format of the stand-in's own: a header line, then each string as its byte
 * length (-1 for none), a space, its bytes and a newline. */

static void put_str(FILE *f, const char *s) {
  fprintf(f, "%d ", s ? (int)strlen(s) : -1);
  if (s) fputs(s, f);
  fputc('\n', f);
}

JNIEXPORT jint FN(FonixCoreJNI, writeNodeFile)(CORE_ARGS, jint id, jstring file) {
  GETCORE(FNX_ERR_INVALID_CORE);
  GETNODE(id);
  char *name = jstr(env, file);
  FILE *f = name ? fopen(name, "wb") : NULL;
  if (!f) {
    int r = fail(c, FNX_ERR_FILE_WRITE, "can't write %s", name ? name : "null");
    free(name);
    return r;
  }
  fprintf(f, "FNXNODE %d %d %d %d", n->kind, n->lang, n->rejection_set, n->words.n);
  for (int i = 0; i < NPARAMS; i++) fprintf(f, " %d", n->p[i]);
  fputc('\n', f);
  put_str(f, n->name);
  for (int i = 0; i < n->words.n; i++) {
    put_str(f, n->words.w[i].word);
    put_str(f, n->words.w[i].pron);
  }
  int r = ferror(f) | fclose(f) ? fail(c, FNX_ERR_FILE_WRITE, "can't write %s", name) : FNX_ERR_NONE;
  free(name);
  return r;
}

static int get_int(const char **p, int *v) {
  char *e;
  long x = strtol(*p, &e, 10);
  if (e == *p) return 0;
  *v = (int)x;
  *p = e;
  return 1;
}

static int get_str(const char **p, const char *end, char **s) {
  int len;
  *s = NULL;
  if (!get_int(p, &len) || len < -1 || end - *p < (len < 0 ? 0 : len) + 2 || **p != ' ') return 0;
  if (len >= 0) *s = strndup(*p + 1, len);
  *p += (len < 0 ? 0 : len) + 2;
  return (*p)[-1] == '\n';
}

static int read_node(JNIEnv *env, Core *c, jstring file, int offset) {
  char *name = jstr(env, file), *data = NULL, *nodename = NULL;
  long len;
  int r = name ? find_file(c, name, &data, &len) : fail(c, FNX_ERR_INVALID_ARGUMENT, "the file name is null");
  Node n = {0};
  if (!r) {
    const char *p = data + offset, *end = data + len;
    int ok = offset >= 0 && offset < len && !strncmp(p, "FNXNODE ", 8);
    p += 8;
    ok = ok && get_int(&p, &n.kind) && get_int(&p, &n.lang) && get_int(&p, &n.rejection_set) && get_int(&p, &n.words.n);
    for (int i = 0; ok && i < NPARAMS; i++) ok = get_int(&p, &n.p[i]);
    ok = ok && *p++ == '\n' && n.words.n >= 0 && get_str(&p, end, &nodename);
    if (!ok) n.words.n = 0;
    n.words.w = calloc(n.words.n + 1, sizeof(Word));
    for (int i = 0; ok && i < n.words.n; i++)
      ok = get_str(&p, end, &n.words.w[i].word) && n.words.w[i].word && get_str(&p, end, &n.words.w[i].pron);
    if (!ok) {
      list_free(env, &n.words);
      r = fail(c, FNX_ERR_READ_NODE_FILE, "%s holds no node at offset %d", name, offset);
    }
  }
  if (!r) {
    jstring js = mkstr(env, nodename);
    r = add_node(env, c, n.kind, js, n.words, n.kind != K_EMPTY);
    if (r > 0) {
      Node *made = node_get(c, r);
      made->lang = n.lang;
      made->rejection_set = n.rejection_set;
      memcpy(made->p, n.p, sizeof n.p);
    }
  }
  free(nodename);
  free(data);
  free(name);
  return r;
}

JNIEXPORT jint FN(FonixCoreJNI, readNodeFile)(CORE_ARGS, jstring file) {
  GETCORE(FNX_ERR_INVALID_CORE);
  return read_node(env, c, file, 0);
}

JNIEXPORT jint FN(FonixCoreJNI, readNodeFileOffset)(CORE_ARGS, jstring file, jint offset) {
  GETCORE(FNX_ERR_INVALID_CORE);
  return read_node(env, c, file, offset);
}

/* Node parameters */

#define NODE_PARAM(set, get, type, index, lo, hi) \
  JNIEXPORT jint FN(FonixCoreJNI, set)(CORE_ARGS, jint id, type v) { \
    GETCORE(FNX_ERR_INVALID_CORE); \
    GETNODE(id); \
    if ((int)v < (lo) || (int)v > (hi)) return fail(c, FNX_ERR_INVALID_ARGUMENT, #set ": %d is out of range", (int)v); \
    n->p[index] = v; \
    if (index == P_REJECTION) n->rejection_set = 1; \
    return FNX_ERR_NONE; \
  } \
  JNIEXPORT jint FN(FonixCoreJNI, get)(CORE_ARGS, jint id) { \
    GETCORE(FNX_ERR_INVALID_CORE); \
    GETNODE(id); \
    return n->p[index]; \
  }

NODE_PARAM(setNodeRejectionStrength, getNodeRejectionStrength, jint, P_REJECTION, 0, 100)
NODE_PARAM(setNodeTrailingSilence, getNodeTrailingSilence, jint, P_TRAILING, 0, 0x7fffffff)
NODE_PARAM(setNodeLeadingSilence, getNodeLeadingSilence, jint, P_LEADING, 0, 0x7fffffff)
NODE_PARAM(setNodeMaxRecord, getNodeMaxRecord, jint, P_MAXRECORD, 0, 0x7fffffff)
NODE_PARAM(setNodeRecordBackoff, getNodeRecordBackoff, jint, P_BACKOFF, 0, 0x7fffffff)
NODE_PARAM(setNodeActivePercent, getNodeActivePercent, jint, P_ACTIVE, 0, 100)
NODE_PARAM(setNodeMaxSearchPaths, getNodeMaxSearchPaths, jint, P_SEARCH, 0, 0x7fffffff)
NODE_PARAM(setNodeNBest, getNodeNBest, jint, P_NBEST, 0, 0x7fffffff)
NODE_PARAM(setNodeAlphaNVariations, getNodeAlphaNVariations, jint, P_ALPHAVAR, 0, 0x7fffffff)
NODE_PARAM(setNodePhoneticScoring, getNodePhoneticScoring, jboolean, P_PHONSCORE, 0, 1)

/* Recognition */

typedef struct { int start, end, speech; } Segment;
typedef struct { int frames, speech, first, last, segments; } Speech;

/*
 * A frame is speech when its largest absolute sample reaches the detect threshold; the first
 * skip-lead-frames frames never are. Speech frames with fewer than SEGMENT_GAP silent frames between
 * them form one segment; segs, when not NULL, gets each one.
 */
static Speech analyse(Core *c, const jshort *a, int n, Segment *segs) {
  Speech sp = {(n + FRAME - 1) / FRAME, 0, -1, -1, 0};
  for (int f = 0; f < sp.frames; f++) {
    int peak = 0;
    for (int i = f * FRAME; i < n && i < (f + 1) * FRAME; i++) peak = abs(a[i]) > peak ? abs(a[i]) : peak;
    if (f < c->skip_lead || peak < c->detect_thresh) continue;
    if (sp.last < 0 || f - sp.last - 1 >= SEGMENT_GAP) {
      if (segs) segs[sp.segments] = (Segment){f, f, 0};
      sp.segments++;
    }
    if (sp.first < 0) sp.first = f;
    sp.last = f;
    sp.speech++;
    if (segs) {
      segs[sp.segments - 1].end = f;
      segs[sp.segments - 1].speech++;
    }
  }
  return sp;
}

/* A word's letters, lower-cased unless keep_case, separated by spaces; NULL when it has none. */
static char *gen_pron(const char *word, int keep_case) {
  char *r = malloc(2 * strlen(word) + 1), *p = r;
  for (; *word; word++) {
    char ch = *word;
    if (!((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z'))) continue;
    if (p > r) *p++ = ' ';
    *p++ = keep_case || ch > 'Z' ? ch : ch - 'A' + 'a';
  }
  *p = 0;
  if (p == r) {
    free(r);
    return NULL;
  }
  return r;
}

static unsigned le(const unsigned char *p, int bytes) {
  unsigned v = 0;
  while (bytes--) v = v << 8 | p[bytes];
  return v;
}

/* Reads a 16-bit mono PCM WAV file at 16 kHz. */
static int read_wave(Core *c, const char *name, jshort **out, int *n) {
  char *data;
  long len;
  int r = find_file(c, name, &data, &len);
  if (r) return r;
  const unsigned char *b = (const unsigned char *)data, *fmt = NULL;
  r = len < 12 || memcmp(b, "RIFF", 4) || memcmp(b + 8, "WAVE", 4) ? FNX_ERR_FILE_FORMAT : FNX_ERR_NONE;
  for (long at = 12; !r && at + 8 <= len; at += 8 + le(b + at + 4, 4) + (le(b + at + 4, 4) & 1)) {
    long size = le(b + at + 4, 4);
    if (size > len - at - 8) size = len - at - 8;
    if (!memcmp(b + at, "fmt ", 4) && size >= 16) fmt = b + at + 8;
    if (memcmp(b + at, "data", 4)) continue;
    if (!fmt) break;
    unsigned rate = le(fmt + 4, 4);
    if (rate != RATE) {
      free(data);
      return fail(c, FNX_ERR_SAMPLE_RATE_MISMATCH, "%s is at %u Hz, not %d", name, rate, RATE);
    }
    if (le(fmt, 2) != 1 || le(fmt + 2, 2) != 1 || le(fmt + 14, 2) != 16) break;
    *n = (int)(size / 2);
    *out = malloc(*n * sizeof **out + 1);
    for (int i = 0; i < *n; i++) (*out)[i] = (jshort)le(b + at + 8 + 2 * i, 2);
    free(data);
    return FNX_ERR_NONE;
  }
  free(data);
  return fail(c, FNX_ERR_FILE_FORMAT, "%s is not a 16-bit mono PCM WAV file", name);
}

enum { COMPRESS_NONE, COMPRESS_8BIT };

static void put_le(unsigned char *p, unsigned v, int bytes) {
  for (int i = 0; i < bytes; i++) p[i] = (unsigned char)(v >> 8 * i);
}

/* Writes mono 16 kHz WAV: 16-bit PCM, or 8-bit unsigned PCM. */
static int write_wave(JNIEnv *env, Core *c, jstring file, const jshort *a, int n, int format) {
  if (format != COMPRESS_NONE && format != COMPRESS_8BIT) return fail(c, FNX_ERR_INVALID_ARGUMENT, "unknown format %d", format);
  int bytes = format == COMPRESS_8BIT ? 1 : 2;
  unsigned char *b = malloc(44 + (size_t)n * bytes);
  memcpy(b, "RIFF----WAVEfmt ", 16);
  put_le(b + 4, 36 + n * bytes, 4);
  put_le(b + 16, 16, 4);
  put_le(b + 20, 1, 2);
  put_le(b + 22, 1, 2);
  put_le(b + 24, RATE, 4);
  put_le(b + 28, RATE * bytes, 4);
  put_le(b + 32, bytes, 2);
  put_le(b + 34, 8 * bytes, 2);
  memcpy(b + 36, "data", 4);
  put_le(b + 40, n * bytes, 4);
  for (int i = 0; i < n; i++)
    if (bytes == 1) b[44 + i] = (unsigned char)((a[i] >> 8) + 128);
    else put_le(b + 44 + 2 * i, (unsigned short)a[i], 2);
  char *name = jstr(env, file);
  FILE *f = name ? fopen(name, "wb") : NULL;
  int ok = f && fwrite(b, 1, 44 + (size_t)n * bytes, f) == 44 + (size_t)n * bytes;
  if (f) ok &= fclose(f) == 0;
  int r = ok ? FNX_ERR_NONE : fail(c, FNX_ERR_FILE_WRITE, "can't write %s", name ? name : "null");
  free(name);
  free(b);
  return r;
}

/* The node and word of candidate k of a run; returns the node's place in ids. */
static int candidate(Core *c, const jint *ids, int k, Node **node, int *word) {
  for (int i = 0;; i++) {
    *node = node_get(c, ids[i]);
    if (k < (*node)->words.n) {
      *word = k;
      return i;
    }
    k -= (*node)->words.n;
  }
}

/*
 * Runs recognition on nodes: the given audio when there is some, else raw audio set on one of the
 * nodes, else the next wave input file. The recognized word is candidate (segments - 1) modulo the
 * number of candidates, the words of the nodes in order.
 */
static int run(JNIEnv *env, Core *c, const jint *ids, int nids, const jshort *given, int ngiven, jintArray result, jintArray index) {
  int ncand = 0;
  Node *src = NULL;
  if (nids <= 0) return fail(c, FNX_ERR_INVALID_ARGUMENT, "no node to run");
  for (int i = 0; i < nids; i++) {
    GETNODE(ids[i]);
    if (n->kind == K_ALPHA && n->alpha_done) return fail(c, FNX_ERR_ALPHA_NODE_NOT_RESET, "alpha node %d is not reset", n->id);
    if (n->raw && !src) src = n;
    ncand += n->words.n;
  }
  if (!ncand) return fail(c, FNX_ERR_NOWORDS, "the nodes have no words");
  jshort *audio = NULL;
  int naudio = 0, r;
  if (given) {
    audio = malloc(ngiven * sizeof *audio + 1);
    memcpy(audio, given, ngiven * sizeof *audio);
    naudio = ngiven;
  } else if (src) {
    audio = src->raw;
    naudio = src->nraw;
    src->raw = NULL;
  } else if (c->wave_next < c->nwaves) {
    if ((r = read_wave(c, c->waves[c->wave_next++], &audio, &naudio))) return r;
  } else return fail(c, FNX_ERR_NO_WAVE_DATA, "there is no audio to run on");

  Speech sp = analyse(c, audio, naudio, NULL);
  int base = 100 * sp.speech / (sp.frames ? sp.frames : 1);
  free(c->audio);
  c->audio = audio;
  c->naudio = naudio;
  c->run_ids = realloc(c->run_ids, nids * sizeof *ids);
  memcpy(c->run_ids, ids, nids * sizeof *ids);
  c->nrun = nids;
  c->first = sp.first < 0 ? 0 : sp.first;
  c->last = sp.last < 0 ? 0 : sp.last;
  c->segments = sp.segments;
  c->score = base;
  c->ran = 1;
  results_free(env, c);

  int pick = sp.segments ? (sp.segments - 1) % ncand : 0, w;
  Node *rec;
  int place = candidate(c, ids, pick, &rec, &w);
  int strength = rec->rejection_set ? rec->p[P_REJECTION] : c->rejection;
  c->rejected = !c->disable_rejection && (!sp.speech || base < strength);
  c->recognized = c->rejected ? 0 : rec->id;
  put_int(env, result, c->rejected ? FNX_REJECTED : rec->id);
  if (c->rejected) return FNX_ERR_NONE;
  put_int(env, index, place);
  if (rec->kind == K_ALPHA) rec->alpha_done = 1;

  int count = rec->p[P_NBEST] < 1 ? 1 : rec->p[P_NBEST];
  if (count > ncand) count = ncand;
  c->results = calloc(count, sizeof *c->results);
  c->nresults = count;
  for (int i = 0; i < count; i++) {
    Node *n;
    Entry *e = &c->results[i];
    candidate(c, ids, (pick + i) % ncand, &n, &w);
    e->w.word = strdup(n->words.w[w].word);
    e->w.pron = n->words.w[w].pron ? strdup(n->words.w[w].pron) : gen_pron(e->w.word, 0);
    e->w.opt = n->words.w[w].opt ? (*env)->NewGlobalRef(env, n->words.w[w].opt) : NULL;
    e->node = n->id;
    e->score = base - 10 * i > 0 ? base - 10 * i : 0;
    e->start = c->first;
    e->end = c->last;
  }
  return FNX_ERR_NONE;
}

JNIEXPORT jint FN(FonixCoreJNI, ready)(CORE_ARGS) {
  GETCORE(FNX_ERR_INVALID_CORE);
  if (!c->gen_nnet) return fail(c, FNX_ERR_NO_GEN_NNET, "no general NNet file is set");
  return c->nnodes ? FNX_ERR_NONE : fail(c, FNX_ERR_NOWORDS, "there is no node");
}

JNIEXPORT jint FN(FonixCoreJNI, setNodeRawAudioInput)(CORE_ARGS, jint id, jshortArray audio, jint len) {
  GETCORE(FNX_ERR_INVALID_CORE);
  GETNODE(id);
  if (!audio || len < 0 || len > (*env)->GetArrayLength(env, audio)) return fail(c, FNX_ERR_INVALID_ARGUMENT, "bad audio");
  free(n->raw);
  n->raw = malloc(len * sizeof *n->raw + 1);
  n->nraw = len;
  (*env)->GetShortArrayRegion(env, audio, 0, len, n->raw);
  return FNX_ERR_NONE;
}

JNIEXPORT jint FN(FonixCoreJNI, resetAlpha)(CORE_ARGS, jint id) {
  GETCORE(FNX_ERR_INVALID_CORE);
  GETNODE(id);
  if (n->kind != K_ALPHA) return fail(c, FNX_ERR_INVALID_NODE, "node %d is not an alpha node", id);
  n->alpha_done = 0;
  return FNX_ERR_NONE;
}

static int run_array(JNIEnv *env, Core *c, jintArray ids, const jshort *given, int ngiven, jintArray result, jintArray index) {
  if (!ids) return fail(c, FNX_ERR_INVALID_ARGUMENT, "the node list is null");
  jint *v = (*env)->GetIntArrayElements(env, ids, NULL);
  int r = run(env, c, v, (*env)->GetArrayLength(env, ids), given, ngiven, result, index);
  (*env)->ReleaseIntArrayElements(env, ids, v, JNI_ABORT);
  return r;
}

JNIEXPORT jint FN(FonixCoreJNI, runNode)(CORE_ARGS, jint id, jintArray result) {
  GETCORE(FNX_ERR_INVALID_CORE);
  return run(env, c, &id, 1, NULL, 0, result, NULL);
}

JNIEXPORT jint FN(FonixCoreJNI, runNodes)(CORE_ARGS, jintArray ids, jintArray result) {
  GETCORE(FNX_ERR_INVALID_CORE);
  return run_array(env, c, ids, NULL, 0, result, NULL);
}

JNIEXPORT jint FN(FonixCoreJNI, runNodesEx)(CORE_ARGS, jintArray ids, jintArray result, jintArray count) {
  GETCORE(FNX_ERR_INVALID_CORE);
  return run_array(env, c, ids, NULL, 0, result, count);
}

/* The wrapper passes an offset and a length into the samples. */
JNIEXPORT jint FN(FonixCoreJNI, runNodesData)(CORE_ARGS, jintArray ids, jshortArray samples, jint offset, jint len, jintArray result, jintArray index) {
  GETCORE(FNX_ERR_INVALID_CORE);
  if (!samples) return fail(c, FNX_ERR_NO_WAVE_DATA, "there is no audio to run on");
  if (offset < 0 || len < 0 || len > (*env)->GetArrayLength(env, samples) - offset)
    return fail(c, FNX_ERR_INVALID_ARGUMENT, "offset %d and length %d are out of range", offset, len);
  jshort *a = (*env)->GetShortArrayElements(env, samples, NULL);
  int r = run_array(env, c, ids, a + offset, len, result, index);
  (*env)->ReleaseShortArrayElements(env, samples, a, JNI_ABORT);
  return r;
}

JNIEXPORT jint FN(FonixCoreJNI, stopRecording)(CORE_ARGS) {
  GETCORE(FNX_ERR_INVALID_CORE);
  for (int i = 0; i < c->nnodes; i++) {
    free(c->nodes[i]->raw);
    c->nodes[i]->raw = NULL;
  }
  c->wave_next = c->nwaves;
  return FNX_ERR_NONE;
}

/* Results */

/* The entry of getFirst... (first) or of the next call; NULL, with an error, past the end. */
static Entry *step(Core *c, int first) {
  int at = first ? 0 : c->cur + 1;
  if (at >= c->nresults) {
    fail(c, FNX_ERR_INVALID_API_CALL, "there is no further result");
    return NULL;
  }
  c->cur = at;
  return &c->results[at];
}

static void put_entry(JNIEnv *env, Core *c, Entry *e, jobjectArray text, jobjectArray opts, jintArray node, jintArray score, jintArray regions, jintArray start, jintArray end) {
  put_obj(env, text, mkstr(env, e->w.word));
  put_obj(env, opts, e->w.opt);
  put_int(env, node, e->node);
  put_int(env, score, e->score);
  put_int(env, regions, c->segments);
  put_int(env, start, e->start);
  put_int(env, end, e->end);
}

JNIEXPORT jint FN(FonixCoreJNI, getFirstResult)(CORE_ARGS, jobjectArray text, jobjectArray opts, jintArray score, jintArray regions, jintArray start, jintArray end) {
  GETCORE(FNX_ERR_INVALID_CORE);
  Entry *e = step(c, 1);
  if (!e) return FNX_ERR_INVALID_API_CALL;
  put_entry(env, c, e, text, opts, NULL, score, regions, start, end);
  return FNX_ERR_NONE;
}

JNIEXPORT jint FN(FonixCoreJNI, getNextResult)(CORE_ARGS, jobjectArray text, jobjectArray opts, jintArray score, jintArray start, jintArray end) {
  GETCORE(FNX_ERR_INVALID_CORE);
  Entry *e = step(c, 0);
  if (!e) return FNX_ERR_INVALID_API_CALL;
  put_entry(env, c, e, text, opts, NULL, score, NULL, start, end);
  return FNX_ERR_NONE;
}

/* The wrapper passes score, start frame, end frame and the entry count. */
static jstring asr_result(JNIEnv *env, Core *c, int first, jintArray score, jintArray start, jintArray end, jintArray count) {
  Entry *e = step(c, first);
  if (!e) return NULL;
  put_entry(env, c, e, NULL, NULL, NULL, score, NULL, start, end);
  put_int(env, count, c->nresults);
  return mkstr(env, e->w.word);
}

JNIEXPORT jstring FN(FonixCoreJNI, getFirstAsrResult)(CORE_ARGS, jintArray score, jintArray start, jintArray end, jintArray count) {
  GETCORE(NULL);
  return asr_result(env, c, 1, score, start, end, count);
}

JNIEXPORT jstring FN(FonixCoreJNI, getNextAsrResult)(CORE_ARGS, jintArray score, jintArray start, jintArray end, jintArray count) {
  GETCORE(NULL);
  return asr_result(env, c, 0, score, start, end, count);
}

JNIEXPORT jint FN(FonixCoreJNI, incrementNBestResult)(CORE_ARGS) {
  GETCORE(FNX_ERR_INVALID_CORE);
  return step(c, 0) ? FNX_ERR_NONE : FNX_ERR_INVALID_API_CALL;
}

JNIEXPORT jint FN(FonixCoreJNI, incrementNBestResultEx)(CORE_ARGS, jintArray node) {
  GETCORE(FNX_ERR_INVALID_CORE);
  Entry *e = step(c, 0);
  if (!e) return FNX_ERR_INVALID_API_CALL;
  put_int(env, node, e->node);
  return FNX_ERR_NONE;
}

static jintArray mkints(JNIEnv *env, int n, const int *v, int stride) {
  jintArray r = (*env)->NewIntArray(env, n);
  for (int i = 0; i < n; i++) (*env)->SetIntArrayRegion(env, r, i, 1, (const jint *)((const char *)v + (size_t)i * stride));
  return r;
}

/*
 * The All calls give every entry at once: a String[] or int[] one entry a slot, as many as fit, and
 * an array one level deeper a row of every entry in slot 0.
 */
static void put_each(JNIEnv *env, Core *c, jobjectArray words, jintArray scores) {
  int n = words ? (*env)->GetArrayLength(env, words) : 0;
  for (int i = 0; i < n && i < c->nresults; i++) (*env)->SetObjectArrayElement(env, words, i, mkstr(env, c->results[i].w.word));
  n = scores ? (*env)->GetArrayLength(env, scores) : 0;
  for (int i = 0; i < n && i < c->nresults; i++) (*env)->SetIntArrayRegion(env, scores, i, 1, &c->results[i].score);
}

static int all_results(JNIEnv *env, Core *c, jobjectArray text, jintArray count, jobjectArray prons, jobjectArray weights, jintArray scores) {
  if (!c->nresults) return fail(c, FNX_ERR_INVALID_API_CALL, "there is no result");
  put_each(env, c, text, scores);
  put_int(env, count, c->nresults);
  put_obj(env, prons, mkstrs(env, c->nresults, &c->results->w.pron, sizeof(Entry)));
  put_obj(env, weights, mkints(env, c->nresults, &c->results->score, sizeof(Entry)));
  return FNX_ERR_NONE;
}

JNIEXPORT jint FN(FonixCoreJNI, getAllResults)(CORE_ARGS, jobjectArray text, jintArray count, jobjectArray prons, jobjectArray weights, jintArray scores) {
  GETCORE(FNX_ERR_INVALID_CORE);
  return all_results(env, c, text, count, prons, weights, scores);
}

/* Captured audio */

enum { CAPTURED_RECOGNIZED, CAPTURED_UNRECOGNIZED, CAPTURED_INPUT };

/* The last run's recognized speech, its whole audio when it was rejected on the node, or its input. */
static int captured(Core *c, int which, int node, const jshort **a, int *n) {
  int on_node = 0;
  for (int i = 0; i < c->nrun; i++) on_node |= c->run_ids[i] == node;
  if (!c->ran || (which == CAPTURED_RECOGNIZED && (!node || c->recognized != node))
      || (which == CAPTURED_UNRECOGNIZED && (!c->rejected || !on_node)))
    return fail(c, FNX_ERR_NO_WAVE_DATA, "the last run has no such audio");
  *a = c->audio;
  *n = c->naudio;
  if (which == CAPTURED_RECOGNIZED) {
    int end = (c->last + 1) * FRAME < c->naudio ? (c->last + 1) * FRAME : c->naudio;
    *a += c->first * FRAME;
    *n = end - c->first * FRAME;
  }
  return FNX_ERR_NONE;
}

static int get_captured(JNIEnv *env, Core *c, int which, int node, jobjectArray data, jintArray len) {
  const jshort *a = NULL;
  int n = 0, r = captured(c, which, node, &a, &n);
  if (r) return r;
  jshortArray s = (*env)->NewShortArray(env, n);
  (*env)->SetShortArrayRegion(env, s, 0, n, a);
  put_obj(env, data, s);
  put_int(env, len, n);
  return FNX_ERR_NONE;
}

static int write_captured(JNIEnv *env, Core *c, int which, int node, jstring file, int format) {
  const jshort *a = NULL;
  int n = 0, r = captured(c, which, node, &a, &n);
  return r ? r : write_wave(env, c, file, a, n, format);
}

JNIEXPORT jint FN(FonixCoreJNI, getRawData)(CORE_ARGS, jint unused, jint node, jobjectArray data, jintArray len) {
  GETCORE(FNX_ERR_INVALID_CORE);
  return get_captured(env, c, CAPTURED_RECOGNIZED, node, data, len);
}

JNIEXPORT jint FN(FonixCoreJNI, getUnrecognizedRawData)(CORE_ARGS, jint node, jobjectArray data, jintArray len) {
  GETCORE(FNX_ERR_INVALID_CORE);
  return get_captured(env, c, CAPTURED_UNRECOGNIZED, node, data, len);
}

JNIEXPORT jint FN(FonixCoreJNI, writeRecognizedData)(CORE_ARGS, jint unused, jint node, jstring file, jint format) {
  GETCORE(FNX_ERR_INVALID_CORE);
  return write_captured(env, c, CAPTURED_RECOGNIZED, node, file, format);
}

JNIEXPORT jint FN(FonixCoreJNI, writeUnrecognizedData)(CORE_ARGS, jint node, jstring file, jint format) {
  GETCORE(FNX_ERR_INVALID_CORE);
  return write_captured(env, c, CAPTURED_UNRECOGNIZED, node, file, format);
}

JNIEXPORT jint FN(FonixCoreJNI, writeInputWave)(CORE_ARGS, jstring file) {
  GETCORE(FNX_ERR_INVALID_CORE);
  return write_captured(env, c, CAPTURED_INPUT, 0, file, COMPRESS_NONE);
}

JNIEXPORT jint FN(FonixCoreJNI, writeInputWaveEx)(CORE_ARGS, jstring file, jint format) {
  GETCORE(FNX_ERR_INVALID_CORE);
  return write_captured(env, c, CAPTURED_INPUT, 0, file, format);
}

/* Phonetic results, phoneme alignment, pronunciation and speech */

/* A phoneme of one or two UTF-16 chars packed into an int, the first char in the low 16 bits. */
static jint pack(JNIEnv *env, const char *phoneme) {
  jchar u[2] = {0, 0};
  jstring s = (*env)->NewStringUTF(env, phoneme);
  jsize n = (*env)->GetStringLength(env, s);
  (*env)->GetStringRegion(env, s, 0, n > 2 ? 2 : n, u);
  (*env)->DeleteLocalRef(env, s);
  return (jint)((uint32_t)u[0] | (uint32_t)u[1] << 16);
}

static char *unpack(JNIEnv *env, jint v) {
  jchar u[2] = {(jchar)(v & 0xFFFF), (jchar)((uint32_t)v >> 16)};
  jstring s = (*env)->NewString(env, u, u[1] ? 2 : 1);
  char *r = jstr(env, s);
  (*env)->DeleteLocalRef(env, s);
  return r;
}

/* A pronunciation over frames start to end, with the score of each of its phonemes. */
typedef struct { const char *pron; int start, end, score; } Span;

/* The part of frames start to end that is number k of n even parts. */
static void part(int start, int end, int k, int n, int *s, int *e) {
  int len = end - start + 1;
  *s = start + len * k / n;
  *e = start + len * (k + 1) / n - 1;
  if (*e < *s) *e = *s;
}

enum { PH_STRS, PH_PACKED, PH_START, PH_END, PH_SCORE, PH_KINDS };

/* A span's phonemes (its pronunciation split on spaces) as String[] and as int[]s: packed, start and
 * end frames, scores. */
static void phonemes(JNIEnv *env, Span sp, jobject out[PH_KINDS]) {
  char *copy = strdup(sp.pron ? sp.pron : ""), *save, **strs = NULL;
  int n = 0;
  for (char *t = strtok_r(copy, " ", &save); t; t = strtok_r(NULL, " ", &save)) {
    strs = realloc(strs, (n + 1) * sizeof *strs);
    strs[n++] = t;
  }
  jint *v = malloc((3 * n + 1) * sizeof *v);
  for (int k = 0; k < n; k++) {
    v[k] = pack(env, strs[k]);
    part(sp.start, sp.end, k, n, &v[n + k], &v[2 * n + k]);
  }
  out[PH_STRS] = mkstrs(env, n, strs, sizeof *strs);
  out[PH_PACKED] = mkints(env, n, v, sizeof *v);
  out[PH_START] = mkints(env, n, v + n, sizeof *v);
  out[PH_END] = mkints(env, n, v + 2 * n, sizeof *v);
  out[PH_SCORE] = mkints(env, n, &sp.score, 0);
  free(v);
  free(strs);
  free(copy);
}

/*
 * Puts the phonemes of spans into out-arrays (strings, packed, start, end, score; any may be null):
 * of one span in slot 0 when rows is 0, else a row for each span in slot 0.
 */
static void put_phonemes(JNIEnv *env, Span *sp, int n, int rows, jobjectArray outs[PH_KINDS]) {
  static const char *cls[PH_KINDS] = {"[Ljava/lang/String;", "[I", "[I", "[I", "[I"};
  jobject all[PH_KINDS], one[PH_KINDS];
  for (int k = 0; k < PH_KINDS && rows; k++) all[k] = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, cls[k]), NULL);
  for (int i = 0; i < n; i++) {
    phonemes(env, sp[i], one);
    for (int k = 0; k < PH_KINDS; k++) {
      if (rows) (*env)->SetObjectArrayElement(env, all[k], i, one[k]);
      else put_obj(env, outs[k], one[k]);
      (*env)->DeleteLocalRef(env, one[k]);
    }
  }
  for (int k = 0; k < PH_KINDS && rows; k++) put_obj(env, outs[k], all[k]);
}

static Span entry_span(Entry *e) { return (Span){e->w.pron, e->start, e->end, e->score}; }

/* The slot that FonixCore decodes gets an empty array when there is no result; returns the code. */
static jint no_phonetic_result(JNIEnv *env, jobjectArray packed, int rows, int code) {
  put_obj(env, packed, rows ? (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, "[I"), NULL) : (*env)->NewIntArray(env, 0));
  return code;
}

static int phonetic_result(JNIEnv *env, Core *c, int first, jobjectArray text, jobjectArray opts, jintArray node, jintArray score, jintArray regions, jintArray start, jintArray end, jobjectArray dStart, jobjectArray packed, jobjectArray dEnd, jobjectArray dScore) {
  Entry *e = step(c, first);
  if (!e) return no_phonetic_result(env, packed, 0, FNX_ERR_INVALID_API_CALL);
  put_entry(env, c, e, text, opts, node, score, regions, start, end);
  Span sp = entry_span(e);
  jobjectArray outs[PH_KINDS] = {NULL, packed, dStart, dEnd, dScore};
  put_phonemes(env, &sp, 1, 0, outs);
  return FNX_ERR_NONE;
}

JNIEXPORT jint FN(FonixCoreJNI, getFirstPhoneticResult)(CORE_ARGS, jobjectArray text, jobjectArray opts, jintArray node, jintArray score, jintArray regions, jintArray start, jintArray end, jobjectArray dStart, jobjectArray packed, jobjectArray dEnd, jobjectArray dScore) {
  GETCORE(no_phonetic_result(env, packed, 0, FNX_ERR_INVALID_CORE));
  return phonetic_result(env, c, 1, text, opts, node, score, regions, start, end, dStart, packed, dEnd, dScore);
}

JNIEXPORT jint FN(FonixCoreJNI, getNextPhoneticResult)(CORE_ARGS, jobjectArray text, jobjectArray opts, jintArray score, jintArray regions, jintArray start, jintArray end, jobjectArray dStart, jobjectArray packed, jobjectArray dEnd, jobjectArray dScore) {
  GETCORE(no_phonetic_result(env, packed, 0, FNX_ERR_INVALID_CORE));
  return phonetic_result(env, c, 0, text, opts, NULL, score, regions, start, end, dStart, packed, dEnd, dScore);
}

JNIEXPORT jint FN(FonixCoreJNI, getAllPhoneticResults)(CORE_ARGS, jobjectArray text, jintArray count, jobjectArray prons, jobjectArray weights, jintArray scores, jobjectArray start, jobjectArray end, jobjectArray score, jobjectArray dStart, jobjectArray packed, jobjectArray dEnd, jobjectArray dScore) {
  GETCORE(no_phonetic_result(env, packed, 1, FNX_ERR_INVALID_CORE));
  if (all_results(env, c, text, count, prons, weights, scores)) return no_phonetic_result(env, packed, 1, FNX_ERR_INVALID_API_CALL);
  put_obj(env, start, mkints(env, c->nresults, &c->results->start, sizeof(Entry)));
  put_obj(env, end, mkints(env, c->nresults, &c->results->end, sizeof(Entry)));
  put_obj(env, score, mkints(env, c->nresults, &c->results->score, sizeof(Entry)));
  Span *sp = malloc(c->nresults * sizeof *sp);
  for (int i = 0; i < c->nresults; i++) sp[i] = entry_span(&c->results[i]);
  jobjectArray outs[PH_KINDS] = {NULL, packed, dStart, dEnd, dScore};
  put_phonemes(env, sp, c->nresults, 1, outs);
  free(sp);
  return FNX_ERR_NONE;
}

/* Words with the count, packed phonemes and pronunciation count of each; a word with none gets
 * generatePron's. */
JNIEXPORT jint FN(FonixCoreJNI, createPhonemeAlignNode)(CORE_ARGS, jstring name, jobjectArray words, jintArray pronCount, jobjectArray phonemeCount, jobjectArray packed) {
  GETCORE(FNX_ERR_INVALID_CORE);
  List l = list_of(env, words);
  for (int i = 0; i < l.n; i++) {
    jint prons = 0;
    if (pronCount && i < (*env)->GetArrayLength(env, pronCount)) (*env)->GetIntArrayRegion(env, pronCount, i, 1, &prons);
    jintArray first = NULL;
    if (prons > 0 && packed) {
      jobjectArray row = (*env)->GetObjectArrayElement(env, packed, i);
      first = row ? (*env)->GetObjectArrayElement(env, row, 0) : NULL;
    }
    if (!first) {
      if (!(l.w[i].pron = gen_pron(l.w[i].word, 0))) {
        int r = fail(c, FNX_ERR_INVALID_PRONUNCIATION, "\"%s\" has no letter to pronounce", l.w[i].word);
        list_free(env, &l);
        return r;
      }
      continue;
    }
    jsize n = (*env)->GetArrayLength(env, first);
    jint *v = (*env)->GetIntArrayElements(env, first, NULL);
    l.w[i].pron = calloc(1, 1);
    for (jsize k = 0; k < n; k++) {
      char *ph = unpack(env, v[k]);
      l.w[i].pron = realloc(l.w[i].pron, strlen(l.w[i].pron) + strlen(ph) + 2);
      if (k) strcat(l.w[i].pron, " ");
      strcat(l.w[i].pron, ph);
      free(ph);
    }
    (*env)->ReleaseIntArrayElements(env, first, v, JNI_ABORT);
  }
  return add_node(env, c, K_ALIGN, name, l, 1);
}

/* After a run on a phoneme-align node: all its words, the speech frames split evenly over them. */
JNIEXPORT jint FN(FonixCoreJNI, getPhonemeAlignResults)(CORE_ARGS, jobjectArray words, jintArray wordCount, jobjectArray phonemeStrs, jobjectArray phonemeCounts, jobjectArray start, jobjectArray end, jobjectArray scores, jobjectArray dStart, jobjectArray packed, jobjectArray dEnd, jobjectArray dScore) {
  GETCORE(no_phonetic_result(env, packed, 1, FNX_ERR_INVALID_CORE));
  Node *n = NULL;
  for (int i = 0; i < c->nrun && !n; i++) {
    n = node_get(c, c->run_ids[i]);
    if (n && n->kind != K_ALIGN) n = NULL;
  }
  if (!c->ran || !n) {
    fail(c, FNX_ERR_INVALID_API_CALL, "the last run was on no phoneme-align node");
    return no_phonetic_result(env, packed, 1, FNX_ERR_INVALID_API_CALL);
  }
  int w = n->words.n;
  Span *sp = malloc(w * sizeof *sp);
  jint *v = malloc((4 * w + 1) * sizeof *v);
  for (int i = 0; i < w; i++) {
    sp[i] = (Span){n->words.w[i].pron, 0, 0, c->score};
    part(c->first, c->last, i, w, &sp[i].start, &sp[i].end);
    v[i] = sp[i].start;
    v[w + i] = sp[i].end;
    v[2 * w + i] = c->score;
    v[3 * w + i] = 0;
    for (const char *p = sp[i].pron; p && *p; p++) v[3 * w + i] += *p != ' ' && (p == sp[i].pron || p[-1] == ' ');
  }
  put_obj(env, words, mkstrs(env, w, &n->words.w->word, sizeof(Word)));
  put_int(env, wordCount, w);
  put_obj(env, start, mkints(env, w, v, sizeof *v));
  put_obj(env, end, mkints(env, w, v + w, sizeof *v));
  put_obj(env, scores, mkints(env, w, v + 2 * w, sizeof *v));
  put_obj(env, phonemeCounts, mkints(env, w, v + 3 * w, sizeof *v));
  jobjectArray outs[PH_KINDS] = {phonemeStrs, packed, dStart, dEnd, dScore};
  put_phonemes(env, sp, w, 1, outs);
  free(v);
  free(sp);
  return FNX_ERR_NONE;
}

static int pron_of(JNIEnv *env, Core *c, jstring word, jstring *out) {
  char *w = jstr(env, word), *p = w ? gen_pron(w, 0) : NULL;
  int r = !w ? fail(c, FNX_ERR_INVALID_ARGUMENT, "the word is null")
      : !p ? fail(c, FNX_ERR_INVALID_PRONUNCIATION, "\"%s\" has no letter to pronounce", w) : FNX_ERR_NONE;
  *out = mkstr(env, p);
  free(w);
  free(p);
  return r;
}

/* The wrapper passes the word as a file name. */
JNIEXPORT jstring FN(FonixCoreJNI, generatePron)(CORE_ARGS, jstring word) {
  GETCORE(NULL);
  jstring p;
  pron_of(env, c, word, &p);
  return p;
}

JNIEXPORT jint FN(FonixCoreJNI, generatePronEx)(CORE_ARGS, jstring word, jobjectArray r) {
  GETCORE(FNX_ERR_INVALID_CORE);
  jstring p;
  int e = pron_of(env, c, word, &p);
  if (!e) put_obj(env, r, p);
  return e;
}

/* One entry per speech segment of the first len[0] samples; the wrapper passes phonemes, scores,
 * start frames and end frames in that order. */
JNIEXPORT jint FN(FonixCoreJNI, generatePhonemes)(CORE_ARGS, jshortArray samples, jintArray len, jobjectArray phonemes, jobjectArray scores, jobjectArray start, jobjectArray end) {
  GETCORE(FNX_ERR_INVALID_CORE);
  jint n = -1;
  if (len && (*env)->GetArrayLength(env, len) > 0) (*env)->GetIntArrayRegion(env, len, 0, 1, &n);
  if (!samples || n < 0 || n > (*env)->GetArrayLength(env, samples)) return fail(c, FNX_ERR_INVALID_ARGUMENT, "bad audio");
  jshort *a = (*env)->GetShortArrayElements(env, samples, NULL);
  Segment *segs = malloc(((n + FRAME - 1) / FRAME + 1) * sizeof *segs);
  Speech sp = analyse(c, a, n, segs);
  (*env)->ReleaseShortArrayElements(env, samples, a, JNI_ABORT);
  jint *v = malloc((2 * sp.segments + 1) * sizeof *v);
  for (int i = 0; i < sp.segments; i++) {
    v[i] = i + 1;
    v[sp.segments + i] = 100 * segs[i].speech / (segs[i].end - segs[i].start + 1);
  }
  put_obj(env, phonemes, mkints(env, sp.segments, v, sizeof *v));
  put_obj(env, scores, mkints(env, sp.segments, v + sp.segments, sizeof *v));
  put_obj(env, start, mkints(env, sp.segments, &segs->start, sizeof *segs));
  put_obj(env, end, mkints(env, sp.segments, &segs->end, sizeof *segs));
  free(v);
  free(segs);
  return FNX_ERR_NONE;
}

/* generatePron of each word, upper-case letters kept for a word whose acronym flags hold a TRUE. */
static int asr_phonemes(JNIEnv *env, Core *c, jint type, jobjectArray words, jobjectArray acronyms, jobjectArray *out) {
  *out = NULL;
  if (type < 0 || type >= ASR_TYPES) return fail(c, FNX_ERR_INVALID_ARGUMENT, "unknown ASR type %d", type);
  List l = list_of(env, words);
  int r = check_list(env, c, &l, 1);
  if (r) return r;
  jmethodID value = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Boolean"), "booleanValue", "()Z");
  jsize nflags = acronyms ? (*env)->GetArrayLength(env, acronyms) : 0;
  for (int i = 0; i < l.n; i++) {
    int keep = 0;
    jobjectArray flags = i < nflags ? (*env)->GetObjectArrayElement(env, acronyms, i) : NULL;
    for (jsize k = 0; flags && k < (*env)->GetArrayLength(env, flags); k++) {
      jobject flag = (*env)->GetObjectArrayElement(env, flags, k);
      keep |= flag && (*env)->CallBooleanMethod(env, flag, value);
    }
    if (!(l.w[i].pron = gen_pron(l.w[i].word, keep))) {
      r = fail(c, FNX_ERR_INVALID_PRONUNCIATION, "\"%s\" has no letter to pronounce", l.w[i].word);
      list_free(env, &l);
      return r;
    }
  }
  *out = mkstrs(env, l.n, &l.w->pron, sizeof(Word));
  list_free(env, &l);
  return FNX_ERR_NONE;
}

JNIEXPORT jobjectArray FN(FonixCoreFileJNI, createAsrPhonemes)(CORE_ARGS, jint type, jobjectArray words, jobjectArray acronyms, jobjectArray foreigns) {
  GETCORE(NULL);
  jobjectArray p;
  asr_phonemes(env, c, type, words, acronyms, &p);
  return p;
}

JNIEXPORT jint FN(FonixCoreFileJNI, createAsrPhonemesEx)(CORE_ARGS, jint type, jobjectArray words, jobjectArray acronyms, jobjectArray foreigns, jobjectArray r) {
  GETCORE(FNX_ERR_INVALID_CORE);
  jobjectArray p;
  int e = asr_phonemes(env, c, type, words, acronyms, &p);
  if (!e) put_obj(env, r, p);
  return e;
}

/* The speech goes to the null audio device that the library names stand for. */
JNIEXPORT jint FN(FonixCoreJNI, say)(CORE_ARGS, jstring text) {
  GETCORE(FNX_ERR_INVALID_CORE);
  if (!c->tts) return fail(c, FNX_ERR_INIT_SMALL_TTS, "no TTS file is set");
  if (!text || !(*env)->GetStringLength(env, text)) return fail(c, FNX_ERR_INVALID_ARGUMENT, "there is no text to say");
  return FNX_ERR_NONE;
}
