// Stand-in for the Sonia sound library (pitaru.sonia_v2_9) and the sound card's speaker: one thread mixes the
// playing samples at 44100 Hz, mono, each at its own rate, and sends them to Java Sound or, where -Dsonia.out=FILE.wav
// is set, at the pace of real time into that WAV, which is written when Sonia stops.
package pitaru.sonia_v2_9;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import processing.core.PApplet;

public class Sonia {
  static final AudioFormat FORMAT = new AudioFormat(44100, 16, 1, true, false);
  static final ArrayList<Sample> playing = new ArrayList<Sample>();
  static volatile boolean running;
  static Thread thread;
  static SourceDataLine line;
  static ByteArrayOutputStream heard;

  // Processing never calls the sketch's stop() when it runs as an application: finish the output however the JVM ends.
  static {
    Runtime.getRuntime().addShutdownHook(new Thread(Sonia::stop));
  }

  public static synchronized void start(PApplet parent) {
    if (running) return;
    try {
      if (System.getProperty("sonia.out") != null) heard = new ByteArrayOutputStream();
      else {
        line = AudioSystem.getSourceDataLine(FORMAT);
        line.open(FORMAT);
        line.start();
      }
    } catch (Exception e) {
      throw new RuntimeException("Sonia: no sound output here; name a WAV for it with -Dsonia.out=FILE.wav", e);
    }
    playing.clear();
    running = true;
    thread = new Thread(Sonia::run, "Sonia");
    thread.setDaemon(true);
    thread.start();
  }

  public static synchronized void stop() {
    if (!running) return;
    running = false;
    try {
      thread.join();
      if (line != null) {
        line.drain();
        line.close();
        line = null;
      } else {
        byte[] bytes = heard.toByteArray();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes), FORMAT, bytes.length / 2),
                          AudioFileFormat.Type.WAVE, new File(System.getProperty("sonia.out")));
      }
    } catch (InterruptedException | IOException e) {
      throw new RuntimeException(e);
    }
  }

  static void run() {
    long start = System.nanoTime(), done = 0;
    while (running) {
      int n = line != null ? 441 : pace(start, done);
      done += n;
      byte[] bytes = new byte[2 * n];
      synchronized (playing) {
        for (int i = 0; i < n; i++) {
          float v = 0;
          for (int j = playing.size() - 1; j >= 0; j--) {
            Sample s = playing.get(j);
            if (s.playPos >= s.frames.length) {
              playing.remove(j);
              continue;
            }
            v += s.frames[(int) s.playPos];
            s.playPos += s.rate / 44100;
          }
          int value = Math.round(Math.max(-1, Math.min(1, v)) * 32767);
          bytes[2 * i] = (byte) value;
          bytes[2 * i + 1] = (byte) (value >> 8);
        }
      }
      if (line != null) line.write(bytes, 0, bytes.length);
      else heard.write(bytes, 0, bytes.length);
    }
  }

  // Waits a little, then gives how many frames of real time have passed since start beyond those done.
  static int pace(long start, long done) {
    try {
      Thread.sleep(5);
    } catch (InterruptedException e) {
    }
    return (int) ((System.nanoTime() - start) * 441 / 10000000 - done);
  }
}
