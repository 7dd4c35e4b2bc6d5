/*
 * Runs a timed script of steps for one owner object. The constructor reads the step table, a
 * number pool, a string pool and the count of lazily loaded value arrays from the loader. start
 * and initSequence snapshot the current values that the first segment of steps covers, and tick
 * then advances a speed-scaled clock that lets runSteps execute each later segment once its delay
 * has elapsed. A step sets a property or fires an action on a SimObject through applyOperation,
 * writes values into a ValueData track, or paints a pixel array onto the drawing board, and every
 * painted pixel is marked in a per-frame snapshot. stop clears those pixels, replays the snapshot
 * segment through restoreValues and flushes the PropertyBinding copies of per-frame placement
 * values, while operands everywhere pack a source type in the high byte and a pool index or biased
 * immediate in the low 24 bits.
 */
package lanlezo;

import java.awt.Rectangle;

public class ScriptRunner {
    SimObject owner;
    final int OP_NONE = 0;
    final int OP_ONE = 1;
    final int OP_TWO = 2;
    final int OP_THREE = 3;
    final int OP_FOUR = 4;
    final int OP_FIVE = 5;
    final int SUB_NONE = 0;
    final int SUB_ONE = 1;
    final int SUB_TWO = 2;
    final int SUB_THREE = 3;
    final int SUB_FOUR = 4;
    final int SUB_FIVE = 5;
    final int TYPE_NONE = 0;
    final int TYPE_ONE = 1;
    final int TYPE_TWO = 2;
    final int TYPE_THREE = 3;
    final int TYPE_FOUR = 4;
    final int TYPE_FIVE = 5;
    final int TYPE_SIX = 6;
    final int TYPE_SEVEN = 7;
    final int TYPE_EIGHT = 8;
    /**
     * 64 by 64 status icon, created on the first buildIcon call and redrawn in place on later
     * calls.
     */
    PixelCanvas iconImage = null;
    /**
     * Run state: 3 is set by the constructors, reset, start with no steps and the stopping paths
     * of tick and onPlaybackChanged; 4 is set when onPlaybackChanged starts a run; 5 holds the
     * sequence so tick does nothing until onPlaybackChanged moves it on.
     */
    int state = 3;
    /**
     * Owner frame index seen by the previous onPlaybackChanged call, starting at -1, which no
     * frame index from 0 upward equals.
     */
    int lastFrame = -1;
    /**
     * Parallel step arrays with one entry per step: a step with neither target nor track is a pure
     * delay marker whose operand is the delay, a step with bit 31 of its flags set writes to its
     * tracks entry, and any other step acts on its targets entry.
     */
    SimObject[] targets = null;
    ValueData[] tracks = null;
    /**
     * Step flags: bit 31 marks a track step, bits 24 to 30 hold a delay of 0 to 127 ticks to wait
     * before the step, and the low byte holds the operation code, or for track steps 0 for a
     * direct write and any other value for a staged write.
     */
    int[] stepFlags = null;
    /**
     * Packed operands: the high byte selects the source (1 biased immediate, 2 constant, 3 string,
     * 4 value array, 5 property binding) and the low 24 bits its index; an immediate is kept as
     * value plus 65536, so -3 is stored as 65533.
     */
    int[] stepOperands = null;
    /**
     * Number pool for type-2 operands; constantCount is its capacity and constantTop the next free
     * slot, which addConstant advances.
     */
    double[] constants;
    int constantCount = 0;
    int constantTop = 0;
    /**
     * String pool for type-3 operands; stringCapacity is its length and stringCount the number of
     * used slots, grown 256 at a time when strings are appended.
     */
    String[] strings;
    int stringCapacity = 0;
    int stringCount = 0;
    /**
     * Value arrays for type-4 operands, null until loadArrays reads them in order from the owner's
     * second loader block; arrayEntryId caches that block's id, arrayCount counts the leading
     * slots already loaded and arrayReadPos is where reading resumes.
     */
    ValueBlock[] arrays;
    int arrayEntryId = -1;
    int arrayCount = 0;
    int arrayReadPos = 0;
    /**
     * Index into boundTargets of the target firstBindingOf found last, tried first on the next
     * lookup.
     */
    int cachedIndex = 0;
    boolean running = false;
    /**
     * Index of the next step to execute; steps before it have run or belong to the snapshot
     * segment.
     */
    int cursor = 0;
    /**
     * Clock in hundredths of a tick: tick adds a speed-dependent amount and consumes it in whole
     * ticks of 100.
     */
    int fractionalTime = 0;
    int tickCount = 0;
    /**
     * Tick at which the step at cursor becomes due; tickCount counts ticks since start and
     * totalTicks is the sum of the absolute delays after the snapshot segment.
     */
    int nextStepTick = 0;
    int totalTicks = 0;
    /**
     * Progress from 0 to 50, drawn by buildIcon as the number of filled columns of the progress
     * bar.
     */
    int progressStep = 0;
    /**
     * Children whose placement properties the snapshot segment covers, and the PropertyBinding
     * objects for them; after groupBindings the bindings of each target are contiguous, starting
     * at that target's bindingOffsets entry.
     */
    ObjectList boundTargets = null;
    ObjectList bindings = null;
    int[] bindingOffsets = null;
    int bindingCount = 0;
    /**
     * One snapshot per root frame, created by the first pixel-array step that paints that frame;
     * its mask records which pixels the run painted, so stop can clear them.
     */
    ValueBlock[] dirtyArrays;
    /**
     * Size of the page last unpacked by decodeBitmap, read by callers straight after that call.
     */
    int frameWidth = 1;
    int frameHeight = 1;
    /**
     * Sibling object that receives the painted pixels when the owner sits below the root; found or
     * created by drawToRecord.
     */
    SimObject drawDataObj = null;
    /**
     * Offset and scale of the owner, read by the constructor; a zero scale is stored as 1, and
     * drawToRecord divides by these scales.
     */
    int offsetX = 0;
    int offsetY = 0;
    double scaleX = 1.0D;
    double scaleY = 1.0D;
    /**
     * Rectangle read by the constructor that sets the size and centre of the object drawToRecord
     * creates.
     */
    int boundsLeft = 0;
    int boundsTop = 0;
    int boundsRight = 0;
    int boundsBottom = 0;

    /**
     * Reads the owner's first loader block, named by its path plus the suffix !0, in a fixed
     * order: a string, then a count that, unless it is -1, is followed by another string and that
     * many ints, all discarded; then the step table, number pool, string pool, array count, one
     * discarded int, offsets, scales and bounds. The reads must stay in exactly this order to
     * match the stored layout.
     */
    public ScriptRunner(SimObject owner) {
        this.owner = owner;
        SimObject root = this.owner.root;
        int blockId = root.loader.indexOf(new StringBuffer().append(this.owner.getPath()).append("!0").toString());
        root.loader.readUTF(blockId);
        int remaining = root.loader.readInt(blockId);
        if (remaining != -1) {
            root.loader.readUTF(blockId);
            for (int i = 0; i < remaining; ++i) {
                root.loader.readInt(blockId);
            }
        }

        // The step table is stored as three ints per step (object index, flags, operand), so the
        // step count is totalUnits / 3; fewer than three units means no steps, and the four arrays
        // stay null, which start treats as nothing to run.
        int totalUnits = root.loader.readInt(blockId);
        if (totalUnits < 3) {
            this.targets = null;
            this.tracks = null;
            this.stepFlags = null;
            this.stepOperands = null;
        } else {
            this.targets = new SimObject[totalUnits / 3];
            this.tracks = new ValueData[totalUnits / 3];
            this.stepFlags = new int[totalUnits / 3];
            this.stepOperands = new int[totalUnits / 3];

            for (int i = 0; i < this.targets.length; ++i) {
                int objIndex = root.loader.readInt(blockId);
                this.stepFlags[i] = root.loader.readInt(blockId);
                this.stepOperands[i] = root.loader.readInt(blockId);
                // A negative object index makes a delay marker with neither target nor track;
                // otherwise bit 31 of the flags decides whether the index refers to the value
                // table or the object table.
                if (objIndex < 0) {
                    this.targets[i] = null;
                    this.tracks[i] = null;
                } else if ((this.stepFlags[i] & Integer.MIN_VALUE) != 0) {
                    this.tracks[i] = root.applet.ValDataTbl[objIndex];
                } else {
                    this.targets[i] = root.applet.ObjTbl[objIndex];
                }
            }
        }

        this.constantCount = root.loader.readInt(blockId);
        // The loaded pool is full, so addConstant appends after the last stored number.
        this.constantTop = this.constantCount;
        if (this.constantCount == 0) {
            this.constants = null;
        } else {
            this.constants = new double[this.constantCount];

            for (int i = 0; i < this.constantCount; ++i) {
                this.constants[i] = root.loader.readDouble(blockId);
            }
        }

        this.stringCapacity = root.loader.readInt(blockId);
        // Every loaded slot is in use, so strings appended later go after them.
        this.stringCount = this.stringCapacity;
        if (this.stringCapacity == 0) {
            this.strings = null;
        } else {
            this.strings = new String[this.stringCapacity];

            for (int i = 0; i < this.stringCapacity; ++i) {
                this.strings[i] = root.loader.readUTF(blockId);
            }
        }

        // Only the slot array is created here; each array is read from a separate block by
        // loadArrays on first use.
        int arrayTotal = root.loader.readInt(blockId);
        if (arrayTotal == 0) {
            this.arrays = null;
        } else {
            this.arrays = new ValueBlock[arrayTotal];

            for (int i = 0; i < arrayTotal; ++i) {
                this.arrays[i] = null;
            }
        }

        // An int read and discarded to keep the following fields in step with the stored layout.
        root.loader.readInt(blockId);
        this.offsetX = root.loader.readInt(blockId);
        this.offsetY = root.loader.readInt(blockId);
        this.scaleX = root.loader.readDouble(blockId);
        this.scaleY = root.loader.readDouble(blockId);
        // A zero scale becomes 1, because drawToRecord divides by these values.
        if (this.scaleX == 0.0D) {
            this.scaleX = 1.0D;
        }

        if (this.scaleY == 0.0D) {
            this.scaleY = 1.0D;
        }

        this.boundsLeft = root.loader.readInt(blockId);
        this.boundsTop = root.loader.readInt(blockId);
        this.boundsRight = root.loader.readInt(blockId);
        this.boundsBottom = root.loader.readInt(blockId);
        this.state = 3;
    }

    /**
     * Copies the step table, pools and geometry of another runner for a new owner. The pools are
     * copied element by element into fresh arrays, so appends and in-place overwrites on one
     * runner leave the other's pools as they were, while targets and tracks still refer to the
     * same objects.
     */
    public ScriptRunner(SimObject owner, ScriptRunner source) {
        this.owner = owner;
        if (source.targets == null) {
            this.targets = null;
            this.tracks = null;
            this.stepFlags = null;
            this.stepOperands = null;
        } else {
            int length = source.targets.length;
            this.targets = new SimObject[length];
            this.tracks = new ValueData[length];
            this.stepFlags = new int[length];
            this.stepOperands = new int[length];

            for (int i = 0; i < this.targets.length; ++i) {
                this.targets[i] = source.targets[i];
                this.tracks[i] = source.tracks[i];
                this.stepFlags[i] = source.stepFlags[i];
                this.stepOperands[i] = source.stepOperands[i];
            }
        }

        this.constantCount = source.constantCount;
        this.constantTop = this.constantCount;
        if (this.constantCount == 0) {
            this.constants = null;
        } else {
            this.constants = new double[this.constantCount];

            for (int i = 0; i < this.constantCount; ++i) {
                this.constants[i] = source.constants[i];
            }
        }

        this.stringCapacity = source.stringCapacity;
        this.stringCount = this.stringCapacity;
        if (this.stringCapacity == 0) {
            this.strings = null;
        } else {
            this.strings = new String[this.stringCapacity];

            for (int i = 0; i < this.stringCapacity; ++i) {
                this.strings[i] = source.strings[i];
            }
        }

        if (source.arrays == null) {
            this.arrays = null;
        } else {
            this.arrays = new ValueBlock[source.arrays.length];

            for (int i = 0; i < this.arrays.length; ++i) {
                this.arrays[i] = null;
            }

            // Every value array is read again through loadArrays from the loader block named after
            // this runner's owner, instead of sharing the source's arrays.
            this.loadArrays(this.arrays.length - 1);
        }

        this.offsetX = source.offsetX;
        this.offsetY = source.offsetY;
        this.scaleX = source.scaleX;
        this.scaleY = source.scaleY;
        this.boundsLeft = source.boundsLeft;
        this.boundsTop = source.boundsTop;
        this.boundsRight = source.boundsRight;
        this.boundsBottom = source.boundsBottom;
        this.state = 3;
    }

