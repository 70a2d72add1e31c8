/*
 * Tests the AudioFrame applet end to end, loading applets through a page that logs every call they
 * make to it. setUp writes seeded random bytes as the microphone's input and points the speaker
 * and the temporary directory into a per-test folder. Tests click the buttons on the Swing event
 * thread and then check labels, icons, page calls and the bytes that reach the speaker or the
 * saved file. Timing checks assume 44100 bytes per second.
 */
package altelin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.TargetDataLine;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import host.Page;
import recorder.AudioRecorder;

/** Drives the applet through the host example's page, with sound through the device stand-in. */
public class AudioFrameTest {

  /**
   * Each test gets a fresh folder, so saved recordings never carry over to the next test.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Three seconds at 44100 bytes per second; the longest recording, 2000 ms or 88200 bytes, stays
   * within it.
   */
  byte[] mic_data = new byte[3 * 44100];
  File tmp;
  File speaker;
  RecordingPage page = new RecordingPage();

  static class RecordingPage extends Page {
    /**
     * Allows reading while the applets' own threads add calls.
     */
    final List<String> calls = new CopyOnWriteArrayList<>();

    public Object call(String name, Object[] args) {
      // Logs the name and first argument before delegating, so tests can assert the exact order of
      // page calls.
      calls.add(name + "(" + (args == null ? "" : args[0]) + ")");
      return super.call(name, args);
    }
  }

  @Before
  public void setUp() throws Exception {
    // A fixed seed gives the same non-zero bytes on every run, so a recording can be told apart
    // from the silence that follows the file's end.
    new Random(7).nextBytes(mic_data);
    File mic = folder.newFile("mic.raw");
    Files.write(mic.toPath(), mic_data);
    speaker = new File(folder.getRoot(), "speaker.raw");
    tmp = folder.newFolder("tmp");
    // These properties are read when a line opens, so they must be set before any recording or
    // playback.
    System.setProperty("sound.microphone", mic.getPath());
    System.setProperty("sound.speaker", speaker.getPath());
    // Sends the record_save files into tmp, where the tests look for them.
    System.setProperty("java.io.tmpdir", tmp.getPath());
  }

  @After
  public void tearDown() throws Exception {
    // There is one microphone, so a test that leaves it open would make every later test see a
    // busy microphone.
    microphone().close();
  }

  TargetDataLine microphone() throws Exception {
    // Returns the same single microphone line that the applet opens.
    return AudioSystem.getTargetDataLine(new AudioRecorder().getAudioFormat());
  }

  AudioFrame load(Page page, String... specs) throws Exception {
    // invokeAndWait makes init and start finish before the first applet is returned; the others
    // are in page.applets.
    onEdt(() -> page.load(specs));
    return page.applets.get(0);
  }

  static void onEdt(Runnable action) throws Exception {
    SwingUtilities.invokeAndWait(action);
  }

