// Stand-in for the web browser and the page that hosts the applets, as no browser runs applets any more.
// Started with one ID[:MODE] argument per applet, it opens a window that holds them, gives each its
// parameters through an AppletStub, and answers as the page's window the functions that they call,
// printing a line for each. Reload builds the page anew with fresh applets in the same run.
package host;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.net.URL;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import altelin.AudioFrame;
import netscape.javascript.JSObject;

public class Page extends JSObject {
  public final List<AudioFrame> applets = new CopyOnWriteArrayList<>();
  // Ids saved with addBuffer: the page keeps them for the browsing session, that is the run.
  private final Set<String> saved = ConcurrentHashMap.newKeySet();

  public Object call(String name, Object[] args) {
    String id = args == null ? "" : (String) args[0];
    System.out.println(name + "(" + id + ")");
    if (name.equals("addBuffer"))
      saved.add(id);
    else if (name.equals("isValid"))
      return saved.contains(id) ? "valid" : "undefined";
    else if (name.equals("LockApplets")) {
      for (AudioFrame applet : applets)
        if (!applet.getParameter("record_and_compare_id").equals(id))
          applet.Lock();
    }
    else if (name.equals("UnlockApplets"))
      for (AudioFrame applet : applets)
        applet.Unlock();
    return null;
  }

  /** Loads the page: the applets of the page before are stopped and destroyed, then one applet per
   * ID[:MODE] is initialized and started, as a browser does. */
  public JPanel load(String... specs) {
    for (AudioFrame applet : applets) {
      applet.stop();
      applet.destroy();
    }
    applets.clear();
    JPanel panel = new JPanel();
    for (String spec : specs) {
      String[] parts = spec.split(":", 2);
      AudioFrame applet = new AudioFrame();
      applet.setStub(new AppletStub() {
        public String getParameter(String name) {
          if (name.equals("record_and_compare_id"))
            return parts[0];
          return name.equals("mode") && parts.length > 1 ? parts[1] : null;
        }

        public boolean isActive() {
          return true;
        }

        public URL getDocumentBase() {
          return null;
        }

        public URL getCodeBase() {
          return null;
        }

        public AppletContext getAppletContext() {
          return null;
        }

        public void appletResize(int width, int height) {}
      });
      applet.setPreferredSize(new Dimension(200, 30));
      JSObject.register(applet, this);
      applet.init();
      applet.start();
      applets.add(applet);
      panel.add(applet);
    }
    return panel;
  }

  public static void main(String[] args) {
    SwingUtilities.invokeLater(() -> {
      Page page = new Page();
      JFrame frame = new JFrame("Page");
      JButton reload = new JButton("Reload");
      frame.add(reload, BorderLayout.NORTH);
      frame.add(page.load(args));
      reload.addActionListener(e -> {
        frame.getContentPane().remove(1);
        frame.add(page.load(args));
        frame.pack();
      });
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      frame.pack();
      frame.setVisible(true);
    });
  }
}
