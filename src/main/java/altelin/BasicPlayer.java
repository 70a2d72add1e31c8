/*
 * Lets jlGui's player play headerless PCM bytes: personalOpen stores the format and byte length
 * before calling open, so the overridden initAudioInputStream can build the stream from them
 * instead of parsing a header.
 */
package altelin;

import java.io.InputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

import javazoom.jlgui.basicplayer.BasicPlayerException;

/**
 * jlGui's BasicPlayer, also opened on raw sample bytes that carry no file header.
 */
public class BasicPlayer extends javazoom.jlgui.basicplayer.BasicPlayer {

  private AudioFormat raw_format;
  private int raw_length;

  public void personalOpen(InputStream stream, AudioFormat format, int length)
      throws BasicPlayerException {
    raw_format = format;
    raw_length = length;
    open(stream);
  }

  protected void initAudioInputStream(InputStream stream) {
    // A remainder is dropped: 88201 bytes of 2-byte frames give 44100 frames.
    int frames = raw_length / raw_format.getFrameSize();
    m_audioInputStream = new AudioInputStream(stream, raw_format, frames);
    m_audioFileFormat = new AudioFileFormat(null, raw_format, frames);
  }
}
