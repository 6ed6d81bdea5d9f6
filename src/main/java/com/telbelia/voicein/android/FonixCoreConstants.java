package com.telbelia.voicein.android;

/**
 * Constants used with Fonix Core features.
 */
public interface FonixCoreConstants {
  /**
   * Audio status code
   */
  public final static int FNX_AUDIO_IN_CALIBRATE = 0x0001;

  /**
   * Audio status code
   */
  public final static int FNX_AUDIO_IN_QUIET = 0x0002;

  /**
   * Audio status code
   */
  public final static int FNX_AUDIO_IN_SOUND = 0x0004;

  /**
   * Audio status code
   */
  public final static int FNX_AUDIO_IN_CALIBRATE_ERR = 0x0008;

  /**
   * Audio status code
   */
  public final static int FNX_AUDIO_IN_DETECT_END_OF_SPEECH = 0x0010;

  /**
   * Audio status code
   */
  public final static int FNX_AUDIO_IN_AGC = 0x0020;

  /**
   * Audio status code
   */
  public final static int FNX_AUDIO_IN_NO_DETECTION = 0x0040;

  /**
   * Audio status code
   */
  public final static int FNX_AUDIO_IN_PLAY = 0x0080;

  /**
   * Audio status code
   */
  public final static int FNX_AUDIO_IN_MIN_LSILENCE_ERR = 0x0100;

  /**
   * Audio status code
   */
  public final static int FNX_AUDIO_IN_LSILENCE = 0x0200;

  /**
   * Audio status code
   */
  public final static int FNX_AUDIO_IN_TSILENCE = 0x0400;

  /**
   * Audio status code
   */
  public final static int FNX_AUDIO_IN_MAX_RECORD = 0x0800;

  /**
   * Audio status code
   */
  public final static int FNX_AUDIO_IN_CLIPPED = 0x1000;

  /**
   * Audio status code
   */
  public final static int FNX_AUDIO_IN_FILE_ERROR = 0x2000;

  /**
   * Audio status code
   */
  public final static int FNX_AUDIO_IN_INVALID = 0x4000;

  /**
   * Audio status code
   */
  public final static int FNX_AUDIO_IN_ABORT = 0x8000;

  /**
   * Core's maxSpeedMode values
   */
  public final static int MAX_SPEED_OFF = 0;

  /**
   * Core's maxSpeedMode values
   */
  public final static int MAX_SPEED_PRUNE_NNET = 1;

  /**
   * Core's maxSpeedMode values
   */
  public final static int MAX_SPEED_FRAME_SIZE_15 = 2;

}
