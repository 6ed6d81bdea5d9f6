/*
 * Tests node management: creating each kind of node, reading back ids, names and words, editing
 * words and names, writing nodes to files and reading them back, node parameters, and error codes
 * for bad input. Node ids start at the value given to setFirstNodeId and grow by one per created
 * node. The words helper reads a node's word list through an out array and fails the test on any
 * error.
 */
package com.telbelia.voicein.android;

import static com.telbelia.voicein.android.FonixErrorConstants.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NodeTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  /**
   * JUnit makes a new instance for each test, so each test gets its own core, which end frees.
   */
  FnxCore core = new FnxCore();

  @After
  public void end() {
    core.delete();
  }

  String[] words(int node) {
    String[][] words = new String[1][];
    assertEquals(FNX_ERR_NONE, FonixCoreFile.getNodeWords(core, node, words));
    return words[0];
  }

  @Test
  public void nodesAreCreatedAndFound() {
    assertEquals(FNX_ERR_NONE, FonixCoreFile.setFirstNodeId(core, 5));
    // With the first id set to 5, the six nodes below get ids 5 to 10 in creation order.
    assertEquals(5, FonixCore.createWordNode(core, "colors", new String[] {"red", "green"}));
    assertEquals(6, FonixCore.createGrammarNodeEx(core, "answer", 0, new String[] {"yes", "no"}, null, false, 2));
    assertEquals(7, FonixCore.createDigitNode(core, "digits", "flags"));
    // With both nulls passed the alpha node is still created, and its word at index 25 is expected
    // to be z.
    assertEquals(8, FonixCore.createAlphaNode(core, null, null, FnxLanguageId.FnxLanguageIdEnglish));
    // Spaces around each bar-separated word are trimmed.
    assertEquals(9, FonixCore.createKeyWordNodeFromString(core, "colors", " stop | go "));
    assertEquals(10, FonixCoreFile.createEmptyNode(core, "empty"));

    assertEquals(5, FonixCoreFile.getNodeId(core, "colors"));
    assertEquals("digits", FonixCoreFile.getNodeName(core, 7));
    assertArrayEquals(new String[] {"stop", "go"}, words(9));
    // A digit node is expected to hold ten words.
    assertEquals(10, words(7).length);
    assertEquals("z", words(8)[25]);
    assertEquals(0, words(10).length);

    assertEquals(FNX_ERR_NONE, FonixCore.destroyNode(core, 6));
    assertEquals(5, FonixCoreFile.getFirstNodeId(core));
    // Destroying node 6 leaves a gap: the id after 5 is 7, and 10, the last, has no successor.
    assertEquals(7, FonixCoreFile.getNextNodeId(core, 5, 0));
    assertEquals(FNX_ERR_NODE_NOT_FOUND, FonixCoreFile.getNextNodeId(core, 10, 0));
    assertEquals(FNX_ERR_NODE_NOT_FOUND, FonixCoreFile.getNodeId(core, "answer"));
    // Ids are not reused: the next node gets 11, not the freed 6.
    assertEquals(11, FonixCore.createPhoneticNode(core, "sound", "h e l ou"));
    // The whole phoneme string becomes a single word.
    assertArrayEquals(new String[] {"h e l ou"}, words(11));
  }

  @Test
  public void nodesAreEdited() {
    int node = FonixCore.createWordNodeExFromString(core, "n", "a|b|c", "", false, "x|y|z", 3);
    assertEquals(FNX_ERR_NONE, FonixCore.changeNodeData(core, node, null, new String[] {"d"}, FnxChangeType.FnxChangeTypeAppend, null, false, null));
    assertArrayEquals(new String[] {"a", "b", "c", "d"}, words(node));
    // Delete removes each listed word, and a non-null name, here m, renames the node.
    assertEquals(FNX_ERR_NONE, FonixCore.changeNodeData(core, node, "m", new String[] {"b", "d"}, FnxChangeType.FnxChangeTypeDelete, null, false, null));
    assertArrayEquals(new String[] {"a", "c"}, words(node));
    assertEquals("m", FonixCoreFile.getNodeName(core, node));
    // Replace swaps the whole list for the given words.
    assertEquals(FNX_ERR_NONE, FonixCore.changeNodeData(core, node, null, new String[] {"e"}, FnxChangeType.FnxChangeTypeReplace, null, false, null));
    assertArrayEquals(new String[] {"e"}, words(node));
    assertEquals(FNX_ERR_NONE, FonixCore.changeNodeGrammar(core, node, "up|down"));
    assertArrayEquals(new String[] {"up", "down"}, words(node));
    assertEquals(FNX_ERR_NONE, FonixCore.changeNodeWords(core, node, new String[] {"left"}));
    assertArrayEquals(new String[] {"left"}, words(node));
    // After every node is destroyed, asking for the first id reports node not found.
    assertEquals(FNX_ERR_NONE, FonixCore.destroyNodes(core));
    assertEquals(FNX_ERR_NODE_NOT_FOUND, FonixCoreFile.getFirstNodeId(core));
  }

  @Test
  public void nodesAreWrittenAndReadBack() throws Exception {
    // dog has a null pronunciation, which is accepted.
    int first = FonixCore.createWordNodeEx(core, new String[] {"cat", "dog"}, new String[] {"k a t", null}, false, null, 0);
    int second = FonixCore.createGrammarNode(core, "pets", "fish | bird");
    assertEquals(FNX_ERR_NONE, FonixCore.setNodeNBest(core, second, 3));
    File a = folder.newFile("a.node"), b = folder.newFile("b.node"), both = folder.newFile("both.node");
    assertEquals(FNX_ERR_NONE, FonixCore.writeNodeFile(core, first, a));
    assertEquals(FNX_ERR_NONE, FonixCore.writeNodeFile(core, second, b));
    // Concatenates the two written files so one file holds both nodes, the second starting at the
    // byte length of a.
    ByteArrayOutputStream joined = new ByteArrayOutputStream();
    joined.write(Files.readAllBytes(a.toPath()));
    joined.write(Files.readAllBytes(b.toPath()));
    Files.write(both.toPath(), joined.toByteArray());

    int copy = FonixCore.readNodeFile(core, both);
    assertArrayEquals(new String[] {"cat", "dog"}, words(copy));
    int offset = FonixCore.readNodeFileOffset(core, both, (int) a.length());
    assertArrayEquals(new String[] {"fish", "bird"}, words(offset));
    assertEquals("pets", FonixCoreFile.getNodeName(core, offset));
    // The n-best setting of 3 survives the write and the read.
    assertEquals(3, FonixCore.getNodeNBest(core, offset));
  }

  @Test
  public void nodeParametersAreSetAndReadBack() {
    int node = FonixCore.createKeyWordNode(core, "k", new String[] {"go"});
    // A new node's n-best is 1.
    assertEquals(1, FonixCore.getNodeNBest(core, node));
    assertEquals(FNX_ERR_NONE, FonixCore.setNodeRejectionStrength(core, node, 30));
    assertEquals(30, FonixCore.getNodeRejectionStrength(core, node));
    assertEquals(FNX_ERR_NONE, FonixCore.setNodeTrailingSilence(core, node, 700));
    assertEquals(700, FonixCore.getNodeTrailingSilence(core, node));
    assertEquals(FNX_ERR_NONE, FonixCore.setNodePhoneticScoring(core, node, true));
    // A true flag reads back as 1.
    assertEquals(1, FonixCore.getNodePhoneticScoring(core, node));
    // 101 is outside the accepted percent range, and -1 is refused as a record limit.
    assertEquals(FNX_ERR_INVALID_ARGUMENT, FonixCore.setNodeActivePercent(core, node, 101));
    assertEquals(FNX_ERR_INVALID_ARGUMENT, FonixCore.setNodeMaxRecord(core, node, -1));
  }

  @Test
  public void nodeErrors() throws Exception {
    // Creation calls return an error code in place of an id when there are no words.
    assertEquals(FNX_ERR_NOWORDS, FonixCore.createWordNode(core, "none", new String[0]));
    assertEquals(FNX_ERR_NOWORDS, FonixCore.createGrammarNode(core, "none", ""));
    // The node is created inline, and only the pronunciation t rii is expected to be refused.
    assertEquals(FNX_ERR_INVALID_PRONUNCIATION, FonixCore.changeNodeWordsExFromString(core, FonixCore.createWordNode(core, "w", new String[] {"a"}), "tree", "t rii"));
    assertEquals(FNX_ERR_INVALID_ARGUMENT, FonixCore.createWordNodeEx(core, new String[] {"a"}, null, false, new Object[] {"x"}, 2));
    assertEquals(FNX_ERR_INVALID_NODE, FonixCore.destroyNode(core, 99));
    assertEquals(FNX_ERR_INVALID_NODE, FonixCore.setNodeNBest(core, 99, 1));
    File junk = folder.newFile("junk.node");
    Files.write(junk.toPath(), "not a node".getBytes());
    assertEquals(FNX_ERR_READ_NODE_FILE, FonixCore.readNodeFile(core, junk));
    // A file that holds no node fails to read at offset 0 and at offset 4, while a file that does
    // not exist reports file not found instead.
    assertEquals(FNX_ERR_READ_NODE_FILE, FonixCore.readNodeFileOffset(core, junk, 4));
    assertEquals(FNX_ERR_FILE_NOT_FOUND, FonixCore.readNodeFile(core, new File(folder.getRoot(), "none.node")));
  }
}
