package lanlezo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;

import lanlezo.DatWriter.Obj;

/** Drawing each object kind: paths, text, frame pictures, transitions, image effects, icons and pictures. */
public class DrawTest {
	@Rule public final AppletHost host = new AppletHost();

	/**
	 * Every test here expects a clean load, so a nonzero error code fails at once rather than as a
	 * later pixel mismatch.
	 */
	Applet1 start(DatWriter w) throws Exception {
		Applet1 a = host.start(w, w.root.width, w.root.height);
		assertEquals(0, a.ErrCode);
		return a;
	}

	/** Places o on the page at (x, y) (y up, centre 0) with the given frame time. */
	static Obj at(DatWriter w, Obj o, double x, double y, double time) {
		// place returns the page-0 placement array; index 7 holds the frame time, so fractional
		// values fall between frames.
		w.root.place(0, o, x, y)[7] = time;
		return o;
	}

	/** An 'r' picture w x h of colour rgb, opaque with alpha a inside the centred square of side n, transparent around. */
	static byte[] square(int rgb, int w, int h, int n, int a) {
		return DatWriter.bytes(d -> {
			d.writeByte('r'); d.writeByte(rgb >> 16); d.writeByte(rgb >> 8); d.writeByte(rgb);
			// Each new value is written when its run starts and written again with its length when
			// the run ends; lengths of 255 and more become 255 followed by a 16-bit count.
			int run = 0, prev = 0;
			d.writeByte(0);
			// The loop runs one step past the last pixel with v = -1. That differs from every
			// alpha, so it flushes the final run, and -1 itself is never written.
			for (int i = 0; i <= w * h; i++) {
				// For w 10, x runs -5..4 and x + 0.5 runs -4.5..4.5. With n 6 the square covers x
				// -3..2, six pixels centred.
				int x = i % w - w / 2, y = i / w - h / 2;
				int v = i == w * h ? -1 : Math.abs(x + 0.5) < n / 2.0 && Math.abs(y + 0.5) < n / 2.0 ? a : 0;
				if (v == prev) { run++; continue; }
				if (run > 0) { d.writeByte(prev); if (run < 255) d.writeByte(run); else { d.writeByte(255); d.writeShort(run); } }
				if (v >= 0) { d.writeByte(v); prev = v; run = 0; }
			}
		});
	}

	/** The picture entry in another mode ('q', 'p'): the alpha run of a solid() entry without its colour. */
	static byte[] mode(char m, int w, int h) {
		// Drops three bytes and writes the mode letter over the fourth, leaving the letter
		// followed by the same alpha data.
		byte[] b = DatWriter.solid(0, w, h);
		b = Arrays.copyOfRange(b, 3, b.length);
		b[0] = (byte) m;
		return b;
	}

