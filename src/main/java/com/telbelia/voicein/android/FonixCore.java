/*
 * Exposes a native speech engine to Java as static methods that forward to FonixCoreJNI. Methods
 * that take an FnxCore turn it into a raw pointer with FnxCore.getCPtr and pass that pointer along
 * with the FnxCore object itself. Along the way they turn single File arguments into path strings
 * and single enum arguments into their swigValue() ints, and most return the native int status
 * unchanged. Extra outputs come back through arrays the caller passes in. Only the sample-buffer
 * overloads and the phonetic result methods do real work in Java: they copy audio out of a
 * ByteBuffer, or pack and unpack phoneme strings as ints holding one or two UTF-16 chars.
 */
package com.telbelia.voicein.android;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * implementing FonixCoreConstants lets the constants be used unqualified here; the class has no
 * fields, so any state shared between calls lives behind the core pointer on the native side.
 */
public class FonixCore implements FonixCoreConstants {
  public static int destroy(FnxCore core) {
    return FonixCoreJNI.destroy(FnxCore.getCPtr(core), core);
  }

  /**
   * the only method here that yields an FnxCore without taking one; every other core method
   * unwraps the object it returns through FnxCore.getCPtr.
   */
  public static FnxCore create() {
    return new FnxCore(FonixCoreJNI.create(), true);
  }

  public static int getError(FnxCore core, byte[] buffer) {
    return FonixCoreJNI.getError(FnxCore.getCPtr(core), core, buffer);
  }

  /**
   * takes a bare status int and no core, so it can be given the int returned by any other method
   * here without a core at hand.
   */
  public static int checkResults(int result) {
    return FonixCoreJNI.checkResults(result);
  }

  public static int setSerialNumber(FnxCore core, String serialNumber) {
    return FonixCoreJNI.setSerialNumber(FnxCore.getCPtr(core), core, serialNumber);
  }

  /**
   * path.toString() runs before the native call, so a null File throws NullPointerException in
   * Java and nothing reaches the native side; the same holds for every File.toString() and
   * swigValue() argument in this class.
   */
  public static int setSharedPath(FnxCore core, File path) {
    return FonixCoreJNI.setSharedPath(FnxCore.getCPtr(core), core, path.toString());
  }

  public static int setGeneralNNetFile(FnxCore core, String fileName, int type) {
    return FonixCoreJNI.setGeneralNNetFile(FnxCore.getCPtr(core), core, fileName, type);
  }

  public static int setDigitNNetFile(FnxCore core, String fileName) {
    return FonixCoreJNI.setDigitNNetFile(FnxCore.getCPtr(core), core, fileName);
  }

  public static int setDigitNNetFileEx(FnxCore core, String fileName) {
    return FonixCoreJNI.setDigitNNetFileEx(FnxCore.getCPtr(core), core, fileName);
  }

  public static int setAlphaNNetFile(FnxCore core, String fileName) {
    return FonixCoreJNI.setAlphaNNetFile(FnxCore.getCPtr(core), core, fileName);
  }

  public static int setCustomDictionary(FnxCore core, File file, boolean flag) {
    return FonixCoreJNI.setCustomDictionary(FnxCore.getCPtr(core), core, file.toString(), flag);
  }

  /**
   * returns the value itself, while the Ex form below returns an int status and hands the value
   * back through the caller's File array; the same pairing repeats for the shared path, TTS file,
   * wave input, ASR dictionary, alpha file, pron and n-best getters.
   */
  public static File getCustomDictionary(FnxCore core) {
    return FonixCoreJNI.getCustomDictionary(FnxCore.getCPtr(core), core);
  }

  public static int getCustomDictionaryEx(FnxCore core, File[] result) {
    return FonixCoreJNI.getCustomDictionaryEx(FnxCore.getCPtr(core), core, result);
  }

  public static int loadCustomNNetFile(FnxCore core, String fileName, int slot) {
    return FonixCoreJNI.loadCustomNNetFile(FnxCore.getCPtr(core), core, fileName, slot);
  }

  public static int unloadCustomNNetFile(FnxCore core, int slot) {
    return FonixCoreJNI.unloadCustomNNetFile(FnxCore.getCPtr(core), core, slot);
  }

  public static int setRejectionStrength(FnxCore core, int strength) {
    return FonixCoreJNI.setRejectionStrength(FnxCore.getCPtr(core), core, strength);
  }

  public static int setReplayInput(FnxCore core, boolean replay) {
    return FonixCoreJNI.setReplayInput(FnxCore.getCPtr(core), core, replay);
  }

  /**
   * the language enum is reduced to its swigValue() int here, so the native side sees only that
   * number.
   */
  public static int setTtsFile(FnxCore core, File file, FnxLanguageId languageId) {
    return FonixCoreJNI.setTtsFile(FnxCore.getCPtr(core), core, file.toString(), languageId.swigValue());
  }

