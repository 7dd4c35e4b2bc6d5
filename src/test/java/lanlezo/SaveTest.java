/*
 * Checks that savedata() captures page, value, text, chart, control, object-list and whiteboard
 * state in a "?D=" URL, and that the LoadData parameter or loaddata() brings that state back. It
 * also checks that corrupted or too-new data is refused with a message while the current state
 * stays. Each test starts applets through the AppletHost rule and changes state with put(),
 * next()/prv(), key and mouse events. It then compares text snapshots from state() and layers(),
 * or whiteboard pixel arrays. pressOk() answers the modal error dialog as a user would, once its
 * modal loop is running.
 */
package lanlezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Scrollbar;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;

import lanlezo.DatWriter.Obj;

/** Saving the state into a "?D=" URL (savedata) and bringing it back (LoadData parameter, loaddata). */
public class SaveTest {
	@Rule public final AppletHost host = new AppletHost();

	/** Two pages; a picture with a variable, a text, a 1x2 chart and a scrollbar control; a key copies pic and deletes txt. */
	static DatWriter page() {
		DatWriter w = new DatWriter(80, 60);
		w.root.frames("p1", "p2");
		// pic also carries value v, starting at 1.5 and read back as pic@v.
		w.picture(1, "pic", 0xff0000, 20, 10, -20, 10).var("v", 10, 0, 1.5);
		w.root.add(new Obj(2, 7, "txt", 40, 20), 10, -10).text = "abc";
		w.entry("root/txt!0", DatWriter.text(12, 0, 0, 0));
		w.root.add(new Obj(3, 12, "chart", 30, 20), 20, 15);
		w.entry("root/chart!0", ChartTest.entry(1, 2, new String[] {"1", "2"}, ChartTest.item(1)));
		w.root.add(new Obj(4, 5, "ctl", 40, 10), 0, -25);
		w.entry("root/ctl!0", DatWriter.control(4, "", 0, 0, 100));
		w.root.events = new int[] {20, 0, 0, 22, 0, 1};              // key down: line 0, key up: line 1
		w.entry("root!S", DatWriter.script("copy pic", "delete txt"));
		return w;
	}

	/** A 200x150 two-page page with the whiteboard switched on (WBModeNo 2). */
	static DatWriter board() {
		DatWriter w = new DatWriter(200, 150);
		w.root.frames("p1", "p2");
		w.htmlParam(0xffffff, 2, 0, null);
		return w;
	}

	Applet1 start(DatWriter w, String... params) throws Exception {
		Applet1 a = host.start(w, 80, 60, params);
		assertEquals(0, a.ErrCode);
		// Also waits for LoadSaveCallReq to drop to 0, so a LoadData parameter is handled before
		// the test reads state.
		assertTrue(AppletHost.waitFor(() -> a.g_RunF && a.LoadSaveCallReq == 0, 5000));
		return a;
	}

	static void put(Applet1 a, String name, String v) { a.put(a.getId(name), v); }

	static Scrollbar scrollbar(Applet1 a) { return (Scrollbar) ((FormControl) a.ObjTbl[4].behavior.renderer).control; }

	/**
	 * One-line snapshot compared across applets: page index, pic x, pic v, txt text, chart cells
	 * and control value.
	 */
	static String state(Applet1 a) {
		SimObject r = a.rootObj;
		return r.frameIndex + " x=" + a.get(a.getId("pic@x")) + " v=" + a.get(a.getId("pic@v"))
				+ " t=" + a.get(a.getId("txt@t")) + " cells=" + String.join(",", ((ChartRenderer) a.ObjTbl[3].behavior.renderer).cells)
				+ " d=" + ((FormControl) a.ObjTbl[4].behavior.renderer).value;
	}

	@Test public void savedStateComesBackThroughLoadDataParameter() throws Exception {
		Applet1 a = start(page());
		a.next();
		assertTrue(AppletHost.waitFor(() -> a.rootObj.frameIndex == 1, 3000));
		put(a, "pic@x", "-7.5");
		put(a, "pic@v", "4.25");
		// Non-ASCII text containing a colon has to survive the trip through the URL.
		put(a, "txt@t", "\u3053\u3093:\u306b\u3061\u306f");
		a.put(a.getId("chart@d"), 1, "9");
		put(a, "ctl@d", "42");
		String changed = state(a);
		String url = a.savedata();
		// The URL is the document base followed by ?D= and the encoded state.
		assertTrue(url, url.startsWith(host.getDocumentBase() + "?D="));
		Applet1 b = start(page(), "LoadData", url);
		assertEquals(changed, state(b));
		assertTrue(AppletHost.waitFor(() -> host.pixel(40 - 8, 20) == 0xff0000, 3000));   // the picture is drawn at its restored place on page 2
		// The scrollbar widget shows the loaded value as well as the model.
		assertEquals(42, scrollbar(b).getValue());
	}

