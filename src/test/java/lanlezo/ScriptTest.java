/*
 * These tests run event and equation scripts inside a real Applet1 and check the results on
 * screen, in variables, in object text and on the console. A ValueTest instance does the shared
 * work: its host is the rule here, its start loads the DatWriter data and waits for the run loop,
 * and its captured and close redirect and restore System.out. Each test builds pictures,
 * variables, equations and script entries, starts the applet, then sends AWT input or writes
 * variables and polls for the outcome, since scripts run on the applet's own thread.
 */
package lanlezo;

import static lanlezo.ValueTest.*;
import static org.junit.Assert.*;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

import lanlezo.DatWriter.Obj;

/** Event and equation scripts (ScriptInterpreter) run by the real Applet1. */
public class ScriptTest {
	/**
	 * This helper instance is shared with ValueTest so that its host field can serve as this
	 * class's rule and its val, put and captured methods work on the applet started here.
	 */
	final ValueTest v = new ValueTest();
	@Rule public final AppletHost host = v.host;
	Applet1 a;

	@After public void close() { v.close(); }

	void start(DatWriter w) throws Exception { a = v.start(w); }

	/**
	 * Scripts act asynchronously, so this polls for up to 3 s until the pixel is pure red rather
	 * than reading it once.
	 */
	boolean red(int x, int y) { return AppletHost.waitFor(() -> host.pixel(x, y) == 0xff0000, 3000); }

	@Test public void eventsRunTheirScriptLinesAndTheAssignmentsShowOnScreen() throws Exception {
		DatWriter w = new DatWriter(80, 60);
		Obj box = w.picture(1, "box", 0xff0000, 10, 10, 0, 0);
		box.clickAction = 7; // clickable, no click action of its own
		box.events = new int[] {17, 1, 1}; // click -> box line 1
		w.entry("root/box!S", DatWriter.script("x = -20\ny = 15\nx = 20"));
		w.root.events = new int[] {26, 1, 0, 27, 0, 0, 20, 1, 2}; // start, tick, key
		w.root.var("ticks", 1, 0, 0.0);
		w.entry("root!S", DatWriter.script("ticks = simtime"));
		start(w);
		// On the 80x60 page the centre is (40, 30), so x = -20 puts the box at pixel column 20.
		assertTrue("start moved the box left", red(20, 30));
		// Waiting for ticks to pass 1 shows the tick event has run more than once before any input
		// is sent.
		assertTrue(AppletHost.waitFor(() -> Double.parseDouble(v.val("ticks")) > 1, 3000));
		long t = System.currentTimeMillis();
		// The move, press and release are sent at (20, 30), where the start script left the box.
		for (int id : new int[] {MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED})
			a.dispatchEvent(new MouseEvent(a, id, t, 0, 20, 30, 1, false, MouseEvent.BUTTON1));
		// y = 15 raises the box from row 30 to row 15, so positive script y points up.
		assertTrue("click moved the box up", red(20, 15));
		a.dispatchEvent(new KeyEvent(a, KeyEvent.KEY_PRESSED, t, 0, KeyEvent.VK_A, 'a'));
		a.dispatchEvent(new KeyEvent(a, KeyEvent.KEY_RELEASED, t, 0, KeyEvent.VK_A, 'a'));
		assertTrue("key moved the box right", red(60, 15));
	}

	@Test public void equationSolvedWithTheCoefficientsOfItsScriptLine() throws Exception {
		DatWriter w = new DatWriter(80, 60);
		int[] e0 = {0};
		w.root.variable("r", 1, 0, 0, null, e0, -1, 2.0);
		w.root.variable("v", 2, 0, 0, null, e0, -1, 0.0);
		w.root.variable("i", 3, 0, 1, null, e0, -1, 0.0);
		eq(w.root, 0, new int[] {4}, 0, 0); // r * i = v
		w.root.add(new Obj(1, 0, "label", 10, 10), 0, 0);
		w.root.events = new int[] {26, 0, 1, 27, 0, 2};
		w.entry("root!S", DatWriter.script("solve r, v\r\nv = 10\r\nlabel@t = \"I=\" + i"));
		start(w);
		// The unknown i comes from r * i = v with r = 2 and v = 10, so 10 / 2 = 5; after r becomes
		// 4 the result is 10 / 4 = 2.5.
		assertEquals("5", v.val("i"));
		v.put("r", "4");
		assertEquals("2.5", v.val("i"));
		assertTrue(AppletHost.waitFor(() -> "I=2.5".equals(a.ObjTbl[1].text), 3000));
	}