  /**
   * passes the File array itself to the native call, unlike setWaveIn below, which sends the
   * native side one path string.
   */
  public static int setWaveInput(FnxCore core, File[] files) {
    return FonixCoreJNI.setWaveInput(FnxCore.getCPtr(core), core, files);
  }

  public static int setWaveIn(FnxCore core, File file) {
    return FonixCoreJNI.setWaveIn(FnxCore.getCPtr(core), core, file.toString());
  }

  public static int setAsrDictionaryFile(FnxCore core, File file) {
    return FonixCoreJNI.setAsrDictionaryFile(FnxCore.getCPtr(core), core, file.toString());
  }

  public static File getSharedPath(FnxCore core) {
    return FonixCoreJNI.getSharedPath(FnxCore.getCPtr(core), core);
  }

  public static int getSharedPathEx(FnxCore core, File[] result) {
    return FonixCoreJNI.getSharedPathEx(FnxCore.getCPtr(core), core, result);
  }

  public static int getRejectionStrength(FnxCore core) {
    return FonixCoreJNI.getRejectionStrength(FnxCore.getCPtr(core), core);
  }

  public static int getReplayInput(FnxCore core) {
    return FonixCoreJNI.getReplayInput(FnxCore.getCPtr(core), core);
  }

  /**
   * languageId is an array, not a single enum, so it is passed through without any swigValue()
   * conversion.
   */
  public static File getTtsFile(FnxCore core, FnxLanguageId[] languageId) {
    return FonixCoreJNI.getTtsFile(FnxCore.getCPtr(core), core, languageId);
  }

  public static int getTtsFileEx(FnxCore core, FnxLanguageId[] languageId, File[] result) {
    return FonixCoreJNI.getTtsFileEx(FnxCore.getCPtr(core), core, languageId, result);
  }

  /**
   * count is a caller-supplied int array passed through next to the returned File array, not
   * derived from it in Java.
   */
  public static File[] getWaveInput(FnxCore core, int[] count) {
    return FonixCoreJNI.getWaveInput(FnxCore.getCPtr(core), core, count);
  }

  public static int getWaveInputEx(FnxCore core, int[] count, File[][] result) {
    return FonixCoreJNI.getWaveInputEx(FnxCore.getCPtr(core), core, count, result);
  }

  public static File getAsrDictionaryFile(FnxCore core) {
    return FonixCoreJNI.getAsrDictionaryFile(FnxCore.getCPtr(core), core);
  }

  public static int getAsrDictionaryFileEx(FnxCore core, File[] result) {
    return FonixCoreJNI.getAsrDictionaryFileEx(FnxCore.getCPtr(core), core, result);
  }

  public static String getAlphaNNetFile(FnxCore core) {
    return FonixCoreJNI.getAlphaNNetFile(FnxCore.getCPtr(core), core);
  }

  public static int getAlphaNNetFileEx(FnxCore core, String[] result) {
    return FonixCoreJNI.getAlphaNNetFileEx(FnxCore.getCPtr(core), core, result);
  }

  public static int setDetectThresh(FnxCore core, int threshold) {
    return FonixCoreJNI.setDetectThresh(FnxCore.getCPtr(core), core, threshold);
  }

  public static int getDetectThresh(FnxCore core) {
    return FonixCoreJNI.getDetectThresh(FnxCore.getCPtr(core), core);
  }

  public static int setVowelDetection(FnxCore core, int value) {
    return FonixCoreJNI.setVowelDetection(FnxCore.getCPtr(core), core, value);
  }

  public static int getVowelDetection(FnxCore core) {
    return FonixCoreJNI.getVowelDetection(FnxCore.getCPtr(core), core);
  }

  public static int setSkipLeadFrames(FnxCore core, int frames) {
    return FonixCoreJNI.setSkipLeadFrames(FnxCore.getCPtr(core), core, frames);
  }

  public static int setDisableRejection(FnxCore core, boolean disable) {
    return FonixCoreJNI.setDisableRejection(FnxCore.getCPtr(core), core, disable);
  }

  public static int createKeyWordNode(FnxCore core, String nodeName, String[] words) {
    return FonixCoreJNI.createKeyWordNode(FnxCore.getCPtr(core), core, nodeName, words);
  }

  public static int changeNodeWords(FnxCore core, int node, String[] words) {
    return FonixCoreJNI.changeNodeWords(FnxCore.getCPtr(core), core, node, words);
  }

  public static int changeNodeWordsEx(FnxCore core, int node, String[] words, String[] prons) {
    return FonixCoreJNI.changeNodeWordsEx(FnxCore.getCPtr(core), core, node, words, prons);
  }

