/*
 * Declares no native methods; initializing it only loads the same six libraries as FonixCoreJNI.
 */
package com.telbelia.voicein.android;

class FonixErrorJNI {

  static {
    System.loadLibrary("FonixCommon_audio_null-42");
    System.loadLibrary("FonixCommon-42");
    System.loadLibrary("FonixCoreSay-42");
    System.loadLibrary("FonixAsr-42");
    System.loadLibrary("FonixCore-42");
    System.loadLibrary("FonixCore_java_wrap-42");
  }
}
