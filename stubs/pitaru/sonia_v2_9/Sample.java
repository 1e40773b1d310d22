// Stand-in for the Sonia library's Sample (pitaru.sonia_v2_9) and, with Sonia and LiveInput, for the sound card:
// a sound held as frames from -1 to 1, which Sonia's output plays at its rate in frames a second.
package pitaru.sonia_v2_9;

public class Sample {
  float[] frames;
  float rate;
  double playPos;

  public Sample(int frames) {
    this(frames, 44100);
  }

  public Sample(int frames, float rate) {
    this.frames = new float[frames];
    this.rate = rate;
  }

  public int getNumFrames() {
    return frames.length;
  }

  public float getRate() {
    return rate;
  }

  public void setRate(float rate) {
    this.rate = rate;
  }

  public void read(float[] buffer) {
    System.arraycopy(frames, 0, buffer, 0, Math.min(buffer.length, frames.length));
  }

  public void write(float[] buffer) {
    System.arraycopy(buffer, 0, frames, 0, Math.min(buffer.length, frames.length));
  }

  // Plays it once from its start; a sample that is already playing goes on.
  public void play() {
    synchronized (Sonia.playing) {
      if (!Sonia.playing.contains(this)) {
        playPos = 0;
        Sonia.playing.add(this);
      }
    }
  }
}
