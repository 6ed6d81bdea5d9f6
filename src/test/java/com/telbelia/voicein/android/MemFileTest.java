/*
 * Tests in-memory files, where mappings of a name to bytes are combined into one buffer. While
 * that buffer is registered, resource setters on the core find its names as if they were files,
 * and unregistering hides them again.
 */
package com.telbelia.voicein.android;

import static com.telbelia.voicein.android.FonixErrorConstants.*;
import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class MemFileTest {
  /**
   * Null data passes through, so tests can build mappings without bytes.
   */
  static FnxMemFileMapping mapping(String name, String data) {
    return new FnxMemFileMapping(name, data == null ? null : data.getBytes());
  }

  @Test
  public void registeredMapResolvesAsFiles() {
    FnxCore core = new FnxCore();
    FnxMemFileMapping nnet = mapping("general.nnet", "weights");
    assertArrayEquals("weights".getBytes(), nnet.getData());
    ByteBuffer map = FonixPublic.combineMemFileMaps(new FnxMemFileMapping[] {nnet, mapping("other.bin", "x")});
    assertEquals(FNX_ERR_FILE_NOT_FOUND, FonixCore.setGeneralNNetFile(core, "general.nnet", 0));
    assertTrue(FonixPublic.memFileRegister(map));
    assertEquals(FNX_ERR_NONE, FonixCore.setGeneralNNetFile(core, "general.nnet", 0));
    // Names must match in full; the name without its extension is not found.
    assertEquals(FNX_ERR_FILE_NOT_FOUND, FonixCore.setGeneralNNetFile(core, "general", 0));
    FonixPublic.memFileUnregister(map);
    assertEquals(FNX_ERR_FILE_NOT_FOUND, FonixCore.setGeneralNNetFile(core, "general.nnet", 0));
    core.delete();
  }

  @Test
  public void combiningKeepsValidMappingsOnce() {
    FnxMemFileMapping a = mapping("a", "1");
    // Equality and hash code depend only on the name, not on the data.
    assertEquals(a, mapping("a", "2"));
    assertNotEquals(a, mapping("b", "1"));
    assertEquals(a.hashCode(), mapping("a", "3").hashCode());

    FnxCore core = new FnxCore();
    // The list holds a duplicate name, a null name, null data and a null entry, and combining it
    // is expected not to throw.
    ByteBuffer map = FonixPublic.combineMemFileMaps(Arrays.asList(a, mapping("a", "2"), mapping(null, "3"), mapping("c", null), null));
    ByteBuffer nested = FonixPublic.combineMemFileMaps(new FnxMemFileMapping[][] {{mapping("c", "4")}, {}});
    assertTrue(FonixPublic.memFileRegister(map));
    // Registering the same buffer a second time returns false.
    assertFalse(FonixPublic.memFileRegister(map));
    assertTrue(FonixPublic.memFileRegister(nested));
    assertEquals(FNX_ERR_NONE, FonixCore.setDigitNNetFile(core, "a"));
    assertEquals(FNX_ERR_NONE, FonixCore.setDigitNNetFile(core, "c"));
    FonixPublic.memFileUnregister(map);
    FonixPublic.memFileUnregister(nested);
    // A buffer that did not come from combineMemFileMaps is refused.
    assertFalse(FonixPublic.memFileRegister(ByteBuffer.allocateDirect(16)));
    core.delete();

    try {
      // An array holding an empty name is expected to be rejected with an exception.
      FonixPublic.combineMemFileMaps(new FnxMemFileMapping[] {mapping("", "1"), mapping("d", null)});
      fail();
    } catch (IllegalArgumentException expected) {
    }
    List<FnxMemFileMapping> many = new ArrayList<FnxMemFileMapping>();
    // The loop is inclusive, giving FNX_MF_MAXFILES + 1 mappings, one more than combining allows.
    for (int i = 0; i <= FonixPublicConstants.FNX_MF_MAXFILES; i++) many.add(mapping("f" + i, "x"));
    try {
      FonixPublic.combineMemFileMaps(many);
      fail();
    } catch (IllegalArgumentException expected) {
    }
  }
}
