package lanlezo;

import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import org.junit.Rule;
import org.junit.Test;

/** Kind-12 chart/table objects: drawing, selection by click, key editing, drag. */
public class ChartTest {
	@Rule public final AppletHost host = new AppletHost();
	/**
	 * Eight cells, read as 2 rows x 4 columns or 4 x 2, depending on the test.
	 */
	static final String[] DATA = {"1", "3", "2", "4", "2", "1", "4", "3"};
	static final int BLUE = 0x0000ff, GREEN = 0x00c000, RED = 0xc00000;

	/** A 200x150 page with a 160x120 chart in the middle (page x 20..180, y 15..135). */
	Applet1 start(int rows, int cols, String[] cells, byte[]... items) throws Exception {
		DatWriter w = new DatWriter(200, 150);
		w.root.add(new DatWriter.Obj(1, 12, "chart", 160, 120), 0, 0);
		w.entry("root/chart!0", entry(rows, cols, cells, items));
		return host.start(w, 200, 150);
	}

	/** The '!0' entry of a kind-12 object: rows x cols cells, white background, grey lines, the items. */
	static byte[] entry(int rows, int cols, String[] cells, byte[]... items) {
		return DatWriter.bytes(d -> {
			// Only these counts are stored little-endian through le(); the other ints go
			// big-endian, as DataOutputStream writes them.
			d.writeInt(DatWriter.le(1)); d.writeInt(DatWriter.le(rows)); d.writeInt(DatWriter.le(cols));
			// One int per row and per column, rows + cols in all.
			for (int i = 0; i < rows + cols; i++) d.writeInt(16);
			for (String c : cells) d.writeUTF(c);
			d.writeInt(0); d.writeUTF(""); d.writeInt(0); d.writeInt(12); d.writeShort(0);
			for (int i = 0; i < 4; i++) d.writeInt(0);
			d.writeByte(1); d.writeInt(0xffffff); d.writeInt(0xffffff); d.writeUTF("");
			d.write(new byte[] {1, 1, 1, 1, 0});                   // frame, axis, h, v lines solid; no sublines
			for (int i = 0; i < 5; i++) d.writeInt(0x808080);
			d.write(new byte[] {1, 1, 1, 1, 1, 0, 0});
			// Item count in little-endian, then the item records back to back with no separators.
			d.writeInt(DatWriter.le(items.length));
			for (byte[] it : items) d.write(it);
			d.writeInt(DatWriter.le(0)); d.writeUTF("");
		});
	}

	/** One display item: line colour blue, marks/fills green..red, x range xs..xe % of the chart. */
	static byte[] item(int type, int input, boolean horz, int xs, int xe) { return item(type, input, horz, xs, xe, 0, 0, ""); }

	/** The same from table column first, with label column label (1-based, 0 none), cells drawn by the child named sprite ("" none). */
	static byte[] item(int type, int input, boolean horz, int xs, int xe, int first, int label, String sprite) {
		return DatWriter.bytes(d -> {
			d.writeInt(type); d.writeInt(first); d.writeInt(0); d.writeInt(label); for (int i = 0; i < 3; i++) d.writeInt(0);
			d.writeByte(0); d.writeInt(0); d.writeInt(0); d.writeUTF("");
			d.writeByte(1); d.writeInt(BLUE); d.writeInt(BLUE); d.writeInt(2);
			// The style byte is 2 when a sprite name follows and 1 otherwise.
			d.writeByte(sprite.isEmpty() ? 1 : 2); d.writeInt(GREEN); d.writeInt(RED); d.writeInt(6); d.writeUTF(sprite);
			// An input byte of 0 makes the series read-only (see the last case of
			// clicksSelect...).
			d.write(new byte[] {0, 0, 0, (byte) (horz ? 1 : 0), (byte) input});
			d.writeUTF(""); d.writeByte(0); for (int i = 0; i < 4; i++) d.writeUTF("");
			// xs and xe take one byte each, so percentages 0..100 fit.
			d.write(new byte[] {0, (byte) xs, (byte) xe, 0, 0, 0, 0});
			d.writeUTF(""); d.writeByte(0); for (int i = 0; i < 4; i++) d.writeUTF("");
			d.write(new byte[7]);
		});
	}

