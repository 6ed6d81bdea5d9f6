/*
 * Native entry points used for memory-mapped files. They cover get and set accessors for a
 * FnxMemFileMapping's name and byte data, native creation and deletion of a mapping, registering
 * and unregistering a ByteBuffer, and merging a mapping array into one ByteBuffer.
 */
package com.telbelia.voicein.android;

import java.nio.ByteBuffer;

class FonixPublicJNI {
  static {
    System.loadLibrary("FonixCommon_audio_null-42");
    System.loadLibrary("FonixCommon-42");
    System.loadLibrary("FonixCoreSay-42");
    System.loadLibrary("FonixAsr-42");
    System.loadLibrary("FonixCore-42");
    System.loadLibrary("FonixCore_java_wrap-42");
  }

  public final native static void FnxMemFileMapping_name_set(long jarg1, FnxMemFileMapping jarg1_, String jname);
  public final native static String FnxMemFileMapping_name_get(long jarg1, FnxMemFileMapping jarg1_);
  public final native static void FnxMemFileMapping_data_set(long jarg1, FnxMemFileMapping jarg1_, byte[] jdata);
  public final native static byte[] FnxMemFileMapping_data_get(long jarg1, FnxMemFileMapping jarg1_);
  public final native static long new_FnxMemFileMapping();
  public final native static void delete_FnxMemFileMapping(long jarg1);
  public final native static boolean memFileRegister(ByteBuffer jarg1);
  public final native static void memFileUnregister(ByteBuffer jarg1);
  /**
   * FonixPublic only passes arrays of 1 to 64 distinct non-null mappings, each with data and a
   * non-empty name.
   */
  public final native static ByteBuffer combineMemFileMaps(FnxMemFileMapping[] jarg1);

}
