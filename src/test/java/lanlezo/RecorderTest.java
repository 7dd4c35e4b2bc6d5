/*
 * Drives the kind-6 recorder object end to end. Each test builds a page with DatWriter and
 * attaches a hand-encoded '!0' step list, and sometimes a '!1' array entry. It starts the applet
 * through the AppletHost rule, then polls screen pixels, object fields or value tables with
 * waitFor, because playback runs on the engine's own thread. The static helpers encode step words
 * and operands, and script() lays them out in the byte order the entry uses. The colour at the
 * icon centre and the progress bar pixels tell the play state, which is why page() always adds the
 * IconSysColorData.0 icons.
 */
package lanlezo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;

import lanlezo.DatWriter.Obj;

/** Kind-6 recorder (ScriptRunner): start by click or page, timed steps on targets and values, icon, restore. */
public class RecorderTest {
	@Rule public final AppletHost host = new AppletHost();
	/**
	 * Set by start(); icon(), bar() and trigger() read through it, so they only work after
	 * start().
	 */
	Applet1 a;

	/**
	 * Colours the tests compare: the box fill, the icon centre for each play state, and the done
	 * and to-do shades of the progress bar. RED and WAITING share a value, so each is only checked
	 * at its own pixel.
	 */
	static final int RED = 0xff0000, STOPPED = 0xff00ff, PLAYING = 0x00ffff, WAITING = 0xff0000, DONE = 0x40ff40, TODO = 0x004000;

	/** Page 160x120: red box (id 1) centred at (40,40), text label (id 2), recorder (id 3, 2 frames, at frame 1) at 88..151 x 48..111. */
	static DatWriter page() {
		DatWriter w = new DatWriter(160, 120);
		w.picture(1, "box", RED, 20, 10, -40, 20);
		w.root.add(new Obj(2, 7, "label", 40, 20), -40, -30).text = "A";
		w.entry("root/label!0", DatWriter.text(16, 0x000080, 1, 1));
		// Page coordinates are centred with y up. Posx 40, posY -20 and size 64 on the 160x120
		// page put the recorder at 88..151 x 48..111, centre (120,80), where the tests click. The
		// box at (-40,20) is centred on pixel (40,40).
		w.root.add(new Obj(3, 6, "rec", 64, 64).frames("", ""), 40, -20);
		w.root.slots.get(0).get(2)[7] = 1;                   // the recorder rests at frame 1
		// Value 0 starts at 3.0; the track test writes it and expects 3.0 back after stop.
		w.root.var("v", 0, 0, 3.0);
		w.entry("IconSysColorData.0", SampleData.icons());
		return w;
	}

	/**
	 * Children are kept in add order, so index 2 is the recorder only while root's first three
	 * children are unchanged.
	 */
	static Obj rec(DatWriter w) { return w.root.children.get(2); }

	/** page() with a page 1 holding its first n objects; a click on the box turns the page. */
	static DatWriter twoPages(int n) {
		DatWriter w = page();
		w.root.frames("", "");
		// Page 1 gets its own list holding the first n entries of page 0, so removing from one
		// list leaves the other. The entries are the same arrays in both lists.
		w.root.slots.put(1, new ArrayList<>(w.root.slots.get(0).subList(0, n)));
		Obj box = w.root.children.get(0);
		// With clickAction 0x10 and pageOnClick -1 the box turns the page; the looping and
		// board-size tests move between pages this way.
		box.clickAction = 0x10;
		box.pageOnClick = -1;
		return w;
	}

	/**
	 * Tag 1 in the top byte marks an immediate integer biased by 65536. For example imm(30) is
	 * 0x01000000 | 65566.
	 */
	static int imm(int v) { return 1 << 24 | (v + 65536); }
	/**
	 * Tag 2 indexes the consts of script() and tag 3 its strings. Tag 4, written inline as 4 << 24
	 * | i, names array i of the '!1' entry.
	 */
	static int cst(int i) { return 2 << 24 | i; }
	static int str(int i) { return 3 << 24 | i; }
	/**
	 * Object id, then the delay in ticks shifted into the top byte with the operation in the low
	 * bits, then the operand. A delay of 128 or more would reach bit 31, which track() uses as its
	 * mark.
	 */
	static int[] step(int obj, int delay, int op, int operand) { return new int[] {obj, delay << 24 | op, operand}; }
	/**
	 * Bit 31 set makes this a value track, whose first word is a value id rather than an object
	 * id.
	 */
	static int[] track(int valueId, int delay, int operand) { return new int[] {valueId, 1 << 31 | delay << 24, operand}; }
	/**
	 * Target -1 carries a tick count as its operand; pause(-1) is the hold used by the hold-wait
	 * test.
	 */
	static int[] pause(int ticks) { return new int[] {-1, 0, ticks}; }