    /**
     * Redraws iconImage: in state 3 it copies one template, otherwise it copies a second or third
     * template and draws a progress bar, and finally it swaps one fixed colour for another when
     * the owner starts on show or loops. A null template leaves the previous pixels, at first the
     * fill colour, in place.
     */
    PixelCanvas buildIcon() {
        int i;
        if (this.iconImage == null) {
            this.iconImage = new PixelCanvas(0, 0, 64, 64);
            this.iconImage.fill(-8355712);
        }

        PixelCanvas source;
        if (this.state == 3) {
            source = this.owner.applet.ObjIconImg[4];
            if (source != null) {
                // Copies the template pixel by pixel, swapping one fixed colour for another; the
                // template must hold at least 64 * 64 pixels.
                for (i = 0; i < this.iconImage.width * this.iconImage.height; ++i) {
                    this.iconImage.pixels[i] = source.pixels[i];
                    if (this.iconImage.pixels[i] == -8355712) {
                        this.iconImage.pixels[i] = -8535939;
                    }
                }
            }
        } else {
            if (this.state == 4) {
                source = this.owner.applet.ObjIconImg[5];
            } else {
                source = this.owner.applet.ObjIconImg[6];
            }

            if (source != null) {
                for (i = 0; i < this.iconImage.width * this.iconImage.height; ++i) {
                    this.iconImage.pixels[i] = source.pixels[i];
                }
            }

            int doneColor = -12517568;
            int pendingColor = -16760832;
            int[] pixels = this.iconImage.pixels;

            int row;
            // Draws rows 56 and 57 (3584 = 56 * 64, 3648 = 57 * 64) across columns 7 to 56 in one
            // fixed colour.
            for (row = 7; row < 57; ++row) {
                pixels[3584 + row] = -14671840;
                pixels[3648 + row] = -14671840;
            }

            // progress bar in rows 48..55
            for (row = 48; row < 56; ++row) {
                for (i = 7; i < 57; ++i) {
                    // progressStep runs from 0 to 50 and the bar is 50 columns wide, so
                    // progressStep 20, for example, fills columns 7 to 26 with doneColor and
                    // columns 27 to 56 with pendingColor.
                    if (i < 7 + this.progressStep) {
                        pixels[64 * row + i] = doneColor;
                    } else {
                        pixels[64 * row + i] = pendingColor;
                    }
                }
            }
        }

        if (this.owner.startOnShow || this.owner.loop) {
            // Starts at 1 and stops one short of the end, so the first and last pixels keep their
            // colour.
            for (i = 1; i < this.iconImage.width * this.iconImage.height - 1; ++i) {
                if (this.iconImage.pixels[i] == -4144960) {
                    this.iconImage.pixels[i] = -16726330;
                }
            }
        }

        return this.iconImage;
    }

    /**
     * Makes sure arrays[index] is loaded. The blocks are stored back to back, so every block from
     * arrayCount up to index is read in order; the loader position is restored from arrayReadPos
     * before reading and saved after, because other reads can move it in between. An index at or
     * past the array length, or a slot already loaded, does nothing, and arrays must not be null.
     */
    void loadArrays(int index) {
        SimObject root = this.owner.root;
        if (index < this.arrays.length && this.arrays[index] == null) {
            // The block id is looked up once and cached for later calls.
            if (this.arrayEntryId == -1) {
                this.arrayEntryId = root.loader.indexOf(new StringBuffer().append(this.owner.getPath()).append("!1").toString());
            }

            if (root.loader.getPosition(this.arrayEntryId) != this.arrayReadPos) {
                root.loader.setPosition(this.arrayEntryId, this.arrayReadPos);
            }

            for (int i = this.arrayCount; i <= index; ++i) {
                this.arrays[i] = new ValueBlock(this.arrayEntryId);
            }

            // Every slot below arrayCount is now filled, so any null slot lies at or past
            // arrayCount.
            this.arrayCount = index + 1;
            this.arrayReadPos = root.loader.getPosition(this.arrayEntryId);
            return;
        }
    }

    /**
     * Begins a run when there are steps and none is in progress: it resets the cursor, snapshots
     * the first segment through initSequence, calls updateEventQueue with true (stop later calls
     * it with false) and sets kind-10 children to frame time 1. With no steps it only sets state 3
     * and asks for a redraw, and a call while already running does nothing.
     */
    void start() {
        if (this.targets != null && this.targets.length != 0) {
            if (this.running) {
                return;
            }

            this.running = true;
            this.cursor = 0;
            this.initSequence();
            this.owner.applet.SimMainF.updateEventQueue(this, true);
            if (this.owner.children != null) {
                for (int i = 0; i < this.owner.children.length; ++i) {
                    SimObject child = this.owner.children[i];
                    if (child.kind == 10) {
                        child.setFrameTime(1.0D);
                    }
                }
            }
        } else {
            this.state = 3;
            this.owner.behavior.dirty = true;
            this.owner.markDirty(1);
        }
    }

    /**
     * Ends a run in a fixed order: kind-10 children return to frame time 0, updateEventQueue is
     * called with false, each per-frame snapshot is passed to applyArrayToTarget with clear set,
     * the record canvas is blanked, restoreValues replays the snapshot segment and the binding
     * lists are replaced. running is cleared first, so a second call returns at once; state is
     * left as it is, and callers set it themselves.
     */
    void stop() {
        if (!this.running) {
            return;
        }
        this.running = false;
        if (this.owner.children != null) {
            for (int i = 0; i < this.owner.children.length; ++i) {
                SimObject child = this.owner.children[i];
                if (child.kind == 10) {
                    child.setFrameTime(0.0D);
                }
            }
        }
        this.owner.applet.SimMainF.updateEventQueue(this, false);

        if (this.dirtyArrays != null) {
            for (int i = 0; i < this.dirtyArrays.length; ++i) {
                ValueBlock block = this.dirtyArrays[i];
                if (block != null) {
                    // A snapshot's index is the root frame it was taken from, so each one is
                    // applied back to its own frame.
                    this.applyArrayToTarget(this.owner.root, i, block, true);
                }
            }
            this.dirtyArrays = null;
        }

        if (this.drawDataObj != null) {
            this.drawDataObj.behavior.frames[0].fill(0);
        }

        // restoreValues has to run before clearBindings, because it flushes the saved placement
        // values through the bindings that clearBindings discards.
        this.restoreValues();
        this.clearBindings();
        this.owner.behavior.dirty = true;
        this.owner.markDirty(1);
    }

    /**
     * Advances the clock for one call, using the owner's angle as speed: 0 adds 100 hundredths, a
     * positive angle a adds round((a / PI + 1) * 100) and a negative one round(100 / (-a / PI +
     * 1)), so PI runs at 200 and -PI at 50. Each whole tick updates the progress bar and runs any
     * steps now due. After the last step, an owner scaleX below 0 restarts the run, otherwise a
     * scaleY below 0 holds it in state 5, and anything else stops it.
     */
    void tick() {
        if (!this.running) {
            return;
        }
        if (this.state != 5) {
            int i;
            if (this.owner.angle == 0.0D) {
                i = 100;
            } else if (this.owner.angle >= 0.0D) {
                i = (int) Math.floor((this.owner.angle / Math.PI + 1.0D) * 100.0D + 0.5D);
            } else {
                i = (int) Math.floor(100.0D / (-this.owner.angle / Math.PI + 1.0D) + 0.5D);
            }

            this.fractionalTime += i;

            while (this.fractionalTime >= 100) {
                this.fractionalTime -= 100;
                ++this.tickCount;
                // The cap also guards the division: with totalTicks 0 every tick takes this
                // branch, and otherwise tickCount 7 of 20, for example, gives 50 * 7 / 20 = 17.
                if (this.tickCount >= this.totalTicks) {
                    i = 50;
                } else {
                    i = 50 * this.tickCount / this.totalTicks;
                }

                // The icon is redrawn only when the bar gains a column.
                if (this.progressStep != i) {
                    this.progressStep = i;
                    this.owner.markDirty(115);
                    this.owner.behavior.dirty = true;
                }

                // Later ticks in the same call keep consuming the clock even when no step is due.
                if (this.tickCount < this.nextStepTick) {
                    continue;
                }

                if (this.cursor < this.targets.length) {
                    this.runSteps();
                }

                // runSteps stops at the next delayed step, so remaining steps mean waiting for
                // more ticks.
                if (this.cursor < this.targets.length) {
                    continue;
                }

                // The sequence is finished: restarting, holding or stopping ends this call, even
                // if clock time is left over.
                if (this.owner.scaleX < 0.0D && this.targets.length != 0) {
                    this.stop();
                    this.start();
                } else if (this.owner.scaleY < 0.0D) {
                    this.state = 5;
                } else {
                    this.stop();
                    this.state = 3;
                }

                return;
            }

        }
    }

    /**
     * Prepares a run. The steps before the first delay form a snapshot segment that runSteps never
     * executes: each operand is replaced by the current value of what the step would change,
     * through encodeTrackValue, readOperand or a new PropertyBinding, so restoreValues can put
     * those values back later. The cursor is then set to the step that carries the first delay,
     * the clock is reset with that delay as the first due tick, and totalTicks sums the remaining
     * delays for the progress bar.
     */
    void initSequence() {
        this.clearBindings();
        // One snapshot slot per root frame; a slot stays null until a pixel-array step paints that
        // frame.
        this.dirtyArrays = new ValueBlock[this.owner.root.frameNames.length];
        int delay = 0;

        int i;
        int flags;
        int operand;
        for (i = 0; i < this.targets.length; ++i) {
            SimObject target = this.targets[i];
            flags = this.stepFlags[i];
            operand = this.stepOperands[i];
            // A marker's operand is its delay, and a step with nonzero delay bits also ends the
            // segment; either way, i is left at that step.
            if (target == null && this.tracks[i] == null) {
                delay = operand;
                break;
            }

            if ((flags & Integer.MIN_VALUE) != 0) {
                ValueData track = this.tracks[i];
                SimObject trackOwner = track.owner;
                delay = flags >> 24 & 127;
                if (delay != 0) {
                    break;
                }

                // Overwrites the operand with the track's current contents, reusing the original
                // operand's pool slot where its source type allows.
                this.stepOperands[i] = this.encodeTrackValue(track, operand);
            } else {
                int code = flags & 255;
                delay = flags >> 24 & 127;
                if (delay != 0) {
                    break;
                }

                // Pixel-array steps (code 50) get no snapshot, because stop clears their pixels
                // through dirtyArrays.
                switch (code) {
                case 50:
                    break;
                default:
                    // For codes up to 8 on an object with a parent, the per-frame placement values
                    // are saved through a PropertyBinding instead of as one value, and the target
                    // is listed once in boundTargets so groupBindings can group its bindings.
                    if (target.parent != null && (code >= 1 && code <= 6 || code <= 8)) {
                        if (this.boundTargets.indexOf(target) == -1) {
                            this.boundTargets.add(target);
                        }

                        this.stepOperands[i] = this.newBindingOperand(target, code, i);
                        break;
                    }
                    // Every other step stores the target's current value for its code back into
                    // the operand.
                    this.stepOperands[i] = this.readOperand(target, code, operand);
                    break;
                }
            }
        }

        // This call must come after all bindings exist, because it rewrites their step operands to
        // the grouped positions.
        this.groupBindings();
        this.fractionalTime = 0;
        this.tickCount = 0;
        this.nextStepTick = delay;
        this.cursor = i;
        this.progressStep = 0;
        this.totalTicks = 0;

        int stepDelay;
        // This loop reuses flags as the step index and operand as that step's flags.
        for (flags = this.cursor; flags < this.targets.length; ++flags) {
            SimObject stepTarget = this.targets[flags];
            operand = this.stepFlags[flags];
            int stepOperand = this.stepOperands[flags];
            if (stepTarget == null && this.tracks[flags] == null) {
                stepDelay = stepOperand;
            } else if ((operand & Integer.MIN_VALUE) != 0) {
                stepDelay = operand >> 24 & 127;
            } else {
                stepDelay = operand >> 24 & 127;
            }

            // A marker's delay can be negative (a hold), hence the absolute value; remaining
            // delays 5, -1 and 10, for example, give totalTicks 16.
            this.totalTicks += Math.abs(stepDelay);
        }

    }

