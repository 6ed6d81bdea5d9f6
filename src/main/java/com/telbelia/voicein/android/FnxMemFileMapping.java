/*
 * Wraps a native name and data pair. The constructors create the native object, and the setters
 * and getters pass the stored pointer to native accessors, so a call made after delete passes
 * pointer 0. Equality and hashing use only the name, read back from native memory, and ignore the
 * data.
 */
package com.telbelia.voicein.android;

/**
 * Helper class for specifying files that replace
 * files that reside on disk.
 */
public class FnxMemFileMapping {
  protected FnxMemFileMapping(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(FnxMemFileMapping obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public FnxMemFileMapping(String name, byte[] data) {
      // this() must run first so that the native object exists before the name and data are stored
      // into it.
      this();
      setName(name);
      setData(data);
  }

  public boolean equals(Object obj) {
      if (obj == this) {
          return true;
      } else if (obj == null || obj.getClass() != getClass()) {
          return false;
      } else {
          FnxMemFileMapping checkWith = (FnxMemFileMapping) obj;
          String myName = this.getName();

          String checkWithName = checkWith.getName();

          // String is a special case, fortunately!
          return myName == null ? myName == checkWithName : myName.equals(checkWithName);
      }
  }

  public int hashCode() {
      int hash = 1;

      String myName = this.getName();

      // Like equals, this hashes only the name: a null name gives 1*127 + 0 = 127, and the name
      // "a" gives 127 + 97 = 224.
      hash = hash * 127 + (myName == null ? 0 : myName.hashCode());

      return hash;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        FonixPublicJNI.delete_FnxMemFileMapping(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Sets file name
   */
  public void setName(String value) {
    FonixPublicJNI.FnxMemFileMapping_name_set(swigCPtr, this, value);
  }

  /**
   * Returns file name
   */
  public String getName() {
    return FonixPublicJNI.FnxMemFileMapping_name_get(swigCPtr, this);
  }

  /**
   * Sets the file's data
   */
  public void setData(byte[] value) {
    FonixPublicJNI.FnxMemFileMapping_data_set(swigCPtr, this, value);
  }

  /**
   * Returns the file's data
   */
  public byte[] getData() {
    return FonixPublicJNI.FnxMemFileMapping_data_get(swigCPtr, this);
  }

  public FnxMemFileMapping() {
    this(FonixPublicJNI.new_FnxMemFileMapping(), true);
  }

  private long swigCPtr;
  protected boolean swigCMemOwn;
}