	/** A recorder's '!0' entry (format-script.md). */
	static byte[] script(double[] consts, String[] strs, int arrays, int[]... steps) {
		return script(new int[4], consts, strs, arrays, steps);
	}

	/** bounds: boundsLeft, boundsTop, boundsRight, boundsBottom of the whiteboard overlay. */
	static byte[] script(int[] bounds, double[] consts, String[] strs, int arrays, int[]... steps) {
		return DatWriter.bytes(d -> {
			// Empty name, then -1 where a list count goes, then the word count, three per step.
			// The busy test swaps the first 6 bytes written here for its own list.
			d.writeUTF(""); d.writeInt(-1); d.writeInt(3 * steps.length);
			for (int[] s : steps) for (int v : s) d.writeInt(v);
			d.writeInt(consts.length);
			for (double c : consts) d.writeDouble(c);
			d.writeInt(strs.length);
			for (String s : strs) d.writeUTF(s);
			// Array count, then three ints and two doubles these tests always write as zero, then
			// the four overlay bounds.
			d.writeInt(arrays); d.writeInt(0); d.writeInt(0); d.writeInt(0); d.writeDouble(0); d.writeDouble(0);
			for (int b : bounds) d.writeInt(b);
		});
	}

	Applet1 start(DatWriter w) throws Exception {
		a = host.start(w, 160, 120);
		assertEquals(0, a.ErrCode);
		// Tests act only once the engine reports running.
		AppletHost.waitFor(() -> a.SimMainF != null && a.SimMainF.running, 5000);
		return a;
	}

	/** Icon centre colour (icons are framed squares) and progress bar pixel k (0..49). */
	int icon() { return host.pixel(88 + 20, 48 + 20); }
	/**
	 * Bar pixel k sits at x 95 + k on row 98. Across 50 pixels, pixel k shows done once k/50 of
	 * the run has played.
	 */
	int bar(int k) { return host.pixel(88 + 7 + k, 48 + 50); }

	@Test public void clickPlaysStepsInTimeShowsProgressAndRestoresAtStop() throws Exception {
		DatWriter w = page();
		rec(w).clickAction = 1;
		// The leading zero-delay steps list what stop puts back. The test expects the page's own
		// values, -40 and "A", to return, not the operands cst(0) and str(0).
		w.entry("root/rec!0", script(new double[] {0}, new String[] {"", "B"}, 0,
				step(1, 0, 2, cst(0)), step(2, 0, 10, str(0)),           // restore list: box posX, label text
				step(1, 100, 2, imm(30)), step(2, 0, 10, str(1)), pause(100)));
		start(w);
		assertEquals(RED, host.pixel(40, 40));
		assertEquals(STOPPED, icon());
		host.click(120, 80);
		assertTrue(AppletHost.waitFor(() -> icon() == PLAYING, 2000));
		long t0 = System.currentTimeMillis();
		assertEquals(RED, host.pixel(40, 40));                           // first step waits 100 ticks
		assertEquals(TODO, bar(30));
		assertTrue(AppletHost.waitFor(() -> host.pixel(110, 40) == RED, 3000));
		// The 100-tick delay must take more than 600 ms of wall time.
		assertTrue(System.currentTimeMillis() - t0 > 600);
		assertEquals(0xffffff, host.pixel(40, 40));
		assertEquals(30.0, a.ObjTbl[1].posX, 0);
		assertEquals("B", a.ObjTbl[2].text);
		assertTrue(AppletHost.waitFor(() -> bar(20) == DONE && bar(40) == TODO, 2000));   // half of 200 ticks
		assertTrue(AppletHost.waitFor(() -> icon() == STOPPED, 3000));
		assertTrue(AppletHost.waitFor(() -> host.pixel(40, 40) == RED, 1000));   // restored
		assertEquals(0xffffff, host.pixel(110, 40));
		// Stop restores the model fields, not just the drawing.
		assertEquals(-40.0, a.ObjTbl[1].posX, 0);
		assertEquals("A", a.ObjTbl[2].text);
	}

