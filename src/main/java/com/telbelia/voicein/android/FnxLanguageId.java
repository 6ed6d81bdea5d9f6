/*
 * Gives the nine language IDs the codes 0 through 8 in declaration order. FnxLanguageIdItalian is
 * 8, and the unused FnxLanguageIdNA1 still holds 2, so it keeps every later code in place.
 * swigValue and swigToEnum convert between a constant and its code.
 */
package com.telbelia.voicein.android;

/**
 * Fonix language specific IDs
 */
public enum FnxLanguageId {
  /**
   * US English
   */
  FnxLanguageIdEnglish,
  /**
   * German
   */
  FnxLanguageIdGerman,
  /**
   * Not currently used
   */
  FnxLanguageIdNA1,
  /**
   * Japanese
   */
  FnxLanguageIdJapanese,
  /**
   * Spanish
   */
  FnxLanguageIdSpanish,
  /**
   * French
   */
  FnxLanguageIdFrench,
  /**
   * Swedish
   */
  FnxLanguageIdSwedish,
  /**
   * Korean
   */
  FnxLanguageIdKorean,
  /**
   * Italian
   */
  FnxLanguageIdItalian;

  public final int swigValue() {
    return swigValue;
  }

  public static FnxLanguageId swigToEnum(int swigValue) {
    FnxLanguageId[] swigValues = FnxLanguageId.class.getEnumConstants();
    // A code outside 0 to 8, such as -1 or 9, fails the bounds check and matches nothing in the
    // scan. swigToEnum then throws IllegalArgumentException.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (FnxLanguageId swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + FnxLanguageId.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private FnxLanguageId() {
    this.swigValue = SwigNext.next++;
  }
  @SuppressWarnings("unused")
  private FnxLanguageId(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }
  @SuppressWarnings("unused")
  private FnxLanguageId(FnxLanguageId swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }
  private final int swigValue;
  private static class SwigNext {
    private static int next = 0;
  }
}
