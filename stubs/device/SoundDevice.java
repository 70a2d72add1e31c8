// Stand-in for the sound card, which these machines lack: one Java Sound mixer whose microphone delivers
// the raw file named by the system property sound.microphone, then silence, and whose speaker writes what
// it plays to the file named by sound.speaker. Both lines run at the byte rate of their format.
package device;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

import org.tritonus.share.sampled.mixer.TBaseDataLine;
import org.tritonus.share.sampled.mixer.TMixer;
import org.tritonus.share.sampled.mixer.TMixerInfo;

public class SoundDevice extends MixerProvider {
  static final Card CARD = new Card();

  public Mixer.Info[] getMixerInfo() {
    return new Mixer.Info[] { CARD.getMixerInfo() };
  }

  public Mixer getMixer(Mixer.Info info) {
    if (info != null && !info.equals(CARD.getMixerInfo()))
      throw new IllegalArgumentException("Unknown mixer " + info);
    return CARD;
  }

  static DataLine.Info lineInfo(Class<?> line_class) {
    return new DataLine.Info(line_class, new AudioFormat[0], AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);
  }

  static class Card extends TMixer {
    static final List<AudioFormat> PCM = List.of(new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
        AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED,
        AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false));

    final Microphone microphone = new Microphone(this);

    Card() {
      super(new TMixerInfo("Sound device stand-in", "altelin", "Microphone and speaker on files", "1"),
          new Line.Info(Mixer.class), PCM, PCM, List.of(lineInfo(SourceDataLine.class)),
          List.of(lineInfo(TargetDataLine.class)));
    }

    protected SourceDataLine getSourceDataLine(AudioFormat format, int buffer_size) {
      return new Speaker(this, format);
    }

    // There is one microphone: a second open while it is open fails, as on a busy device.
    protected TargetDataLine getTargetDataLine(AudioFormat format, int buffer_size) {
      return microphone;
    }

    public int getMaxLines(Line.Info info) {
      return AudioSystem.NOT_SPECIFIED;
    }
  }

  /** A line whose clock counts the bytes of its format that went through it while it was running. */
  abstract static class PacedLine extends TBaseDataLine {
    private volatile boolean running;
    private long start;
    volatile long base;

    PacedLine(TMixer mixer, Class<?> line_class) {
      super(mixer, lineInfo(line_class));
    }

    protected void startImpl() {
      start = System.nanoTime();
      running = true;
    }

    protected void stopImpl() {
      base = clock();
      running = false;
    }

    protected void closeImpl() {
      running = false;
    }

    boolean running() {
      return running;
    }

    double byteRate() {
      return getFormat().getFrameRate() * getFormat().getFrameSize();
    }

    long clock() {
      return base + (running ? (long) ((System.nanoTime() - start) / 1e9 * byteRate()) : 0);
    }

    static void pause() {
      try {
        Thread.sleep(5);
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  static class Microphone extends PacedLine implements TargetDataLine {
    private byte[] data;
    private long position;

    Microphone(TMixer mixer) {
      super(mixer, TargetDataLine.class);
    }

    public void open(AudioFormat format) throws LineUnavailableException {
      if (isOpen())
        throw new LineUnavailableException("The microphone is in use");
      String file = System.getProperty("sound.microphone");
      try {
        data = file == null ? new byte[0] : Files.readAllBytes(Path.of(file));
      }
      catch (IOException e) {
        throw new LineUnavailableException(e.toString());
      }
      position = base = 0;
      super.open(format);
    }

    // Blocks until len bytes have come in, or the line is stopped or closed.
    public int read(byte[] b, int off, int len) {
      int n = 0;
      while (n < len && running()) {
        long k = Math.min(len - n, available());
        if (k == 0)
          pause();
        for (; k > 0; k--, n++, position++)
          b[off + n] = position < data.length ? data[(int) position] : 0;
      }
      return n;
    }

    public int available() {
      return (int) Math.max(0, clock() - position);
    }

    public void drain() {}

    public void flush() {}
  }

  static class Speaker extends PacedLine implements SourceDataLine {
    private OutputStream out;
    private long written;

    Speaker(TMixer mixer, AudioFormat format) {
      super(mixer, SourceDataLine.class);
      setFormat(format);
    }

    protected void openImpl() throws LineUnavailableException {
      String file = System.getProperty("sound.speaker");
      if (getBufferSize() <= 0)
        setBufferSize((int) (byteRate() / 2));
      try {
        out = file == null ? OutputStream.nullOutputStream() : new FileOutputStream(file);
      }
      catch (IOException e) {
        throw new LineUnavailableException(e.toString());
      }
    }

    protected void closeImpl() {
      super.closeImpl();
      try {
        out.close();
      }
      catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }

    // Returns once what is not yet played fits in the line's buffer, or the line is closed.
    public int write(byte[] b, int off, int len) {
      try {
        out.write(b, off, len);
      }
      catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      base += Math.min(0, written - clock()); // a speaker that ran dry plays on from now
      written += len;
      while (isOpen() && written - clock() > getBufferSize())
        pause();
      return len;
    }

    public void drain() {
      while (isOpen() && clock() < written)
        pause();
    }

    // What is not yet played is dropped.
    public void flush() {
      base += written - clock();
    }

    public int available() {
      return (int) Math.max(0, getBufferSize() - (written - clock()));
    }
  }
}
