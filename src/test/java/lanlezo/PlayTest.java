/*
 * Each test builds a data folder with DatWriter, starts it in an AppletHost, waits until the
 * applet's run loop is live, then drives it with key and mouse events and polls object fields and
 * screen pixels through until. The started applet is kept in field a, which keys, value, page and
 * clickAt all use, so start must come first in each test. Board layouts place a page point (x, y)
 * at applet pixel (100 + x, 50 - y), y pointing up.
 */
package lanlezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static lanlezo.AppletHost.until;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

import lanlezo.DatWriter.Obj;

/** Pages, animation, click actions, drag and keys, event tables, sound, links and run-time copies by script. */
public class PlayTest {
	@Rule public final AppletHost host = new AppletHost();
	/**
	 * Set by start; the helpers dereference it, so they fail with a NullPointerException before a
	 * test has started the applet.
	 */
	Applet1 a;

	void start(DatWriter w) throws Exception {
		a = host.start(w, w.root.width, w.root.height);
		assertEquals(0, a.ErrCode);
		// Input is sent only after SimMainF reports the run loop and g_MaskEventF is false; the
		// message names what is awaited when the wait fails.
		until("running", () -> a.SimMainF.inRunLoop && !a.g_MaskEventF);
	}

	/** Presses the keys in order (Shift/Ctrl are held down from where they appear), then releases them. */
	void keys(int... codes) {
		long t = System.currentTimeMillis();
		// Every press is sent before any release, in the given order and with one timestamp, so
		// keys(16, 34) holds Shift while PageDown goes down; the modifiers argument is 0, so Shift
		// and Ctrl reach the applet only as their own key events.
		for (int c : codes) a.dispatchEvent(new KeyEvent(a, KeyEvent.KEY_PRESSED, t, 0, c, KeyEvent.CHAR_UNDEFINED));
		for (int c : codes) a.dispatchEvent(new KeyEvent(a, KeyEvent.KEY_RELEASED, t, 0, c, KeyEvent.CHAR_UNDEFINED));
	}

	/**
	 * Reads the first double of value-table entry id; the event-table test gives its variables the
	 * ids 10 to 16.
	 */
	double value(int id) { return a.ValDataTbl[id].doubleValues[0]; }

	/** Eight pages; a red picture on page 0, a blue one on page 1. */
	static DatWriter pages(int keyFlags) {
		DatWriter w = new DatWriter(80, 60);
		w.root.frames("p0", "p1", "p2", "p3", "p4", "p5", "p6", "p7");
		for (int p = 0; p < 2; p++) {
			Obj o = new Obj(p + 1, 8, "p" + p, 10, 10);
			w.entry("root/p" + p + "!0", DatWriter.solid(p == 0 ? 0xff0000 : 0x0000ff, 10, 10));
			// place(p, ...) puts each picture only on page p, so page 0 shows red and page 1 blue
			// at the page centre, applet pixel (40, 30).
			w.root.place(p, o, 0, 0);
		}
		// keyFlags 0 leaves the page keys on; pageKeysAreOffWhenTheDataSaysSo passes 1 and expects
		// them off.
		return w.htmlParam(0xffffff, 0, keyFlags, null);
	}

	/**
	 * Compares frameTime exactly with n, so an object caught between pages fails the wait; the
	 * message shows the last frameTime.
	 */
	void page(int n) { until("page " + n + " (at " + a.EditObj.frameTime + ")", () -> a.EditObj.frameTime == n); }

	@Test public void pagesTurnByThePageScriptAndTheKeys() throws Exception {
		start(pages(0));
		assertEquals(0xff0000, host.pixel(40, 30));
		a.next();
		page(1);
		until("blue drawn", () -> host.pixel(40, 30) == 0x0000ff);
		a.prv();
		page(0);
		a.prv();                                // stays on the first page
		a.next(); a.next(); a.home();
		page(0);
		// End, Home, PageDown, Space, PageDown, Shift+PageDown (3 + 5 of 8: the last page), Shift+PageUp, PageUp, BackSpace
		int[][] steps = {{35}, {36}, {34}, {32}, {34}, {16, 34}, {16, 33}, {33}, {8}};
		// Shift moves five pages: from 3 it would reach 8, past the last page 7, so it stops at 7;
		// Shift+PageUp from 7 gives 2.
		int[] expect = {7, 0, 1, 2, 3, 7, 2, 1, 0};
		for (int i = 0; i < steps.length; i++) {
			keys(steps[i]);
			page(expect[i]);
		}
	}

