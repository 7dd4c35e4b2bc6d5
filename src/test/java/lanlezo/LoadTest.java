package lanlezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Loading a data folder into the object tree, drawing its page, errors, scaling and hit tests. */
public class LoadTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	AppletHost host;

	@After public void close() { if (host != null) host.close(); }

	Applet1 start(DatWriter w, int width, int height) throws Exception {
		File dir = tmp.getRoot();
		w.write(dir, "data");
		host = new AppletHost(dir, "FolderName", "data");
		return host.start(width, height);
	}

	/** A red 20x10 picture placed left of and above the page centre; rotated/faded siblings. */
	static DatWriter page() {
		DatWriter w = new DatWriter(80, 60);
		w.root.add(new DatWriter.Obj(1, 8, "red", 20, 10), -20, 10);
		w.entry("root/red!0", DatWriter.solid(0xff0000, 20, 10));
		w.root.add(new DatWriter.Obj(2, 8, "blue", 20, 10), 20, -15);
		w.root.slots.get(0).get(1)[1] = 128;              // half opacity
		w.root.slots.get(0).get(1)[6] = Math.PI / 2;      // turned upright: 10 wide, 20 high
		w.entry("root/blue!0", DatWriter.solid(0x0000ff, 20, 10));
		return w;
	}

	@Test public void pageIsDrawnWithObjectsAtTheirPlacesAnglesAndOpacity() throws Exception {
		Applet1 a = start(page(), 80, 60);
		assertEquals(0, a.ErrCode);
		assertEquals(1000, a.LoadProgress);
		assertEquals(0xff0000, host.pixel(20, 20));       // centre (40-20, 30-10)
		assertEquals(0xff0000, host.pixel(11, 16));
		int blue = host.pixel(60, 45);                    // centre (40+20, 30+15), half over white
		assertTrue(Integer.toHexString(blue), (blue & 0xff) > 0xf0 && (blue >> 16) > 0x60 && (blue >> 16) < 0xa0);
		assertTrue(host.pixel(60, 38) != 0xffffff);       // 7 px above the centre: inside the upright picture
		assertEquals(0xffffff, host.pixel(52, 45));       // 8 px left: outside it
	}

	@Test public void missingDataShowsError1AndNewerVersionError2() throws Exception {
		host = new AppletHost(tmp.getRoot(), "FolderName", "nothing");
		assertEquals(1, host.start(80, 60).ErrCode);
		host.close();
		DatWriter w = page();
		w.versionMinor = 401;
		assertEquals(2, start(w, 80, 60).ErrCode);
	}

	@Test public void pageScalesToTheAppletSize() throws Exception {
		Applet1 a = start(page(), 160, 120);
		assertEquals(2.0, a.ZoomW, 1e-9);
		assertEquals(2.0, a.ZoomH, 1e-9);
	}

	@Test public void objectUnderTheMouseIsFound() throws Exception {
		DatWriter w = page();
		for (DatWriter.Obj c : w.root.children) c.priority = 1;   // a click action makes them targets
		Applet1 a = start(w, 80, 60);
		// applet coordinates less half the page size, as the mouse handlers pass them
		assertSame(a.ObjTbl[1], a.GetItemAtPosForSim(20 - 40, 20 - 30));
		assertSame(a.ObjTbl[2], a.GetItemAtPosForSim(60 - 40, 38 - 30));
		assertSame(null, a.GetItemAtPosForSim(5 - 40, 55 - 30));
	}

	static void click(Applet1 a, int x, int y) {
		long t = System.currentTimeMillis();
		a.dispatchEvent(new MouseEvent(a, MouseEvent.MOUSE_ENTERED, t, 0, x, y, 0, false));
		a.dispatchEvent(new MouseEvent(a, MouseEvent.MOUSE_PRESSED, t, 0, x, y, 1, false, MouseEvent.BUTTON1));
		a.dispatchEvent(new MouseEvent(a, MouseEvent.MOUSE_RELEASED, t + 50, 0, x, y, 1, false, MouseEvent.BUTTON1));
	}

	@Test public void selectedObjectGetsItsFrame() throws Exception {
		DatWriter w = page();
		w.root.children.get(0).colorCode = 2;                     // red may be turned: a click selects it
		Applet1 a = start(w, 80, 60);
		assertEquals(0xffffff, host.pixel(7, 12));
		click(a, 20, 20);
		assertTrue(AppletHost.waitFor(() -> a.SimMainF.focusObj == a.ObjTbl[1], 3000));
		assertTrue(AppletHost.waitFor(() -> {
			try { return host.pixel(7, 12) == 0; } catch (Exception e) { return false; }
		}, 3000));                                                 // black edge of the top-left handle at (10, 15)
	}
}
