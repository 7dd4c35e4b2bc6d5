/*
 * Runs a scene and routes the user's input to it. runLoop blocks until stop() and advances every
 * playing or seeking object in 10 ms ticks. It also fires the root object's start, tick, clock and
 * date scripts, adds and removes objects queued during the ticks, and asks the applet to redraw.
 * Pointer and key handlers share the fields below (cursorTarget, clickAction, handleMode,
 * focusObj, draggedObj and the three 12-entry matrices): a press picks a target and a drag mode,
 * moves then move, resize or rotate it, and the release runs the click action. Value changes reach
 * the loop through dirtyQueue, guarded by the queueLocked spin flag, and flushDirty applies them
 * at the start of each tick. activateObj, deactivateObj and updateObjState keep bit 16 of each
 * object's flags in step with what the current frames place.
 */
package lanlezo;

import java.applet.AudioClip;
import java.awt.Component;
import java.awt.Cursor;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

public class SceneEngine {
	Applet1 applet;

	/**
	 * Cleared by stop(); runLoop checks it once per outer pass, so the loop ends after the current
	 * batch of ticks and its redraw.
	 */
	boolean running;
	/**
	 * While set, runLoop keeps moving lastTime up to the present, so no ticks pile up and resuming
	 * does not replay the paused time.
	 */
	boolean suspended;
	SimObject rootObj = null;
	/**
	 * Number of 10 ms ticks run since runLoop started.
	 */
	int tickCount;
	long currentTime = 0;
	/**
	 * Time in ms up to which ticks have been run; it grows only in whole 10 ms steps, so a
	 * leftover under 10 ms carries into the next pass.
	 */
	long lastTime = 0;
	/**
	 * Objects that are playing or seeking; updateAnimations walks only these, and startObj,
	 * stopObj, setTargetValue and stepToTarget add and remove entries.
	 */
	ObjectList objList;
	AudioClip audioClip = null;
	/**
	 * Selected object whose edit handles the pointer and arrow keys act on; setFocusObj keeps it
	 * inside rootObj and never equal to rootObj.
	 */
	SimObject focusObj = null;

	int handleHalfWidth = 4;// 選択枠ハンドルの半分の大きさ(px)
	int handleHalfHeight = 4;
	long startTime;
	/**
	 * Pairs read by runLoop after the ticks: an object followed by null asks for that object's
	 * removal, and an object followed by anything else asks for a new copy of it to be built and
	 * shown.
	 */
	ObjectList pendingAdds;
	Object loadTarget = null;// 保存データ読込の対象
	final AtomicBoolean queueLocked = new AtomicBoolean();// キュー操作中
	/**
	 * Values queued by markDirty since the last flush; each ValueData keeps its slot in queueIndex
	 * so it is queued only once.
	 */
	ValueData dirtyQueue[] = new ValueData[65536];
	/**
	 * Holds the values taken from dirtyQueue under the lock, so applyPending can run after the
	 * lock is released.
	 */
	ValueData flushQueue[] = new ValueData[65536];
	int dirtyCount = 0;
	int eventCount = 0;
	/**
	 * Handlers ticked at the start of every flush; removed handlers leave null slots that are
	 * reused, and eventCount is the used length.
	 */
	ScriptRunner eventQueue[] = new ScriptRunner[65536];
	/**
	 * Four resize cursors 45 degrees apart, then the move cursor; cursorShapeFor indexes the first
	 * four modulo 4.
	 */
	int cursorShapes[] = new int[5];
	int mouseX = 0;
	int mouseY = 0;
	SimObject baseObj = null;
	SimObject cursorTarget = null;
	/**
	 * Packed action of cursorTarget: the low four bits say what a click does to the object itself
	 * and the next four what it does to its parent, e.g. 0x52 gives 2 and 5.
	 */
	int clickAction;
	/**
	 * Edit mode in force for the current target, taken from the low four bits of editMode: in
	 * onMouseMove 1 moves, 2 rotates, and 3 or 4 resize by the box handles.
	 */
	int handleMode;
	double scaleX = 1;
	double scaleY = 1;
	/**
	 * Bit 0 is set while a button is down; while the value is non-zero runLoop calls
	 * checkHoldTimer instead of preLoad, and resetDrag clears it.
	 */
	int gestureState = 0;
	/**
	 * Set once the pointer strays more than 5 pixels from the press point (squared distance above
	 * 25); after that a release is not taken as a click.
	 */
	boolean movedBeyondThreshold = false;
	double pressX = 0;
	double pressY = 0;
	/**
	 * State reported through event 16: 1 on press, 4 for the second firing of a multi-click, 2 or
	 * 3 after a 500 ms hold without or with movement, and 0 on release.
	 */
	int mouseDownState = 0;
	/**
	 * 1 while event 17 fires for a click, then 0 for its second firing.
	 */
	int mouseClickState = 0;
	Component cursorComponent = null;
	SimObject keyDownObj = null;
	SimObject keyTarget = null;
	SimObject keyUpObj = null;
	SimObject fieldRef = null;
	int tryCount = 0;
	int clockKey = 0;
	int pendingDelay = 0;
	/**
	 * Key names seen by scripts; "-1" means no key. Each handler fires once with the real name and
	 * once more with "-1".
	 */
	String keyDownName = "-1";
	String charKey = "-1";
	String keyUpName = "-1";

	public boolean	inRunLoop = false;
	int lastClockHms = 0;
	int lastDate = 0;
	SimObject draggedObj = null;
	SimObject activeObj = null;
	SimObject pointedObj = null;
	int pressPosType = 0;
	boolean dragLocked = false;
	/**
	 * Filled by getBoundsScaled at press time. Entries 0–5 map a pointer point into an object's
	 * space as x' = m[0]x + m[1]y + m[2] and y' = m[3]x + m[4]y + m[5]; entries 6–11 map back.
	 * This one holds the transform of the parent of the dragged object.
	 */
	double[] inverseMatrix = new double[12];
	/**
	 * The dragged object's own transform from the page, used to turn the press point and the
	 * current pointer point into its local axes.
	 */
	double[] dragMatrix = new double[12];
	/**
	 * The dragged object relative to its parent at zoom 1; entries 6–11 place local anchor points
	 * in the parent when rotating about a handle.
	 */
	double[] baseMatrix = new double[12];
	int spareIndex;
	SimObject pressPage = null;
	/**
	 * Position at press time with y flipped to the pointer's direction, so originY holds the
	 * negated posY.
	 */
	double originX;
	double originY;
	/**
	 * Horizontal and vertical scale at press time; resize ratios are applied to these, not to the
	 * live scale.
	 */
	double scaleBase;
	double scaleBaseY;
	/**
	 * Last pointer angle in radians; 1e10 means none has been taken since the press.
	 */
	double pointerAngle = 0;
	/**
	 * Rotation summed from the pointer moves, kept as the negated object angle.
	 */
	double rotation;
	/**
	 * Parent frame last chosen by a rotate drag; if the parent's frameTime has changed since then,
	 * the summed rotation restarts from the object's angle.
	 */
	double lastParentFrame;
	boolean flagX = false;
	int spareCount;
	/**
	 * Scratch points passed to accumulateTransform so anchors can be mapped without allocating on
	 * every move.
	 */
	double[] pointBufX = new double[4];
	double[] pointBufY = new double[4];

	public SceneEngine(Applet1 applet) {
		this.applet = applet;
		// E, NE, N and NW run counter-clockwise, so adding 1 to an index turns the resize cursor
		// by 45 degrees.
		cursorShapes[0] = Cursor.E_RESIZE_CURSOR;
		cursorShapes[1] = Cursor.NE_RESIZE_CURSOR;
		cursorShapes[2] = Cursor.N_RESIZE_CURSOR;
		cursorShapes[3] = Cursor.NW_RESIZE_CURSOR;
		cursorShapes[4] = Cursor.MOVE_CURSOR;
	}

	// Main simulation loop: runs 10 ms ticks until stop() is called.
	public void runLoop() {
		int i;
		int j;
		int frames;
		int scriptLine;
		long elapsed;
		SimObject target;
		ObjectList removals;
		running = true;
		// A fresh objList is filled by initObject from the whole tree before any script runs.
		objList = new ObjectList();
		rootObj = applet.rootObj;
		currentTime = lastTime = System.currentTimeMillis();
		tickCount = 0;
		applet.g_RunF = true;
		inRunLoop = true;
		initObject(rootObj);
		applet.lanlezo_active = 200;
		// eventTable holds triples of event code, object index into ObjTbl and script line, where
		// a line of -1 means no script. Code 26 runs only here, before the first tick.
		if (rootObj.eventTable != null) {
			for (i = 0; i < rootObj.eventTable.length; i += 3) {
				if (rootObj.eventTable[i] == 26) {
					target = applet.ObjTbl[rootObj.eventTable[i + 1]];
					scriptLine = rootObj.eventTable[i + 2];
					if (scriptLine != -1) {
						applet.Execute(target, scriptLine);
					}
				}
			}
			if (rootObj.listener != null) {
				rootObj.listener.dispatchEvent(26);
			}
		}
		// Activates the root and all that its current frames place. UpDateDispReqF is cleared for
		// the first paint and set again afterwards, so the loop redraws on its first pass.
		setObjActive(rootObj, false);
		applet.LoadProgress = 500;
		applet.UpDateDispReqF = false;
		applet.repaint();
		applet.UpDateDispReqF = true;
		// The clock restarts after the first paint, so the time spent starting up is not run as
		// catch-up ticks.
		currentTime = lastTime = System.currentTimeMillis();
		// The second pass with true only refreshes audio objects along the current frames.
		setObjActive(rootObj, true);
		// Rebuilds dirtyQueue from every value with pending changes and applies them once before
		// the first tick.
		collectValues(null);
		flushDirty();
		applet.g_MaskEventF = false;
		applet.this_mouseMoved(-1);
		while (running) {
			if (applet.LoadSaveCallReq != 0) {
				// Bit 4 asks for saved data to be loaded into EditObj. The load runs here, between
				// batches of ticks, with a fresh diff list, and the bit is cleared afterwards so
				// it runs once per request.
				if ((applet.LoadSaveCallReq & 4) != 0) {
					applet.LoadSaveDiffDataList = new ObjectList();
					SaveDataManager sdm = new SaveDataManager(applet);
					if (sdm.loadData(applet.EditObj, applet.LoadReqStr) == 4) {
						applet.SetErrCode(4);
					}
					applet.SimMainF.collectValues(null);
					applet.LoadSaveDiffDataList = null;
					applet.LoadSaveCallReq &= ~4;
				}
			}
			if (suspended) {
				lastTime = System.currentTimeMillis();
				applet.ThreadSleep(10);
			} else {
				currentTime = System.currentTimeMillis();
				elapsed = currentTime - lastTime;
				// With under 10 ms since the last tick, the loop sleeps for the rest and runs one
				// tick; otherwise it only yields 1 ms. Example: 37 ms gives 3 ticks and lastTime
				// moves 30 ms, leaving 7 ms for the next pass.
				if (elapsed < 10) {
					applet.ThreadSleep((int)(10 - elapsed));
					elapsed = 10;
				} else {
					applet.ThreadSleep(1);
				}
				frames = (int)elapsed / 10;
				// Catch-up after a long stall is capped at 1000 ticks, i.e. 10 s of scene time per
				// pass.
				if (frames > 1000) {
					frames = 1000;
				}
				for (i = 0; i < frames; i++) {
					// Every fifth tick of a batch yields 1 ms, so a long catch-up leaves time for
					// other threads.
					if ((i % 5) == 4) {
						applet.ThreadSleep(1);
					}
					tickCount++;
					// Queued values are applied before the tick scripts (code 27) and the
					// animation step, so both see this tick's values.
					flushDirty();
					if (rootObj.eventTable != null) {
						for (j = 0; j < rootObj.eventTable.length; j += 3) {
							if (rootObj.eventTable[j] == 27) {
								target = applet.ObjTbl[rootObj.eventTable[j + 1]];
								scriptLine = rootObj.eventTable[j + 2];
								if (scriptLine != -1) {
									applet.Execute(target, scriptLine);
								}
							}
						}
					}
					updateAnimations();
				}
				// Adds and removals run once per pass, after all ticks, so objList and the tree do
				// not change while updateAnimations walks them.
				if (pendingAdds != null) {
					removals = new ObjectList();
					ObjectList adds = new ObjectList();
					for (i = 0; i < pendingAdds.size; i += 2) {
						if (pendingAdds.items[i + 1] == null) {
							removals.add(pendingAdds.items[i]);
						} else {
							adds.add(pendingAdds.items[i]);
						}
					}
					pendingAdds = null;
					if (removals.size != 0) {
						// Other script threads are held while objects are deleted. Focus, drag and
						// cursor references to a deleted object are dropped first, so no later
						// handler reaches it.
						applet.SleepOtherThreadExecute(true);
						for (i = 0; i < removals.size; i++) {
							target = (SimObject)removals.items[i];
							if (focusObj == target) {
								setFocusObj(null);
							}
							if (draggedObj == target) {
								setDraggedObj(null);
							}
							if (cursorTarget == target) {
								cursorTarget = null;
								mouseDownState = 0;
								mouseClickState = 0;
							}
							deactivateObj(target);
							target.deleteAt(-2);
							applet.UpDateDispReqF = true;
							applet.g_ControlOfLastMouseEvent = null;
						}
						applet.SleepOtherThreadExecute(false);
					}
					for (i = 0; i < adds.size; i++) {
						target = (SimObject)adds.items[i];
						// The copy is built under the listed object's parent; its scripts run,
						// then it joins the animation list and is shown.
						SimObject copy = new SimObject(target.parent, target, true, false);
						copy.runScripts(true);
						initObject(copy);
						activateObj(copy);
					}
				}
				// clock (28) and per-day (29) events
				if (rootObj.eventTable != null) {
					Calendar cal = Calendar.getInstance();
					// Time of day packed as hhmmss, e.g. 14:05:09 gives 140509; code 28 scripts
					// run each time this number changes, so at most once a second.
					j = cal.get(Calendar.HOUR_OF_DAY) * 10000 + cal.get(Calendar.MINUTE) * 100 + cal.get(Calendar.SECOND);
					if (j != lastClockHms) {
						lastClockHms = j;
						for (i = 0; i < rootObj.eventTable.length; i += 3) {
							if (rootObj.eventTable[i] == 28) {
								target = applet.ObjTbl[rootObj.eventTable[i + 1]];
								scriptLine = rootObj.eventTable[i + 2];
								if (scriptLine != -1) {
									applet.Execute(target, scriptLine);
								}
							}
						}
					}
					// Date packed as year*10000 + month*100 + day. Code 29 scripts run whenever it
					// changes, which includes the first pass because lastDate starts at 0.
					j = cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
					if (j != lastDate) {
						lastDate = j;
						for (i = 0; i < rootObj.eventTable.length; i += 3) {
							if (rootObj.eventTable[i] == 29) {
								target = applet.ObjTbl[rootObj.eventTable[i + 1]];
								scriptLine = rootObj.eventTable[i + 2];
								if (scriptLine != -1) {
									applet.Execute(target, scriptLine);
								}
							}
						}
					}
				}
				// Only whole ticks are taken, so the remainder under 10 ms stays for the next
				// pass.
				lastTime += 10 * frames;
			}
			// A redraw runs only when the painter is idle and something asked for one; after it,
			// the pointer is checked again against the new picture.
			if (applet.DrawBusy == 0 && applet.UpDateDispReqF) {
				applet.UpDateDispReqF = false;
				applet.updateDisp();
				applet.MouseCheckTimer = 1;
			}
			if (applet.MouseCheckTimer != 0) {
				applet.MouseCheckTimer = 0;
				applet.CheckMouseMove();
			}
			// Differing positions mean queued input events are waiting.
			if (applet.EventSPos != applet.EventEPos) {
				applet.EventExec();
			}
			// While a button is held, the loop times the hold instead of preloading.
			if (gestureState == 0) {
				applet.preLoad();
			} else {
				checkHoldTimer();
			}
		}
		applet.lanlezo_active = 0;
		applet.g_MaskEventF = true;
		inRunLoop = false;
		applet.g_RunF = false;
	}

