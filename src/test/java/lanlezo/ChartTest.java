package lanlezo;

import static org.junit.Assert.*;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Kind-12 chart/table objects: drawing, selection by click, key editing, drag. */
public class ChartTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	AppletHost host;
	static final String[] DATA = {"1", "3", "2", "4", "2", "1", "4", "3"};
	static final int BLUE = 0x0000ff, GREEN = 0x00c000, RED = 0xc00000;

	@After public void close() { if (host != null) host.close(); }

	/** A 200x150 page with a 160x120 chart in the middle (page x 20..180, y 15..135). */
	Applet1 start(int rows, int cols, String[] cells, byte[]... items) throws Exception {
		DatWriter w = new DatWriter(200, 150);
		w.root.add(new DatWriter.Obj(1, 12, "chart", 160, 120), 0, 0);
		w.entry("root/chart!0", entry(rows, cols, cells, items));
		w.write(tmp.getRoot(), "data");
		host = new AppletHost(tmp.getRoot(), "FolderName", "data");
		return host.start(200, 150);
	}

	/** The '!0' entry of a kind-12 object: rows x cols cells, white background, grey lines, the items. */
	static byte[] entry(int rows, int cols, String[] cells, byte[]... items) {
		return DatWriter.bytes(d -> {
			d.writeInt(DatWriter.le(1)); d.writeInt(DatWriter.le(rows)); d.writeInt(DatWriter.le(cols));
			for (int i = 0; i < rows + cols; i++) d.writeInt(16);
			for (String c : cells) d.writeUTF(c);
			d.writeInt(0); d.writeUTF(""); d.writeInt(0); d.writeInt(12); d.writeShort(0);
			for (int i = 0; i < 4; i++) d.writeInt(0);
			d.writeByte(1); d.writeInt(0xffffff); d.writeInt(0xffffff); d.writeUTF("");
			d.write(new byte[] {1, 1, 1, 1, 0});                   // frame, axis, h, v lines solid; no sublines
			for (int i = 0; i < 5; i++) d.writeInt(0x808080);
			d.write(new byte[] {1, 1, 1, 1, 1, 0, 0});
			d.writeInt(DatWriter.le(items.length));
			for (byte[] it : items) d.write(it);
			d.writeInt(DatWriter.le(0)); d.writeUTF("");
		});
	}

	/** One display item: line colour blue, marks/fills green..red, x range xs..xe % of the chart. */
	static byte[] item(int type, int input, boolean horz, int xs, int xe) {
		return DatWriter.bytes(d -> {
			d.writeInt(type); for (int i = 0; i < 6; i++) d.writeInt(0);
			d.writeByte(0); d.writeInt(0); d.writeInt(0); d.writeUTF("");
			d.writeByte(1); d.writeInt(BLUE); d.writeInt(BLUE); d.writeInt(2);
			d.writeByte(1); d.writeInt(GREEN); d.writeInt(RED); d.writeInt(6); d.writeUTF("");
			d.write(new byte[] {0, 0, 0, (byte) (horz ? 1 : 0), (byte) input});
			d.writeUTF(""); d.writeByte(0); for (int i = 0; i < 4; i++) d.writeUTF("");
			d.write(new byte[] {0, (byte) xs, (byte) xe, 0, 0, 0, 0});
			d.writeUTF(""); d.writeByte(0); for (int i = 0; i < 4; i++) d.writeUTF("");
			d.write(new byte[7]);
		});
	}

	static byte[] item(int type) { return item(type, 1, false, 0, 0); }

	ChartRenderer chart() { return (ChartRenderer) host.applet.ObjTbl[1].behavior.renderer; }

	void mouse(int id, int x, int y) {
		host.applet.dispatchEvent(new MouseEvent(host.applet, id, System.currentTimeMillis(),
				id == MouseEvent.MOUSE_MOVED ? 0 : MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
	}

	/** Hover then press at (x, y) on the page. */
	void press(int x, int y) {
		mouse(MouseEvent.MOUSE_ENTERED, x, y);
		mouse(MouseEvent.MOUSE_MOVED, x, y);
		mouse(MouseEvent.MOUSE_PRESSED, x, y);
	}

	/** A key stroke as AWT delivers it: pressed, typed (for a character), released. */
	void key(int code, char c) {
		long t = System.currentTimeMillis();
		host.applet.dispatchEvent(new KeyEvent(host.applet, KeyEvent.KEY_PRESSED, t, 0, code, KeyEvent.CHAR_UNDEFINED));
		if (c != KeyEvent.CHAR_UNDEFINED)
			host.applet.dispatchEvent(new KeyEvent(host.applet, KeyEvent.KEY_TYPED, t, 0, KeyEvent.VK_UNDEFINED, c));
		host.applet.dispatchEvent(new KeyEvent(host.applet, KeyEvent.KEY_RELEASED, t, 0, code, KeyEvent.CHAR_UNDEFINED));
	}

	int count(int rgb) throws Exception {
		int n = 0;
		for (int y = 0; y < 150; y++) for (int x = 0; x < 200; x++) if (host.pixel(x, y) == rgb) n++;
		return n;
	}

	/** Centre {x, y} of the k-th green marker from the left. */
	int[] marker(int k) throws Exception {
		for (int x = 0, run = 0; x < 200; x++) {
			int n = 0, sy = 0;
			for (int y = 0; y < 150; y++) if (host.pixel(x, y) == GREEN) { n++; sy += y; }
			if (n == 0) run = 0;
			else if (run++ == 2 && k-- == 0) return new int[] {x, sy / n};
		}
		return null;
	}

	/** {first, last} x of the bar pixels (green or blue) in page row y, in the left half of the chart. */
	int[] bar(int y) throws Exception {
		int[] e = {-1, -1};
		for (int x = 0; x < 112; x++)
			if (host.pixel(x, y) == GREEN || host.pixel(x, y) == BLUE) { if (e[0] < 0) e[0] = x; e[1] = x; }
		return e;
	}

	/** Data-changed events (14) of the binding, as another applet of the page watches them. */
	static java.util.List<Integer> watch(Applet1 a, int id) {
		java.util.List<Integer> got = new java.util.ArrayList<>();
		java.applet.Applet watcher = new java.applet.Applet() {
			{ enableEvents(java.awt.AWTEvent.ACTION_EVENT_MASK); }
			protected void processEvent(java.awt.AWTEvent e) { got.add(e.getID()); }
		};
		a.dispatchEvent(new ActionEvent(watcher, 5070, id + ",10014"));
		return got;
	}

	@Test public void tableAndEachChartTypeAreDrawnInTheirColours() throws Exception {
		for (int t = 0; t <= 6; t++) {
			start(2, 4, DATA, item(t));
			int type = t;
			// table: cells graded green (lowest) .. red (highest); charts: blue lines, green marks/fills
			// (scatter: the bubbles cover the line)
			assertTrue("type " + t, AppletHost.waitFor(() -> {
				try { return count(GREEN) > 100 && (count(type == 0 ? RED : BLUE) > 50 || type == 5); } catch (Exception e) { return false; }
			}, 3000));
			close();
		}
	}

	@Test public void clickSelectsATableCellAndTypedKeysEditItAndTheBoundVariable() throws Exception {
		Applet1 a = start(2, 4, DATA, item(0));
		int id = a.getId("chart@d");
		java.util.List<Integer> got = watch(a, id);
		press(140, 90);                                    // table column 1 (data row 1), table row 2
		mouse(MouseEvent.MOUSE_RELEASED, 140, 90);
		assertTrue(AppletHost.waitFor(() -> chart().selectedIndex == 1 && chart().focusRow == 2, 3000));
		key(KeyEvent.VK_7, '7');
		key(KeyEvent.VK_ENTER, '\n');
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
		assertTrue(AppletHost.waitFor(() -> { try { return marker(3) != null; } catch (Exception e) { return false; } }, 3000));
		int[] p0 = marker(0), p1 = marker(1);
		press(p1[0], p1[1]);
		mouse(MouseEvent.MOUSE_DRAGGED, p1[0], p0[1]);
		mouse(MouseEvent.MOUSE_RELEASED, p1[0], p0[1]);
		assertTrue(AppletHost.waitFor(() -> Math.abs(ValueUtil.parseNumber(chart().cells[1]) - 1) < 0.2 && !chart().changed, 3000));
		assertTrue(AppletHost.waitFor(() -> { try { return Math.abs(marker(1)[1] - p0[1]) <= 1; } catch (Exception e) { return false; } }, 3000));
		int id = a.getId("chart@d");
		java.util.List<Integer> got = watch(a, id);
		press(p1[0], p0[1]);                               // a click where the point is: no change, no event
		mouse(MouseEvent.MOUSE_RELEASED, p1[0], p0[1]);
		assertTrue(AppletHost.waitFor(() -> chart().focusRow == 1 && !chart().changed, 3000));
		double v = ValueUtil.parseNumber(chart().cells[1]);
		key(KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED);      // step 1 (yinc unset), to a multiple of it
		assertTrue(AppletHost.waitFor(() -> ValueUtil.parseNumber(chart().cells[1]) == Math.floor(v + 1), 3000));
		assertEquals(chart().cells[1], a.get(id, 1));
		assertEquals(java.util.List.of(10014), got);
	}

	@Test public void clicksSelectInEachChartTypeButNotOnAReadOnlySeries() throws Exception {
		for (int t = 1; t <= 6; t++) {
			start(2, 4, DATA, item(t));
			press(100, 75);
			assertTrue("type " + t, AppletHost.waitFor(() -> chart().selectedIndex >= 0 && chart().focusRow >= 0, 3000));
			close();
		}
		start(2, 4, DATA, item(1, 0, false, 0, 0));           // inputenablemode 0
		press(100, 75);
		mouse(MouseEvent.MOUSE_RELEASED, 100, 75);
		assertTrue(AppletHost.waitFor(() -> host.applet.MouseUpX == 100, 3000));   // press and release handled
		assertEquals(-1, chart().selectedIndex);
		assertArrayEquals(DATA, chart().cells);
	}

	@Test public void clickOnALinePicksTheSeriesNearestThePointerOverAnEmptyCell() throws Exception {
		Applet1 a = start(2, 3, new String[] {"1", "2", "3", "1", "1", "1"}, item(1));
		a.put(a.getId("chart@d"), 1, new String(""));        // emptied by the page (a string of its own, as from JS)
		assertTrue(AppletHost.waitFor(() -> { try { return marker(2) != null; } catch (Exception e) { return false; } }, 3000));
		int x = marker(1)[0], y = marker(2)[1];            // column 1 at the height of 2 (mid of 1 and 3 in column 2)
		press(x, y);
		assertTrue(AppletHost.waitFor(() -> chart().focusRow == 1, 3000));
		assertEquals(0, chart().selectedIndex);            // the gapped line (2 there), not the flat one (1)
	}

	@Test public void dragOnAHorizontalBarItemUsesItsOwnAxesBesideAnUprightItem() throws Exception {
		start(2, 4, DATA, item(3, 1, true, 0, 50), item(1, 0, false, 50, 0));
		assertTrue(AppletHost.waitFor(() -> { try { return bar(76)[1] > 40; } catch (Exception e) { return false; } }, 3000));
		int[] b = bar(76);                                 // the bar of data row 0, column 2: value 2
		int x = b[0] + 3 * (b[1] - b[0]) / 2;              // 3 on the drawn axis
		press(b[0] + 3, 76);
		mouse(MouseEvent.MOUSE_DRAGGED, x, 76);
		mouse(MouseEvent.MOUSE_RELEASED, x, 76);
		assertTrue(AppletHost.waitFor(() -> Math.abs(ValueUtil.parseNumber(chart().cells[2]) - 3) < 0.3, 3000));
		assertTrue(AppletHost.waitFor(() -> { try { return Math.abs(bar(76)[1] - x) <= 2; } catch (Exception e) { return false; } }, 3000));
	}

	@Test public void aChartWithoutItsEntryStaysEmptyAndThePageStillLoads() throws Exception {
		DatWriter w = new DatWriter(200, 150);
		w.root.add(new DatWriter.Obj(1, 12, "chart", 160, 120), 0, 0);
		w.root.add(new DatWriter.Obj(2, 8, "red", 20, 10), -80, 60);
		w.entry("root/red!0", DatWriter.solid(0xff0000, 20, 10));
		w.write(tmp.getRoot(), "data");
		host = new AppletHost(tmp.getRoot(), "FolderName", "data");
		Applet1 a = host.start(200, 150);
		assertEquals(0, a.ErrCode);
		assertEquals(0xff0000, host.pixel(20, 15));        // the picture beside it is drawn
		assertEquals(0, chart().items.length);
	}
}
