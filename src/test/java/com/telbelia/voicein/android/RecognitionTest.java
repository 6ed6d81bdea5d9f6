/*
 * Tests recognition on raw samples, byte buffers, per-node raw input and wave files. It also walks
 * the n-best list, reads and writes the recognized audio, and checks the error codes of failed
 * runs. All audio comes from the bursts helper, and the wav helper builds matching wave files so
 * output can be compared byte for byte.
 */
package com.telbelia.voicein.android;

import static com.telbelia.voicein.android.FonixErrorConstants.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RecognitionTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  FnxCore core = new FnxCore();

  @After
  public void end() {
    core.delete();
  }

  /** Audio of the given frames (160 samples each) with loud bursts over the frame ranges given. */
  static short[] bursts(int frames, int... ranges) {
    // Each frame is 160 samples and ranges come in start and end frame pairs with the end
    // excluded. For example, bursts(100, 10, 30) fills samples 1600 to 4799 with values
    // alternating between 5000 and -5000.
    short[] samples = new short[frames * 160];
    for (int r = 0; r < ranges.length; r += 2)
      for (int i = ranges[r] * 160; i < ranges[r + 1] * 160; i++) samples[i] = (short) (i % 2 == 0 ? 5000 : -5000);
    return samples;
  }

  static byte[] wav(int rate, short[] samples) {
    ByteBuffer b = ByteBuffer.allocate(44 + 2 * samples.length).order(ByteOrder.LITTLE_ENDIAN);
    // Writes a 44-byte little-endian PCM header for mono 16-bit audio: the RIFF size is 36 plus
    // the data bytes, the byte rate is 2 times the rate, and the block size is 2.
    b.put("RIFF".getBytes()).putInt(36 + 2 * samples.length).put("WAVEfmt ".getBytes()).putInt(16);
    b.putShort((short) 1).putShort((short) 1).putInt(rate).putInt(2 * rate).putShort((short) 2).putShort((short) 16);
    b.put("data".getBytes()).putInt(2 * samples.length);
    for (short s : samples) b.putShort(s);
    return b.array();
  }

  String firstWord() {
    return FonixCore.getFirstAsrResult(core, null, null, null, null);
  }

  @Test
  public void runsOnRawSamplesInEveryForm() {
    int node = FonixCore.createWordNode(core, "colors", new String[] {"red", "green", "blue"});
    short[] two = bursts(100, 10, 30, 50, 70);
    int[] result = new int[1], index = {-1};
    // Two bursts over the three words give green, and the answering node comes back in result.
    assertEquals(FNX_ERR_NONE, FonixCore.runNodeData(core, node, two, result));
    assertEquals(node, result[0]);
    assertEquals("green", firstWord());

    short[] three = bursts(100, 5, 10, 30, 40, 60, 70);
    assertEquals(FNX_ERR_NONE, FonixCore.runNodeData(core, node, three, 0, three.length, result));
    assertEquals("blue", firstWord());
    // Offset 3200 with count 12800 covers frames 20 to 99, which hold only the bursts at 30 and
    // 60, so the second word wins.
    assertEquals(FNX_ERR_NONE, FonixCore.runNodeData(core, node, three, 20 * 160, 80 * 160, result));
    assertEquals("green", firstWord());
    // Offset 160 plus a count of the full 16000 runs past the array and is refused.
    assertEquals(FNX_ERR_INVALID_ARGUMENT, FonixCore.runNodeData(core, node, three, 160, three.length, result));

    ByteBuffer little = ByteBuffer.allocate(2 * three.length).order(ByteOrder.LITTLE_ENDIAN);
    little.asShortBuffer().put(three);
    // The byte buffer is passed with its capacity in bytes, 32000 for 16000 samples.
    assertEquals(FNX_ERR_NONE, FonixCore.runNodeData(core, node, little, little.capacity(), result));
    assertEquals("blue", firstWord());
    assertEquals(FNX_ERR_NONE, FonixCore.runNodesData(core, new int[] {node}, little, little.capacity(), result, index));
    assertEquals("blue", firstWord());
    // index gets the position of the answering node in the array, replacing the -1 it started
    // with.
    assertEquals(0, index[0]);
    assertEquals(FNX_ERR_NONE, FonixCore.runNodesData(core, new int[] {node}, two, result, index));
    assertEquals("green", firstWord());
    assertEquals(FNX_ERR_NONE, FonixCore.runNodesData(core, new int[] {node}, two, 0, 100, result, index));
    // Only the first 100 samples are used, all before the first burst at 1600, so the run succeeds
    // with a rejected result.
    assertEquals(FNX_REJECTED, result[0]);
  }

  @Test
  public void runsOverTwoNodes() {
    int first = FonixCore.createWordNode(core, "a", new String[] {"one"});
    int second = FonixCore.createWordNode(core, "b", new String[] {"two", "three"});
    // The second node gets its own raw audio at 16000, so a run over both picks it, at index 1.
    assertEquals(FNX_ERR_NONE, FonixCore.setNodeRawAudioInput(core, second, bursts(100, 5, 10, 30, 40, 60, 70), 16000));
    int[] result = new int[1], index = new int[1];
    assertEquals(FNX_ERR_NONE, FonixCore.runNodesEx(core, new int[] {first, second}, result, index));
    assertEquals(second, result[0]);
    assertEquals(1, index[0]);
    assertEquals("three", firstWord());
    assertEquals(FNX_ERR_NO_WAVE_DATA, FonixCore.runNodes(core, new int[] {first, second}, result));
  }

  @Test
  public void runsOnWaveInput() throws Exception {
    int node = FonixCore.createGrammarNode(core, "g", "yes|no");
    File wave = folder.newFile("in.wav");
    Files.write(wave.toPath(), wav(16000, bursts(100, 10, 20, 40, 50)));
    assertEquals(FNX_ERR_NONE, FonixCore.setWaveIn(core, wave));
    int[] result = new int[1], count = new int[1];
    // ready needs a general nnet file, and an empty file of that name is enough.
    assertEquals(FNX_ERR_NO_GEN_NNET, FonixCore.ready(core));
    assertEquals(FNX_ERR_NONE, FonixCore.setGeneralNNetFile(core, folder.newFile("general.nnet").getPath(), 0));
    assertEquals(FNX_ERR_NONE, FonixCore.ready(core));
    assertEquals(FNX_ERR_NONE, FonixCore.runNode(core, node, result));
    assertEquals("no", firstWord());
    assertEquals(0, FonixCore.getWaveInput(core, count).length);

    assertEquals(FNX_ERR_NONE, FonixCore.setWaveInput(core, new File[] {wave, wave}));
    // Setting two wave files and then stopping recording is expected to leave the input list
    // empty, so the next run has no wave data.
    assertEquals(FNX_ERR_NONE, FonixCore.stopRecording(core));
    assertEquals(0, FonixCore.getWaveInput(core, count).length);
    assertEquals(FNX_ERR_NO_WAVE_DATA, FonixCore.runNode(core, node, result));
  }

  @Test
  public void walksTheNBestList() {
    int node = FonixCore.createWordNode(core, "w", new String[] {"a", "b", "c", "d"});
    FonixCore.setNodeNBest(core, node, 3);
    // Before any run there is no result list to read.
    assertEquals(FNX_ERR_INVALID_API_CALL, FonixCore.getFirstResult(core, new String[1], null, null, null, null, null));
    int[] result = new int[1];
    FonixCore.runNodeData(core, node, bursts(100, 20, 30, 50, 60, 90, 100), result);

    String[] word = new String[1];
    int[] score = new int[1], regions = new int[1], start = new int[1], end = new int[1], count = new int[1];
    assertEquals(FNX_ERR_NONE, FonixCore.getFirstResult(core, word, null, score, regions, start, end));
    assertEquals("c", word[0]);
    // The best entry c scores 30 over 3 regions, spanning frame 20, the start of the first burst,
    // to 99, the last frame.
    assertArrayEquals(new int[] {30, 3, 20, 99}, new int[] {score[0], regions[0], start[0], end[0]});
    assertEquals(FNX_ERR_NONE, FonixCore.getNextResult(core, word, null, score, start, end));
    assertEquals("d", word[0]);
    assertEquals(20, score[0]);
    int[] entryNode = new int[1];
    assertEquals(FNX_ERR_NONE, FonixCore.incrementNBestResultEx(core, entryNode));
    assertEquals(node, entryNode[0]);
    // With n-best 3, after c, d and one more step, a further step reports invalid API call and
    // getNextAsrResult gives null.
    assertEquals(FNX_ERR_INVALID_API_CALL, FonixCore.incrementNBestResult(core));
    assertNull(FonixCore.getNextAsrResult(core, score, start, end, count));
    FonixCore.runNodeData(core, node, bursts(100, 20, 30, 50, 60, 90, 100), result);
    // A new run resets the walk: the next result is d again, and getFirstAsrResult returns to c
    // with the count 3.
    assertEquals("d", FonixCore.getNextAsrResult(core, score, start, end, count));
    assertEquals("c", FonixCore.getFirstAsrResult(core, score, start, end, count));
    assertEquals(3, count[0]);

    String[] words = new String[3];
    String[][] prons = new String[1][];
    int[][] weights = new int[1][];
    int[] scores = new int[3];
    assertEquals(FNX_ERR_NONE, FonixCore.getAllResults(core, words, count, prons, weights, scores));
    assertArrayEquals(new String[] {"c", "d", "a"}, words);
    assertArrayEquals(new String[] {"c", "d", "a"}, prons[0]);
    // All three entries come back in rank order with scores 30, 20 and 10, and the pronunciations
    // equal the words.
    assertArrayEquals(new int[] {30, 20, 10}, weights[0]);
    assertArrayEquals(new int[] {30, 20, 10}, scores);
  }

  @Test
  public void recognizedAudioIsReadAndWritten() throws Exception {
    int node = FonixCore.createWordNode(core, "w", new String[] {"x"});
    short[] samples = bursts(100, 10, 20, 25, 30);
    FonixCore.runNodeData(core, node, samples, new int[1]);
    short[][] data = new short[1][];
    int[] length = new int[1];
    assertEquals(FNX_ERR_NONE, FonixCore.getRawData(core, 0, node, data, length));
    // The recognized span runs from frame 10 to 29, the start of the first burst to the end of the
    // last, so 20 frames of 160 give 3200 samples starting at sample 1600.
    assertEquals(20 * 160, length[0]);
    assertEquals(samples[1600], data[0][0]);
    assertEquals(FNX_ERR_NO_WAVE_DATA, FonixCore.getUnrecognizedRawData(core, node, data, length));

    File wave = new File(folder.getRoot(), "rec.wav");
    assertEquals(FNX_ERR_NONE, FonixCore.writeRecognizedData(core, 0, node, wave, FnxCompressType.FnxCompressType8BitMono));
    ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wave.toPath())).order(ByteOrder.LITTLE_ENDIAN);
    assertEquals(44 + 3200, b.capacity());
    assertEquals(16000, b.getInt(24));
    assertEquals(8, b.getShort(34));
    assertEquals(3200, b.getInt(40));
    // 8-bit output keeps one byte per sample: 3200 data bytes, 8 bits at offset 34, and the first
    // sample 5000 becomes 128 plus 5000 shifted right by 8, 128 + 19 = 147, compared as a signed
    // byte.
    assertEquals((byte) (128 + (5000 >> 8)), b.get(44));
    assertEquals(FNX_ERR_NONE, FonixCore.writeInputWave(core, wave));
    // The input wave is expected to hold all 16000 samples at 16 bits, matching the wav helper
    // exactly.
    assertArrayEquals(wav(16000, samples), Files.readAllBytes(wave.toPath()));
  }

  @Test
  public void recognitionErrors() throws Exception {
    int node = FonixCore.createWordNode(core, "w", new String[] {"x"});
    int[] result = new int[1];
    assertEquals(FNX_ERR_NO_WAVE_DATA, FonixCore.runNode(core, node, result));
    assertEquals(FNX_ERR_INVALID_NODE, FonixCore.runNode(core, node + 1, result));

    short[] silence = new short[8000];
    assertEquals(FNX_ERR_NONE, FonixCore.runNodeData(core, node, silence, result));
    // Silence runs without error but is rejected, and all 8000 samples count as unrecognized.
    assertEquals(FNX_REJECTED, result[0]);
    short[][] data = new short[1][];
    int[] length = new int[1];
    assertEquals(FNX_ERR_NONE, FonixCore.getUnrecognizedRawData(core, node, data, length));
    assertEquals(8000, length[0]);
    assertEquals(FNX_ERR_NO_WAVE_DATA, FonixCore.getRawData(core, 0, node, data, length));

    FonixCore.setRejectionStrength(core, 50);
    FonixCore.runNodeData(core, node, bursts(100, 0, 40), result);
    assertEquals(FNX_REJECTED, result[0]);
    FonixCore.setNodeRejectionStrength(core, node, 40);
    FonixCore.runNodeData(core, node, bursts(100, 0, 40), result);
    // A global strength of 50 rejects the 40-frame burst, while a node strength of 40 takes
    // precedence and accepts it.
    assertEquals(node, result[0]);

    int alpha = FonixCore.createAlphaNodeFromString(core, "spell", "a|b", null);
    assertEquals(FNX_ERR_NONE, FonixCore.runNodeData(core, alpha, bursts(10, 0, 5), result));
    // An alpha node must be reset between runs, and resetting a word node is invalid.
    assertEquals(FNX_ERR_ALPHA_NODE_NOT_RESET, FonixCore.runNodeData(core, alpha, bursts(10, 0, 5), result));
    assertEquals(FNX_ERR_NONE, FonixCore.resetAlpha(core, alpha));
    assertEquals(FNX_ERR_NONE, FonixCore.runNodeData(core, alpha, bursts(10, 0, 5), result));
    assertEquals(FNX_ERR_INVALID_NODE, FonixCore.resetAlpha(core, node));

    File wave = folder.newFile("slow.wav");
    Files.write(wave.toPath(), wav(8000, bursts(10, 0, 5)));
    FonixCore.setWaveIn(core, wave);
    assertEquals(FNX_ERR_SAMPLE_RATE_MISMATCH, FonixCore.runNode(core, node, result));
  }
}