	/**
	 * Queues a value for the next flush, spinning 1 ms per try until queueLocked is won. A value
	 * already sitting at its queueIndex slot is not added again. Once 65535 entries are queued,
	 * further values are not added until the next flush.
	 */
	public void markDirty(ValueData vd) {
		while (!queueLocked.compareAndSet(false, true)) {
			applet.ThreadSleep(1);
		}
		if (vd.queueIndex >= dirtyCount || dirtyQueue[vd.queueIndex] != vd) {
			if (dirtyCount < 65535) {
				vd.queueIndex = dirtyCount;
				dirtyQueue[dirtyCount++] = vd;
			}
		}
		queueLocked.set(false);
	}

	/**
	 * Ticks the registered handlers, then moves every queued value that still has new data into
	 * flushQueue under the lock and empties dirtyQueue. Setting queueIndex to 65536 makes the slot
	 * check in markDirty fail, so the value can be queued again. Inactive values are skipped.
	 * applyPending runs after the lock is released, so it can itself queue values.
	 */
	void flushDirty() {
		int i;
		ValueData vd;
		int n;
		for (i = 0; i < eventCount; i++) {
			if (eventQueue[i] != null) {
				eventQueue[i].tick();
			}
		}
		while (!queueLocked.compareAndSet(false, true)) {
			applet.ThreadSleep(1);
		}
		n = 0;
		for (i = 0; i < dirtyCount; i++) {
			vd = dirtyQueue[i];
			if (vd.hasNewValues) {
				vd.hasNewValues = false;
				vd.queueIndex = 65536;
				flushQueue[n++] = vd;
			}
		}
		dirtyCount = 0;
		queueLocked.set(false);
		for (i = 0; i < n; i++) {
			if (flushQueue[i].isActive() == false) {
				flushQueue[i] = null;
			}
		}
		for (i = 0; i < n; i++) {
			if (flushQueue[i] != null) {
				flushQueue[i].applyPending();
			}
		}
	}

	/**
	 * With flag true, registers the handler in the first null slot or appends it; with false,
	 * clears every slot that holds it. When the last used slot is cleared, trailing nulls are
	 * trimmed: slots [a, null, b] with b removed leave eventCount at 1.
	 */
	void updateEventQueue(ScriptRunner handler, boolean flag) {
		int i;
		while (!queueLocked.compareAndSet(false, true)) {
			applet.ThreadSleep(1);
		}
		if (flag) {
			for (i = 0; i < eventCount; i++) {
				if (eventQueue[i] == null) {
					eventQueue[i] = handler;
					flag = false;
					break;
				}
			}
			if (flag) {
				if (eventCount >= eventQueue.length) {
					System.err.println("RecObjData Event Que is full.");
					queueLocked.set(false);
					return;
				}
				eventQueue[eventCount] = handler;
				eventCount++;
			}
		} else {
			for (i = 0; i < eventCount; i++) {
				if (eventQueue[i] == handler) {
					eventQueue[i] = null;
					if (i == eventCount - 1) {
						while (eventCount > 0 && eventQueue[eventCount - 1] == null) {
							eventCount--;
						}
					}
				}
			}
		}
		queueLocked.set(false);
	}

	/**
	 * With null, takes the lock, empties dirtyQueue and rescans the whole tree from rootObj; with
	 * an object, it is the recursive step and runs under the caller's lock. Reference pairs whose
	 * bits 20–23 equal 1 index ValDataTbl through the entry that follows. Unlike markDirty, it
	 * does not set queueIndex.
	 */
	void collectValues(SimObject obj) {
		int i;
		ValueData vd;
		if (obj == null) {
			while (!queueLocked.compareAndSet(false, true)) {
				applet.ThreadSleep(1);
			}
			dirtyCount = 0;
			if (rootObj != null) {
				collectValues(rootObj);
			}
			queueLocked.set(false);
		} else {
			if (obj.varNames != null) {
				for (i = 0; i < obj.varNames.length; i += 2) {
					if ((obj.varRefs[i] & 0xF00000) == 0x100000) {
						vd = applet.ValDataTbl[obj.varRefs[i + 1]];
						if (vd != null) {
							if (vd.hasNewValues) {
								if (dirtyCount < 65535) {
									dirtyQueue[dirtyCount++] = vd;
								}
							}
						}
					}
				}
			}
			if (obj.children != null) {
				for (i = 0; i < obj.children.length; i++) {
					collectValues(obj.children[i]);
				}
			}
		}
	}

	/**
	 * Takes a value out of the pending queue under the lock by shifting the later entries down
	 * one.
	 */
	void removeDirty(ValueData vd) {
		int i;
		while (!queueLocked.compareAndSet(false, true)) {
			applet.ThreadSleep(1);
		}
		for (i = 0; i < dirtyCount; i++) {
			if (dirtyQueue[i] == vd) {
				for (int j = i; j < dirtyCount; j++) {
					dirtyQueue[j] = dirtyQueue[j + 1];
				}
				dirtyCount--;
			}
		}
		queueLocked.set(false);
	}

	void stop() {
		running = false;
	}

	/**
	 * Acts only on a real change and passes the new state to the root's setRunning.
	 */
	void setSuspended(boolean suspended) {
		if (this.suspended == suspended) {
			return;
		}
		this.suspended = suspended;
		if (rootObj != null) {
			rootObj.setRunning(this.suspended);
		}
	}

	/**
	 * flags &= 7 keeps bits 0–2 and clears the rest, including the active bit 16 and the highlight
	 * bit 64, so later activation starts fresh. Looping objects that do not wait to be shown start
	 * now with their repeat count and a random delay; activateObj starts the others when they are
	 * shown.
	 */
	void initObject(SimObject obj) {
		int i;
		obj.flags &= 7;
		if ((obj.playing || obj.seeking != 0) && objList.indexOf(obj) == -1) {
			objList.add(obj);
		}
		if (obj.loop) {
			if (!obj.startOnShow) {
				startObj(obj, obj.repeats, -1);
			}
		}
		if (obj.children != null) {
			for (i = 0; i < obj.children.length; i++) {
				initObject(obj.children[i]);
			}
		}
	}

	// 保存データ読込後、動作中のオブジェクトを集め直す
	void rebuildFor(SimObject obj) {
		int i;
		// Only adds: objects already listed are skipped by the indexOf check, so calling this
		// again after a load makes no duplicates.
		if ((obj.playing || obj.seeking != 0) && objList.indexOf(obj) == -1) {
			objList.add(obj);
		}
		if (obj.children != null) {
			for (i = 0; i < obj.children.length; i++) {
				rebuildFor(obj.children[i]);
			}
		}
	}

	// 保存データ読込後、表示中のオブジェクトを再始動する
	void refreshFor(SimObject obj) {
		setObjActive(obj, true);
	}

	/**
	 * Called after obj moves from prevFrame to frameIndex; shows what the new frame places and
	 * hides what it no longer places. During the pass, bit 32 marks children of the new frame and
	 * is cleared at the end with 0xdf. A child with (flags & 48) == 16 was active but is not in
	 * the new frame, so it is hidden.
	 */
	void updateObjState(SimObject obj, int prevFrame) {
		ElementList frameList;
		ObjectList toActivate;
		int i;
		SimObject child;
		SimObject sib;
		ElementList prevFrameList;

		if (applet.WBMode != null) {
			applet.WBMode.onPageChanged(obj, prevFrame);
		}
		frameList = obj.frames[obj.frameIndex];
		// Children are matched to the frame only while obj itself is active (bit 16); an inactive
		// obj only hides its children.
		if (frameList != null && (obj.flags & 16) != 0) {
			if (frameList != null) {
				toActivate = new ObjectList();
				// Bit 4 is set by deactivateObj when an audio child was left running. Then every
				// child is swept instead of only those of prevFrame, and kept audio children (bits
				// 16 and 8) have their audio stopped and are activated again.
				if ((obj.flags & 4) != 0) {
					for (i = 0; i < frameList.count; i++) {
						child = frameList.slots[i].child;
						if ((child.flags & 16) == 0) {
							toActivate.add(child);
						} else if ((child.flags & 24) == 24) {
							child.behavior.stopAudio();
							toActivate.add(child);
						}
						child.flags |= 48;
					}
					obj.flags &= ~4;
					if (obj.children != null) {
						for (i = 0; i < obj.children.length; i++) {
							sib = obj.children[i];
							if ((sib.flags & 48) == 16) {
								deactivateObj(sib);
							}
						}
					}
				} else {
					// Usual case: only children placed by prevFrame can need hiding.
					for (i = 0; i < frameList.count; i++) {
						child = frameList.slots[i].child;
						if ((child.flags & 16) == 0) {
							toActivate.add(child);
						}
						child.flags |= 48;
					}
					prevFrameList = obj.frames[prevFrame];
					if (prevFrameList != null) {
						for (i = 0; i < prevFrameList.count; i++) {
							child = prevFrameList.slots[i].child;
							if ((child.flags & 48) == 16) {
								deactivateObj(child);
							}
						}
					}
				}
				for (i = 0; i < frameList.count; i++) {
					frameList.slots[i].child.flags &= 0xdf;
				}
				// Activation runs after all hiding. Children that were already active were never
				// listed, so a child placed in both frames is neither hidden nor restarted.
				for (i = 0; i < toActivate.size; i++) {
					activateObj((SimObject)toActivate.items[i]);
				}
				frameList = null;
			}
		} else if ((obj.flags & 4) != 0) {
			obj.flags &= ~4;
			if (obj.children != null) {
				for (i = 0; i < obj.children.length; i++) {
					sib = obj.children[i];
					if ((sib.flags & 16) != 0) {
						deactivateObj(sib);
					}
				}
			}
		} else {
			prevFrameList = obj.frames[prevFrame];
			if (prevFrameList != null) {
				for (i = 0; i < prevFrameList.count; i++) {
					child = prevFrameList.slots[i].child;
					if ((child.flags & 16) != 0) {
						deactivateObj(child);
					}
				}
			}
		}
		if (obj.kind == 10 || obj.kind == 11) {
			obj.behavior.refreshAudio();
		} else if (obj.kind == 12) {
			((ChartRenderer) obj.behavior.renderer).checkRefresh();
		} else if (obj.kind == 13) {
			// A kind 13 object hands over its command line once it reaches frame 1 or later, or at
			// once when it has a single frame.
			if (obj.frameTime >= 1 || obj.frameNames.length == 1) {
				showCommandLine(obj);
			}
		} else if (obj.kind == 6) {
			((ScriptRunner) obj.behavior.renderer).onPlaybackChanged();
		}
	}

