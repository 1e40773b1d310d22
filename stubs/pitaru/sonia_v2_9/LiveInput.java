// Stand-in for the Sonia library's LiveInput (pitaru.sonia_v2_9) and the sound card's microphone: it records from
// Java Sound or, where -Dsonia.in=FILE.wav (44100 Hz, 16 bit, mono) is set, from that WAV at the pace of real time,
// each recording going on where the last one ended and starting over at the file's end.
package pitaru.sonia_v2_9;

import java.io.File;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.TargetDataLine;

public class LiveInput {
  static TargetDataLine line;
  static byte[] file;
  static int filePos;
  static Sample rec;
  static int recPos;
  static Thread thread;

  public static synchronized void start() {
    try {
      if (System.getProperty("sonia.in") != null) {
        file = AudioSystem.getAudioInputStream(Sonia.FORMAT,
            AudioSystem.getAudioInputStream(new File(System.getProperty("sonia.in")))).readAllBytes();
        filePos = 0;
      } else if (line == null) {
        line = AudioSystem.getTargetDataLine(Sonia.FORMAT);
        line.open(Sonia.FORMAT);
        line.start();
      }
    } catch (Exception e) {
      throw new RuntimeException("LiveInput: no sound input here; name a WAV for it with -Dsonia.in=FILE.wav", e);
    }
    if (thread == null) {
      thread = new Thread(LiveInput::run, "LiveInput");
      thread.setDaemon(true);
      thread.start();
    }
  }

  public static synchronized void startRec(Sample sample) {
    rec = sample;
    recPos = 0;
  }

  public static synchronized void stopRec(Sample sample) {
    if (rec == sample) rec = null;
  }

  static void run() {
    long start = System.nanoTime(), done = 0;
    byte[] bytes = new byte[882];
    while (true) {
      if (line != null) take(bytes, 0, line.read(bytes, 0, bytes.length) / 2);
      else {
        int n = Sonia.pace(start, done);
        done += n;
        take(file, -1, n);
      }
    }
  }

  // Records n frames from bytes, from frame 'from' on, or, where from is -1, from the file where it was left.
  static synchronized void take(byte[] bytes, int from, int n) {
    for (int i = 0; i < n && rec != null; i++) {
      int f = from < 0 ? filePos : from + i;
      if (from < 0) filePos = (filePos + 1) % (bytes.length / 2);
      rec.frames[recPos++] = (short) ((bytes[2 * f] & 0xff) | (bytes[2 * f + 1] << 8)) / 32768f;
      if (recPos == rec.frames.length) rec = null;
    }
  }
}
