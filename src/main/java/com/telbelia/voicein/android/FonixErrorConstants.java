/*
 * Defines the native core's integer codes in three disjoint ranges: errors from -1000 to -962,
 * status codes 1000 and 1001, and result codes 65536 to 65540, with 0 meaning no error. Each code
 * is its range's base plus an offset. Each range ends in a LAST constant equal to its highest
 * member, so a check such as code >= FNX_ERR_BASE && code <= FNX_ERR_LAST covers the whole range.
 */
package com.telbelia.voicein.android;

public interface FonixErrorConstants {
  public final static int FNX_ERR_NONE = 0;

  /**
   * Error codes rise from a negative base, so FNX_ERR_FILE_NOT_FOUND is -1000 + 4 = -996.
   */
  public final static int FNX_ERR_BASE = -1000;
  /**
   * Offset 0 gives FNX_ERR_INVALID_CORE the same value as FNX_ERR_BASE, -1000.
   */
  public final static int FNX_ERR_INVALID_CORE = FNX_ERR_BASE + 0;
  public final static int FNX_ERR_INVALID_NODE = FNX_ERR_BASE + 1;
  public final static int FNX_ERR_INVALID_ARGUMENT = FNX_ERR_BASE + 2;
  public final static int FNX_ERR_OUT_OF_MEMORY = FNX_ERR_BASE + 3;
  public final static int FNX_ERR_FILE_NOT_FOUND = FNX_ERR_BASE + 4;
  public final static int FNX_ERR_FILE_READ = FNX_ERR_BASE + 5;
  public final static int FNX_ERR_FILE_WRITE = FNX_ERR_BASE + 6;
  public final static int FNX_ERR_FILE_OPEN = FNX_ERR_BASE + 7;
  public final static int FNX_ERR_FILE_FORMAT = FNX_ERR_BASE + 8;
  public final static int FNX_ERR_SAMPLE_RATE_MISMATCH = FNX_ERR_BASE + 9;
  public final static int FNX_ERR_INVALID_API_CALL = FNX_ERR_BASE + 10;
  public final static int FNX_ERR_NOT_SUPPORTED = FNX_ERR_BASE + 11;
  public final static int FNX_ERR_BUFFER_TOO_SMALL = FNX_ERR_BASE + 12;
  public final static int FNX_ERR_NO_WAVE_DATA = FNX_ERR_BASE + 13;
  public final static int FNX_ERR_BASE_RECOGNIZER = FNX_ERR_BASE + 14;
  public final static int FNX_ERR_INVALID_PRONUNCIATION = FNX_ERR_BASE + 15;
  public final static int FNX_ERR_INVALID_NNET = FNX_ERR_BASE + 16;
  public final static int FNX_ERR_MAX_NNETS = FNX_ERR_BASE + 17;
  public final static int FNX_ERR_NNET_IN_USE = FNX_ERR_BASE + 18;
  public final static int FNX_ERR_INIT_MICROPHONE = FNX_ERR_BASE + 19;
  public final static int FNX_ERR_WAVE_INPUT = FNX_ERR_BASE + 20;
  public final static int FNX_ERR_PRUNE_NNET = FNX_ERR_BASE + 21;
  public final static int FNX_ERR_CREATE_SEARCH_GRAPH = FNX_ERR_BASE + 22;
  public final static int FNX_ERR_PRUNE_MISMATCH = FNX_ERR_BASE + 23;
  public final static int FNX_ERR_NO_DICTIONARY = FNX_ERR_BASE + 24;
  public final static int FNX_ERR_NO_GEN_NNET = FNX_ERR_BASE + 25;
  public final static int FNX_ERR_INIT_SMALL_TTS = FNX_ERR_BASE + 26;
  public final static int FNX_ERR_READ_NODE_FILE = FNX_ERR_BASE + 27;
  public final static int FNX_ERR_FILE_VERSION = FNX_ERR_BASE + 28;
  public final static int FNX_ERR_LOAD_CORE = FNX_ERR_BASE + 29;
  public final static int FNX_ERR_NNET_NOT_SET = FNX_ERR_BASE + 30;
  public final static int FNX_ERR_NODE_NOT_FOUND = FNX_ERR_BASE + 31;
  public final static int FNX_ERR_AUDIOIN_LEVEL_TOO_LOW = FNX_ERR_BASE + 32;
  public final static int FNX_ERR_ALPHA_NODE_NOT_RESET = FNX_ERR_BASE + 33;
  public final static int FNX_ERR_NO_SHARED_PATH = FNX_ERR_BASE + 34;
  public final static int FNX_ERR_NOWORDS = FNX_ERR_BASE + 35;
  public final static int FNX_ERR_ENABLING_PHON_SCORE = FNX_ERR_BASE + 36;
  public final static int FNX_ERR_TIME_OUT = FNX_ERR_BASE + 37;
  public final static int FNX_ERR_SERIAL_NUMBER = FNX_ERR_BASE + 38;
  /**
   * FNX_ERR_LAST repeats offset 38, so it equals FNX_ERR_SERIAL_NUMBER, -962, rather than lying
   * one past it.
   */
  public final static int FNX_ERR_LAST = FNX_ERR_BASE + 38;

  public final static int FNX_STATUS_BASE = 1000;
  public final static int FNX_RECOGNITION_INCOMPLETE = FNX_STATUS_BASE + 0;
  public final static int FNX_DETECTED_SPEECH = FNX_STATUS_BASE + 1;
  /**
   * FNX_STATUS_LAST equals FNX_DETECTED_SPEECH, 1001.
   */
  public final static int FNX_STATUS_LAST = FNX_STATUS_BASE + 1;

  /**
   * 65536 is 2^16, far above the status range. FNX_AUDIOIN_SNR_TOO_LOW is 65536 + 4 = 65540, the
   * same value as FNX_RESULTS_LAST.
   */
  public final static int FNX_RESULTS_BASE = 65536;
  public final static int FNX_REJECTED = FNX_RESULTS_BASE + 0;
  public final static int FNX_MAX_RECORD = FNX_RESULTS_BASE + 1;
  public final static int FNX_NO_LEADING_SILENCE = FNX_RESULTS_BASE + 2;
  public final static int FNX_AUDIOIN_LEVEL_TOO_HIGH = FNX_RESULTS_BASE + 3;
  public final static int FNX_AUDIOIN_SNR_TOO_LOW = FNX_RESULTS_BASE + 4;
  public final static int FNX_RESULTS_LAST = FNX_RESULTS_BASE + 4;
}
