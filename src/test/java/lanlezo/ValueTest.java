package lanlezo;

import static org.junit.Assert.*;

import java.applet.Applet;
import java.awt.AWTEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

import lanlezo.DatWriter.Obj;

/** Variables in the real Applet1: parameters, page-script API, AppletBridge, bound properties, equations. */
public class ValueTest {
	@Rule public final AppletHost host = new AppletHost();
	Applet1 a;
	final ByteArrayOutputStream out = new ByteArrayOutputStream();
	PrintStream oldOut;

	@After public void close() {
		// Restore only if captured() swapped System.out.
		if (oldOut != null) System.setOut(oldOut);
	}

	Applet1 start(DatWriter w, String... params) throws Exception {
		a = host.start(w.htmlParam(0xffffff, 0, 0, null), 80, 60, params); // parameters apply only with it
		assertEquals(0, a.ErrCode);
		// Wait for the run flag and a first tick, so the start-time values are in place. The
		// wait's result is not checked.
		AppletHost.waitFor(() -> a.g_RunF && a.SimMainF.tickCount > 0, 5000);
		return a;
	}

	/** Console output from the first call on. */
	String captured() {
		// Only the first call swaps System.out. Later calls return everything printed since then,
		// and auto-flush keeps it current.
		if (oldOut == null) {
			oldOut = System.out;
			System.setOut(new PrintStream(out, true));
		}
		return out.toString();
	}

	/** EQUATION: index (script line), termRefs (even varNames index, | 0x1000000 fixed), coefficients. */
	static void eq(Obj o, int index, int[] terms, double... coef) {
		// Layout: index, term count, terms, coefficient count, coefficients. Terms 2, 4, 6 and 8
		// pick the second to fifth variables declared on the object. Zero coefficients are taken
		// from the script line of the same index.
		o.eqs.add(DatWriter.bytes(d -> {
			d.writeInt(index); d.writeInt(terms.length);
			for (int t : terms) d.writeInt(t);
			d.writeInt(coef.length);
			for (double c : coef) d.writeDouble(c);
		}));
	}

	/** CONNECTOR id at grid (x, y) of o placed at (ox, oy), bound to the variable at varNames[region]. */
	static void conn(Obj o, double ox, double oy, int id, double x, double y, int region, int... links) {
		o.conns.add(DatWriter.bytes(d -> {
			// Grid point, then the point offset by the placement, with y subtracted. In circuit(),
			// bat's (5, 0) at -5 and res's (-5, 0) at 5 both give 0, so they meet. res's (5, 0)
			// and lamp's (-5, 0) at 15 both give 10.
			d.writeInt(id); d.writeDouble(x); d.writeDouble(y); d.writeDouble(x + ox); d.writeDouble(y - oy);
			d.writeInt(4); d.writeByte(0); d.writeInt(region); d.writeInt(links.length);
			for (int l : links) d.writeInt(l);
		}));
	}

	static final int[] NONE = {};

	/** Another applet on the page, with an AppletBridge to Applet1 "sim"; records the watch events it gets. */
	class Peer extends Applet {
		final List<Integer> events = new ArrayList<>();
		AppletBridge b;
		Peer() {
			// processEvent receives only the enabled action events, which carry the watch codes.
			enableEvents(AWTEvent.ACTION_EVENT_MASK);
			// The bridge finds the applet named "sim", so tests using Peer start with name=sim.
			setStub(host);
			b = new AppletBridge(this, "sim");
		}
		protected void processEvent(AWTEvent e) { events.add(e.getID()); }
	}

	/** A variable through the page-script methods: its value, or its elements 0..getCount-1. */
	String val(String name) { return a.get(a.getId(name)); }

	void put(String name, String value) { a.put(a.getId(name), value); }

	String all(String name) {
		int id = a.getId(name);
		// Element 0 is always read, so a simple variable with count 0 still gives its value.
		String s = a.get(id, 0);
		for (int i = 1; i < a.getCount(id); i++) s += "," + a.get(id, i);
		return s;
	}

	@Test public void parametersSetRootVariablesAndPageAtStart() throws Exception {
		DatWriter w = new DatWriter(80, 60);
		w.root.frames("a", "b", "c");
		w.root.var("n", 1, 0, 0.0);
		w.root.var("s", 2, 2, "");
		w.root.variable("grow", 3, 1, 4, new int[] {2}, NONE, -1, 1, 2);
		w.root.var("fixed", 4, 1, 1, 2);
		// Names match in any case. "@P" 2 selects the third page. fixed has two elements, so 9 is
		// dropped.
		start(w, "@P", "2", "N", "3.5", "s", "hi", "grow", "4,5,6", "FIXED", "7,8,9");
		assertEquals(2, a.rootObj.frameIndex);
		assertEquals("3.5", val("n"));
		assertEquals("hi", val("s"));
		assertEquals("4,5,6", all("grow"));
		assertEquals("7,8", all("fixed")); // no count flag: only fills the elements
	}

