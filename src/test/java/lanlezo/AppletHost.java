package lanlezo;

import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.AWTEvent;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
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
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * Test-side host for the real Applet1, doing what javaws does: an AppletStub/AppletContext that
 * supplies the code base (a folder), parameters, images, audio clips and showDocument, then
 * init() and start() in a visible Frame. As a JUnit rule it owns a temporary code base folder and
 * closes the applet after each test.
 */
class AppletHost extends ExternalResource implements AppletStub, AppletContext {
	/**
	 * Owns the code base folder: created in before(), deleted in after() once the applet is
	 * closed.
	 */
	final TemporaryFolder tmp = new TemporaryFolder();
	final Map<String, String> params = new HashMap<>();
	final List<String> shown = new ArrayList<>();
	final List<String> audio = new ArrayList<>();
	String status = "";
	Applet1 applet;
	Frame frame;

	protected void before() throws Throwable {
		tmp.create();
	}

	protected void after() {
		close();
		tmp.delete();
	}

	/**
	 * Closes the applet hosted before, writes w (null: keeps the data written before) as data/00.dat,
	 * hosts a new Applet1 of the given size with FolderName "data" and the other parameters (key, value, ...)
	 * and waits until it has loaded (or failed).
	 */
	Applet1 start(DatWriter data, int w, int h, String... keyValues) throws Exception {
		// Closes any applet from an earlier start() in the same test, so a test that starts in a
		// loop never leaves two applets or frames running.
		close();
		// Null keeps the 00.dat already in the folder, so a test can host the same data again with
		// other parameters.
		if (data != null) data.write(tmp.getRoot(), "data");
		params.clear();
		params.put("FolderName", "data");
		// Parameters are read in pairs; a trailing key without a value is ignored because i + 1
		// must stay below the length.
		for (int i = 0; i + 1 < keyValues.length; i += 2) params.put(keyValues[i], keyValues[i + 1]);
		applet = new Applet1();
		// The stub has to be set before init(), since the applet asks it for parameters and the
		// code base while loading.
		applet.setStub(this);
		// The frame is built on the event dispatch thread, and invokeAndWait makes sure the applet
		// is showing with its bounds before init() runs.
		java.awt.EventQueue.invokeAndWait(() -> {
			frame = new Frame("lanlezo test");
			frame.setLayout(null);
			frame.add(applet);
			// The frame is 40 wider and 60 taller than the applet, so an applet placed at (10, 40)
			// fits inside it.
			frame.setSize(w + 40, h + 60);
			applet.setBounds(10, 40, w, h);
			frame.setVisible(true);
		});
		applet.init();
		applet.start();
		// Waits up to 20 s for an error or full progress; a timeout is not reported here and is
		// left to the test's own assertions.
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
			applet = null;
			frame = null;
		}
	}

	/**
	 * Polls every 20 ms. The condition is checked once more after the deadline, so a condition
	 * that turns true right at the end still counts. An interrupt gives false.
	 */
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

	static void until(String what, BooleanSupplier cond) { assertTrue(what, waitFor(cond, 3000)); }

	/** Waits until the applet has handled the queued input events. */
	void drain() { until("events handled", () -> applet.EventSPos == applet.EventEPos); }

	/** A colour of the applet's drawing buffer (data size). */
	int pixel(int x, int y) {
		try {
			// Read by reflection; the buffer is sized to the data page, not to the applet window.
			Field f = Applet1.class.getDeclaredField("bufferPixels");
			f.setAccessible(true);
			int[] px = (int[]) f.get(applet);
			// Row-major with the width of the root object. The mask drops the alpha byte, so
			// callers compare plain 0xRRGGBB.
			return px[y * applet.rootObj.width + x] & 0xffffff;
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** Pixels of colour rgb in x0..x1-1 x y0..y1-1. */
	int count(int x0, int y0, int x1, int y1, int rgb) {
		int n = 0;
		for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) if (pixel(x, y) == rgb) n++;
		return n;
	}

	/** A mouse event of button 1 on the applet. */
	void mouse(int id, int x, int y) {
		// Every event except a move carries the button-1-down modifier, so drags are seen as
		// drags.
		applet.dispatchEvent(new MouseEvent(applet, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_MOVED ? 0 : MouseEvent.BUTTON1_DOWN_MASK,
				x, y, 1, false, MouseEvent.BUTTON1));
	}

	/** Press and, 50 ms later, release at (x, y). */
	void click(int x, int y) {
		long t = System.currentTimeMillis();
		applet.dispatchEvent(new MouseEvent(applet, MouseEvent.MOUSE_PRESSED, t, 0, x, y, 1, false, MouseEvent.BUTTON1));
		applet.dispatchEvent(new MouseEvent(applet, MouseEvent.MOUSE_RELEASED, t + 50, 0, x, y, 1, false, MouseEvent.BUTTON1));
	}

	/** The events (code) of the variable id that another applet of the page watching it gets. */
	List<Integer> watch(int id, int code) {
		List<Integer> got = new Vector<>();
		Applet watcher = new Applet() {
			{ enableEvents(AWTEvent.ACTION_EVENT_MASK); }
			protected void processEvent(AWTEvent e) { got.add(e.getID()); }
		};
		// Sends the watch request as an ActionEvent of id 5070 with "variable id,event code".
		// Vector is synchronized, so events can be added from a thread other than the test's.
		applet.dispatchEvent(new ActionEvent(watcher, 5070, id + "," + code));
		return got;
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
			// Both bases resolve inside the temporary folder; index.html does not need to exist.
			return new URL(tmp.getRoot().toURI().toURL(), rel);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// AppletContext
	public AudioClip getAudioClip(URL url) {
		// Clips make no sound. They only record "play", "loop" or "stop" with the file name, so
		// tests can assert on them.
		String name = new File(url.getPath()).getName();
		return new AudioClip() {
			public void play() { audio.add("play " + name); }
			public void loop() { audio.add("loop " + name); }
			public void stop() { audio.add("stop " + name); }
		};
	}
	public Image getImage(URL url) { return Toolkit.getDefaultToolkit().createImage(url); }
	/**
	 * Only the name given as the "name" parameter finds this applet.
	 */
	public Applet getApplet(String name) { return name.equals(params.get("name")) ? applet : null; }
	public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singletonList((Applet) applet)); }
	public void showDocument(URL url) { shown.add(url.toString()); }
	public void showDocument(URL url, String target) { shown.add(url + " " + target); }
	public void showStatus(String s) { status = s; }
	public void setStream(String key, InputStream stream) {}
	public InputStream getStream(String key) { return null; }
	public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