	/**
	 * Hides obj and, depth-first, everything active in its current frame. 207 clears bits 16 and
	 * 32 and keeps the other bits of the low byte. An audio object keeps playing if its scaleX is
	 * not negative, its parent is active and some ancestor is playing. Then the parent gets bit 4
	 * and the object gets 24, which sets bit 16 again, so updateObjState can later stop and
	 * restart it. An object that plays on show is stopped.
	 */
	void deactivateObj(SimObject obj) {
		ElementList frameList;
		int i;
		SimObject child;
		SimObject ancestor;
		if (obj == focusObj) {
			setFocusObj(null);
		}
		obj.markDirty(115);
		obj.flags &= 207;
		frameList = obj.frames[obj.frameIndex];
		if (frameList != null) {
			for (i = 0; i < frameList.count; i++) {
				child = frameList.slots[i].child;
				if ((child.flags & 16) != 0) {
					deactivateObj(child);
				}
			}
		}
		if (obj.kind == 10 || obj.kind == 11) {
			if (obj.scaleX < 0 || (ancestor = obj.parent) == null || (ancestor.flags & 16) == 0) {
				obj.behavior.stopAudio();
			} else {
				while (ancestor != null && !ancestor.playing) {
					ancestor = ancestor.parent;
				}
				if (ancestor == null) {
					obj.behavior.stopAudio();
				} else {
					obj.parent.flags |= 4;
					obj.flags |= 24;
				}
			}
		}
		else if (obj.kind == 6) {
			((ScriptRunner) obj.behavior.renderer).reset();
		}
		if (obj.playing && obj.startOnShow) {
			stopObj(obj);
		}
	}

	/**
	 * Shows obj: sets bit 16, rewinds to frame 0 if rewindOnShow, runs the kind-specific start and
	 * starts play-on-show objects. It then recurses only into children that are not active yet, so
	 * an active subtree is not restarted.
	 */
	void activateObj(SimObject obj) {
		ElementList frameList;
		int i;
		SimObject child;
		obj.markDirty(115);
		obj.flags |= 16;
		if (obj.rewindOnShow) {
			if (obj.frameTime != 0) {
				obj.setFrameTime(0);
			}
		}
		if (obj.kind == 10 || obj.kind == 11) {
			obj.behavior.updateAudio();
		}
		else if (obj.kind == 13) {
			if (obj.frameTime >= 1 || obj.frameNames.length == 1) {
				showCommandLine(obj);
			}
		}
		else if (obj.kind == 6) {
			((ScriptRunner) obj.behavior.renderer).onIdle();
		}
		if (obj.startOnShow) {
			startObj(obj, obj.repeats, -1);
		}
		frameList = obj.frames[obj.frameIndex];
		if (frameList != null) {

			for (i = 0; i < frameList.count; i++) {
				child = frameList.slots[i].child;
				if ((child.flags & 16) == 0) {
					activateObj(child);
				}
			}
		}
	}

	/**
	 * With false, does the same as activateObj without the audio update. With true, visits every
	 * child of the current frames whatever its bit 16 and only refreshes audio.
	 */
	void setObjActive(SimObject obj, boolean audioOnly) {
		int i;
		ElementList frameList;
		SimObject child;
		if (audioOnly) {
			if (obj.kind == 10 || obj.kind == 11) {
				obj.behavior.updateAudio();
			}
			frameList = obj.frames[obj.frameIndex];
			if (frameList != null) {
				for (i = 0; i < frameList.count; i++) {
					child = frameList.slots[i].child;
					setObjActive(child, audioOnly);
				}
			}
		} else {
			obj.markDirty(115);
			obj.flags |= 16;
			if (obj.rewindOnShow) {
				if (obj.frameTime != 0) {
					obj.setFrameTime(0);
				}
			}
			if (obj.kind == 13) {
				if (obj.frameTime >= 1 || obj.frameNames.length == 1) {
					showCommandLine(obj);
				}
			}
			else if (obj.kind == 6) {
				((ScriptRunner) obj.behavior.renderer).onIdle();
			}
			if (obj.startOnShow) {
				startObj(obj, obj.repeats, -1);
			}
			frameList = obj.frames[obj.frameIndex];
			if (frameList != null) {
				for (i = 0; i < frameList.count; i++) {
					child = frameList.slots[i].child;
					if ((child.flags & 16) == 0) {
						setObjActive(child, audioOnly);
					}
				}
			}
		}
	}

	/**
	 * Bit 64 holds the highlight; a call that would not change it returns without an event. A kind
	 * 5 object can only be cleared. With editMode bit 0x10 the object steps one frame forward on
	 * highlight and one back on unhighlight. Event 23 fires on each change.
	 */
	void setObjHighlight(SimObject obj, boolean highlighted) {
		if (obj.kind == 5) {
			highlighted = false;
		}
		if (((obj.flags & 64) != 0) == highlighted) {
			return;
		}
		if (highlighted) {
			obj.flags |= 64;
			if ((obj.editMode & 0x10) != 0) {
				stepValue(obj, 1);
			}
		} else {
			obj.flags &= ~64;
			if ((obj.editMode & 0x10) != 0) {
				stepValue(obj, -1);
			}
		}
		obj.fireEvent(23);
	}

	/**
	 * Walks all children, not only those placed by the current frame.
	 */
	void clearObjHighlight(SimObject obj) {
		int i;
		setObjHighlight(obj, false);
		if (obj.children != null) {
			for (i = 0; i < obj.children.length; i++) {
				clearObjHighlight(obj.children[i]);
			}
		}
	}

	/**
	 * Hands the object's _CommandLine$ text to the applet to run unless a request is already
	 * waiting; blank text and text that starts with '*' are ignored.
	 */
	void showCommandLine(SimObject obj) {
		if (!applet.ExecReqF) {
			String commandLine = obj.getStringVar("_CommandLine$");
			if (commandLine.trim().length() != 0 && commandLine.charAt(0) != '*') {
				applet.ExecReqF = true;
				applet.ExecStr = commandLine;
				applet.repaint(200);
			}
		}
	}

	// Advances every animating object by one 10 ms tick.
	void updateAnimations() {
		// i advances only while the object stays in objList. When stepToTarget returns false or
		// stopObj runs, the object is removed and the next one slides into slot i.
		int i = 0;
		while (i < objList.size) {
			SimObject obj = (SimObject)objList.items[i];
			if (obj.seeking != 0) {
				if (stepToTarget(obj)) {
					i++;
				}
				continue;
			}
			// A start delay of 10 ms or more uses up the whole tick. A remainder under 10 ms is
			// taken off this tick's advance through delay.
			if (obj.delayMs >= 10) {
				obj.delayMs -= 10;
				i++;
				continue;
			}
			int delay = 0;
			if (obj.delayMs > 0) {
				delay = obj.delayMs;
				obj.delayMs = 0;
			}
			boolean done = false;
			double absolutePos = obj.lastTime;
			int frame = (int)Math.floor(absolutePos);
			// A position at or past the end starts again from 0, except with endMode 2 at exactly
			// the end, which stays on the last frame.
			if (absolutePos >= obj.frameNames.length) {
				if (obj.endMode != 2) {
					absolutePos = 0;
					frame = 0;
				} else if (frame == obj.frameNames.length) {
					frame = obj.frameNames.length - 1;
				} else {
					absolutePos = 0;
					frame = 0;
				}
			}
			int frameMs;
			// frameDurations gives a time per frame; otherwise every frame lasts frameMs. A shared
			// duration of zero means no timing, so the object jumps to nextFrame and stops.
			if (obj.frameDurations == null) {
				frameMs = obj.frameMs;
				if (frameMs == 0) {
					obj.setFrameTime(obj.nextFrame(frame));
					stopObj(obj);
					continue;
				}
			} else {
				frameMs = obj.frameDurations[frame];
			}
			if (frameMs < 0) {
				frameMs = 0;
			}
			double position;
			// The advance stays inside the frame when it can: with 40 ms frames, 2.5 becomes 2.75
			// in one tick. A zero-length frame is crossed at once.
			if (frameMs != 0) {
				if (obj.direction >= 0) {
					position = absolutePos + (double)(10 - delay) / frameMs;
				} else {
					position = absolutePos - (double)(10 - delay) / frameMs;
				}
			} else {
				position = absolutePos + 1;
			}
			// On crossing a boundary, ticksLeft is what remains of the tick after the current
			// frame ends, rounded by the 0.5. With 8 ms frames at 2.5, 4 ms remain, so ticksLeft
			// is 6. If frame 3 also lasts 8 ms, ticksLeft becomes -2 and the position is 3 + 6/8 =
			// 3.75.
			if ((int)Math.floor(position) != frame) {
				position = absolutePos;
				int ticksLeft;
				if (obj.direction >= 0) {
					ticksLeft = (int)(10.5 - frameMs * (1 + frame - position));
				} else {
					ticksLeft = (int)(10.5 - frameMs * (position - frame));
				}
				ticksLeft -= delay;
				// At most 100 frames are crossed per tick, which bounds the loop when many frames
				// have zero length.
				for (int iterations = 0; iterations < 100; iterations++) {
					if (obj.direction >= 0) {
						frame++;
						// endMode 2 bounces: reaching the last frame turns play backward.
						if (obj.endMode == 2 && frame >= obj.frameNames.length - 1) {
							obj.direction = -1;
							if (frame > 1) {
								frame--;
							}
						} else if (frame >= obj.frameNames.length) {
							// A repeatsLeft of 0 means no limit; otherwise each pass past the end
							// uses one. When the last one is used, a looping object gets a fresh
							// count and a random wait minus the time already spent in this tick;
							// any other object stops.
							if (obj.repeatsLeft != 0 && --obj.repeatsLeft == 0) {
								position = 0;
								// endMode 3 leaves the finished object at the end position.
								if (obj.endMode == 3) {
									position = obj.frameNames.length;
								}
								if (obj.loop) {
									obj.repeatsLeft = (short)obj.repeats;
									int wait = obj.randomDelay();
									if (wait >= ticksLeft) {
										obj.delayMs = wait - ticksLeft;
									}
									break;
								}
								done = true;
								break;
							}
							frame = 0;
						}
					} else if (--frame < 0) {
						frame = 0;
						obj.direction = 1;
						if (obj.repeatsLeft != 0 && --obj.repeatsLeft == 0) {
							position = 0;
							if (obj.loop) {
								obj.repeatsLeft = (short)obj.repeats;
								int wait = obj.randomDelay();
								if (wait >= ticksLeft) {
									obj.delayMs = wait - ticksLeft;
								}
								break;
							}
							done = true;
							break;
						}
					}
					int nextMs;
					if (obj.frameDurations == null) {
						nextMs = obj.frameMs;
					} else {
						nextMs = obj.frameDurations[frame];
					}
					// A negative duration marks a stop frame, and play ends on it.
					if (nextMs < 0) {
						position = frame;
						done = true;
						break;
					}
					if (nextMs != 0) {
						ticksLeft -= nextMs;
						// Backward play measures the position back from the frame's end. Forward
						// play that lands exactly on a boundary (ticksLeft 0) does not break, so
						// the next pass puts it at the start of the following frame.
						if (ticksLeft <= 0) {
							if (obj.direction < 0) {
								position = frame + (double)-ticksLeft / nextMs;
								break;
							}
							if (ticksLeft != 0) {
								position = frame + (double)(nextMs + ticksLeft) / nextMs;
								break;
							}
						}
					} else {
						// A zero-length frame leaves the position at its start, and crossing goes
						// on.
						position = frame;
					}
				}
			}
			obj.lastTime = position;
			// Rounding to 10 decimals drops float error: 2.99999999999 shows as 3.
			double shown = Math.floor(position * 1E10 + 0.5) / 1E10;
			if (obj.snap) {
				shown = Math.floor(shown);
			}
			// endMode 1 wraps past-end values to 0, endMode 2 holds them just under the end, and
			// endMode 3 clamps to the last frame.
			if (obj.endMode == 1) {
				if (shown >= obj.frameNames.length) {
					shown = 0;
				}
			} else if (obj.endMode == 2) {
				if (shown >= obj.frameNames.length) {
					shown = obj.frameNames.length - 1e-10;
				}
			} else if (obj.endMode == 3 && shown > obj.frameNames.length - 1) {
				shown = obj.frameNames.length - 1;
			}
			// The frame is applied only when the shown value changes, so idle ticks cause no
			// redraw.
			if (obj.frameTime != shown) {
				obj.setFrameTimeQuiet(shown);
				obj.refreshFrameTime();
				obj.applyFrame(1);
			}
			// stopObj took the object out of objList, so i-- cancels the i++ below.
			if (done) {
				stopObj(obj);
				i--;
			}
			i++;
		}
	}