	@Test public void pageScriptReadsAndWritesVariablesById() throws Exception {
		DatWriter w = new DatWriter(80, 60);
		w.root.var("arr", 1, 0, 1.0, 2.0, 3.0);
		w.root.add(new Obj(1, 0, "box", 10, 10), 0, 0).var("v", 2, 2, "a");
		start(w);
		int arr = a.getId("ARR"), v = a.getId("box@v");
		assertEquals(arr, a.getId("arr"));
		assertEquals(-1, a.getId("nothing"));
		assertEquals(-1, a.getId("nobox@v"));
		assertEquals(3, a.getCount(arr));
		assertEquals(0, a.getCount(v)); // simple variable
		assertEquals("3", a.get(arr, 7)); // past the end: the last one
		a.put(arr, 1, "5.5");
		assertEquals("5.5", a.get(arr, 1));
		a.put(arr, "4"); // the whole array
		assertEquals("4,4,4", all("arr"));
		a.put(v, "b");
		assertEquals("b", a.get(v));
		// An unknown id reads as an empty string.
		assertEquals("", a.get(99));
	}

	@Test public void anotherAppletReadsWritesAndWatchesVariablesThroughTheBridge() throws Exception {
		DatWriter w = new DatWriter(80, 60);
		w.root.var("n", 1, 0, 1.5);
		w.root.var("k", 2, 1, 3, 4);
		w.root.var("s", 3, 2, "x", "y");
		w.root.add(new Obj(1, 0, "box", 10, 10), 0, 0);
		start(w, "name", "sim");
		Peer p = new Peer();
		AppletBridge b = p.b;
		int n = b.getVarInt("n"), k = b.getVarInt("k"), s = b.getVarInt("s");
		assertEquals(-1, b.getVarInt("none"));
		assertEquals(1.5, b.getDoubleValue(n), 0);
		assertEquals(2, b.getIntValue(k)); // element count
		b.setDouble(n, 2.25);
		assertEquals("2.25", a.get(n));
		b.setIntTriple(k, 0, 9);
		assertEquals("9", a.get(k, 0));
		b.setStringArray(s, new String[] {"p", "q"});
		String[] got = new String[2];
		b.setStringArrayWithTag(s, got); // reads the array
		assertEquals("p,q", got[0] + "," + got[1]);
		b.setStringArray(b.getVarInt("box@t"), new String[] {"hello"}); // an object's text
		assertEquals("hello", a.ObjTbl[1].text);
		// The watch code comes back as the event id. 0 ends the watch.
		b.setPoint(n, 10001); // watch n
		a.put(n, "7");
		assertEquals(List.of(10001), p.events);
		b.setPoint(n, 0); // release
		a.put(n, "8");
		assertEquals(1, p.events.size());
	}

	@Test public void boundPropertyFollowsTheVariableAndTheVariableFollowsTheObject() throws Exception {
		DatWriter w = new DatWriter(80, 60);
		w.root.frames("a", "b");
		Obj box = new Obj(1, 8, "box", 10, 10);
		w.root.place(0, box, 0, 0);
		w.root.place(1, box, -20, 0);
		w.entry("root/box!0", DatWriter.solid(0xff0000, 10, 10));
		start(w, "name", "sim");
		// "p" is the page variable. The property name matches in any case.
		int x = a.getId("box@X"), page = a.getId("p");
		Peer peer = new Peer();
		peer.b.setPoint(page, 10002);
		a.put(x, "20"); // the box moves right
		assertTrue(AppletHost.waitFor(() -> host.pixel(60, 30) == 0xff0000 && host.pixel(40, 30) == 0xffffff, 3000));
		a.next(); // page b places the box at -20
		assertTrue(AppletHost.waitFor(() -> a.get(page).equals("1"), 3000));
		assertEquals("-20", a.get(x));
		// The x change caused by the page turn sends no event, because only p is watched.
		assertEquals(List.of(10002), peer.events); // told of the page change only
	}