	@Test public void busyRecorderStartsWithItsPageAndItsValueTrackReachesTheVariable() throws Exception {
		DatWriter w = page();
		rec(w).startOnShow = true;
		rec(w).endMode = 1;                                     // steps from frame 1 round to frame 0
		// Both words track value 0. The delay-0 one lists it for restore, and the second sets it
		// to 7 after 50 ticks.
		byte[] e = script(new double[] {0}, new String[0], 0, track(0, 0, cst(0)), track(0, 50, imm(7)), pause(100));
		// Offset 6 skips e's 2-byte empty name and its 4-byte -1, so the rest of e follows the
		// written 2, the name "x" and the ints 5 and 6.
		w.entry("root/rec!0", DatWriter.bytes(d -> {               // with a (skipped) list of 2 ints after the name
			d.writeUTF(""); d.writeInt(2); d.writeUTF("x"); d.writeInt(5); d.writeInt(6); d.write(e, 6, e.length - 6);
		}));
		start(w);
		ValueData v = a.ValDataTbl[0];
		assertTrue(AppletHost.waitFor(() -> v.doubleValues[0] == 7, 3000));
		// Still playing once the value has changed, because the 100-tick pause comes after.
		assertEquals(PLAYING, icon());
		assertTrue(AppletHost.waitFor(() -> icon() == STOPPED, 3000));
		assertEquals(3.0, v.doubleValues[0], 0);
	}

	/**
	 * The first click takes the recorder from frame 1 to 0 and starts it; after 10 ticks play
	 * reaches pause(-1) and holds.
	 */
	@Test public void holdWaitKeepsTheLastStateUntilTheRecorderIsTriggeredBackToFrame0() throws Exception {
		DatWriter w = page();
		rec(w).clickAction = 1;
		w.entry("root/rec!0", script(new double[] {0}, new String[0], 0,
				step(1, 0, 2, cst(0)), step(1, 10, 2, imm(30)), pause(-1), step(1, 10, 2, imm(60))));
		start(w);
		host.click(120, 80);
		assertTrue(AppletHost.waitFor(() -> icon() == WAITING, 3000));
		assertEquals(RED, host.pixel(110, 40));
		host.click(120, 80);                                          // frame 0 -> 1: no trigger
		assertTrue(AppletHost.waitFor(() -> a.ObjTbl[3].frameIndex == 1, 2000));
		// Leaves the engine time to run the step after the hold, had play gone on.
		Thread.sleep(200);
		assertEquals(WAITING, icon());
		assertEquals(30.0, a.ObjTbl[1].posX, 0);                 // the step after the hold does not run
		host.click(120, 80);                                          // back to frame 0: stops
		assertTrue(AppletHost.waitFor(() -> icon() == STOPPED, 2000));
		assertTrue(AppletHost.waitFor(() -> host.pixel(40, 40) == RED, 1000));
		assertEquals(-40.0, a.ObjTbl[1].posX, 0);
	}

	@Test public void loopingRecorderReplaysAndLeavingThePageRestoresItsTargets() throws Exception {
		DatWriter w = twoPages(2);                               // page 1: no recorder
		rec(w).startOnShow = true;
		rec(w).endMode = 1;
		w.root.slots.get(0).get(2)[4] = -1;                      // scaleX < 0: loop
		w.entry("root/rec!0", script(new double[] {0}, new String[0], 0,
				step(1, 0, 2, cst(0)), step(1, 20, 2, imm(30)), pause(100)));
		start(w);
		// The box alternates between pixel 110 and pixel 40 as each run ends, restores and
		// restarts.
		assertTrue(AppletHost.waitFor(() -> host.pixel(110, 40) == RED, 3000));
		assertTrue(AppletHost.waitFor(() -> host.pixel(40, 40) == RED, 3000));   // end: restored, restarted
		assertTrue(AppletHost.waitFor(() -> host.pixel(110, 40) == RED, 3000));
		// Clicking the box turns to page 1, which holds no recorder. Leaving page 0 puts the box
		// back into page 0's own slot, although page 1 is the one shown.
		host.click(110, 40);
		assertTrue(AppletHost.waitFor(() -> a.rootObj.frameIndex == 1, 2000));
		assertTrue(AppletHost.waitFor(() -> a.rootObj.frames[0].slots[0].posX == -40, 1000));   // page-0 place restored
		host.click(40, 40);                                           // back to page 0
		assertTrue(AppletHost.waitFor(() -> a.rootObj.frameIndex == 0, 2000));
		assertTrue(AppletHost.waitFor(() -> icon() == STOPPED, 2000));
		assertEquals(RED, host.pixel(40, 40));
		assertEquals(0xffffff, host.pixel(110, 40));
	}

