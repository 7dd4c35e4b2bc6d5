/*
 * These tests cover a real Applet1's input and windows through the AppletHost rule: hover hints,
 * runtime page windows, nested selection, the whiteboard, the demo frame and the password dialog.
 * Each test builds data, either with data() or inline with DatWriter, starts the applet, and then
 * sends synthetic mouse and key events through mouse, key, click and drag. Each of these drains
 * the host after the event, so the applet handles it before the next one is sent. The results are
 * polled with until, because the applet works on its own thread, and window() finds dialogs that
 * appear asynchronously.
 */
package lanlezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static lanlezo.AppletHost.until;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.function.Predicate;

import org.junit.Rule;
import org.junit.Test;

import lanlezo.DatWriter.Obj;

/** Applet input and windows: mouse hover, runtime windows, whiteboard, password (the message dialog: SaveTest). */
public class UiTest {
	@Rule public final AppletHost host = new AppletHost();
	Applet1 a;

	/**
	 * Page 200x150, pages "1", "2". "win" (click opens a window; pages red / green) at (-50, 0) on page 1 only;
	 * "blue" (draggable, hint "blue box") at (50, 0) on both.
	 */
	static DatWriter data(int wb, int flags, String pw) {
		DatWriter w = new DatWriter(200, 150);
		w.root.frames("1", "2");
		Obj win = new Obj(1, 8, "win", 40, 30).frames("r", "g");
		win.clickAction = 6;
		w.root.place(0, win, -50, 0);
		Obj blue = w.picture(2, "blue", 0x0000ff, 40, 30, 50, 0);
		blue.editMode = 1;
		blue.className = "blue box";
		w.entry("root/win!0", DatWriter.solid(0xff0000, 40, 30));
		w.entry("root/win!1", DatWriter.solid(0x00ff00, 40, 30));
		// The wb, flags and pw values pass to htmlParam; the tests use wb = 1 for the whiteboard,
		// flags = 2 for the hover hint, and a non-null pw to require a password.
		return w.htmlParam(0xffffff, wb, flags, pw);
	}

	Applet1 start(DatWriter w) throws Exception {
		a = host.start(w, 200, 150);
		// When a password is required, ErrCode is 3 and the applet is not yet running, so the wait
		// is skipped.
		if (a.ErrCode == 0) until("running", () -> a.SimMainF.inRunLoop && !a.g_MaskEventF);
		return a;
	}

