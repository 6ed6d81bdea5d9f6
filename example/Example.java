/*
 * Builds a three-word node, makes one second of tone-burst audio and runs the node on it. It then
 * prints the status, the answering node and the first result with its score and frame span.
 * Finally it writes the core's input audio as a wave file and destroys the core.
 */
import com.telbelia.voicein.android.FnxCore;
import com.telbelia.voicein.android.FonixCore;
import java.io.File;

/** Recognizes a word in made-up audio: two bursts of tone pick the second word of the node. */
public class Example {
  public static void main(String[] args) {
    FnxCore core = FonixCore.create();
    int node = FonixCore.createWordNode(core, "colors", new String[] {"red", "green", "blue"});

    short[] samples = new short[16000];
    for (int i = 0; i < samples.length; i++) {
      // Bursts cover samples 1600 to 4799 and 8000 to 11199 of 16000; every other sample stays
      // zero.
      boolean burst = (i >= 1600 && i < 4800) || (i >= 8000 && i < 11200);
      samples[i] = burst ? (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0)) : 0;
    }

    int[] result = new int[1];
    int error = FonixCore.runNodeData(core, node, samples, result);
    int[] score = new int[1], start = new int[1], end = new int[1], count = new int[1];
    String word = FonixCore.getFirstAsrResult(core, score, start, end, count);
    System.out.println("run: " + error + ", node " + result[0] + ": \"" + word + "\" score " + score[0]
        + ", frames " + start[0] + " to " + end[0]);

    File wave = new File(args.length > 0 ? args[0] : "input.wav");
    System.out.println("wrote " + wave + ": " + FonixCore.writeInputWave(core, wave));
    FonixCore.destroy(core);
  }
}
