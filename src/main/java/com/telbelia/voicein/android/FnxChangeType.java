/*
 * Gives the append, replace and delete change kinds the codes 0, 1 and 2 in declaration order.
 * swigValue and swigToEnum convert between a constant and its code; swigToEnum tries a direct
 * index first, then a scan.
 */
package com.telbelia.voicein.android;

/**
 * Types of changes that can be made to a token callback.
 */
public enum FnxChangeType {
  /**
   * String has been appended.
   */
  FnxChangeTypeAppend,
  /**
   * String has been replaced.
   */
  FnxChangeTypeReplace,
  /**
   * String has been deleted.
   */
  FnxChangeTypeDelete;

  public final int swigValue() {
    return swigValue;
  }

  public static FnxChangeType swigToEnum(int swigValue) {
    FnxChangeType[] swigValues = FnxChangeType.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (FnxChangeType swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + FnxChangeType.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private FnxChangeType() {
    // Each constant without arguments takes the counter's current value and advances it. The
    // counter lives in a nested class because an enum constructor may not read the enum's own
    // static fields.
    this.swigValue = SwigNext.next++;
  }
  @SuppressWarnings("unused")
  private FnxChangeType(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }
  @SuppressWarnings("unused")
  private FnxChangeType(FnxChangeType swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }
  private final int swigValue;
  private static class SwigNext {
    private static int next = 0;
  }
}
