// AppletHost: a plain stand-in for an applet host (browser plug-in or applet viewer), which Java 17
// no longer has. It reads the first <applet> tag of an HTML page (code, width, height) and its
// <param> tags, creates the applet at that size, calls init(), shows it in a Frame, calls start().
// Usage: java -cp adgview.jar AppletHost page.html

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements both the stub and the context for the one applet it creates, so every call the applet
 * makes back to its host lands on this single object.
 */
public class AppletHost implements AppletStub, AppletContext {
	static final Pattern ATTR = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

	Applet app;
	Frame frame;
	URL doc;
	Hashtable<String, String> params = new Hashtable<>();
	Hashtable<String, InputStream> streams = new Hashtable<>();
	boolean active;

	public static void main(String[] argv) throws Exception {
		start(argv[0]);
	}

	static Hashtable<String, String> attrs(String tag) {
		Hashtable<String, String> a = new Hashtable<>();
		for (Matcher m = ATTR.matcher(tag); m.find(); )
			a.put(m.group(1).toLowerCase(), m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4));
		return a;
	}

	static AppletHost start(String page) throws Exception {
		AppletHost h = new AppletHost();
		File f = new File(page);
		h.doc = f.toURI().toURL();
		String s = new String(Files.readAllBytes(f.toPath()));
		Matcher m = Pattern.compile("(?is)<applet\\b([^>]*)>(.*?)(</applet>|$)").matcher(s);
		if (!m.find()) throw new IllegalArgumentException("no <applet> tag in " + page);
		Hashtable<String, String> a = attrs(m.group(1));
		for (Matcher p = Pattern.compile("(?is)<param\\b([^>]*)>").matcher(m.group(2)); p.find(); ) {
			Hashtable<String, String> pa = attrs(p.group(1));
			if (pa.get("name") != null && pa.get("value") != null)
				h.params.put(pa.get("name").toLowerCase(), pa.get("value"));
		}
		String code = a.get("code").replaceAll("\\.class$", "");
		h.app = (Applet)Class.forName(code).getDeclaredConstructor().newInstance();
		h.app.setStub(h);
		h.app.setPreferredSize(new Dimension(Integer.parseInt(a.get("width")), Integer.parseInt(a.get("height"))));
		h.frame = new Frame(code);
		h.frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) { System.exit(0); }
		});
		h.frame.add("Center", h.app);
		h.frame.pack();
		h.app.init();
		h.frame.setVisible(true);
		h.active = true;
		h.app.start();
		return h;
	}

	// AppletStub
	public boolean isActive() { return active; }
	public URL getDocumentBase() { return doc; }
	public URL getCodeBase() {
		try { return new URL(doc, "."); } catch (Exception e) { return doc; }
	}
	public String getParameter(String name) { return params.get(name.toLowerCase()); }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int w, int h) { app.setPreferredSize(new Dimension(w, h)); frame.pack(); }

	// AppletContext
	public AudioClip getAudioClip(URL url) { return Applet.newAudioClip(url); }
	public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
	/**
	 * Ignores the name and always returns the hosted applet, whereas a browser's context returns
	 * null for a name it does not know.
	 */
	public Applet getApplet(String name) { return app; }
	public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singletonList(app)); }
	public void showDocument(URL url) { showDocument(url, "_self"); }
	/**
	 * Only prints the URL and target instead of showing the document.
	 */
	public void showDocument(URL url, String target) { System.out.println("showDocument " + url + " " + target); }
	public void showStatus(String status) { System.out.println("showStatus " + status); }
	public void setStream(String key, InputStream stream) { streams.put(key, stream); }
	public InputStream getStream(String key) { return streams.get(key); }
	public Iterator<String> getStreamKeys() { return streams.keySet().iterator(); }
}
