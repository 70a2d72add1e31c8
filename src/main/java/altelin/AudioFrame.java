/*
 * Records microphone audio through AudioRecorder, plays it back through BasicPlayer, and keeps the
 * hosting page informed through JavaScript calls. Button clicks go through actionPerformed, which
 * toggles rec_status or play_status. While a recording or playback runs, it asks the page to lock
 * the other applets, and it unlocks them afterwards. In record_save mode a finished recording is
 * written to a temporary file named after the record id, and init reloads that file when the
 * page's isValid answer is not undefined. A monitor thread started in init refreshes the label and
 * buttons every 100 ms until destroy interrupts it.
 */
package altelin;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import javazoom.jlgui.basicplayer.BasicController;
import javazoom.jlgui.basicplayer.BasicPlayerEvent;
import javazoom.jlgui.basicplayer.BasicPlayerListener;

import netscape.javascript.JSObject;

import recorder.AudioRecorder;

public class AudioFrame extends JApplet
    implements ActionListener, BasicPlayerListener {

  /**
   * Shared by both outDebug overloads and incremented after each print, so messages are numbered
   * in call order.
   */
  private int debug_index = 0;
  public void outDebug() {
      System.out.println("Debug AudioFrame# " + debug_index++);
  }

  public void outDebug(String comment) {
      System.out.println("Debug AudioFrame [" + comment + "]# " + debug_index++);
  }

  // Appearance Info
  public static final int MODE_RECORD = 0;
  /**
   * Chosen from the "mode" applet parameter in init; any value other than record_save or play_only
   * gives MODE_RECORD.
   */
  public static final int MODE_RECORD_SAVE = 1;
  public static final int MODE_PLAY_ONLY = 2;

  /**
   * The stop icon is swapped onto whichever button's action is running, and the button's own icon
   * is restored when that action ends.
   */
  Icon play_icon = new ImageIcon(getClass().getResource("play.png"));
  Icon rec_icon = new ImageIcon(getClass().getResource("record.png"));
  Icon stop_icon = new ImageIcon(getClass().getResource("stop.png"));

  /**
   * Set from the recorder's buffer size just before playback, and reset to 0 when init finds no
   * saved data.
   */
  int rec_length = 0;
  int mode = MODE_RECORD;

  /**
   * Passed to the page's JavaScript functions and used as the temporary file's base name; with no
   * parameter it stays empty, giving ".raw".
   */
  String rnc_id = "";

  JButton record;
  JButton rec_play;
  AudioRecorder recorder;
  ByteArrayInputStream record_in;
  BasicPlayer bplayer;
  AudioFrameMonitor monitor;

  /**
   * rec_status and play_status are toggled by clicks; locked is set only through Lock and Unlock,
   * and while it is true, clicks only disable both buttons.
   */
  boolean rec_status = false;
  boolean play_status = false;
  boolean locked = false;

  JLabel version_label;
  JLabel message_label;

  public AudioFrame() {
    super();
    recorder = new AudioRecorder();
    monitor = new AudioFrameMonitor();
  }

  public void init() {
    if (getParameter("record_and_compare_id") != null)
      rnc_id = getParameter("record_and_compare_id");
    // Each else belongs to the inner if chain, so an absent parameter leaves mode at MODE_RECORD.
    if (getParameter("mode") != null)
      if (getParameter("mode").equals("record_save"))
        mode = MODE_RECORD_SAVE;
      else if (getParameter("mode").equals("play_only"))
        mode = MODE_PLAY_ONLY;
      else
        mode = MODE_RECORD;

    JPanel record_panel = new JPanel();
    record_panel.setBackground(Color.WHITE);
    record_panel.setAlignmentX(Component.CENTER_ALIGNMENT);
    record_panel.setAlignmentY(Component.TOP_ALIGNMENT);
    record_panel.setLayout(new BoxLayout(record_panel, BoxLayout.X_AXIS));

    message_label = new JLabel("");

    version_label = new JLabel("Version 1");

    record = new JButton(rec_icon);
    record.setBorder(null);
    record.setBackground(Color.WHITE);
    record.addActionListener(this);
    record.setEnabled(true);
    record_panel.add(record);
    // Hidden but still created in play-only mode, because actionPerformed and updateStatusText
    // call its setters unconditionally.
    record.setVisible(mode != MODE_PLAY_ONLY);

    rec_play = new JButton(play_icon);
    rec_play.setBorder(null);
    rec_play.setBackground(Color.WHITE);
    rec_play.addActionListener(this);
    // Starts disabled; updateStatusText enables it once the recorder buffer is non-empty.
    rec_play.setEnabled(false);
    record_panel.add(rec_play);

    message_label.setSize(100, 10);
    record_panel.add(message_label);

    // Both data-keeping modes try to reload a saved recording, and success makes it playable at
    // once.
    if ( mode == MODE_RECORD_SAVE || mode==MODE_PLAY_ONLY)
      if (getData())
        rec_play.setEnabled(true);
      else {
        rec_length=0;
        rec_play.setEnabled(false);
      }

    getContentPane().add(record_panel);
    updateStatusText();
    monitor.start();

    this.setVisible(true);
  }

  public void destroy() {
    monitor.interrupt();
  }

  public void actionPerformed(ActionEvent evt) {

    if (locked) {
      rec_play.setEnabled(false);
      record.setEnabled(false);
      updateStatusText();
      return;
    }

    // The first click disables both buttons while startRecording runs, then on success locks the
    // other applets and shows stop; the second click stops, notifies the page, saves in
    // record_save mode and unlocks.
    if (evt.getSource() == record) {
      if (rec_status == false) {
        rec_play.setEnabled(false);
        record.setEnabled(false);
        if (recorder.startRecording()) {
          LockOtherApplets();
          record.setEnabled(true);
          record.setIcon(stop_icon);
          rec_status = !rec_status;
        }
        else {
          record.setEnabled(true);
          UnlockOtherApplets();
        }
      }
      else {
        recorder.stopRecording();
        rec_play.setEnabled(true);
        rec_status = !rec_status;
        record.setIcon(rec_icon);
        sendRecordInfo();
        if ( mode == MODE_RECORD_SAVE)
          saveData();
        UnlockOtherApplets();
      }
    }

    // Playback wraps the first getBufferSize bytes of the recorder buffer in a fresh BasicPlayer;
    // an exception unlocks the other applets and leaves play_status false.
    if (evt.getSource() == rec_play) {
      if (play_status == false) {
        try {
          LockOtherApplets();
          record.setEnabled(false);
          jsPlay(rnc_id);
          rec_length = recorder.getBufferSize();
          record_in = new ByteArrayInputStream(recorder.getBuffer(), 0, rec_length);
          bplayer = new BasicPlayer();
          bplayer.personalOpen(record_in, recorder.getAudioFormat(), rec_length);
          // Registering here lets the player's STOPPED event reach stateUpdated when playback ends
          // by itself.
          bplayer.addBasicPlayerListener(this);
          bplayer.play();
          play_status = true;
          rec_play.setIcon(stop_icon);
        }
        catch (Exception e) {
          e.printStackTrace();
          UnlockOtherApplets();
        }
      }
      else {
        // Stop failures are only printed; the state is reset regardless so the buttons become
        // usable again.
        try {
          bplayer.stop();
        }
        catch (Exception e) {
          e.printStackTrace();
        }
        play_status = false;
        bplayer = null;
        record_in = null;
        rec_play.setIcon(play_icon);
        record.setEnabled(true);
        UnlockOtherApplets();
      }
    }
    updateStatusText();
  }

  /**
   * Locked state overrides everything and leaves the label unchanged. Otherwise the text comes
   * from play_status and then the recorder status, and an unknown status keeps the old text. The
   * recording check runs last, so the play button stays disabled during recording.
   */
  public void updateStatusText() {
    if (locked) {
      record.setEnabled(false);
      rec_play.setEnabled(false);
      return;
    }

    if (play_status)
      message_label.setText("  Lecture");
    else if (recorder.getStatus().equals("ready"))
      message_label.setText("  Prêt");
    else if (recorder.getStatus().equals("recording"))
      message_label.setText("  Enregistrement");
    else if (recorder.getStatus().equals("out_of_memory"))
      message_label.setText("  Mémoire insuffisante");
    else if (recorder.getStatus().equals("line_unavailable"))
      message_label.setText("  Microphone occupé");

    if (play_status) {
      record.setEnabled(false);
      rec_play.setIcon(stop_icon);
    }
    else {
      rec_play.setIcon(play_icon);
      record.setEnabled(true);
    }

    if (rec_status) {
      rec_play.setEnabled(false);
      record.setIcon(stop_icon);
    }
    else {
      record.setIcon(rec_icon);

      // A size of 0 means nothing was recorded or loaded, so there is nothing to play.
      if (recorder.getBufferSize() == 0)
        rec_play.setEnabled(false);
      else
        rec_play.setEnabled(true);
    }
  }

  public void sendRecordInfo() {
    // Call the javascript function for notification
    JSObject window = JSObject.getWindow(this);
    window.call("RnCRecord", null);
  }

  public void jsPlay(String id) {
    // Call the javascript playRnC function with the given id
    JSObject window = JSObject.getWindow(this);

    try {
      String[] params = new String[1];
      params[0] = id;
      window.call("playRnC", params);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Writes the first getBufferSize bytes to the record file, which is deleted on exit, then calls
   * addBuffer with the id. Any failure, including a rejected id, is only printed and the page is
   * not told.
   */
  public void saveData() {
    String tempDir = System.getProperty("java.io.tmpdir");
    JSObject window = JSObject.getWindow(this);

    if (!tempDir.endsWith(System.getProperty("file.separator")))
      tempDir += System.getProperty("file.separator");

    try {
      File tempFile = recordFile(tempDir);
      tempFile.deleteOnExit();

      FileOutputStream fileStream = new FileOutputStream(tempFile);
      fileStream.write(recorder.getBuffer(), 0, recorder.getBufferSize());
      fileStream.close();

      String[] params = new String[1];
      params[0] = rnc_id;
      window.call("addBuffer", params);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns true only if the file exists, the page's isValid answer is not undefined, and reading
   * succeeds; an undefined answer deletes the file.
   */
  public boolean getData() {
    String tempDir = "";
    try {
      tempDir = System.getProperty("java.io.tmpdir");
      if (!tempDir.endsWith(System.getProperty("file.separator")))
        tempDir += System.getProperty("file.separator");

      File tempFile = recordFile(tempDir);
      if (!tempFile.exists())
        return false;
      else {
        // Ask the page whether the saved recording is still valid
        JSObject window = JSObject.getWindow(this);
        String[] params = new String[1];
        params[0] = rnc_id;
        // A null result throws at toString, which the catch below turns into false.
        Object result = window.call("isValid", params);
        if (result.toString().equals("undefined")) {
          tempFile.delete();
          return false;
        }
      }

      FileInputStream fileStream = new FileInputStream(tempFile);
      // A single read fills the recorder buffer; the buffer size is then taken from the file
      // length.
      fileStream.read(recorder.getBuffer());
      fileStream.close();

      recorder.setBufferSize((int) tempFile.length());

      return true;
    }
    catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Resolves id + ".raw" inside the canonical temp directory and rejects ids that escape it. For
   * example, with base /tmp, "a" gives /tmp/a.raw, but "../a" gives /a.raw and throws.
   */
  private File recordFile(String tempDir) throws IOException {
    File base = new File(tempDir).getCanonicalFile();
    File file = new File(base, rnc_id + ".raw").getCanonicalFile();
    String basePath = base.getPath();
    // The trailing separator makes the prefix test match whole directory names only, so
    // /tmpx/a.raw is not accepted for base /tmp.
    if (!basePath.endsWith(File.separator))
      basePath += File.separator;
    if (!file.getPath().startsWith(basePath))
      throw new IOException("Invalid record id: " + rnc_id);
    return file;
  }

  /**
   * Lock and Unlock only change the flag and refresh the buttons; they call no JavaScript.
   */
  public void Lock() {
    locked = true;
    updateStatusText();
  }

  public void Unlock() {
    locked = false;
    updateStatusText();
  }

  /**
   * LockApplets receives this applet's id, while UnlockApplets at 361 receives no arguments.
   */
  public void LockOtherApplets() {
    JSObject window = JSObject.getWindow(this);
    String[] params = new String[1];
    params[0] = rnc_id;
    window.call("LockApplets", params);
  }

  public void UnlockOtherApplets() {
    JSObject window = JSObject.getWindow(this);
    window.call("UnlockApplets", null);
  }

  // Here starts all the basicplayer interface implementation
  public void stateUpdated(BasicPlayerEvent event) {
    // STOPPED is treated as the end of playback. This resets the play state the same way a manual
    // stop does and releases the other applets.
    if (event.getCode() == BasicPlayerEvent.STOPPED) {
      play_status = false;
      rec_play.setIcon(play_icon);
      record.setEnabled(true);
      UnlockOtherApplets();
    }
    // Events other than STOPPED only trigger a refresh.
    updateStatusText();
  }

  /**
   * Required by BasicPlayerListener; opening, progress and controller events are ignored.
   */
  public void opened(Object stream, Map properties) {}

  public void progress(int bytesread, long microseconds, byte[] pcmdata, Map properties) {}

  public void setController(BasicController controller) {}

  class AudioFrameMonitor extends Thread {
    /**
     * Polls every 100 ms so that recorder status changes not caused by a click, such as running
     * out of memory, still reach the label and buttons. The loop ends only on interrupt, which
     * destroy() sends.
     */
    public void run() {
      while (true) {
        // Runs on the monitor thread, so the refresh is handed to the Swing event thread instead
        // of touching components here.
        SwingUtilities.invokeLater(AudioFrame.this::updateStatusText);
        try {
          sleep(100);
        }
        catch (InterruptedException e) {
          // Returning ends the thread; this is the loop's only exit.
          return;
        }
      }
    }

  }
}
