package lanlezo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Test-side writer of a data folder: 00.dat in the format the README describes, plus its entries. */
class DatWriter {
	interface Body { void write(DataOutputStream d) throws IOException; }

	static byte[] bytes(Body b) {
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(bo);
			b.write(d);
			d.flush();
			return bo.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Byte-reversed so that DataOutputStream's big-endian writeInt stores little-endian. For
	 * example, le(1) is written as 01 00 00 00.
	 */
	static int le(int v) { return Integer.reverseBytes(v); }

	/** One object record (OBJ) with its children and per-frame slots. */
	static class Obj {
		int id, kind, width, height, opacity = 255, frameMs, delayMs, transition, coordSpace;
		String name, className = "", text = "";
		double frameTime, posX, posY, angle, scaleX = 1, scaleY = 1, lastTime, seekTarget = -1;
		int flags, clickAction, editMode, endMode, repeats, direction, seeking;
		boolean startOnShow, rewindOnShow, loop, snap, playing, pinned, linked, inheritScale;
		short pageOnClick, repeatsLeft, randMin, randMax;
		String[] frameNames = {""};
		int[] durations, frameFlags, events = {};
		final List<byte[]> vars = new ArrayList<>(), eqs = new ArrayList<>(), conns = new ArrayList<>();
		final List<Obj> children = new ArrayList<>();
		final Map<Integer, List<double[]>> slots = new LinkedHashMap<>();

		Obj(int id, int kind, String name, int w, int h) {
			this.id = id; this.kind = kind; this.name = name; width = w; height = h;
		}

		Obj frames(String... names) { frameNames = names; return this; }

		/** Adds a child placed at (x, y) (y up, centre 0) in every frame of this object. */
		Obj add(Obj c, double x, double y) {
			// Returns the child, not this, so a grandchild can be added to it in one expression.
			for (int f = 0; f < frameNames.length; f++) place(f, c, x, y);
			return c;
		}

		/** Slot of c (made a child if it is not one) in frame f: id, opacity, posX, posY, scaleX, scaleY, angle, frameTime. */
		double[] place(int f, Obj c, double x, double y) {
			// A child placed in several frames is still listed once.
			if (!children.contains(c)) children.add(c);
			// Defaults: opaque, unscaled, unrotated, frame time 0.
			double[] s = {c.id, 255, x, y, 1, 1, 0, 0};
			slots.computeIfAbsent(f, k -> new ArrayList<>()).add(s);
			return s;
		}

		/** A variable: VAR record with a VALUE of type 0 double, 1 int, 2 string (more values: an array). */
		Obj var(String vname, int valueId, int type, Object... values) {
			// More than one value makes a one-dimensional array of that length.
			return variable(vname, valueId, type, 0, values.length > 1 ? new int[] {values.length} : null, new int[0], -1, values);
		}

		/** VAR with flags, dims (null = simple), equation indices and connector index. */
		Obj variable(String vname, int valueId, int type, int flags, int[] dims, int[] eqs, int conn, Object... values) {
			vars.add(bytes(d -> {
				d.writeUTF(vname); d.writeUTF(""); d.writeInt(0x100000); d.writeInt(valueId);
				d.writeByte(type); d.writeByte(flags); d.writeInt(values.length);
				d.writeInt(dims == null ? 0 : dims.length);
				if (dims != null) for (int n : dims) d.writeInt(n);
				for (Object v : values) {
					if (type == 0) d.writeDouble(((Number) v).doubleValue());
					else if (type == 1) d.writeInt(((Number) v).intValue());
					else d.writeUTF(String.valueOf(v));
				}
				d.writeInt(eqs.length);
				for (int e : eqs) d.writeInt(e);
				d.writeInt(conn);
			}));
			return this;
		}

		void write(DataOutputStream d) throws IOException {
			d.writeInt(id); d.writeByte(kind); d.writeUTF(name); d.writeUTF(className);
			d.writeInt(width); d.writeInt(height);
			d.writeDouble(frameTime); d.writeDouble(posX); d.writeDouble(posY); d.writeInt(opacity);
			d.writeDouble(angle); d.writeDouble(scaleX); d.writeDouble(scaleY); d.writeUTF(text);
			d.writeByte(flags); d.writeBoolean(startOnShow); d.writeBoolean(rewindOnShow); d.writeBoolean(loop);
			d.writeBoolean(snap); d.writeByte(clickAction); d.writeByte(editMode); d.writeByte(endMode);
			d.writeByte(repeats); d.writeByte(direction); d.writeBoolean(playing); d.writeByte(seeking);
			d.writeShort(pageOnClick); d.writeShort(repeatsLeft); d.writeInt(frameMs); d.writeShort(randMin);
			d.writeShort(randMax); d.writeInt(delayMs); d.writeInt(transition); d.writeDouble(lastTime);
			d.writeDouble(seekTarget);
			d.writeBoolean(pinned); d.writeBoolean(linked); d.writeBoolean(inheritScale); d.writeInt(coordSpace);
			d.writeInt(frameNames.length);
			for (String f : frameNames) d.writeUTF(f);
			d.writeBoolean(durations != null);
			if (durations != null) for (int v : durations) d.writeInt(v);
			d.writeBoolean(frameFlags != null);
			if (frameFlags != null) for (int v : frameFlags) d.writeInt(v);
			d.writeInt(events.length);
			for (int v : events) d.writeInt(v);
			for (List<byte[]> l : List.of(vars, eqs, conns)) {
				d.writeInt(l.size());
				for (byte[] b : l) d.write(b);
			}
			// a child's own properties are its slot in this object's current frame
			for (double[] sl : slots.getOrDefault((int) frameTime, List.of()))
				for (Obj c : children)
					if (c.id == (int) sl[0]) {
						c.opacity = (int) sl[1]; c.posX = sl[2]; c.posY = sl[3];
						c.scaleX = sl[4]; c.scaleY = sl[5]; c.angle = sl[6]; c.frameTime = sl[7];
					}
			// Because of the loop above, position, scale, angle, opacity or frame time set
			// directly on a placed child are replaced by its slot when written.
			d.writeInt(children.size());
			for (Obj c : children) c.write(d);
			for (int f = 0; f < frameNames.length; f++) {
				List<double[]> l = slots.getOrDefault(f, List.of());
				d.writeInt(l.size());
				for (double[] s : l) {
					// Id and opacity are ints; the six other slot fields are doubles.
					d.writeInt((int) s[0]); d.writeInt((int) s[1]);
					for (int k = 2; k < 8; k++) d.writeDouble(s[k]);
				}
			}
		}
	}

	final Obj root;
	final Map<String, byte[]> entries = new LinkedHashMap<>();
	int versionMinor = 300;
	int tableCount = 64;

	DatWriter(int w, int h) {
		root = new Obj(0, 0, "root", w, h);
	}

	DatWriter entry(String name, byte[] data) { entries.put(name, data); return this; }

	/** Adds a kind-8 picture of one colour to the root at (x, y), with its entry. */
	Obj picture(int id, String name, int rgb, int w, int h, double x, double y) {
		entry("root/" + name + "!0", solid(rgb, w, h));
		return root.add(new Obj(id, 8, name, w, h), x, y);
	}

	/** An object's script entry ('!S'): one UTF text, line n run for event-table line n. */
	static byte[] script(String... lines) { return bytes(d -> d.writeUTF(String.join("\n", lines))); }

	/** The '!0' entry of a kind-7 text: font size, colour, style (1 bold, 2 italic), align (0 left, 1 centre, 2 right). */
	static byte[] text(int size, int rgb, int style, int align) {
		return bytes(d -> { d.writeInt(size); d.writeInt(rgb); d.writeByte(style); d.writeByte(align); });
	}

	/** The '!0' entry of a kind-5 form control (type 0 Button, 1 Checkbox, 2 Choice, 3 List, 4 Scrollbar, 5 TextField). */
	static byte[] control(int type, String label, int value, int min, int max, String... items) {
		return bytes(d -> {
			d.writeByte(type); d.writeUTF(label); d.writeInt(value); d.writeInt(min); d.writeInt(max);
			d.writeInt(items.length);
			for (String s : items) d.writeUTF(s);
		});
	}

	/** The '!0' entry of a kind-4 path: points {1 line to / 2 arc through, x, y}, bounds minX, minY, maxX, maxY. */
	static byte[] path(double[][] points, int... bounds) {
		return bytes(d -> {
			d.writeInt(points.length);
			for (double[] q : points) { d.writeByte((int) q[0]); d.writeDouble(q[1]); d.writeDouble(q[2]); }
			d.writeInt(0); d.writeInt(0);
			for (int v : bounds) d.writeInt(v);
			d.writeDouble(1); d.writeDouble(1);
		});
	}

	/** The '!0' entry of a path's kind-2 line or kind-3 fill: mode, two colours, alpha (0 for a line). */
	static byte[] pathStyle(int mode, int rgb, int rgb2, int alpha) {
		return bytes(d -> {
			d.writeByte(mode); d.writeByte(0); d.writeInt(le(rgb)); d.writeInt(le(rgb2));
			d.writeByte(alpha); d.writeBoolean(false); d.writeBoolean(false); d.writeBoolean(false);
		});
	}

	/** A picture entry: 'r' solid colour with an opaque alpha run over w*h pixels. */
	static byte[] solid(int rgb, int w, int h) {
		return bytes(d -> {
			// writeByte keeps the low 8 bits, so the shifts give the red, green and blue bytes.
			d.writeByte('r'); d.writeByte(rgb >> 16); d.writeByte(rgb >> 8); d.writeByte(rgb);
			// The pixel count is stored minus one. Under 255 it takes one byte; otherwise 255,
			// 0xff and an int follow. For example, 10x10 writes 99, and 100x20 writes the long
			// form with 1999.
			int n = w * h - 1;
			d.writeByte(0); d.writeByte(255); d.writeByte(255);
			if (n < 255) d.writeByte(n);
			else { d.writeByte(255); d.writeByte(0xff); d.writeInt(n); }
		});
	}

	/**
	 * The SaveHTMLParam.dat entry read by Applet1.SetupValueForInit: background colour, whiteboard mode,
	 * flags (1 = no PageUp/PageDown keys, 2 = show hints) and the password (null = none).
	 */
	DatWriter htmlParam(int backColor, int wbMode, int flags, String password) {
		return entry("SaveHTMLParam.dat", bytes(d -> {
			d.writeInt(1); d.writeInt(0); d.writeUTF("");
			for (int i = 0; i < 6; i++) d.writeInt(0);
			d.writeUTF(""); d.writeUTF("");
			for (int i = 0; i < 6; i++) d.writeInt(0);
			d.writeUTF(""); d.writeInt(0); d.writeUTF("");
			for (int i = 0; i < 4; i++) d.writeInt(0);
			d.writeInt(backColor); d.writeInt(wbMode); d.writeInt(0); d.writeInt(flags);
			d.writeInt(password != null ? 1 : 0); d.writeUTF(password != null ? password : "");
			d.writeInt(0);
		}));
	}

	byte[] build() {
		byte[] tree = bytes(root::write);
		return bytes(d -> {
			byte[] h = new byte[32];
			// A 32-byte header with only the first four bytes set; versionMinor 300 becomes bytes
			// 3 and 0.
			h[0] = 9; h[1] = 7; h[2] = (byte) (versionMinor / 100); h[3] = (byte) (versionMinor % 100);
			d.write(h);
			// The directory lists the object tree plus every entry.
			d.writeInt(1 + entries.size());
			// The tree's size includes the 4-byte tableCount that is written just before it.
			d.writeUTF("ObjTree"); d.writeInt(4 + tree.length);
			// LinkedHashMap keeps insertion order, so the directory and the entry data that
			// follows come in the same order.
			for (Map.Entry<String, byte[]> e : entries.entrySet()) { d.writeUTF(e.getKey()); d.writeInt(e.getValue().length); }
			d.writeInt(tableCount);
			d.write(tree);
			for (byte[] b : entries.values()) d.write(b);
		});
	}

	/** Writes dir/folder/00.dat and returns the folder. */
	File write(File dir, String folder) throws IOException {
		File f = new File(dir, folder);
		// An existing 00.dat is overwritten.
		f.mkdirs();
		try (FileOutputStream o = new FileOutputStream(new File(f, "00.dat"))) {
			o.write(build());
		}
		return f;
	}
}