	/**
	 * Moves a seeking object one tick toward seekTarget at its frame speed, going backward when
	 * the target lies behind. Passing either end wraps the position and shifts seekTarget by the
	 * frame count, so the distance left stays the same: with 10 frames and target 12, wrapping
	 * from 9 to 0 leaves a target of 2. The target is snapped to on arrival. Returns false only
	 * when done and not playing, after leaving objList.
	 */
	boolean stepToTarget(SimObject obj) {
		boolean done;
		int frame;
		int dir;
		double position;
		double startPos;
		int ticksLeft;
		int iterations;
		int frameMs;
		dir = 1;
		done = false;
		position = obj.lastTime;
		if (position >= obj.frameNames.length) {
			position = 0;
		}
		if (position > obj.seekTarget) {
			dir = -1;
		}
		frame = (int)Math.floor(position);
		if (obj.frameDurations == null) {
			frameMs = obj.frameMs;
		} else {
			frameMs = obj.frameDurations[frame];
		}
		if (frameMs < 0) {
			frameMs = 0;
		}
		startPos = position;
		if (frameMs != 0) {
			if (dir >= 0) {
				position = position + 10 / (double)frameMs;
			} else {
				position = position - 10 / (double)frameMs;
			}
		} else {
			position = position + 1;
		}
		if ((int)Math.floor(position) != frame) {
			position = startPos;
			if (dir >= 0) {
				ticksLeft = (int)(10.5 - frameMs * (1 + frame - position));
			} else {
				ticksLeft = (int)(10.5 - frameMs * (position - frame));
			}
			for (iterations = 0; iterations < 100; iterations++) {
				if (dir >= 0) {
					if (++frame >= obj.frameNames.length) {
						obj.seekTarget -= obj.frameNames.length;
						frame = 0;
					}
				} else if (--frame < 0) {
					obj.seekTarget += obj.frameNames.length;
					frame = obj.frameNames.length - 1;
				}
				if (obj.frameDurations == null) {
					frameMs = obj.frameMs;
				} else {
					frameMs = obj.frameDurations[frame];
				}
				if (frameMs > 0) {
					ticksLeft -= frameMs;
					// Same remainder sum as in updateAnimations; frames of zero or negative length
					// are passed with the position on their start.
					if (ticksLeft <= 0) {
						if (dir >= 0) {
							position = frame + (frameMs + ticksLeft) / (double)frameMs;
							break;
						}
						position = frame + -ticksLeft / (double)frameMs;
						break;
					}
				} else {
					position = frame;
				}
			}
		}
		if (dir >= 0) {
			if (position >= obj.seekTarget) {
				position = obj.seekTarget;
				done = true;
			}
		} else if (position <= obj.seekTarget) {
			position = obj.seekTarget;
			if (position >= obj.frameNames.length) {
				position = 0;
			}
			done = true;
		}
		obj.lastTime = position;
		if (obj.snap) {
			position = Math.floor(position);
		}
		if (obj.frameTime != position) {
			obj.setFrameTime(position);
		}
		if (done) {
			obj.seeking = 0;
			if (!obj.playing) {
				objList.remove(obj);
				return false;
			}
		}
		return true;
	}

	/**
	 * Records the press and fires event 16, then chooses how later moves act: a chart drag, a path
	 * drag of the parent (5), a rotation of the parent (6), or edit handles on the object that
	 * owns them. posType 11 counts as the move area 1. startTime is kept from the first press of a
	 * gesture, so hold timing counts from there.
	 */
	void onMousePress(int x, int y, SimObject hitObj, SimObject page, int posType, long eventTime, int clickCount, double zoomX, double zoomY) {
		SimObject target;
		int k;
		if (posType == 11) {
			posType = 1;
		}
		movedBeyondThreshold = false;
		pressX = x;
		pressY = y;
		mouseX = x;
		mouseY = y;
		baseObj = page;
		this.scaleX = zoomX;
		this.scaleY = zoomY;
		if (gestureState == 0) {
			startTime = eventTime;
		}
		gestureState |= 1;
		// With clickCount above 1, event 16 fires twice: first with state 1, then with state 4.
		if (cursorTarget != null && clickAction != 0) {
			mouseDownState = 1;
			for (k = 0; k < 2; k++) {
				cursorTarget.fireEvent(16);
				if (clickCount <= 1) {
					break;
				}
				mouseDownState = 4;
			}
		}
		if (cursorTarget == null) {
			return;
		}
		target = cursorTarget;
		pressPosType = posType;
		dragLocked = false;
		// A chart object pressed on posType 10 takes the drag itself when selectAt accepts the
		// point.
		if (target != null && target.kind == 12 && pressPosType == 10) {
			target.getBoundsScaled(page, zoomX, zoomY, inverseMatrix);
			double px = inverseMatrix[0] * x + inverseMatrix[1] * y + inverseMatrix[2];
			double py = inverseMatrix[3] * x + inverseMatrix[4] * y + inverseMatrix[5];
			if (((ChartRenderer) target.behavior.renderer).selectAt(px, py, target == page)) {
				setDraggedObj(target);
				((ChartRenderer) target.behavior.renderer).updateDrag(px, py);
				return;
			}
		}
		int clickMode = clickAction & 0xF;
		int parentAction = (clickAction / 16) & 0xF;
		// Path drag: needs a parent with frames and a target other than the page. The press
		// position is kept, and moves later pick the parent frame nearest the pointer.
		if (parentAction == 5) {
			pressPage = page;
			activeObj = target;
			pressPosType = 0;
			if (target.parent == null || target.parent.frameNames.length == 0) {
				setDraggedObj(null);
			} else {
				if (target == page) {
					setDraggedObj(null);
				} else {
					setDraggedObj(target);
					target.parent.getBoundsScaled(page, zoomX, zoomY, inverseMatrix);
					originX = target.posX;
					originY = -target.posY;
				}
			}
		} else if (parentAction == 6) {
			pressPage = page;
			activeObj = target;
			pressPosType = 0;
			if (target.parent == null || target.parent.frameNames.length == 0) {
				setDraggedObj(null);
			} else {
				if (target == page) {
					setDraggedObj(null);
				} else {
					setDraggedObj(target);
					originX = target.posX;
					originY = -target.posY;
					target.parent.getBoundsScaled(page, zoomX, zoomY, inverseMatrix);
					double dx = inverseMatrix[0] * x + inverseMatrix[1] * y + inverseMatrix[2] - originX;
					double dy = inverseMatrix[3] * x + inverseMatrix[4] * y + inverseMatrix[5] - originY;
					if (dx == 0 && dy == 0) {
						pointerAngle = 0;
					} else {
						pointerAngle = Math.atan2(dy, dx);
					}
					rotation = -target.angle;
					lastParentFrame = target.parent.frameTime;
				}
			}
		} else {
			// Otherwise the object that owns the edit handles is found: the focused object if the
			// target lies inside it on this page, else the outermost ancestor below page that has
			// edit bits.
			SimObject holder = null;
			SimObject boundObj = target;
			if (focusObj != null && focusObj != page && focusObj.containsObj(target) && page.containsObj(focusObj)) {
				holder = focusObj;
			} else {
				while (boundObj != null && boundObj != page) {
					if ((boundObj.editMode & 0xF) != 0) {
						holder = boundObj;
					}
					boundObj = boundObj.parent;
				}
			}
			if (holder != null) {
				activeObj = holder;
				handleMode = holder.editMode & 0xF;
				// A focused object with no edit mode gets mode 4, which resizes.
				if (holder == focusObj && handleMode == 0) {
					handleMode = 4;
				}
				if (focusObj != null) {
					focusObj.redrawFlags = -1;
				}
				pressPage = page;
				// The page itself or mode 0 gets zeroed matrices and no dragged object.
				if (page == holder || handleMode == 0) {
					for (k = 0; k < 12; k++) {
						inverseMatrix[k] = 0;
						dragMatrix[k] = 0;
						baseMatrix[k] = 0;
					}
				} else {
					setDraggedObj(holder);
					holder.parent.getBoundsScaled(page, zoomX, zoomY, inverseMatrix);
					holder.getBoundsScaled(page, zoomX, zoomY, dragMatrix);
					holder.getBoundsScaled(holder.parent, 1, 1, baseMatrix);
				}
				originX = holder.posX;
				originY = -holder.posY;
				scaleBase = holder.scaleX;
				scaleBaseY = holder.scaleY;
				// 1e10 makes the first rotating move set its own starting angle.
				pointerAngle = 1e10;
				rotation = -holder.angle;
			}
		}
		// clickMode 2 steps forward on press and back on release; mode 5 plays while the button is
		// down and stops on release.
		switch (clickMode) {
		case 2:
			stepValue(target, 1);
			break;

		case 5:
			startObj(target, 0, 0);
			break;

		default:
			break;
		}
	}

