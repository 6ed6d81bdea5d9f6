package com.telbelia.voicein.android;

import java.io.File;

/**
 * FnxCore add ons that deal heavily with the file system
 */
public class FonixCoreFile {
  /**
   * Set project path.
   *
   * @param projectPath New project path.
   * @return FNX_ENGINE_SUCCESS or error code.
   */
  public static int setProjectPath(FnxCore core, File projectPath) {
    // A null projectPath throws NullPointerException here, before the native call. A null core
    // passes a 0 pointer.
    return FonixCoreFileJNI.setProjectPath(FnxCore.getCPtr(core), core, projectPath.toString());
  }

  /**
   * Enable or disable beeping on NFV recognition.
   *
   * @param beepOnRecognition Flag to enable/disable beeping on NFV recognition.
   * @return FNX_ENGINE_SUCCESS or error code.
   */
  public static int setBeepOnRecognition(FnxCore core, boolean beepOnRecognition) {
    return FonixCoreFileJNI.setBeepOnRecognition(FnxCore.getCPtr(core), core, beepOnRecognition);
  }

  /**
   * Set the first node ID to be used for domain recognition.
   *
   * @param firstNodeId First node ID to be used for domain recognition.
   * @return FNX_ENGINE_SUCCESS or error code.
   */
  public static int setFirstNodeId(FnxCore core, int firstNodeId) {
    return FonixCoreFileJNI.setFirstNodeId(FnxCore.getCPtr(core), core, firstNodeId);
  }

  /**
   * Retrieve project path.
   *
   * @return Result.
   */
  public static File getProjectPath(FnxCore core) {
    // Plain getters return the value directly, with no status code. The Ex variants return a
    // status code and pass the value back through the result array argument.
    return FonixCoreFileJNI.getProjectPath(FnxCore.getCPtr(core), core);
  }

  /**
   * Retrieve project path.
   *
   * @param result Result.
   * @return FNX_ENGINE_SUCCESS or error code.
   */
  public static int getProjectPathEx(FnxCore core, File[] result) {
    return FonixCoreFileJNI.getProjectPathEx(FnxCore.getCPtr(core), core, result);
  }

  /**
   * Return status of asset's high recognition beeping.
   *
   * @return Non-zero if asset beeps on high recognition.
   */
  public static int getBeepOnRecognition(FnxCore core) {
    return FonixCoreFileJNI.getBeepOnRecognition(FnxCore.getCPtr(core), core);
  }

  /**
   * Return rejection disable type.
   *
   * @return rejection disable type.
   */
  public static int getDisableRejection(FnxCore core) {
    return FonixCoreFileJNI.getDisableRejection(FnxCore.getCPtr(core), core);
  }

  /**
   * Create an empty node.
   *
   * @param nodeName Name of node to create.
   * @return FNX_ENGINE_SUCCESS or error code.
   */
  public static int createEmptyNode(FnxCore core, String nodeName) {
    // Every call passes the wrapper object alongside its pointer. This keeps the wrapper reachable
    // for the whole native call, so its finalizer cannot free the native object mid-call.
    return FonixCoreFileJNI.createEmptyNode(FnxCore.getCPtr(core), core, nodeName);
  }

  /**
   * Transform the internally stored name of a node.
   *
   * @param nodeId ID of node.
   * @param nodeName Name of node.
   * @return FNX_ENGINE_SUCCESS or error code.
   */
  public static int setNodeName(FnxCore core, int nodeId, String nodeName) {
    // nodeId is forwarded unchecked. The native side decides what an unknown ID does.
    return FonixCoreFileJNI.setNodeName(FnxCore.getCPtr(core), core, nodeId, nodeName);
  }

  /**
   * Retrieve internally stored node name from node ID.
   *
   * @param nodeId ID of node for which name is being retrieved.
   * @return Result.
   */
  public static String getNodeName(FnxCore core, int nodeId) {
    return FonixCoreFileJNI.getNodeName(FnxCore.getCPtr(core), core, nodeId);
  }