	@Test public void markedValueTrackWritesArrayRangesThroughThePendingQueue() throws Exception {
		DatWriter w = page();
		rec(w).clickAction = 1;
		w.root.var("w", 1, 0, 0.0, 0.0, 0.0, 0.0);
		w.entry("root/rec!0", script(new double[0], new String[0], 1,
				new int[] {1, 1 << 31 | 10 << 24 | 1, 4 << 24}, pause(100)));
		w.entry("root/rec!1", DatWriter.bytes(d -> {
			// Array 0: after the ints 2, 1, 3, 2 come the doubles 8 and 9, which the test expects
			// in elements 1 and 2 only.
			d.writeInt(2); d.writeInt(1); d.writeInt(3); d.writeInt(2); d.writeDouble(8); d.writeDouble(9);
		}));
		start(w);
		host.click(120, 80);
		ValueData v = a.ValDataTbl[1];
		assertTrue(AppletHost.waitFor(() -> v.doubleValues[2] == 9, 3000));
		assertEquals(8.0, v.doubleValues[1], 0);
		// Elements outside the written range keep their zeros.
		assertEquals(0.0, v.doubleValues[0], 0);
		assertEquals(0.0, v.doubleValues[3], 0);
	}

	@Test public void restoreListKeepsAValueNeedingANewConstantAnArrayLongerThanItsValueAndStringsInANumberArray() throws Exception {
		DatWriter w = page();
		rec(w).clickAction = 1;
		w.root.var("u", 1, 0, 2.5);
		w.root.var("w", 2, 0, 1.0, 2.0, 3.0, 4.0);
		w.root.var("s", 3, 2, "a", "b");
		w.entry("root/rec!0", script(new double[0], new String[] {"z"}, 2,             // no constants: 2.5 gets a new one
				track(1, 0, imm(0)), track(2, 0, 4 << 24), track(3, 0, 4 << 24 | 1),
				track(1, 10, imm(7)), track(2, 0, imm(7)), track(3, 0, str(0)), pause(50)));
		w.entry("root/rec!1", DatWriter.bytes(d -> {
			d.writeInt(2); d.writeInt(0); d.writeInt(6); d.writeInt(2);               // array 0: 6 doubles for 4 elements
			for (int i = 0; i < 6; i++) d.writeDouble(0);
			d.writeInt(2); d.writeInt(0); d.writeInt(2); d.writeInt(1); d.writeInt(0); d.writeInt(0);   // array 1: 2 ints
		}));
		start(w);
		host.click(120, 80);
		ValueData u = a.ValDataTbl[1], arr = a.ValDataTbl[2], s = a.ValDataTbl[3];
		assertTrue(AppletHost.waitFor(() -> u.doubleValues[0] == 7 && arr.doubleValues[3] == 7 && "z".equals(s.stringValues[1]), 3000));
		assertTrue(AppletHost.waitFor(() -> icon() == STOPPED, 3000));
		// After stop each value matches page(): u is 2.5 though no constant held it, w keeps
		// length 4 despite array 0 having 6 doubles, and s keeps its two strings.
		assertEquals(2.5, u.doubleValues[0], 0);
		assertArrayEquals(new double[] {1, 2, 3, 4}, arr.doubleValues, 0);
		assertArrayEquals(new String[] {"a", "b"}, s.stringValues);
	}

	/** '!1' array 0: a 160x120 board, 20 red pixels in row 40 from x 60 (palette byte = packed colour 0xc3). */
	static byte[] strokes() {
		return DatWriter.bytes(d -> {
			// Start and end offsets are 4 past the row-major index: 4 + 6400 + 60 = 6464 and 6484
			// cover x 60..79 of row 40, the 20 bytes written below.
			d.writeInt(4); d.writeInt(0); d.writeInt(4); d.writeInt(4 + 40 * 160 + 60); d.writeInt(4 + 40 * 160 + 80);
			// Board width and height as little-endian shorts: 160 and 120.
			d.writeInt(7); d.write(new byte[] {(byte) 160, 0, 120, 0});
			for (int i = 0; i < 20; i++) d.writeByte(0xc3);
		});
	}

