/*
 * Declares the native entry points behind the core file-system helpers. Each one takes a raw core
 * pointer together with its FnxCore object. getNodeWords and the Ex variants take a trailing array
 * that receives the result. The static block loads the native libraries when the class is first
 * initialized, before any native method here can run.
 */
package com.telbelia.voicein.android;

import java.io.File;

class FonixCoreFileJNI {
  public final static native int setProjectPath(long jarg1, FnxCore jarg1_, String jarg2);
  public final static native int setBeepOnRecognition(long jarg1, FnxCore jarg1_, boolean jarg2);
  public final static native int setFirstNodeId(long jarg1, FnxCore jarg1_, int jarg2);
  public final static native File getProjectPath(long jarg1, FnxCore jarg1_);
  public final static native int getProjectPathEx(long jarg1, FnxCore jarg1_, File[] jarg2);
  public final static native int getBeepOnRecognition(long jarg1, FnxCore jarg1_);
  public final static native int getDisableRejection(long jarg1, FnxCore jarg1_);
  public final static native int createEmptyNode(long jarg1, FnxCore jarg1_, String jarg2);
  public final static native int setNodeName(long jarg1, FnxCore jarg1_, int jarg2, String jarg3);
  public final static native String getNodeName(long jarg1, FnxCore jarg1_, int jarg2);
  public final static native int getNodeNameEx(long jarg1, FnxCore jarg1_, int jarg2, String[] jarg3);
  public final static native int getNodeId(long jarg1, FnxCore jarg1_, String jarg2);
  public final static native int getNodeWords(long jarg1, FnxCore jarg1_, int jarg2, String[][] jarg3);
  public final static native int getFirstNodeId(long jarg1, FnxCore jarg1_);
  public final static native int getNextNodeId(long jarg1, FnxCore jarg1_, int jarg2, int jarg3);
  public final static native String[] createAsrPhonemes(long jarg1, FnxCore jarg1_, int jarg2, String[] jarg3, Boolean[][] jarg4, Boolean[][] jarg5);
  public final static native int createAsrPhonemesEx(long jarg1, FnxCore jarg1_, int jarg2, String[] jarg3, Boolean[][] jarg4, Boolean[][] jarg5, String[][] jarg6);

  static {
    // Libraries load in the listed order. If any of them is missing, System.loadLibrary throws
    // UnsatisfiedLinkError and class initialization fails, so no native method here can then be
    // called.
    System.loadLibrary("FonixCommon_audio_null-42");
    System.loadLibrary("FonixCommon-42");
    System.loadLibrary("FonixCoreSay-42");
    System.loadLibrary("FonixAsr-42");
    System.loadLibrary("FonixCore-42");
    System.loadLibrary("FonixCore_java_wrap-42");
  }
}
