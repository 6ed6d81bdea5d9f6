/*
 * Tests phoneme alignment, phonetic results, generating pronunciations and phonemes, and speech
 * output, each on a fresh core. Dictionaries map each word to a list of pronunciations, each a
 * list of phoneme strings. Recognition runs on the burst audio from RecognitionTest, and results
 * come back through single-element out arrays, with null for unwanted outputs.
 */
package com.telbelia.voicein.android;

import static com.telbelia.voicein.android.FonixErrorConstants.*;
import static com.telbelia.voicein.android.RecognitionTest.bursts;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PhoneticTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  FnxCore core = new FnxCore();

  @After
  public void end() {
    core.delete();
  }

  /**
   * Maps one word to a single pronunciation made of the given phonemes; LinkedHashMap keeps
   * insertion order, which the alignment results follow.
   */
  static Map<String, Collection<Collection<String>>> dictionary(String word, String... phonemes) {
    Map<String, Collection<Collection<String>>> map = new LinkedHashMap<String, Collection<Collection<String>>>();
    map.put(word, Collections.<Collection<String>>singletonList(asList(phonemes)));
    return map;
  }

  @Test
  public void phonemeAlignmentGivesThePhonemesBack() {
    Map<String, Collection<Collection<String>>> map = dictionary("hello", "h", "\u0259", "l", "o\u028a");
    map.put("sea", Collections.<Collection<String>>singletonList(asList("s", "i\u8001")));
    // up gets no pronunciation and is expected to come back as the phonemes u and p.
    map.put("up", null);
    int node = FonixCore.createPhonemeAlignNode(core, "align", map);
    assertTrue(node > 0);
    assertEquals(FNX_ERR_NONE, FonixCore.runNodeData(core, node, bursts(100, 10, 70), new int[1]));

    String[][] words = new String[1][];
    int[] count = new int[1];
    String[][][] strings = new String[1][][], decoded = new String[1][][];
    int[][] phonemeCounts = new int[1][], starts = new int[1][], ends = new int[1][];
    assertEquals(FNX_ERR_NONE, FonixCore.getPhonemeAlignResults(core, words, count, strings, phonemeCounts, starts, ends, null, null, decoded, null, null));
    assertArrayEquals(new String[] {"hello", "sea", "up"}, words[0]);
    assertArrayEquals(new String[] {"h", "\u0259", "l", "o\u028a"}, decoded[0][0]);
    assertArrayEquals(new String[] {"s", "i\u8001"}, decoded[0][1]);
    assertArrayEquals(new String[] {"u", "p"}, decoded[0][2]);
    // For sea, the plain strings match the decoded phonemes.
    assertArrayEquals(decoded[0][1], strings[0][1]);
    assertArrayEquals(new int[] {4, 2, 2}, phonemeCounts[0]);
    // The 60 burst frames, 10 to 69, are split into three words of 20 frames: hello 10 to 29, sea
    // 30 to 49, up 50 to 69.
    assertArrayEquals(new int[] {10, 30, 50}, starts[0]);
    assertArrayEquals(new int[] {29, 49, 69}, ends[0]);

    assertEquals(FNX_ERR_NONE, FonixCore.changeNodeWords(core, node, new String[] {"yes"}));
    FonixCore.runNodeData(core, node, bursts(100, 10, 70), new int[1]);
    assertEquals(FNX_ERR_NONE, FonixCore.getPhonemeAlignResults(core, words, count, strings, phonemeCounts, starts, ends, null, null, decoded, null, null));
    // After the words are replaced by yes alone, one result is expected with a phoneme count of 0.
    assertArrayEquals(new int[] {0}, phonemeCounts[0]);
  }

  @Test
  public void phoneticResultsGiveTheWordsPhonemes() {
    // ox has no pronunciation and comes back as its letters o and x.
    int node = FonixCore.createWordNodeEx(core, new String[] {"cat", "ox"}, new String[] {"k \u00e6 t", null}, false, null, 0);
    FonixCore.setNodeNBest(core, node, 2);
    assertEquals(FNX_ERR_NONE, FonixCore.runNodeData(core, node, bursts(100, 10, 40), new int[1]));

    String[] word = new String[1];
    String[][] phones = new String[1][];
    int[][] starts = new int[1][], ends = new int[1][];
    assertEquals(FNX_ERR_NONE, FonixCore.getFirstPhoneticResult(core, word, null, null, null, null, null, null, starts, phones, ends, null));
    assertEquals("cat", word[0]);
    assertArrayEquals(new String[] {"k", "\u00e6", "t"}, phones[0]);
    assertArrayEquals(new int[] {10, 20, 30}, starts[0]);
    // The 30 burst frames, 10 to 39, split evenly over cat's three phonemes: 10 to 19, 20 to 29
    // and 30 to 39.
    assertArrayEquals(new int[] {19, 29, 39}, ends[0]);
    assertEquals(FNX_ERR_NONE, FonixCore.getNextPhoneticResult(core, word, null, null, null, null, null, null, phones, null, null));
    assertArrayEquals(new String[] {"o", "x"}, phones[0]);
    // Past the last of the two results, the call reports invalid API call and leaves an empty
    // phoneme array.
    assertEquals(FNX_ERR_INVALID_API_CALL, FonixCore.getNextPhoneticResult(core, word, null, null, null, null, null, null, phones, null, null));
    assertEquals(0, phones[0].length);

    String[] words = new String[2];
    String[][][] all = new String[1][][];
    assertEquals(FNX_ERR_NONE, FonixCore.getAllPhoneticResults(core, words, null, null, null, null, null, null, null, null, all, null, null));
    assertArrayEquals(new String[] {"cat", "ox"}, words);
    assertArrayEquals(new String[][] {{"k", "\u00e6", "t"}, {"o", "x"}}, all[0]);
  }

  @Test
  public void pronunciationsAndPhonemesAreGenerated() {
    // Cat is expected to give the spaced lower-case letters c a t, and b-2 to give only b.
    assertEquals("c a t", FonixCore.generatePron(core, new File("Cat")));
    String[] pron = new String[1];
    assertEquals(FNX_ERR_NONE, FonixCore.generatePronEx(core, new File("b-2"), pron));
    assertEquals("b", pron[0]);
    // NASA is expected to stay in capitals and Dog to be lower-cased.
    String[] asr = FonixCoreFile.createAsrPhonemes(core, FnxAsrType.FnxAsrTypeGeneral.swigValue(), new String[] {"NASA", "Dog"}, new Boolean[][] {{false, true}, {false}}, null);
    assertArrayEquals(new String[] {"N A S A", "d o g"}, asr);

    int[][] phonemes = new int[1][], scores = new int[1][], starts = new int[1][], ends = new int[1][];
    // Two bursts, frames 10 to 19 and 40 to 44, give two phonemes scoring 100 each, whose starts
    // and ends match the bursts.
    assertEquals(FNX_ERR_NONE, FonixCore.generatePhonemes(core, bursts(100, 10, 20, 40, 45), new int[] {16000}, phonemes, scores, starts, ends));
    assertArrayEquals(new int[] {1, 2}, phonemes[0]);
    assertArrayEquals(new int[] {100, 100}, scores[0]);
    assertArrayEquals(new int[] {10, 40}, starts[0]);
    assertArrayEquals(new int[] {19, 44}, ends[0]);
    // With 3200 in place of 16000, only the first burst is reported.
    assertEquals(FNX_ERR_NONE, FonixCore.generatePhonemes(core, bursts(100, 10, 20, 40, 45), new int[] {3200}, phonemes, scores, starts, ends));
    assertArrayEquals(new int[] {1}, phonemes[0]);
  }

  @Test
  public void speechNeedsATtsFile() throws Exception {
    // say fails until a TTS file is set; an empty file is enough here, but empty text is still
    // refused.
    assertEquals(FNX_ERR_INIT_SMALL_TTS, FonixCore.say(core, "hello"));
    assertEquals(FNX_ERR_NONE, FonixCore.setTtsFile(core, folder.newFile("voice.tts"), FnxLanguageId.FnxLanguageIdEnglish));
    assertEquals(FNX_ERR_NONE, FonixCore.say(core, "hello"));
    assertEquals(FNX_ERR_INVALID_ARGUMENT, FonixCore.say(core, ""));
  }

  @Test
  public void phoneticErrors() {
    // Each of these is expected to throw: a word without phonemes, an empty word, the phoneme abc,
    // and an empty map.
    for (Map<String, Collection<Collection<String>>> bad : asList(dictionary("a"), dictionary("", "a"), dictionary("a", "abc"),
        Collections.<String, Collection<Collection<String>>>emptyMap())) {
      try {
        FonixCore.createPhonemeAlignNode(core, "bad", bad);
        fail();
      } catch (IllegalArgumentException expected) {
      }
    }
    Map<String, Collection<Collection<String>>> noLetter = dictionary("ok", "o");
    noLetter.put("42", null);
    // A word of digits with no pronunciation is reported as an error code rather than thrown.
    assertEquals(FNX_ERR_INVALID_PRONUNCIATION, FonixCore.createPhonemeAlignNode(core, "n", noLetter));
    assertNull(FonixCore.generatePron(core, new File("123")));
    assertEquals(FNX_ERR_INVALID_PRONUNCIATION, FonixCore.generatePronEx(core, new File("123"), new String[1]));
    String[][] phones = new String[1][];
    // Asking for a first phonetic result before any run reports invalid API call and still sets an
    // empty array.
    assertEquals(FNX_ERR_INVALID_API_CALL, FonixCore.getFirstPhoneticResult(core, null, null, null, null, null, null, null, null, phones, null, null));
    assertEquals(0, phones[0].length);
  }
}