	/**
	 * Input on, upright, and xs = xe = 0.
	 */
	static byte[] item(int type) { return item(type, 1, false, 0, 0); }

	/**
	 * The chart is object id 1 in every page these tests build.
	 */
	ChartRenderer chart() { return (ChartRenderer) host.applet.ObjTbl[1].behavior.renderer; }

	/** Hover then press at (x, y) on the page. */
	void press(int x, int y) {
		host.mouse(MouseEvent.MOUSE_ENTERED, x, y);
		host.mouse(MouseEvent.MOUSE_MOVED, x, y);
		host.mouse(MouseEvent.MOUSE_PRESSED, x, y);
	}

	/** A key stroke as AWT delivers it: pressed, typed (for a character), released. */
	void key(int code, char c) {
		// All three events share one timestamp.
		long t = System.currentTimeMillis();
		host.applet.dispatchEvent(new KeyEvent(host.applet, KeyEvent.KEY_PRESSED, t, 0, code, KeyEvent.CHAR_UNDEFINED));
		if (c != KeyEvent.CHAR_UNDEFINED)
			host.applet.dispatchEvent(new KeyEvent(host.applet, KeyEvent.KEY_TYPED, t, 0, KeyEvent.VK_UNDEFINED, c));
		host.applet.dispatchEvent(new KeyEvent(host.applet, KeyEvent.KEY_RELEASED, t, 0, code, KeyEvent.CHAR_UNDEFINED));
	}

	/** Centre {x, y} of the k-th green marker from the left. */
	int[] marker(int k) {
		// Scans columns from left to right. A mark counts at the third column in a row that holds
		// green, so a one- or two-pixel-wide line never counts. Gives null if there are fewer than
		// k + 1 marks.
		for (int x = 0, run = 0; x < 200; x++) {
			int n = 0, sy = 0;
			for (int y = 0; y < 150; y++) if (host.pixel(x, y) == GREEN) { n++; sy += y; }
			if (n == 0) run = 0;
			else if (run++ == 2 && k-- == 0) return new int[] {x, sy / n};
		}
		return null;
	}

	/** {first, last} x of the bar pixels (green or blue) in page row y, in the left half of the chart. */
	int[] bar(int y) {
		int[] e = {-1, -1};
		// Only page x 0..111, so the upright item drawn in the right half is not counted.
		for (int x = 0; x < 112; x++)
			if (host.pixel(x, y) == GREEN || host.pixel(x, y) == BLUE) { if (e[0] < 0) e[0] = x; e[1] = x; }
		return e;
	}

	@Test public void tableAndEachChartTypeAreDrawnInTheirColours() throws Exception {
		for (int t = 0; t <= 6; t++) {
			start(2, 4, DATA, item(t));
			// A final copy of t for use inside the lambda.
			int type = t;
			// table: cells graded green (lowest) .. red (highest); charts: blue lines, green marks/fills
			// (scatter: the bubbles cover the line)
			assertTrue("type " + t, AppletHost.waitFor(() -> {
				// Scatter (type 5) only has to show green, because its bubbles hide the blue line.
				return host.count(0, 0, 200, 150, GREEN) > 100 && (host.count(0, 0, 200, 150, type == 0 ? RED : BLUE) > 50 || type == 5);
			}, 3000));
		}
	}