	/**
	 * Runs the root's move scripts (24 and 25) when the position changed, then applies the drag
	 * mode chosen at press time.
	 */
	void onMouseMove(int x, int y) {
		int dir = 0;
		boolean moved = (mouseX != x || mouseY != y);
		mouseX = x;
		mouseY = y;
		if (moved && rootObj.eventTable != null) {
			for (int i = 0; i < rootObj.eventTable.length; i += 3) {
				int j = rootObj.eventTable[i];
				if (j == 24 || j == 25) {
					SimObject target = applet.ObjTbl[rootObj.eventTable[i + 1]];
					int scriptLine = rootObj.eventTable[i + 2];
					if (scriptLine != -1) {
						applet.Execute(target, scriptLine);
					}
				}
			}
			if (rootObj.listener != null) {
				rootObj.listener.dispatchEvent(24);
				rootObj.listener.dispatchEvent(25);
			}
		}
		double nextX = 0;
		double prevX = 0;
		double nextY = 0;
		double prevY = 0;
		// checkHoldTimer runs before the flag flips, so a hold already past 500 ms reports the
		// unmoved state 2.
		if ((x - pressX) * (x - pressX) + (y - pressY) * (y - pressY) > 25) {
			if (!movedBeyondThreshold) {
				checkHoldTimer();
			}
			movedBeyondThreshold = true;
		}
		if (draggedObj == null) {
			return;
		}
		SimObject dragged = draggedObj;
		int parentAction = (clickAction / 16) & 0xF;
		if (dragged != null && dragged.kind == 12 && pressPosType == 10) {
			double chartX = inverseMatrix[0] * x + inverseMatrix[1] * y + inverseMatrix[2];
			double chartY = inverseMatrix[3] * x + inverseMatrix[4] * y + inverseMatrix[5];
			if (((ChartRenderer) dragged.behavior.renderer).updateDrag(chartX, chartY)) {
				return;
			}
		}
		if (parentAction == 5) {
			// drag along the path through the parent's frame positions
			double spanX = x - pressX;
			double spanY = y - pressY;
			// Only the linear part of the parent transform is applied to the pointer's movement,
			// which is then added to the press position.
			double lenX = inverseMatrix[0] * spanX + inverseMatrix[1] * spanY;
			double lenY = inverseMatrix[3] * spanX + inverseMatrix[4] * spanY;
			double ptX = originX + lenX;
			double ptY = originY + lenY;
			double bestDist = 1E06;
			double bestFrame = dragged.parent.frameTime;
			// For each frame k whose placement exists, the point is projected onto the segment
			// toward frame k+1's placement (the last frame wraps to 0). Segment (0,0) to (10,0)
			// with the point at (4,3) gives along 4 and across 3, so distance 3 and frame k+0.4.
			for (int k = 0; k < dragged.parent.frameNames.length; k++) {
				int fromIndex = -1;
				Placement entry = dragged.findEntryFor(k);
				if (entry != null) {
					prevX = entry.posX;
					prevY = -entry.posY;
					fromIndex = k;
				}
				if (fromIndex != -1) {
					Placement next;
					if (k + 1 < dragged.parent.frameNames.length) {
						next = dragged.findEntryFor(k + 1);
					} else {
						next = dragged.findEntryFor(0);
					}
					int toIndex = -1;
					if (next != null) {
						nextX = next.posX;
						nextY = -next.posY;
						toIndex = k + 1;
					}
					double along;
					double segLen;
					double dist;
					if (toIndex != -1) {
						if (nextY == prevY && nextX == prevX) {
							continue;
						}
						double relX = ptX - prevX;
						double relY = ptY - prevY;
						double ang = Math.atan2(nextY - prevY, nextX - prevX);
						double sinA = Math.sin(-ang);
						double cosA = Math.cos(-ang);
						along = relX * cosA - relY * sinA;
						double across = relX * sinA + relY * cosA;
						segLen = Math.sqrt((nextY - prevY) * (nextY - prevY) + (nextX - prevX) * (nextX - prevX));
						// Beyond the segment ends, or on the last frame, the distance to the
						// frame's own point is used and the frame is taken whole.
						if (!(along < 0) && !(along > segLen) && k + 1 != dragged.parent.frameNames.length) {
							dist = Math.abs(across);
						} else {
							dist = Math.sqrt((ptY - prevY) * (ptY - prevY) + (ptX - prevX) * (ptX - prevX));
							along = 0;
						}
					} else {
						dist = Math.sqrt((ptY - prevY) * (ptY - prevY) + (ptX - prevX) * (ptX - prevX));
						along = 0;
						segLen = 1;
					}
					if (Math.abs(dist) < Math.abs(bestDist)) {
						bestDist = dist;
						bestFrame = k + Math.abs(along) / segLen;
					}
				}
			}
			// 1E06 means no frame was found, so the parent stays put.
			if (bestDist < 1E06 && dragged.parent.frameTime != bestFrame) {
				dragged.parent.setFrameTime(bestFrame);
			}
		} else if (parentAction == 6) {
			// rotate: pick the parent frame whose angle matches the drag angle
			if (lastParentFrame != dragged.parent.frameTime) {
				rotation = -dragged.angle;
			}
			double vx = inverseMatrix[0] * x + inverseMatrix[1] * y + inverseMatrix[2] - originX;
			double vy = inverseMatrix[3] * x + inverseMatrix[4] * y + inverseMatrix[5] - originY;
			if (vx == 0 && vy == 0) {
				return;
			}
			double ang = Math.atan2(vy, vx);
			// Folds the step into (-π, π] so that crossing the atan2 seam at ±π does not add a
			// full turn: from 3.1 to -3.1 the raw delta -6.2 becomes about 0.08.
			double delta = ang - pointerAngle;
			pointerAngle = ang;
			if (delta < Math.PI) {
				delta += 2 * Math.PI;
			}
			if (delta > Math.PI) {
				delta -= 2 * Math.PI;
			}
			rotation += delta;
			double rot = rotation;
			double minRot = 1e100;
			double maxRot = -1e100;
			boolean fullAngle = false;
			// fullAngle ends true only if every parent frame places the object, and then minRot
			// and maxRot span all the placements.
			for (int k = 0; k < dragged.parent.frameNames.length; k++) {
				fullAngle = false;
				Placement entry = dragged.findEntryFor(k);
				if (entry != null) {
					fullAngle = true;
					if (entry.angle < minRot) {
						minRot = entry.angle;
					}
					if (entry.angle > maxRot) {
						maxRot = entry.angle;
					}
				}
				if (!fullAngle) {
					break;
				}
			}
			if (fullAngle) {
				double span = maxRot - minRot;
				// If the span is a whole number of turns (within 1e-8), rot is shifted by whole
				// spans so that -rot falls in [minRot, maxRot) and the drag can keep turning.
				double rem = span - Math.floor(span / 6.283185307179586) * 2.0 * Math.PI;
				if (span != 0 && (rem < 1e-08 || rem > 6.283185297179586)) {
					rot += (int)Math.floor((-rot - minRot) / span) * span;
				}
			}
			double bestDelta = 1E06;
			double bestFrame = dragged.parent.frameTime;
			// Picks the frame whose angle is nearest -rot; d = rot + angle is zero on an exact
			// match.
			for (int k = 0; k < dragged.parent.frameNames.length; k++) {
				Placement entry = dragged.findEntryFor(k);
				if (entry != null) {
					double d = rot + entry.angle;
					if (Math.abs(d) < Math.abs(bestDelta)) {
						bestDelta = d;
						bestFrame = k;
					}
				}
			}
			double nearDelta = 1E06;
			// A neighbour frame whose d has the other sign brackets the match. The frame is
			// interpolated between them: best d 0.1 and next d -0.3 give bestFrame + 0.25.
			int prevIndex = (int)(bestFrame - 1.0);
			if (prevIndex >= 0) {
				Placement entry = dragged.findEntryFor(prevIndex);
				if (entry != null) {
					double d = rot + entry.angle;
					if (d * bestDelta < 0) {
						nearDelta = d;
						dir = -1;
					}
				}
			}
			int nextIndex = (int)(bestFrame + 1.0);
			if (nextIndex < dragged.parent.frameNames.length) {
				Placement entry = dragged.findEntryFor(nextIndex);
				if (entry != null) {
					double d = rot + entry.angle;
					if (d * bestDelta < 0 && Math.abs(d) < Math.abs(nearDelta)) {
						nearDelta = d;
						dir = 1;
					}
				}
			}
			if (bestDelta != 0 && nearDelta != 1E06) {
				// The result wraps into [0, frame count).
				double frame = bestFrame + dir * (Math.abs(bestDelta) / (Math.abs(bestDelta) + Math.abs(nearDelta)));
				if (frame < 0) {
					frame += dragged.parent.frameNames.length;
				} else if (frame >= dragged.parent.frameNames.length) {
					frame -= dragged.parent.frameNames.length;
				}
				lastParentFrame = frame;
				if (dragged.parent.frameTime != frame) {
					dragged.parent.setFrameTime(frame);
				}
				return;
			}
			lastParentFrame = bestFrame;
			if (dragged.parent.frameTime != bestFrame) {
				dragged.parent.setFrameTime(bestFrame);
			}
			return;
		} else if (!movedBeyondThreshold && pressPosType == 1 && dragged != focusObj) {
			if (dragged.posX != originX || dragged.posY != -originY) {
				dragged.posX = originX;
				dragged.posY = -originY;
				dragged.refreshPosX(true);
				dragged.refreshPosY(true);
			}
		} else if (handleMode == 1) {
			// Mode 1 moves the object by the pointer's movement in parent units.
			double spanX = x - pressX;
			double spanY = y - pressY;
			double lenX = inverseMatrix[0] * spanX + inverseMatrix[1] * spanY;
			double lenY = inverseMatrix[3] * spanX + inverseMatrix[4] * spanY;
			SimObject moving = draggedObj;
			double newX = originX + lenX;
			double newY = originY + lenY;
			if (moving.posX != newX || moving.posY != -newY) {
				moving.posX = newX;
				moving.posY = -newY;
				moving.refreshPosX(true);
				moving.refreshPosY(true);
			}
		} else if (handleMode == 4 || handleMode == 2 || handleMode == 3) {
			// resize / rotate by a handle of the bounding box
			double spanX = x - pressX;
			// dragX and dragY are the pointer's movement in the box's own axes. Each edge moves by
			// half of it, since scaling keeps the centre and the anchor shift below adds the rest.
			double spanY = y - pressY;
			double lenX = inverseMatrix[0] * spanX + inverseMatrix[1] * spanY;
			double lenY = inverseMatrix[3] * spanX + inverseMatrix[4] * spanY;
			double fromX = dragMatrix[0] * pressX + dragMatrix[1] * pressY + dragMatrix[2];
			double fromY = dragMatrix[3] * pressX + dragMatrix[4] * pressY + dragMatrix[5];
			double toX = dragMatrix[0] * x + dragMatrix[1] * y + dragMatrix[2];
			double toY = dragMatrix[3] * x + dragMatrix[4] * y + dragMatrix[5];
			double dragX = toX - fromX;
			double dragY = toY - fromY;
			double offX = dragX / 2;
			double offY = dragY / 2;
			SimObject box = draggedObj;
			double height = box.scaleY;
			double width = box.scaleX;
			// A press in the move area moves the box instead of resizing it.
			if (pressPosType == 1) {
				if (box.posX != originX + lenX || box.posY != -(originY + lenY)) {
					box.posX = originX + lenX;
					box.posY = -(originY + lenY);
					box.refreshPosX(true);
					box.refreshPosY(true);
				}
				return;
			}
			// inheritScale is off during the edit and restored on each way out.
			boolean savedInherit = box.inheritScale;
			box.inheritScale = false;
			// Mode 2 always rotates.
			if (handleMode == 2) {
				dragLocked = true;
			}
			double anchorX;
			double anchorY;
			// pressPosType names the handle: 2, 4, 5 and 7 are corners, 3 and 6 left and right
			// edges, 8 and 9 the two other edges, and anchor is the opposite point. Once
			// dragLocked is set, a corner falls through to its edge case. Example: a 100-wide box
			// whose left edge is pulled 20 px out has halfW -50 and offX -10, giving scale 1.2,
			// i.e. 120 wide.
			switch (pressPosType) {
				case 2:
					if (!dragLocked) {
						double halfW = -box.width / 2;
						double halfH = -box.height / 2;
						width = scaleBase * ((halfW + offX) / halfW);
						height = scaleBaseY * ((halfH + offY) / halfH);
						anchorX = box.width - box.width / 2;
						anchorY = box.height - box.height / 2;
						break;
					}
				case 8:
					{
						// Moving sideways past the box locks an edge drag into rotation, except in
						// mode 3.
						if (Math.abs(toX) > box.width / 2 && handleMode != 3) {
							dragLocked = true;
						}
						double halfH = -box.height / 2;
						height = scaleBaseY * (halfH + offY) / halfH;
						anchorX = 0;
						anchorY = box.height - box.height / 2;
						break;
					}
				case 4:
					if (!dragLocked) {
						double halfW = -box.width / 2;
						double halfH = box.height - box.height / 2;
						width = scaleBase * ((halfW + offX) / halfW);
						height = scaleBaseY * ((halfH + offY) / halfH);
						anchorX = box.width - box.width / 2;
						anchorY = -box.height / 2;
						break;
					}
				case 3:
					{
						if (Math.abs(toY) > box.height / 2 && handleMode != 3) {
							dragLocked = true;
						}
						double halfW = -box.width / 2;
						width = scaleBase * (halfW + offX) / halfW;
						anchorX = box.width - box.width / 2;
						anchorY = 0;
						break;
					}
				case 5:
					if (!dragLocked) {
						double halfW = box.width - box.width / 2;
						double halfH = -box.height / 2;
						width = scaleBase * ((halfW + offX) / halfW);
						height = scaleBaseY * ((halfH + offY) / halfH);
						anchorX = -box.width / 2;
						anchorY = box.height - box.height / 2;
						break;
					}
				case 6:
					{
						if (Math.abs(toY) > box.height / 2 && handleMode != 3) {
							dragLocked = true;
						}
						double halfW = box.width - box.width / 2;
						width = scaleBase * (halfW + offX) / halfW;
						anchorX = -box.width / 2;
						anchorY = 0;
						break;
					}
				case 7:
					if (!dragLocked) {
						double halfW = box.width - box.width / 2;
						double halfH = box.height - box.height / 2;
						width = scaleBase * ((halfW + offX) / halfW);
						height = scaleBaseY * ((halfH + offY) / halfH);
						anchorX = -box.width / 2;
						anchorY = -box.height / 2;
						break;
					}
				case 9:
					{
						if (Math.abs(toX) > box.width / 2 && handleMode != 3) {
							dragLocked = true;
						}
						double halfH = box.height - box.height / 2;
						height = scaleBaseY * (halfH + offY) / halfH;
						anchorX = 0;
						anchorY = -box.height / 2;
						break;
					}
				default:
					box.inheritScale = savedInherit;
					return;
			}
			if (!dragLocked) {
				// keep the opposite anchor fixed while scaling
				double savedAnchorX = anchorX;
				// The anchor is mapped into the parent at the old scale and again at the new one,
				// and the position is shifted by the difference so the anchor stays fixed.
				double savedAnchorY = anchorY;
				pointBufX[0] = anchorX;
				pointBufY[0] = anchorY;
				box.scaleX = scaleBase;
				box.scaleY = scaleBaseY;
				box.accumulateTransform(box.parent, pointBufX, pointBufY, 1);
				double curX = pointBufX[0];
				double curY = pointBufY[0];
				// The box is kept at least 16 units wide and high, keeping the sign so a flipped
				// box stays flipped: width 100 with scale 0.1 becomes 0.16.
				if (width > 0) {
					if (box.width * width < 16) {
						width = 16.0 / box.width;
					}
				} else if (-box.width * width < 16) {
					width = -16.0 / box.width;
				}
				if (height > 0) {
					if (box.height * height < 16) {
						height = 16.0 / box.height;
					}
				} else if (-box.height * height < 16) {
					height = -16.0 / box.height;
				}
				boolean scaleChanged = !(box.scaleX == width && box.scaleY == height);
				box.scaleX = width;
				box.scaleY = height;
				pointBufX[0] = savedAnchorX;
				pointBufY[0] = savedAnchorY;
				box.accumulateTransform(box.parent, pointBufX, pointBufY, 1);
				double newAnchorX = pointBufX[0];
				double newAnchorY = pointBufY[0];
				double nowX = originX + (curX - newAnchorX);
				double nowY = originY + (curY - newAnchorY);
				if (scaleChanged || box.posX != nowX || box.posY != -nowY) {
					box.posX = nowX;
					box.posY = -nowY;
					box.refreshScaleX(true);
					box.refreshScaleY(true);
					box.refreshPosX(true);
					box.refreshPosY(true);
				}
			} else if (handleMode == 2) {
				// Mode 2 turns the box about its position by the change in pointer angle.
				double vx = inverseMatrix[0] * x + inverseMatrix[1] * y + inverseMatrix[2] - originX;
				double vy = inverseMatrix[3] * x + inverseMatrix[4] * y + inverseMatrix[5] - originY;
				if (vx == 0 && vy == 0) {
					return;
				}
				double ang = Math.atan2(vy, vx);
				if (pointerAngle == 1e10) {
					pointerAngle = ang;
				}
				double delta = ang - pointerAngle;
				pointerAngle = ang;
				if (delta < Math.PI) {
					delta += 2 * Math.PI;
				}
				if (delta > Math.PI) {
					delta -= 2 * Math.PI;
				}
				rotation += delta;
				double newRot = rotation;
				if (box.angle != -newRot) {
					box.angle = -newRot;
					box.refreshAngle(true);
				}
			} else {
				// Locked edge drag in modes 3 and 4: turns and stretches about the anchor (pivot).
				// The new scale is the ratio of the pointer's distance from the pivot to the
				// opposite point's distance, and the centre moves to the midpoint of pointer and
				// pivot.
				double ptX = inverseMatrix[0] * x + inverseMatrix[1] * y + inverseMatrix[2];
				double ptY = inverseMatrix[3] * x + inverseMatrix[4] * y + inverseMatrix[5];
				double pivotX = baseMatrix[6] * anchorX + baseMatrix[7] * anchorY + baseMatrix[8];
				double pivotY = baseMatrix[9] * anchorX + baseMatrix[10] * anchorY + baseMatrix[11];
				double oppX = baseMatrix[6] * -anchorX + baseMatrix[7] * -anchorY + baseMatrix[8];
				double oppY = baseMatrix[9] * -anchorX + baseMatrix[10] * -anchorY + baseMatrix[11];
				if (ptX == pivotX && ptY == pivotY) {
					return;
				}
				if (oppX == pivotX && oppY == pivotY) {
					return;
				}
				double ang = Math.atan2(ptY - pivotY, ptX - pivotX);
				if (pointerAngle == 1e10) {
					pointerAngle = Math.atan2(oppY - pivotY, oppX - pivotX);
				}
				double delta = ang - pointerAngle;
				pointerAngle = ang;
				if (delta < Math.PI) {
					delta += 2 * Math.PI;
				}
				if (delta > Math.PI) {
					delta -= 2 * Math.PI;
				}
				rotation += delta;
				double newRot = rotation;
				if (anchorX != 0) {
					width = scaleBase * Math.sqrt((ptX - pivotX) * (ptX - pivotX) + (ptY - pivotY) * (ptY - pivotY))
							/ Math.sqrt((oppX - pivotX) * (oppX - pivotX) + (oppY - pivotY) * (oppY - pivotY));
				} else {
					height = scaleBaseY * Math.sqrt((ptX - pivotX) * (ptX - pivotX) + (ptY - pivotY) * (ptY - pivotY))
							/ Math.sqrt((oppX - pivotX) * (oppX - pivotX) + (oppY - pivotY) * (oppY - pivotY));
				}
				if (width > 0) {
					if (box.width * width < 16) {
						width = 16.0 / box.width;
					}
				} else if (-box.width * width < 16) {
					width = -16.0 / box.width;
				}
				if (height > 0) {
					if (box.height * height < 16) {
						height = 16.0 / box.height;
					}
				} else if (-box.height * height < 16) {
					height = -16.0 / box.height;
				}
				if (box.scaleX != width || box.scaleY != height || box.angle != -newRot || box.posX != (ptX + pivotX) / 2
						|| box.posY != -(ptY + pivotY) / 2) {
					box.scaleX = width;
					box.scaleY = height;
					box.angle = -newRot;
					box.posX = (ptX + pivotX) / 2;
					box.posY = -(ptY + pivotY) / 2;
					box.refreshAngle(true);
					box.refreshScaleX(true);
					box.refreshScaleY(true);
					box.refreshPosX(true);
					box.refreshPosY(true);
				}
			}
			box.inheritScale = savedInherit;
		}
	}