	@Test public void scriptValuesOperatorsNamesAndErrors() throws Exception {
		DatWriter w = new DatWriter(80, 60);
		w.root.var("a", 1, 0, 0.0);
		w.root.var("s", 2, 2, "");
		w.root.var("b", 3, 1, 0);
		w.root.var("arr", 4, 0, 0.0, 0.0);
		w.root.var("c", 5, 0, 0.0);
		w.root.var("d", 6, 0, 0.0);
		w.root.add(new Obj(1, 0, "box", 10, 10), 0, 0);
		String[] lines = {
			"A = 1.5 * 4", // any case
			"s = \"x,y\" + a", // concatenates
			"b = 0x1F - 2e-1", // int variable: 30
			"arr = a / 4", // every element
			"c = arr - -1", // element 0
			"box@t = s + \"!\"",
			"nothing = 1", // unknown: printed, skipped
			"d = nothing + 1", // unknown term: printed, 0
			"solve 1, 2", // no equation with index 8
			"copy nowhere", // unknown object: printed, nothing queued
			"hello", "",
		};
		// Every line gets its own triple: the first value is 26 and the third is the line index,
		// so the start event runs all lines in order.
		w.root.events = new int[lines.length * 3];
		for (int i = 0; i < lines.length; i++) w.root.events[i * 3] = 26; // start: line i
		for (int i = 0; i < lines.length; i++) w.root.events[i * 3 + 2] = i;
		w.entry("root!S", DatWriter.script(lines));
		// The first call redirects the console before start, so the errors printed while the start
		// lines run are captured.
		v.captured();
		start(w);
		assertEquals("6", v.val("a"));
		assertEquals("x,y6", v.val("s"));
		// 0x1F - 2e-1 gives 31 - 0.2 = 30.8, and the int variable holds 30, so the value is cut
		// toward zero, not rounded.
		assertEquals("30", v.val("b"));
		assertEquals("1.5", a.get(a.getId("arr"), 1));
		assertEquals("2.5", v.val("c"));
		assertEquals("x,y6!", a.ObjTbl[1].text);
		// The unknown term counts as 0, so d = 0 + 1.
		assertEquals("1", v.val("d"));
		String out = v.captured();
		assertTrue(out, out.contains("Err root > nothing が見つかりません。"));
		assertTrue(out, out.contains("Err root > 方程式がありません。 solve 1, 2"));
		assertTrue(out, out.contains("Err root > スクリプトエラー hello"));
		assertTrue(out, out.contains("Err root > nowhere が見つかりません。") && a.SimMainF.pendingAdds == null);
		// Five errors are expected because "nothing" is reported twice, once for the assignment
		// and once for the term, while the empty line prints nothing.
		assertEquals(out, 5, out.split("Err ").length - 1);
	}

	@Test public void aHandlerTurnedAwayByTheFullEventQueueLeavesTheQueueUsable() throws Exception {
		DatWriter w = new DatWriter(80, 60);
		w.root.add(new Obj(1, 6, "rec", 64, 64), 0, 0);
		w.entry("root/rec!0", RecorderTest.script(new double[0], new String[0], 0, RecorderTest.pause(1)));
		start(w);
		ScriptRunner r = (ScriptRunner) a.ObjTbl[1].behavior.renderer;
		SceneEngine e = new SceneEngine(a);
		// Every slot holds the same runner and the count equals the capacity, so the queue is full
		// before the add is tried.
		Arrays.fill(e.eventQueue, r);
		e.eventCount = e.eventQueue.length;
		e.updateEventQueue(r, true);                          // full: printed, not added
		// The removal runs on a daemon thread with a 3 s join, so a blocked call makes the
		// assertion fail instead of hanging the test.
		Thread t = new Thread(() -> e.updateEventQueue(r, false));
		t.setDaemon(true);
		t.start();
		t.join(3000);
		assertEquals("removed", 0, e.eventCount);
	}
}