  public static int changeNodeGrammarEx(FnxCore core, int node, String grammar, String[] words, String[] prons) {
    return FonixCoreJNI.changeNodeGrammarEx(FnxCore.getCPtr(core), core, node, grammar, words, prons);
  }

  public static int writeNodeFile(FnxCore core, int node, File file) {
    return FonixCoreJNI.writeNodeFile(FnxCore.getCPtr(core), core, node, file.toString());
  }

  public static int readNodeFile(FnxCore core, File file) {
    return FonixCoreJNI.readNodeFile(FnxCore.getCPtr(core), core, file.toString());
  }

  public static int readNodeFileOffset(FnxCore core, File file, int offset) {
    return FonixCoreJNI.readNodeFileOffset(FnxCore.getCPtr(core), core, file.toString(), offset);
  }

  public static int destroyNodes(FnxCore core) {
    return FonixCoreJNI.destroyNodes(FnxCore.getCPtr(core), core);
  }

  /**
   * options and optionsCount are passed separately, with no check here that the count matches
   * options.length.
   */
  public static int createWordNodeEx(FnxCore core, String[] words, String[] prons, boolean connectedWords, Object[] options, int optionsCount) {
    return FonixCoreJNI.createWordNodeEx(FnxCore.getCPtr(core), core, words, prons, connectedWords, options, optionsCount);
  }

  public static int createAlphaNode(FnxCore core, String[] words, Object[] options, FnxLanguageId languageId) {
    return FonixCoreJNI.createAlphaNode(FnxCore.getCPtr(core), core, words, options, languageId.swigValue());
  }

  /**
   * changeType becomes its swigValue() int; a null changeType throws NullPointerException before
   * the native call.
   */
  public static int changeNodeData(FnxCore core, int node, String name, String[] words, FnxChangeType changeType, String[] prons, boolean connectors, Object[] options) {
    return FonixCoreJNI.changeNodeData(FnxCore.getCPtr(core), core, node, name, words, changeType.swigValue(), prons, connectors, options);
  }

  public static int destroyNode(FnxCore core, int node) {
    return FonixCoreJNI.destroyNode(FnxCore.getCPtr(core), core, node);
  }

  public static int setNodeRejectionStrength(FnxCore core, int node, int value) {
    return FonixCoreJNI.setNodeRejectionStrength(FnxCore.getCPtr(core), core, node, value);
  }

  public static int setNodeTrailingSilence(FnxCore core, int node, int value) {
    return FonixCoreJNI.setNodeTrailingSilence(FnxCore.getCPtr(core), core, node, value);
  }

  public static int setNodeLeadingSilence(FnxCore core, int node, int value) {
    return FonixCoreJNI.setNodeLeadingSilence(FnxCore.getCPtr(core), core, node, value);
  }

  public static int setNodeMaxRecord(FnxCore core, int node, int value) {
    return FonixCoreJNI.setNodeMaxRecord(FnxCore.getCPtr(core), core, node, value);
  }

  public static int setNodeRecordBackoff(FnxCore core, int node, int value) {
    return FonixCoreJNI.setNodeRecordBackoff(FnxCore.getCPtr(core), core, node, value);
  }

  public static int setNodeActivePercent(FnxCore core, int node, int value) {
    return FonixCoreJNI.setNodeActivePercent(FnxCore.getCPtr(core), core, node, value);
  }

  public static int setNodeMaxSearchPaths(FnxCore core, int node, int value) {
    return FonixCoreJNI.setNodeMaxSearchPaths(FnxCore.getCPtr(core), core, node, value);
  }

  public static int setNodeNBest(FnxCore core, int node, int value) {
    return FonixCoreJNI.setNodeNBest(FnxCore.getCPtr(core), core, node, value);
  }

  public static int setNodeAlphaNVariations(FnxCore core, int node, int value) {
    return FonixCoreJNI.setNodeAlphaNVariations(FnxCore.getCPtr(core), core, node, value);
  }

  public static int setNodePhoneticScoring(FnxCore core, int node, boolean enable) {
    return FonixCoreJNI.setNodePhoneticScoring(FnxCore.getCPtr(core), core, node, enable);
  }

  public static int getNodeRejectionStrength(FnxCore core, int node) {
    return FonixCoreJNI.getNodeRejectionStrength(FnxCore.getCPtr(core), core, node);
  }

  public static int getNodeTrailingSilence(FnxCore core, int node) {
    return FonixCoreJNI.getNodeTrailingSilence(FnxCore.getCPtr(core), core, node);
  }

  public static int getNodeLeadingSilence(FnxCore core, int node) {
    return FonixCoreJNI.getNodeLeadingSilence(FnxCore.getCPtr(core), core, node);
  }