	/**
	 * Returns the pointer in obj's coordinate space: divides out the zoom, then, when obj is not
	 * the page, maps through the page into the shared space and on into obj. Axis 0 returns x; any
	 * other axis returns y negated to point up.
	 */
	double pointCoord(SimObject obj, int axis) {
		double[] matrix = new double[12];
		double ptX = mouseX / scaleX;
		double ptY = mouseY / scaleY;
		if (baseObj != obj) {
			baseObj.getTransform(obj.coordSpace, matrix);
			double globalX = matrix[6] * ptX + matrix[7] * ptY + matrix[8];
			double globalY = matrix[9] * ptX + matrix[10] * ptY + matrix[11];
			obj.getTransform(obj.coordSpace, matrix);
			ptX = matrix[0] * globalX + matrix[1] * globalY + matrix[2];
			ptY = matrix[3] * globalX + matrix[4] * globalY + matrix[5];
		}
		double flippedY = -ptY;
		if (axis == 0) {
			return ptX;
		}
		return flippedY;
	}

	/**
	 * Stores the pointer and target without firing events or changing the cursor.
	 */
	void setPointer(int x, int y, SimObject target, SimObject page, Component component, double sx, double sy) {
		mouseX = x;
		mouseY = y;
		baseObj = page;
		scaleX = sx;
		scaleY = sy;
		cursorComponent  = component;
		cursorTarget = target;
	}


	/**
	 * Target and modes are recomputed only when no button is down, so a drag keeps the mode it
	 * started with. Inside the focused object, handles apply; elsewhere, the object's click action
	 * wins over its edit mode, and posType 11 turns the click action off.
	 */
	void updateCursor(int x, int y, SimObject hitObj, SimObject page, Component component, int posType, double sx, double sy) {
		boolean moved;
		moved = (mouseX != x || mouseY != y);
		mouseX = x;
		mouseY = y;
		baseObj = page;
		scaleX = sx;
		scaleY = sy;
		cursorComponent = component;
		if (gestureState == 0) {
			if (hitObj == null) {
				cursorTarget = null;
				clickAction = 0;
				handleMode = 0;
			} else if (focusObj != null && focusObj != page && focusObj.containsObj(hitObj) && page.containsObj(focusObj)) {
				cursorTarget = hitObj;
				clickAction = 0;
				if (hitObj == focusObj) {
					handleMode = hitObj.editMode & 0xF;
				} else {
					handleMode = 1;
				}
				if (handleMode == 0) {
					handleMode = 4;
				}
			} else {
				cursorTarget = hitObj;
				clickAction = hitObj.clickAction;
				handleMode = hitObj.editMode & 0xF;
				if (posType == 11) {
					clickAction = 0;
				} else if (clickAction != 0) {
					handleMode = 0;
				}
			}
		}
		int cursorType = 0;
		if (cursorTarget != null) {
			if (clickAction != 0) {
				cursorType = Cursor.HAND_CURSOR;
			} else if (handleMode == 1) {
				cursorType = Cursor.MOVE_CURSOR;
			} else if (handleMode == 2) {
				cursorType = cursorShapeFor(cursorTarget, page, posType, 2);
			} else if (handleMode == 4 || handleMode == 3) {
				cursorType = cursorShapeFor(cursorTarget, page, posType, 0);
			} else {
				cursorType = Cursor.DEFAULT_CURSOR;
			}
		}
		if (cursorTarget != null && posType == 10) {
			cursorType = Cursor.HAND_CURSOR;
		}

		if (moved && rootObj.eventTable != null) {
			for (int i = 0; i < rootObj.eventTable.length; i += 3) {
				int j = rootObj.eventTable[i];
				if (j == 24 || j == 25) {
					SimObject target = applet.ObjTbl[rootObj.eventTable[i + 1]];
					int scriptLine = rootObj.eventTable[i + 2];
					if (scriptLine != -1) {
						applet.Execute(target, scriptLine);
					}
				}
			}
			if (rootObj.listener != null) {
				rootObj.listener.dispatchEvent(24);
				rootObj.listener.dispatchEvent(25);
			}
		}
		// The cursor is set only when its type changes.
		if (component.getCursor().getType() != cursorType) {
			component.setCursor(Cursor.getPredefinedCursor(cursorType));
		}
	}

	/**
	 * Runs the move handler again with -1 for whichever window holds the cursor, so the cursor
	 * shape is recomputed without a real pointer event.
	 */
	void refreshCursor() {
		if (cursorComponent == applet) {
			applet.this_mouseMoved(-1);
		} else {
			for (int i = 0; i < applet.RunTimeWinList.size; i++) {
				if (cursorComponent == applet.RunTimeWinList.items[i]) {
					((PageDialog) applet.RunTimeWinList.items[i]).onMouseMove(-1);
					break;
				}
			}
		}
	}

	/**
	 * Picks a resize cursor for a handle from the box's on-screen direction. The top edge angle is
	 * divided into 45-degree steps, and 8.5 keeps the value positive and rounds it to the nearest
	 * step. An unrotated box gives sector 8: edge 3 maps to 8 % 4 = 0 (E), edge 8 to 2 (N), and
	 * corner 2 with flip 2 to 11 % 4 = 3 (NW).
	 */
	int cursorShapeFor(SimObject obj, SimObject base, int posType, int sectorOffset) {
		double[] cornerX = new double[4];
		double[] cornerY = new double[4];
		int cursorType = 0;
		int sector;
		int flip;
		obj.computeCornersTransform(base, cornerX, cornerY);
		// 45 degree sector of the box orientation
		sector = (int)Math.floor(Math.atan2(-(cornerY[1] - cornerY[0]), cornerX[1] - cornerX[0]) / 0.785398 + 8.5) + sectorOffset;
		if (obj != base) {
			// flip stays 2 unless the top edge and the side edge run in differently signed
			// directions, in which case the diagonal cursors turn by 90 degrees.
			if ((cornerX[0] < cornerX[1] ? 1 : -1) * (cornerY[0] < cornerY[3] ? 1 : -1) < 0) {
				flip = 0;
			} else {
				flip = 2;
			}
		} else {
			flip = 2;
		}
		switch (posType) {
		case 1:
		case 11:
			cursorType = Cursor.MOVE_CURSOR;
			break;

		case 2:
		case 7:
			cursorType = cursorShapes[(sector + 1 + flip) % 4];
			break;

		case 3:
		case 6:
			cursorType = cursorShapes[sector % 4];
			break;

		case 4:
		case 5:
			cursorType = cursorShapes[(sector + 3 + flip) % 4];
			break;

		case 8:
		case 9:
			cursorType = cursorShapes[(sector + 2) % 4];
			break;

		default:
			break;
		}
		return cursorType;
	}

	/**
	 * A chart under the pointer gets the key first. Otherwise event 20 fires on the focused object
	 * (or obj) and, recursively, its visible children, then page keys and arrow edits act. Returns
	 * true only when the chart used the key.
	 */
	boolean handleKeyDown(SimObject obj, int input) {
		SimObject navObj;
		SimObject selObj;
		int value;
		double px;
		double py;
		SimObject keyObj;
		SimObject navBase;
		if (cursorTarget != null && (focusObj == null || focusObj == obj) && cursorTarget.kind == 12) {
			double[] scMat = new double[12];
			cursorTarget.getBoundsScaled(baseObj, scaleX, scaleY, scMat);
			double chartX = scMat[0] * mouseX + scMat[1] * mouseY + scMat[2];
			double chartY = scMat[3] * mouseX + scMat[4] * mouseY + scMat[5];
			if (((ChartRenderer) cursorTarget.behavior.renderer).handleKey(chartX, chartY, input, '\0', false)) {
				return true;
			}
		}
		keyDownName = keyName(input);
		keyObj = obj;
		if (focusObj != null) {
			keyObj = focusObj;
		}
		if (keyObj != null) {
			fireKeyDownEvent(keyObj, false, "");
			keyDownName = "-1";
			fireKeyDownEvent(keyObj, false, "");
		}
		if (applet.UsePageUpDownKeyF) {
			navBase = obj;
			if (applet.g_ControlKey_DownF && !applet.g_ShiftKey_DownF) {
				if (focusObj != null) {
					navBase = focusObj;
				}
			}
			navObj = navBase;
			if (navBase != null) {
				// Enter steps forward; with Shift it starts or stops play.
				if (input == 10) {
					if (navObj == rootObj && navObj.playing) {
						stopObj(navObj);
					}
					if (!navObj.applet.g_ShiftKey_DownF) {
						stepValue(navObj, 1);
					} else if (!navObj.playing) {
						startObj(navObj, -1, -1);
					} else {
						stopObj(navObj);
					}
				}
				// PageDown and space step forward, and with Shift jump five frames, clamped to the
				// last; PageUp and backspace do the same backward, clamped to 0.
				if (input == 34 || input == 32) {
					if (navObj == rootObj && navObj.playing) {
						stopObj(navObj);
					}
					if (!navObj.applet.g_ShiftKey_DownF) {
						stepValue(navObj, 1);
					} else {
						value = navObj.frameIndex + 5;
						if (value >= navObj.frameNames.length) {
							value = navObj.frameNames.length - 1;
						}
						navObj.setFrameTime(value);
					}
				} else if (input == 33 || input == 8) {
					if (navObj == rootObj && navObj.playing) {
						stopObj(navObj);
					}
					if (!navObj.applet.g_ShiftKey_DownF) {
						stepValue(navObj, -1);
					} else {
						value = navObj.frameIndex - 5;
						if (value < 0) {
							value = 0;
						}
						navObj.setFrameTime(value);
					}
				} else if (input == 36) {
					if (!navObj.applet.g_ShiftKey_DownF) {
						if (navObj == rootObj && navObj.playing) {
							stopObj(navObj);
						}
						navObj.setFrameTime(0);
						setTargetValue(navObj, navObj.frameTime);
					}
				} else if (input == 35 && !navObj.applet.g_ShiftKey_DownF) {
					if (navObj == rootObj && navObj.playing) {
						stopObj(navObj);
					}
					navObj.setFrameTime(navObj.frameNames.length - 1);
					setTargetValue(navObj, navObj.frameTime);
				}
			}
		}
		// Arrow keys edit the focused object in steps of 1, or 5 with Shift: Ctrl resizes,
		// Ctrl+Shift rotates and reorders layers, no modifier moves.
		if (focusObj != null) {
			double step = 1;
			if (applet.g_ShiftKey_DownF) {
				step = 5;
			}
			selObj = focusObj;
			int mode = selObj.editMode & 0xF;
			if (selObj == focusObj && mode == 0) {
				mode = 4;
			}
			if (applet.g_ControlKey_DownF && !applet.g_ShiftKey_DownF) {
				if (mode == 3 || mode == 4) {
					double sx = selObj.scaleX;
					double sy = selObj.scaleY;
					if (input == 37) {
						// Width is rounded to whole steps: width 100, scale 1.0, step 5 and Left
						// give floor(19.5) = 19, so scale 0.95.
						sx = step * Math.floor((sx * selObj.width - step) / step + 0.5D) / selObj.width;
					} else if (input == 39) {
						sx = step * Math.floor((sx * selObj.width + step) / step + 0.5D) / selObj.width;
					} else if (input == 38) {
						sy = step * Math.floor((sy * selObj.height + step) / step + 0.5D) / selObj.height;
					} else if (input == 40) {
						sy = step * Math.floor((sy * selObj.height - step) / step + 0.5D) / selObj.height;
					}
					sx = sx * selObj.width / selObj.width;
					sy = sy * selObj.height / selObj.height;
					if (input == 37 || input == 39) {
						selObj.setScaleX(sx);
					} else if (input == 38 || input == 40) {
						selObj.setScaleY(sy);
					}
				}
			} else if (applet.g_ControlKey_DownF && applet.g_ShiftKey_DownF) {
				if (mode == 2 || mode == 4) {
					if (input == 37) {
						// The angle is rounded to whole degrees and changed by one: an angle of
						// -π/2 reads as 90, and Left sets 89 degrees.
						value = (int)Math.floor(180 * -selObj.angle / Math.PI + 0.5D);
						value--;
						selObj.setAngle(-Math.PI * value / 180);
					} else if (input == 39) {
						value = (int)Math.floor(180 * -selObj.angle / Math.PI + 0.5D);
						value++;
						selObj.setAngle(-Math.PI * value / 180);
					}
				}
				// Up and Down move one layer; Home goes to layer 0, and End to 32000, which puts
				// the object last.
				if (input == 38) {
					selObj.setLayerIndex(selObj.getLayerIndex(-1) - 1);
				} else if (input == 40) {
					selObj.setLayerIndex(selObj.getLayerIndex(-1) + 1);
				} else if (input == 36) {
					selObj.setLayerIndex(0);
				} else if (input == 35) {
					selObj.setLayerIndex(32000);
				}
			} else if (mode >= 1 && mode <= 4) {
				px = selObj.posX;
				py = -selObj.posY;
				if (input == 37) {
					// Moves snap to the step grid: step 5 with x at 12 gives 5 for Left and 20 for
					// Right.
					px = step * Math.floor((px - step) / step);
				} else if (input == 39) {
					px = step * Math.ceil((px + step) / step);
				} else if (input == 38) {
					py = step * Math.floor((py - step) / step);
				} else if (input == 40) {
					py = step * Math.ceil((py + step) / step);
				}
				if (input == 37 || input == 39) {
					selObj.setPosX(px);
				} else if (input == 38 || input == 40) {
					selObj.setPosY(-py);
				}
			}
		}
		return false;
	}

