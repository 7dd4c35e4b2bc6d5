/*
 * Builds a 320x240 demonstration page holding one object of each kind from 0 to 14, plus the
 * entries those objects read, and main writes it out as a data folder. sample() places the objects
 * on a 4x4 grid through place(), which only forwards the grid position to Obj.add. icons()
 * supplies the icon palette data that RecorderTest also reuses.
 */
package lanlezo;

import java.io.File;

import lanlezo.DatWriter.Obj;

/**
 * Writes the sample data folder that README's start serves: one page holding an object of each
 * kind that the code draws. Run: java -cp target/classes:target/test-classes lanlezo.SampleData
 */
class SampleData {
	static DatWriter sample() {
		DatWriter w = new DatWriter(320, 240);
		Obj r = w.root;
		r.name = "sample";
		// A one-element array holds the next id, bumped at each new Obj, so ids run from 1 upwards
		// in creation order.
		int[] id = {1};
		// cell c (0..3), row (0..3) of a 4x4 grid of 80x60 cells
		java.util.function.BiFunction<Integer, Integer, double[]> at = (c, row) -> new double[] {40 + 80 * c - 160, 120 - (30 + 60 * row)};

		// at maps cell (c,row) to centred page coordinates with y up: cell (0,0) gives (-120, 90),
		// the centre of the top-left 80x60 cell.
		Obj group = place(r, at.apply(0, 0), new Obj(id[0]++, 0, "group", 60, 40));
		group.add(new Obj(id[0]++, 8, "inner", 30, 20), 0, 0);
		w.entry("sample/group/inner!0", DatWriter.solid(0x00aa00, 30, 20));

		place(r, at.apply(1, 0), new Obj(id[0]++, 1, "pic1", 60, 40));
		w.entry("sample/pic1!1", DatWriter.solid(0xcc8800, 60, 40));

		Obj path = place(r, at.apply(2, 0), new Obj(id[0]++, 4, "path", 60, 40));
		path.add(new Obj(id[0]++, 2, "line", 4, 4), 0, 0);
		path.add(new Obj(id[0]++, 3, "fill", 4, 4), 0, 0);
		w.entry("sample/path!0", DatWriter.path(new double[][] {{1, -25, -15}, {1, 25, -15}, {2, 20, 15}, {1, -25, 15}, {1, -25, -15}},
				-30, -20, 30, 20));
		w.entry("sample/path/line!0", DatWriter.pathStyle(0, 0x000000, 0, 0));
		w.entry("sample/path/fill!0", DatWriter.pathStyle(0, 0x3366ff, 0x3366ff, 255));

		place(r, at.apply(3, 0), new Obj(id[0]++, 5, "button", 60, 24));
		w.entry("sample/button!0", DatWriter.control(0, "OK", 0, 0, 0));

		place(r, at.apply(0, 1), new Obj(id[0]++, 6, "rec", 64, 64));
		// A recorder entry with no steps, constants, strings or arrays and zero bounds, in the
		// layout RecorderTest.script writes.
		w.entry("sample/rec!0", DatWriter.bytes(d -> {
			d.writeUTF(""); d.writeInt(-1); d.writeInt(0);
			for (int i = 0; i < 5; i++) d.writeInt(0);
			d.writeInt(0); d.writeDouble(0); d.writeDouble(0);
			for (int i = 0; i < 4; i++) d.writeInt(0);
		}));

		Obj text = place(r, at.apply(1, 1), new Obj(id[0]++, 7, "text", 70, 40));
		text.text = "lanlezo";
		w.entry("sample/text!0", DatWriter.text(16, 0x000080, 1, 1));

		place(r, at.apply(2, 1), new Obj(id[0]++, 8, "pic", 60, 40));
		w.entry("sample/pic!0", DatWriter.solid(0xff0000, 60, 40));

		place(r, at.apply(3, 1), new Obj(id[0]++, 9, "conn", 40, 40));
		place(r, at.apply(0, 2), new Obj(id[0]++, 10, "sound", 64, 64));
		place(r, at.apply(1, 2), new Obj(id[0]++, 11, "music", 64, 64));

		place(r, at.apply(2, 2), new Obj(id[0]++, 12, "chart", 76, 56));
		w.entry("sample/chart!0", ChartTest.entry(1, 4, new String[] {"1", "3", "2", "4"}, ChartTest.item(1)));

		place(r, at.apply(3, 2), new Obj(id[0]++, 13, "link", 60, 40));
		w.entry("sample/link!1", DatWriter.solid(0x008888, 60, 40));

		place(r, at.apply(0, 3), new Obj(id[0]++, 14, "pic14", 60, 40));
		w.entry("sample/pic14!1", DatWriter.solid(0x880088, 60, 40));
		w.entry("IconSysColorData.0", icons());
		return w;
	}

	static Obj place(Obj parent, double[] xy, Obj o) {
		return parent.add(o, xy[0], xy[1]);
	}

	/** IconSysColorData.0: 7 icons of 32x32 4-bit palette indices (low nibble first): a framed square each. */
	static byte[] icons() {
		// Each 32x32 icon packs two 4-bit indices per byte, 512 bytes per icon.
		byte[] b = new byte[7 * 512];
		for (int k = 0; k < 7; k++)
			for (int p = 0; p < 1024; p++) {
				int x = p % 32, y = p / 32;
				// A 2-pixel border uses index 0 and the inside 9 + k % 6, so icons 0 and 6 share a
				// fill.
				int c = (x < 2 || y < 2 || x > 29 || y > 29) ? 0 : 9 + k % 6;
				// Even pixels go to the low nibble and odd pixels to the high one; |= keeps the
				// neighbour already written into the byte.
				b[k * 512 + p / 2] |= (p % 2 == 0) ? c : c << 4;
			}
		return b;
	}

	public static void main(String[] args) throws Exception {
		// Writes under the folder given as the first argument, or the working directory.
		sample().write(new File(args.length > 0 ? args[0] : "."), "sample");
	}
}
