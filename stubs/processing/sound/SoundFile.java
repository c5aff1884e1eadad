// Stand-in for the Processing Sound library's SoundFile, which no package registry serves.
// It reads and decodes the file with javax.sound.sampled and plays it on a Clip. Where the
// machine has no audio output line, that sound device is silence: play, loop and stop do nothing.
package processing.sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import processing.core.PApplet;

public class SoundFile {
  private Clip clip;

  public SoundFile(PApplet parent, String path) {
    AudioFormat format;
    byte[] samples;
    try (AudioInputStream stream = AudioSystem.getAudioInputStream(parent.createInput(path))) {
      format = stream.getFormat();
      samples = stream.readAllBytes();
    } catch (Exception e) {
      throw new RuntimeException("Could not read sound " + path, e);
    }
    try {
      clip = AudioSystem.getClip();
      clip.open(format, samples, 0, samples.length);
    } catch (Exception | LinkageError e) {
      clip = null;
    }
  }

  public void play() {
    if (clip != null) {
      clip.stop();
      clip.setFramePosition(0);
      clip.start();
    }
  }

  public void loop() {
    if (clip != null) {
      clip.setFramePosition(0);
      clip.loop(Clip.LOOP_CONTINUOUSLY);
    }
  }

  public void stop() {
    if (clip != null) {
      clip.stop();
    }
  }
}