	/**
	 * Same path as key down, but with event 22 and the chart told of a release.
	 */
	boolean handleKeyReleased(SimObject obj, int input) {
		SimObject keyObj;
		if (cursorTarget != null && (focusObj == null || focusObj == obj) && cursorTarget.kind == 12) {
			double[] scMat = new double[12];
			cursorTarget.getBoundsScaled(baseObj, scaleX, scaleY, scMat);
			double chartX = scMat[0] * mouseX + scMat[1] * mouseY + scMat[2];
			double chartY = scMat[3] * mouseX + scMat[4] * mouseY + scMat[5];
			if (((ChartRenderer) cursorTarget.behavior.renderer).handleKey(chartX, chartY, input, '\0', true)) {
				return true;
			}
		}
		keyUpName = keyName(input);
		keyObj = obj;
		if (focusObj != null) {
			keyObj = focusObj;
		}
		if (keyObj != null) {
			fireKeyUpEvent(keyObj, false, "");
			keyUpName = "-1";
			fireKeyUpEvent(keyObj, false, "");
		}
		return false;
	}

	/**
	 * Sends a typed character to a chart under the pointer, or else fires event 21 with it as a
	 * one-character string, then again with "-1".
	 */
	boolean handleCharTyped(SimObject obj, char c) {
		SimObject keyObj;
		char[] kbuf;
		kbuf = new char[1];
		if (cursorTarget != null && (focusObj == null || focusObj == obj) && cursorTarget.kind == 12) {
			double[] scMat = new double[12];
			cursorTarget.getBoundsScaled(baseObj, scaleX, scaleY, scMat);
			double chartX = scMat[0] * mouseX + scMat[1] * mouseY + scMat[2];
			double chartY = scMat[3] * mouseX + scMat[4] * mouseY + scMat[5];
			if (((ChartRenderer) cursorTarget.behavior.renderer).handleKey(chartX, chartY, 0, c, false)) {
				return true;
			}
		}
		kbuf[0] = c;
		charKey = new String(kbuf);
		keyObj = obj;
		if (focusObj != null) {
			keyObj = focusObj;
		}
		if (keyObj != null) {
			fireCharEvent(keyObj, false, "");
			charKey = "-1";
			fireCharEvent(keyObj, false, "");
		}
		return false;
	}

	/**
	 * Uses the low 8 bits. Codes without a name become the character for their low 7 bits, e.g. 65
	 * gives "A".
	 */
	String keyName(int k) {
		String ret;
		switch (k & 0xFF) {
		case 8:
			ret = "BACKSPACE";
			break;
		case 10:
			ret = "ENTER";
			break;
		case 16:
			ret = "SHIFT";
			break;
		case 17:
			ret = "CONTROL";
			break;
		case 18:
			ret = "ALT";
			break;
		case 19:
			ret = "PAUSE";
			break;
		case 27:
			ret = "ESC";
			break;
		case 32:
			ret = " ";
			break;
		case 33:
			ret = "PAGEUP";
			break;
		case 34:
			ret = "PAGEDOWN";
			break;
		case 35:
			ret = "END";
			break;
		case 36:
			ret = "HOME";
			break;
		case 37:
			ret = "LEFT";
			break;
		case 38:
			ret = "UP";
			break;
		case 39:
			ret = "RIGHT";
			break;
		case 40:
			ret = "DOWN";
			break;
		case 96:
			ret = "NUMPAD0";
			break;
		case 97:
			ret = "NUMPAD1";
			break;
		case 98:
			ret = "NUMPAD2";
			break;
		case 99:
			ret = "NUMPAD3";
			break;
		case 100:
			ret = "NUMPAD4";
			break;
		case 101:
			ret = "NUMPAD5";
			break;
		case 102:
			ret = "NUMPAD6";
			break;
		case 103:
			ret = "NUMPAD7";
			break;
		case 104:
			ret = "NUMPAD8";
			break;
		case 105:
			ret = "NUMPAD9";
			break;
		case 106:
			ret = "MULTIPLY";
			break;
		case 107:
			ret = "ADD";
			break;
		case 108:
			ret = "SEPARATOR";
			break;
		case 109:
			ret = "SUBTRACT";
			break;
		case 110:
			ret = "DECIMAL";
			break;
		case 111:
			ret = "DIVIDE";
			break;
		case 112:
			ret = "F1";
			break;
		case 113:
			ret = "F2";
			break;
		case 114:
			ret = "F3";
			break;
		case 115:
			ret = "F4";
			break;
		case 116:
			ret = "F5";
			break;
		case 117:
			ret = "F6";
			break;
		case 118:
			ret = "F7";
			break;
		case 119:
			ret = "F8";
			break;
		case 120:
			ret = "F9";
			break;
		case 121:
			ret = "F10";
			break;
		case 122:
			ret = "F11";
			break;
		case 123:
			ret = "F12";
			break;
		case 127:
			ret = "DELETE";
			break;
		case 144:
			ret = "NUMLOCK";
			break;
		case 145:
			ret = "SCROLLLOCK";
			break;
		case 155:
			ret = "INSERT";
			break;
		default:
			{
				char[] kbuf = new char[1];
				kbuf[0] = (char)(k & 0x7F);
				ret = new String(kbuf);
				break;
			}
		}
		return ret;
	}

	/**
	 * Runs the object's event 20 scripts, with keyDownObj set to obj only while each runs, then
	 * its listener. With setVal, newKey stands in for the key name during this firing only and
	 * children are skipped. Otherwise it recurses into children placed by the current frame with
	 * non-zero opacity.
	 */
	void fireKeyDownEvent(SimObject obj, boolean setVal, String newKey) {
		int i;
		if (obj == null) {
			return;
		}
		String prevKeyDown = keyDownName;
		if (setVal) {
			keyDownName = newKey;
		}
		if (obj.eventTable != null) {
			for (i = 0; i < obj.eventTable.length; i += 3) {
				if (obj.eventTable[i] == 20) {
					SimObject target = applet.ObjTbl[obj.eventTable[i + 1]];
					int scriptLine = obj.eventTable[i + 2];
					if (scriptLine != -1) {
						keyDownObj = obj;
						applet.Execute(target, scriptLine);
						keyDownObj = null;
					}
				}
			}
		}
		if (obj.listener != null) {
			obj.listener.dispatchEvent(20);
		}
		if (setVal) {
			keyDownName = prevKeyDown;
			return;
		}
		ElementList children = obj.frames[obj.frameIndex];
		if (children != null) {
			for (i = 0; i < children.count; i++) {
				Placement entry = children.slots[i];
				if (entry.opacity != 0) {
					fireKeyDownEvent(entry.child, false, "");
				}
			}
		}
	}

	/**
	 * Same as fireKeyDownEvent, for event 21, charKey and keyTarget.
	 */
	void fireCharEvent(SimObject obj, boolean setVal, String newChar) {
		int i;
		if (obj == null) {
			return;
		}
		String prevCharKey = charKey;
		if (setVal) {
			charKey = newChar;
		}
		if (obj.eventTable != null) {
			for (i = 0; i < obj.eventTable.length; i += 3) {
				if (obj.eventTable[i] == 21) {
					SimObject target = applet.ObjTbl[obj.eventTable[i + 1]];
					int scriptLine = obj.eventTable[i + 2];
					if (scriptLine != -1) {
						keyTarget = obj;
						applet.Execute(target, scriptLine);
						keyTarget = null;
					}
				}
			}
		}
		if (obj.listener != null) {
			obj.listener.dispatchEvent(21);
		}
		if (setVal) {
			charKey = prevCharKey;
			return;
		}
		ElementList children = obj.frames[obj.frameIndex];
		if (children != null) {
			for (i = 0; i < children.count; i++) {
				Placement entry = children.slots[i];
				if (entry.opacity != 0) {
					fireCharEvent(entry.child, false, "");
				}
			}
		}
	}

	/**
	 * Same as fireKeyDownEvent, for event 22, keyUpName and keyUpObj.
	 */
	void fireKeyUpEvent(SimObject obj, boolean setVal, String newKey) {
		int j;
		if (obj == null) {
			return;
		}
		String prevKeyUp = keyUpName;
		if (setVal) {
			keyUpName = newKey;
		}
		if (obj.eventTable != null) {
			for (j = 0; j < obj.eventTable.length; j += 3) {
				if (obj.eventTable[j] == 22) {
					SimObject target = applet.ObjTbl[obj.eventTable[j + 1]];
					int scriptLine = obj.eventTable[j + 2];
					if (scriptLine != -1) {
						keyUpObj = obj;
						applet.Execute(target, scriptLine);
						keyUpObj = null;
					}
				}
			}
		}
		if (obj.listener != null) {
			obj.listener.dispatchEvent(22);
		}
		if (setVal) {
			keyUpName = prevKeyUp;
			return;
		}
		ElementList children = obj.frames[obj.frameIndex];
		if (children != null) {
			for (j = 0; j < children.count; j++) {
				Placement entry = children.slots[j];
				if (entry.opacity != 0) {
					fireKeyUpEvent(entry.child, false, "");
				}
			}
		}
	}

	/**
	 * Passing null also clears activeObj, even when nothing was being dragged.
	 */
	void setDraggedObj(SimObject obj) {
		if (obj == null) {
			activeObj = null;
		}
		if (obj == draggedObj) {
			return;
		}
		SimObject newDragged = obj;
		SimObject prevDragged = draggedObj;
		draggedObj = newDragged;
		// notify the old dragged object, then the new one
		for (int i = 0; i < 2; i++) {
			// Event 19 fires on the previous dragged object, then on the new one; a null on either
			// side is skipped.
			if (prevDragged != null) {
				prevDragged.fireEvent(19);
			}
			prevDragged = newDragged;
		}
	}

	/**
	 * Puts the dragged object back to its press-time position, scale and angle, ends the drag and
	 * clears the gesture.
	 */
	void resetDrag() {
		if (draggedObj != null) {
			draggedObj.setPosX(originX);
			draggedObj.setPosY(-originY);
			draggedObj.setScaleX(scaleBase);
			draggedObj.setScaleY(scaleBaseY);
			draggedObj.setAngle(-rotation);
			setDraggedObj(null);
		}
		gestureState = 0;
	}

