/*
 * Owns a native core handle. The public constructor creates one with ownership, delete releases it
 * once and zeroes the pointer, and finalize calls delete as a fallback.
 */
package com.telbelia.voicein.android;

/**
 * Main FnxCore class
 */
public class FnxCore {
  protected FnxCore(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(FnxCore obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        FonixCoreJNI.destroy(swigCPtr, this);
      }
      swigCPtr = 0;
    }
  }

  public FnxCore() {
    this(FonixCoreJNI.create(), true);
  }

  protected void finalize() {
    delete();
  }

  private long swigCPtr;
  protected boolean swigCMemOwn;
}