	/** bat.e (source) -> res.v ; res: r*i = v (res's script) ; res.i <-> lamp.j (unknowns). */
	static DatWriter circuit() {
		DatWriter w = new DatWriter(80, 60);
		Obj bat = w.root.add(new Obj(1, 0, "bat", 10, 10), -5, 0);
		// At start e is 6, so v is 6 and i is 6 / 2 = 3.
		bat.variable("e", 1, 0, 2, null, NONE, 0, 6.0);
		conn(bat, -5, 0, 1, 5, 0, 0, 2);
		Obj res = w.root.add(new Obj(2, 0, "res", 10, 10), 5, 0);
		int[] e0 = {0};
		res.variable("v", 2, 0, 0, null, e0, 0, 6.0);
		res.variable("r", 3, 0, 0, null, e0, -1, 2.0);
		res.variable("i", 4, 0, 1, null, e0, 1, 3.0);
		eq(res, 0, new int[] {4}, 0, 0);
		conn(res, 5, 0, 2, -5, 0, 0, 1);
		conn(res, 5, 0, 3, 5, 0, 4, 4);
		w.entry("root/res!S", DatWriter.script("solve r, v"));
		Obj lamp = w.root.add(new Obj(3, 0, "lamp", 10, 10), 15, 0);
		lamp.variable("j", 5, 0, 1, null, NONE, 0, 0.0);
		conn(lamp, 15, 0, 4, -5, 0, 0, 3);
		return w;
	}

	@Test public void equationsOfConnectedObjectsGiveTheDependentVariablesTheirValues() throws Exception {
		start(circuit());
		put("bat@e", "10");
		assertEquals("10", val("res@v")); // copied through the connectors
		assertEquals("5", val("res@i")); // 2 * i = 10
		assertEquals("5", val("lamp@j")); // connected unknown
		put("res@r", "4"); // a coefficient's variable re-solves
		assertEquals("2.5", val("lamp@j"));
	}

	@Test public void movingAnObjectAwayDisconnectsAndClearsMovingItBackReconnects() throws Exception {
		start(circuit());
		// bat's connector moves to 5 - 40 = -35, which no longer meets res's connector at 0.
		put("bat@x", "-40"); // connectors apart: the link goes
		assertEquals("0", val("res@v"));
		assertEquals("0", val("res@i"));
		put("bat@x", "-5"); // back on: linked again, solved again
		assertEquals("6", val("res@v"));
		assertEquals("3", val("res@i"));
	}

	@Test public void arrayTermsMissingAndContradictoryEquations() throws Exception {
		DatWriter w = new DatWriter(80, 60);
		w.root.variable("v", 1, 0, 0, null, new int[] {0}, -1, 0.0);
		w.root.variable("i", 2, 0, 1, null, new int[] {0, 1}, -1, 3.0);
		w.root.variable("m", 3, 0, 1, new int[] {2, 2}, new int[] {2}, -1, 0.0, 0.0, 0.0, 0.0);
		w.root.variable("x", 4, 0, 1, null, new int[] {3}, -1, 0.0);
		w.root.variable("y", 5, 0, 1, null, new int[] {3}, -1, 3.0);
		eq(w.root, 0, new int[] {2}, 0, 0);
		eq(w.root, 1, new int[] {2}, 0, 0);
		eq(w.root, 2, new int[] {4}, 0, 0, 0, 0);
		eq(w.root, 3, new int[] {6, 8}, 0, 0, 0);
		// i = v ; 2i = v + 1 ; m[1][0] = 7 ; x + y = 10
		w.entry("root!S", DatWriter.script("solve 1, v\nsolve 2, v + 1\nsolve 1, 1, 0, 7\nsolve 1, 1, 10"));
		start(w);
		put("m", "1");
		// Row-major 2x2: m[1][0] is element 2.
		assertEquals("1,1,7,1", all("m"));
		put("x", "5"); // one equation, two unknowns: the smaller one is 0
		assertEquals("10", val("x"));
		assertEquals("0", val("y"));
		captured();
		// v = 1 meets both i = v and 2i = v + 1 with i = 1.
		put("v", "1");
		assertEquals("1", val("i"));
		put("v", "2");
		// v = 2 needs i = 2 and 2i = 3 at once.
		assertEquals("1", val("i")); // contradiction: printed, values kept
		assertTrue(captured(), captured().contains("方程式計算エラー(式に矛盾があります)"));
		assertTrue(captured(), captured().contains("? root << 2*i = 3 >>"));
	}

	@Test public void chartTakesTheLoadFileNameAttribute() throws Exception {
		DatWriter w = new DatWriter(80, 60);
		w.root.add(new Obj(1, 12, "chart", 60, 40), 0, 0);
		w.entry("root/chart!0", ChartTest.entry(1, 2, new String[] {"1", "2"}, ChartTest.item(1)));
		start(w);
		// 1 means the property name was recognized.
		assertEquals("recognized", 1, ((ChartRenderer) a.ObjTbl[1].behavior.renderer).setProperty("LoadFileName", 0, "a.csv"));
	}
}
