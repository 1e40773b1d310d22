/*
 * Drives the protosound13 sketch through JUnit by starting it in a real window, posting mouse
 * events to it and waiting on its frame counter, then asserting on its fields. Sound goes through
 * the sonia.in and sonia.out properties: a one-second 440 Hz tone written once as the microphone
 * WAV, and a speaker WAV that Sonia writes when it stops, so a test can compare recorded and heard
 * frames. Each test begins with open() and ends with close(), and every posted event is followed
 * by two frames so draw has handled it before the asserts.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;

import pitaru.sonia_v2_9.Sample;
import processing.core.PApplet;
import processing.event.MouseEvent;

// Each test starts the sketch as its main does, with a microphone WAV made here and a speaker WAV, under a display.
public class protosound13Test {
  /**
   * 44100 Hz, 16 bit, mono, signed, little-endian: the byte order open() writes and wav() reads.
   */
  static final AudioFormat FORMAT = new AudioFormat(44100, 16, 1, true, false);
  static final File MIC = new File("target/mic.wav"), SPEAKER = new File("target/speaker.wav");

  @Test
  void start() throws Exception {
    protosound13 s = open();
    assertEquals(s.height / 20, s.linea.topLimit);
    assertEquals(s.height / 20 * 17, s.linea.bottomLimit);
    assertTrue(s.circles.isEmpty() && s.samples.isEmpty());
    float y = s.linea.bottomLimit;
    assertTrue(s.crossa1.pos.y > y && s.slider.pos.y > y && s.snapButtonOr.pos.y > y && s.snapButtonVe.pos.y > y);
    float x = s.linea.x;
    frames(s, 2);
    assertTrue(s.linea.x > x);
    // The line moves with time, not frames, so this polls. x keeps the last value before linea.x
    // drops, which happens at the wrap, and the wait gives up after 15 s.
    for (long end = System.currentTimeMillis() + 15000; s.linea.x >= x && System.currentTimeMillis() < end; ) {
      x = s.linea.x;
      Thread.sleep(1);
    }
    assertTrue(x > s.linea.maxx - 20 && s.linea.x < s.linea.minx + 40, "wraps from maxx to minx");
    close(s);
  }

  @Test
  void moveAndSnap() throws Exception {
    protosound13 s = open();
    protosound13.Circle c = record(s, 600, 300);
    drag(s, 600, 300, 650, 400);
    assertEquals(650, c.pos.x, 0.01);
    assertEquals(400, c.pos.y, 0.01);
    click(s, s.snapButtonVe.pos.x, s.snapButtonVe.pos.y, PApplet.LEFT);
    drag(s, 650, 400, 690, 400);
    frames(s, 2);
    // With snapping on, the drop at 690 must land on step 4 of the 8 steps between minx and maxx.
    assertEquals(s.linea.minx + 4 * (s.linea.maxx - s.linea.minx) / 8, c.pos.x, 0.01);
    close(s);
  }

  @Test
  void deleteOnCross() throws Exception {
    protosound13 s = open();
    record(s, 300, 500);
    drag(s, 300, 500, s.crossa1.pos.x, s.crossa1.pos.y);
    assertTrue(s.circles.isEmpty() && s.samples.isEmpty());
    close(s);
  }

  @Test
  void clearOnCross() throws Exception {
    protosound13 s = open();
    record(s, 300, 300);
    record(s, 500, 300);
    assertEquals(2, s.samples.size());
    // A click on the cross, with no circle held, empties both lists.
    click(s, s.crossa1.pos.x, s.crossa1.pos.y, PApplet.LEFT);
    assertTrue(s.circles.isEmpty() && s.samples.isEmpty());
    close(s);
  }

  @Test
  void tempo() throws Exception {
    protosound13 s = open();
    float x = s.slider.pos.x, y = s.slider.pos.y;
    // The press lands 50 px right of the slider's origin and the drag ends 144 px from it, so l is
    // 144 and the tempo is a twentieth of that, 7.2.
    drag(s, x + 50, y, x + 144, y);
    assertEquals(144, s.slider.l, 0.01);
    assertEquals(7.2f, s.linea.tempo1, 0.001);
    assertTrue(s.circles.isEmpty());
    close(s);
  }

  @Test
  void recordFromMicrophone() throws Exception {
    protosound13 s = open();
    protosound13.Circle c = record(s, 400, 300);
    assertEquals(1, s.circles.size());
    assertEquals(400, c.pos.x, 0.01);
    assertEquals(300, c.pos.y, 0.01);
    // LiveInput moves its file position only while a recording is on, so this first recording must
    // begin at the WAV's first frame. The test expects the release to stop it before the sample is
    // full, leaving the last frame at 0.
    float[] mic = wav(MIC), got = framesOf(s.samples.get(0));
    for (int i = 0; i < 100; i++) assertEquals(mic[i], got[i], 1e-4);
    assertEquals(0, got[got.length - 1]);
    close(s);
  }

  @Test
  void playWhenTheLineCrosses() throws Exception {
    protosound13 s = open();
    // Puts the circle 200 px ahead of the line, or near minx if that would pass the wrap, so the
    // line reaches it inside the 15 s wait.
    float x = s.linea.x + 200 < s.linea.maxx - 20 ? s.linea.x + 200 : s.linea.minx + 100;
    protosound13.Circle c = record(s, x, 200);
    float pulse = 0;
    long end = System.currentTimeMillis() + 15000;
    while (!(s.linea.x > x + 20 && s.linea.x < x + 100) && System.currentTimeMillis() < end) {
      pulse = Math.max(pulse, c.cdiam);
      Thread.sleep(1);
    }
    assertTrue(pulse > c.diam * 1.2f, "the circle pulses");
    Thread.sleep(500);
    // At y = 200 the rate is (height - 200) / height times 88200, which is twice 44100.
    assertEquals((s.height - 200f) / s.height * 88200, s.samples.get(0).getRate(), 0.1);
    // Sonia writes the speaker WAV when it stops; the stop() in close() then returns at once
    // because Sonia is no longer running.
    s.stop();
    float[] heard = wav(SPEAKER);
    int first = 0, crossings = 0;
    while (heard[first] == 0) first++;
    // 4410 frames is a tenth of a second of silence.
    assertTrue(first > 4410, "silent before the line crosses");
    for (int i = first + 1; i < first + 1000; i++) if ((heard[i] > 0) != (heard[i - 1] > 0)) crossings++;
    // the microphone's 440 Hz played at 1.5 times its speed: 660 Hz, 30 crossings in 1000 frames
    assertEquals(30, crossings, 3);
    close(s);
  }

  @Test
  void duplicateOnRightClick() throws Exception {
    protosound13 s = open();
    record(s, 400, 300);
    click(s, 400, 300, PApplet.RIGHT);
    assertEquals(2, s.circles.size());
    assertEquals(s.circles.get(0).col, s.circles.get(1).col);
    assertEquals(s.circles.get(0).col1, s.circles.get(1).col1);
    Sample a = s.samples.get(0), b = s.samples.get(1);
    assertArrayEquals(framesOf(a), framesOf(b));
    assertEquals(a.getRate(), b.getRate());
    close(s);
  }

  static protosound13 open() throws Exception {
    if (!MIC.exists()) {
      byte[] bytes = new byte[2 * 44100];
      for (int i = 0; i < 44100; i++) {
        // The phase of 1 radian makes the first frame nonzero, about 16000 × sin 1 ≈ 13464, so the
        // frame comparison cannot pass on silence.
        int v = (int) (16000 * Math.sin(2 * Math.PI * 440 * i / 44100 + 1));
        bytes[2 * i] = (byte) v;
        bytes[2 * i + 1] = (byte) (v >> 8);
      }
      AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes), FORMAT, 44100), AudioFileFormat.Type.WAVE, MIC);
    }
    // Set before the sketch starts, because LiveInput.start and Sonia.start read these properties.
    System.setProperty("sonia.in", MIC.getPath());
    System.setProperty("sonia.out", SPEAKER.getPath());
    protosound13 s = new protosound13();
    // runSketch returns while the sketch runs on its own thread, so the wait on frameCount makes
    // sure setup has finished.
    PApplet.runSketch(new String[] {"--present", "protosound13"}, s);
    while (s.frameCount < 5) Thread.sleep(10);
    return s;
  }

  static void close(protosound13 s) {
    s.stop();
    s.dispose();
    s.frame.dispose();
  }

  static void frames(protosound13 s, int n) throws InterruptedException {
    // The target is fixed from the count at entry, so this waits for n frames drawn after the
    // call.
    for (int end = s.frameCount + n; s.frameCount < end; ) Thread.sleep(2);
  }

  static void mouse(protosound13 s, int action, float x, float y, int button) throws InterruptedException {
    // postEvent queues the event for the sketch's thread; the two frames that follow let it be
    // handled.
    s.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0, (int) x, (int) y, button, 1));
    frames(s, 2);
  }

  static void click(protosound13 s, float x, float y, int button) throws InterruptedException {
    mouse(s, MouseEvent.PRESS, x, y, button);
    mouse(s, MouseEvent.RELEASE, x, y, button);
  }

  static void drag(protosound13 s, float x0, float y0, float x1, float y1) throws InterruptedException {
    mouse(s, MouseEvent.PRESS, x0, y0, PApplet.LEFT);
    // Ten evenly spaced DRAG steps, each followed by two frames.
    for (int i = 1; i <= 10; i++) mouse(s, MouseEvent.DRAG, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, PApplet.LEFT);
    mouse(s, MouseEvent.RELEASE, x1, y1, PApplet.LEFT);
  }

  // Presses on the canvas, holds a few frames and lets go, as a person records a sound into a new circle.
  static protosound13.Circle record(protosound13 s, float x, float y) throws InterruptedException {
    mouse(s, MouseEvent.PRESS, x, y, PApplet.LEFT);
    frames(s, 4);
    mouse(s, MouseEvent.RELEASE, x, y, PApplet.LEFT);
    // Assumes the release added a circle; with none added, this returns an older one or throws.
    return s.circles.get(s.circles.size() - 1);
  }

  static float[] framesOf(Sample sample) {
    float[] buffer = new float[sample.getNumFrames()];
    sample.read(buffer);
    return buffer;
  }

  static float[] wav(File file) throws Exception {
    byte[] bytes = AudioSystem.getAudioInputStream(file).readAllBytes();
    float[] frames = new float[bytes.length / 2];
    // Joins the low and high bytes into a signed short; the shifted high byte carries the sign.
    // Dividing by 32768 maps it to -1..1.
    for (int i = 0; i < frames.length; i++) frames[i] = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8)) / 32768f;
    return frames;
  }
}