	void mouse(Component c, int id, int x, int y) {
		// Only press and drag carry the button-down modifier, so moves and the release look like
		// events with the button up.
		int mods = id == MouseEvent.MOUSE_PRESSED || id == MouseEvent.MOUSE_DRAGGED ? InputEvent.BUTTON1_DOWN_MASK : 0;
		c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), mods, x, y, 1, false, MouseEvent.BUTTON1));
		host.drain();
	}

	/** Press at (x, y), drag in steps by (dx, 0), release. */
	void drag(Component c, int x, int y, int dx, int steps) {
		mouse(c, MouseEvent.MOUSE_MOVED, x, y);
		mouse(c, MouseEvent.MOUSE_PRESSED, x, y);
		// With x = 80, dx = 40 and steps = 10, the drag points are 84, 88 and so on up to 120, and
		// the release lands at 120 as well.
		for (int i = 1; i <= steps; i++) mouse(c, MouseEvent.MOUSE_DRAGGED, x + dx * i / steps, y);
		mouse(c, MouseEvent.MOUSE_RELEASED, x + dx, y);
	}

	void key(Component c, int code, char ch) {
		long t = System.currentTimeMillis();
		c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, t, 0, code, ch));
		c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_RELEASED, t, 0, code, ch));
		host.drain();
	}

	@SuppressWarnings("unchecked")
	static <T extends Window> T window(Class<T> type, Predicate<T> cond) {
		// The result is kept in a one-slot array because the polling lambda cannot assign to a
		// local variable.
		Object[] w = {null};
		until(type.getSimpleName() + " shown", () -> {
			for (Window x : Window.getWindows())
				if (type.isInstance(x) && x.isVisible() && cond.test((T) x)) w[0] = x;
			return w[0] != null;
		});
		return (T) w[0];
	}

	@Test public void hoverHighlightsAndShowsTheHint() throws Exception {
		start(data(0, 2, null));
		SimObject blue = a.ObjTbl[2];
		mouse(a, MouseEvent.MOUSE_ENTERED, 100, 140);
		// The page centre is (100, 75) and blue sits 50 to the right, so (150, 75) is over it,
		// while (100, 140) is on empty page near the bottom.
		mouse(a, MouseEvent.MOUSE_MOVED, 150, 75);
		// Bit 64 of the object's flags is the state this test treats as the hover highlight.
		until("hover highlight", () -> (blue.flags & 64) != 0);
		assertTrue(host.status, host.status.contains("blue box"));
		mouse(a, MouseEvent.MOUSE_MOVED, 100, 140);
		until("highlight cleared", () -> (blue.flags & 64) == 0);
	}

	@Test public void clickOpensRuntimeWindowThatDrawsTakesInputResizesAndCloses() throws Exception {
		start(data(0, 0, null));
		// win is placed at -50, so its centre on screen is (100 - 50, 75).
		mouse(a, MouseEvent.MOUSE_PRESSED, 50, 75);
		mouse(a, MouseEvent.MOUSE_RELEASED, 50, 75);
		until("window opened", () -> a.RunTimeWinList.size == 1);
		PageDialog d = (PageDialog) a.RunTimeWinList.items[0];
		assertSame(a.ObjTbl[1], d.page);
		until("window visible", d::isVisible);
		// This is the centre of the page area inside the dialog's border, where the clicks and the
		// colour check are aimed.
		int cx = d.getInsets().left + d.pageWidth / 2, cy = d.getInsets().top + d.pageHeight / 2;
		until("red page drawn", () -> dialogPixel(d) == 0xff0000);
		mouse(d, MouseEvent.MOUSE_PRESSED, cx, cy);
		mouse(d, MouseEvent.MOUSE_RELEASED, cx, cy);
		assertSame(d, a.g_ControlOfLastMouseEvent);
		until("focus in the window's page", () -> a.SimMainF.focusObj != null && d.page.containsObj(a.SimMainF.focusObj));
		// Page Down sent to the dialog turns only the window's page; the next assertion checks
		// that the root stays on frame 0.
		key(d, KeyEvent.VK_PAGE_DOWN, KeyEvent.CHAR_UNDEFINED);
		until("window page turned", () -> d.page.frameIndex == 1);
		assertEquals(0, a.rootObj.frameIndex);
		until("green page drawn", () -> dialogPixel(d) == 0x00ff00);
		int w0 = d.lastWidth;
		// The resize runs on the AWT event thread, and the test then waits until the dialog
		// reports the wider size and its scaled layout.
		EventQueue.invokeAndWait(() -> d.setSize(d.getWidth() + 40, d.getHeight() + 30));
		until("relayout", () -> d.lastWidth == w0 + 40 && d.scaled);
		until("drawn after resize", () -> dialogPixel(d) == 0x00ff00);
		EventQueue.invokeAndWait(() -> d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING)));
		until("closed", () -> !d.isVisible());
	}

	@Test public void clickInAWindowIsKeptWhenMoreEventsArriveThanTheQueueHolds() throws Exception {
		DatWriter w = new DatWriter(200, 150);
		Obj page = w.root.add(new Obj(1, 0, "w", 60, 40), -50, 0);
		Obj open = page.add(new Obj(2, 8, "open", 20, 20), -15, 0), flip = page.add(new Obj(3, 8, "flip", 20, 20).frames("", ""), 15, 0);
		open.clickAction = 0x70;                                   // opens its parent in a window
		flip.clickAction = 1;                                      // a click turns its frame
		for (Obj o : page.children) w.entry("root/w/" + o.name + "!0", DatWriter.solid(0xff0000, 20, 20));
		start(w);
		click(a, 35, 75);
		// The open object is at -50 - 15 = -65 from the centre, which is screen column 35.
		PageDialog d = window(PageDialog.class, x -> x.page == a.ObjTbl[1]);
		// The +15 offset aims at flip inside the window.
		int x = d.getInsets().left + d.pageWidth / 2 + 15, y = d.getInsets().top + d.pageHeight / 2;
		mouse(d, MouseEvent.MOUSE_MOVED, x, y);
		a.SimMainF.queueLocked.set(true);                         // the applet's thread waits before it takes the queue
		Thread.sleep(100);
		int[] ids = new int[257];                               // a click, 254 moves, a release; the queue's 256 slots hold 255
		Arrays.fill(ids, MouseEvent.MOUSE_MOVED);
		ids[0] = MouseEvent.MOUSE_PRESSED;
		// Slot 1 and the last slot are both releases, so the press and release at the head form a
		// whole click even if the tail is dropped.
		ids[1] = ids[256] = MouseEvent.MOUSE_RELEASED;
		for (int id : ids) d.dispatchEvent(new MouseEvent(d, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
		a.SimMainF.queueLocked.set(false);
		// The frame turns only if the click at the start of the burst survived the overflow.
		until("frame turned by the click", () -> a.ObjTbl[3].frameIndex == 1);
	}

	void click(Component c, int x, int y) {
		mouse(c, MouseEvent.MOUSE_MOVED, x, y);
		mouse(c, MouseEvent.MOUSE_PRESSED, x, y);
		mouse(c, MouseEvent.MOUSE_RELEASED, x, y);
	}

	@Test public void secondClickOnANestedSelectableObjectSelectsTheNextLevelInTheAppletAndInAWindow() throws Exception {
		DatWriter w = new DatWriter(200, 150);
		Obj page = w.root.add(new Obj(1, 0, "w", 100, 60), 0, 0);
		page.add(new Obj(2, 8, "open", 20, 20), -30, 0).clickAction = 0x70;   // opens its parent in a window
		Obj g = page.add(new Obj(3, 0, "g", 10, 10), 20, 0), h = g.add(new Obj(4, 0, "h", 10, 10), 0, 0);
		h.add(new Obj(5, 8, "c", 10, 10), 0, -40).editMode = 2;          // may be moved; outside its groups' boxes
		w.entry("root/w/open!0", DatWriter.solid(0x00ff00, 20, 20));
		w.entry("root/w/g/h/c!0", DatWriter.solid(0xff0000, 10, 10));
		start(w);
		// c sits 20 right of and 40 below the page centre, so (100 + 20, 75 + 40) hits it; each
		// click on the same spot selects one level deeper.
		click(a, 120, 115);
		until("page selected", () -> a.SimMainF.focusObj == a.ObjTbl[1]);
		click(a, 120, 115);
		until("group under the page selected", () -> a.SimMainF.focusObj == a.ObjTbl[3]);
		click(a, 70, 75);
		PageDialog d = window(PageDialog.class, x -> x.page == a.ObjTbl[1]);
		// The page point (20, 40) is mapped into dialog pixels by subtracting the page bounds'
		// origin, scaling, and adding the insets.
		int x = d.getInsets().left + (int) ((20 - d.pageBounds.x) * d.scaleX), y = d.getInsets().top + (int) ((40 - d.pageBounds.y) * d.scaleY);
		click(d, x, y);
		until("group selected in the window", () -> a.SimMainF.focusObj == a.ObjTbl[3]);
		click(d, x, y);
		until("group under it selected", () -> a.SimMainF.focusObj == a.ObjTbl[4]);
	}

	@Test public void clickInAWindowWithItsObjectsSelectedKeepsTheAppletRunning() throws Exception {
		DatWriter w = new DatWriter(200, 150);
		w.root.frames("1", "2");
		Obj page = w.root.add(new Obj(1, 0, "w", 60, 40), -50, 0);
		Obj open = page.add(new Obj(2, 8, "open", 20, 20), -15, 0), hide = page.add(new Obj(3, 8, "hide", 20, 20), 15, 0);
		page.add(new Obj(4, 8, "b", 10, 10), 0, 15);
		open.clickAction = 0x70;                                   // opens its parent in a window
		hide.clickAction = 0x80;                                   // hides its parent's window
		for (Obj o : page.children) w.entry("root/w/" + o.name + "!0", DatWriter.solid(0xff0000, o.width, o.height));
		start(w);
		mouse(a, MouseEvent.MOUSE_MOVED, 35, 75);
		for (int i = 0; i < 2; i++) {                           // open the window, then click the opener again
			mouse(a, MouseEvent.MOUSE_PRESSED, 35, 75);
			mouse(a, MouseEvent.MOUSE_RELEASED, 35, 75);
		}
		PageDialog d = window(PageDialog.class, x -> x.page == a.ObjTbl[1]);
		until("a window object selected", () -> a.SimMainF.focusObj != null && a.SimMainF.focusObj != d.page);
		int cx = d.getInsets().left + d.pageWidth / 2, cy = d.getInsets().top + d.pageHeight / 2;
		// The +15 offset aims at hide, whose click hides the window while an object in it is
		// selected.
		mouse(d, MouseEvent.MOUSE_PRESSED, cx + 15, cy);
		mouse(d, MouseEvent.MOUSE_RELEASED, cx + 15, cy);
		// Turning the applet's own page afterwards shows that its loop still takes input.
		key(a, KeyEvent.VK_PAGE_DOWN, KeyEvent.CHAR_UNDEFINED);
		until("still running", () -> a.rootObj.frameIndex == 1);
	}

	static int dialogPixel(PageDialog d) {
		try {
			java.lang.reflect.Field f = PageDialog.class.getDeclaredField("pixels");
			f.setAccessible(true);
			int[] px = (int[]) f.get(d);
			// This reads the dialog's private pixel buffer by reflection; half a row past the
			// buffer's midpoint is taken as the page's centre pixel.
			return px[px.length / 2 + d.pageWidth / 2] & 0xffffff;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Any non-zero byte of the whiteboard buffer counts as ink.
	 */
	int boardInk() {
		int n = 0;
		for (byte b : a.WBMode.pixels) if (b != 0) n++;
		return n;
	}

	@Test public void whiteboardTogglesDrawsErasesAndKeepsOnePerPage() throws Exception {
		start(data(1, 0, null));
		mouse(a, MouseEvent.MOUSE_ENTERED, 150, 75);
		mouse(a, MouseEvent.MOUSE_MOVED, 150, 75);
		until("hover", () -> (a.ObjTbl[2].flags & 64) != 0);
		// With flags = 0 the status line stays empty even while the object is highlighted.
		assertEquals("no hint unless the data asks", "", host.status.trim());
		assertTrue(a.WBMode.readOnly);
		a.wbdisp();
		assertFalse(a.WBMode.readOnly);
		key(a, KeyEvent.VK_F3, KeyEvent.CHAR_UNDEFINED);
		assertTrue(a.WBMode.readOnly);
		key(a, KeyEvent.VK_F3, KeyEvent.CHAR_UNDEFINED);
		assertFalse(a.WBMode.readOnly);
		// Column 100 on row 35 lies on the pen stroke from 80 to 120, so it must be white before
		// drawing and non-white after.
		assertEquals(0xffffff, host.pixel(100, 35));
		key(a, KeyEvent.VK_F5, KeyEvent.CHAR_UNDEFINED);      // pen
		drag(a, 80, 35, 40, 10);
		int ink = boardInk();
		assertTrue("pen drew " + ink, ink > 20);
		until("drawing shown", () -> host.pixel(100, 35) != 0xffffff);
		PixelCanvas page = new PixelCanvas(a.WBMode.centeredBounds);   // the pen's soft edge over an opaque page
		page.fill(0xffffffff);
		a.WBMode.compositeCanvas(page);
		// Composited over an opaque white page, the stroke must change some pixel while every
		// alpha stays at 255.
		assertTrue(Arrays.stream(page.pixels).anyMatch(p -> p != -1) && Arrays.stream(page.pixels).allMatch(p -> p >>> 24 == 255));
		key(a, KeyEvent.VK_F4, KeyEvent.CHAR_UNDEFINED);      // eraser
		// The eraser covers only 80 to 90, so some ink is left to count.
		drag(a, 80, 35, 10, 5);
		assertTrue("erased " + boardInk(), boardInk() < ink);
		int left = boardInk();
		key(a, KeyEvent.VK_PAGE_DOWN, KeyEvent.CHAR_UNDEFINED);
		// Each page keeps its own board, so page 2 starts empty and page 1 gets back exactly the
		// ink that was left.
		until("page 2 board empty", () -> a.rootObj.frameIndex == 1 && boardInk() == 0);
		key(a, KeyEvent.VK_PAGE_UP, KeyEvent.CHAR_UNDEFINED);
		until("page 1 drawing back", () -> a.rootObj.frameIndex == 0 && boardInk() == left);
	}

	@Test public void demoFrameShowsItsFieldAndButtonsInside() throws Exception {
		DemoFrame f = new DemoFrame();
		try {
			Insets in = f.getInsets();
			Rectangle inside = new Rectangle(in.left, in.top, f.getWidth() - in.left - in.right, f.getHeight() - in.top - in.bottom);
			// Each component must have non-empty bounds that lie wholly inside the frame's insets.
			for (Component c : new Component[] {f.textField, f.button1, f.button2})
				assertTrue(c.getBounds().toString(), !c.getBounds().isEmpty() && inside.contains(c.getBounds()));
		} finally {
			f.dispose();
		}
	}

	@Test public void passwordRunsOnTheRightOneAndShows003OnCancel() throws Exception {
		start(data(0, 0, "secret"));
		assertTrue(a.ErrCode == 3 && a.UsePassWordF);
		PasswordDialog p = window(PasswordDialog.class, x -> x.applet == a);
		// A stop and start while the dialog waits must not begin the run, so ErrCode stays 3.
		a.stop();
		a.start();
		assertEquals("stop/start keeps waiting", 3, a.ErrCode);
		p.passwordField.setText("wrong");
		p.passwordField.dispatchEvent(new KeyEvent(p.passwordField, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
		// A wrong password keeps the dialog open, keeps the wait, and clears the field for another
		// try.
		assertTrue("a wrong one asks again", p.isVisible() && a.ErrCode == 3 && a.UsePassWordF && p.passwordField.getText().isEmpty());
		p.passwordField.setText("secret");
		p.okButton.dispatchEvent(new ActionEvent(p.okButton, ActionEvent.ACTION_PERFORMED, "OK"));
		until("runs", () -> a.ErrCode == 0 && !p.isVisible() && a.LoadProgress >= 1000);
		until("page drawn", () -> host.pixel(50, 75) == 0xff0000);
		// Starting again with no new data brings up a fresh dialog, and Cancel ends with ErrCode 3
		// and the password flag cleared.
		start(null);
		PasswordDialog q = window(PasswordDialog.class, x -> x.applet == a);
		q.passwordField.setText("wrong");
		q.cancelButton.dispatchEvent(new ActionEvent(q.cancelButton, ActionEvent.ACTION_PERFORMED, "Cancel"));
		until("#003", () -> a.ErrCode == 3 && !a.UsePassWordF);
	}
}