	@Test public void whiteboardStrokesComeBackThroughLoaddata() throws Exception {
		Applet1 a = start(board());
		a.dispatchEvent(new KeyEvent(a, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_F5, KeyEvent.CHAR_UNDEFINED));
		// F5 switches the whiteboard to mode 2, where drags draw.
		assertTrue(AppletHost.waitFor(() -> a.WBMode.selected == 2, 3000));
		host.mouse(MouseEvent.MOUSE_PRESSED, 30, 30);
		for (int i = 1; i <= 5; i++) host.mouse(MouseEvent.MOUSE_DRAGGED, 30 + 10 * i, 30 + 5 * i);
		host.mouse(MouseEvent.MOUSE_RELEASED, 80, 55);
		byte[] none = new byte[a.WBMode.pixels.length];
		// Waits for the drag to end and for some pixel to differ from the all-zero start.
		assertTrue(AppletHost.waitFor(() -> a.WBMode.dragState == 0 && !Arrays.equals(none, a.WBMode.pixels), 3000));
		byte[] drawn = a.WBMode.pixels.clone();
		String url = a.savedata();
		Applet1 b = start(board());
		// A new applet starts with a blank board, so any match after loaddata comes from the URL.
		assertTrue(Arrays.equals(none, b.WBMode.pixels));
		b.loaddata(url);
		assertTrue(AppletHost.waitFor(() -> b.LoadSaveCallReq == 0, 5000));
		assertTrue(Arrays.equals(drawn, b.WBMode.pixels));
	}

	@Test public void whiteboardSavedInBlocksOf128PixelsComesBack() throws Exception {
		DatWriter w = new DatWriter(256, 128);   // blocks of 128 px: 2 x 1, of 127 px: 3 x 2
		w.root.frames("p1", "p2");
		Applet1 a = host.start(w.htmlParam(0xffffff, 2, 0, null), 256, 128);
		assertTrue(AppletHost.waitFor(() -> a.g_RunF, 5000));
		a.dispatchEvent(new KeyEvent(a, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_F9, KeyEvent.CHAR_UNDEFINED));
		for (int y = 0; y <= 125; y += 25) {                        // the 30 px pen paints the left half
			host.mouse(MouseEvent.MOUSE_PRESSED, 0, y);
			host.mouse(MouseEvent.MOUSE_DRAGGED, 112, y);
			host.mouse(MouseEvent.MOUSE_RELEASED, 112, y);
		}
		// Drains queued events so the strokes are in pixels before the export.
		host.drain();
		// Pixel (10,10) lies under the first stroke, so ink is the stored byte of the pen.
		byte ink = a.WBMode.pixels[10 * 256 + 10];
		a.WBMode.importData(a.WBMode.exportData(11));               // room for two blocks only
		// (64,64) lies in the left 128-pixel block, which the strokes fill. (200,64) lies in the
		// right block, which no stroke reaches.
		assertEquals(ink, a.WBMode.pixels[64 * 256 + 64]);
		assertEquals(0, a.WBMode.pixels[64 * 256 + 200]);
	}

	/** Root page 0 in z-order: id:name:posX of each placed object. */
	static String layers(Applet1 a) {
		StringBuilder sb = new StringBuilder();
		ElementList l = a.rootObj.frames[0];
		for (int i = 0; i < l.count; i++) {
			SimObject o = l.slots[i].child;
			// A trailing "!" marks an object still listed but flagged removed.
			sb.append(o.loadId).append(':').append(o.name).append(':').append(o.posX).append(o.removed ? "!" : "").append(' ');
		}
		return sb.toString();
	}

	/** A key press and release: the root's key lines copy pic (id 1) and delete txt (id 2). */
	static void duplicateAndDelete(Applet1 a) {
		for (int id : new int[] {KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED})
			a.dispatchEvent(new KeyEvent(a, id, System.currentTimeMillis(), 0, KeyEvent.VK_A, 'a'));
		// The copy takes an id of 64 or more, growing ObjTbl past 64 entries, and txt (id 2) is
		// flagged removed.
		assertTrue(AppletHost.waitFor(() -> a.ObjTbl.length > 64 && a.ObjTbl[2].removed, 3000));
	}

	@Test public void duplicatedAndDeletedObjectsComeBack() throws Exception {
		Applet1 a = start(page());
		duplicateAndDelete(a);
		put(a, "pic@x", "-5");
		String changed = layers(a);
		// The copy comes last at pic's place when copied, -20, since the put to -5 comes
		// afterwards; txt has left the list.
		assertEquals("1:pic:-5.0 3:chart:20.0 4:ctl:0.0 64:pic:-20.0 ", changed);
		Applet1 b = start(page(), "LoadData", a.savedata());
		assertEquals(changed, layers(b));
		// The removed flag itself comes back through the URL.
		assertTrue(b.ObjTbl[2].removed);
	}