  static void waitFor(BooleanSupplier condition) throws Exception {
    // Polls every 20 ms and fails once 10 seconds have passed.
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  byte[] recorded(AudioFrame frame) {
    // The buffer can be larger than what was recorded, so only getBufferSize bytes count.
    return Arrays.copyOf(frame.recorder.getBuffer(), frame.recorder.getBufferSize());
  }

  /** Records for about millis and checks that the microphone's first bytes were kept. */
  AudioFrame record(AudioFrame frame, long millis) throws Exception {
    long start = System.nanoTime();
    onEdt(frame.record::doClick);
    Thread.sleep(millis);
    onEdt(frame.record::doClick);
    assertRecorded(frame, millis, start);
    return frame;
  }

  void assertRecorded(AudioFrame frame, long millis, long start) {
    // Upper bound: elapsed time at 44100 bytes per second plus 441 bytes (10 ms) of slack, e.g.
    // 0.6 s gives 26901.
    long max = (System.nanoTime() - start) * 44100 / 1000000000 + 441;
    int size = frame.recorder.getBufferSize();
    // Lower bound is 80% of the nominal size: 500 ms gives 22050, so at least 17640 bytes.
    assertTrue(size + " bytes", size >= millis * 44100 / 1000 * 8 / 10 && size <= max);
    // The recording must be exactly the microphone's first bytes, with none lost or reordered.
    assertArrayEquals(Arrays.copyOf(mic_data, size), recorded(frame));
  }

  @Test
  public void loadShowsRecordAndADisabledPlay() throws Exception {
    AudioFrame frame = load(page, "q1");
    assertTrue(frame.record.isVisible() && frame.record.isEnabled());
    assertFalse(frame.rec_play.isEnabled());
    assertEquals("  Prêt", frame.message_label.getText());
  }

  @Test
  public void modeParameterPicksTheModeAndFallsBackToRecord() throws Exception {
    // Both an unknown mode ("other") and a missing one must fall back to record.
    load(page, "a:record", "b:record_save", "c:play_only", "d:other", "e");
    int[] modes = { AudioFrame.MODE_RECORD, AudioFrame.MODE_RECORD_SAVE, AudioFrame.MODE_PLAY_ONLY,
        AudioFrame.MODE_RECORD, AudioFrame.MODE_RECORD };
    for (int i = 0; i < modes.length; i++)
      assertEquals(modes[i], page.applets.get(i).mode);
  }

  @Test
  public void recordLocksTheOthersAndKeepsWhatTheMicrophoneDelivered() throws Exception {
    AudioFrame frame = load(page, "q1", "q2"), other = page.applets.get(1);
    long start = System.nanoTime();
    onEdt(frame.record::doClick);
    // The lock call happens during the click itself, so the other applet is already disabled.
    assertEquals(List.of("LockApplets(q1)"), page.calls);
    assertFalse(other.record.isEnabled());
    assertSame(frame.stop_icon, frame.record.getIcon());
    // Waiting for capture to start keeps the 500 ms sleep inside the recording.
    waitFor(() -> frame.message_label.getText().equals("  Enregistrement"));
    Thread.sleep(500);
    onEdt(frame.record::doClick);
    // Stopping reports the recording to the page before unlocking the others.
    assertEquals(List.of("LockApplets(q1)", "RnCRecord()", "UnlockApplets()"), page.calls);
    assertEquals("  Prêt", frame.message_label.getText());
    assertTrue(frame.rec_play.isEnabled() && other.record.isEnabled());
    assertRecorded(frame, 500, start);
  }

  @Test
  public void busyMicrophoneIsShownAndUnlocksTheOthers() throws Exception {
    AudioFrame frame = load(page, "q1");
    TargetDataLine mic = microphone();
    // Holding the microphone open here makes the applet's own open fail.
    mic.open(frame.recorder.getAudioFormat());
    onEdt(frame.record::doClick);
    assertEquals("  Microphone occupé", frame.message_label.getText());
    assertTrue(frame.record.isEnabled());
    assertSame(frame.rec_icon, frame.record.getIcon());
    // The failed start must not lock the others, only unlock them.
    assertEquals(List.of("UnlockApplets()"), page.calls);
  }

  @Test
  public void playPlaysTheRecordingAndComesBackAtItsEnd() throws Exception {
    AudioFrame frame = record(load(page, "q1"), 300);
    // Drops the recording's calls so that only the playback's calls are checked.
    page.calls.clear();
    onEdt(frame.rec_play::doClick);
    assertEquals(List.of("LockApplets(q1)", "playRnC(q1)"), page.calls);
    assertEquals("  Lecture", frame.message_label.getText());
    assertFalse(frame.record.isEnabled());
    // Playback ends by itself once every recorded byte has played.
    waitFor(() -> !frame.play_status && frame.record.isEnabled());
    assertSame(frame.play_icon, frame.rec_play.getIcon());
    assertEquals("UnlockApplets()", page.calls.get(page.calls.size() - 1));
    assertArrayEquals(recorded(frame), Files.readAllBytes(speaker.toPath()));
  }

  @Test
  public void playThatCannotOpenTheSpeakerUnlocksTheOthers() throws Exception {
    AudioFrame frame = record(load(page, "q1", "q2"), 200), other = page.applets.get(1);
    // The speaker path is read only when the line opens, so the recording made above is
    // unaffected.
    System.setProperty("sound.speaker", tmp.getPath()); // a folder: the speaker line can't open
    onEdt(frame.rec_play::doClick);
    assertFalse(frame.play_status);
    assertTrue(frame.record.isEnabled() && other.record.isEnabled());
  }

  @Test
  public void stopClickEndsPlayback() throws Exception {
    AudioFrame frame = record(load(page, "q1"), 2000);
    onEdt(frame.rec_play::doClick);
    // A 2000 ms recording plays for about two seconds, so this second click lands while playback
    // is running.
    waitFor(() -> speaker.length() > 0);
    page.calls.clear();
    onEdt(frame.rec_play::doClick);
    long played = speaker.length();
    assertFalse(frame.play_status);
    assertTrue(frame.record.isEnabled());
    assertSame(frame.play_icon, frame.rec_play.getIcon());
    assertTrue(page.calls.contains("UnlockApplets()"));
    Thread.sleep(500); // a playback that went on would have written more by now
    assertEquals(played, speaker.length());
  }

  @Test
  public void recordSaveWritesTheRawBytesAndTellsThePage() throws Exception {
    AudioFrame frame = record(load(page, "q1:record_save"), 300);
    // record_save writes the bytes to a file named after the id plus ".raw".
    assertArrayEquals(recorded(frame), Files.readAllBytes(new File(tmp, "q1.raw").toPath()));
    assertTrue(page.calls.contains("addBuffer(q1)"));
  }

  @Test
  public void idLeavingTheTempFolderIsRefused() throws Exception {
    record(load(page, "../x:record_save"), 200);
    // "../x" would resolve to tmp's parent, so nothing may appear there.
    assertFalse(new File(tmp.getParentFile(), "x.raw").exists());
    assertFalse(page.calls.contains("addBuffer(../x)"));
  }

  @Test
  public void reloadFindsTheSavedRecordingAndPlaysIt() throws Exception {
    byte[] saved = recorded(record(load(page, "q1:record_save"), 300));
    // The same page keeps its saved ids across loads, so isValid answers "valid" and play is
    // enabled.
    AudioFrame frame = load(page, "q1:record_save");
    assertTrue(page.calls.contains("isValid(q1)"));
    assertTrue(frame.rec_play.isEnabled());
    onEdt(frame.rec_play::doClick);
    waitFor(() -> !frame.play_status);
    assertArrayEquals(saved, Files.readAllBytes(speaker.toPath()));
  }

  @Test
  public void recordingThePageNoLongerAcceptsIsDeleted() throws Exception {
    record(load(page, "q1:record_save"), 200);
    File file = new File(tmp, "q1.raw");
    // A new page has no saved ids, so isValid answers "undefined" and the file must be removed.
    RecordingPage next_session = new RecordingPage();
    assertFalse(load(next_session, "q1:play_only").rec_play.isEnabled());
    assertFalse(file.exists());
    assertFalse(load(next_session, "q1:play_only").rec_play.isEnabled());
    // The second load finds no file and asks the page nothing.
    assertEquals(List.of("isValid(q1)"), next_session.calls);
  }

  @Test
  public void playOnlyHidesRecord() throws Exception {
    assertFalse(load(page, "q1:play_only").record.isVisible());
  }

  @Test
  public void lockedAppletIgnoresClicksUntilUnlocked() throws Exception {
    AudioFrame frame = record(load(page, "q1"), 200);
    page.calls.clear();
    onEdt(frame::Lock);
    assertFalse(frame.record.isEnabled() || frame.rec_play.isEnabled());
    // Sends the event straight to the handler, bypassing the disabled button, to show that the
    // handler itself ignores it while locked.
    onEdt(() -> frame.actionPerformed(new ActionEvent(frame.record, ActionEvent.ACTION_PERFORMED, "")));
    assertEquals(List.of(), page.calls);
    assertFalse(frame.record.isEnabled() || frame.rec_play.isEnabled());
    onEdt(frame::Unlock);
    assertTrue(frame.record.isEnabled() && frame.rec_play.isEnabled());
  }

  @Test
  public void monitorShowsARecordingThatEndsWithoutAClick() throws Exception {
    AudioFrame frame = load(page, "q1");
    onEdt(frame.record::doClick);
    waitFor(() -> frame.message_label.getText().equals("  Enregistrement"));
    // Stopping the shared line ends capture without a click; the applet must notice and return to
    // ready.
    microphone().stop();
    waitFor(() -> frame.message_label.getText().equals("  Prêt"));
  }
}
