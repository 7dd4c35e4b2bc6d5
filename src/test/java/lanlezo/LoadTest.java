package lanlezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

/** Loading a data folder into the object tree, drawing its page, errors, scaling and hit tests. */
public class LoadTest {
	@Rule public final AppletHost host = new AppletHost();

	/** A red 20x10 picture placed left of and above the page centre; rotated/faded siblings. */
	static DatWriter page() {
		DatWriter w = new DatWriter(80, 60);
		// The page is 80x60 with centre (40, 30) and y up: red is centred at (20, 20), blue at
		// (60, 45).
		w.picture(1, "red", 0xff0000, 20, 10, -20, 10);
		w.picture(2, "blue", 0x0000ff, 20, 10, 20, -15);
		// get(1) is the second placement, the blue picture.
		w.root.slots.get(0).get(1)[1] = 128;              // half opacity
		w.root.slots.get(0).get(1)[6] = Math.PI / 2;      // turned upright: 10 wide, 20 high
		return w;
	}

	@Test public void pageIsDrawnWithObjectsAtTheirPlacesAnglesAndOpacity() throws Exception {
		Applet1 a = host.start(page(), 80, 60);
		assertEquals(0, a.ErrCode);
		assertEquals(1000, a.LoadProgress);
		assertEquals(0xff0000, host.pixel(20, 20));       // centre (40-20, 30-10)
		// Red covers x 10..30 and y 15..25; (11, 16) is one pixel inside its top-left corner.
		assertEquals(0xff0000, host.pixel(11, 16));
		int blue = host.pixel(60, 45);                    // centre (40+20, 30+15), half over white
		assertTrue(Integer.toHexString(blue), (blue & 0xff) > 0xf0 && (blue >> 16) > 0x60 && (blue >> 16) < 0xa0);
		assertTrue(host.pixel(60, 38) != 0xffffff);       // 7 px above the centre: inside the upright picture
		assertEquals(0xffffff, host.pixel(52, 45));       // 8 px left: outside it
	}

	@Test public void missingDataShowsError1AndNewerVersionError2() throws Exception {
		assertEquals(1, host.start(null, 80, 60, "FolderName", "nothing").ErrCode);
		DatWriter w = page();
		w.versionMinor = 401;
		assertEquals(2, host.start(w, 80, 60).ErrCode);
	}

	@Test public void pageScalesToTheAppletSize() throws Exception {
		Applet1 a = host.start(page(), 160, 120);
		// 160x120 is twice the 80x60 page in both directions.
		assertEquals(2.0, a.ZoomW, 1e-9);
		assertEquals(2.0, a.ZoomH, 1e-9);
	}

	@Test public void objectUnderTheMouseIsFound() throws Exception {
		DatWriter w = page();
		for (DatWriter.Obj c : w.root.children) c.clickAction = 1;   // a click action makes them targets
		Applet1 a = host.start(w, 80, 60);
		// applet coordinates less half the page size, as the mouse handlers pass them
		assertSame(a.ObjTbl[1], a.GetItemAtPosForSim(20 - 40, 20 - 30));
		assertSame(a.ObjTbl[2], a.GetItemAtPosForSim(60 - 40, 38 - 30));
		assertSame(null, a.GetItemAtPosForSim(5 - 40, 55 - 30));
	}

	@Test public void selectedObjectGetsItsFrame() throws Exception {
		DatWriter w = page();
		w.root.children.get(0).editMode = 2;                     // red may be turned: a click selects it
		Applet1 a = host.start(w, 80, 60);
		// The handle sits at red's corner (10, 15), and (7, 12) is 3 px out on both axes.
		assertEquals(0xffffff, host.pixel(7, 12));
		host.click(20, 20);
		assertTrue(AppletHost.waitFor(() -> a.SimMainF.focusObj == a.ObjTbl[1], 3000));
		assertTrue(AppletHost.waitFor(() -> host.pixel(7, 12) == 0, 3000));   // black edge of the top-left handle at (10, 15)
	}
}