  public static int getNodeMaxRecord(FnxCore core, int node) {
    return FonixCoreJNI.getNodeMaxRecord(FnxCore.getCPtr(core), core, node);
  }

  public static int getNodeRecordBackoff(FnxCore core, int node) {
    return FonixCoreJNI.getNodeRecordBackoff(FnxCore.getCPtr(core), core, node);
  }

  public static int getNodeActivePercent(FnxCore core, int node) {
    return FonixCoreJNI.getNodeActivePercent(FnxCore.getCPtr(core), core, node);
  }

  public static int getNodeMaxSearchPaths(FnxCore core, int node) {
    return FonixCoreJNI.getNodeMaxSearchPaths(FnxCore.getCPtr(core), core, node);
  }

  public static int getNodeNBest(FnxCore core, int node) {
    return FonixCoreJNI.getNodeNBest(FnxCore.getCPtr(core), core, node);
  }

  public static int getNodeAlphaNVariations(FnxCore core, int node) {
    return FonixCoreJNI.getNodeAlphaNVariations(FnxCore.getCPtr(core), core, node);
  }

  public static int getNodePhoneticScoring(FnxCore core, int node) {
    return FonixCoreJNI.getNodePhoneticScoring(FnxCore.getCPtr(core), core, node);
  }

  public static int ready(FnxCore core) {
    return FonixCoreJNI.ready(FnxCore.getCPtr(core), core);
  }

  /**
   * count goes through as given, with no check against samples.length in Java, so keeping it
   * within the array is up to the caller.
   */
  public static int setNodeRawAudioInput(FnxCore core, int node, short[] samples, int count) {
    return FonixCoreJNI.setNodeRawAudioInput(FnxCore.getCPtr(core), core, node, samples, count);
  }

  public static int resetAlpha(FnxCore core, int node) {
    return FonixCoreJNI.resetAlpha(FnxCore.getCPtr(core), core, node);
  }

  public static int runNode(FnxCore core, int node, int[] result) {
    return FonixCoreJNI.runNode(FnxCore.getCPtr(core), core, node, result);
  }

  public static int runNodes(FnxCore core, int[] nodes, int[] result) {
    return FonixCoreJNI.runNodes(FnxCore.getCPtr(core), core, nodes, result);
  }

  /**
   * compared with runNodes, this form adds an index array for the native call to use; runNodesData
   * below takes the same extra array.
   */
  public static int runNodesEx(FnxCore core, int[] nodes, int[] result, int[] index) {
    return FonixCoreJNI.runNodesEx(FnxCore.getCPtr(core), core, nodes, result, index);
  }

  public static int stopRecording(FnxCore core) {
    return FonixCoreJNI.stopRecording(FnxCore.getCPtr(core), core);
  }

  public static int incrementNBestResult(FnxCore core) {
    return FonixCoreJNI.incrementNBestResult(FnxCore.getCPtr(core), core);
  }

  public static int incrementNBestResultEx(FnxCore core, int[] result) {
    return FonixCoreJNI.incrementNBestResultEx(FnxCore.getCPtr(core), core, result);
  }

  public static int getUnrecognizedRawData(FnxCore core, int node, short[][] data, int[] count) {
    return FonixCoreJNI.getUnrecognizedRawData(FnxCore.getCPtr(core), core, node, data, count);
  }

  public static int getRawData(FnxCore core, int unrecognizedNode, int recognizedNode, short[][] data, int[] count) {
    return FonixCoreJNI.getRawData(FnxCore.getCPtr(core), core, unrecognizedNode, recognizedNode, data, count);
  }

  public static int writeUnrecognizedData(FnxCore core, int node, File file, FnxCompressType compressType) {
    return FonixCoreJNI.writeUnrecognizedData(FnxCore.getCPtr(core), core, node, file.toString(), compressType.swigValue());
  }

  public static int writeRecognizedData(FnxCore core, int unrecognizedNode, int recognizedNode, File file, FnxCompressType compressType) {
    return FonixCoreJNI.writeRecognizedData(FnxCore.getCPtr(core), core, unrecognizedNode, recognizedNode, file.toString(), compressType.swigValue());
  }

  /**
   * phonemes come back here as raw ints in a caller-supplied int[][]; unlike the phonetic result
   * methods further down, nothing is decoded into strings.
   */
  public static int generatePhonemes(FnxCore core, short[] samples, int[] count, int[][] phonemes, int[][] scores, int[][] startFrames, int[][] endFrames) {
    return FonixCoreJNI.generatePhonemes(FnxCore.getCPtr(core), core, samples, count, phonemes, scores, startFrames, endFrames);
  }

  public static String generatePron(FnxCore core, File word) {
    return FonixCoreJNI.generatePron(FnxCore.getCPtr(core), core, word.toString());
  }

