/*
 * Drives kind-5 form controls through a hosted Applet1: each test builds a data folder with
 * DatWriter, starts it through the AppletHost rule, then works the AWT component held by the
 * object's FormControl renderer, either by dispatching events to it or by writing its bound
 * variables with put. The applet handles events on its own, so every check polls with waitFor
 * instead of asserting at once. start stores the applet in a, which control and var read, so start
 * must run before either.
 */
package lanlezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.event.TextEvent;

import org.junit.Rule;
import org.junit.Test;

import lanlezo.DatWriter.Obj;

/** Kind-5 form controls (FormControl) through the real applet. */
public class ControlTest {
	@Rule public final AppletHost host = new AppletHost();
	/**
	 * Set only by start; control and var read it.
	 */
	Applet1 a;

	/** Page 200x150 with two frames; control id 1 "c" only on the first at (-50, 30), scale 1.5 x 2. */
	static DatWriter page(byte[] entry) {
		DatWriter w = new DatWriter(200, 150);
		// The root gets two pages, but c is placed only in frame 0, so it has no slot on the
		// second page.
		w.root.frames("1", "2");
		Obj c = new Obj(1, 5, "c", 60, 20);
		// place returns the slot {id, opacity, posX, posY, scaleX, scaleY, angle, frameTime}, so
		// indexes 4 and 5 set the scale.
		double[] s = w.root.place(0, c, -50, 30);
		s[4] = 1.5;
		s[5] = 2;
		w.entry("root/c!0", entry);
		return w;
	}

	Applet1 start(DatWriter w, int width, int height) throws Exception {
		a = host.start(w, width, height);
		// host.start returns on an error code or full load progress, so this tells a failed load
		// from a loaded page.
		assertEquals(0, a.ErrCode);
		return a;
	}

	/**
	 * Throws ClassCastException if the object's renderer is not a FormControl.
	 */
	Component control(int id) { return ((FormControl) a.ObjTbl[id].behavior.renderer).control; }

