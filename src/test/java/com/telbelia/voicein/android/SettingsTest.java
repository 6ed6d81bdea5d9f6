/*
 * Tests the core's settings, each on a fresh core. Resource paths and files are set and read back,
 * plain values keep their defaults and ranges, and custom nnet slots report their errors. The file
 * helper writes a small non-empty file in the temporary folder, so setters that look for a file
 * find one.
 */
package com.telbelia.voicein.android;

import static com.telbelia.voicein.android.FonixErrorConstants.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SettingsTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  FnxCore core = new FnxCore();

  @After
  public void end() {
    core.delete();
  }

  File file(String name) throws Exception {
    File f = new File(folder.getRoot(), name);
    Files.write(f.toPath(), new byte[] {1, 2, 3});
    return f;
  }

  @Test
  public void resourceFilesAreSetAndReadBack() throws Exception {
    File[] result = new File[1];
    // Before any path or dictionary is set, both getters report that nothing is set.
    assertEquals(FNX_ERR_NO_SHARED_PATH, FonixCore.getSharedPathEx(core, result));
    assertEquals(FNX_ERR_NO_DICTIONARY, FonixCore.getCustomDictionaryEx(core, result));
    assertEquals(FNX_ERR_NONE, FonixCore.setSharedPath(core, folder.getRoot()));
    assertEquals(folder.getRoot(), FonixCore.getSharedPath(core));
    assertEquals(FNX_ERR_NONE, FonixCore.getSharedPathEx(core, result));
    assertEquals(folder.getRoot(), result[0]);

    file("general.nnet");
    // The bare name is expected to resolve in the shared folder set above.
    assertEquals(FNX_ERR_NONE, FonixCore.setGeneralNNetFile(core, "general.nnet", FnxAsrType.FnxAsrTypeGeneral.swigValue()));
    assertEquals(FNX_ERR_FILE_NOT_FOUND, FonixCore.setAlphaNNetFile(core, "missing.nnet"));
    // The error text names the file that was not found.
    assertTrue(CoreTest.error(core).contains("missing.nnet"));
    file("alpha.nnet");
    assertEquals(FNX_ERR_NONE, FonixCore.setAlphaNNetFile(core, "alpha.nnet"));
    String[] name = new String[1];
    assertEquals(FNX_ERR_NONE, FonixCore.getAlphaNNetFileEx(core, name));
    // The name comes back exactly as given, not as a full path.
    assertEquals("alpha.nnet", name[0]);

    File dictionary = file("custom.dic");
    assertEquals(FNX_ERR_NONE, FonixCore.setCustomDictionary(core, dictionary, true));
    assertEquals(dictionary, FonixCore.getCustomDictionary(core));
    assertEquals(FNX_ERR_NONE, FonixCore.getCustomDictionaryEx(core, result));
    assertEquals(dictionary, result[0]);

    File tts = file("speech.tts");
    FnxLanguageId[] language = new FnxLanguageId[1];
    assertEquals(FNX_ERR_NONE, FonixCore.setTtsFile(core, tts, FnxLanguageId.FnxLanguageIdGerman));
    assertEquals(tts, FonixCore.getTtsFile(core, language));
    assertEquals(FnxLanguageId.FnxLanguageIdGerman, language[0]);

    File[] waves = {file("a.wav"), file("b.wav")};
    assertEquals(FNX_ERR_NONE, FonixCore.setWaveInput(core, waves));
    int[] count = new int[1];
    // The files come back in the order they were set, with their count.
    assertArrayEquals(waves, FonixCore.getWaveInput(core, count));
    assertEquals(2, count[0]);

    File project = folder.newFolder("project");
    // A project path that does not exist is refused.
    assertEquals(FNX_ERR_FILE_NOT_FOUND, FonixCoreFile.setProjectPath(core, new File(project, "none")));
    assertEquals(FNX_ERR_NONE, FonixCoreFile.setProjectPath(core, project));
    assertEquals(FNX_ERR_NONE, FonixCoreFile.getProjectPathEx(core, result));
    assertEquals(project, result[0]);
  }

  @Test
  public void settingsAreSetAndReadBack() {
    // The detection threshold defaults to 1000.
    assertEquals(1000, FonixCore.getDetectThresh(core));
    assertEquals(FNX_ERR_NONE, FonixCore.setDetectThresh(core, 200));
    assertEquals(200, FonixCore.getDetectThresh(core));
    assertEquals(FNX_ERR_NONE, FonixCore.setRejectionStrength(core, 40));
    assertEquals(40, FonixCore.getRejectionStrength(core));
    assertEquals(FNX_ERR_INVALID_ARGUMENT, FonixCore.setRejectionStrength(core, 101));
    // A refused value leaves the previous 40 in place.
    assertEquals(40, FonixCore.getRejectionStrength(core));
    assertEquals(FNX_ERR_INVALID_ARGUMENT, FonixCore.setSkipLeadFrames(core, -1));
    assertEquals(FNX_ERR_NONE, FonixCore.setDisableRejection(core, true));
    // Boolean settings read back as 1 when true.
    assertEquals(1, FonixCoreFile.getDisableRejection(core));
    assertEquals(FNX_ERR_NONE, FonixCore.setDetectSpeech(core, true));
    assertEquals(1, FonixCore.getDetectSpeech(core));
    assertEquals(FNX_ERR_NONE, FonixCoreFile.setBeepOnRecognition(core, true));
    assertEquals(1, FonixCoreFile.getBeepOnRecognition(core));
    // Node ids cannot start at 0.
    assertEquals(FNX_ERR_INVALID_ARGUMENT, FonixCoreFile.setFirstNodeId(core, 0));
  }

  @Test
  public void customNNetSlots() throws Exception {
    String nnet = file("custom.nnet").getPath();
    assertEquals(FNX_ERR_NONE, FonixCore.loadCustomNNetFile(core, nnet, 7));
    // Loading into a used slot fails. Slot 8 and slot -1 are both reported as FNX_ERR_MAX_NNETS,
    // and a second unload reports that the slot is not set.
    assertEquals(FNX_ERR_NNET_IN_USE, FonixCore.loadCustomNNetFile(core, nnet, 7));
    assertEquals(FNX_ERR_MAX_NNETS, FonixCore.loadCustomNNetFile(core, nnet, 8));
    assertEquals(FNX_ERR_NONE, FonixCore.unloadCustomNNetFile(core, 7));
    assertEquals(FNX_ERR_NNET_NOT_SET, FonixCore.unloadCustomNNetFile(core, 7));
    assertEquals(FNX_ERR_MAX_NNETS, FonixCore.unloadCustomNNetFile(core, -1));
  }
}
