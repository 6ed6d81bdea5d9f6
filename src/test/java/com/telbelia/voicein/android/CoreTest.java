/*
 * Tests the core handle's lifecycle and error reporting: destroying and deleting a core more than
 * once, and reading the last error text after a failing call. It also checks how checkResults
 * sorts status codes and how enum values convert to ints and back.
 */
package com.telbelia.voicein.android;

import static com.telbelia.voicein.android.FonixErrorConstants.*;
import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class CoreTest {
  /**
   * Reads the last error text as UTF-8 up to the first zero byte of a 512-byte buffer, and fails
   * the test if getError itself returns an error; SettingsTest reuses it.
   */
  static String error(FnxCore core) {
    byte[] buffer = new byte[512];
    assertEquals(FNX_ERR_NONE, FonixCore.getError(core, buffer));
    int end = 0;
    while (buffer[end] != 0) end++;
    return new String(buffer, 0, end, StandardCharsets.UTF_8);
  }

  @Test
  public void coreStartsAndEnds() {
    FnxCore core = FonixCore.create();
    assertEquals("", error(core));
    assertEquals(FNX_ERR_NONE, FonixCore.destroy(core));
    // A destroyed core is expected to answer invalid core, while delete may be repeated without
    // harm.
    assertEquals(FNX_ERR_INVALID_CORE, FonixCore.destroy(core));
    core.delete();
    core.delete();
    assertEquals(FNX_ERR_INVALID_CORE, FonixCore.getError(core, new byte[8]));
    assertEquals(FNX_ERR_INVALID_CORE, FonixCore.setSerialNumber(null, "x"));
    new FnxCore().delete();
  }

  @Test
  public void errorTextFollowsAFailingCall() {
    FnxCore core = new FnxCore();
    assertEquals(FNX_ERR_SERIAL_NUMBER, FonixCore.setSerialNumber(core, "1234-5678"));
    assertTrue(error(core).contains("serial number"));
    // Four bytes are too few for a text that contains the words serial number.
    assertEquals(FNX_ERR_BUFFER_TOO_SMALL, FonixCore.getError(core, new byte[4]));
    core.delete();
  }

  @Test
  public void checkResultsSortsCodesByRange() {
    assertEquals(FNX_ERR_NONE, FonixCore.checkResults(FNX_ERR_NONE));
    assertEquals(FNX_ERR_NONE, FonixCore.checkResults(FNX_DETECTED_SPEECH));
    assertEquals(FNX_ERR_NONE, FonixCore.checkResults(FNX_REJECTED));
    assertEquals(FNX_ERR_FILE_NOT_FOUND, FonixCore.checkResults(FNX_ERR_FILE_NOT_FOUND));
    // Recognition outcomes such as detected speech and rejected count as success, and a code past
    // FNX_ERR_LAST becomes invalid argument.
    assertEquals(FNX_ERR_INVALID_ARGUMENT, FonixCore.checkResults(FNX_ERR_LAST + 1));
  }

  @Test
  public void enumsRoundTrip() {
    assertEquals(FnxLanguageId.FnxLanguageIdItalian, FnxLanguageId.swigToEnum(FnxLanguageId.FnxLanguageIdItalian.swigValue()));
    assertEquals(FnxAsrType.FnxAsrTypeAlpha, FnxAsrType.swigToEnum(2));
    assertEquals(FnxChangeType.FnxChangeTypeDelete, FnxChangeType.swigToEnum(2));
    assertEquals(FnxCompressType.FnxCompressType8BitMono, FnxCompressType.swigToEnum(1));
    try {
      FnxCompressType.swigToEnum(2);
      fail();
    } catch (IllegalArgumentException expected) {
    }
  }
}