  public static int generatePronEx(FnxCore core, File word, String[] result) {
    return FonixCoreJNI.generatePronEx(FnxCore.getCPtr(core), core, word.toString(), result);
  }

  public static int say(FnxCore core, String text) {
    return FonixCoreJNI.say(FnxCore.getCPtr(core), core, text);
  }

  public static int writeInputWave(FnxCore core, File file) {
    return FonixCoreJNI.writeInputWave(FnxCore.getCPtr(core), core, file.toString());
  }

  public static int writeInputWaveEx(FnxCore core, File file, FnxCompressType compressType) {
    return FonixCoreJNI.writeInputWaveEx(FnxCore.getCPtr(core), core, file.toString(), compressType.swigValue());
  }

  public static int setConcurrentRecog(FnxCore core, boolean enable) {
    return FonixCoreJNI.setConcurrentRecog(FnxCore.getCPtr(core), core, enable);
  }

  public static int getConcurrentRecog(FnxCore core) {
    return FonixCoreJNI.getConcurrentRecog(FnxCore.getCPtr(core), core);
  }

  public static int setDetectSpeech(FnxCore core, boolean enable) {
    return FonixCoreJNI.setDetectSpeech(FnxCore.getCPtr(core), core, enable);
  }

  public static int getDetectSpeech(FnxCore core) {
    return FonixCoreJNI.getDetectSpeech(FnxCore.getCPtr(core), core);
  }

  public static int changeNodeGrammar(FnxCore core, int node, String grammar) {
    return FonixCoreJNI.changeNodeGrammar(FnxCore.getCPtr(core), core, node, grammar);
  }

  /**
   * the FromString variants take words, prons and options as single strings, where their siblings
   * take String arrays.
   */
  public static int changeNodeWordsExFromString(FnxCore core, int node, String words, String prons) {
    return FonixCoreJNI.changeNodeWordsExFromString(FnxCore.getCPtr(core), core, node, words, prons);
  }

  public static int createAlphaNodeFromString(FnxCore core, String nodeName, String words, String options) {
    return FonixCoreJNI.createAlphaNodeFromString(FnxCore.getCPtr(core), core, nodeName, words, options);
  }

  public static int createDigitNode(FnxCore core, String nodeName, String flags) {
    return FonixCoreJNI.createDigitNode(FnxCore.getCPtr(core), core, nodeName, flags);
  }

  public static int createGrammarNode(FnxCore core, String nodeName, String grammar) {
    return FonixCoreJNI.createGrammarNode(FnxCore.getCPtr(core), core, nodeName, grammar);
  }

  public static int createGrammarNodeEx(FnxCore core, String nodeName, int type, String[] words, String[] prons, boolean connectors, int count) {
    return FonixCoreJNI.createGrammarNodeEx(FnxCore.getCPtr(core), core, nodeName, type, words, prons, connectors, count);
  }

  public static int createKeyWordNodeFromString(FnxCore core, String nodeName, String words) {
    return FonixCoreJNI.createKeyWordNodeFromString(FnxCore.getCPtr(core), core, nodeName, words);
  }

  public static int createPhoneticNode(FnxCore core, String nodeName, String pron) {
    return FonixCoreJNI.createPhoneticNode(FnxCore.getCPtr(core), core, nodeName, pron);
  }

  public static int createWordNode(FnxCore core, String nodeName, String[] words) {
    return FonixCoreJNI.createWordNode(FnxCore.getCPtr(core), core, nodeName, words);
  }

  public static int createWordNodeExFromString(FnxCore core, String nodeName, String words, String prons, boolean connectedWords, String options, int optionsCount) {
    return FonixCoreJNI.createWordNodeExFromString(FnxCore.getCPtr(core), core, nodeName, words, prons, connectedWords, options, optionsCount);
  }

  public static int runNodeData(FnxCore core, int node, short[] samples, int[] result) {
    // wraps the single node in a one-element array and passes a null index, so every runNodeData
    // overload reuses the multi-node native entry; a null samples array is sent with length 0
    // instead of throwing.
    return FonixCoreJNI.runNodesData(FnxCore.getCPtr(core), core, new int[] {node}, samples, 0, (samples != null) ? samples.length : 0, result, null);
  }

  public static int runNodeData(FnxCore core, int node, short[] samples, int offset, int length, int[] result) {
    // offset and length are passed unchecked, so they must describe a range inside samples.
    return FonixCoreJNI.runNodesData(FnxCore.getCPtr(core), core, new int[] {node}, samples, offset, length, result, null);
  }