	@Test public void buttonShowsAtItsPlaceAndScalePressesCountAndItGoesWithItsPage() throws Exception {
		start(page(DatWriter.control(0, "OK", 0, 0, 0)), 400, 300);
		Button b = (Button) control(1);
		// Worked bounds: the 60x20 control at scale 1.5 x 2 is 90x40 on the page, centred at
		// (100-50, 75-30) = (50, 45), so its top left is (5, 25); the expected rectangle is that
		// at twice the size, as the 400x300 applet shows the 200x150 page.
		assertTrue(AppletHost.waitFor(() -> b.getParent() == a && b.getBounds().equals(new Rectangle(10, 50, 180, 80)), 3000));
		assertEquals("OK", b.getLabel());
		int id = a.getId("c@d");
		b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, "OK"));
		// The button's data variable counts presses, so one action event gives "1".
		assertTrue(AppletHost.waitFor(() -> a.get(id).equals("1"), 3000));
		// Stepping the root to its second page, where c has no slot, must detach the button.
		a.next();
		assertTrue(AppletHost.waitFor(() -> b.getParent() == null, 3000));
	}

	/** Page 300x200: controls 1..6 of types 0..5, each running "vK = cK@d" (line K-1 of root!S) on event 14. */
	static DatWriter form() {
		DatWriter w = new DatWriter(300, 200);
		StringBuilder script = new StringBuilder();
		String[] items = {"a", "b", "c"};
		for (int k = 1; k <= 6; k++) {
			// Two columns at x -100 and 40, three rows at y 70, 10 and -50; the List (k 4) is 60
			// tall to show its items.
			Obj c = w.root.add(new Obj(k, 5, "c" + k, 80, k == 4 ? 60 : 20), -100 + 140 * ((k - 1) % 2), 70 - 60 * ((k - 1) / 2));
			c.events = new int[] {14, 0, k - 1};
			w.root.var("v" + k, k, 0, 0.0);
			// Control type is k-1, so only the Choice (c3) and the List (c4) get the items a, b,
			// c; max 10 bounds the Scrollbar.
			w.entry("root/c" + k + "!0", DatWriter.control(k - 1, "L" + k, 0, 0, 10, k == 3 || k == 4 ? items : new String[0]));
			script.append("v" + k + " = c" + k + "@d\n");
		}
		w.entry("root!S", DatWriter.script(script.toString()));
		return w;
	}

	boolean var(String name, String v) { return a.get(a.getId(name)).equals(v); }

	@Test public void usingEachControlSetsItsValueFiresItsEventAndReachesItsVariables() throws Exception {
		start(form(), 300, 200);
		// Control 6 is the last one added, so once it is attached all six are.
		assertTrue(AppletHost.waitFor(() -> control(6).getParent() == a, 3000));
		Button b = (Button) control(1);
		b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, "L1"));
		b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, "L1"));
		Checkbox cb = (Checkbox) control(2);
		cb.setState(true);
		cb.dispatchEvent(new ItemEvent(cb, ItemEvent.ITEM_STATE_CHANGED, "L2", ItemEvent.SELECTED));
		Choice ch = (Choice) control(3);
		ch.select(2);
		ch.dispatchEvent(new ItemEvent(ch, ItemEvent.ITEM_STATE_CHANGED, "c", ItemEvent.SELECTED));
		java.awt.List l = (java.awt.List) control(4);
		l.select(1);
		l.dispatchEvent(new ItemEvent(l, ItemEvent.ITEM_STATE_CHANGED, 1, ItemEvent.SELECTED));
		Scrollbar sb = (Scrollbar) control(5);
		sb.setValue(7);
		sb.dispatchEvent(new AdjustmentEvent(sb, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, 7));
		TextField tf = (TextField) control(6);
		tf.setText("42");
		tf.dispatchEvent(new TextEvent(tf, TextEvent.TEXT_VALUE_CHANGED));
		// The button was fired twice, hence "2"; the Choice and List values are the selected
		// indexes 2 and 1.
		String[] want = {"2", "1", "2", "1", "7", "42"};
		for (int k = 1; k <= 6; k++) {
			String n = "v" + k, v = want[k - 1];
			assertTrue(n + "=" + a.get(a.getId(n)), AppletHost.waitFor(() -> var(n, v), 3000));
			assertEquals(v, a.get(a.getId("c" + k + "@d")));
		}
		// c6@t holds the TextField's text, beside its c6@d value.
		assertEquals("42", a.get(a.getId("c6@t")));
	}

	@Test public void settingTheVariableMovesTheControlExceptWhileTheMouseIsOverIt() throws Exception {
		start(form(), 300, 200);
		Checkbox cb = (Checkbox) control(2);
		Choice ch = (Choice) control(3);
		java.awt.List l = (java.awt.List) control(4);
		Scrollbar sb = (Scrollbar) control(5);
		assertTrue(AppletHost.waitFor(() -> sb.getParent() == a, 3000));
		a.put(a.getId("c2@d"), "1");
		a.put(a.getId("c3@d"), "2");
		a.put(a.getId("c4@d"), "1");
		a.put(a.getId("c5@d"), "6");
		a.put(a.getId("c6@t"), "17");
		TextField tf = (TextField) control(6);
		assertTrue(AppletHost.waitFor(() -> cb.getState() && ch.getSelectedIndex() == 2 && l.getSelectedIndex() == 1
				&& sb.getValue() == 6 && tf.getText().equals("17"), 3000));
		long t = System.currentTimeMillis();
		sb.dispatchEvent(new MouseEvent(sb, MouseEvent.MOUSE_ENTERED, t, 0, 5, 5, 0, false));
		// drain makes sure the hover is handled before the puts below, else the scrollbar could
		// still follow them.
		host.drain();
		a.put(a.getId("c5@d"), "2");
		a.put(a.getId("c2@d"), "0");
		// The checkbox changing shows both puts were handled, so the unchanged scrollbar value
		// means the hover blocked it.
		assertTrue(AppletHost.waitFor(() -> !cb.getState(), 3000));
		assertEquals(6, sb.getValue());
		sb.dispatchEvent(new MouseEvent(sb, MouseEvent.MOUSE_EXITED, t, 0, 5, 5, 0, false));
		host.drain();
		a.put(a.getId("c5@d"), "3");
		// After the mouse left, writes move the scrollbar again.
		assertTrue(AppletHost.waitFor(() -> sb.getValue() == 3, 3000));
	}

	@Test public void releaseOnAControlIsAClickOfItsObject() throws Exception {
		DatWriter w = page(DatWriter.control(0, "next", 0, 0, 0));
		w.root.children.get(0).clickAction = 0x10;           // click: step the parent
		w.root.children.get(0).pageOnClick = -1;                // one page on
		start(w, 200, 150);
		Button b = (Button) control(1);
		assertTrue(AppletHost.waitFor(() -> b.getParent() == a, 3000));
		b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
		assertTrue(AppletHost.waitFor(() -> a.rootObj.frameIndex == 1 && b.getParent() == null, 3000));
	}

	/** Group g (click: open window) with a picture on two pages and a popup checkbox c only on its first. */
	static DatWriter popup() {
		DatWriter w = new DatWriter(200, 150);
		// g has two pages; the picture below is placed in both.
		Obj g = w.root.add(new Obj(2, 0, "g", 100, 60).frames("1", "2"), 40, 0);
		g.clickAction = 6;
		g.add(new Obj(4, 8, "pic", 100, 20), 0, -20);
		w.entry("root/g/pic!0", DatWriter.solid(0x00ff00, 100, 20));
		Obj c = new Obj(3, 5, "c", 40, 20);
		// c sits only in g's first frame, at scaleX 2, so it is 80 wide.
		g.place(0, c, -20, 10)[4] = 2;
		c.pinned = c.linked = true;                       // shown only where its parent is the page
		w.entry("root/g/c!0", DatWriter.control(1, "on", 0, 0, 0));
		c.events = new int[] {14, 2, 0};
		g.var("v", 1, 0, 0.0);
		w.entry("root/g!S", DatWriter.script("v = c@d"));
		return w;
	}

	Checkbox openPopup(DatWriter w) throws Exception {
		start(w, 200, 150);
		Checkbox cb = (Checkbox) control(3);
		// Worked point: g's centre is page (100+40, 75) and pic sits 20 below it, so (140, 95) is
		// green once the page is drawn.
		assertTrue(AppletHost.waitFor(() -> host.pixel(140, 95) == 0x00ff00, 3000));
		assertSame(null, cb.getParent());
		// A click on g opens the runtime window, where the popup control is then attached.
		host.click(140, 95);
		// page bounds of g: x -60..50 (c is 80 wide at -20), y -30..30; c's top left (-60, -20)
		assertTrue(AppletHost.waitFor(() -> cb.getParent() instanceof PageDialog
				&& cb.getBounds().equals(new Rectangle(0, 10, 80, 20)), 3000));
		return cb;
	}

	@Test public void popupControlShowsOnlyInTheRuntimeWindowOpenedByAClickAndWorksThere() throws Exception {
		Checkbox cb = openPopup(popup());
		cb.setState(true);
		cb.dispatchEvent(new ItemEvent(cb, ItemEvent.ITEM_STATE_CHANGED, "on", ItemEvent.SELECTED));
		// g@v is the variable v declared on g.
		assertTrue(AppletHost.waitFor(() -> var("g@v", "1"), 3000));
	}

	@Test public void controlLeavesTheRuntimeWindowWhenItsPageThereGoes() throws Exception {
		DatWriter w = popup();
		// Index 1 is c, because pic was added to g first.
		Obj c = w.root.children.get(0).children.get(1);
		c.clickAction = 0x10;                                // click: step the parent (g) one page on
		c.pageOnClick = -1;
		Checkbox cb = openPopup(w);
		PageDialog d = (PageDialog) cb.getParent();
		cb.dispatchEvent(new MouseEvent(cb, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
		assertTrue(AppletHost.waitFor(() -> a.ObjTbl[2].frameIndex == 1 && cb.getParent() == null, 3000));
		// Only the control leaves; the window that showed it stays open.
		assertTrue(d.isVisible());
	}
}
