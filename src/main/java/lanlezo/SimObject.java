/*
 * Models one node of the simulation object tree: its links, frame timeline, display attributes,
 * per-frame child placements, variables, equations and connectors, all registered by number in the
 * applet's ObjTbl and ValDataTbl. Objects come from reading OBJ records, from runtime copies, or
 * from copies rebuilt from a saved id map. A second, detached read into baseObjs/baseVals keeps
 * the load-time state, which recordDiffs compares against to emit DiffEntry records and which
 * loadAndDiff uses to roll the tree back. Frame time drives applyFrame, which interpolates the
 * children's placements. The setters write back into the parent's current placement and then call
 * changed, which marks the object dirty, notifies the listener binding and moves connectors.
 */
package lanlezo;

import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * lanlezo.SimObject - シミュレーション部品(オブジェクトツリーの1要素)
 */
public class SimObject {
	// ツリー
	SimObject parent = null;
	/**
	 * root is the top node of the tree; every descendant copies it from its parent.
	 */
	SimObject root = null;
	SimObject[] children = null;
	String name = "";
	String className = "";
	int kind = 0;
	/**
	 * loadId is this object's slot in ObjTbl. origId is the slot of the loaded object it was
	 * copied from, and equals loadId for a loaded object. Ids below LoadDataTblCount belong to
	 * loaded objects.
	 */
	int loadId = -1;
	int origId = -1;
	Applet1 applet = null;
	ResourceArchive loader = null;
	int state = 0;// 0:なし 1:先読み中 2:自画像済 3:子孫済
	/**
	 * A loaded object keeps its ObjTbl slot when it is deleted and is flagged here instead.
	 * findChild skips flagged objects, and recordDiffs writes them as removals.
	 */
	boolean removed = false;
	FrameLayer behavior = null;

	// フレーム
	double frameTime = 0;
	int frameIndex = 0;
	String[] frameNames = { "" };
	/**
	 * One ElementList of child placements per frame, parallel to frameNames. A null entry means
	 * that frame shows no children.
	 */
	ElementList[] frames = new ElementList[1];
	int[] frameDurations = null;
	int[] frameFlags = null;
	int frameMs = 0;// 標準フレーム時間(ms)
	double lastTime = 0;
	double seekTarget = -1;// シーク目標
	byte seeking = 0;// シーク中
	boolean playing = false;// 再生中
	byte repeats = 0;// 繰返し回数
	short repeatsLeft = 0;// 残り繰返し回数
	byte direction = 1;// 方向
	byte endMode = 1;// 終端動作
	int delayMs = 0;// 待ち時間(ms)
	short randMin = 0;
	short randMax = 0;
	boolean snap = false;
	boolean startOnShow = false;
	boolean loop = false;
	boolean rewindOnShow = false;
	short pageOnClick = 0;
	int transition = 0;// フレーム切替効果

	// 表示属性
	double posX = 0;
	double posY = 0;
	double angle = 0;
	double scaleX = 1;
	double scaleY = 1;
	int opacity = 255;
	int width = 0;
	int height = 0;
	String text = "";

	// フラグ
	byte flags = 0;
	/**
	 * Bits are OR-ed in by markDirty. Every attribute change uses mask 115, and refreshBounds and
	 * repaintArea use 1.
	 */
	int dirtyFlags = 0;
	byte redrawFlags = 0;
	byte clickAction = 0;// クリック動作
	byte editMode = 0;// 編集モード
	boolean pinned = false;
	boolean linked = false;
	boolean inheritScale = false;
	int coordSpace = 0;

	// イベント・変数
	int[] eventTable = null;// (code, targetId, arg) の組
	SimBinding listener = null;
	/**
	 * Both arrays hold pairs, at entries 2k and 2k+1 for variable k. varRefs[2k+1] is the
	 * variable's index in ValDataTbl.
	 */
	String[] varNames = null;
	int[] varRefs = null;
	Equation[] equations = null;
	NetworkNode[] connectors = null;

	// 保存・読込み時の基準 (readSaveBase で作り、差分の処理後に捨てる)
	SimObject[] baseObjs = null;
	ValueData[] baseVals = null;

	/**
	 * 読込み・実行時生成用
	 *
	 * @param id
	 *            ObjTbl の番号 (-1 なら末尾に新しい番号を割り当てる)
	 */
	SimObject(SimObject parent, ResourceArchive loader, int id) {
		// A root takes the applet from the loader. Any other object takes applet and root from its
		// parent and appends itself to the parent's children. Only id -1 grows ObjTbl and
		// registers the object here; with any other id, the caller stores the object, as read does
		// with the id it reads.
		this.parent = parent;
		this.loader = loader;
		if (parent == null) {
			applet = loader.app;
			root = this;
		} else {
			applet = parent.applet;
			root = parent.root;
			parent.addChild(this);
		}
		if (id == -1) {
			id = newObjId();
			applet.ObjTbl[id] = this;
		}
		loadId = origId = id;
	}

	/**
	 * 実行時の複製 (親の全フレームの配置も複写する)
	 */
	SimObject(SimObject parent, SimObject src, boolean a, boolean b) {
		// Copies src under a new number. Then, in each parent frame that shows src, one placement
		// with the same values is added for the copy, so the copy appears wherever the original
		// does.
		this(parent, src, -1, src.kind, -1);
		for (int f = 0; f < parent.frames.length; f++) {
			ElementList list = parent.frames[f];
			if (list != null) {
				for (int i = 0; i < list.count; i++) {
					if (list.slots[i].child == src) {
						// The cloned placement goes into the last slot, so drawTree draws the copy
						// after, and over, the existing children.
						list.resize(list.count + 1);
						copySlot(list.slots[i], list.slots[list.count - 1]);
						list.slots[list.count - 1].child = this;
						break;
					}
				}
			}
		}
	}