    /**
     * Executes steps from cursor until it meets a later step with a delay. The step at cursor runs
     * even if it carries a delay, because that delay is what the clock has just waited out.
     * Example: with A (delay 0) at cursor, then B (delay 5) and C (delay 0), A runs, the loop
     * stops at B, cursor becomes B's index and nextStepTick grows by 5; five ticks later B and C
     * run.
     */
    void runSteps() {
        int delay = 0;

        int i;
        for (i = this.cursor; i < this.targets.length; ++i) {
            SimObject target = this.targets[i];
            int flags = this.stepFlags[i];
            int operand = this.stepOperands[i];
            // A marker only supplies the delay; when it sits at cursor its wait is over, and the
            // loop moves on past it.
            if (target == null && this.tracks[i] == null) {
                delay = operand;
                if (i != this.cursor) {
                    break;
                }
            } else if ((flags & Integer.MIN_VALUE) != 0) {
                ValueData track = this.tracks[i];
                SimObject trackOwner = track.owner;
                delay = flags >> 24 & 127;
                if (delay != 0 && i != this.cursor) {
                    break;
                }

                // A low byte of 0 writes the values at once; any other value stages them as
                // pending values.
                if ((flags & 255) == 0) {
                    this.writeTrackValue(track, operand);
                } else {
                    this.writeTrackValueMarked(track, operand);
                }
            } else {
                int code = flags & 255;
                delay = flags >> 24 & 127;
                if (delay != 0 && i != this.cursor) {
                    break;
                }

                int arrIdx;
                switch (code) {
                // The first paint on a root frame first snapshots that frame, so the painted
                // pixels can be marked and later cleared.
                case 50:
                    arrIdx = target.root.frameIndex;
                    ValueBlock dirty = this.dirtyArrays[arrIdx];
                    if (dirty == null) {
                        dirty = new ValueBlock(-1);
                        this.dirtyArrays[arrIdx] = dirty;
                        dirty.captureFrom(target.root, arrIdx);
                    }

                    // The low 24 bits of the operand select the value array with the pixels.
                    int arrayId = operand & 16777215;
                    this.loadArrays(arrayId);
                    ValueBlock block = this.arrays[arrayId];
                    this.applyArrayToTarget(target.root, target.root.frameIndex, block, false);
                    // Marks the painted pixels in the frame snapshot's mask.
                    block.overlayOnto(dirty);
                    break;
                default:
                    this.applyOperation(target, code, operand);
                    break;
                }
            }
        }

        this.cursor = i;
        if (i < this.targets.length) {
            // A negative delay holds the sequence in state 5 instead of scheduling a tick; tick
            // then does nothing until onPlaybackChanged changes the state.
            if (delay < 0) {
                if (this.state != 5) {
                    this.state = 5;
                    this.owner.markDirty(115);
                    this.owner.behavior.dirty = true;
                }
            } else {
                this.nextStepTick += delay;
            }

        }
    }