  /**
   * Retrieve internally stored node name from node ID.
   *
   * @param nodeId ID of node for which name is being retrieved.
   * @param result Result.
   * @return FNX_ENGINE_SUCCESS or error code.
   */
  public static int getNodeNameEx(FnxCore core, int nodeId, String[] result) {
    return FonixCoreFileJNI.getNodeNameEx(FnxCore.getCPtr(core), core, nodeId, result);
  }

  /**
   * Retrieve internally stored node ID from node name.
   *
   * @param nodeName Name of node for which ID is being retrieved.
   * @return Result.
   */
  public static int getNodeId(FnxCore core, String nodeName) {
    // The name-to-ID lookup is the inverse of getNodeName. Nothing here checks for a null or empty
    // name.
    return FonixCoreFileJNI.getNodeId(FnxCore.getCPtr(core), core, nodeName);
  }

  /**
   * Retrieve all words associated with a node.
   *
   * @param nodeId ID of node for which words are to be retrieved.
   * @param result Result.
   * @return FNX_ENGINE_SUCCESS or error code.
   */
  public static int getNodeWords(FnxCore core, int nodeId, String[][] result) {
    return FonixCoreFileJNI.getNodeWords(FnxCore.getCPtr(core), core, nodeId, result);
  }

  /**
   * Returns first node ID in system.
   *
   * @return Result.
   */
  public static int getFirstNodeId(FnxCore core) {
    // Enumerate nodes by starting with this ID and then calling getNextNodeId with each ID
    // returned.
    return FonixCoreFileJNI.getFirstNodeId(FnxCore.getCPtr(core), core);
  }

  /**
   * Returns the next node ID after the last ID found in the system.
   *
   * @param lastId Last node ID found.
   * @param internalUse For internal use only.
   * @return Result.
   */
  public static int getNextNodeId(FnxCore core, int lastId, int internalUse) {
    // lastId should be the ID returned by the previous call. internalUse is forwarded as given.
    return FonixCoreFileJNI.getNextNodeId(FnxCore.getCPtr(core), core, lastId, internalUse);
  }

  /**
   * Generates proper phonetic transcriptions for recognition of words.
   *
   * @param asrType Type of speech.
   * @param vocabWords Vocabulary words to be pronounced.
   * @param vocabAcronyms Are specified vocabWords acronyms.
   * @param vocabForeigns Are specified vocabWords of foreign origin.
   * @return Result.
   */
  public static String[] createAsrPhonemes(FnxCore core, int asrType, String[] vocabWords, Boolean[][] vocabAcronyms, Boolean[][] vocabForeigns) {
    // Word and flag arrays are passed through unchanged. No check is made here that vocabAcronyms
    // and vocabForeigns line up with vocabWords.
    return FonixCoreFileJNI.createAsrPhonemes(FnxCore.getCPtr(core), core, asrType, vocabWords, vocabAcronyms, vocabForeigns);
  }

  /**
   * Generates proper phonetic transcriptions for recognition of words.
   *
   * @param asrType Type of speech.
   * @param vocabWords Vocabulary words to be pronounced.
   * @param vocabAcronyms Are specified vocabWords acronyms.
   * @param vocabForeigns Are specified vocabWords of foreign origin.
   * @param result Result.
   * @return FNX_ENGINE_SUCCESS or error code.
   */
  public static int createAsrPhonemesEx(FnxCore core, int asrType, String[] vocabWords, Boolean[][] vocabAcronyms, Boolean[][] vocabForeigns, String[][] result) {
    // Same inputs as createAsrPhonemes, but the phonemes come back through result and the return
    // value is a status code.
    return FonixCoreFileJNI.createAsrPhonemesEx(FnxCore.getCPtr(core), core, asrType, vocabWords, vocabAcronyms, vocabForeigns, result);
  }

}