	@Test public void clickSelectsATableCellAndTypedKeysEditItAndTheBoundVariable() throws Exception {
		Applet1 a = start(2, 4, DATA, item(0));
		int id = a.getId("chart@d");
		// Watching starts before the edit, so the only event caught is the one sent when Enter
		// commits.
		java.util.List<Integer> got = host.watch(id, 10014);
		press(140, 90);                                    // table column 1 (data row 1), table row 2
		host.mouse(MouseEvent.MOUSE_RELEASED, 140, 90);
		assertTrue(AppletHost.waitFor(() -> chart().selectedIndex == 1 && chart().focusRow == 2, 3000));
		key(KeyEvent.VK_7, '7');
		key(KeyEvent.VK_ENTER, '\n');
		// Cell index = data row * cols + table row: 1 * 4 + 2 = 6.
		assertTrue(AppletHost.waitFor(() -> "7".equals(chart().cells[6]), 3000));
		assertEquals("7", a.get(id, 6));
		assertEquals(java.util.List.of(10014), got);
		assertEquals(3, chart().focusRow);                 // Enter moved on to the next cell
		key(KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED);    // arrows move the selection in a table
		assertTrue(AppletHost.waitFor(() -> chart().selectedIndex == 0 && chart().focusRow == 3, 3000));
		a.put(id, 3, "1");                                 // the page writes the bound variable
		assertEquals("1", chart().cells[3]);
	}

	@Test public void dragMovesALinePointAndArrowKeysStepIt() throws Exception {
		Applet1 a = start(1, 4, new String[] {"1", "3", "2", "4"}, item(1));
		assertTrue(AppletHost.waitFor(() -> marker(3) != null, 3000));
		int[] p0 = marker(0), p1 = marker(1);
		press(p1[0], p1[1]);
		host.mouse(MouseEvent.MOUSE_DRAGGED, p1[0], p0[1]);
		host.mouse(MouseEvent.MOUSE_RELEASED, p1[0], p0[1]);
		// Dragged to the height of marker 0 (value 1). The 0.2 tolerance allows for pixel
		// rounding, and !changed shows the edit was committed.
		assertTrue(AppletHost.waitFor(() -> Math.abs(ValueUtil.parseNumber(chart().cells[1]) - 1) < 0.2 && !chart().changed, 3000));
		assertTrue(AppletHost.waitFor(() -> Math.abs(marker(1)[1] - p0[1]) <= 1, 3000));
		int id = a.getId("chart@d");
		java.util.List<Integer> got = host.watch(id, 10014);
		press(p1[0], p0[1]);                               // a click where the point is: no change, no event
		host.mouse(MouseEvent.MOUSE_RELEASED, p1[0], p0[1]);
		assertTrue(AppletHost.waitFor(() -> chart().focusRow == 1 && !chart().changed, 3000));
		double v = ValueUtil.parseNumber(chart().cells[1]);
		key(KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED);      // step 1 (yinc unset), to a multiple of it
		// For example, v = 1.07 steps to 2.
		assertTrue(AppletHost.waitFor(() -> ValueUtil.parseNumber(chart().cells[1]) == Math.floor(v + 1), 3000));
		assertEquals(chart().cells[1], a.get(id, 1));
		assertEquals(java.util.List.of(10014), got);
	}

	@Test public void clicksSelectInEachChartTypeButNotOnAReadOnlySeries() throws Exception {
		for (int t = 1; t <= 6; t++) {
			start(2, 4, DATA, item(t));
			press(100, 75);
			assertTrue("type " + t, AppletHost.waitFor(() -> chart().selectedIndex >= 0 && chart().focusRow >= 0, 3000));
		}
		start(2, 4, DATA, item(1, 0, false, 0, 0));           // inputenablemode 0
		press(100, 75);
		host.mouse(MouseEvent.MOUSE_RELEASED, 100, 75);
		assertTrue(AppletHost.waitFor(() -> host.applet.MouseUpX == 100, 3000));   // press and release handled
		assertEquals(-1, chart().selectedIndex);
		assertArrayEquals(DATA, chart().cells);
	}

	@Test public void clickOnASpriteGridSelectsTheShownCellPastTheLabelColumn() throws Exception {
		DatWriter w = new DatWriter(200, 150);
		w.root.add(new DatWriter.Obj(1, 12, "chart", 160, 120), 0, 0).add(new DatWriter.Obj(2, 8, "cell", 30, 30), 0, 0);
		w.entry("root/chart!0", entry(4, 2, DATA, item(0, 1, false, 0, 0, 2, 1, "cell")));   // label, columns 2, 3
		w.entry("root/chart/cell!0", DatWriter.solid(RED, 30, 30));
		host.start(w, 200, 150);
		// Margins are in 1/200 of the chart size, rounded. For example, leftMargin 20 gives 20 +
		// (3200 + 100) / 200 = 36.
		int x = 20 + (160 * chart().leftMargin + 100) / 200, y = 15 + (120 * chart().topMargin + 100) / 200;
		// +45 lands in the middle of the second 30-pixel sprite cell (x offsets 30..59). +15 lands
		// in the middle of the first row.
		press(x + 45, y + 15);                             // the second sprite cell: table column 2, data row 0
		assertTrue(AppletHost.waitFor(() -> chart().selectedIndex == 2 && chart().focusRow == 0, 3000));
	}