	/**
	 * 保存データからの複製の再生成
	 *
	 * @param k
	 *            OrgAndNewIdTbl 中の子孫の番号の位置 (-1 なら新しい番号を割り当てる)
	 */
	SimObject(SimObject parent, SimObject src, int newId, int kind, int k) {
		// When saved copies are rebuilt, newId may lie past the end of the table, so ObjTbl is
		// widened to newId+1 before the object is stored.
		this(parent, src.loader, newId);
		if (newId >= applet.ObjTbl.length) {
			SimObject[] tbl = new SimObject[newId + 1];
			System.arraycopy(applet.ObjTbl, 0, tbl, 0, applet.ObjTbl.length);
			applet.ObjTbl = tbl;
		}
		applet.ObjTbl[loadId] = this;
		// origId is taken from src, so a copy of a copy still points at the loaded object.
		origId = src.origId;
		this.kind = kind;
		name = src.name;
		className = src.className;
		frameTime = src.frameTime;
		frameIndex = src.frameIndex;
		frameNames = src.frameNames;
		frameDurations = src.frameDurations;
		frameFlags = src.frameFlags;
		frameMs = src.frameMs;
		lastTime = src.lastTime;
		seekTarget = src.seekTarget;
		seeking = src.seeking;
		playing = src.playing;
		repeats = src.repeats;
		repeatsLeft = src.repeatsLeft;
		direction = src.direction;
		endMode = src.endMode;
		delayMs = src.delayMs;
		randMin = src.randMin;
		randMax = src.randMax;
		snap = src.snap;
		startOnShow = src.startOnShow;
		loop = src.loop;
		rewindOnShow = src.rewindOnShow;
		pageOnClick = src.pageOnClick;
		transition = src.transition;
		posX = src.posX;
		posY = src.posY;
		angle = src.angle;
		scaleX = src.scaleX;
		scaleY = src.scaleY;
		opacity = src.opacity;
		width = src.width;
		height = src.height;
		text = src.text;
		// Only the low three flag bits are carried over. recordDiffs compares the same bits and
		// resetTo restores them.
		flags = (byte) (src.flags & 7);
		clickAction = src.clickAction;
		editMode = src.editMode;
		pinned = src.pinned;
		linked = src.linked;
		inheritScale = src.inheritScale;
		coordSpace = src.coordSpace;
		// eventTable, varNames, frameNames and the frame duration and flag arrays are assigned by
		// reference and shared with src.
		eventTable = src.eventTable;
		varNames = src.varNames;
		// 変数は複製して新しい番号で登録する
		if (src.varRefs != null) {
			varRefs = new int[src.varRefs.length];
			for (int i = 0; i < varRefs.length; i += 2) {
				varRefs[i] = src.varRefs[i];
				varRefs[i + 1] = src.varRefs[i + 1];
				ValueData vd = applet.ValDataTbl[src.varRefs[i + 1]];
				if (vd != null) {
					// Each variable gets its own ValueData appended to ValDataTbl, so the copy's
					// values change independently. With a table of 20 entries, the first copied
					// variable becomes index 20.
					int vid = applet.ValDataTbl.length;
					ValueData[] tbl = new ValueData[vid + 1];
					System.arraycopy(applet.ValDataTbl, 0, tbl, 0, vid);
					applet.ValDataTbl = tbl;
					applet.ValDataTbl[vid] = new ValueData(this, vd);
					varRefs[i + 1] = vid;
				}
			}
		}
		if (src.equations != null) {
			equations = new Equation[src.equations.length];
			for (int i = 0; i < equations.length; i++) {
				equations[i] = new Equation(this, src.equations[i]);
			}
		}
		if (src.connectors != null) {
			connectors = new NetworkNode[src.connectors.length];
			for (int i = 0; i < connectors.length; i++) {
				NetworkNode s = src.connectors[i];
				NetworkNode n = new NetworkNode();
				n.owner = this;
				n.gridX = s.gridX;
				n.gridY = s.gridY;
				n.posX = s.posX;
				n.posY = s.posY;
				n.radius = s.radius;
				n.active = s.active;
				n.varIndex = s.varIndex;
				connectors[i] = n;
			}
		}
		// 子の配置 (child は子の複製で置き換える)
		frames = new ElementList[src.frames.length];
		// The cloned placements still point at src's children. Each child copy made below replaces
		// those references with itself.
		for (int f = 0; f < frames.length; f++) {
			if (src.frames[f] != null) {
				frames[f] = new ElementList(src.frames[f].count);
				for (int i = 0; i < frames[f].count; i++) {
					copySlot(src.frames[f].slots[i], frames[f].slots[i]);
				}
			}
		}
		// 親が複製中ならその配置の参照先を自分にする
		if (parent != src.parent) {
			// When the parent is itself a fresh copy, its cloned placements still reference src
			// and are redirected here. For a direct runtime copy, the parent is src's own parent
			// and is left alone.
			for (int f = 0; f < parent.frames.length; f++) {
				ElementList list = parent.frames[f];
				for (int i = 0; list != null && i < list.count; i++) {
					if (list.slots[i].child == src) {
						list.slots[i].child = this;
					}
				}
			}
		}
		if (src.children != null) {
			for (int i = 0; i < src.children.length; i++) {
				SimObject c = src.children[i];
				// k walks OrgAndNewIdTbl in the same preorder that addSubIds writes. Each child
				// takes the id at k, its descendants read from k+1, and k then skips the child's
				// whole subtree. A child with two descendants at k=5 uses id 5, passes 6 down, and
				// leaves k at 8.
				if (k == -1) {
					new SimObject(this, c, -1, c.kind, -1);
				} else {
					new SimObject(this, c, applet.OrgAndNewIdTbl[k], c.kind, k + 1);
					k += c.countTree();
				}
			}
		}
		if (src.behavior != null) {
			behavior = new FrameLayer(this, src.behavior);
		}
	}

	// 子の一覧に追加する
	void addChild(SimObject c) {
		// The array grows by one on each call, so children keep their insertion order.
		SimObject[] list;
		if (children == null) {
			list = new SimObject[1];
		} else {
			list = new SimObject[children.length + 1];
			System.arraycopy(children, 0, list, 0, children.length);
		}
		list[list.length - 1] = c;
		children = list;
	}

	// ObjTbl の末尾に番号を追加する
	int newObjId() {
		// Returns the old length as the new id, leaving that slot null for the caller: a table of
		// 30 grows to 31 and returns 30.
		int id = applet.ObjTbl.length;
		SimObject[] tbl = new SimObject[id + 1];
		System.arraycopy(applet.ObjTbl, 0, tbl, 0, id);
		applet.ObjTbl = tbl;
		return id;
	}

