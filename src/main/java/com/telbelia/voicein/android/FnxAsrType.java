/*
 * Maps the three recognition types to integer codes for native calls. The no-argument constructor
 * numbers the constants 0, 1 and 2 in declaration order through a shared counter. swigValue reads
 * a code back, and swigToEnum turns a code into a constant.
 */
package com.telbelia.voicein.android;

/**
 * Fonix speech recognition types.
 */
public enum FnxAsrType {
  /**
   * General return information
   */
  FnxAsrTypeGeneral,
  /**
   * Return digit only information
   */
  FnxAsrTypeDigit,
  /**
   * Return alpha only information
   */
  FnxAsrTypeAlpha;

  public final int swigValue() {
    return swigValue;
  }

  public static FnxAsrType swigToEnum(int swigValue) {
    FnxAsrType[] swigValues = FnxAsrType.class.getEnumConstants();
    // When codes match declaration positions, the code indexes the array directly, so 1 gives
    // FnxAsrTypeDigit. Otherwise a linear scan runs, and a code with no match, such as 3, throws.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (FnxAsrType swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + FnxAsrType.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private FnxAsrType() {
    this.swigValue = SwigNext.next++;
  }
  @SuppressWarnings("unused")
  private FnxAsrType(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }
  @SuppressWarnings("unused")
  private FnxAsrType(FnxAsrType swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }
  private final int swigValue;
  private static class SwigNext {
    private static int next = 0;
  }
}
