/*
 * Gives the two compression choices integer codes, FnxCompressTypeNone as 0 and
 * FnxCompressType8BitMono as 1. swigToEnum maps a code back to its constant and throws
 * IllegalArgumentException for any other code.
 */
package com.telbelia.voicein.android;

public enum FnxCompressType {
  FnxCompressTypeNone,
  FnxCompressType8BitMono;

  public final int swigValue() {
    return swigValue;
  }

  public static FnxCompressType swigToEnum(int swigValue) {
    FnxCompressType[] swigValues = FnxCompressType.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (FnxCompressType swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + FnxCompressType.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private FnxCompressType() {
    this.swigValue = SwigNext.next++;
  }
  @SuppressWarnings("unused")
  private FnxCompressType(int swigValue) {
    this.swigValue = swigValue;
    // An explicit code also resets the counter to code+1, so a later constant without one
    // continues numbering from there.
    SwigNext.next = swigValue+1;
  }
  @SuppressWarnings("unused")
  private FnxCompressType(FnxCompressType swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }
  private final int swigValue;
  private static class SwigNext {
    private static int next = 0;
  }
}