  public static int runNodeData(FnxCore core, int node, ByteBuffer buffer, int byteLength, int[] result) {
    // the view starts at the buffer's current position and uses its byte order at this moment, so
    // little-endian audio needs buffer.order set before the call; the view keeps its own position,
    // so buffer's position is left where it was.
    ShortBuffer shorts = buffer.asShortBuffer();
    // a view buffer has no backing array, so copy the samples out
    short[] samples = new short[byteLength/2];
    // fills the whole array or throws BufferUnderflowException if fewer than byteLength/2 shorts
    // remain after the position, in which case the native call never runs.
    shorts.get(samples);
    return FonixCoreJNI.runNodesData(FnxCore.getCPtr(core), core, new int[] {node}, samples, 0, samples.length, result, null);
  }

  public static int runNodesData(FnxCore core, int[] nodes, short[] samples, int[] result, int[] index) {
    // the same null handling as the single-node form: null samples become length 0, and offset 0
    // with the full length is used otherwise.
    return FonixCoreJNI.runNodesData(FnxCore.getCPtr(core), core, nodes, samples, 0, (samples != null) ? samples.length : 0, result, index);
  }

  public static int runNodesData(FnxCore core, int[] nodes, short[] samples, int offset, int length, int[] result, int[] index) {
    return FonixCoreJNI.runNodesData(FnxCore.getCPtr(core), core, nodes, samples, offset, length, result, index);
  }

  public static int runNodesData(FnxCore core, int[] nodes, ByteBuffer buffer, int byteLength, int[] result, int[] index) {
    // same copy as the single-node ByteBuffer overload: byte order and starting point come from
    // buffer, and its own position is not moved.
    ShortBuffer shorts = buffer.asShortBuffer();
    // a view buffer has no backing array, so copy the samples out
    short[] samples = new short[byteLength/2];
    shorts.get(samples);
    return FonixCoreJNI.runNodesData(FnxCore.getCPtr(core), core, nodes, samples, 0, samples.length, result, index);
  }

  /**
   * score, startFrame, endFrame and count are caller arrays passed straight to the native call;
   * getNextAsrResult below takes the same set.
   */
  public static String getFirstAsrResult(FnxCore core, int[] score, int[] startFrame, int[] endFrame, int[] count) {
    return FonixCoreJNI.getFirstAsrResult(FnxCore.getCPtr(core), core, score, startFrame, endFrame, count);
  }

  public static String getNextAsrResult(FnxCore core, int[] score, int[] startFrame, int[] endFrame, int[] count) {
    return FonixCoreJNI.getNextAsrResult(FnxCore.getCPtr(core), core, score, startFrame, endFrame, count);
  }

  // each int holds one phoneme of one or two UTF-16 chars, first char in the low 16 bits
  private static String[] decodePhonemesWord(int[] unicode) {
    // one two-char scratch array is reused for every phoneme, which works because new
    // String(char[], int, int) copies the chars it takes.
    char[] cUnicode = new char[2];
    String[] phonemes = new String[unicode.length];
    for(int iPhoneme = 0; iPhoneme < unicode.length; iPhoneme++) {
      cUnicode[0] = (char)(unicode[iPhoneme]&0xFFFF);
      // the unsigned shift keeps a high char of 0x8000 or more from spreading the sign bit; for
      // example 0x00620061 gives 'a' low and 'b' high, so "ab".
      cUnicode[1] = (char)(unicode[iPhoneme]>>>Character.SIZE);
      // a high half of zero always yields a one-char string, so 0x00000061 decodes to "a".
      phonemes[iPhoneme] = new String(cUnicode, 0, cUnicode[1] == 0 ? 1 : 2);
    }

    return phonemes;
  }

  /**
   * decodes one row per word; a null row makes decodePhonemesWord throw NullPointerException on
   * unicode.length.
   */
  private static String[][] decodePhonemes(int[][] unicode) {
    String[][] phonemes = new String[unicode.length][];
    for(int iWord = 0; iWord < unicode.length; iWord++) {
      phonemes[iWord] = decodePhonemesWord(unicode[iWord]);
    }
    return phonemes;
  }

  public static int getAllPhoneticResults(FnxCore core, String[] recognizedText, int[] recognizedCount, String[][] recognizedPron, int[][] pronWeight, int[] pnAlignmentError, int[][] pStartFrames, int[][] pEndFrames, int[][] pScores, int[][][] pPhoneticDetails, String[][][] ppPhone, int[][][] pPhoneticDetailsEnd, int[][][] pPhoneticDetailsScore) {
    // a one-slot int holder is made only when the caller asked for phones; with ppPhone null, the
    // native call gets null for that output and nothing is decoded.
    int[][][] phoneUnicode = (ppPhone != null) ? new int[1][][] : null;
    // this check runs before the native call, so an empty ppPhone fails without touching the core.
    if(ppPhone != null && ppPhone.length == 0) throw new IllegalArgumentException("pppPhoneUnicode has 0 length");
    int result = FonixCoreJNI.getAllPhoneticResults(FnxCore.getCPtr(core), core, recognizedText, recognizedCount, recognizedPron, pronWeight, pnAlignmentError, pStartFrames, pEndFrames, pScores, pPhoneticDetails, phoneUnicode, pPhoneticDetailsEnd, pPhoneticDetailsScore);
    // only ppPhone[0] is written, replacing whatever it held, with one String array per word
    // decoded from the native ints.
    if(phoneUnicode != null) ppPhone[0] = decodePhonemes(phoneUnicode[0]);
    return result;
  }