    /**
     * Writes an operand's value into every element of a track, or element by element from a value
     * array, converting between numbers and text to match the track's type. notifyChanged is
     * called only if at least one element differed. The track is first switched to type 0 for
     * number and numeric-array sources, or to type 2 for string sources.
     */
    void writeTrackValue(ValueData track, int operand) {
        int intVal = 0;
        double numVal = 0.0D;
        String strVal = null;
        ValueBlock block = null;
        int kind = 0;
        int[] ints = null;
        double[] doubles = null;
        String[] strings = null;
        byte[] bytes = null;
        // operand: high byte is the source type, low 24 bits its index or value
        int opType = operand >> 24 & 255;
        int opIdx = operand & 16777215;
        switch (opType) {
        case 1:
            kind = 0;
            // Removes the immediate's bias: a low part of 65539 yields 3.
            intVal = opIdx - 65536;
            numVal = intVal;
            break;
        case 2:
            kind = 0;
            numVal = this.constants[opIdx];
            intVal = (int) numVal;
            break;
        case 3:
            kind = 2;
            strVal = this.strings[opIdx];
            break;
        case 4:
            this.loadArrays(opIdx);
            block = this.arrays[opIdx];
            switch (block.valueType) {
            case 1:
                kind = 0;
                ints = block.intValues;
                break;
            case 2:
                kind = 0;
                doubles = block.doubleValues;
                break;
            case 3:
                kind = 2;
                strings = block.stringValues;
                break;
            case 7:
                kind = 0;
                bytes = block.bitmap;
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }

        int changed = 0;
        // Switching the type first lets the switch below choose the conversion by the track's
        // type.
        if (track.valueType != kind) {
            track.setValueType((byte) kind);
        }

        int count = track.count;
        byTrackType:
        switch (track.valueType) {
        case 0:
            switch (opType) {
            case 1:
            case 2:
                break;
            case 3:
                numVal = ValueUtil.parseNumber(strVal);
                break;
            case 4: {
                int offset = 0;

                // Ranges are [start, end) pairs of element indices, and the array packs its values
                // in range order, so offset is the index of the current range's first value;
                // ranges {2, 4, 7, 8}, for example, send values 0 and 1 to elements 2 and 3 and
                // value 2 to element 7. Elements at or past the track's count are skipped but
                // still use up values.
                for (int pair = 0; pair < block.ranges.length; pair += 2) {
                    int start = block.ranges[pair];
                    int end = block.ranges[pair + 1];

                    for (int k = start; k < end; ++k) {
                        if (k < count) {
                            switch (block.valueType) {
                            case 1:
                                numVal = ints[k - start + offset];
                                break;
                            case 2:
                                numVal = doubles[k - start + offset];
                                break;
                            case 3:
                                numVal = ValueUtil.parseNumber(strings[k - start + offset]);
                                break;
                            case 7:
                                numVal = bytes[k - start + offset];
                                break;
                            default:
                                break;
                            }

                            if (track.doubleValues[k] != numVal) {
                                track.doubleValues[k] = numVal;
                                changed = 1;
                            }
                        }
                    }

                    offset += end - start;
                }
                break byTrackType;
            }
            default:
                break byTrackType;
            }

            // Scalar sources reach this loop and fill every element with the same value.
            for (int i = 0; i < count; ++i) {
                if (track.doubleValues[i] != numVal) {
                    track.doubleValues[i] = numVal;
                    changed = 1;
                }
            }
            break;
        case 1:
            switch (opType) {
            case 1:
            case 2:
                break;
            case 3:
                intVal = ValueUtil.parseInt(strVal);
                break;
            case 4: {
                int offset = 0;

                // Same range scatter as in the numeric case, with doubles truncated and strings
                // parsed as ints.
                for (int pair = 0; pair < block.ranges.length; pair += 2) {
                    int start = block.ranges[pair];
                    int end = block.ranges[pair + 1];

                    for (int k = start; k < end; ++k) {
                        if (k < count) {
                            switch (block.valueType) {
                            case 1:
                                intVal = ints[k - start + offset];
                                break;
                            case 2:
                                intVal = (int) doubles[k - start + offset];
                                break;
                            case 3:
                                intVal = ValueUtil.parseInt(strings[k - start + offset]);
                                break;
                            case 7:
                                intVal = bytes[k - start + offset];
                                break;
                            default:
                                break;
                            }

                            if (track.intValues[k] != intVal) {
                                track.intValues[k] = intVal;
                                changed = 1;
                            }
                        }
                    }

                    offset += end - start;
                }
                break byTrackType;
            }
            default:
                break byTrackType;
            }

            for (int i = 0; i < count; ++i) {
                if (track.intValues[i] != intVal) {
                    track.intValues[i] = intVal;
                    changed = 1;
                }
            }
            break;
        case 2:
            switch (opType) {
            case 1:
            case 2:
                // Numeric sources are formatted once, and the same text is written to every
                // element.
                strVal = ValueUtil.toNumString(numVal);
                break;
            case 3:
                break;
            case 4: {
                int offset = 0;

                // Same range scatter, turning each value into text.
                for (int pair = 0; pair < block.ranges.length; pair += 2) {
                    int start = block.ranges[pair];
                    int end = block.ranges[pair + 1];

                    for (int k = start; k < end; ++k) {
                        if (k < count) {
                            switch (block.valueType) {
                            case 1:
                                strVal = ValueUtil.intToString(ints[k - start + offset]);
                                break;
                            case 2:
                                strVal = ValueUtil.toNumString(doubles[k - start + offset]);
                                break;
                            case 3:
                                strVal = strings[k - start + offset];
                                break;
                            case 7:
                                strVal = ValueUtil.intToString(bytes[k - start + offset]);
                                break;
                            default:
                                break;
                            }

                            if (!track.stringValues[k].equals(strVal)) {
                                track.stringValues[k] = strVal;
                                changed = 1;
                            }
                        }
                    }

                    offset += end - start;
                }
                break byTrackType;
            }
            default:
                break byTrackType;
            }

            for (int i = 0; i < count; ++i) {
                if (!track.stringValues[i].equals(strVal)) {
                    track.stringValues[i] = strVal;
                    changed = 1;
                }
            }
            break;
        default:
            break;
        }

        // Listeners are notified only when at least one value changed.
        if (changed != 0) {
            track.notifyChanged();
        }

    }

    /**
     * Decodes the operand as writeTrackValue does but stages the result: each affected element
     * gets its new value in newDoubleValues, newIntValues or newStringValues and its flag in
     * changed set, with no comparison against the current value. The track is then passed to the
     * main frame's markDirty, guarded by hasNewValues, so repeated writes while that flag is set
     * register it only once.
     */
    void writeTrackValueMarked(ValueData track, int operand) {
        int intVal = 0;
        double numVal = 0.0D;
        String strVal = null;
        byte[] bytes = null;
        ValueBlock block = null;
        double[] doubles = null;
        int[] ints = null;
        String[] strings = null;
        int kind = 0;
        int opType = operand >> 24 & 255;
        int opIdx = operand & 16777215;
        switch (opType) {
        case 1:
            kind = 0;
            intVal = opIdx - 65536;
            numVal = intVal;
            break;
        case 2:
            kind = 0;
            numVal = this.constants[opIdx];
            intVal = (int) numVal;
            break;
        case 3:
            kind = 2;
            strVal = this.strings[opIdx];
            break;
        case 4:
            this.loadArrays(opIdx);
            block = this.arrays[opIdx];
            switch (block.valueType) {
            case 1:
                kind = 0;
                ints = block.intValues;
                break;
            case 2:
                kind = 0;
                doubles = block.doubleValues;
                break;
            case 3:
                kind = 2;
                strings = block.stringValues;
                break;
            case 7:
                kind = 0;
                bytes = block.bitmap;
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }

        if (track.valueType != kind) {
            track.setValueType((byte) kind);
        }

        int count = track.count;
        boolean[] pending = track.changed;
        byTrackType:
        switch (track.valueType) {
        case 0:
            switch (opType) {
            case 1:
            case 2:
                break;
            case 3:
                numVal = ValueUtil.parseNumber(strVal);
                break;
            case 4: {
                int offset = 0;

                for (int pair = 0; pair < block.ranges.length; pair += 2) {
                    int start = block.ranges[pair];
                    int end = block.ranges[pair + 1];

                    for (int k = start; k < end; ++k) {
                        if (k < count) {
                            switch (block.valueType) {
                            case 1:
                                numVal = ints[k - start + offset];
                                break;
                            case 2:
                                numVal = doubles[k - start + offset];
                                break;
                            case 3:
                                numVal = ValueUtil.parseNumber(strings[k - start + offset]);
                                break;
                            case 7:
                                numVal = bytes[k - start + offset];
                                break;
                            default:
                                break;
                            }

                            // Range scatter as in writeTrackValue, but into the staging array.
                            pending[k] = true;
                            track.newDoubleValues[k] = numVal;
                        }
                    }

                    offset += end - start;
                }
                break byTrackType;
            }
            default:
                break byTrackType;
            }

            // Scalar sources stage the same value for every element.
            for (int i = 0; i < count; ++i) {
                pending[i] = true;
                track.newDoubleValues[i] = numVal;
            }
            break;
        case 1:
            switch (opType) {
            case 1:
            case 2:
                break;
            case 3:
                intVal = ValueUtil.parseInt(strVal);
                break;
            case 4: {
                int offset = 0;

                for (int pair = 0; pair < block.ranges.length; pair += 2) {
                    int start = block.ranges[pair];
                    int end = block.ranges[pair + 1];

                    for (int k = start; k < end; ++k) {
                        if (k < count) {
                            switch (block.valueType) {
                            case 1:
                                intVal = ints[k - start + offset];
                                break;
                            case 2:
                                intVal = (int) doubles[k - start + offset];
                                break;
                            case 3:
                                intVal = ValueUtil.parseInt(strings[k - start + offset]);
                                break;
                            case 7:
                                intVal = bytes[k - start + offset];
                                break;
                            default:
                                break;
                            }

                            pending[k] = true;
                            track.newIntValues[k] = intVal;
                        }
                    }

                    offset += end - start;
                }
                break byTrackType;
            }
            default:
                break byTrackType;
            }

            for (int i = 0; i < count; ++i) {
                pending[i] = true;
                track.newIntValues[i] = intVal;
            }
            break;
        case 2:
            switch (opType) {
            case 1:
            case 2:
                strVal = ValueUtil.toNumString(numVal);
                break;
            case 3:
                break;
            case 4: {
                int offset = 0;

                for (int pair = 0; pair < block.ranges.length; pair += 2) {
                    int start = block.ranges[pair];
                    int end = block.ranges[pair + 1];

                    for (int k = start; k < end; ++k) {
                        if (k < count) {
                            switch (block.valueType) {
                            case 1:
                                strVal = ValueUtil.intToString(ints[k - start + offset]);
                                break;
                            case 2:
                                strVal = ValueUtil.toNumString(doubles[k - start + offset]);
                                break;
                            case 3:
                                strVal = strings[k - start + offset];
                                break;
                            case 7:
                                strVal = ValueUtil.intToString(bytes[k - start + offset]);
                                break;
                            default:
                                break;
                            }

                            pending[k] = true;
                            track.newStringValues[k] = strVal;
                        }
                    }

                    offset += end - start;
                }
                break byTrackType;
            }
            default:
                break byTrackType;
            }

            for (int i = 0; i < count; ++i) {
                pending[i] = true;
                track.newStringValues[i] = strVal;
            }
            break;
        default:
            break;
        }

        if (!track.hasNewValues) {
            track.hasNewValues = true;
            this.owner.applet.SimMainF.markDirty(track);
        }

    }

    /**
     * Reverses writeTrackValue: stores the track's current contents in the slot the operand names
     * and returns an operand that reproduces them. Numeric tracks use element 0 for scalar
     * operands; an integral value below 65536 in magnitude becomes a biased immediate (12.0 gives
     * index 65548), and any other value gets a new constant. String tracks overwrite a string slot
     * in place, while immediate or constant operands get a newly appended string and type 3. Array
     * operands receive every element.
     */
    int encodeTrackValue(ValueData track, int operand) {
        ValueBlock block = null;
        int total = 0;
        double[] doubles = null;
        String[] strings = null;
        // Makes sure a string pool exists to append to, even when none was loaded.
        if (this.strings == null) {
            this.strings = new String[256];
            this.stringCapacity = 256;
            this.stringCount = 0;
        }

        int opType = operand >> 24 & 255;
        int opIdx = operand & 16777215;
        if (opType == 4) {
            this.loadArrays(opIdx);
            block = this.arrays[opIdx];
            total = 0;

            // total is the number of values the array holds, summed over its ranges.
            for (int pair = 0; pair < block.ranges.length; pair += 2) {
                int start = block.ranges[pair];
                total += block.ranges[pair + 1] - start;
            }
        }

        int count = track.count;
        byTrackType:
        switch (track.valueType) {
        case 0: {
            double[] values = track.doubleValues;
            double value = values[0];
            switch (opType) {
            case 1:
                // Only integral values that fit the biased immediate stay immediates; 2.5 or
                // 70000, for example, go to the constant pool, and the operand type becomes 2.
                if (value == Math.floor(value) && Math.abs(value) < 65536.0D) {
                    opIdx = (int) Math.floor(value) + 65536;
                    break;
                }
                opType = 2;
                opIdx = this.addConstant(value);
                break;
            case 2:
                // An existing constant slot is overwritten in place, so the operand stays the
                // same.
                this.constants[opIdx] = value;
                break;
            case 3:
                this.strings[opIdx] = ValueUtil.toNumString(value);
                break;
            case 4: {
                switch (block.valueType) {
                // An int array gets a fresh double array of the same total length, so non-integral
                // values fit, and its type becomes 2.
                case 1:
                    block.valueType = 2;
                    block.doubleValues = new double[total];
                    doubles = block.doubleValues;
                    break;
                case 2:
                    doubles = block.doubleValues;
                    break;
                case 3:
                    strings = block.stringValues;
                    break;
                default:
                    break;
                }

                int offset = 0;

                for (int pair = 0; pair < block.ranges.length; pair += 2) {
                    int start = block.ranges[pair];
                    int end = block.ranges[pair + 1];

                    // The same [start, end) scatter as writeTrackValue, run in reverse from track
                    // elements into the array's packed values.
                    for (int k = start; k < end; ++k) {
                        if (k < count) {
                            if (block.valueType == 2) {
                                doubles[k - start + offset] = values[k];
                            } else {
                                strings[k - start + offset] = ValueUtil.toNumString(values[k]);
                            }
                        }
                    }

                    offset += end - start;
                }
                break;
            }
            default:
                break;
            }
            break;
        }
        case 1: {
            int[] values = track.intValues;
            // Int tracks follow the numeric rules, with a plain range check instead of the
            // integral test.
            int value = values[0];
            switch (opType) {
            case 1:
                if (value < 65536 && value > -65536) {
                    opIdx = value + 65536;
                    break;
                }
                opType = 2;
                opIdx = this.addConstant(value);
                break;
            case 2:
                this.constants[opIdx] = value;
                break;
            case 3:
                this.strings[opIdx] = ValueUtil.intToString(value);
                break;
            case 4: {
                switch (block.valueType) {
                case 1:
                    block.valueType = 2;
                    block.doubleValues = new double[total];
                    doubles = block.doubleValues;
                    break;
                case 2:
                    doubles = block.doubleValues;
                    break;
                case 3:
                    strings = block.stringValues;
                    break;
                default:
                    break;
                }

                int offset = 0;

                for (int pair = 0; pair < block.ranges.length; pair += 2) {
                    int start = block.ranges[pair];
                    int end = block.ranges[pair + 1];

                    for (int k = start; k < end; ++k) {
                        if (k < count) {
                            if (block.valueType == 2) {
                                doubles[k - start + offset] = values[k];
                            } else {
                                strings[k - start + offset] = ValueUtil.intToString(values[k]);
                            }
                        }
                    }

                    offset += end - start;
                }
                break;
            }
            default:
                break;
            }
            break;
        }
        case 2: {
            String[] values = track.stringValues;
            String value = values[0];
            switch (opType) {
            // Immediate and constant operands can't hold text, so they fall through to append a
            // new string; a constant operand's old slot is set to 0 first.
            case 1:
                break;
            case 2:
                this.constants[opIdx] = 0.0D;
                break;
            case 3:
                this.strings[opIdx] = value;
                break byTrackType;
            // The array is switched to string storage sized like its numeric values, and values
            // are written by running position rather than by range offset, with the storage grown
            // to position plus 256 when full.
            case 4: {
                switch (block.valueType) {
                case 1:
                    block.valueType = 3;
                    strings = block.stringValues = new String[block.intValues.length];
                    break;
                case 2:
                    block.valueType = 3;
                    strings = block.stringValues = new String[block.doubleValues.length];
                    break;
                case 3:
                    strings = block.stringValues;
                    break;
                default:
                    break;
                }

                int offset = 0;

                for (int pair = 0; pair < block.ranges.length; pair += 2) {
                    int start = block.ranges[pair];
                    int end = block.ranges[pair + 1];

                    for (int k = start; k < end; ++k) {
                        if (offset < total && k < count) {
                            if (strings.length <= offset) {
                                block.stringValues = new String[offset + 256];
                                System.arraycopy(strings, 0, block.stringValues, 0, strings.length);
                                strings = block.stringValues;
                            }

                            strings[offset] = values[k];
                        }

                        ++offset;
                    }
                }
                break byTrackType;
            }
            default:
                break byTrackType;
            }

            // Appends the text to the string pool, growing it by 256 slots when full, and points
            // the operand at the new slot.
            opType = 3;
            if (this.stringCapacity <= this.stringCount) {
                String[] grown = new String[this.stringCapacity + 256];

                for (int i = 0; i < this.stringCapacity; ++i) {
                    grown[i] = this.strings[i];
                }

                this.strings = grown;
                this.stringCapacity += 256;
            }

            opIdx = this.stringCount;
            ++this.stringCount;
            this.strings[opIdx] = value;
            break;
        }
        default:
            break;
        }

        // Reassembles the operand: type in the high byte, index or biased value in the low 24
        // bits.
        return opType << 24 | opIdx;
    }

    /**
     * Paints a pixel array onto a root frame, or zeroes its pixels when clear is set; it acts only
     * while the drawing board exists and g_RunF is set. Owners nested below the root paint into a
     * record object instead. A snapshot block (type 8) is first reduced to its marked pixels by
     * compactFrom, and types other than 7 and 8 are ignored. The shown frame is written straight
     * into the board's pixels; any other frame is unpacked with decodeBitmap, changed and packed
     * again with encodeBitmap.
     */
    void applyArrayToTarget(SimObject root, int frame, ValueBlock block, boolean clear) {
        int carry = -1;
        if (root.applet.WBMode != null && root.applet.g_RunF) {
            if (this.owner.parent != this.owner.root) {
                this.drawToRecord(frame, block);
                return;
            }

            ValueBlock source = block;
            if (source.valueType == 8) {
                source = new ValueBlock(-1);
                // A snapshot with no marked pixels has nothing to paint.
                if (source.compactFrom(block) == 0) {
                    return;
                }
            } else if (source.valueType != 7) {
                return;
            }

            if (frame == root.frameIndex) {
                byte[] boardPixels = root.applet.WBMode.pixels;
                int boardW = root.applet.WBMode.width;
                int boardH = root.applet.WBMode.height;
                int srcW = boardW;
                int srcH = boardH;
                int dataPos = 0;
                byte[] data = source.bitmap;
                int minX = boardW;
                int maxX = 0;
                int minY = boardH;
                int maxY = 0;

                // Ranges are byte offsets into bitmap: the range starting at 0 is the 4-byte
                // header, and every other range is a pixel offset plus 4, which the code below
                // subtracts.
                for (int pair = 0; pair < source.ranges.length; pair += 2) {
                    int start = source.ranges[pair];
                    int end = source.ranges[pair + 1];
                    if (start == 0) {
                        // header range carries the source width and height
                        srcW = (data[0] & 255) + 256 * (data[1] & 255);
                        srcH = (data[2] & 255) + 256 * (data[3] & 255);
                        dataPos += 4;
                    } else {
                        start -= 4;
                        end -= 4;
                        // A carried start resumes a range that was split at a row end on the
                        // previous pass.
                        if (carry != -1) {
                            start = carry;
                            carry = -1;
                        }

                        // split ranges that wrap to the next row
                        if (start / srcW != end / srcW) {
                            // The end is clamped to the end of start's row, carry remembers where
                            // to resume, and pair steps back so the same range is visited again;
                            // with width 10, for example, pixels 8 to 13 are handled as 8 to 10,
                            // then 10 to 13. dataPos advances by each piece's length, so data
                            // stays aligned.
                            end = (start / srcW + 1) * srcW;
                            carry = end;
                            pair -= 2;
                        }

                        // Same size: the row segment is copied byte for byte, and the bounding box
                        // of touched pixels grows to include it.
                        if (srcW == boardW && srcH == boardH) {
                            int x0 = start % srcW;
                            int y0 = start / srcW;
                            int x1 = x0 + end - start;
                            int y1 = y0 + 1;
                            if (x0 < minX) {
                                minX = x0;
                            }

                            if (x1 > maxX) {
                                maxX = x1;
                            }

                            if (y0 < minY) {
                                minY = y0;
                            }

                            if (y1 > maxY) {
                                maxY = y1;
                            }

                            if (clear) {
                                for (int k = start; k < end; ++k) {
                                    boardPixels[k] = 0;
                                }
                            } else {
                                System.arraycopy(data, dataPos, boardPixels, start, end - start);
                            }
                        } else {
                            // Different size: the segment is scaled to a board rectangle, widened
                            // by one pixel and clamped to the board, and each board pixel takes
                            // the source byte at the same relative position along the segment;
                            // source width 100 on a 200-wide board, for example, maps x 10 to 20
                            // onto dx 20 to 41.
                            int x0 = start % srcW;
                            int y0 = start / srcW;
                            int x1 = x0 + end - start;
                            int y1 = y0 + 1;
                            int dx0 = boardW * x0 / srcW;
                            int dx1 = boardW * x1 / srcW + 1;
                            if (dx1 >= boardW) {
                                dx1 = boardW - 1;
                            }

                            int dy0 = boardH * y0 / srcH;
                            int dy1 = boardH * y1 / srcH + 1;
                            if (dy1 >= boardH) {
                                dy1 = boardH - 1;
                            }

                            if (dx0 < minX) {
                                minX = dx0;
                            }

                            if (dx1 > maxX) {
                                maxX = dx1;
                            }

                            if (dy0 < minY) {
                                minY = dy0;
                            }

                            if (dy1 > maxY) {
                                maxY = dy1;
                            }

                            if (clear) {
                                for (int y = dy0; y < dy1; ++y) {
                                    for (int x = dx0; x < dx1; ++x) {
                                        boardPixels[y * boardW + x] = 0;
                                    }
                                }
                            } else {
                                for (int y = dy0; y < dy1; ++y) {
                                    for (int x = dx0; x < dx1; ++x) {
                                        boardPixels[y * boardW + x] = data[dataPos + (end - start) * (x - dx0) / (dx1 - dx0)];
                                    }
                                }
                            }
                        }

                        dataPos += end - start;
                    }
                }

                // The dirty rectangle is given relative to the board centre, hence the subtraction
                // of half the board size.
                Rectangle dirtyRect = new Rectangle(minX - boardW / 2, minY - boardH / 2, maxX - minX, maxY - minY + 1);
                root.applet.WBMode.markDirty(dirtyRect);
                root.applet.WBMode.needsPack = true;
            } else {
                // A frame that isn't shown is unpacked first; decodeBitmap sets frameWidth and
                // frameHeight, which are read right after.
                byte[] framePixels = this.decodeBitmap(root.root, frame);
                int frameW = this.frameWidth;
                int frameH = this.frameHeight;
                int srcW = frameW;
                int srcH = frameH;
                int minX = frameW;
                int maxX = 0;
                int minY = frameH;
                int maxY = 0;
                int dataPos = 0;
                byte[] data = source.bitmap;

                for (int pair = 0; pair < source.ranges.length; pair += 2) {
                    int start = source.ranges[pair];
                    int end = source.ranges[pair + 1];
                    if (start == 0) {
                        srcW = (data[0] & 255) + 256 * (data[1] & 255);
                        srcH = (data[2] & 255) + 256 * (data[3] & 255);
                        dataPos += 4;
                        // With no stored page, a blank page of the header's size is created, with
                        // a few bytes to spare.
                        if (framePixels == null) {
                            frameW = srcW;
                            frameH = srcH;
                            framePixels = new byte[frameH * (frameW + 2) + 2];
                        }
                    } else {
                        start -= 4;
                        end -= 4;
                        if (carry != -1) {
                            start = carry;
                            carry = -1;
                        }

                        if (start / srcW != end / srcW) {
                            end = (start / srcW + 1) * srcW;
                            carry = end;
                            pair -= 2;
                        }

                        if (srcW == frameW && srcH == frameH) {
                            if (clear) {
                                for (int k = start; k < end; ++k) {
                                    framePixels[k] = 0;
                                }
                            } else {
                                System.arraycopy(data, dataPos, framePixels, start, end - start);
                            }
                        } else {
                            int x0 = start % srcW;
                            int y0 = start / srcW;
                            int x1 = x0 + end - start;
                            int y1 = y0 + 1;
                            int dx0 = frameW * x0 / srcW;
                            int dx1 = frameW * x1 / srcW + 1;
                            if (dx1 >= frameW) {
                                dx1 = frameW - 1;
                            }

                            int dy0 = frameH * y0 / srcH;
                            int dy1 = frameH * y1 / srcH + 1;
                            if (dy1 >= frameH) {
                                dy1 = frameH - 1;
                            }

                            if (dx0 < minX) {
                                minX = dx0;
                            }

                            if (dx1 > maxX) {
                                maxX = dx1;
                            }

                            if (dy0 < minY) {
                                minY = dy0;
                            }

                            if (dy1 > maxY) {
                                maxY = dy1;
                            }

                            if (clear) {
                                for (int y = dy0; y < dy1; ++y) {
                                    for (int x = dx0; x < dx1; ++x) {
                                        framePixels[y * frameW + x] = 0;
                                    }
                                }
                            } else {
                                for (int y = dy0; y < dy1; ++y) {
                                    for (int x = dx0; x < dx1; ++x) {
                                        framePixels[y * frameW + x] = data[dataPos + (end - start) * (x - dx0) / (dx1 - dx0)];
                                    }
                                }
                            }
                        }

                        dataPos += end - start;
                    }
                }

                // Packs the page again into the board's packedPages slot for this frame.
                this.encodeBitmap(root.root, frame, frameW, frameH, framePixels);
            }
            return;
        }
    }

    /**
     * Paints a pixel array into the canvas of a record object placed beside a nested owner,
     * instead of onto the board. The record is looked up among the parent's children by a name
     * built from the owner's name, ignoring case. If none is found, one is created with the size
     * of the bounds rectangle, positioned from the bounds centre, offset and scale, and added to
     * every frame of the parent. Each pixel byte packs 2 bits each of alpha, blue, green and red,
     * and each field expands to 0, 85, 170 or 255.
     */
    void drawToRecord(int frame, ValueBlock block) {
        int carry = -1;
        ValueBlock source = block;
        if (source.valueType == 8) {
            source = new ValueBlock(-1);
            if (source.compactFrom(block) == 0) {
                return;
            }
        } else if (source.valueType != 7) {
            return;
        }

        if (this.drawDataObj == null) {
            if (this.owner.parent.children != null) {
                for (int i = 0; i < this.owner.parent.children.length; ++i) {
                    SimObject child = this.owner.parent.children[i];
                    if (child.name.equalsIgnoreCase(new StringBuffer().append("WBDrawDataForRecObj_").append(this.owner.name)
                            .toString())) {
                        this.drawDataObj = child;
                        break;
                    }
                }
            }

            if (this.drawDataObj == null) {
                // The position is the bounds centre plus the owner's offset, divided by the
                // owner's scale, and the scale is the inverse of the owner's; bounds 0..100 by
                // 0..50 with offset 0 and scale 2, for example, give width 100, height 50, posX
                // 25, posY -12.5 and scale 0.5.
                SimObject created = new SimObject(this.owner.parent, this.owner.loader, -1);
                this.drawDataObj = created;
                created.name = new StringBuffer().append("WBDrawDataForRecObj_").append(this.owner.name).toString();
                created.kind = 1;
                created.frames = new ElementList[1];
                created.width = this.boundsRight - this.boundsLeft;
                created.height = this.boundsBottom - this.boundsTop;
                int centerX = (this.boundsRight + this.boundsLeft) / 2 + this.offsetX;
                int centerY = -(this.boundsBottom + this.boundsTop) / 2 + this.offsetY;
                created.posX = centerX / this.scaleX;
                created.posY = centerY / this.scaleY;
                created.scaleX = 1.0D / this.scaleX;
                created.scaleY = 1.0D / this.scaleY;
                created.opacity = 255;
                PixelCanvas canvas = new PixelCanvas(0, 0, created.width, created.height);
                created.behavior = new FrameLayer(created);
                created.behavior.frames = new PixelCanvas[1];
                created.behavior.frames[0] = canvas;

                // A placement is appended to each frame list of the parent, and empty lists are
                // created where none exist, so the record appears in every frame.
                for (int i = 0; i < this.owner.parent.frames.length; ++i) {
                    ElementList list = this.owner.parent.frames[i];
                    if (list == null) {
                        list = new ElementList(0);
                        this.owner.parent.frames[i] = list;
                    }
                    list.resize(list.count + 1);
                    Placement entry = new Placement();
                    entry.child = created;
                    entry.angle = created.angle;
                    entry.opacity = created.opacity;
                    entry.frameTime = created.frameTime;
                    entry.scaleX = created.scaleX;
                    entry.scaleY = created.scaleY;
                    entry.posX = created.posX;
                    entry.posY = created.posY;
                    list.slots[list.count - 1] = entry;
                }
            }
        }

        SimObject record = this.drawDataObj;
        PixelCanvas canvas = record.behavior.frames[0];
        int srcW = record.width;
        int recordHeight = record.height;
        int dataPos = 0;
        byte[] data = source.bitmap;
        int originX = 0;
        int originY = 0;

        for (int pair = 0; pair < source.ranges.length; pair += 2) {
            int start = source.ranges[pair];
            int end = source.ranges[pair + 1];
            if (start == 0) {
                srcW = (data[0] & 255) + 256 * (data[1] & 255);
                int srcH = (data[2] & 255) + 256 * (data[3] & 255);
                // The origin turns source pixel positions into canvas positions around the
                // record's centre, using the header's size and the record's position.
                originX = (int) (this.offsetX - srcW / 2 - record.posX * this.scaleX);
                originY = (int) (-this.offsetY - srcH / 2 + record.posY * this.scaleY);
                dataPos += 4;
            } else {
                start -= 4;
                end -= 4;
                if (carry != -1) {
                    start = carry;
                    carry = -1;
                }

                if (start / srcW != end / srcW) {
                    end = (start / srcW + 1) * srcW;
                    carry = end;
                    pair -= 2;
                }

                int x = start % srcW + originX;
                int y = start / srcW + originY + record.height / 2;
                // Rows and columns outside the canvas are skipped, not wrapped.
                if (y >= 0 && y < canvas.height) {
                    for (int k = 0; k < end - start; ++k) {
                        int px = x + record.width / 2 + k;
                        if (px >= 0 && px < canvas.width) {
                            // two bits per channel packed into one byte
                            byte packed = data[dataPos + k];
                            // The & 3 removes the byte's sign extension; a packed byte of binary
                            // 11000011, for example, gives alpha 255, blue 0, green 0 and red 255.
                            int alpha = 255 * (packed >> 6 & 3) / 3;
                            int blue = 255 * (packed >> 4 & 3) / 3;
                            int green = 255 * (packed >> 2 & 3) / 3;
                            int red = 255 * (packed & 3) / 3;
                            canvas.pixels[canvas.width * y + px] = alpha * 16777216 | red * 65536 | green * 256 | blue;
                        }
                    }
                }

                dataPos += end - start;
            }
        }

        record.markDirty(115);
    }

    /**
     * Executes one object step: the operand is decoded into a number, a string or a value array,
     * and the code selects the effect. Codes 1 to 6 and 8 set placement properties, 10 sets text,
     * 14 sets chart cells or a form control value, 15 jumps to the frame with a matching name, and
     * 17 sends a click. Codes 20 to 22 and 36 to 38 pass key, start, refresh and value actions to
     * the main frame, and any other code does nothing.
     */
    void applyOperation(SimObject target, int op, int operand) {
        double numVal = 0.0D;
        String strVal = null;
        ValueBlock block = null;
        int opType = operand >> 24 & 255;
        int opIdx = operand & 16777215;
        switch (opType) {
        case 1:
            // The immediate's bias is removed here; strVal stays null for numeric operands.
            numVal = opIdx - 65536;
            break;
        case 2:
            numVal = this.constants[opIdx];
            break;
        case 3:
            strVal = this.strings[opIdx];
            break;
        case 4:
            this.loadArrays(opIdx);
            block = this.arrays[opIdx];
            break;
        // A binding operand only writes the saved per-frame values back through flush; no property
        // is set.
        case 5:
            ((PropertyBinding) this.bindings.items[opIdx]).flush();
            return;
        default:
            break;
        }

        // Before a child's placement property changes, syncBinding lets its bindings save the
        // current placement values for this frame if they haven't yet.
        if (target.parent != null && op <= 8) {
            this.syncBinding(target, op);
        }

        switch (op) {
        case 1:
            // Objects with snap set get whole frame times; 3.7, for example, becomes 3.
            if (target.snap) {
                numVal = Math.floor(numVal);
            }

            target.setFrameTime(numVal);
            break;
        case 2:
            target.setPosX(numVal);
            break;
        case 3:
            target.setPosY(numVal);
            break;
        case 4:
            target.setOpacity((int) numVal);
            break;
        case 5:
            target.setAngle(numVal);
            break;
        case 6:
            target.setScaleX(numVal);
            break;
        case 8:
            target.setScaleY(numVal);
            break;
        case 10:
            if (opType != 3) {
                strVal = ValueUtil.toNumString(numVal);
            }

            target.setText(strVal);
            break;
        case 14:
            // Chart objects (kind 12): a scalar fills every cell, while an array fills cells by
            // range and stops at the last cell; the event fires only when some cell changed.
            if (target.kind == 12) {
                boolean changed = false;
                String[] items = ((ChartRenderer) target.behavior.renderer).cells;
                if (opType != 4) {
                    if (opType != 3) {
                        strVal = ValueUtil.toNumString(numVal);
                    }

                    for (int i = 0; i < items.length; ++i) {
                        if (!items[i].equals(strVal)) {
                            items[i] = strVal;
                            changed = true;
                        }
                    }
                } else {
                    int offset = 0;

                    for (int pair = 0; pair < block.ranges.length; pair += 2) {
                        int start = block.ranges[pair];
                        int end = block.ranges[pair + 1];

                        for (int k = start; k < end && k < items.length; ++k) {
                            switch (block.valueType) {
                            case 1:
                                strVal = ValueUtil.intToString(block.intValues[k - start + offset]);
                                break;
                            case 2:
                                strVal = ValueUtil.toNumString(block.doubleValues[k - start + offset]);
                                break;
                            case 3:
                                strVal = block.stringValues[k - start + offset];
                                break;
                            default:
                                break;
                            }

                            if (!items[k].equals(strVal)) {
                                items[k] = strVal;
                                changed = true;
                            }
                        }

                        offset += end - start;
                    }
                }

                if (changed) {
                    target.behavior.dirty = true;
                    target.markDirty(115);
                    target.fireEvent(op);
                }
                break;
            }

            if (target.kind == 5) {
                // Form controls (kind 5) hold an int, so the value is clamped to plus or minus
                // 100000 before truncation; 250000.7, for example, becomes 100000.
                if (Math.abs(numVal) > 100000.0D) {
                    numVal = 100000 * (numVal > 0.0D ? 1 : -1);
                }

                if (((FormControl) target.behavior.renderer).value != (int) numVal) {
                    ((FormControl) target.behavior.renderer).value = (int) numVal;
                    target.behavior.dirty = true;
                    target.markDirty(115);
                    target.fireEvent(op);
                }
            }
            break;
        case 15:
            if (opType != 3) {
                strVal = ValueUtil.toNumString(numVal);
            }

            // Nothing happens if the current frame already has the name, ignoring case; otherwise
            // the first frame with that name is selected, and no match leaves the frame unchanged.
            if (!target.frameNames[target.frameIndex].equalsIgnoreCase(strVal)) {
                for (int i = 0; i < target.frameNames.length; ++i) {
                    if (target.frameNames[i].equalsIgnoreCase(strVal)) {
                        target.setFrameTime(i);
                        break;
                    }
                }
            }
            break;
        case 17:
            // A value of exactly 1 passes -1 as the click argument, and any other value passes -2.
            if (numVal == 1.0D) {
                target.applet.SimMainF.handleClick(target, -1L);
                break;
            }
            target.applet.SimMainF.handleClick(target, -2L);
            break;
        case 20:
            target.applet.SimMainF.fireKeyDownEvent(target, true, strVal);
            break;
        case 21:
            target.applet.SimMainF.fireCharEvent(target, true, strVal);
            break;
        case 22:
            target.applet.SimMainF.fireKeyUpEvent(target, true, strVal);
            break;
        case 36:
            target.applet.SimMainF.startObj(target, -1, -1);
            break;
        case 37:
            target.applet.SimMainF.refreshObj(target);
            break;
        case 38:
            target.applet.SimMainF.setTargetValue(target, numVal);
            break;
        default:
            break;
        }

    }

    /**
     * Captures the target's current value for a code as an operand, reusing the given operand's
     * slot where its type matches, so the pools don't grow on every run. A numeric property
     * becomes an immediate when the operand is already type 1 and the value is integral and below
     * 65536 in magnitude (posX 40 gives 1 * 16777216 + 65576). Otherwise a type-2 operand has its
     * constant overwritten, and any other type gets a new constant. Text and frame names go to the
     * string pool the same way, and codes with no readable value return the operand unchanged.
     */
    int readOperand(SimObject target, int op, int operand) {
        ValueBlock block = null;
        int total = 0;
        int opType = operand >> 24 & 255;
        int opIdx = operand & 16777215;
        if (opType == 4) {
            this.loadArrays(opIdx);
            block = this.arrays[opIdx];
            total = 0;

            for (int pair = 0; pair < block.ranges.length; pair += 2) {
                int start = block.ranges[pair];
                total += block.ranges[pair + 1] - start;
            }
        }

        double value;
        switch (op) {
        case 1:
            value = target.frameTime;
            break;
        case 2:
            value = target.posX;
            break;
        case 3:
            value = target.posY;
            break;
        case 4:
            value = target.opacity;
            break;
        case 5:
            value = target.angle;
            break;
        case 6:
            value = target.scaleX;
            break;
        case 8:
            value = target.scaleY;
            break;
        case 10: {
            String text = target.text;
            // A string operand keeps its slot; any other type is replaced by a newly appended
            // string.
            if (opType == 3) {
                this.strings[opIdx] = text;
            } else {
                opType = 3;
                if (this.stringCapacity <= this.stringCount) {
                    String[] grown = new String[this.stringCapacity + 256];

                    for (int i = 0; i < this.stringCapacity; ++i) {
                        grown[i] = this.strings[i];
                    }

                    this.strings = grown;
                    this.stringCapacity += 256;
                }

                opIdx = this.stringCount;
                ++this.stringCount;
                this.strings[opIdx] = text;
            }

            return opType * 16777216 + opIdx;
        }
        case 14:
            if (target.kind == 12) {
                String[] items = ((ChartRenderer) target.behavior.renderer).cells;
                if (opType != 4) {
                    String text = items[0];
                    if (opType == 3) {
                        this.strings[opIdx] = text;
                    } else {
                        opType = 3;
                        if (this.stringCapacity <= this.stringCount) {
                            String[] grown = new String[this.stringCapacity + 256];

                            for (int i = 0; i < this.stringCapacity; ++i) {
                                grown[i] = this.strings[i];
                            }

                            this.strings = grown;
                            this.stringCapacity += 256;
                        }

                        opIdx = this.stringCount;
                        ++this.stringCount;
                        this.strings[opIdx] = text;
                    }

                    return opType * 16777216 + opIdx;
                }

                // Numeric array storage is replaced by string storage of the same length, then
                // filled by running position; cells past the last one repeat the last cell.
                switch (block.valueType) {
                case 1:
                    block.valueType = 3;
                    block.stringValues = new String[block.intValues.length];
                    block.intValues = null;
                    break;
                case 2:
                    block.valueType = 3;
                    block.stringValues = new String[block.doubleValues.length];
                    block.doubleValues = null;
                    break;
                default:
                    break;
                }

                String[] values = block.stringValues;
                int pos = 0;

                for (int pair = 0; pair < block.ranges.length; pair += 2) {
                    int start = block.ranges[pair];
                    int end = block.ranges[pair + 1];

                    for (int k = start; k < end; ++k) {
                        if (pos < total) {
                            String text;
                            if (k < items.length) {
                                text = items[k];
                            } else {
                                text = items[items.length - 1];
                            }

                            if (values.length <= pos) {
                                String[] grown = new String[pos + 256];

                                for (int i = 0; i < values.length; ++i) {
                                    grown[i] = values[i];
                                }

                                values = grown;
                                block.stringValues = values;
                            }

                            values[pos] = text;
                        }

                        ++pos;
                    }
                }

                return opType * 16777216 + opIdx;
            }

            // Form control values follow the same immediate-or-constant rule as numeric
            // properties.
            if (target.kind == 5) {
                double panelValue = ((FormControl) target.behavior.renderer).value;
                if (opType == 1 && panelValue == Math.floor(panelValue) && Math.abs(panelValue) < 65536.0D) {
                    return opType * 16777216 + (int) Math.floor(panelValue) + 65536;
                }

                if (opType == 2) {
                    this.constants[opIdx] = panelValue;
                } else {
                    opType = 2;
                    opIdx = this.addConstant(panelValue);
                }

                return opType * 16777216 + opIdx;
            }

            return operand;
        case 15: {
            String text = target.frameNames[target.frameIndex];
            if (opType == 3) {
                this.strings[opIdx] = text;
            } else {
                opType = 3;
                if (this.stringCapacity <= this.stringCount) {
                    String[] grown = new String[this.stringCapacity + 256];

                    for (int i = 0; i < this.stringCapacity; ++i) {
                        grown[i] = this.strings[i];
                    }

                    this.strings = grown;
                    this.stringCapacity += 256;
                }

                opIdx = this.stringCount;
                ++this.stringCount;
                this.strings[opIdx] = text;
            }

            return opType * 16777216 + opIdx;
        }
        default:
            return operand;
        }

        // A small integral value becomes an immediate only if the operand already was one; a
        // type-2 operand keeps its constant slot even then.
        if (value == Math.floor(value) && Math.abs(value) < 65536.0D) {
            int whole = (int) Math.floor(value);
            if (opType == 1) {
                return opType * 16777216 + whole + 65536;
            }
        }

        if (opType == 2) {
            this.constants[opIdx] = value;
        } else {
            opType = 2;
            opIdx = this.addConstant(value);
        }

        return opType * 16777216 + opIdx;
    }

    /**
     * Appends a number to the pool and returns its slot, growing the pool by 256 when it is full,
     * with constantCount following the new length. With 3 loaded constants, for example, the first
     * call grows the pool to 259 and returns slot 3.
     */
    int addConstant(double value) {
        int slot = this.constantTop;
        ++this.constantTop;
        if (this.constants == null) {
            this.constants = new double[0];
        }

        if (this.constantTop > this.constants.length) {
            double[] grown = new double[this.constants.length + 256];
            System.arraycopy(this.constants, 0, grown, 0, this.constants.length);
            this.constants = grown;
            this.constantCount = this.constants.length;
        }

        this.constants[slot] = value;
        return slot;
    }

    /**
     * Wraps a new PropertyBinding for the step at index in a type-5 operand whose low bits are the
     * value bindings.add returns; applyOperation uses them as the index into bindings.items, and
     * groupBindings renumbers them.
     */
    int newBindingOperand(SimObject target, int op, int index) {
        int opType = 5;
        PropertyBinding binding = new PropertyBinding(target, op, index);
        return opType << 24 | this.bindings.add(binding);
    }

    /**
     * Reorders bindings so that all bindings of one target are contiguous, in boundTargets order,
     * records where each target's run starts in bindingOffsets, and rewrites each binding's step
     * operand to its new position. syncBinding relies on this layout, because it scans from a
     * target's first binding and stops at the first binding of another target. With no bound
     * targets, nothing changes.
     */
    void groupBindings() {
        if (this.boundTargets.size == 0) {
            return;
        }

        ObjectList grouped = new ObjectList();
        this.bindingOffsets = new int[this.boundTargets.size];

        for (int i = 0; i < this.boundTargets.size; ++i) {
            SimObject target = (SimObject) this.boundTargets.items[i];
            this.bindingOffsets[i] = grouped.size;

            for (int j = 0; j < this.bindings.size; ++j) {
                PropertyBinding binding = (PropertyBinding) this.bindings.items[j];
                if (target == binding.target) {
                    this.stepOperands[binding.index] = 5 << 24 | grouped.add(binding);
                }
            }
        }

        this.bindings = grouped;
    }

    /**
     * Returns the index in bindings of the target's first binding, or -1 if it has none; the
     * boundTargets slot found last time is checked before the linear search.
     */
    int firstBindingOf(SimObject target) {
        int cached = this.cachedIndex;
        if (cached >= 0 && cached < this.boundTargets.size && target == this.boundTargets.items[cached]) {
            return this.bindingOffsets[cached];
        }

        for (int i = 0; i < this.boundTargets.size; ++i) {
            if (target == this.boundTargets.items[i]) {
                this.cachedIndex = i;
                return this.bindingOffsets[i];
            }
        }

        return -1;
    }

    /**
     * Lets a target's bindings save their placement values for the parent's current frame before
     * op changes one of them. The binding with the same op captures that frame's placement, once
     * per frame, and if it did, every binding of the target loads its value from the same
     * placement. Only the capturing binding is marked saved, so flush writes back only that one. A
     * second pass runs only if the parent's frame index changed during the first pass and the
     * parent has more than one frame.
     */
    void syncBinding(SimObject target, int op) {
        int first = this.firstBindingOf(target);
        if (first == -1) {
            return;
        }

        for (int pass = 0; pass < 2; ++pass) {
            int frame = target.parent.frameIndex;
            Placement entry = null;

            int idx;
            for (idx = first; idx < this.bindings.size; ++idx) {
                PropertyBinding binding = (PropertyBinding) this.bindings.items[idx];
                if (binding.target != target) {
                    break;
                }

                if (binding.op == op) {
                    entry = binding.captureValue(frame);
                    break;
                }
            }

            if (entry != null) {
                idx = first;
                for (; idx < this.bindings.size; ++idx) {
                    PropertyBinding binding = (PropertyBinding) this.bindings.items[idx];
                    if (binding.target != target) {
                        break;
                    }

                    binding.loadValue(entry, frame);
                }
            }

            if (frame == target.parent.frameIndex || target.parent.frameNames.length == 1) {
                return;
            }

        }
    }

    /**
     * Replays the snapshot segment, which initSequence filled with captured values, up to the
     * first delay. Track steps are written again, steps with codes above 8 or without a parent are
     * applied directly, and placement steps only flush their binding; each distinct parent of a
     * placement step then gets one applyFrame(0) call. Pixel-array steps are skipped, because stop
     * clears those pixels separately.
     */
    void restoreValues() {
        int delay = 0;
        ObjectList touched = new ObjectList();

        int i;
        int flags;
        int operand;
        for (i = 0; i < this.targets.length; ++i) {
            SimObject target = this.targets[i];
            flags = this.stepFlags[i];
            operand = this.stepOperands[i];
            if (target == null && this.tracks[i] == null) {
                delay = operand;
                break;
            }

            if ((flags & Integer.MIN_VALUE) != 0) {
                ValueData track = this.tracks[i];
                SimObject trackOwner = track.owner;
                delay = flags >> 24 & 127;
                if (delay != 0) {
                    break;
                }

                if ((flags & 255) == 0) {
                    this.writeTrackValue(track, operand);
                } else {
                    this.writeTrackValueMarked(track, operand);
                }
            } else {
                int code = flags & 255;
                delay = flags >> 24 & 127;
                if (delay != 0) {
                    break;
                }

                switch (code) {
                case 50:
                    break;
                default:
                    if (target.parent == null || code > 8) {
                        this.applyOperation(target, code, operand);
                        break;
                    }

                    // A binding operand makes applyOperation flush the saved per-frame values and
                    // return without setting a property.
                    if ((operand >> 24 & 255) == 5) {
                        this.applyOperation(target, code, operand);
                    }

                    if (touched.indexOf(target.parent) == -1) {
                        touched.add(target.parent);
                    }
                    break;
                }
            }
        }

        for (i = 0; i < touched.size; ++i) {
            ((SimObject) touched.items[i]).applyFrame(0);
        }

    }

    /**
     * Starts empty binding lists; bindingOffsets and cachedIndex keep their old values until
     * groupBindings and firstBindingOf replace or check them.
     */
    void clearBindings() {
        this.boundTargets = new ObjectList();
        this.bindings = new ObjectList();
    }

    /**
     * Reacts to changes in the owner's playback position and always asks for a redraw. Without the
     * 16 bit in the owner's flags it stops the runner. With it, it acts only when the frame index
     * changed and is now 0: states 0 to 3 start a run in state 4; state 4 either holds in state 5,
     * with kind-10 children at frame time 0, when the owner's scaleY is below 0, or stops; state 5
     * stops if the pending delay has elapsed and otherwise resumes in state 4.
     */
    void onPlaybackChanged() {
        this.owner.behavior.dirty = true;
        this.owner.markDirty(1);
        if ((this.owner.flags & 16) != 0) {
            if (this.lastFrame != this.owner.frameIndex) {
                this.lastFrame = this.owner.frameIndex;
                if (this.owner.frameIndex != 0) {
                    return;
                }

                switch (this.state) {
                case 0:
                case 1:
                case 2:
                case 3:
                    this.state = 4;
                    this.start();
                    break;
                case 4:
                    if (this.owner.scaleY < 0.0D) {
                        this.state = 5;
                        if (this.owner.children != null) {
                            for (int i = 0; i < this.owner.children.length; ++i) {
                                SimObject child = this.owner.children[i];
                                if (child.kind == 10) {
                                    child.setFrameTime(0.0D);
                                }
                            }
                        }
                    } else {
                        this.state = 3;
                        this.stop();
                    }
                    break;
                case 5:
                    if (this.tickCount >= this.nextStepTick) {
                        this.state = 3;
                        this.stop();
                    } else {
                        this.state = 4;
                    }
                    break;
                default:
                    this.state = 3;
                    this.stop();
                }
            }

        } else {
            this.lastFrame = this.owner.frameIndex;
            this.stop();
            this.state = 3;
        }
    }

    void onIdle() {
    }

    /**
     * stop leaves state alone, so reset sets the stopped state itself.
     */
    void reset() {
        this.stop();
        this.state = 3;
    }

    /**
     * Unpacks a drawing-board page into one byte per pixel. The source is the board's packedPages
     * entry for the frame or, when that is null, the loader block named DrawData. followed by the
     * frame number. Returns null when neither exists or the stored size is zero. Stores the root's
     * size in frameWidth and frameHeight for the caller, and frame -1 means the root's current
     * frame.
     */
    byte[] decodeBitmap(SimObject root, int frame) {
        DrawBoard board = root.applet.WBMode;
        int width = root.width;
        int height = root.height;
        this.frameWidth = width;
        this.frameHeight = height;
        if (frame == -1) {
            frame = root.frameIndex;
        }

        int packedW;
        int packedH;
        byte[] packed;
        int pos;
        // Frames at or above 268435456 never use the board's pages.
        if (frame < 268435456 && board.packedPages[frame] != null) {
            packedW = board.bufferWidth;
            packedH = board.bufferHeight;
            packed = board.packedPages[frame];
            pos = 0;
        } else {
            int blockId = root.loader.indexOf(new StringBuffer().append("DrawData.").append(ValueUtil.intToString(frame)).toString());
            if (blockId == -1) {
                return null;
            }

            root.loader.setPosition(blockId, 0);
            packedW = root.loader.readInt(blockId);
            packedH = root.loader.readInt(blockId);
            // The packed bytes are read straight from the loader's data array, at the position
            // recorded for the block after the two size ints.
            packed = root.loader.data;
            pos = root.loader.positions[blockId];
        }

        if (packedW != 0 && packedH != 0) {
            // Two spare rows are allocated beyond the width * height bytes that get filled.
            byte[] out = new byte[packedW * (packedH + 2)];
            int outPos = 0;
            int outEnd = outPos + packedW * packedH;

            // run-length data: a nonzero byte with the top two bits clear is a repeat count
            while (outPos < outEnd) {
                byte value = packed[pos++];
                if (value != 0 && (value & 192) == 0) {
                    // Counts 1 to 59 are inline, while 60, 61, 62 and 63 mean the count follows in
                    // 1, 2, 3 or 4 big-endian bytes. The count is one less than the number of
                    // copies of the byte after it: 05 then C1 gives six copies of C1, and 60, 200,
                    // X gives 201 copies of X. A run is cut at the end of the output.
                    int run = value & 63;
                    if (run == 60) {
                        run = packed[pos++] & 255;
                    } else if (run == 61) {
                        run = (packed[pos++] & 255) << 8 | packed[pos++] & 255;
                    } else if (run == 62) {
                        run = (packed[pos++] & 255) << 16 | (packed[pos++] & 255) << 8 | packed[pos++] & 255;
                    } else if (run == 63) {
                        run = (packed[pos++] & 255) << 24 | (packed[pos++] & 255) << 16 | (packed[pos++] & 255) << 8
                                | packed[pos++] & 255;
                    }

                    ++run;
                    if (outPos + run > outEnd) {
                        run = outEnd - outPos;
                    }

                    byte repeated = packed[pos++];

                    for (int k = 0; k < run; ++k) {
                        out[outPos++] = repeated;
                    }

                    continue;
                }

                // Zero and bytes with a top bit set are copied as literal pixels.
                out[outPos] = value;
                ++outPos;
            }

            return out;
        }

        return null;
    }

    /**
     * Run-length packs width * height pixels in the format decodeBitmap reads and stores the
     * result, with two spare bytes, as the board's page for the frame (-1 means the root's current
     * frame). run counts copies beyond the first, so a single pixel is written as the bare byte;
     * A, A, A, B, for example, packs as 2, A, B.
     */
    void encodeBitmap(SimObject root, int frame, int width, int height, byte[] pixels) {
        if (frame == -1) {
            frame = root.frameIndex;
        }

        int run = -1;
        int pos = 0;
        byte current = pixels[pos];
        byte[] packed = new byte[2 * width * height];
        int outPos = 0;

        for (int i = 0; i <= width * height; ++i) {
            // One extra pass with i equal to the pixel count flushes the last run.
            byte next = i < width * height ? pixels[pos++] : 0;
            // Pixel values with both top bits clear are stored as 0, so they can't be read back as
            // a count byte.
            if ((next & 192) == 0) {
                next = 0;
            }

            if (next != current || i >= width * height) {
                if (run == 0) {
                    packed[outPos++] = current;
                } else {
                    // The count scheme mirrors decodeBitmap: up to 59 inline, otherwise a marker
                    // from 60 to 63 followed by 1 to 4 big-endian bytes.
                    if (run <= 59) {
                        packed[outPos++] = (byte) run;
                    } else if (run <= 255) {
                        packed[outPos++] = 60;
                        packed[outPos++] = (byte) run;
                    } else if (run <= 65535) {
                        packed[outPos++] = 61;
                        packed[outPos++] = (byte) (run >> 8 & 255);
                        packed[outPos++] = (byte) (run & 255);
                    } else if (run <= 16777215) {
                        packed[outPos++] = 62;
                        packed[outPos++] = (byte) (run >> 16 & 255);
                        packed[outPos++] = (byte) (run >> 8 & 255);
                        packed[outPos++] = (byte) (run & 255);
                    } else {
                        packed[outPos++] = 63;
                        packed[outPos++] = (byte) (run >> 24 & 255);
                        packed[outPos++] = (byte) (run >> 16 & 255);
                        packed[outPos++] = (byte) (run >> 8 & 255);
                        packed[outPos++] = (byte) (run & 255);
                    }

                    packed[outPos++] = current;
                    run = 0;
                }

                current = next;
            } else {
                ++run;
            }
        }

        if (outPos > 0) {
            root.applet.WBMode.packedPages[frame] = new byte[outPos + 2];
            System.arraycopy(packed, 0, root.applet.WBMode.packedPages[frame], 0, outPos);
        }

    }

    /**
     * Values spread over [start, end) index ranges, stored as ints (type 1), doubles (2), strings
     * (3) or bytes (7); type 8 is a pixel snapshot with a change mask, built by captureFrom. For
     * pixel data the ranges are byte offsets into bitmap, whose range 0 to 4 is a header holding
     * width and height as 16-bit little-endian numbers.
     */
    private class ValueBlock {
        int[] ranges;
        int valueType;
        int[] intValues;
        double[] doubleValues;
        String[] stringValues;
        byte[] bitmap;
        private final ScriptRunner outer;

        /**
         * Reads one block from the loader at its current position: a count of range bounds, the
         * bounds, a type in the low byte of an int, then one value per covered index. Id -1 gives
         * an empty block, and a zero count ends the record without a type, leaving ranges empty.
         */
        ValueBlock(int blockId) {
            this.outer = ScriptRunner.this;
            this.ranges = null;
            this.intValues = null;
            this.doubleValues = null;
            this.stringValues = null;
            this.bitmap = null;
            SimObject root = ScriptRunner.this.owner.root;
            if (blockId == -1) {
                return;
            }

            int rangeCount = root.loader.readInt(blockId);
            if (rangeCount == 0) {
                this.ranges = new int[0];
                return;
            }

            this.ranges = new int[rangeCount];

            for (int i = 0; i < rangeCount; ++i) {
                this.ranges[i] = root.loader.readInt(blockId);
            }

            // total is the sum of end - start over all pairs; ranges {0, 3, 5, 6}, for example,
            // hold 4 values.
            int total = 0;

            for (int pair = 0; pair < this.ranges.length; pair += 2) {
                int start = this.ranges[pair];
                total += this.ranges[pair + 1] - start;
            }

            this.valueType = root.loader.readInt(blockId) & 255;
            if (total != 0) {
                switch (this.valueType) {
                case 1:
                    this.intValues = new int[total];

                    for (int i = 0; i < total; ++i) {
                        this.intValues[i] = root.loader.readInt(blockId);
                    }
                    break;
                case 2:
                    this.doubleValues = new double[total];

                    for (int i = 0; i < total; ++i) {
                        this.doubleValues[i] = root.loader.readDouble(blockId);
                    }
                    break;
                case 3:
                    this.stringValues = new String[total];

                    for (int i = 0; i < total; ++i) {
                        this.stringValues[i] = root.loader.readUTF(blockId);
                    }
                    break;
                case 7:
                    this.bitmap = new byte[total];

                    for (int i = 0; i < total; ++i) {
                        this.bitmap[i] = root.loader.readByte(blockId);
                    }
                    break;
                default:
                    break;
                }
            }
        }

        /**
         * Turns this block into a type-8 snapshot of a root frame, 4 + 2 * width * height bytes in
         * all. The pixels come from the board when the frame is shown and from decodeBitmap
         * otherwise. Nothing happens without the board, when g_RunF is off or when the page can't
         * be unpacked.
         */
        void captureFrom(SimObject root, int frame) {
            if (root.applet.WBMode != null && root.applet.g_RunF) {
                byte[] pixels;
                int width;
                int height;
                if (frame == root.frameIndex) {
                    pixels = root.applet.WBMode.pixels;
                    width = root.applet.WBMode.bufferWidth;
                    height = root.applet.WBMode.bufferHeight;
                } else {
                    pixels = this.outer.decodeBitmap(root.root, frame);
                    width = this.outer.frameWidth;
                    height = this.outer.frameHeight;
                }

                if (pixels != null) {
                    // header, pixel copy, then an equally sized change mask
                    this.valueType = 8;
                    this.bitmap = new byte[4 + 2 * width * height];
                    byte[] data = this.bitmap;
                    data[0] = (byte) (width & 255);
                    data[1] = (byte) (width >> 8 & 255);
                    data[2] = (byte) (height & 255);
                    data[3] = (byte) (height >> 8 & 255);
                    this.ranges = new int[4];
                    this.ranges[0] = 0;
                    this.ranges[1] = 4;
                    this.ranges[2] = 4;
                    this.ranges[3] = width * height + 4;
                    System.arraycopy(pixels, 0, data, 4, width * height);

                    for (int i = width * height + 4; i < 2 * (width * height) + 4; ++i) {
                        data[i] = 0;
                    }
                }
                return;
            }
        }

        /**
         * Marks in a snapshot's mask every pixel this type-7 array covers, using the ranges after
         * the header pair as pixel offsets plus 4. With equal sizes the same offsets are marked;
         * otherwise each range is scaled to a rectangle of the snapshot, extended by one pixel
         * right and down, and clamped to the page.
         */
        void overlayOnto(ValueBlock target) {
            if (this.valueType != 7) {
                return;
            }

            byte[] data = target.bitmap;
            if (data == null) {
                return;
            }

            int targetW = (data[0] & 255) + 256 * (data[1] & 255);
            int targetH = (data[2] & 255) + 256 * (data[3] & 255);
            int area = targetW * targetH;
            int maskStart = 4 + targetW * targetH;
            int srcW = (this.bitmap[0] & 255) + 256 * (this.bitmap[1] & 255);
            int srcH = (this.bitmap[2] & 255) + 256 * (this.bitmap[3] & 255);
            if (targetW == srcW && targetH == srcH) {
                for (int pair = 2; pair < this.ranges.length; pair += 2) {
                    int start = this.ranges[pair] - 4;
                    int end = this.ranges[pair + 1] - 4;

                    for (int k = maskStart + start; k < maskStart + end; ++k) {
                        target.bitmap[k] = 1;
                    }
                }
            } else {
                for (int pair = 2; pair < this.ranges.length; pair += 2) {
                    int start = this.ranges[pair] - 4;
                    int end = this.ranges[pair + 1] - 4;
                    int rowStart = start / srcW;
                    int rowEnd = end / srcW + 1;
                    int colStart = start % srcW;
                    int colEnd = end % srcW;
                    int x0 = colStart * targetW / srcW;
                    int x1 = (colEnd * targetW + srcW) / srcW;
                    int y0 = rowStart * targetH / srcH;
                    int y1 = (rowEnd * targetH + srcH) / srcH;

                    for (int y = y0; y < y1; ++y) {
                        int from = y * targetW + x0;
                        int to = from + x1 - x0;
                        if (to >= area) {
                            to = area - 1;
                        }

                        if (to > from) {
                            for (int k = maskStart + from; k < maskStart + to; ++k) {
                                target.bitmap[k] = 1;
                            }
                        }
                    }
                }
            }
        }

        /**
         * Builds a type-7 block of only those snapshot pixels whose mask byte is set, with one
         * range per run of marked pixels, runs broken at row ends. Returns 4 plus the number of
         * marked pixels, or 0 when none is marked. For example, width 3 with pixels 1, 2 and 3
         * marked gives ranges {0, 4, 5, 7, 7, 8} and returns 7. Snapshot pixels also start at byte
         * 4, so each range indexes the snapshot's bitmap directly for the copy.
         */
        int compactFrom(ValueBlock source) {
            byte[] data = source.bitmap;
            int width = (data[0] & 255) + 256 * (data[1] & 255);
            int height = (data[2] & 255) + 256 * (data[3] & 255);
            int maskStart = 4 + width * height;
            this.valueType = 7;
            IntList bounds = new IntList();
            int total = 4;
            bounds.add(0);
            bounds.add(4);
            int inRun = 0;

            // collect the runs of pixels whose mask byte is set
            for (int y = 0; y < height; ++y) {
                int pos = y * width;

                for (int x = 0; x < width; ++x) {
                    if (data[maskStart + pos] != 0) {
                        ++total;
                        if (inRun == 0) {
                            inRun = 1;
                            bounds.add(pos + 4);
                        }
                    } else if (inRun != 0) {
                        inRun = 0;
                        bounds.add(pos + 4);
                    }

                    ++pos;
                }

                if (inRun != 0) {
                    inRun = 0;
                    bounds.add(pos + 4);
                }
            }

            if (total <= 4) {
                return 0;
            }

            // Pixel data is copied in range order right after the header, into an array with 16
            // bytes to spare.
            byte[] packed = new byte[total + 16];
            this.bitmap = packed;
            packed[0] = (byte) (width & 255);
            packed[1] = (byte) (width >> 8);
            packed[2] = (byte) (height & 255);
            packed[3] = (byte) (height >> 8);
            int outPos = 4;
            this.ranges = new int[bounds.size];

            for (int i = 0; i < this.ranges.length; ++i) {
                this.ranges[i] = bounds.items[i];
            }

            for (int i = 0; i < this.ranges.length; i += 2) {
                int start = this.ranges[i];
                int end = this.ranges[i + 1];
                if (start != 0) {
                    System.arraycopy(data, start, packed, outPos, end - start);
                    outPos += end - start;
                }
            }

            return total;
        }
    }

    /**
     * Saved per-frame values of one placement property (code 1 to 6 or 8) of a child object, one
     * slot per frame of its parent, with saved marking the frames captured so far; index is the
     * step whose operand refers to this binding.
     */
    private class PropertyBinding {
        SimObject target;
        SimObject targetOwner;
        int op;
        int index;
        int count;
        boolean[] saved;
        double[] values;
        private final ScriptRunner outer;

        PropertyBinding(SimObject target, int op, int index) {
            this.outer = ScriptRunner.this;
            this.target = target;
            this.targetOwner = this.target.parent;
            this.op = op;
            this.index = index;
            this.count = this.targetOwner.frameNames.length;
            this.saved = new boolean[this.count];
            this.values = new double[this.count];

            for (int i = 0; i < this.count; ++i) {
                this.saved[i] = false;
                this.values[i] = 0.0D;
            }

        }

        /**
         * Saves the value for frame from the target's placement in that frame, at most once per
         * frame; returns that placement, or null if the frame was already saved or has no
         * placement.
         */
        Placement captureValue(int frame) {
            if (this.saved[frame]) {
                return null;
            }

            Placement entry = this.target.findEntryFor(frame);
            if (entry != null) {
                this.loadValue(entry, frame);
                this.saved[frame] = true;
            }

            return entry;
        }

        /**
         * Copies the property's value from a placement into values[frame] unless that frame is
         * already saved, so a captured value is never overwritten; codes other than 1 to 6 and 8
         * store 0.
         */
        void loadValue(Placement entry, int frame) {
            if (this.saved[frame]) {
                return;
            }

            double value;
            switch (this.op) {
            case 1:
                value = entry.frameTime;
                break;
            case 2:
                value = entry.posX;
                break;
            case 3:
                value = entry.posY;
                break;
            case 4:
                value = entry.opacity;
                break;
            case 5:
                value = entry.angle;
                break;
            case 6:
                value = entry.scaleX;
                break;
            case 8:
                value = entry.scaleY;
                break;
            default:
                value = 0.0D;
                break;
            }

            this.values[frame] = value;
        }

        /**
         * Writes every saved value back into the target's placement for its frame, flooring frame
         * times for snap objects as applyOperation does; frames that aren't saved or have no
         * placement are left alone.
         */
        void flush() {
            for (int i = 0; i < this.count; ++i) {
                if (this.saved[i]) {
                    Placement entry = this.target.findEntryFor(i);
                    if (entry != null) {
                        double value = this.values[i];
                        switch (this.op) {
                        case 1:
                            if (this.target.snap) {
                                value = Math.floor(value);
                            }

                            entry.frameTime = value;
                            break;
                        case 2:
                            entry.posX = value;
                            break;
                        case 3:
                            entry.posY = value;
                            break;
                        case 4:
                            entry.opacity = (int) value;
                            break;
                        case 5:
                            entry.angle = value;
                            break;
                        case 6:
                            entry.scaleX = value;
                            break;
                        case 8:
                            entry.scaleY = value;
                            break;
                        default:
                            break;
                        }
                    }
                }
            }

        }
    }
}