	@Test public void pageKeysAreOffWhenTheDataSaysSo() throws Exception {
		start(pages(1));
		keys(KeyEvent.VK_PAGE_DOWN, KeyEvent.VK_END);
		// No page change is expected, so the events are drained and the page checked once instead
		// of waited for.
		host.drain();
		assertEquals(0, a.EditObj.frameTime, 0);
	}

	/** A three-frame object that starts by itself, with the given end mode and repeat count. */
	static void anim(DatWriter w, int id, int endMode, int repeats, int... durations) {
		Obj o = w.root.add(new Obj(id, 0, "anim" + id, 10, 10).frames("a", "b", "c"), 0, 0);
		// Kind 0 with startOnShow set, so it plays as soon as the page shows, with no click;
		// durations give milliseconds per frame.
		o.startOnShow = true; o.endMode = endMode; o.repeats = repeats; o.durations = durations;
	}

	/** Samples until all stop; per object {wraps (drops over a frame), turns, ns, last, dir, ns in frame 0, 1, 2 while playing}. */
	double[][] follow(SimObject... os) throws Exception {
		double[][] r = new double[os.length][8];
		for (int k = 0; k < os.length; k++) r[k][3] = os[k].frameTime;
		long t = System.nanoTime();
		// Stops when no object plays or after 5e9 ns, five seconds; the assertion after the loop
		// turns a timeout into a failure.
		while (List.of(os).stream().anyMatch(o -> o.playing) && System.nanoTime() - t < 5e9) {
			Thread.sleep(1);
			for (int k = 0; k < os.length; k++) {
				double[] q = r[k];
				double f = os[k].frameTime, d = Math.signum(f - q[3]);
				// Time since the previous sample is credited to the frame shown now, only while
				// playing; q[2] starts at 0, so the first interval counts from t. Samples at 10 ms
				// and 11 ms in frame 1 add 1e6 to q[6].
				if (os[k].playing) q[5 + os[k].frameIndex] += System.nanoTime() - t - q[2];
				q[2] = System.nanoTime() - t;
				// A drop of more than one frame, such as 2 to 0, counts as a wrap; otherwise a
				// change of direction after a first one counts as a turn, so ping-pong rising to 2
				// and falling back gives one turn.
				if (f < q[3] - 1) q[0]++;
				else if (d != 0) { if (q[4] != 0 && d != q[4]) q[1]++; q[4] = d; }
				q[3] = f;
			}
		}
		for (SimObject o : os) assertFalse(o.playing);
		return r;
	}

	@Test public void objectsAnimateByTheirDurationsRepeatsAndEndModes() throws Exception {
		DatWriter w = new DatWriter(80, 60);
		anim(w, 1, 1, 2, 40, 40, 40);              // wrap, twice: back to the first frame
		anim(w, 2, 2, 1, 40, 40, 40);              // ping-pong once: there and back
		anim(w, 3, 3, 1, 50, 300, 50);             // stop on the last frame; frame 1 lasts six times as long
		start(w);
		double[][] r = follow(a.ObjTbl[1], a.ObjTbl[2], a.ObjTbl[3]);
		// Repeat count 2 with wrap mode gives two drops back to frame 0.
		assertEquals("wraps", 2, r[0][0], 0);
		assertEquals(0, a.ObjTbl[1].frameTime, 0);
		assertEquals("turns", 1, r[1][1], 0);
		assertEquals(0, a.ObjTbl[2].frameTime, 1e-9);
		assertEquals(2, a.ObjTbl[3].frameTime, 0);
		// Frame 1 is set to 300 ms, so it must take over 250 ms and more than twice the 50 ms
		// frame 2, measured until play stops.
		assertTrue("ms in frames 1, 2: " + r[2][6] / 1e6 + ", " + r[2][7] / 1e6, r[2][6] > 250e6 && r[2][6] > 2 * r[2][7]);
	}

	/** A 20x20 picture of n frames at (x, y) on every page of the root (applet pixel (100 + x, 50 - y)). */
	static Obj box(DatWriter w, int id, int x, int y, int n) {
		Obj o = new Obj(id, 8, "b" + id, 20, 20);
		String[] f = new String[n];
		for (int i = 0; i < n; i++) {
			f[i] = "f" + i;
			// Frame i is 0x404040 plus 0x202020 per step: frame 0 0x404040, frame 1 0x606060,
			// frame 2 0x808080.
			w.entry("root/b" + id + "!" + i, DatWriter.solid(0x404040 + 0x202020 * i, 20, 20));
		}
		w.root.add(o.frames(f), x, y);
		return o;
	}