	/**
	 * Focus must lie inside rootObj. A null focus falls back to the page of the runtime window
	 * that holds the cursor, if the pointer is inside it, and rootObj itself counts as no focus.
	 * The old focus is repainted without its frame; both objects are marked for redraw up the
	 * tree; event 18 fires on the old one, then on the new one.
	 */
	void setFocusObj(SimObject x) {
		if (!rootObj.containsObj(x)) {
			x = null;
		}
		if (x == null) {
			for (int i = 0; i < applet.RunTimeWinList.size; i++) {
				if (cursorComponent == applet.RunTimeWinList.items[i] && ((PageDialog) applet.RunTimeWinList.items[i]).inside) {
					x = ((PageDialog) applet.RunTimeWinList.items[i]).page;
					break;
				}
			}
		}
		if (x == rootObj) {
			x = null;
		}
		if (x == focusObj) {
			return;
		}
		if (focusObj != null) {
			focusObj.redrawFlags = -128;
			focusObj.repaintArea();
			focusObj.refreshBounds();
			focusObj.redrawFlags = 0;
			focusObj.repaintArea();
			focusObj.redrawFlags = 0;
			focusObj.markDirtyUp();
		}
		SimObject prevFocus = focusObj;
		focusObj = x;
		if (focusObj != null) {
			focusObj.markDirtyUp();
		}
		// notify the old focus object, then the new one
		for (int i = 0; i < 2; i++) {
			if (prevFocus != null) {
				prevFocus.fireEvent(18);
			}
			prevFocus = x;
		}
	}

	/**
	 * A negative repeat uses obj.repeats, and a negative delay draws a random one. If the object
	 * is already playing, only these counters change. An endMode 3 object parked at its end
	 * restarts from 0. A seeking object is already in objList, so it is not added again.
	 */
	void startObj(SimObject obj, int repeat, int delay) {
		if (repeat >= 0) {
			obj.repeatsLeft = (short) repeat;
		} else {
			obj.repeatsLeft = (short) obj.repeats;
		}
		if (delay >= 0) {
			obj.delayMs = delay;
		} else {
			obj.delayMs = obj.randomDelay();
		}
		if (obj.playing) {
			return;
		}
		obj.playing = true;
		obj.direction = 1;
		if (obj.seeking == 0) {
			if (obj.endMode == 3 && obj.frameTime >= obj.frameNames.length - 1) {
				obj.lastTime = 0;
			} else {
				obj.lastTime = obj.frameTime;
			}
			objList.add(obj);
		}
	}

	/**
	 * Play ends with no repeats left and direction forward; a seeking object stays listed so the
	 * seek goes on.
	 */
	void stopObj(SimObject obj) {
		if (!obj.playing) {
			return;
		}
		obj.repeatsLeft = 0;
		obj.playing = false;
		obj.direction = 1;
		if (obj.seeking == 0) {
			objList.remove(obj);
		}
	}

	/**
	 * Targeting the current value cancels a seek and unlists the object unless it is playing.
	 * Otherwise the seek starts from frameTime; an object that is already seeking only gets the
	 * new target.
	 */
	void setTargetValue(SimObject obj, double x) {
		if (x == obj.frameTime) {
			obj.seekTarget = -1;
			if (obj.seeking != 0) {
				obj.seeking = 0;
				if (!obj.playing) {
					objList.remove(obj);
				}
			}
			return;
		}
		obj.seekTarget = x;
		if (obj.seeking == 0) {
			obj.seeking = 1;
			if (!obj.playing) {
				obj.lastTime = obj.frameTime;
				objList.add(obj);
			}
		}
	}

	/**
	 * Forward: goes to the next whole frame, wrapping at the end (5 frames at 4.0 give 0). When
	 * paused and the current frame ends before k+1, it seeks to the next frame instead of jumping.
	 * Backward: k = ceil(frameTime) - 1, so 2.3 gives 2 and 2.0 gives 1, and -1 wraps to the last
	 * frame.
	 */
	void stepValue(SimObject obj, int dir) {
		if (dir > 0) {
			int k = (int)obj.frameTime;
			int next = k + 1;
			if (next >= obj.frameNames.length) {
				next = obj.frameNames.length;
			}
			if (obj.seeking != 0) {
				setTargetValue(obj, obj.frameTime);
				obj.setFrameTime(next % obj.frameNames.length);
			} else if (obj.playing) {
				if (obj.direction >= 0) {
					obj.setFrameTime(next % obj.frameNames.length);
				} else if (obj.frameTime == (int)obj.frameTime) {
					obj.setFrameTime(next % obj.frameNames.length);
				} else {
					obj.setFrameTime((next + 1) % obj.frameNames.length);
				}
			} else {
				double endTime = obj.frameEndTime(k);
				if (endTime == k + 1) {
					setTargetValue(obj, obj.frameTime);
					obj.setFrameTime(next % obj.frameNames.length);
				} else {
					if (obj.frameTime < endTime) {
						obj.setFrameTime(endTime);
					}
					setTargetValue(obj, (double) next);
				}
			}
		} else {
			int k = (int)Math.ceil(obj.frameTime) - 1;
			if (k < 0) {
				k = obj.frameNames.length - 1;
			}
			if (obj.seeking != 0) {
				setTargetValue(obj, obj.frameTime);
				obj.setFrameTime(k % obj.frameNames.length);
			} else if (obj.playing) {
				if (obj.direction >= 0) {
					if (obj.frameTime == (int)obj.frameTime) {
						obj.setFrameTime(k % obj.frameNames.length);
					} else {
						obj.setFrameTime((k + obj.frameNames.length - 1) % obj.frameNames.length);
					}
				} else {
					obj.setFrameTime(k % obj.frameNames.length);
				}
			} else {
				obj.setFrameTime(k % obj.frameNames.length);
			}
		}
	}

	/**
	 * While running, re-applies play state after a change: play-on-show objects play only while
	 * active (bit 16); other objects play only if they loop.
	 */
	void refreshObj(SimObject obj) {
		if (obj.applet.g_RunF) {
			if (obj.startOnShow) {
				if ((obj.flags & 0x10) != 0) {
					startObj(obj, obj.repeats, 0);
				} else {
					stopObj(obj);
				}
			} else {
				if (obj.loop) {
					startObj(obj, obj.repeats, 0);
				} else {
					stopObj(obj);
				}
			}
		}
	}

	/**
	 * Finds which object a press on obj acts on within scope. Inside the focused object it is the
	 * child directly under the focus (or the focus itself). Elsewhere it is a clickable object, a
	 * chart, a direct child of scope with an action or edit mode, or the nearest ancestor with a
	 * click action, falling back to the outermost one with edit bits. Returns null for none.
	 */
	SimObject findTargetObj(SimObject scope, SimObject obj) {
		if (focusObj != null && focusObj != scope && focusObj.containsObj(obj) && scope.containsObj(focusObj)) {
			for (; obj != null; obj = obj.parent) {
				if (obj == focusObj || obj.parent == focusObj) {
					return obj;
				}
			}
		} else {
			SimObject editableObj = null;
			if (obj == scope && (obj.kind == 1 || obj.kind == 8)) {
				return null;
			}
			if ((obj.clickAction & 0xF) != 0 && obj != rootObj) {
				return obj;
			}
			if (obj.kind == 12) {
				return obj;
			}
			if (obj.parent == scope) {
				int mode = obj.editMode & 0xF;
				if (obj.clickAction == 0 && mode == 0) {
					return null;
				}
				return obj;
			}
			for (; obj != null && obj != scope; obj = obj.parent) {
				int mode = obj.editMode & 0xF;
				if (obj.clickAction != 0) {
					return obj;
				}
				if (mode != 0) {
					editableObj = obj;
				}
			}
			if (editableObj != null) {
				return editableObj;
			}
		}
		return null;
	}

	void handleClick(SimObject obj, long elapsed) {
		int action;
		SimObject parent;
		int parentAction;
		int i;
		// A negative elapsed means a direct call that uses obj's own clickAction: -1 counts as a
		// quick click and any other negative value as a 500 ms hold.
		if (elapsed < 0) {
			if (elapsed == -1) {
				elapsed = 0;
			} else {
				elapsed = 500;
			}
			action = obj.clickAction & 0xF;
			parentAction = (obj.clickAction / 16) & 0xF;
		} else {
			action = clickAction & 0xF;
			parentAction = (clickAction / 16) & 0xF;
		}
		if (obj.eventTable != null) {
			// Event 17 fires twice, with mouseClickState 1 and then 0.
			mouseClickState = 1;
			for (i = 0; i < 2; i++) {
				obj.fireEvent(17);
				mouseClickState = 0;
			}
		}
		// Action 1 stops a playing object and steps it. On a paused object, a hold of 500 ms or
		// more turns it into a play toggle.
		if (action == 1) {
			if (obj.playing) {
				stopObj(obj);
				stepValue(obj, 1);
				action = 0;
			} else if (elapsed >= 500) {
				action = 4;
			}
		}
		switch (action) {
		case 1:
			stepValue(obj, 1);
			break;

		case 3:
			startObj(obj, obj.repeats, 0);
			break;

		case 4:
			if (!obj.playing) {
				startObj(obj, 0, 0);
				break;
			}
			stopObj(obj);
			break;

		case 6:
			obj.applet.ShowRunTimeWin(obj, 0);
			break;

		default:
			break;
		}
		parent = obj.parent;
		if (parent != null) {
			switch (parentAction) {
			case 1:
				{
					// pageOnClick -4 and -3 step the parent back or forward without wrapping, -2
					// and -1 step with wrapping, and any other value jumps to that frame.
					short frame = obj.pageOnClick;
					if (frame == -4) {
						if (parent.frameTime > 0) {
							stepValue(parent, -1);
						}
						break;
					}
					if (frame == -3) {
						if (parent.frameTime < parent.frameNames.length - 1) {
							stepValue(parent, 1);
						}
						break;
					}
					if (frame == -2) {
						stepValue(parent, -1);
						break;
					}
					if (frame == -1) {
						stepValue(parent, 1);
						break;
					}
					if (frame != parent.frameTime) {
						parent.setFrameTime(frame);
					}
					break;
				}

			case 2:
				startObj(parent, parent.repeats, 0);
				break;

			case 3:
				if (!parent.playing) {
					startObj(parent, 0, 0);
					break;
				}
				stopObj(parent);
				break;

			case 4:
				stopObj(parent);
				break;

			case 7:
				parent.applet.ShowRunTimeWin(parent, 0);
				break;

			case 8:
				parent.applet.ShowRunTimeWin(parent, -1);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * After 500 ms of hold on a clickable target, fires event 16 with state 2, or 3 if the pointer
	 * moved, once per change of state.
	 */
	void checkHoldTimer() {
		if (cursorTarget != null && clickAction != 0) {
			if (gestureState != 0 && System.currentTimeMillis() - startTime >= 500) {
				int mode = 2;
				if (movedBeyondThreshold) {
					mode = 3;
				}
				if (mouseDownState != mode) {
					mouseDownState = mode;
					cursorTarget.fireEvent(16);
				}
			}
			return;
		}
	}

	/**
	 * Ends the gesture: drops the drag, fires event 16 with state 0, lets a chart finish its drag,
	 * then updates focus and runs the click.
	 */
	void onMouseRelease(int x, int y, SimObject page, SimObject pressObj, SimObject releaseObj, SimObject selectObj, boolean moved, long releaseTime) {
		SimObject target;
		SimObject walk;

		if (gestureState != 0) {
			checkHoldTimer();
		}
		mouseX = x;
		mouseY = y;
		gestureState &= ~1;
		movedBeyondThreshold |= moved;
		setDraggedObj(null);
		target = cursorTarget;
		if (target != null) {
			mouseDownState = 0;
			target.fireEvent(16);
		}
		mouseDownState = 0;
		if (target != null && target.kind == 12 && pressPosType == 10) {
			double px = inverseMatrix[0] * x + inverseMatrix[1] * y + inverseMatrix[2];
			double py = inverseMatrix[3] * x + inverseMatrix[4] * y + inverseMatrix[5];
			if (((ChartRenderer) target.behavior.renderer).finishDrag(px, py)) {
				if (focusObj != null) {
					setFocusObj(null);
				}
				return;
			}
		}
		// With a focus: after a move off the page, focus stays only if it still holds the target;
		// an unmoved press with no click action focuses selectObj, and one with an action clears
		// the focus.
		if (focusObj != null && (!movedBeyondThreshold || focusObj != page)) {
			if (movedBeyondThreshold && focusObj != page) {
				if (!focusObj.containsObj(cursorTarget)) {
					setFocusObj(null);
				}
			} else if (clickAction == 0) {
				setFocusObj(selectObj);
			} else {
				setFocusObj(null);
			}
		}
		// With no focus: a moved press that started on no target focuses the top-level object
		// under the page that holds selectObj or releaseObj; an unmoved press with no click action
		// does the same for selectObj.
		if (focusObj == null) {
			if (movedBeyondThreshold) {
				if (cursorTarget == null) {
					if (selectObj != null) {
						walk = selectObj;
					} else {
						walk = releaseObj;
					}
					while (walk != null && walk.parent != page) {
						walk = walk.parent;
					}
					setFocusObj(walk);
				}
			} else if (clickAction == 0) {
				walk = selectObj;
				while (walk != null && walk.parent != page) {
					walk = walk.parent;
				}
				setFocusObj(walk);
			}
		}
		// Undoes the press-time action: mode 2 steps back, mode 5 stops play.
		if (target != null) {
			switch (clickAction & 0xF) {
			case 2:
				stepValue(target, -1);
				break;

			case 5:
				stopObj(target);
				break;

			default:
				break;
			}
			// A click needs press and release on the same object, no move past the threshold and a
			// click action; the hold time passed on is release time minus press time.
			if (target == pressObj && target == releaseObj && !movedBeyondThreshold && clickAction != 0) {
				handleClick(target, releaseTime - startTime);
			}
		}
	}
}