	// 自分と子孫の数
	int countTree() {
		int n = 1;
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				n += children[i].countTree();
			}
		}
		return n;
	}

	/**
	 * Every field is copied, including child; callers overwrite child when the placement should
	 * point elsewhere.
	 */
	static void copySlot(Placement s, Placement d) {
		d.child = s.child;
		d.opacity = s.opacity;
		d.posX = s.posX;
		d.posY = s.posY;
		d.scaleX = s.scaleX;
		d.scaleY = s.scaleY;
		d.angle = s.angle;
		d.frameTime = s.frameTime;
	}

	/**
	 * オブジェクトツリーの読込み (00.dat の OBJ レコード)
	 */
	void load(DataInputStream ds) throws IOException {
		read(ds, applet.ObjTbl, applet.ValDataTbl, applet.ConnectorTbl);
	}

	/**
	 * OBJ レコードを読み、番号の表 objs, vals, conns に登録する
	 */
	void read(DataInputStream ds, SimObject[] objs, ValueData[] vals, NetworkNode[] conns) throws IOException {
		int i, n;
		// The order of these reads is the record format, so moving any read shifts every field
		// after it.
		loadId = origId = ds.readInt();
		objs[loadId] = this;
		kind = ds.readByte();
		// Kinds 10 and 11 are the kinds whose audio setRunning stops and refreshes.
		if (kind == 10 || kind == 11) {
			applet.UseSoundObjF = true;
		}
		name = ds.readUTF();
		className = ds.readUTF();
		width = ds.readInt();
		height = ds.readInt();
		frameTime = ds.readDouble();
		posX = ds.readDouble();
		posY = ds.readDouble();
		opacity = ds.readInt();
		angle = ds.readDouble();
		scaleX = ds.readDouble();
		scaleY = ds.readDouble();
		text = ds.readUTF();
		flags = ds.readByte();
		startOnShow = ds.readBoolean();
		rewindOnShow = ds.readBoolean();
		loop = ds.readBoolean();
		snap = ds.readBoolean();
		clickAction = ds.readByte();
		editMode = ds.readByte();
		endMode = ds.readByte();
		repeats = ds.readByte();
		direction = ds.readByte();
		playing = ds.readBoolean();
		seeking = ds.readByte();
		pageOnClick = ds.readShort();
		repeatsLeft = ds.readShort();
		frameMs = ds.readInt();
		randMin = ds.readShort();
		randMax = ds.readShort();
		delayMs = ds.readInt();
		transition = ds.readInt();
		lastTime = ds.readDouble();
		seekTarget = ds.readDouble();
		pinned = ds.readBoolean();
		linked = ds.readBoolean();
		inheritScale = ds.readBoolean();
		coordSpace = ds.readInt();
		// フレーム
		n = ds.readInt();
		// The frame count sizes both frameNames and frames. Durations and flags are optional, and
		// each block is preceded by a boolean saying whether it is present.
		frameNames = new String[n];
		for (i = 0; i < n; i++) {
			frameNames[i] = ds.readUTF();
		}
		frames = new ElementList[n];
		frameDurations = null;
		if (ds.readBoolean()) {
			frameDurations = new int[n];
			for (i = 0; i < n; i++) {
				frameDurations[i] = ds.readInt();
			}
		}
		frameFlags = null;
		if (ds.readBoolean()) {
			frameFlags = new int[n];
			for (i = 0; i < n; i++) {
				frameFlags[i] = ds.readInt();
			}
		}
		// イベント
		n = ds.readInt();
		eventTable = null;
		if (n != 0) {
			eventTable = new int[n];
			for (i = 0; i < n; i++) {
				eventTable[i] = ds.readInt();
			}
		}
		// 変数
		n = ds.readInt();
		varNames = null;
		varRefs = null;
		if (n != 0) {
			varNames = new String[n * 2];
			varRefs = new int[n * 2];
			for (i = 0; i < n * 2; i += 2) {
				// Each variable holds two names and two ints, then a ValueData body, which is
				// stored in vals at the second int.
				varNames[i] = ds.readUTF();
				varNames[i + 1] = ds.readUTF();
				varRefs[i] = ds.readInt();
				varRefs[i + 1] = ds.readInt();
				ValueData vd = new ValueData(this);
				vals[varRefs[i + 1]] = vd;
				vd.load(ds);
			}
		}
		// 方程式
		n = ds.readInt();
		equations = null;
		if (n != 0) {
			equations = new Equation[n];
			for (i = 0; i < n; i++) {
				equations[i] = new Equation(this);
				equations[i].load(ds);
			}
		}
		// 接続子
		n = ds.readInt();
		connectors = null;
		if (n != 0) {
			connectors = new NetworkNode[n];
			for (i = 0; i < n; i++) {
				// Connector nodes are shared by id across objects. The first object that names an
				// id creates the node, and every object that names it then loads its own part into
				// it.
				int cid = ds.readInt();
				if (conns[cid] == null) {
					conns[cid] = new NetworkNode();
				}
				connectors[i] = conns[cid];
				connectors[i].load(this, ds);
			}
		}
		// 子オブジェクト
		n = ds.readInt();
		// Children are read in full before this object's placements, because the placements look
		// up children by id through objs.
		for (i = 0; i < n; i++) {
			// Id 0 is only a placeholder, because read replaces it with the stored id. Passing 0
			// instead of -1 also stops the constructor from growing ObjTbl.
			new SimObject(this, loader, 0).read(ds, objs, vals, conns);
		}
		// フレームごとの子の配置
		for (int f = 0; f < frames.length; f++) {
			n = ds.readInt();
			if (n != 0) {
				frames[f] = new ElementList(n);
				for (i = 0; i < n; i++) {
					Placement e = frames[f].slots[i];
					e.child = objs[ds.readInt()];
					e.opacity = ds.readInt();
					e.posX = ds.readDouble();
					e.posY = ds.readDouble();
					e.scaleX = ds.readDouble();
					e.scaleY = ds.readDouble();
					e.angle = ds.readDouble();
					e.frameTime = ds.readDouble();
				}
			}
		}
		// frameIndex is derived from frameTime last, once the number of frames is known.
		frameIndex = frameAt(frameTime);
	}

	/**
	 * 描画補助オブジェクトの作成 (アーカイブ読込み後)
	 */
	void ensureBehavior() {
		// Builds a fresh FrameLayer for every object in the subtree, replacing any existing one.
		behavior = new FrameLayer(this);
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				children[i].ensureBehavior();
			}
		}
	}

	/**
	 * 保存用: 同じ形式のツリーを読み、読込み時の状態 (基準) として残す
	 */
	void readSaveBase(DataInputStream ds) throws IOException {
		// The base tree is a separate, unregistered tree. Its objects and values live only in
		// arrays of size LoadDataTblCount, indexed by the same ids as ObjTbl.
		int n = applet.LoadDataTblCount;
		baseObjs = new SimObject[n];
		baseVals = new ValueData[n];
		new SimObject(null, loader, 0).read(ds, baseObjs, baseVals, new NetworkNode[n]);
	}

	/**
	 * 実行時に複製されたオブジェクトの番号の対応
	 * (srcId, parentId, newId, kind, 子孫の数, 子孫の newId...) を追加する
	 */
	void collectIdMap(IntList list) {
		// A record is written only for the topmost runtime copy of a loaded object under a loaded
		// parent. Its copied descendants go inside that record, so recursion stops there. A copy
		// numbered 40 of object 7 under parent 3, with two descendants, adds 7, 3, 40, its kind,
		// 2, and then the two descendants' ids.
		if (loadId >= applet.LoadDataTblCount && origId < applet.LoadDataTblCount
				&& parent.loadId < applet.LoadDataTblCount) {
			list.add(origId);
			list.add(parent.loadId);
			list.add(loadId);
			list.add(kind);
			list.add(countTree() - 1);
			addSubIds(list);
			return;
		}
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				children[i].collectIdMap(list);
			}
		}
	}

	void addSubIds(IntList list) {
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				list.add(children[i].loadId);
				children[i].addSubIds(list);
			}
		}
	}

	/**
	 * 基準との差分を DiffEntry として登録する (先に削除、次に変更)
	 */
	void recordDiffs() {
		// Only objects inside this subtree are considered. Pass 0 emits removals and vanished
		// placements, and pass 1 emits attribute changes for objects that are still present.
		for (int pass = 0; pass < 2; pass++) {
			for (int id = 0; id < applet.ObjTbl.length; id++) {
				SimObject o = applet.ObjTbl[id];
				if (o == null || !containsObj(o)) {
					continue;
				}
				SimObject b = id < baseObjs.length ? baseObjs[id] : null;
				// When there is no base object, a loaded id is skipped, and so is a copy made from
				// another copy. A runtime copy of a loaded object is compared against null, which
				// writes every field.
				if (b == null && (id < applet.LoadDataTblCount || o.origId >= applet.LoadDataTblCount)) {
					continue;
				}
				if (pass == 0) {
					if (o.removed) {
						new DiffEntry(o).type = 1;
					} else {
						o.recordSlotDiffs(b, true);
					}
				} else if (!o.removed) {
					o.recordDiffs(b, baseVals);
				}
			}
		}
		baseObjs = null;
		baseVals = null;
	}

	// 親の配置の差分 (remove: 基準にあって今ないフレームだけ)
	void recordSlotDiffs(SimObject b, boolean remove) {
		// With remove set, an entry with code 7 is written for each frame where the base had a
		// placement and the object now has none. Without it, each placement field that differs
		// gets one entry, with codes 0 to 6 for opacity, x, y, scale x, scale y, angle and frame
		// time.
		if (parent == null) {
			return;
		}
		for (int f = 0; f < parent.frames.length; f++) {
			int k = getLayerIndex(f);
			int bk = b == null ? -1 : b.getLayerIndex(f);
			if (remove) {
				if (k == -1 && bk != -1) {
					new DiffEntry(7, this, f, bk, 7, 0);
				}
				continue;
			}
			if (k == -1) {
				continue;
			}
			Placement e = parent.frames[f].slots[k];
			// The base placement is compared only when it sits at the same layer index; if the
			// layer moved, every field is written.
			Placement be = bk == k ? b.parent.frames[f].slots[bk] : null;
			if (be == null || e.opacity != be.opacity)
				new DiffEntry(7, this, f, k, 0, e.opacity);
			if (be == null || e.posX != be.posX)
				new DiffEntry(7, this, f, k, 1, e.posX);
			if (be == null || e.posY != be.posY)
				new DiffEntry(7, this, f, k, 2, e.posY);
			if (be == null || e.scaleX != be.scaleX)
				new DiffEntry(7, this, f, k, 3, e.scaleX);
			if (be == null || e.scaleY != be.scaleY)
				new DiffEntry(7, this, f, k, 4, e.scaleY);
			if (be == null || e.angle != be.angle)
				new DiffEntry(7, this, f, k, 5, e.angle);
			if (be == null || e.frameTime != be.frameTime)
				new DiffEntry(7, this, f, k, 6, e.frameTime);
		}
	}

	// 1つのオブジェクトの差分 (b が null なら全部)
	void recordDiffs(SimObject b, ValueData[] vals) {
		// The attribute codes match those resetTo reports and those passed to changed: 2 and 3 for
		// position, 4 for opacity, 5 for angle, 6 and 8 for scale, 10 for text, and 1 for frame
		// time.
		boolean all = b == null;
		if (all || frameTime != b.frameTime)
			new DiffEntry(3, this, 1, frameTime);
		if (all || posX != b.posX)
			new DiffEntry(3, this, 2, posX);
		if (all || posY != b.posY)
			new DiffEntry(3, this, 3, posY);
		if (all || opacity != b.opacity)
			new DiffEntry(3, this, 4, opacity);
		if (all || angle != b.angle)
			new DiffEntry(3, this, 5, angle);
		if (all || scaleX != b.scaleX)
			new DiffEntry(3, this, 6, scaleX);
		if (all || scaleY != b.scaleY)
			new DiffEntry(3, this, 8, scaleY);
		if (all || !text.equals(b.text))
			new DiffEntry(3, this, 10, text);
		if (all || (flags & 7) != (b.flags & 7))
			new DiffEntry(4, this, 0, flags & 7);
		if (all || startOnShow != b.startOnShow)
			new DiffEntry(4, this, 1, startOnShow);
		if (all || rewindOnShow != b.rewindOnShow)
			new DiffEntry(4, this, 2, rewindOnShow);
		if (all || loop != b.loop)
			new DiffEntry(4, this, 3, loop);
		if (all || snap != b.snap)
			new DiffEntry(4, this, 4, snap);
		if (all || clickAction != b.clickAction)
			new DiffEntry(4, this, 5, clickAction);
		if (all || editMode != b.editMode)
			new DiffEntry(4, this, 6, editMode);
		if (all || endMode != b.endMode)
			new DiffEntry(4, this, 7, endMode);
		if (all || repeats != b.repeats)
			new DiffEntry(4, this, 8, repeats);
		if (all || direction != b.direction)
			new DiffEntry(4, this, 9, direction);
		if (all || playing != b.playing)
			new DiffEntry(4, this, 10, playing);
		if (all || seeking != b.seeking)
			new DiffEntry(4, this, 11, seeking);
		if (all || pageOnClick != b.pageOnClick)
			new DiffEntry(4, this, 12, pageOnClick);
		if (all || repeatsLeft != b.repeatsLeft)
			new DiffEntry(4, this, 13, repeatsLeft);
		if (all || frameMs != b.frameMs)
			new DiffEntry(4, this, 14, frameMs);
		if (all || randMin != b.randMin)
			new DiffEntry(4, this, 15, randMin);
		if (all || randMax != b.randMax)
			new DiffEntry(4, this, 16, randMax);
		if (all || delayMs != b.delayMs)
			new DiffEntry(4, this, 17, delayMs);
		if (all || transition != b.transition)
			new DiffEntry(4, this, 18, transition);
		if (all || lastTime != b.lastTime)
			new DiffEntry(4, this, 19, lastTime);
		if (all || seekTarget != b.seekTarget)
			new DiffEntry(4, this, 20, (int) seekTarget);
		for (int i = 0; frameDurations != null && i < frameDurations.length; i++) {
			// Per-frame durations and flags are written for each frame that differs, or for every
			// frame when the base has none.
			if (all || b.frameDurations == null || frameDurations[i] != b.frameDurations[i])
				new DiffEntry(5, this, i, frameDurations[i]);
		}
		for (int i = 0; frameFlags != null && i < frameFlags.length; i++) {
			if (all || b.frameFlags == null || frameFlags[i] != b.frameFlags[i])
				new DiffEntry(6, this, i, frameFlags[i]);
		}
		recordSlotDiffs(b, false);
		for (int i = 0; varRefs != null && i < varRefs.length; i += 2) {
			ValueData vd = applet.ValDataTbl[varRefs[i + 1]];
			// The base value is found through the base object's own varRefs, which index vals.
			ValueData bvd = all ? null : vals[b.varRefs[i + 1]];
			if (vd == null) {
				continue;
			}
			if (bvd == null || !sameValues(vd, bvd)) {
				DiffEntry d = new DiffEntry(this);
				d.type = 8;
				d.subType = i;
				d.flags = vd.valueType;
				// All arrays start empty, and the base arrays start as the same empty arrays. Only
				// the case for the live valueType fills its array, copying count items, and takes
				// the base array when the base is of the same type.
				d.doubleValues = new double[0];
				d.intValues = new int[0];
				d.stringValues = new String[0];
				d.baseDoubleValues = d.doubleValues;
				d.baseIntValues = d.intValues;
				d.baseStringValues = d.stringValues;
				switch (vd.valueType) {
				case 0:
					d.doubleValues = new double[vd.count];
					System.arraycopy(vd.doubleValues, 0, d.doubleValues, 0, vd.count);
					if (bvd != null && bvd.valueType == 0 && bvd.doubleValues != null)
						d.baseDoubleValues = bvd.doubleValues;
					break;
				case 1:
					d.intValues = new int[vd.count];
					System.arraycopy(vd.intValues, 0, d.intValues, 0, vd.count);
					if (bvd != null && bvd.valueType == 1 && bvd.intValues != null)
						d.baseIntValues = bvd.intValues;
					break;
				case 2:
					d.stringValues = new String[vd.count];
					// Null strings are stored as empty strings.
					for (int j = 0; j < vd.count; j++)
						d.stringValues[j] = vd.stringValues[j] == null ? "" : vd.stringValues[j];
					if (bvd != null && bvd.valueType == 2 && bvd.stringValues != null)
						d.baseStringValues = bvd.stringValues;
					break;
				}
			}
			// Link ids are written for every variable that has them when a base exists, whether or
			// not the values differ.
			if (!all && vd.linkIds != null)
				new DiffEntry(10, this, varRefs[i + 1], vd.linkIds);
		}
		// グラフの表のセル (type 8, subType -1)
		if (kind == 12 && behavior != null && behavior.renderer instanceof ChartRenderer
				&& ((ChartRenderer) behavior.renderer).cells != null) {
			String[] cells = ((ChartRenderer) behavior.renderer).cells;
			// The base cells come from a ChartRenderer built on the base object. They are kept as
			// base values only when their length matches.
			String[] bc = all ? null : new ChartRenderer(b, null).cells;
			if (!java.util.Arrays.equals(cells, bc)) {
				DiffEntry d = new DiffEntry(this);
				d.type = 8;
				d.subType = -1;
				d.flags = 2;
				d.stringValues = cells.clone();
				d.baseStringValues = bc != null && bc.length == cells.length ? bc : new String[0];
			}
		}
		// 部品の値 (type 9)
		if (kind == 5 && behavior != null && behavior.renderer instanceof FormControl) {
			int v = ((FormControl) behavior.renderer).value;
			// The control value is compared with the initial value stored in '!0', not with the
			// base tree.
			if (all || v != baseControlValue())
				new DiffEntry(9, this, 0, v);
		}
		// With no base, the event table is written only if it exists; with a base, it is written
		// whenever its contents differ.
		if (all ? eventTable != null : !java.util.Arrays.equals(eventTable, b.eventTable))
			new DiffEntry(11, this, loadId, eventTable);
	}

	/**
	 * Values match only when type, count and every item are equal. Strings are compared through
	 * String.valueOf, so two nulls count as equal.
	 */
	static boolean sameValues(ValueData a, ValueData b) {
		if (a.valueType != b.valueType || a.count != b.count) {
			return false;
		}
		for (int i = 0; i < a.count; i++) {
			switch (a.valueType) {
			case 0:
				if (a.doubleValues[i] != b.doubleValues[i])
					return false;
				break;
			case 1:
				if (a.intValues[i] != b.intValues[i])
					return false;
				break;
			case 2:
				if (!String.valueOf(a.stringValues[i]).equals(String.valueOf(b.stringValues[i])))
					return false;
				break;
			}
		}
		return true;
	}

	/**
	 * 読込み時の状態に戻し、変わったもの (変数: 0, オブジェクト: 属性の番号) を objs, codes に追加する
	 */
	void loadAndDiff(DataInputStream ds, ObjectList objs, IntList codes) throws IOException {
		// Only ids present both in the live table and in the base are reset, so runtime copies are
		// untouched. objs and codes grow in parallel, with one code per restored attribute and 0
		// for a ValueData.
		readSaveBase(ds);
		for (int id = 0; id < baseObjs.length; id++) {
			SimObject o = applet.ObjTbl[id];
			SimObject b = baseObjs[id];
			if (o != null && b != null) {
				o.resetTo(b, baseVals, objs, codes);
			}
		}
		baseObjs = null;
		baseVals = null;
	}

	void resetTo(SimObject b, ValueData[] vals, ObjectList objs, IntList codes) {
		// Each tracked attribute is restored and reported only when it differs. The fields further
		// down are copied back every time, without being reported.
		if (frameTime != b.frameTime) {
			frameTime = b.frameTime;
			frameIndex = frameAt(frameTime);
			objs.add(this);
			codes.add(1);
		}
		if (posX != b.posX) {
			posX = b.posX;
			objs.add(this);
			codes.add(2);
		}
		if (posY != b.posY) {
			posY = b.posY;
			objs.add(this);
			codes.add(3);
		}
		if (opacity != b.opacity) {
			opacity = b.opacity;
			objs.add(this);
			codes.add(4);
		}
		if (angle != b.angle) {
			angle = b.angle;
			objs.add(this);
			codes.add(5);
		}
		if (scaleX != b.scaleX) {
			scaleX = b.scaleX;
			objs.add(this);
			codes.add(6);
		}
		if (scaleY != b.scaleY) {
			scaleY = b.scaleY;
			objs.add(this);
			codes.add(8);
		}
		if (!text.equals(b.text)) {
			text = b.text;
			objs.add(this);
			codes.add(10);
		}
		// Keeps the live high flag bits and takes only the low three bits from the base.
		flags = (byte) (flags & ~7 | b.flags & 7);
		startOnShow = b.startOnShow;
		rewindOnShow = b.rewindOnShow;
		loop = b.loop;
		snap = b.snap;
		clickAction = b.clickAction;
		editMode = b.editMode;
		endMode = b.endMode;
		repeats = b.repeats;
		direction = b.direction;
		playing = b.playing;
		seeking = b.seeking;
		pageOnClick = b.pageOnClick;
		repeatsLeft = b.repeatsLeft;
		frameMs = b.frameMs;
		randMin = b.randMin;
		randMax = b.randMax;
		delayMs = b.delayMs;
		transition = b.transition;
		lastTime = b.lastTime;
		seekTarget = b.seekTarget;
		// The frame duration and flag arrays and the event table are taken over by reference from
		// the base tree.
		frameDurations = b.frameDurations;
		frameFlags = b.frameFlags;
		eventTable = b.eventTable;
		// 子の配置 (参照先は実物に置き換える)
		for (int f = 0; f < frames.length; f++) {
			frames[f] = null;
			if (b.frames[f] != null) {
				frames[f] = new ElementList(b.frames[f].count);
				for (int i = 0; i < frames[f].count; i++) {
					copySlot(b.frames[f].slots[i], frames[f].slots[i]);
					// Base placements point at base-tree objects, so the live object with the same
					// loadId is put in their place.
					frames[f].slots[i].child = applet.ObjTbl[b.frames[f].slots[i].child.loadId];
				}
			}
		}
		for (int i = 0; varRefs != null && i < varRefs.length; i += 2) {
			ValueData vd = applet.ValDataTbl[varRefs[i + 1]];
			ValueData bvd = vals[varRefs[i + 1]];
			if (vd != null && bvd != null && !sameValues(vd, bvd)) {
				vd.copyFrom(bvd);
				objs.add(vd);
				codes.add(0);
			}
		}
		// グラフの表のセルと部品の値 (差分は読込み時の状態に対して適用される)
		if (kind == 12 && behavior != null && behavior.renderer instanceof ChartRenderer) {
			String[] cells = ((ChartRenderer) behavior.renderer).cells;
			String[] bc = new ChartRenderer(b, null).cells;
			// Cells are overwritten in place only when the base has the same number of cells.
			// Setting dirty makes the change show.
			if (cells != null && bc != null && bc.length == cells.length) {
				System.arraycopy(bc, 0, cells, 0, bc.length);
				behavior.dirty = true;
			}
		}
		// The control value goes back to its '!0' initial value. The dirty flag makes
		// FormControl.render push that value into the control.
		if (kind == 5 && behavior != null && behavior.renderer instanceof FormControl) {
			((FormControl) behavior.renderer).value = baseControlValue();
			behavior.dirty = true;
		}
	}

	// 部品 (kind 5) の '!0' に書かれた初期値
	int baseControlValue() {
		// Skips the type byte and the label to reach the stored initial value, so it depends on
		// the same layout FormControl reads. A missing entry gives 0.
		int idx = loader.indexOf(getPath() + "!0");
		if (idx < 0) {
			return 0;
		}
		loader.setPosition(idx, 0);
		loader.readByte(idx);
		loader.readUTF(idx);
		return loader.readInt(idx);
	}

	/**
	 * 表示を更新し、接続子と配置を反映する (子孫も)
	 */
	void updateTree() {
		// Placements are applied first, so connectors are updated from the new positions; then
		// each child repeats the same steps.
		applyFrame(0);
		updateConnectors();
		markDirty(115);
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				children[i].updateTree();
			}
		}
	}

	/**
	 * 親から切り離す (読込み済みのオブジェクトは removed を立てるだけで表に残す)
	 */
	void deleteAt(int mode) {
		// The object leaves every frame of its parent in all cases. A loaded object keeps its
		// table slot and child entry and is only flagged. A runtime object loses the ids of its
		// whole subtree and its child entry.
		if (parent != null) {
			for (int f = 0; f < parent.frames.length; f++) {
				if (parent.frames[f] != null) {
					parent.frames[f].remove(this);
				}
			}
			parent.markDirty(115);
		}
		if (loadId < applet.LoadDataTblCount) {
			removed = true;
		} else {
			clearIds();
			if (parent != null && parent.children != null) {
				int i;
				// Searches for this object in parent.children, and removes nothing if it is
				// absent. Removing the last child sets children to null rather than to an empty
				// array.
				for (i = 0; i < parent.children.length && parent.children[i] != this; i++) {
				}
				if (i < parent.children.length) {
					SimObject[] list = new SimObject[parent.children.length - 1];
					System.arraycopy(parent.children, 0, list, 0, i);
					System.arraycopy(parent.children, i + 1, list, i, list.length - i);
					parent.children = list.length == 0 ? null : list;
				}
			}
		}
		applet.UpDateDispReqF = true;
	}

	// 追加オブジェクトの番号を ObjTbl から外す
	void clearIds() {
		// A slot is cleared only if it still holds this object, so a number now held by another
		// object is left alone.
		if (loadId >= 0 && loadId < applet.ObjTbl.length && applet.ObjTbl[loadId] == this) {
			applet.ObjTbl[loadId] = null;
		}
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				children[i].clearIds();
			}
		}
	}

	/**
	 * 再登録後の初期化 (呼び出し元はすべて true を渡す)
	 */
	void runScripts(boolean f) {
		updateTree();
	}

	/**
	 * 接続子の位置の更新と、つながっている部品の追従
	 */
	void updateConnectors() {
		if (connectors == null) {
			return;
		}
		for (int i = 0; i < connectors.length; i++) {
			connectors[i].updatePosition();
		}
		// Every connector's position is updated first. Redraw bit 0x01 stops everything after
		// that. Otherwise moves are propagated, and only when all the 0xF0 bits are clear are
		// nearest connectors attached and equations solved.
		if ((redrawFlags & 0x01) != 0) {
			return;
		}
		for (int i = 0; i < connectors.length; i++) {
			connectors[i].propagateMove();
		}
		if ((redrawFlags & 0xF0) == 0) {
			ObjectList queue = new ObjectList();
			for (int i = 0; i < connectors.length; i++) {
				connectors[i].attachNearest(queue);
			}
			// Equations are taken from the front of the queue one at a time. Each is solved only
			// when evaluate returns true, and solveWith is handed the same queue. The loop runs
			// until the queue is empty.
			while (queue.size > 0) {
				Equation equation = (Equation) queue.items[0];
				queue.removeAt(0);
				if (equation.evaluate())
					equation.solveWith(null, queue);
			}
			for (int i = 0; i < connectors.length; i++) {
				connectors[i].updateLinkedObjects();
			}
		}
	}

	/**
	 * @param suspended
	 *            true なら音を止める
	 */
	void setRunning(boolean suspended) {
		// Walks the whole subtree, but only kinds 10 and 11 that have a behavior touch audio.
		if ((kind == 10 || kind == 11) && behavior != null) {
			if (suspended) {
				behavior.stopAudio();
			} else {
				behavior.refreshAudio();
			}
		}
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				children[i].setRunning(suspended);
			}
		}
	}

	String getPath() {
		// Joins names from the root down with '/': root "main", child "a" and grandchild "b" give
		// "main/a/b". This path is the key for the '!0' and '!S' archive entries.
		if (parent == null) {
			return name;
		}
		return parent.getPath() + "/" + name;
	}

	String getParentPath() {
		return parent.getPath();
	}

	String getFullPath() {
		return getPath();
	}

	String getStringVar(String var) {
		if (varNames != null) {
			// Only the first name of each pair is matched, ignoring case, and only the first item
			// is returned. A missing or empty variable gives "".
			for (int i = 0; i < varNames.length; i += 2) {
				if (var.equalsIgnoreCase(varNames[i])) {
					ValueData vd = applet.ValDataTbl[varRefs[i + 1]];
					if (vd == null || vd.count == 0) {
						return "";
					}
					switch (vd.valueType) {
					case 0:
						return ValueUtil.toNumString(vd.doubleValues[0]);
					case 1:
						return ValueUtil.intToString(vd.intValues[0]);
					case 2:
						return vd.stringValues[0] == null ? "" : vd.stringValues[0];
					}
				}
			}
		}
		return "";
	}

	SimObject findChild(String n) {
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				// Ignores case, skips removed children, and returns the first match.
				if (!children[i].removed && children[i].name.equalsIgnoreCase(n)) {
					return children[i];
				}
			}
		}
		return null;
	}

	boolean containsObj(SimObject o) {
		// True when o is this object or one of its descendants, found by walking up o's parents.
		for (; o != null; o = o.parent) {
			if (o == this) {
				return true;
			}
		}
		return false;
	}

	Placement findEntryFor(int frame) {
		if (parent == null || frame < 0 || frame >= parent.frames.length) {
			return null;
		}
		int i = getLayerIndex(frame);
		return i == -1 ? null : parent.frames[frame].slots[i];
	}

	int getLayerIndex(int frame) {
		if (parent == null) {
			return -1;
		}
		// -1 stands for the parent's current frame. The result is this object's slot index, or -1
		// when it has no placement there.
		if (frame == -1) {
			frame = parent.frameIndex;
		}
		ElementList list = parent.frames[frame];
		if (list != null) {
			for (int i = 0; i < list.count; i++) {
				if (list.slots[i].child == this) {
					return i;
				}
			}
		}
		return -1;
	}

	void setLayerIndex(int layer) {
		// Moves this placement to the clamped layer within the parent's current frame, shifting
		// the slots in between by one. Moving from 4 to 1 shifts slots 1 to 3 into 2 to 4. Later
		// slots draw on top.
		int i = getLayerIndex(-1);
		if (i == -1) {
			return;
		}
		ElementList list = parent.frames[parent.frameIndex];
		if (layer < 0) {
			layer = 0;
		}
		if (layer > list.count - 1) {
			layer = list.count - 1;
		}
		if (layer == i) {
			return;
		}
		Placement e = list.slots[i];
		if (layer < i) {
			System.arraycopy(list.slots, layer, list.slots, layer + 1, i - layer);
		} else {
			System.arraycopy(list.slots, i + 1, list.slots, i, layer - i);
		}
		list.slots[layer] = e;
		markDirty(115);
	}

	// ---- 座標変換 ----
	// 変換 t[6]: 外側 X = t0*x + t1*y + t2, Y = t3*x + t4*y + t5 (y 下向き, 中心が原点)
	// 12要素の行列 m: m[0..5] 基準座標→ローカル座標, m[6..11] ローカル座標→基準座標

	// 回転 a, 倍率 (sx,sy), 位置 (x,y) で置いたローカル座標から親の座標への変換
	static void localTransform(double a, double sx, double sy, double x, double y, double[] t) {
		// With angle 0, scale 2 and position (10, 5), the point (1, 1) maps to X = 12 and Y = -3,
		// because posY enters with its sign flipped.
		double cos = Math.cos(a);
		double sin = Math.sin(a);
		t[0] = cos * sx;
		t[1] = sin * sy;
		t[2] = x;
		t[3] = -sin * sx;
		t[4] = cos * sy;
		t[5] = -y;
	}

	// t = a * b
	static void multiply(double[] a, double[] b, double[] t) {
		// Composes two affine maps, with b applied first. Results go through temporaries, so t may
		// be the same array as a or b.
		double t0 = a[0] * b[0] + a[1] * b[3];
		double t1 = a[0] * b[1] + a[1] * b[4];
		double t2 = a[0] * b[2] + a[1] * b[5] + a[2];
		double t3 = a[3] * b[0] + a[4] * b[3];
		double t4 = a[3] * b[1] + a[4] * b[4];
		double t5 = a[3] * b[2] + a[4] * b[5] + a[5];
		t[0] = t0;
		t[1] = t1;
		t[2] = t2;
		t[3] = t3;
		t[4] = t4;
		t[5] = t5;
	}

	// ローカル座標から base の座標への変換
	double[] transformTo(SimObject base) {
		// Starts from identity and puts each level's local map in front while walking up, so the
		// result maps this object's coordinates into base's. If base is null or not an ancestor,
		// the walk goes through the root.
		double[] t = { 1, 0, 0, 0, 1, 0 };
		double[] l = new double[6];
		for (SimObject o = this; o != null && o != base; o = o.parent) {
			localTransform(o.angle, o.scaleX, o.scaleY, o.posX, o.posY, l);
			multiply(l, t, t);
		}
		return t;
	}

	// t (ローカル→基準) から 12要素の行列を作り、外接矩形を返す
	Rectangle setMatrix(double[] t, double[] m) {
		if (m != null) {
			// m[0..5] is the inverse of t, built from the 2x2 determinant. A zero determinant is
			// replaced by 1e-10 so the division never divides by zero.
			double det = t[0] * t[4] - t[1] * t[3];
			if (det == 0) {
				det = 1e-10;
			}
			m[0] = t[4] / det;
			m[1] = -t[1] / det;
			m[2] = (t[1] * t[5] - t[4] * t[2]) / det;
			m[3] = -t[3] / det;
			m[4] = t[0] / det;
			m[5] = (t[3] * t[2] - t[0] * t[5]) / det;
			System.arraycopy(t, 0, m, 6, 6);
		}
		// The half-extents add the absolute contributions of width and height. A 20x10 object
		// rotated by 90 degrees gives 5 across and 10 down. The box is floored at its low edge and
		// ceiled at its high edge.
		double w = width / 2.0;
		double h = height / 2.0;
		double x0 = Math.abs(t[0] * w) + Math.abs(t[1] * h);
		double y0 = Math.abs(t[3] * w) + Math.abs(t[4] * h);
		int x = (int) Math.floor(t[2] - x0);
		int y = (int) Math.floor(t[5] - y0);
		return new Rectangle(x, y, (int) Math.ceil(t[2] + x0) - x, (int) Math.ceil(t[5] + y0) - y);
	}

	void calcBounds(SimObject base, int[] rect, double[] m) {
		Rectangle r = getBoundsScaled(base, 1, 1, m);
		rect[0] = r.x;
		rect[1] = r.y;
		rect[2] = r.width;
		rect[3] = r.height;
	}

	void getBounds(SimObject base, double[] m) {
		getBoundsScaled(base, 1, 1, m);
	}

	Rectangle getBoundsScaled(SimObject base, double sx, double sy, double[] m) {
		double[] t = transformTo(base);
		// Both rows are scaled, translation included, so the bounds and the matrix come out in a
		// space zoomed by sx and sy.
		t[0] *= sx;
		t[1] *= sx;
		t[2] *= sx;
		t[3] *= sy;
		t[4] *= sy;
		t[5] *= sy;
		return setMatrix(t, m);
	}

	/**
	 * @param space
	 *            基準にする座標系のオブジェクト番号
	 */
	void getTransform(int space, double[] m) {
		SimObject base = root;
		// A space of 0, a number outside the table, or an empty slot falls back to the root.
		if (space > 0 && space < applet.ObjTbl.length && applet.ObjTbl[space] != null) {
			base = applet.ObjTbl[space];
		}
		getBoundsScaled(base, 1, 1, m);
	}

	void accumulateTransform(SimObject ancestor, double[] xs, double[] ys, int n) {
		double[] t = transformTo(ancestor);
		for (int i = 0; i < n; i++) {
			// Points are transformed in place. x is saved first because xs[i] is overwritten
			// before ys[i] is computed.
			double x = xs[i];
			xs[i] = t[0] * x + t[1] * ys[i] + t[2];
			ys[i] = t[3] * x + t[4] * ys[i] + t[5];
		}
	}

	void computeCornersTransform(SimObject base, double[] xs, double[] ys) {
		// Corners are listed clockwise from the top-left around the centre, so consecutive entries
		// form the edges.
		xs[0] = xs[3] = -width / 2.0;
		xs[1] = xs[2] = width / 2.0;
		ys[0] = ys[1] = -height / 2.0;
		ys[2] = ys[3] = height / 2.0;
		accumulateTransform(base, xs, ys, 4);
	}

	/**
	 * (x,y) はローカル座標. margin は基準座標での許容幅
	 */
	boolean containsPoint(SimObject base, double x, double y, int margin, double[] m) {
		// The margin is turned into local units by the row lengths of the inverse map m[0..5],
		// then tested against the half-size box.
		double mx = margin * Math.sqrt(m[0] * m[0] + m[1] * m[1]);
		double my = margin * Math.sqrt(m[3] * m[3] + m[4] * m[4]);
		return Math.abs(x) <= width / 2.0 + mx && Math.abs(y) <= height / 2.0 + my;
	}

	Rectangle unionBounds(SimObject base, boolean withChildren, boolean b) {
		Rectangle r = getBoundsScaled(base, 1, 1, null);
		ElementList list = frames[frameIndex];
		if (withChildren && list != null) {
			for (int i = 0; i < list.count; i++) {
				// Children are skipped by their own opacity, not by their placement's opacity, and
				// each child that is kept adds its whole subtree recursively.
				if (list.slots[i].child.opacity != 0) {
					r = r.union(list.slots[i].child.unionBounds(base, withChildren, b));
				}
			}
		}
		return r;
	}

	double getEffectiveScaleX() {
		return scaleX;
	}

	double getEffectiveScaleY() {
		return scaleY;
	}

	void refreshBounds() {
		markDirty(1);
	}

	void repaintArea() {
		markDirty(1);
	}

	// ---- 描画 ----

	// 表示上の不透明度 (base までの親の不透明度を掛ける)
	int effectiveAlpha(SimObject base) {
		// Multiplies in each ancestor's opacity out of 255, stopping before base. An opacity of
		// 200 under a parent at 128 gives 25600/255 = 100 after integer division.
		int a = opacity;
		for (SimObject o = parent; o != null && o != base; o = o.parent) {
			a = a * o.opacity / 255;
		}
		return a;
	}

	/**
	 * このオブジェクトだけを描画する
	 */
	void draw(PixelCanvas c, Rectangle clip, double[] m, PageDialog dlg, SimObject base) {
		if (behavior != null) {
			behavior.drawLayer(c, clip, m, effectiveAlpha(base), dlg);
		}
	}

	/**
	 * 子孫も含めて (sx,sy) 倍で描画する
	 *
	 * @param frame
	 *            フレーム (-1 なら現在のフレーム)
	 */
	void drawScaled(SimObject base, PixelCanvas c, double frame, double sx, double sy, double[] m) {
		double[] t = transformTo(base);
		// The translation terms are negated to fit drawWithOffset's sign convention, and that
		// method negates them back.
		double[] st = { t[0] * sx, t[1] * sx, -t[2] * sx, t[3] * sy, t[4] * sy, -t[5] * sy };
		drawWithOffset(base, c, st, frame);
	}

	/**
	 * 子孫も含めて描画する
	 *
	 * @param m
	 *            ローカル座標から c の座標への変換 X = m0*x + m1*y - m2, Y = m3*x + m4*y - m5
	 */
	void drawWithOffset(SimObject base, PixelCanvas c, double[] m, double frame) {
		double[] t = { m[0], m[1], -m[2], m[3], m[4], -m[5] };
		// The frame override is temporary: finally restores frameIndex even if drawing throws. A
		// negative frame keeps the current one.
		int saved = frameIndex;
		if (frame >= 0) {
			frameIndex = frameAt(frame);
		}
		try {
			drawTree(c, t, 255);
		} finally {
			frameIndex = saved;
		}
	}

	void drawTree(PixelCanvas c, double[] t, int alpha) {
		// Draws this object first, then the children of its current frame in slot order. Each
		// child's placement is composed onto t and its alpha is scaled by the placement opacity,
		// so 255 under a 128 placement draws at 128.
		if (behavior != null) {
			double[] m = new double[12];
			Rectangle r = setMatrix(t, m);
			behavior.drawLayer(c, r, m, alpha, null);
		}
		ElementList list = frames[frameIndex];
		if (list != null) {
			double[] l = new double[6];
			for (int i = 0; i < list.count; i++) {
				Placement e = list.slots[i];
				SimObject o = e.child;
				// Zero-opacity placements are not drawn, and a kind-4 object does not draw
				// children of kinds 2 and 3.
				if (e.opacity == 0 || kind == 4 && (o.kind == 2 || o.kind == 3)) {
					continue;
				}
				localTransform(e.angle, e.scaleX, e.scaleY, e.posX, e.posY, l);
				multiply(t, l, l);
				o.drawTree(c, l, alpha * e.opacity / 255);
			}
		}
	}

	/**
	 * 選択枠とハンドルを描画し、その範囲を返す (c が null なら範囲だけ求める)
	 */
	Rectangle drawSelectionFrame(PixelCanvas c, Rectangle area, SimObject base) {
		double[] xs = new double[4];
		double[] ys = new double[4];
		computeCornersTransform(base, xs, ys);
		Rectangle r = getBoundsScaled(base, 1, 1, null);
		r.grow(4, 4);
		if (c == null) {
			return r;
		}
		// Each edge is drawn as single pixels stepped along its longer axis, switching between
		// black and white every two pixels by (x+y). A 7x7 handle goes on each corner and each
		// edge midpoint.
		for (int i = 0; i < 4; i++) {
			int j = (i + 1) % 4;
			int n = (int) Math.max(Math.abs(xs[j] - xs[i]), Math.abs(ys[j] - ys[i])) + 1;
			for (int k = 0; k <= n; k++) {
				int x = (int) Math.floor(xs[i] + (xs[j] - xs[i]) * k / n);
				int y = (int) Math.floor(ys[i] + (ys[j] - ys[i]) * k / n);
				c.fillRect(new Rectangle(x, y, 1, 1).intersection(area), ((x + y) & 2) == 0 ? 0xff000000 : 0xffffffff);
			}
			// 角と辺の中点のハンドル
			handle(c, area, xs[i], ys[i]);
			handle(c, area, (xs[i] + xs[j]) / 2, (ys[i] + ys[j]) / 2);
		}
		return r;
	}

	static void handle(PixelCanvas c, Rectangle area, double x, double y) {
		// A black 7x7 square with a white 5x5 square inside, both clipped to area.
		Rectangle h = new Rectangle((int) Math.floor(x) - 3, (int) Math.floor(y) - 3, 7, 7);
		c.fillRect(h.intersection(area), 0xff000000);
		h.grow(-1, -1);
		c.fillRect(h.intersection(area), 0xffffffff);
	}

	// ---- 更新要求 ----

	void markDirty(int mask) {
		// Bits accumulate across calls, and every call also requests a display update.
		dirtyFlags |= mask;
		applet.UpDateDispReqF = true;
	}

	void markDirtyAll() {
		markDirty(115);
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				children[i].markDirtyAll();
			}
		}
	}

	void markDirtyUp() {
		// Marks this object and every ancestor up to the root.
		for (SimObject o = this; o != null; o = o.parent) {
			o.markDirty(115);
		}
	}

	/**
	 * イベント表 (code, 対象番号, 引数) の処理を実行し、Bind先に通知する
	 */
	void fireEvent(int code) {
		if (eventTable != null) {
			// Scans the table in triples. Every entry whose code matches and whose argument is not
			// -1 runs Execute on the object numbered in the second slot. After the table, the
			// listener binding gets the code.
			for (int i = 0; i < eventTable.length; i += 3) {
				if (eventTable[i] == code && eventTable[i + 2] != -1) {
					applet.Execute(applet.ObjTbl[eventTable[i + 1]], eventTable[i + 2]);
				}
			}
		}
		if (listener != null) {
			listener.dispatchEvent(code);
		}
	}

	// ---- 時間・フレーム ----

	void setFrameTime(double t) {
		// The time is set and recorded as lastTime, written into the parent's placement, then
		// frameIndex is recomputed and the children are re-placed.
		setFrameTimeQuiet(t);
		lastTime = t;
		// 通知 (refreshFrameTime) で親が applyFrame しても戻されないよう先に親の配置へ書く
		Placement e = slotForWrite();
		if (e != null) {
			e.frameTime = frameTime;
		}
		refreshFrameTime();
		applyFrame(1);
	}

	void setFrameTimeQuiet(double t) {
		frameTime = t;
	}

	void refreshFrameTime() {
		int old = frameIndex;
		frameIndex = frameAt(frameTime);
		// Only a change of frame index reaches the scene engine, which is passed the old index.
		// Marking dirty and the listener call happen every time.
		if (frameIndex != old && applet.SimMainF != null) {
			applet.SimMainF.updateObjState(this, old);
		}
		markDirty(115);
		if (listener != null) {
			listener.dispatchEvent(1);
		}
	}

	// 時間 t のフレーム番号
	int frameAt(double t) {
		// Floors and clamps into the frame range: with 3 frames, 2.7 gives 2, 5.0 gives 2 and -0.5
		// gives 0.
		int i = (int) Math.floor(t);
		if (i >= frameNames.length) {
			i = frameNames.length - 1;
		}
		if (i < 0) {
			i = 0;
		}
		return i;
	}

	/**
	 * 現在のフレームの配置を子に反映する (フレームの途中なら次のフレームとの間を補間する)
	 */
	void applyFrame(int mode) {
		ElementList list = frames[frameIndex];
		if (list == null) {
			return;
		}
		// r is how far into the current frame the time is. The end of the interpolation is the
		// same child's placement in the next frame, or the current placement when there is none.
		// Frame time 1.25, with x 0 in frame 1 and 8 in frame 2, puts the child at 2.
		double r = frameTime - frameIndex;
		ElementList next = null;
		if (r > 0 && frameIndex + 1 < frames.length) {
			next = frames[frameIndex + 1];
		}
		for (int i = 0; i < list.count; i++) {
			Placement e = list.slots[i];
			Placement e2 = e;
			for (int j = 0; next != null && j < next.count; j++) {
				if (next.slots[j].child == e.child) {
					e2 = next.slots[j];
					break;
				}
			}
			SimObject o = e.child;
			double v = e.posX + (e2.posX - e.posX) * r;
			// The refresh calls pass write=false, so interpolated values are not written back into
			// the placements.
			if (o.posX != v) {
				o.posX = v;
				o.refreshPosX(false);
			}
			v = e.posY + (e2.posY - e.posY) * r;
			if (o.posY != v) {
				o.posY = v;
				o.refreshPosY(false);
			}
			v = e.scaleX + (e2.scaleX - e.scaleX) * r;
			if (o.scaleX != v) {
				o.scaleX = v;
				o.refreshScaleX(false);
			}
			v = e.scaleY + (e2.scaleY - e.scaleY) * r;
			if (o.scaleY != v) {
				o.scaleY = v;
				o.refreshScaleY(false);
			}
			v = e.angle + (e2.angle - e.angle) * r;
			if (o.angle != v) {
				o.angle = v;
				o.refreshAngle(false);
			}
			// Opacity is rounded to the nearest integer by adding 0.5 before flooring.
			int a = (int) Math.floor(e.opacity + (e2.opacity - e.opacity) * r + 0.5);
			if (o.opacity != a) {
				o.opacity = a;
				o.refreshOpacity(false);
			}
			// 再生中でない子はフレームの状態を受け継ぐ
			if (!o.playing && o.seeking == 0 && o.frameTime != e.frameTime) {
				o.setFrameTimeQuiet(e.frameTime);
				o.lastTime = e.frameTime;
				o.refreshFrameTime();
				o.applyFrame(mode);
			}
		}
	}

	double nextFrame(int frame) {
		int next = frame + 1;
		// Past the last frame, endMode 1 wraps to frame 0 and any other mode stays on the last
		// frame.
		if (next >= frameNames.length) {
			next = endMode == 1 ? 0 : frameNames.length - 1;
		}
		return next;
	}

	double frameEndTime(int k) {
		return k + 1;
	}

	double getFrameProgress() {
		return frameTime - frameIndex;
	}

	int randomDelay() {
		// Gives a uniform integer from randMin to randMax inclusive. An empty or inverted range
		// gives randMin.
		if (randMax <= randMin) {
			return randMin;
		}
		return randMin + (int) (Math.random() * (randMax - randMin + 1));
	}

	// ---- 属性の設定 ----

	void setPosX(double v) {
		// Each setter acts only on a real change and writes the new value into the parent's
		// current placement.
		if (posX != v) {
			posX = v;
			refreshPosX(true);
		}
	}

	void setPosY(double v) {
		if (posY != v) {
			posY = v;
			refreshPosY(true);
		}
	}

	void setAngle(double v) {
		if (angle != v) {
			angle = v;
			refreshAngle(true);
		}
	}

	void setScaleX(double v) {
		if (scaleX != v) {
			scaleX = v;
			refreshScaleX(true);
		}
	}

	void setScaleY(double v) {
		if (scaleY != v) {
			scaleY = v;
			refreshScaleY(true);
		}
	}

	void setOpacity(int v) {
		if (opacity != v) {
			opacity = v;
			refreshOpacity(true);
		}
	}

	void setText(String v) {
		if (!v.equals(text)) {
			text = v;
			refreshText(true);
		}
	}

	// 親の現在フレームの配置 (親の flags 0x80 の間は書き戻さない)
	Placement slotForWrite() {
		if (parent == null || (parent.flags & 0x80) != 0) {
			return null;
		}
		return findEntryFor(parent.frameIndex);
	}

	// 変更の通知 (code: Bind の種別)
	void changed(int code) {
		markDirty(115);
		if (listener != null) {
			listener.dispatchEvent(code);
		}
		// Only codes other than opacity (4) and text (10) run updateConnectors again.
		if (code != 4 && code != 10) {
			updateConnectors();
		}
	}

	/**
	 * @param write
	 *            true なら親の現在フレームの配置に書き戻す
	 */
	void refreshPosX(boolean write) {
		Placement e = write ? slotForWrite() : null;
		if (e != null) {
			e.posX = posX;
		}
		changed(2);
	}

	void refreshPosY(boolean write) {
		Placement e = write ? slotForWrite() : null;
		if (e != null) {
			e.posY = posY;
		}
		changed(3);
	}

	void refreshAngle(boolean write) {
		Placement e = write ? slotForWrite() : null;
		if (e != null) {
			e.angle = angle;
		}
		changed(5);
	}

	void refreshScaleX(boolean write) {
		Placement e = write ? slotForWrite() : null;
		if (e != null) {
			e.scaleX = scaleX;
		}
		changed(6);
	}

	void refreshScaleY(boolean write) {
		Placement e = write ? slotForWrite() : null;
		if (e != null) {
			e.scaleY = scaleY;
		}
		changed(8);
	}

	void refreshOpacity(boolean write) {
		Placement e = write ? slotForWrite() : null;
		if (e != null) {
			e.opacity = opacity;
		}
		changed(4);
	}

	void refreshText(boolean write) {
		// Text has no placement field. Instead the behavior is flagged dirty, which
		// FormControl.render reads to push the text into a text control.
		if (behavior != null) {
			behavior.dirty = true;
		}
		changed(10);
	}
}