	static DatWriter board() {
		DatWriter w = new DatWriter(200, 100);
		w.root.frames("p0", "p1", "p2");
		return w;
	}

	void clickAt(Obj o) {
		// Moves, presses and releases at the object's centre, truncated to whole pixels, so hover
		// state is set before the press.
		for (int id : new int[] {MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED})
			host.mouse(id, 100 + (int) o.posX, 50 - (int) o.posY);
		host.drain();
	}

	@Test public void clickDoesTheObjectsClickAction() throws Exception {
		DatWriter w = board();
		Obj step = box(w, 1, -80, 25, 3), play = box(w, 2, -40, 25, 3), toggle = box(w, 3, 0, 25, 3);
		Obj go = box(w, 4, 40, 25, 1), win = box(w, 5, 80, 25, 1);
		// Codes are checked by their effects below: 1 steps one frame, 3 plays, 4 toggles play,
		// 0x10 turns to pageOnClick and 6 opens a PageDialog.
		step.clickAction = 1; play.clickAction = 3; toggle.clickAction = 4; go.clickAction = 0x10; win.clickAction = 6;
		play.frameMs = 30; play.repeats = 1; play.endMode = 3;
		toggle.frameMs = 1000;
		go.pageOnClick = 2;
		start(w);
		clickAt(step);
		// The step box at page (-80, 25) sits at applet (20, 25); 0x606060 is its frame 1.
		until("stepped", () -> a.ObjTbl[1].frameTime == 1 && host.pixel(20, 25) == 0x606060);
		assertFalse(a.ObjTbl[1].playing);
		clickAt(play);
		until("played to the end", () -> a.ObjTbl[2].frameTime == 2 && !a.ObjTbl[2].playing);
		clickAt(toggle);
		until("toggled on", () -> a.ObjTbl[3].playing);
		clickAt(toggle);
		until("toggled off", () -> !a.ObjTbl[3].playing);
		clickAt(go);
		page(2);
		clickAt(win);
		until("window", () -> a.RunTimeWinList.size == 1);
		assertTrue(a.RunTimeWinList.items[0] instanceof PageDialog);
	}

	@Test public void dragAndArrowKeysMoveTurnAndResizeWhatAllowsIt() throws Exception {
		DatWriter w = board();
		Obj mover = box(w, 1, -60, 0, 1), turner = box(w, 2, 0, 0, 1), sizer = box(w, 3, 60, 0, 1);
		mover.editMode = 1; turner.editMode = 2; sizer.editMode = 3;
		start(w);
		SimObject m = a.ObjTbl[1], t = a.ObjTbl[2], s = a.ObjTbl[3];
		// Presses the mover's centre, page x -60 at applet 40, and drags it 20 px right to page x
		// -40, applet 60.
		host.mouse(MouseEvent.MOUSE_PRESSED, 40, 50);
		for (int x = 44; x <= 60; x += 4) host.mouse(MouseEvent.MOUSE_DRAGGED, x, 50);
		host.mouse(MouseEvent.MOUSE_RELEASED, 60, 50);
		host.drain();
		assertEquals(-40, m.posX, 0.5);
		assertEquals(-40, a.rootObj.frames[0].slots[0].posX, 0.5);      // written back into the page
		assertEquals(null, a.SimMainF.focusObj);                            // a move-only object is dragged, not selected
		// After the move the 20 px picture spans applet x 50 to 70: 65 lies inside, 35 only in its
		// old place.
		until("drawn at its new place", () -> host.pixel(65, 50) == 0x404040 && host.pixel(35, 50) == 0xffffff);
		clickAt(turner);
		until("selected", () -> a.SimMainF.focusObj == t);
		// Ctrl+Shift+Left turns the selected object by one degree, PI / 180.
		keys(KeyEvent.VK_CONTROL, KeyEvent.VK_SHIFT, KeyEvent.VK_LEFT);
		until("turned", () -> Math.abs(t.angle - Math.PI / 180) < 1e-9);
		keys(KeyEvent.VK_CONTROL, KeyEvent.VK_RIGHT);                       // no resizing for a turn-only object
		clickAt(sizer);
		until("selected", () -> a.SimMainF.focusObj == s);
		keys(KeyEvent.VK_CONTROL, KeyEvent.VK_RIGHT);
		keys(KeyEvent.VK_RIGHT, KeyEvent.VK_UP);
		// Ctrl+Right widens 20 px to 21, scale 21 / 20; plain Right and Up move one page unit
		// each, x 60 to 61 and y 0 to 1.
		until("wider and moved", () -> s.scaleX == 21 / 20.0 && s.posX == 61 && s.posY == 1);
		assertEquals(1, t.scaleX, 0);
	}