  public static int getAllResults(FnxCore core, String[] recognizedText, int[] recognizedCount, String[][] recognizedPron, int[][] pronWeight, int[] pnAlignmentError) {
    return FonixCoreJNI.getAllResults(FnxCore.getCPtr(core), core, recognizedText, recognizedCount, recognizedPron, pronWeight, pnAlignmentError);
  }

  public static int getFirstPhoneticResult(FnxCore core, String[] pText, Object[] options, int[] pNodeId, int[] pAlignmentError, int[] pRecogRegions, int[] pStartFrames, int[] pEndFrames, int[][] pPhoneticDetails, String[][] pPhone, int[][] pPhoneticDetailsEnd, int[][] pPhoneticDetailsScore) {
    // single-word form of the same pattern: the native side fills an int[] slot, and it is turned
    // into phoneme strings after the call.
    int[][] pPhoneUnicode = (pPhone != null) ? new int[1][] : null;
    if(pPhone != null && pPhone.length == 0) throw new IllegalArgumentException("ppPhoneUnicode has 0 length");
    int result = FonixCoreJNI.getFirstPhoneticResult(FnxCore.getCPtr(core), core, pText, options, pNodeId, pAlignmentError, pRecogRegions, pStartFrames, pEndFrames, pPhoneticDetails, pPhoneUnicode, pPhoneticDetailsEnd, pPhoneticDetailsScore);
    // only pPhone[0] is replaced; the result is one string per packed int, as traced in
    // decodePhonemesWord.
    if(pPhoneUnicode != null) pPhone[0] = decodePhonemesWord(pPhoneUnicode[0]);
    return result;
  }

  public static int getFirstResult(FnxCore core, String[] pText, Object[] options, int[] pAlignmentError, int[] pRecogRegions, int[] pStartFrames, int[] pEndFrames) {
    return FonixCoreJNI.getFirstResult(FnxCore.getCPtr(core), core, pText, options, pAlignmentError, pRecogRegions, pStartFrames, pEndFrames);
  }

  public static int getNextPhoneticResult(FnxCore core, String[] pText, Object[] options, int[] pAlignmentError, int[] pRecogRegions, int[] pStartFrames, int[] pEndFrames, int[][] pPhoneticDetails, String[][] pPhone, int[][] pPhoneticDetailsEnd, int[][] pPhoneticDetailsScore) {
    // same holder, empty-array check and decoding as getFirstPhoneticResult, before and after its
    // own native call.
    int[][] pPhoneUnicode = (pPhone != null) ? new int[1][] : null;
    if(pPhone != null && pPhone.length == 0) throw new IllegalArgumentException("ppPhoneUnicode has 0 length");
    int result = FonixCoreJNI.getNextPhoneticResult(FnxCore.getCPtr(core), core, pText, options, pAlignmentError, pRecogRegions, pStartFrames, pEndFrames, pPhoneticDetails, pPhoneUnicode, pPhoneticDetailsEnd, pPhoneticDetailsScore);
    if(pPhoneUnicode != null) pPhone[0] = decodePhonemesWord(pPhoneUnicode[0]);
    return result;
  }

  public static int getNextResult(FnxCore core, String[] pText, Object[] options, int[] pAlignmentError, int[] pStartFrames, int[] pEndFrames) {
    return FonixCoreJNI.getNextResult(FnxCore.getCPtr(core), core, pText, options, pAlignmentError, pStartFrames, pEndFrames);
  }

  public static int getPhonemeAlignResults(FnxCore core, String[][] pWords, int[] pWordCount, String[][][] pPhonemes, int[][] pPhonemeCounts, int[][] pStartFrames, int[][] pEndFrames, int[][] pScores, int[][][] pPhoneticDetails, String[][][] ppPhone, int[][][] pPhoneticDetailsEnd, int[][][] pPhoneticDetailsScore) {
    // same pattern as getAllPhoneticResults: one holder slot, a check before the native call, and
    // per-word decoding into ppPhone[0] afterwards.
    int[][][] pppPhoneUnicode = (ppPhone != null) ? new int[1][][] : null;
    if(ppPhone != null && ppPhone.length == 0) throw new IllegalArgumentException("pppPhoneUnicode has 0 length");
    int result = FonixCoreJNI.getPhonemeAlignResults(FnxCore.getCPtr(core), core, pWords, pWordCount, pPhonemes, pPhonemeCounts, pStartFrames, pEndFrames, pScores, pPhoneticDetails, pppPhoneUnicode, pPhoneticDetailsEnd, pPhoneticDetailsScore);
    if(pppPhoneUnicode != null) ppPhone[0] = decodePhonemes(pppPhoneUnicode[0]);
    return result;
  }

