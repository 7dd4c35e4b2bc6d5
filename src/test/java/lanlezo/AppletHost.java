package lanlezo;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test-side host for the real Applet1, doing what javaws does: an AppletStub/AppletContext that
 * supplies the code base (a folder), parameters, images, audio clips and showDocument, then
 * init() and start() in a visible Frame.
 */
class AppletHost implements AppletStub, AppletContext {
	final File dir;
	final Map<String, String> params = new HashMap<>();
	final List<String> shown = new ArrayList<>();
	final List<String> audio = new ArrayList<>();
	String status = "";
	Applet1 applet;
	Frame frame;

	AppletHost(File dir, String... keyValues) {
		this.dir = dir;
		for (int i = 0; i + 1 < keyValues.length; i += 2) params.put(keyValues[i], keyValues[i + 1]);
	}

	/** Hosts a new Applet1 of the given size and waits until it has loaded (or failed). */
	Applet1 start(int w, int h) throws Exception {
		applet = new Applet1();
		applet.setStub(this);
		java.awt.EventQueue.invokeAndWait(() -> {
			frame = new Frame("lanlezo test");
			frame.setLayout(null);
			frame.add(applet);
			frame.setSize(w + 40, h + 60);
			applet.setBounds(10, 40, w, h);
			frame.setVisible(true);
		});
		applet.init();
		applet.start();
		waitFor(() -> applet.ErrCode != 0 || applet.LoadProgress >= 1000, 20000);
		return applet;
	}

	void close() {
		try {
			if (applet != null) {
				applet.stop();
				applet.destroy();
			}
		} finally {
			if (frame != null) frame.dispose();
		}
	}

	static boolean waitFor(BooleanSupplier cond, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (cond.getAsBoolean()) return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return cond.getAsBoolean();
	}

	/** The applet's drawing buffer (data size, 0xAARRGGBB). */
	int pixel(int x, int y) throws Exception {
		Field f = Applet1.class.getDeclaredField("bufferPixels");
		f.setAccessible(true);
		int[] px = (int[]) f.get(applet);
		return px[y * applet.rootObj.width + x] & 0xffffff;
	}

	// AppletStub
	public boolean isActive() { return true; }
	public URL getDocumentBase() { return url("index.html"); }
	public URL getCodeBase() { return url(""); }
	public String getParameter(String name) { return params.get(name); }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) {}

	URL url(String rel) {
		try {
			return new URL(dir.toURI().toURL(), rel);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// AppletContext
	public AudioClip getAudioClip(URL url) {
		String name = new File(url.getPath()).getName();
		return new AudioClip() {
			public void play() { audio.add("play " + name); }
			public void loop() { audio.add("loop " + name); }
			public void stop() { audio.add("stop " + name); }
		};
	}
	public Image getImage(URL url) { return Toolkit.getDefaultToolkit().createImage(url); }
	public Applet getApplet(String name) { return name.equals(params.get("name")) ? applet : null; }
	public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singletonList((Applet) applet)); }
	public void showDocument(URL url) { shown.add(url.toString()); }
	public void showDocument(URL url, String target) { shown.add(url + " " + target); }
	public void showStatus(String s) { status = s; }
	public void setStream(String key, InputStream stream) {}
	public InputStream getStream(String key) { return null; }
	public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