	@Test public void strokesAppearOnTheBoardOrOnTheOverlayOfARecorderInAGroupOrOfItsCopyAndAreClearedAtStop() throws Exception {
		// Case 0 puts the recorder on root, case 1 inside a group, and case 2 inside a group with
		// a copy made at start.
		for (int inGroup = 0; inGroup < 3; inGroup++) {
			DatWriter w = page();
			rec(w).clickAction = 1;
			String path = "root/rec";
			int[] bounds = new int[4];
			if (inGroup >= 1) {                                  // overlay 160x120 centred on the group
				Obj rec = w.root.children.remove(2);
				w.root.slots.get(0).remove(2);
				Obj grp = w.root.add(new Obj(4, 0, "grp", 160, 120), 0, 0);
				grp.add(rec, 40, -20);
				grp.slots.get(0).get(0)[7] = 1;
				path = "root/grp/rec";
				// These bounds give a 160x120 overlay centred on the group at (0,0), so its pixels
				// line up with the page.
				bounds = new int[] {-80, -60, 80, 60};
			}
			if (inGroup == 2) {                                  // a copy made at the start takes the click
				w.root.events = new int[] {26, 4, 0};
				w.entry("root/grp!S", DatWriter.script("copy rec"));
			}
			// A step on object 0 with operation 50 draws array 0 of '!1' after 10 ticks.
			w.entry(path + "!0", script(bounds, new double[0], new String[0], 1, step(0, 10, 50, 4 << 24), pause(100)));
			w.entry(path + "!1", strokes());
			start(w);
			// The copy must exist before the click.
			if (inGroup == 2) assertTrue(AppletHost.waitFor(() -> a.ObjTbl[4].children.length == 2, 2000));
			host.click(120, 80);
			assertTrue(AppletHost.waitFor(() -> host.pixel(70, 40) == RED, 3000));
			// Exactly x 60..79 on row 40 turn red: x 80 and row 39 stay white.
			assertEquals(RED, host.pixel(60, 40));
			assertEquals(0xffffff, host.pixel(80, 40));
			assertEquals(0xffffff, host.pixel(70, 39));
			assertTrue(AppletHost.waitFor(() -> icon() == STOPPED, 3000));
			// Stop clears the strokes.
			assertTrue(AppletHost.waitFor(() -> host.pixel(70, 40) == 0xffffff, 1000));
		}
	}

	@Test public void strokesOfAnotherSizeDrawnOnAPageNotShownAreKeptAtThatPagesSize() throws Exception {
		DatWriter w = twoPages(1);                               // page 1: the box
		// Only a 10-tick pause; the test applies array 0 itself below.
		w.entry("root/rec!0", script(new double[0], new String[0], 1, pause(10)));
		w.entry("root/rec!1", DatWriter.bytes(d -> {             // an 80x60 board, 10 red pixels in row 20 from x 30
			d.writeInt(4); d.writeInt(0); d.writeInt(4); d.writeInt(4 + 20 * 80 + 30); d.writeInt(4 + 20 * 80 + 40);
			d.writeInt(7); d.write(new byte[] {80, 0, 60, 0});
			for (int i = 0; i < 10; i++) d.writeByte(0xc3);
		}));
		w.entry("DrawData.1", DatWriter.bytes(d -> {             // page 1: a blank 160x120 board
			// Page 1 gets its own stored 160x120 board, a different size from the 80x60 array
			// drawn into it.
			d.writeInt(160); d.writeInt(120); d.writeByte(61); d.writeShort(160 * 120 - 1); d.writeByte(0);
		}));
		start(w);
		ScriptRunner r = (ScriptRunner) a.ObjTbl[3].behavior.renderer;
		// loadArrays(0) fills r.arrays, which applyArrayToTarget then reads.
		r.loadArrays(0);
		r.applyArrayToTarget(a.rootObj, 1, r.arrays[0], false);    // steps draw on the shown page only
		host.click(40, 40);
		assertTrue(AppletHost.waitFor(() -> a.rootObj.frameIndex == 1, 2000));
		assertTrue(AppletHost.waitFor(() -> host.pixel(70, 41) == RED, 2000));   // scaled to rows 40..42, x 60..80
		// Row 44 lies below the scaled stroke, so it stays white.
		assertEquals(0xffffff, host.pixel(70, 44));
	}