	static final String LOAD_ERROR = "\u30c7\u30fc\u30bf\u8aad\u8fbc\u30a8\u30e9\u30fc";   // data load error
	static final String BAD_SUM = "\u30c7\u30fc\u30bf\u306e\u30c1\u30a7\u30c3\u30af\u30b5\u30e0\uff08\u5408\u8a08\uff09\u304c\u6b63\u3057\u304f\u3042\u308a\u307e\u305b\u3093\u3002";   // wrong checksum
	static final String BAD_VERSION = "\u30d0\u30fc\u30b8\u30e7\u30f3\u60c5\u5831\u304c\u6b63\u3057\u304f\u8aad\u307f\u53d6\u308c\u307e\u305b\u3093\u3002";   // version unreadable

	/**
	 * Returns the first showing MessageDialog, or null if there is none.
	 */
	static MessageDialog dialog() {
		for (Window w : Window.getWindows())
			if (w instanceof MessageDialog && w.isShowing()) return (MessageDialog) w;
		return null;
	}

	/** The thread that showed the modal dialog waits in its event loop (closing it earlier can leave it blocked). */
	static boolean modalLoopEntered() {
		for (StackTraceElement[] st : Thread.getAllStackTraces().values()) {
			String s = Arrays.toString(st);
			// Both frames in one stack mean showMessage is waiting inside a modal loop.
			if (s.contains("MessageDialog.showMessage") && s.contains("WaitDispatchSupport.enter")) return true;
		}
		return false;
	}

	/** Presses OK on the message dialog (title "<title> - <root name>", the message), as the user does. */
	void pressOk(String title, String message) throws Exception {
		MessageDialog[] dlg = new MessageDialog[1];
		assertTrue(AppletHost.waitFor(() -> (dlg[0] = dialog()) != null && modalLoopEntered(), 5000));
		assertEquals(title + " - root", dlg[0].getTitle());
		assertEquals(message, dlg[0].messageLabel.getText());
		// Presses OK on the event dispatch thread, where a real click would be handled.
		EventQueue.invokeAndWait(() -> dlg[0].okButton.dispatchEvent(new ActionEvent(dlg[0].okButton, ActionEvent.ACTION_PERFORMED, "OK")));
		assertTrue(AppletHost.waitFor(() -> !dlg[0].isShowing(), 5000));
	}

	@Test public void corruptedCodeShowsTheMessageAndKeepsTheState() throws Exception {
		Applet1 a = start(page());
		put(a, "pic@v", "4.25");
		String url = a.savedata();
		put(a, "txt@t", "later");
		// Snapshot taken after the save, so a failed load that changed anything would differ from
		// it.
		String kept = state(a);
		// k is the 8th character after "?D=". It flips between '0' and '1', and any other
		// character becomes '0', so the checksum no longer matches.
		int k = url.indexOf("?D=") + 10;
		a.loaddata(url.substring(0, k) + (url.charAt(k) == '0' ? '1' : '0') + url.substring(k + 1));
		pressOk(LOAD_ERROR, BAD_SUM);
		assertTrue(AppletHost.waitFor(() -> a.LoadSaveCallReq == 0, 5000));
		assertEquals(kept, state(a));
		assertEquals(0, a.ErrCode);
	}

	@Test public void dataNewerThan300IsNeitherSavedNorLoaded() throws Exception {
		Applet1 a = start(page());
		put(a, "pic@v", "4.25");
		String url = a.savedata();
		DatWriter w = page();
		w.versionMinor = 301;
		Applet1 b = start(w);
		// With minor version 301, savedata returns an empty string.
		assertEquals("", b.savedata());
		put(b, "pic@v", "2");
		b.loaddata(url);
		pressOk(LOAD_ERROR, BAD_VERSION);
		assertTrue(AppletHost.waitFor(() -> b.LoadSaveCallReq == 0, 5000));
		// The value set after start stays, so nothing from the refused data was applied.
		assertEquals("2", b.get(b.getId("pic@v")));
		assertEquals(0, b.ErrCode);
	}

	@Test public void loaddataOnAChangedPageGoesBackToTheSavedState() throws Exception {
		Applet1 a = start(page());
		a.next();
		assertTrue(AppletHost.waitFor(() -> a.rootObj.frameIndex == 1, 3000));
		put(a, "pic@v", "4.25");
		String saved = state(a), savedLayers = layers(a);
		String url = a.savedata();
		a.prv();
		assertTrue(AppletHost.waitFor(() -> a.rootObj.frameIndex == 0, 3000));
		put(a, "pic@x", "-3");
		put(a, "txt@t", "zzz");
		put(a, "pic@v", "1");
		a.put(a.getId("chart@d"), 1, "9");
		put(a, "ctl@d", "42");
		// Waits until the widget shows 42, so the final check sees it move back.
		assertTrue(AppletHost.waitFor(() -> scrollbar(a).getValue() == 42, 3000));
		duplicateAndDelete(a);
		a.loaddata(url);
		assertTrue(AppletHost.waitFor(() -> a.LoadSaveCallReq == 0, 5000));
		assertEquals(saved, state(a));
		// Layers match too: the copy is gone, txt is back and pic is at its saved place.
		assertEquals(savedLayers, layers(a));
		assertTrue(AppletHost.waitFor(() -> scrollbar(a).getValue() == 0, 3000));   // the control moves back
	}
}