  public static int createPhonemeAlignNode(FnxCore hCore, String wszNodeName, Map<String, Collection<Collection<String>>> dictionary) {
    // all argument checks run before any native call, so a bad dictionary throws in Java and
    // leaves the core untouched.
    if(hCore == null) throw new NullPointerException("hCore is null");
    if(wszNodeName == null) throw new NullPointerException("wszNodeName is null");
    if(dictionary == null) throw new NullPointerException("dictionary is null");
    if(dictionary.size() == 0) throw new IllegalArgumentException("dictionary is empty");
    Set<Map.Entry<String, Collection<Collection<String>>>> dictionaryEntries = dictionary.entrySet();
    // the four arrays are parallel: index iWord holds the same word, its pronunciation count, its
    // per-pronunciation phoneme counts and its packed phonemes.
    String[] word = new String[dictionary.size()];
    int[] pronCount = new int[dictionary.size()];
    int[][] phonemeCount = new int[dictionary.size()][];
    int[][][] pppPhonemeUnicode = new int[dictionary.size()][][];
    int iWord = 0;
    // the map's iteration order sets each word's index, so a HashMap gives no fixed order while a
    // LinkedHashMap keeps insertion order.
    for (Map.Entry<String, Collection<Collection<String>>> dictionaryEntry : dictionaryEntries) {
      word[iWord] = dictionaryEntry.getKey();
      if(word[iWord] == null) throw new NullPointerException("word["+iWord+"] is null");
      if(word[iWord].length() == 0) throw new IllegalArgumentException("word["+iWord+"] is empty");
      Collection<Collection<String>> pronunciations = dictionaryEntry.getValue();
      // a null or empty pronunciation collection is allowed and gives count 0, leaving that word's
      // phonemeCount and pppPhonemeUnicode rows null.
      pronCount[iWord] = (pronunciations == null) ? 0 : pronunciations.size();
      if(pronCount[iWord] > 0) {
        phonemeCount[iWord] = new int[pronCount[iWord]];
        pppPhonemeUnicode[iWord] = new int[pronCount[iWord]][];
        int iPron = 0;
        for (Collection<String> pronunciation : pronunciations) {
          if(pronunciation == null) throw new NullPointerException("pronunciation["+iWord+"]["+iPron+"] is null");
          if(pronunciation.size() == 0) throw new IllegalArgumentException("pronunciation["+iWord+"]["+iPron+"] is empty");
          phonemeCount[iWord][iPron] = pronunciation.size();
          pppPhonemeUnicode[iWord][iPron] = new int[pronunciation.size()];
          int iPhoneme = 0;
          for (String phoneme : pronunciation) {
            if(phoneme == null) throw new NullPointerException("phoneme["+iWord+"]["+iPron+"]["+iPhoneme+"] is null");
            // toCharArray counts UTF-16 units, so a code point outside the basic plane is two
            // chars and takes the case 2 branch.
            char[] cPhoneme = phoneme.toCharArray();
            // pack one or two UTF-16 chars into an int, first char in the low 16 bits
            switch(cPhoneme.length) {
            case 1:
              pppPhonemeUnicode[iWord][iPron][iPhoneme] = cPhoneme[0];
              break;
            case 2:
              // mirrors decodePhonemesWord; "ab" packs to 0x61 | (0x62 << 16) = 0x00620061, and a
              // high char of 0x8000 or more sets the sign bit, which the decoder's unsigned shift
              // undoes.
              pppPhonemeUnicode[iWord][iPron][iPhoneme] = cPhoneme[0]|(cPhoneme[1]<<Character.SIZE);
              break;
            default:
              // an empty phoneme string lands here with length 0, as does any string of three or
              // more chars.
              throw new IllegalArgumentException("phoneme["+iWord+"]["+iPron+"]["+iPhoneme+"] has bad length "+cPhoneme.length);
            }
            iPhoneme++;
          }
          iPron++;
        }
      }
      iWord++;
    }
    // reached only once every word, pronunciation and phoneme has passed its checks; the node name
    // goes through as given, and the native side gets the counts along with the packed codes.
    return FonixCoreJNI.createPhonemeAlignNode(FnxCore.getCPtr(hCore), hCore, wszNodeName, word, pronCount, phonemeCount, pppPhonemeUnicode);
  }
}