	@Test public void recorderTurnsThePageAndTurnsItBackFromAnImmediateRestoreOperand() throws Exception {
		DatWriter w = page();
		w.root.frames("", "");
		// Page 1 keeps slot entries 1 and 2, the label and the recorder, so the box pixel is white
		// there.
		w.root.slots.put(1, new ArrayList<>(w.root.slots.get(0).subList(1, 3)));   // page 1: no box
		rec(w).clickAction = 1;
		w.entry("root/rec!0", script(new double[0], new String[0], 0,
				step(0, 0, 1, imm(0)), step(0, 20, 1, imm(1)), pause(50)));
		start(w);
		host.click(120, 80);
		assertTrue(AppletHost.waitFor(() -> host.pixel(40, 40) == 0xffffff, 3000));
		assertEquals(1, a.rootObj.frameIndex);
		// At stop the page returns to 0 and the box shows again.
		assertTrue(AppletHost.waitFor(() -> host.pixel(40, 40) == RED, 3000));
		assertEquals(0, a.rootObj.frameIndex);
	}

	/** A user trigger: two clicks, frame 1 -> 0 only on the second (frame 0 -> 1 does nothing). */
	void trigger() {
		// Each wait pins the frame before the next click, so the two clicks act as separate frame
		// changes.
		for (int f = 1; f >= 0; f--) {
			final int ff = f;
			host.click(120, 80);
			assertTrue(AppletHost.waitFor(() -> a.ObjTbl[3].frameIndex == ff, 2000));
		}
	}

	@Test public void withScaleYBelow0ATriggerPausesAndResumesAndTheEndHoldsUntilTriggered() throws Exception {
		DatWriter w = page();
		rec(w).clickAction = 1;
		// With scaleY at -1, a trigger pauses or resumes play, and the end holds until the next
		// trigger.
		w.root.slots.get(0).get(2)[5] = -1;
		w.entry("root/rec!0", script(new double[] {0}, new String[0], 0,
				step(1, 0, 2, cst(0)), step(1, 100, 2, imm(30)), pause(50)));
		start(w);
		host.click(120, 80);
		assertTrue(AppletHost.waitFor(() -> icon() == PLAYING, 2000));
		trigger();
		assertTrue(AppletHost.waitFor(() -> icon() == WAITING, 2000));
		// Sleeps long enough that a running clock can be told from a paused one.
		Thread.sleep(1300);
		assertEquals(RED, host.pixel(40, 40));                           // paused before the step
		trigger();
		assertTrue(AppletHost.waitFor(() -> host.pixel(110, 40) == RED, 3000));
		assertTrue(AppletHost.waitFor(() -> icon() == WAITING, 2000));   // held at the end
		Thread.sleep(300);
		assertEquals(RED, host.pixel(110, 40));
		trigger();
		// A third trigger stops play and restores the box.
		assertTrue(AppletHost.waitFor(() -> icon() == STOPPED, 2000));
		assertTrue(AppletHost.waitFor(() -> host.pixel(40, 40) == RED, 1000));
	}

	@Test public void angleAbove0PlaysFaster() throws Exception {
		DatWriter w = page();
		rec(w).clickAction = 1;
		w.root.slots.get(0).get(2)[6] = Math.PI;                 // 2 ticks per engine tick
		w.entry("root/rec!0", script(new double[0], new String[0], 0, step(1, 100, 2, imm(30)), pause(100)));
		start(w);
		host.click(120, 80);
		assertTrue(AppletHost.waitFor(() -> icon() == PLAYING, 2000));
		// Counts engine ticks rather than wall time, so the machine's speed does not enter the
		// check.
		int t0 = a.SimMainF.tickCount;
		assertTrue(AppletHost.waitFor(() -> host.pixel(110, 40) == RED, 3000));
		int ticks = a.SimMainF.tickCount - t0;
		// At 2 recorder ticks per engine tick the 100-tick delay takes about 50 engine ticks,
		// inside the accepted 20..70.
		assertTrue("" + ticks, ticks > 20 && ticks < 70);
	}
}