	@Test public void resizingToTheSmallestKeepsSixteenPixelsAndGrowsAgain() throws Exception {
		DatWriter w = board();
		Obj b = box(w, 1, 0, 0, 1);                          // 20x20 at applet (90..110, 40..60)
		b.editMode = 4;                                     // resizable
		start(w);
		SimObject s = a.ObjTbl[1];
		clickAt(b);
		until("selected", () -> a.SimMainF.focusObj == s);
		// the top-left handle onto the opposite corner (the object flips there, 16 px, to 110..126), then out to 140
		int[][] drags = {{90, 40, 110, 60, 16, 118}, {126, 76, 140, 90, 30, 135}};
		for (int[] d : drags) {
			host.mouse(MouseEvent.MOUSE_MOVED, d[0], d[1]);
			host.mouse(MouseEvent.MOUSE_PRESSED, d[0], d[1]);
			for (int i = 1; i <= 4; i++) host.mouse(MouseEvent.MOUSE_DRAGGED, d[0] + (d[2] - d[0]) * i / 4, d[1] + (d[3] - d[1]) * i / 4);
			host.mouse(MouseEvent.MOUSE_RELEASED, d[2], d[3]);
			host.drain();
			// Absolute values, since the flip may leave the scale negative.
			assertEquals(d[4], Math.abs(s.scaleX * 20), 1e-9);
			assertEquals(d[4], Math.abs(s.scaleY * 20), 1e-9);
			until("drawn " + d[4] + " px", () -> host.pixel(d[5], d[5] - 50) == 0x404040);
		}
	}

	@Test public void eventTableEntriesRunTheirScriptLines() throws Exception {
		DatWriter w = board();
		String[] names = {"vstart", "vtick", "vkey", "vclick", "vpress", "vhover", "vkeyup"};
		String[] lines = new String[names.length];
		for (int i = 0; i < names.length; i++) {
			w.root.var(names[i], 10 + i, 0, 0.0);
			lines[i] = names[i] + " = " + names[i] + " + 1";
		}
		w.entry("root!S", DatWriter.script(lines));
		w.root.events = new int[] {26, 0, 0, 27, 0, 1, 20, 0, 2, 22, 0, 6};
		Obj btn = box(w, 1, 0, 0, 1);
		btn.clickAction = 3;
		btn.events = new int[] {17, 0, 3, 16, 0, 4, 23, 0, 5, 17, 0, -1};
		start(w);
		List<Integer> heard = host.watch(a.getId("b1@mouseover"), 10023);   // an applet watching the hover (AppletBridge setWatch)
		assertEquals("start", 1, value(10), 0);
		until("ticks", () -> value(11) > 5);
		host.mouse(MouseEvent.MOUSE_ENTERED, 5, 5);
		host.mouse(MouseEvent.MOUSE_MOVED, 100, 50);
		until("hover", () -> value(15) > 0 && heard.size() > 0);
		// Hovering alone runs neither the press nor the click line.
		assertEquals(0, value(13) + value(14), 0);
		clickAt(btn);
		until("press and click", () -> value(13) > 0 && value(14) > 0);
		keys(KeyEvent.VK_A);
		until("key down and up", () -> value(12) > 0 && value(16) > 0);
		// The watched hover value is reported once across hover, click and key.
		assertEquals("heard once", "[10023]", heard.toString());
	}