	@Test public void aSeriesIsDrawnAlikeOnACanvasOfAnotherOrigin() throws Exception {
		start(2, 4, DATA, item(1));
		assertTrue(AppletHost.waitFor(() -> marker(3) != null, 3000));
		ChartRenderer c = chart();
		// b's origin and rectangle are shifted by the same amount, so any difference in pixels
		// comes from the origin handling alone.
		PixelCanvas a = new PixelCanvas(0, 0, 160, 120), b = new PixelCanvas(-80, -60, 160, 120);
		c.paintSeries(a, new Rectangle(20, 10, 130, 100), c.items[0], null, 4);
		c.paintSeries(b, new Rectangle(-60, -50, 130, 100), c.items[0], null, 4);
		assertArrayEquals(a.pixels, b.pixels);
	}

	@Test public void clickOnALinePicksTheSeriesNearestThePointerOverAnEmptyCell() throws Exception {
		Applet1 a = start(2, 3, new String[] {"1", "2", "3", "1", "1", "1"}, item(1));
		// new String gives a distinct instance rather than the interned literal.
		a.put(a.getId("chart@d"), 1, new String(""));        // emptied by the page (a string of its own, as from JS)
		assertTrue(AppletHost.waitFor(() -> marker(2) != null, 3000));
		int x = marker(1)[0], y = marker(2)[1];            // column 1 at the height of 2 (mid of 1 and 3 in column 2)
		press(x, y);
		assertTrue(AppletHost.waitFor(() -> chart().focusRow == 1, 3000));
		assertEquals(0, chart().selectedIndex);            // the gapped line (2 there), not the flat one (1)
	}

	@Test public void dragOnAHorizontalBarItemUsesItsOwnAxesBesideAnUprightItem() throws Exception {
		start(2, 4, DATA, item(3, 1, true, 0, 50), item(1, 0, false, 50, 0));
		assertTrue(AppletHost.waitFor(() -> bar(76)[1] > 40, 3000));
		int[] b = bar(76);                                 // the bar of data row 0, column 2: value 2
		// The bar for value 2 spans b[0]..b[1], so value 3 lies 1.5 bar lengths from b[0]. For
		// example, b = {30, 70} gives x = 90.
		int x = b[0] + 3 * (b[1] - b[0]) / 2;              // 3 on the drawn axis
		press(b[0] + 3, 76);
		host.mouse(MouseEvent.MOUSE_DRAGGED, x, 76);
		host.mouse(MouseEvent.MOUSE_RELEASED, x, 76);
		assertTrue(AppletHost.waitFor(() -> Math.abs(ValueUtil.parseNumber(chart().cells[2]) - 3) < 0.3, 3000));
		assertTrue(AppletHost.waitFor(() -> Math.abs(bar(76)[1] - x) <= 2, 3000));
	}

	@Test public void aChartWithoutItsEntryStaysEmptyAndThePageStillLoads() throws Exception {
		DatWriter w = new DatWriter(200, 150);
		w.root.add(new DatWriter.Obj(1, 12, "chart", 160, 120), 0, 0);
		// A 20x10 picture centred at page (100 - 80, 75 - 60) = (20, 15).
		w.picture(2, "red", 0xff0000, 20, 10, -80, 60);
		Applet1 a = host.start(w, 200, 150);
		assertEquals(0, a.ErrCode);
		assertEquals(0xff0000, host.pixel(20, 15));        // the picture beside it is drawn
		assertEquals(0, chart().items.length);
	}
}
