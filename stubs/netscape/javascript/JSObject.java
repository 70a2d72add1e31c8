// Stand-in for the browser's LiveConnect bridge: no browser runs applets any more. getWindow hands an
// applet the window of the page that its host (host.Page) registered for it.
package netscape.javascript;

import java.applet.Applet;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class JSObject {
  private static final Map<Applet, JSObject> windows = Collections.synchronizedMap(new WeakHashMap<>());

  public static void register(Applet applet, JSObject window) {
    windows.put(applet, window);
  }

  public static JSObject getWindow(Applet applet) {
    return windows.get(applet);
  }

  public abstract Object call(String methodName, Object[] args);
}
