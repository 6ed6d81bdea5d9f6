/*
 * Declares the Java side of the native speech core: a static block loads six shared libraries, and
 * every other member is a static native method. create returns a long. Every other method except
 * checkResults takes a long together with an FnxCore object. Through that pair the calls configure
 * the core, build and tune recognition nodes, run them on live or supplied audio, read results and
 * speak text. Values beyond the int return come back through array parameters, which native code
 * can fill because Java passes array references. The class is package-private, so only code in
 * this package can reach these methods.
 */
package com.telbelia.voicein.android;

import java.io.File;

class FonixCoreJNI {
  static {
    // The libraries load in the listed order the first time the class is initialized. If any one
    // can't be found, loadLibrary throws UnsatisfiedLinkError, class initialization fails, and
    // none of the native methods below can be called. A library that is already loaded by the same
    // class loader, for example by another JNI class in this package, isn't loaded again.
    System.loadLibrary("FonixCommon_audio_null-42");
    System.loadLibrary("FonixCommon-42");
    System.loadLibrary("FonixCoreSay-42");
    System.loadLibrary("FonixAsr-42");
    System.loadLibrary("FonixCore-42");
    System.loadLibrary("FonixCore_java_wrap-42");
  }

  /**
   * create is one of only two methods without the long and FnxCore pair, and its long result has
   * the type that every other call takes first.
   */
  public final native static long create();
  public final native static int  destroy(long jarg1, FnxCore jarg1_);
  /**
   * getError fills a byte[] that the caller supplies instead of returning a String, so the caller
   * allocates the buffer and decides its size.
   */
  public final native static int  getError(long jarg1, FnxCore jarg1_, byte[] jarg2);
  /**
   * checkResults takes only an int and no core pair, so it can be called without any core at hand.
   */
  public final native static int  checkResults(int jarg1);
  public final native static int  setSerialNumber(long jarg1, FnxCore jarg1_, String jarg2);
  public final native static int  setSharedPath(long jarg1, FnxCore jarg1_, String jarg2);
  public final native static int  setGeneralNNetFile(long jarg1, FnxCore jarg1_, String jarg2, int jarg3);
  public final native static int  setDigitNNetFile(long jarg1, FnxCore jarg1_, String jarg2);
  public final native static int  setDigitNNetFileEx(long jarg1, FnxCore jarg1_, String jarg2);
  public final native static int  setAlphaNNetFile(long jarg1, FnxCore jarg1_, String jarg2);
  public final native static int  setCustomDictionary(long jarg1, FnxCore jarg1_, String jarg2, boolean jarg3);
  /**
   * Getters come in two shapes. The plain form returns the value directly. The Ex form returns an
   * int and takes an array whose element can receive the value, here a File[].
   */
  public final native static File getCustomDictionary(long jarg1, FnxCore jarg1_);
  public final native static int  getCustomDictionaryEx(long jarg1, FnxCore jarg1_, File[] jarg2);
  public final native static int  loadCustomNNetFile(long jarg1, FnxCore jarg1_, String jarg2, int jarg3);
  public final native static int  unloadCustomNNetFile(long jarg1, FnxCore jarg1_, int jarg2);
  public final native static int  setRejectionStrength(long jarg1, FnxCore jarg1_, int jarg2);
  public final native static int  setReplayInput(long jarg1, FnxCore jarg1_, boolean jarg2);
  public final native static int  setTtsFile(long jarg1, FnxCore jarg1_, String jarg2, int jarg3);
  public final native static int  setWaveInput(long jarg1, FnxCore jarg1_, File[] jarg2);
  public final native static int  setWaveIn(long jarg1, FnxCore jarg1_, String jarg2);
  public final native static int  setAsrDictionaryFile(long jarg1, FnxCore jarg1_, String jarg2);
  public final native static File getSharedPath(long jarg1, FnxCore jarg1_);
  public final native static int  getSharedPathEx(long jarg1, FnxCore jarg1_, File[] jarg2);
  public final native static int  getRejectionStrength(long jarg1, FnxCore jarg1_);
  public final native static int  getReplayInput(long jarg1, FnxCore jarg1_);
  public final native static File getTtsFile(long jarg1, FnxCore jarg1_, FnxLanguageId[] jarg2);
  public final native static int  getTtsFileEx(long jarg1, FnxCore jarg1_, FnxLanguageId[] jarg2, File[] jarg3);
  /**
   * getWaveInput returns a File[] and also takes an int[]. getWaveInputEx moves the files into a
   * File[][], which frees the int return and lets the callee store a new File[] in an element.
   */
  public final native static File[] getWaveInput(long jarg1, FnxCore jarg1_, int[] jarg2);
  public final native static int  getWaveInputEx(long jarg1, FnxCore jarg1_, int[] jarg2, File[][] jarg3);
  public final native static File getAsrDictionaryFile(long jarg1, FnxCore jarg1_);
  public final native static int  getAsrDictionaryFileEx(long jarg1, FnxCore jarg1_, File[] jarg2);
  public final native static String getAlphaNNetFile(long jarg1, FnxCore jarg1_);
  public final native static int  getAlphaNNetFileEx(long jarg1, FnxCore jarg1_, String[] jarg2);
  public final native static int  setDetectThresh(long jarg1, FnxCore jarg1_, int jarg2);
  public final native static int  getDetectThresh(long jarg1, FnxCore jarg1_);
  public final native static int  setVowelDetection(long jarg1, FnxCore jarg1_, int jarg2);
  public final native static int  getVowelDetection(long jarg1, FnxCore jarg1_);
  public final native static int  setSkipLeadFrames(long jarg1, FnxCore jarg1_, int jarg2);
  public final native static int  setDisableRejection(long jarg1, FnxCore jarg1_, boolean jarg2);
  public final native static int  createKeyWordNode(long jarg1, FnxCore jarg1_, String jarg2, String[] jarg3);
  /**
   * The FromString variants take all the words in one String, where the plain forms take a
   * String[].
   */
  public final native static int  createKeyWordNodeFromString(long jarg1, FnxCore jarg1_, String jarg2, String words);
  public final native static int  createGrammarNode(long jarg1, FnxCore jarg1_, String jarg2, String jarg3);
  public final native static int  createGrammarNodeEx(long jarg1, FnxCore jarg1_, String nodeName, int type, String[] words, String[] pronunciations, boolean connectors, int count);
  public final native static int  changeNodeWords(long jarg1, FnxCore jarg1_, int nodeId, String[] words);
  public final native static int  changeNodeWordsEx(long jarg1, FnxCore jarg1_, int nodeId, String[] words, String[] jpron);
  public final native static int  changeNodeWordsExFromString(long jarg1, FnxCore jarg1_, int nodeId, String words, String jpron);
  public final native static int  changeNodeGrammar(long jarg1, FnxCore jarg1_, int nodeId, String grammar);
  public final native static int  changeNodeGrammarEx(long jarg1, FnxCore jarg1_, int nodeId, String jgrammar, String[] jwords, String[] jpron);
  public final native static int  writeNodeFile(long jarg1, FnxCore jarg1_, int nodeId, String fileName);
  public final native static int  readNodeFile(long jarg1, FnxCore jarg1_, String fileName);
  public final native static int  readNodeFileOffset(long jarg1, FnxCore jarg1_, String fileName, int jfseek);
  public final native static int  destroyNodes(long jarg1, FnxCore jarg1_);
  /**
   * Unlike createWordNode, createWordNodeEx takes no node name. Its options travel as an Object[]
   * with a separate optionsCount.
   */
  public final native static int  createWordNodeEx(long jarg1, FnxCore jarg1_, String[] jword, String[] jpronunciations, boolean connectedwords, Object[] options, int optionsCount);
  public final native static int  createWordNode(long jarg1, FnxCore jarg1_, String nodeName, String[] words);
  public final native static int  createWordNodeExFromString(long jarg1, FnxCore jarg1_, String jname, String jword, String pronunciation, boolean connectedwords, String options, int optionsCount);
  public final native static int  createAlphaNode(long jarg1, FnxCore jarg1_, String[] words, Object[] options, int languageId);
  public final native static int  createAlphaNodeFromString(long jarg1, FnxCore jarg1_, String jname, String words, String options);
  /**
   * Each input after the words adds one array level: int[] pronCount, int[][] phonemeCount and
   * int[][][] phonemes.
   */
  public final native static int  createPhonemeAlignNode(long jarg1, FnxCore jarg1_, String nodeName, String[] words, int[] pronCount, int[][] phonemeCount, int[][][] phonemes);
  /**
   * Each output parameter is one array level deeper than the value it carries, for example
   * String[][] pWords for a String[] of words. This lets native code place newly built arrays in
   * the element slots.
   */
  public final native static int  getPhonemeAlignResults(long jarg1, FnxCore jarg1_, String[][] pWords, int[] pWordCount, String[][][] pPhonemes, int[][] pPhonemeCounts, int[][] pStartFrames, int[][] pEndFrames, int[][] pScores,
      int[][][] pPhoneticDetails, int[][][] pPhoneticDetailsUnicode, int[][][] pPhoneticDetailsEnd, int[][][] pPhoneticDetailsScore);
  public final native static int  createDigitNode(long jarg1, FnxCore jarg1_, String jstrName, String jstrFlags);
  public final native static int  createPhoneticNode(long jarg1, FnxCore jarg1_, String jstrName, String jstrPron);
  public final native static int  changeNodeData(long jarg1, FnxCore jarg1_, int node, String jname, String[] jwords, int jchangeType, String[] jpronunciations, boolean jconnectors, Object[] joptions);
  public final native static int  destroyNode(long jarg1, FnxCore jarg1_, int jnodeId);
  /**
   * Each setNode method here has a getNode counterpart with the same suffix that takes only the
   * node id and returns an int. The setNodePhoneticScoring boolean, for example, is read back as
   * an int.
   */
  public final native static int  setNodeRejectionStrength(long jarg1, FnxCore jarg1_, int jnodeId, int rejectionStrength);
  public final native static int  setNodeTrailingSilence(long jarg1, FnxCore jarg1_, int jnodeId, int trailingSilence);
  public final native static int  setNodeLeadingSilence(long jarg1, FnxCore jarg1_, int jnodeId, int leadingSilence);
  public final native static int  setNodeMaxRecord(long jarg1, FnxCore jarg1_, int jnodeId, int maxRecord);
  public final native static int  setNodeRecordBackoff(long jarg1, FnxCore jarg1_, int jnodeId, int preBackoffCount);
  public final native static int  setNodeActivePercent(long jarg1, FnxCore jarg1_, int jnodeId, int activePercent);
  public final native static int  setNodeMaxSearchPaths(long jarg1, FnxCore jarg1_, int jnodeId, int maxSearchPaths);
  public final native static int  setNodeNBest(long jarg1, FnxCore jarg1_, int jnodeId, int jnBest);
  public final native static int  setNodeAlphaNVariations(long jarg1, FnxCore jarg1_, int jnodeId, int jpathVariations);
  public final native static int  setNodePhoneticScoring(long jarg1, FnxCore jarg1_, int jnodeId, boolean jenablephonscores);
  public final native static int  getNodeRejectionStrength(long jarg1, FnxCore jarg1_, int jnodeId);
  public final native static int  getNodeTrailingSilence(long jarg1, FnxCore jarg1_, int jnodeId);
  public final native static int  getNodeLeadingSilence(long jarg1, FnxCore jarg1_, int jnodeId);
  public final native static int  getNodeMaxRecord(long jarg1, FnxCore jarg1_, int jnodeId);
  public final native static int  getNodeRecordBackoff(long jarg1, FnxCore jarg1_, int jnodeId);
  public final native static int  getNodeActivePercent(long jarg1, FnxCore jarg1_, int jnodeId);
  public final native static int  getNodeMaxSearchPaths(long jarg1, FnxCore jarg1_, int jnodeId);
  public final native static int  getNodeNBest(long jarg1, FnxCore jarg1_, int jnodeId);
  public final native static int  getNodeAlphaNVariations(long jarg1, FnxCore jarg1_, int jnodeId);
  public final native static int  getNodePhoneticScoring(long jarg1, FnxCore jarg1_, int jnodeId);
  public final native static int  ready(long jarg1, FnxCore jarg1_);
  /**
   * Raw audio is passed as 16-bit samples in a short[], with the length given separately in
   * iLength.
   */
  public final native static int  setNodeRawAudioInput(long jarg1, FnxCore jarg1_, int lNodeID, short[] ps16Audio, int iLength);
  public final native static int  resetAlpha(long jarg1, FnxCore jarg1_, int lNodeID);
  public final native static int  runNode(long jarg1, FnxCore jarg1_, int lNodeID, int[] pResult);
  /**
   * runNodes takes no count. runNodesEx adds pnCount, and runNodesData adds raw audio, an offset
   * and a length ahead of the results.
   */
  public final native static int  runNodes(long jarg1, FnxCore jarg1_, int[] pNodeID, int[] pResult);
  public final native static int  runNodesEx(long jarg1, FnxCore jarg1_, int[] pnNodeIDs, int[] pResults, int[] pnCount);
  public final native static int  runNodesData(long jarg1, FnxCore jarg1_, int[] pnNodeIDs, short[] ps16Audio, int iOffset, int iLength, int[] pResults, int[] pnCount);
  public final native static int  stopRecording(long jarg1, FnxCore jarg1_);
  public final native static int  incrementNBestResult(long jarg1, FnxCore jarg1_);
  /**
   * incrementNBestResultEx adds an int[] that can carry a node result back, while the plain form
   * takes only the core pair.
   */
  public final native static int  incrementNBestResultEx(long jarg1, FnxCore jarg1_, int[] nodeResult);
  /**
   * A short[][] dataPtr lets native code store a newly allocated short[] in an element, which a
   * plain short[] parameter can't do. The matching length sits in the int[] dataLen.
   */
  public final native static int  getUnrecognizedRawData(long jarg1, FnxCore jarg1_, int unrecognizedNode, short[][] dataPtr, int[] dataLen);
  public final native static int  getRawData(long jarg1, FnxCore jarg1_, int unrecognizedNode, int recognizedNode, short[][] dataPtr, int[] dataLen);
  public final native static int  writeUnrecognizedData(long jarg1, FnxCore jarg1_, int unrecognizedNode, String fileName, int format);
  public final native static int  writeRecognizedData(long jarg1, FnxCore jarg1_, int unrecognizedNode, int recognizedNode, String fileName, int format);
  /**
   * Here the audio length is an int[], unlike the plain int in setNodeRawAudioInput, so a value
   * can be written back through it.
   */
  public final native static int  generatePhonemes(long jarg1, FnxCore jarg1_, short[] pAudio, int[] pAudioLen, int[][] pPhonemes, int[][] pScores, int[][] pStartFrames, int[][] pEndFrames);
  public final native static String generatePron(long jarg1, FnxCore jarg1_, String cpWord);
  /**
   * generatePron returns the pronunciation as a String, while generatePronEx returns an int and
   * passes the pronunciation through a String[].
   */
  public final native static int  generatePronEx(long jarg1, FnxCore jarg1_, String cpWord, String[] pEnhPron);
  public final native static int  say(long jarg1, FnxCore jarg1_, String pText);
  public final native static int  writeInputWave(long jarg1, FnxCore jarg1_, String cpFileName);
  public final native static int  writeInputWaveEx(long jarg1, FnxCore jarg1_, String cpFileName, int iFormat);
  public final native static int  setConcurrentRecog(long jarg1, FnxCore jarg1_, boolean enable);
  public final native static int  getConcurrentRecog(long jarg1, FnxCore jarg1_);
  public final native static int  setDetectSpeech(long jarg1, FnxCore jarg1_, boolean enable);
  public final native static int  getDetectSpeech(long jarg1, FnxCore jarg1_);
  /**
   * getFirstAsrResult and getNextAsrResult share one signature. Each returns the text and passes
   * score, frames and count through int arrays.
   */
  public final native static String getFirstAsrResult(long jarg1, FnxCore jarg1_, int[] score, int[] startFrame, int[] endFrame, int[] count);
  public final native static String getNextAsrResult(long jarg1, FnxCore jarg1_, int[] score, int[] startFrame, int[] endFrame, int[] count);
  /**
   * getAllPhoneticResults takes every parameter of getAllResults and adds frame and score arrays
   * plus four three-level detail arrays.
   */
  public final native static int  getAllPhoneticResults(long jarg1, FnxCore jarg1_, String[] recognizedText, int[] recognizedCount, String[][] recognizedPron, int[][] pronWeight, int[] pnAlignmentError, int[][] pStartFrames, int[][] pEndFrames, int[][] pScores,
      int[][][] pPhoneticDetails, int[][][] pPhoneticDetailsUnicode, int[][][] pPhoneticDetailsEnd, int[][][] pPhoneticDetailsScore);
  /**
   * getFirstPhoneticResult takes a pNodeId array that getNextPhoneticResult lacks. Its detail
   * arrays are two levels deep, one level fewer than in getAllPhoneticResults.
   */
  public final native static int  getFirstPhoneticResult(long jarg1, FnxCore jarg1_, String[] pText, Object[] options, int[] pNodeId, int[] pAlignmentError, int[] pRecogRegions, int[] pStartFrames, int[] pEndFrames, int[][] pPhoneticDetails, int[][] pPhoneticDetailsUnicode,
      int[][] pPhoneticDetailsEnd, int[][] pPhoneticDetailsScore);
  /**
   * getFirstResult takes pRecogRegions, which getNextResult lacks.
   */
  public final native static int  getFirstResult(long jarg1, FnxCore jarg1_, String[] pText, Object[] options, int[] pAlignmentError, int[] pRecogRegions, int[] pStartFrames, int[] pEndFrames);
  public final native static int  getAllResults(long jarg1, FnxCore jarg1_, String[] recognizedText, int[] recognizedCount, String[][] recognizedPron, int[][] pronWeight, int[] pnAlignmentError);
  public final native static int  getNextPhoneticResult(long jarg1, FnxCore jarg1_, String[] pText, Object[] options, int[] pAlignmentError, int[] pRecogRegions, int[] pStartFrames, int[] pEndFrames, int[][] pPhoneticDetails, int[][] pPhoneticDetailsUnicode,
      int[][] pPhoneticDetailsEnd, int[][] pPhoneticDetailsScore);
  public final native static int  getNextResult(long jarg1, FnxCore jarg1_, String[] pText, Object[] options, int[] pAlignmentError, int[] pStartFrames, int[] pEndFrames);

}