	/**
	 * JPEG is lossy, so checks against these files allow a tolerance of 12.
	 */
	void jpeg(String name, int rgb, int w, int h) throws Exception {
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) im.setRGB(x, y, rgb);
		// ImageIO.write does not create missing folders, so the folder is made first.
		new File(host.tmp.getRoot(), "data").mkdirs();
		javax.imageio.ImageIO.write(im, "jpg", new File(host.tmp.getRoot(), "data/" + name));
	}

	/** Waits until pixel (x, y) has colour rgb (each channel within tol). */
	void see(int x, int y, int rgb, int tol) {
		// Polls for up to 3 s because the page may not be drawn yet; the message gives the pixel
		// last read.
		assertTrue(x + "," + y + ": " + Integer.toHexString(host.pixel(x, y)), AppletHost.waitFor(() -> near(host.pixel(x, y), rgb, tol), 3000));
	}

	void see(int x, int y, int rgb) { see(x, y, rgb, 0); }

	static boolean near(int c, int rgb, int tol) {
		// Compares only the red, green and blue bytes; alpha is ignored.
		for (int s = 0; s < 24; s += 8) if (Math.abs((c >> s & 255) - (rgb >> s & 255)) > tol) return false;
		return true;
	}

	/** A kind-4 half disc (straight top, arc through the bottom) with a black line and the given fill. */
	static Obj path(DatWriter w, int fillMode, int fillW) {
		// Line then fill are added in that order, which the tiled-fill test relies on when it
		// indexes placements.
		Obj path = at(w, new Obj(1, 4, "path", 70, 40), 0, 0, 0);
		path.add(new Obj(2, 2, "line", 4, 4), 0, 0);
		Obj fill = path.add(new Obj(3, 3, "fill", fillW, fillW), 0, 0);
		// Points are {segment kind, x, y} around the object centre, followed by the bounds. The
		// last point repeats the first to close the shape.
		w.entry("root/path!0", DatWriter.path(new double[][] {{1, -30, -15}, {1, 30, -15}, {2, 0, 15}, {1, -30, -15}}, -30, -15, 30, 15));
		w.entry("root/path/line!0", DatWriter.pathStyle(0, 0, 0x3366ff, 0));
		w.entry("root/path/fill!0", DatWriter.pathStyle(fillMode, 0x3366ff, 0x3366ff, 255));
		return fill;
	}

	@Test public void pathDrawsStraightAndArcSegmentsWithItsLineAndFill() throws Exception {
		DatWriter w = new DatWriter(100, 60);
		path(w, 0, 4);
		start(w);
		// centre (50, 30); top edge y 15; arc centre (50, 15) radius 30
		see(50, 15, 0);
		see(30, 15, 0);
		see(50, 45, 0);   // bottom of the arc
		// 50 + 30 cos 45 ≈ 71, and 15 + 30 sin 45 ≈ 36.
		see(71, 36, 0);   // arc at 45 degrees
		see(50, 28, 0x3366ff);
		see(66, 30, 0x3366ff);
		// (76, 42) is about 37.5 px from the arc centre, beyond radius 30, yet inside the object
		// box 15..85 by 10..50.
		see(76, 42, 0xffffff);   // outside the arc, inside the object
	}

	@Test public void scaledTiledFillKeepsItsTilePattern() throws Exception {
		DatWriter w = new DatWriter(100, 60);
		Obj fill = path(w, 4, 10);
		fill.add(new Obj(4, 8, "tile", 10, 10), 0, 0);
		w.entry("root/path/fill/tile!0", square(0x00ff00, 10, 10, 6, 255));
		// get(1) is the second placement on the path, the fill; indexes 4 and 5 are its x and y
		// scale.
		w.root.children.get(0).slots.get(0).get(1)[4] = 2;  // fill object scaled 2x: 20 px tiles, 12 px squares
		w.root.children.get(0).slots.get(0).get(1)[5] = 2;
		Applet1 a = start(w);
		see(50, 30, 0x00ff00);
		int green = 0, white = 0;
		// 31 px across the middle row spans more than one 20 px tile, so both green and white must
		// appear; the thresholds leave room for edge pixels.
		for (int x = 35; x < 66; x++) {
			if (host.pixel(x, 30) == 0x00ff00) green++;
			if (host.pixel(x, 30) == 0xffffff) white++;
		}
		assertTrue(green + " green " + white + " white", green >= 8 && white >= 6);
		PixelCanvas c = new PixelCanvas(0, 0, 40, 40);   // without a path the tiles fill the mask's bounds
		byte[] mask = new byte[40 * 40];
		// A mask of all -1 (255) covers every pixel, so the brush paints the whole 40x40 canvas.
		Arrays.fill(mask, (byte) -1);
		((ShapeBrush) a.ObjTbl[3].behavior.renderer).paint(c, mask, null);
		assertEquals(4 * 10 * 10, Arrays.stream(c.pixels).filter(p -> p == 0xff00ff00).count());   // 20 px tiles, opaque 10 px cores
	}

	@Test public void textDrawsAndRedrawsWhenItChanges() throws Exception {
		DatWriter w = new DatWriter(100, 40);
		at(w, new Obj(1, 7, "txt", 80, 30), 0, 0, 0).text = "WWW";
		w.entry("root/txt!0", DatWriter.text(20, 0x000080, 1, 0));
		Applet1 a = start(w);
		assertTrue(AppletHost.waitFor(() -> host.count(10, 5, 90, 35, 0x000080) > 60, 3000));
		int before = host.count(10, 5, 90, 35, 0x000080);
		a.put(a.getId("txt@t"), "i");
		// Far fewer pixels, but still some: the text was redrawn as "i", not cleared.
		assertTrue(AppletHost.waitFor(() -> host.count(10, 5, 90, 35, 0x000080) < before / 3, 3000));
		assertTrue(host.count(10, 5, 90, 35, 0x000080) > 5);
	}

	@Test public void textChangeReplacesAStoredPictureAndKeepsItsEffect() throws Exception {
		DatWriter w = new DatWriter(100, 40);
		at(w, new Obj(1, 7, "txt", 80, 30), 0, 0, 0).text = "";
		w.entry("root/txt!0", DatWriter.text(20, 0x000080, 1, 0));
		w.entry("root/txt!1", DatWriter.solid(0x00ff00, 80, 30));
		w.entry("root/txt!Effect", effect(new int[] {0, 3, 0xff0000}, null, null, null, null));
		Applet1 a = start(w);
		see(50, 20, 0x00ff00);
		a.put(a.getId("txt@t"), "WWW");
		assertTrue(AppletHost.waitFor(() -> host.count(10, 5, 90, 35, 0x000080) > 60, 3000));
		assertEquals(0, host.count(10, 5, 90, 35, 0x00ff00));
		assertTrue(host.count(10, 5, 90, 35, 0xff0000) > 20);   // shadow 3 px to the right
	}

	@Test public void framePicturesDrawSolidWithAlphaOtherFramesAndJpegs() throws Exception {
		DatWriter w = new DatWriter(120, 30);
		// The page is 120 wide with centre 60, so the objects land at x 15, 40, 65, 90 and 110.
		at(w, new Obj(1, 8, "two", 20, 20).frames("a", "b"), -45, 0, 0);
		w.entry("root/two!0", DatWriter.solid(0xff0000, 20, 20));
		w.entry("root/two!1", DatWriter.solid(0x0000ff, 20, 20));
		at(w, new Obj(2, 8, "alias", 20, 20), -20, 0, 0);
		w.entry("root/alias!0", DatWriter.bytes(d -> { d.writeByte('s'); d.writeInt(1); d.writeInt(1); }));
		at(w, new Obj(3, 8, "half", 20, 20), 5, 0, 0);
		w.entry("root/half!0", square(0xff0000, 20, 20, 20, 128));
		// Frame time 1 selects entry 1, the 'q' picture, whose colour comes from 4-1.jpg.
		at(w, new Obj(4, 8, "jq", 20, 20).frames("a", "b"), 30, 0, 1);
		w.entry("root/jq!1", mode('q', 20, 20));
		jpeg("4-1.jpg", 0x00ff00, 20, 20);
		at(w, new Obj(5, 8, "jp", 16, 16), 50, 0, 0);
		w.entry("root/jp!0", new byte[] {'p', -1, -1, 0});   // one run of 256 opaque pixels
		jpeg("5-0.jpg", 0xffff00, 16, 16);
		start(w);
		see(15, 15, 0xff0000);
		see(40, 15, 0x0000ff);   // 's': frame 1 of object 1
		see(65, 15, 0xff7f7f, 12);   // red at alpha 128 over white
		see(90, 15, 0x00ff00, 12);
		see(110, 15, 0xffff00, 12);
	}

	@Test public void frameWithoutDataShowsThePreviousFrame() throws Exception {
		DatWriter w = new DatWriter(40, 30);
		// Frame time 2 has no entry, so frame 1's blue must show.
		at(w, new Obj(1, 8, "three", 20, 20).frames("a", "b", "c"), 0, 0, 2);
		w.entry("root/three!0", DatWriter.solid(0xff0000, 20, 20));
		w.entry("root/three!1", DatWriter.solid(0x0000ff, 20, 20));
		start(w);
		see(20, 15, 0x0000ff);
	}

	/** Two-frame red-to-blue pictures halfway through a slide, wipe, shape and dissolve. */
	@Test public void frameTransitionsSlideWipeShapeAndDissolve() throws Exception {
		DatWriter w = new DatWriter(120, 30);
		int[][] effects = {{1, 0}, {2, 3}, {3, 3}, {4, 0}};
		for (int i = 0; i < effects.length; i++) {
			// The objects sit at x 15, 45, 75 and 105, each 20 px wide, frozen at frame time 0.5.
			Obj o = at(w, new Obj(1 + i, 8, "t" + i, 20, 20).frames("a", "b"), -45 + 30 * i, 0, 0.5);
			// Packs the transition kind, then the variant, then a low byte of 1.
			o.transition = effects[i][0] << 16 | effects[i][1] << 8 | 1;
			w.entry("root/t" + i + "!0", DatWriter.solid(0xff0000, 20, 20));
			w.entry("root/t" + i + "!1", DatWriter.solid(0x0000ff, 20, 20));
		}
		start(w);
		// slide left: the old frame leaves on the left, the new one comes in from the right
		see(8, 15, 0xff0000);
		see(22, 15, 0x0000ff);
		// wipe from the top
		see(45, 8, 0x0000ff);
		see(45, 22, 0xff0000);
		// circle out
		see(75, 15, 0x0000ff);
		// (66, 6) is near a corner of the 65..85 by 5..25 square, outside the growing circle.
		see(66, 6, 0xff0000);
		// dissolve mix
		see(105, 15, 0x7f0080, 12);
	}

	@Test public void oneFrameObjectTransitionsToTransparent() throws Exception {
		DatWriter w = new DatWriter(40, 30);
		// The object spans x 10..30. Halfway through, the left half is already transparent over
		// the white page.
		at(w, new Obj(1, 8, "one", 20, 20), 0, 0, 0.5).transition = 2 << 16 | 1 << 8 | 1;   // wipe from the left
		w.entry("root/one!0", DatWriter.solid(0xff0000, 20, 20));
		start(w);
		see(27, 15, 0xff0000);
		see(13, 15, 0xffffff);
	}

	/** A '!Effect' entry: shadow {angle, dist, rgb}, glow {size, outline, rgb}, blur {radius, strength}, adjust {mode, a, r, g, b}, warp {mode, a, b, c, d}. */
	static byte[] effect(int[] shadow, int[] glow, int[] blur, double[] adjust, double[] warp) {
		// Absent parts are written as zeros with their flag false, so every entry keeps one
		// layout.
		int[] s = shadow != null ? shadow : new int[3], g = glow != null ? glow : new int[3], b = blur != null ? blur : new int[2];
		double[] c = adjust != null ? adjust : new double[5], p = warp != null ? warp : new double[5];
		return DatWriter.bytes(d -> {
			d.writeInt(0x1094);
			d.writeBoolean(shadow != null); d.writeInt(s[0]); d.writeInt(s[1]);
			d.writeInt(0); d.writeInt(0); d.writeInt(255); d.writeBoolean(true); d.writeInt(s[2]);
			d.writeBoolean(glow != null); d.writeInt(g[0]); d.writeInt(g[1]);
			d.writeInt(0); d.writeInt(0); d.writeBoolean(true); d.writeInt(g[2]); d.writeBoolean(false);
			d.writeBoolean(blur != null); d.writeInt(b[0]); d.writeInt(b[1]);
			for (double[] v : new double[][] {c, p}) {
				// Only the warp block is preceded by four extra zero ints.
				if (v == p) for (int i = 0; i < 4; i++) d.writeInt(0);
				// The blocks are told apart by identity, so adjust and warp must be different
				// arrays. The mode is written as an int and the other four values as doubles.
				d.writeBoolean(v == c ? adjust != null : warp != null); d.writeInt((int) v[0]);
				for (int i = 0; i < 4; i++) d.writeInt(0);
				for (int i = 1; i < 5; i++) d.writeDouble(v[i]);
			}
		});
	}

	@Test public void imageEffectsShadowGlowOutlineColourAndWarpApply() throws Exception {
		DatWriter w = new DatWriter(180, 40);
		Object[][] fx = {
			{new int[] {0, 8, 0x0000ff}, null, null, null},       // shadow 8 px to the right
			{null, new int[] {4, 0, 0x00ff00}, null, null},        // glow 4 px
			{null, new int[] {0, 3, 0x00ff00}, null, null},        // inner outline 3 px
			{null, null, new double[] {2, 100, 120, 0, 0}, null},  // hue + 120 degrees
			{null, null, null, new double[] {1, 50, 0, 0, 0}}};    // shear
		for (int i = 0; i < fx.length; i++) {
			// The objects sit at x 20, 55, 90, 125 and 160.
			at(w, new Obj(1 + i, 7, "e" + i, 30, 30), -70 + 35 * i, 0, 0);
			w.entry("root/e" + i + "!1", square(0xff0000, 30, 30, 16, 255));
			w.entry("root/e" + i + "!Effect", effect((int[]) fx[i][0], (int[]) fx[i][1], null, (double[]) fx[i][2], (double[]) fx[i][3]));
		}
		start(w);
		// squares of 16 px at x 12..27, 47..62, 82..97, 117..132, 152..167; y 12..27
		see(20, 20, 0xff0000);
		// The square ends at 27, so its 8 px shadow covers 20..35 and x 31 falls inside it.
		see(31, 20, 0x0000ff);
		see(10, 20, 0xffffff);
		// x 44 is 3 px left of the square at 47, inside the 4 px glow.
		see(44, 20, 0x00ff00);
		see(55, 20, 0xff0000);
		// x 83 is 1 px inside the 3 px outline. x 89 is 7 px in and stays red, and x 80 lies
		// outside with no glow.
		see(83, 20, 0x00ff00);
		see(89, 20, 0xff0000);
		see(80, 20, 0xffffff);
		see(125, 20, 0x00ff00);
		see(160, 20, 0xff0000);
		see(169, 13, 0xff0000);   // sheared: the top row moved right
		see(153, 13, 0xffffff);
	}

	@Test public void wideBlurOfAnOpaquePictureKeepsItsColour() throws Exception {
		DatWriter w = new DatWriter(60, 60);
		at(w, new Obj(1, 7, "b", 40, 40), 0, 0, 0);
		w.entry("root/b!1", DatWriter.solid(0xff0000, 40, 40));
		w.entry("root/b!Effect", effect(null, null, new int[] {60, 0}, null, null));   // radius 60
		start(w);
		// Red: 202 * 202 / 255 + 53 ≈ 213 = 0xd5. Green and blue: 255 - 202 = 53 = 0x35.
		see(30, 30, 0xd53535, 2);   // alpha and red 202 of 255 over white
	}

	@Test public void canvasCopiesItsOverlapIntoANarrowerCentredBuffer() {
		PixelCanvas c = new PixelCanvas(-4, -1, 8, 2);
		for (int i = 0; i < 16; i++) c.pixels[i] = i;
		int[] dst = new int[8];
		// The canvas covers x -4..3. A 4-wide centred buffer takes x -2..1, which are indexes 2..5
		// of row 0 and 10..13 of row 1.
		c.copyTo(dst, 4, 2);
		assertArrayEquals(new int[] {2, 3, 4, 5, 10, 11, 12, 13}, dst);
	}

	@Test public void iconsOfKinds9To11AndPicturesOfKinds13And14Show() throws Exception {
		DatWriter w = new DatWriter(200, 40);
		w.entry("IconSysColorData.0", SampleData.icons());
		// The page is 200 wide with centre 100, so the objects sit at x 20, 60, 100, 140, 170 and
		// 192.
		at(w, new Obj(1, 9, "conn", 32, 32), -80, 0, 0);
		at(w, new Obj(2, 10, "sound", 32, 32), -40, 0, 0).loop = true;   // looping: a tinted copy of the 64 px icon
		at(w, new Obj(3, 10, "sound1", 32, 32).frames("off", "on"), -0, 0, 1);
		at(w, new Obj(4, 11, "music", 32, 32), 40, 0, 0).loop = true;
		at(w, new Obj(5, 13, "link", 30, 30), 70, 0, 0);
		w.entry("root/link!1", mode('q', 30, 30));
		jpeg("5.jpg", 0x00ffff, 30, 30);
		at(w, new Obj(6, 14, "pic", 20, 20), 92, 0, 0);
		w.entry("root/pic!1", DatWriter.solid(0x880088, 20, 20));
		start(w);
		see(60, 20, 0xff0000);   // icon 0 (palette 9), scaled 64 -> 32
		see(60, 4, 0);   // its frame
		see(100, 20, 0x00ff00);   // icon 1: frame 1 of a sound
		see(140, 20, 0xffff00);   // icon 2 (palette 11)
		see(170, 20, 0x00ffff, 12);
		see(192, 20, 0x880088);
		int a = host.pixel(20, 20), b = host.pixel(21, 20);   // checkerboard: half black, half white
		// && binds tighter than ||, so either pixel of the pair may be the grey one.
		assertTrue(Integer.toHexString(a) + " " + Integer.toHexString(b), near(a, 0x7f7f7f, 12) && b == 0xffffff || near(b, 0x7f7f7f, 12) && a == 0xffffff);
	}
}