	@Test public void soundObjectsStartAndStopWithTheirPage() throws Exception {
		start(pages(0));
		assertEquals("no sound objects, no 00.au", "[]", host.audio.toString());
		DatWriter w = new DatWriter(80, 60);
		w.root.frames("p0", "p1");
		for (int k = 10; k <= 11; k++) {                      // kind 10 .au, kind 11 .mid
			Obj o = new Obj(k - 9, k, "s" + k, 20, 20).frames("off", "on");
			// Kind 10 objects use .au, kind 11 .mid; both show their sounding frame 1 only on page
			// 1, so the sounds start when page 1 shows.
			w.root.place(1, o, 0, 0)[7] = 1;                   // sounding frame on page 1
		}
		start(w);
		assertEquals("the folder's 00.au loops", "[loop 00.au]", host.audio.toString());
		a.next();
		until("playing " + host.audio, () -> host.audio.containsAll(List.of("play 1.au", "play 2.mid")));
		// After both start, SimMainF.audioClip is the clip of object 2, the .mid one.
		assertEquals(a.ObjTbl[2].behavior.audioClip, a.SimMainF.audioClip);
		List<String> stops = List.of("stop 1.au", "stop 2.mid");
		host.audio.clear();
		a.stop();                                             // the browser leaves the page and comes back
		assertTrue(host.audio.containsAll(stops) && host.audio.contains("stop 00.au"));
		host.audio.clear();
		a.start();
		assertTrue(host.audio.toString(), host.audio.containsAll(List.of("play 1.au", "play 2.mid", "loop 00.au")));
		host.audio.clear();
		a.prv();
		until("stopped " + host.audio, () -> host.audio.containsAll(stops));
	}

	@Test public void linkObjectOpensItsUrlWhenItShowsItsSecondFrame() throws Exception {
		DatWriter w = board();
		Obj link = box(w, 1, -40, 0, 2).var("_CommandLine$", 1, 2, "http://example.com/next.html");
		Obj off = box(w, 2, 40, 0, 1).var("_CommandLine$", 2, 2, "*http://example.com/not.html");
		link.kind = off.kind = 13;
		link.clickAction = 1;
		start(w);
		// At start the one-frame '*' entry sets no request, and the link is still on frame 0.
		assertFalse(a.ExecReqF);                              // a one-frame link opens when shown, but '*' is no link
		// Click action 1 steps the link to its second frame, which opens its _CommandLine$
		// address.
		clickAt(link);
		until("shown " + host.shown, () -> host.shown.contains("http://example.com/next.html"));
	}

	@Test public void clickLinesCopyAndDeleteObjectsAtRunTime() throws Exception {
		DatWriter w = board();
		Obj o = box(w, 1, -40, 0, 2);
		o.startOnShow = true;                                        // a copy plays like its source
		o.frameMs = 10000;
		Obj copier = box(w, 2, 40, 25, 1), deleter = box(w, 3, 80, 25, 1);
		copier.clickAction = deleter.clickAction = 7;               // clickable, no click action of their own
		copier.events = new int[] {17, 0, 0};                 // click -> root line 0 (run twice: one copy)
		deleter.events = new int[] {17, 0, 1};
		w.entry("root!S", DatWriter.script("copy b1", "delete b1"));
		start(w);
		SimObject src = a.ObjTbl[1];
		int n = a.ObjTbl.length;
		clickAt(copier);
		// Page 2 must hold four slots, the three boxes plus the copy.
		until("copied", () -> a.ObjTbl.length > n && a.rootObj.frames[2].count == 4);
		assertEquals("one copy", n + 1, a.ObjTbl.length);
		SimObject copy = a.ObjTbl[n];
		assertTrue(copy != src && a.SimMainF.objList.indexOf(copy) != -1);
		// Moves the copy to page x 0, applet 100, while the source stays at applet 60, so each is
		// seen on its own.
		copy.setPosX(0);
		until("copy drawn", () -> host.pixel(100, 50) == 0x404040 && host.pixel(60, 50) == 0x404040);
		ValueTest v = new ValueTest();
		try {
			v.captured();
			clickAt(deleter);
			until("deleted", () -> src.removed && host.pixel(60, 50) == 0xffffff);
			assertEquals(0x404040, host.pixel(100, 50));
			clickAt(deleter);                                 // the removed source is no longer found: the copy goes
			until("copy deleted", () -> host.pixel(100, 50) == 0xffffff);
			assertEquals(-1, Arrays.asList(a.rootObj.children).indexOf(copy));
			int left = a.rootObj.children.length;
			clickAt(deleter);
			// With source and copy gone, a third delete finds no b1, reports it and leaves the
			// child count unchanged.
			until("not found", () -> v.captured().contains("Err root > b1 が見つかりません。"));
			assertEquals(left, a.rootObj.children.length);
		} finally {
			v.close();
		}
	}
}
