/*
 * Keeps a page-sized layer of hand-drawn ink over a multi-frame object, with ten on-canvas
 * buttons, and stores each frame's ink as one byte per pixel holding 2-bit alpha, blue, green and
 * red fields. The constructor reads the button settings and the button sheet; after that, pointer
 * press, drag and release calls either pick a button or stamp brush strokes into pixels, and
 * markDirty collects the area the host must repaint. Ink for a frame is decoded by loadDrawData,
 * either from the loader or from packedPages, and packDrawData re-encodes the edited buffer when
 * the frame changes or an export starts. exportData and importData carry every edited frame as a
 * hex string built from a second, block-sampled run-length code. paintOverlay, loadPageInto and
 * compositeCanvas blend the byte pixels onto ARGB canvases.
 */
package lanlezo;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.image.PixelGrabber;

/**
 * Two coordinate systems meet here. Pointer positions, hit areas and dirty rectangles are centred
 * on the page, with x running from -width/2. The pixels buffer is indexed from its top-left
 * corner. Code therefore shifts by width/2 and height/2 whenever it crosses between them.
 */
class DrawBoard {

    /**
     * When true, hints, cursors and button drawing are off, and every pointer handler returns at
     * once while selected is 0, the arrow tool.
     */
    boolean readOnly = false;
    SimObject parent;

    // Frame save system
    byte[][] packedPages = null;
    /**
     * Set together with dirtyRect by markDirty; dirtyRect is the union, in centred coordinates, of
     * the areas marked while dirty is true.
     */
    boolean dirty = false;
    Rectangle dirtyRect;
    /**
     * The current frame at bufferWidth × bufferHeight, one byte per pixel: bits 7–6 alpha (0–3),
     * 5–4 blue, 3–2 green, 1–0 red. undoPixels holds the copy taken before the last stroke.
     */
    byte[] pixels, undoPixels;
    /**
     * Decoded button artwork in the same byte format, 450 × 100: two rows of nine 50-pixel cells.
     * The top row holds the normal images and the row below (cell + 9) the pressed ones.
     */
    byte[] buttonSheet = new byte[450 * 100];
    int width, height;
    /**
     * The page rectangle in buffer coordinates (top-left origin), used to clip stroke and paint
     * areas.
     */
    Rectangle canvasBounds;
    /**
     * The same page rectangle in centred coordinates; marking it repaints the whole page.
     */
    Rectangle centeredBounds;

    // Button positions & hit areas
    Rectangle[] hitAreas = new Rectangle[10];
    /**
     * A second hit area per button, placed at the right edge in mirrored layouts. Otherwise it is
     * an empty rectangle at (-1,-1) that never matches.
     */
    Rectangle[] altHitAreas = new Rectangle[10];
    /**
     * For each button, six entries that map a page point into the 50 × 50 button image, followed
     * by six entries for the reverse mapping; layoutButtons fills them.
     */
    double[][] buttonMatrices = new double[10][12];
    double[][] altButtonMatrices = new double[10][12];

    PixelCanvas[] buttonImages = new PixelCanvas[20]; // [i*2] = normal, [i*2+1] = pressed
    /**
     * 0 or 1 per button; added to i × 2, it picks the normal or the pressed image in buttonImages.
     */
    int[] buttonStates = new int[10];
    int[] buttonSizes = new int[10]; // brush size setting
    int[] buttonColors = new int[10]; // color

    // Current brush/tool
    int brushSize, brushValue;
    int selected = 0; // selected button index
    /**
     * spacing shrinks the buttons in tenths (0 gives full size); layoutMode picks the edge, the
     * alignment and the mirroring in layoutButtons.
     */
    int spacing = 3, layoutMode = 0;
    int prevPage = 0;
    /**
     * buttonsDown is the button mask from the last pointer event; 0 means the pointer is only
     * hovering.
     */
    int buttonsDown = 0, lastX, lastY;
    int dragState = 0; // 0: idle, 2: next-page press, 4: page button press, 5: tool press, 11-16: drawing
    /**
     * The press point in centred coordinates. A drag of 20 or more pixels on either axis from it
     * turns states 2, 4 and 5 into 6, 8 and 9, which the release no longer treats as a button
     * click.
     */
    int pressX, pressY;
    boolean moved = false;
    /**
     * Divisors applied to centred pointer coordinates before a stroke segment is drawn.
     */
    double scaleX = 1, scaleY = 1;
    /**
     * The previous pointer position of the current stroke; each drag draws a segment from it to
     * the new point and then moves it there.
     */
    int anchorX, anchorY;
    /**
     * Set when a stroke changes pixels. The frame is then re-encoded into packedPages before a
     * frame change or an export reads the buffer.
     */
    boolean needsPack = false;
    /**
     * Half-size of the square scanned around each stamp (radius + 2); also pads the repaint
     * rectangles of stroke segments.
     */
    int padX, padY;
    Rectangle touchedRect = new Rectangle();
    SimObject pageOwner;
    int lastRowTool = 0;
    /**
     * Size of the pixels buffer. It can differ from the page size width × height while data stored
     * at another size is loaded.
     */
    int bufferWidth, bufferHeight;
    /**
     * brushRadiusSq bounds the stamp disc (distance² < radius²); pixels whose distance² is above
     * softLimit form the blended rim.
     */
    int brushRadiusSq, softLimit;
    /**
     * The brush colour with its alpha forced to level 1, blended into the rim; 0 for the eraser.
     */
    int softValue;
    /**
     * The buffer that stamp writes into; drawLine points it at pixels.
     */
    byte[] targetPixels;
    /**
     * Per-stroke flags used by pens whose brushSize is above 7, so that each pixel is blended at
     * most once per stroke; null otherwise, and cleared on release.
     */
    byte[] paintedMask = null;
    /**
     * True once undoPixels holds a pre-stroke snapshot; reset when the frame changes.
     */
    boolean hasUndo = false;
    /**
     * displayMode and frameCount are filled from the configuration entry by the constructor.
     */
    int displayMode = 0;
    int frameCount = 0;
    /**
     * onPageChanged sets this just before the current time when the frame advanced by exactly one,
     * and to 0 otherwise.
     */
    long lastTapTime = 0;
    long lastClickTime = -1;
    int pendingSlot;
    byte[][] savedPages;

	/**
	 * Sizes the buffers to the page and reads the button settings. It then loads the button sheet,
	 * builds the button images and their layout, and finally loads the current frame's ink. The
	 * sheet must be loaded first, because buildButtonImages reads buttonSheet.
	 */
	public DrawBoard(SimObject parent, int mode) {
        // Becomes 1 when the configuration entry is missing, when mode is 1, or when a size above
        // 32 shows the entry does not follow this layout; the defaults below then apply.
        int legacyMode = 0;
        this.parent = parent;
        width = parent.width;
        height = parent.height;
        bufferWidth = width;
        bufferHeight = height;
        pixels = new byte[width * height];
        undoPixels = new byte[width * height];
        canvasBounds = new Rectangle(0, 0, width, height);
        centeredBounds = new Rectangle(-width / 2, -height / 2, width, height);
        // One cached encoding per frame; null means the frame still matches the loader's data.
        packedPages = new byte[parent.frameNames.length][];
        for (int i = 0; i < 10; i++) {
            buttonImages[i * 2] = new PixelCanvas(0, 0, 50, 50);
            buttonImages[i * 2 + 1] = new PixelCanvas(0, 0, 50, 50);
            hitAreas[i] = new Rectangle(0, 0, 0, 0);
            altHitAreas[i] = new Rectangle(0, 0, 0, 0);
        }
        // The configuration entry is read as consecutive ints: displayMode, layoutMode, spacing,
        // then a size and a colour for each of the ten buttons, then six more ints, of which only
        // the third is kept.
        int index = parent.loader.indexOf("WBExeConfig.dat");
        if (index != -1 && parent.loader.names.length > 0 && mode != 1) {
            displayMode = parent.loader.readInt(index);
            layoutMode = parent.loader.readInt(index);
            spacing = parent.loader.readInt(index);
            for (int button = 0; button < 10; button++) {
                buttonSizes[button] = parent.loader.readInt(index);
                // A size above 32 stops reading. The rest of the entry is ignored, and the
                // defaults overwrite the first six buttons and the layout.
                if (buttonSizes[button] > 32) {
                    legacyMode = 1;
                    break;
                }
                // Stored sizes 10 and 11 become 2 and 6. With the mapping in onPointerPress, a pen
                // of size 6 gets brushSize 7 and radius (7 - 5) × 10 + 5 = 25.
                if (buttonSizes[button] == 10) {
                    buttonSizes[button] = 2;
                }
                if (buttonSizes[button] == 11) {
                    buttonSizes[button] = 6;
                }
                buttonColors[button] = parent.loader.readInt(index);
            }
            if (legacyMode == 0) {
                parent.loader.skipInt(index);
                parent.loader.readInt(index);
                frameCount = parent.loader.readInt(index);
                parent.loader.readInt(index);
                parent.loader.readInt(index);
                parent.loader.readInt(index);
            }
        } else {
            legacyMode = 1;
        }
        // Defaults for the eraser (size 4) and five pens. buttonColors holds 0xRRGGBB ints, which
        // rgbToPaletteIndex later reduces to two bits per channel.
        if (legacyMode != 0) {
            buttonSizes[0] = 4;
            buttonSizes[1] = 2;
            buttonSizes[2] = 2;
            buttonSizes[3] = 2;
            buttonSizes[4] = 2;
            buttonSizes[5] = 5;
            buttonColors[0] = 0;
            buttonColors[1] = 0;
            buttonColors[2] = 16711680;
            buttonColors[3] = 255;
            buttonColors[4] = 65280;
            buttonColors[5] = 11184810;
            layoutMode = 0;
            spacing = 0;
        }
        // Order matters: the sheet (-2) feeds buildButtonImages, layoutButtons needs spacing and
        // layoutMode, and -1 loads the current frame last.
        loadDrawData(-2);
        buildButtonImages();
        layoutButtons();
        loadDrawData(-1);
	}

    /**
     * Called after a frame switch. Calls for any object other than parent are ignored. For parent,
     * it saves the edits of oldFrame, loads the new frame, redraws the page-number label and marks
     * the whole page for repaint.
     */
    void onPageChanged(SimObject page, int oldFrame) {
        if (page != parent) {
            return;
        }
        hasUndo = false;
        // Must run before loadDrawData, which overwrites pixels with the new frame.
        if (needsPack) {
            packDrawData(oldFrame);
        }
        loadDrawData(-1);
        buildButtonImages();
        // A forward step of exactly one frame (for example, 3 to 4) sets lastTapTime just before
        // now; any other jump sets it to 0.
        if (page.frameIndex == oldFrame + 1) {
            lastTapTime = System.currentTimeMillis() - 1;
        } else {
            lastTapTime = 0;
        }
        hasUndo = false;
        markDirty(centeredBounds);
    }

    /**
     * Decodes one frame's run-length data into pixels, or, with -2, the button artwork into
     * buttonSheet. -1 means the current frame. An index with 268435456 added skips packedPages and
     * reads the loader entry, which is how exportData and importData get the unedited frame.
     */
    void loadDrawData(int index) {
        int entry;
        byte[] dst = null;
        byte[] data;
        int sw = 0;
        int offset;
        int run;
        int sh;
        if (index == -1) {
            index = parent.frameIndex;
        }
        if (index == -2) {
            // The button sheet comes from its own loader entry; without that entry, buttonSheet
            // stays all zero.
            entry = parent.loader.indexOf("BtnImgDrawData.0");
            if (entry == -1) {
                return;
            }
            parent.loader.setPosition(entry, 0);
            sw = parent.loader.readInt(entry);
            sh = parent.loader.readInt(entry);
            data = parent.loader.data;
            offset = parent.loader.positions[entry];
            dst = buttonSheet;
        } else {
            // A freshly loaded frame has no unsaved edits.
            needsPack = false;
            // Cached frames were packed from a buffer of bufferWidth × bufferHeight, so they are
            // decoded at that size.
            if (index < 268435456 && packedPages[index] != null) {
                sw = bufferWidth;
                sh = bufferHeight;
                data = packedPages[index];
                offset = 0;
            } else {
                if (index >= 268435456) {
                    index -= 268435456;
                }
                // Stored frames live in loader entries named "DrawData." followed by the frame
                // number.
                entry = parent.loader.indexOf(new StringBuffer().append("DrawData.").append(index).toString());
                if (entry != -1) {
                    parent.loader.setPosition(entry, 0);
                    sw = parent.loader.readInt(entry);
                    sh = parent.loader.readInt(entry);
                    data = parent.loader.data;
                    offset = parent.loader.positions[entry];
                } else {
                    offset = 0;
                    data = null;
                    sh = 0;
                    sw = 0;
                }
            }
            // No data, or a zero size, gives an empty, fully transparent frame at page size.
            if (sw == 0 || sh == 0) {
                if (bufferWidth != width || bufferHeight != height) {
                    pixels = new byte[width * (height + 2)];
                }
                for (int i = 0; i < pixels.length; i++) {
                    pixels[i] = 0;
                }
                bufferWidth = width;
                bufferHeight = height;
                return;
            }
            dst = pixels;
            // A stored size that differs from the buffer gets a fresh array, which scaleBitmap
            // below turns into a page-sized buffer.
            if (bufferWidth != sw || bufferHeight != sh) {
                dst = new byte[sw * (sh + 2)];
            }
        }
        // Format: a byte that is 0, or has either top bit set, is one literal pixel. A byte of
        // 1–59 is a run of that number plus one, followed by the pixel to repeat. Bytes 60–63 say
        // that the run length follows in 1–4 big-endian bytes. Example: bytes 4, 0xC3 write five
        // pixels of 0xC3.
        int next = 0;
        while (true) {
            int di = next;
            if (di < sw * sh) {
                byte code = (byte) (data[offset] & 255);
                offset++;
                if (code == 0 || (code & 192) != 0) {
                    next = di + 1;
                    dst[di] = code;
                } else {
                    run = code & 63;
                    if (run == 60) {
                        run = data[offset] & 255;
                        offset++;
                    } else if (run == 61) {
                        run = ((data[offset] & 255) << 8) | (data[offset + 1] & 255);
                        offset += 2;
                    } else if (run == 62) {
                        run = ((data[offset] & 255) << 16) | ((data[offset + 1] & 255) << 8) | (data[offset + 2] & 255);
                        offset += 3;
                    } else if (run == 63) {
                        run = ((data[offset] & 255) << 24) | ((data[offset + 1] & 255) << 16) | ((data[offset + 2] & 255) << 8) | (data[offset + 3] & 255);
                        offset += 4;
                    }
                    int count = run + 1;
                    // Clamps the run so that a long final run cannot write past sw × sh.
                    if (di + count > sw * sh) {
                        count = (sw * sh) - di;
                    }
                    byte fill = (byte) (data[offset] & 255);
                    offset++;
                    for (int k = 0; k < count; k++) {
                        dst[di + k] = fill;
                    }
                    next = di + count;
                }
            } else if (index != -2 && (sw != width || sh != height)) {
                scaleBitmap(dst, sw, sh, width, height);
                return;
            } else {
                return;
            }
        }
    }

    /**
     * Run-length encodes pixels in the format loadDrawData reads, and stores the result in
     * packedPages[slot]. Values with zero alpha are folded to 0, so every literal is 0 or at least
     * 64; that leaves bytes 1–63 free for run codes.
     */
    void packDrawData(int slot) {
        int srcIdx = 0;
        // run counts the repeats after the first pixel of the current run. Run 0 is written as a
        // literal; run n is written as a code meaning n + 1 pixels.
        int run = -1;
        byte runValue = pixels[0];
        byte[] packed = new byte[2 * width * height];
        int len = 0;
        // One pass beyond the last pixel (p equal to width × height) feeds a sentinel that flushes
        // the final run.
        for (int p = 0; p <= width * height; p++) {
            byte value = p < width * height ? pixels[srcIdx] : 0;
            srcIdx++;
            if ((value & 192) == 0) {
                value = 0;
            }
            if (value != runValue || p >= width * height) {
                // Example: five equal pixels A followed by the end reach run 4 and write bytes 4,
                // A. A single pixel between two differing ones writes only its literal byte.
                if (run == 0) {
                    packed[len] = runValue;
                    len++;
                } else {
                    // Runs up to 59 fit in the code byte. Longer ones use codes 60–63 with one to
                    // four length bytes, matching the decoder.
                    if (run <= 59) {
                        packed[len] = (byte) run;
                        len++;
                    } else if (run <= 255) {
                        packed[len] = 60;
                        packed[len + 1] = (byte) run;
                        len += 2;
                    } else if (run <= 65535) {
                        packed[len] = 61;
                        packed[len + 1] = (byte) ((run >> 8) & 255);
                        packed[len + 2] = (byte) (run & 255);
                        len += 3;
                    } else if (run <= 16777215) {
                        packed[len] = 62;
                        packed[len + 1] = (byte) ((run >> 16) & 255);
                        packed[len + 2] = (byte) ((run >> 8) & 255);
                        packed[len + 3] = (byte) (run & 255);
                        len += 4;
                    } else {
                        packed[len] = 63;
                        packed[len + 1] = (byte) ((run >> 24) & 255);
                        packed[len + 2] = (byte) ((run >> 16) & 255);
                        packed[len + 3] = (byte) ((run >> 8) & 255);
                        packed[len + 4] = (byte) (run & 255);
                        len += 5;
                    }
                    packed[len] = runValue;
                    len++;
                    run = 0;
                }
                runValue = value;
            } else {
                run++;
            }
        }
        if (len > 0) {
            // The stored array is two bytes longer than the encoded data.
            packedPages[slot] = new byte[len + 2];
            System.arraycopy(packed, 0, packedPages[slot], 0, len);
        }
        needsPack = false;
    }

    /**
     * Resizes a byte-format image to dstW × dstH and installs it as pixels. For each destination
     * pixel, it takes the 2 × 2 source neighbourhood around the mapped point. It mixes the colour
     * channels, weighted by each neighbour's alpha and horizontal fraction, and derives the alpha
     * from the summed weights.
     */
    void scaleBitmap(byte[] src, int srcW, int srcH, int dstW, int dstH) {
        int maxX = srcW - 1;
        int maxY = srcH - 1;
        byte[] dst = new byte[dstW * (dstH + 2)];
        int di = 0;
        for (int dy = 0; dy < dstH; dy++) {
            int sy = (dy * srcH) / dstH;
            int fy = 256 - (((256 * dy) * srcH) / dstH - (sy * 256));
            for (int dx = 0; dx < dstW; dx++) {
                int sx = (dx * srcW) / dstW;
                // fx is the horizontal fraction in 256ths. Mapping dx = 1 from srcW 3 to dstW 2
                // gives sx = 1 and fx = 384 - 256 = 128, halfway between columns 1 and 2.
                int fx = (256 * dx * srcW) / dstW - (sx * 256);
                int fx2 = 256 - fx;
                int si = (sy * srcW) + sx;
                int c00 = src[si] & 255;
                si++;
                int c10;
                int c01;
                int c11;
                // At the right or bottom edge, missing neighbours repeat the nearest valid one, so
                // indexes never leave the row or the image.
                if (sx >= maxX) {
                    c10 = c00;
                    if (sy >= maxY) {
                        c11 = c01 = c00;
                    } else {
                        // si has already been advanced by one, so si + srcW - 1 is the pixel
                        // directly below c00.
                        int below = si + (srcW - 1);
                        c01 = src[below] & 255;
                        c11 = c01;
                    }
                } else {
                    c10 = src[si] & 255;
                    if (sy >= maxY) {
                        c01 = c00;
                        c11 = c10;
                    } else {
                        int below = si + (srcW - 1);
                        c01 = src[below] & 255;
                        c11 = src[below + 1] & 255;
                    }
                }
                // If all four neighbours have zero alpha (each at most 63), the pixel stays 0,
                // which is transparent.
                if ((c00 | c10 | c01 | c11) <= 63) {
                    di++;
                } else {
                    int w00 = (c00 >> 6) * fx2;
                    int w10 = (c10 >> 6) * fx;
                    int topWeight = w00 + w10;
                    int topR;
                    int topG;
                    int topB;
                    if (topWeight == 0) {
                        topR = 0;
                        topG = 0;
                        topB = 0;
                    } else {
                        // The channels are brought to a common scale of 16 per level: red (bits
                        // 0–1) is multiplied by 16, green (bits 2–3, already × 4) by 4, and blue
                        // (bits 4–5, already × 16) is left as is.
                        topR = 16 * (((c00 & 3) * w00) + ((c10 & 3) * w10)) / topWeight;
                        topG = 4 * (((c00 & 12) * w00) + ((c10 & 12) * w10)) / topWeight;
                        topB = (((c00 & 48) * w00) + ((c10 & 48) * w10)) / topWeight;
                    }
                    int w01 = (c01 >> 6) * fx2;
                    int w11 = (c11 >> 6) * fx;
                    int bottomWeight = w01 + w11;
                    int bottomR;
                    int bottomG;
                    int bottomB;
                    if (bottomWeight == 0) {
                        bottomR = 0;
                        bottomG = 0;
                        bottomB = 0;
                    } else {
                        bottomR = 16 * (((c01 & 3) * w01) + ((c11 & 3) * w11)) / bottomWeight;
                        bottomG = 4 * (((c01 & 12) * w01) + ((c11 & 12) * w11)) / bottomWeight;
                        bottomB = (((c01 & 48) * w01) + ((c11 & 48) * w11)) / bottomWeight;
                    }
                    int total = topWeight + bottomWeight;
                    int mixR;
                    int mixG;
                    int mixB;
                    if (total == 0) {
                        mixR = 0;
                        mixG = 0;
                        mixB = 0;
                    } else {
                        mixR = ((topR * topWeight) + (bottomR * bottomWeight)) / total;
                        mixG = ((topG * topWeight) + (bottomG * bottomWeight)) / total;
                        mixB = ((topB * topWeight) + (bottomB * bottomWeight)) / total;
                    }
                    // Rounds back to two bits per channel; for example, a mixed value of 40 (2.5
                    // levels) becomes (40 + 8) / 16 = 3.
                    int rv = (mixR + 8) / 16;
                    int gv = (mixG + 8) / 16;
                    int bv = (mixB + 8) / 16;
                    // total is at most 2 rows × alpha 3 × 256 = 1536, so (total + 256) / 512
                    // rounds to an alpha of 0–3. Four opaque neighbours give (1536 + 256) / 512 =
                    // 3.
                    int av = (total + 256) / 512;
                    dst[di] = (byte) ((av * 64) + (bv * 16) + (gv * 4) + rv);
                    di++;
                }
            }
        }
        // The scaled image replaces pixels, so callers do not assign the result themselves.
        pixels = dst;
        bufferWidth = dstW;
        bufferHeight = dstH;
    }

    /**
     * Handles pointer movement in centred page coordinates, both hover (buttons 0) and drag. It
     * returns whether the board consumed the event; with no button held, that means the pointer is
     * over a button or a non-arrow tool is selected. onPointerPress and onPointerRelease call it
     * first, so hover state and the last stroke segment are up to date.
     */
    boolean onPointerDrag(int x, int y, int buttons, SimObject page) {
        int w;
        int h;
        Rectangle redrawRect;
        if (readOnly) {
            if (selected == 0) {
                return false;
            }
        }
        boolean handled = selected != 0;
        this.buttonsDown = buttons;
        lastX = x;
        lastY = y;
        // With no button held, only the hint and the cursor change; nothing is drawn.
        if (this.buttonsDown == 0) {
            if (!readOnly) {
                // Shows the hint for the first button under the pointer. ShowHint is called only
                // when the chosen string is not the same object as the applet's Hint.
                if (parent.applet.ShowHintF) {
                    String hint = "";
                    for (int hintIndex = 0; hintIndex < 10; hintIndex++) {
                        if (!hitAreas[hintIndex].contains(x, y) && !altHitAreas[hintIndex].contains(x, y)) {
                            continue;
                        }
                        // Buttons 2–6 share one hint text.
                        switch (hintIndex) {
                            case 0:
                                hint = " \u77e2\u5370\u306f\u3001\u90e8\u54c1\u306e\uff78\uff98\uff6f\uff78\u3084\uff84\uff9e\uff97\uff6f\uff78\uff9e\u3067\u306e\u79fb\u52d5\u7b49\u3092\u884c\u3044\u307e\u3059\u3002";
                                break;
                            case 1:
                                hint = " \u6d88\u3057\u30b4\u30e0\u306f\u3001\uff8d\uff9f\uff9d\u3084\uff8a\uff9e\uff79\uff82\u3067\u66f8\u3044\u305f\u3082\u306e\u3092\u6d88\u3057\u307e\u3059\u3002\u6d88\u3057\u30b4\u30e0\u81ea\u4f53\u306e\uff78\uff98\uff6f\uff78\u3067\u3001\uff11\u3064\u524d\u306e\u63cf\u753b\u306b\u623b\u308a\u307e\u3059\u3002";
                                break;
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                                hint = " \uff8d\uff9f\uff9d\u306f\u3001\uff84\uff9e\uff97\uff6f\uff78\uff9e\u3057\u305f\u90e8\u5206\u306b\u63cf\u753b\u3057\u307e\u3059\u3002";
                                break;
                            case 7:
                                hint = " \u524d\u30da\u30fc\u30b8\u3078 \uff11\u3064\u524d\u306e\uff8d\uff9f\uff70\uff7c\uff9e\u306b\u623b\u308a\u307e\u3059\u3002\u5148\u982d\uff8d\uff9f\uff70\uff7c\uff9e\u306e\u5834\u5408\u306f\u79fb\u52d5\u3057\u307e\u305b\u3093\u3002";
                                break;
                            case 8:
                                hint = " \u30da\u30fc\u30b8\u756a\u53f7 \u6b21\u306e\uff8d\uff9f\uff70\uff7c\uff9e\u306b\u9032\u307f\u307e\u3059\u3002\u6700\u7d42\uff8d\uff9f\uff70\uff7c\uff9e\u306e\u5834\u5408\u306f\u79fb\u52d5\u3057\u307e\u305b\u3093\u3002";
                                break;
                            case 9:
                                hint = " \u6b21\u30da\u30fc\u30b8\u3078 \u6b21\u306e\uff8d\uff9f\uff70\uff7c\uff9e\u306b\u9032\u307f\u307e\u3059\u3002\u6700\u7d42\uff8d\uff9f\uff70\uff7c\uff9e\u306e\u5834\u5408\u306f\u79fb\u52d5\u3057\u307e\u305b\u3093\u3002";
                                break;
                            default:
                                break;
                        }
                        if (parent.applet.Hint != hint) {
                            parent.applet.ShowHint(hint);
                        }
                        break;
                    }
                }
                // Over any button, the hand cursor (type 12, Cursor.HAND_CURSOR) is shown and the
                // event is taken.
                for (int hitIndex = 0; hitIndex < 10; hitIndex++) {
                    if (!hitAreas[hitIndex].contains(x, y) && !altHitAreas[hitIndex].contains(x, y)) {
                        continue;
                    }
                    if (parent.applet.getCursor().getType() != 12) {
                        parent.applet.setCursor(new Cursor(12));
                    }
                    return true;
                }
            }
            // Elsewhere, a selected drawing tool shows the crosshair cursor (type 1,
            // Cursor.CROSSHAIR_CURSOR).
            if (handled && parent.applet.getCursor().getType() != 1) {
                parent.applet.setCursor(new Cursor(1));
            }
            return handled;
        }
        // While a gesture is in progress, the event is always consumed.
        if (dragState != 0) {
            handled = true;
            w = width;
            h = height;
            // For a pressed page or tool button, a move of 20 pixels on either axis shifts the
            // state by 4 (2→6, 4→8, 5→9), so the release ignores the click.
            if (dragState >= 2 && dragState <= 5) {
                if (Math.abs(x - pressX) >= 20 || Math.abs(y - pressY) >= 20) {
                    moved = true;
                    dragState += 4;
                }
                // After a tool press turns into a drag, the selected button is shown pressed.
                // After a next-page press (state 6), button 9 is shown released. State 8 indexes
                // past the ten buttons and changes nothing.
                if (dragState == 9) {
                    buttonStates[selected] = 1;
                    markDirty(hitAreas[selected]);
                    markDirty(altHitAreas[selected]);
                } else if (dragState >= 6 && (dragState - 6) + 9 < buttonStates.length) {
                    buttonStates[(dragState - 6) + 9] = 0;
                    markDirty(hitAreas[(dragState - 6) + 9]);
                    markDirty(altHitAreas[(dragState - 6) + 9]);
                }
            } else if (dragState < 6 || dragState > 9) {
                if (dragState == 20) {
                    if (Math.abs(x - pressX) >= 20 || Math.abs(y - pressY) >= 20) {
                        dragState = 21;
                    }
                } else if (dragState >= 11 && dragState <= 16) {
                    double xx = ((double) x) / scaleX;
                    double yy = ((double) y) / scaleY;
                    int x2 = (int) xx;
                    int y2 = (int) yy;
                    double sx1 = ((double) anchorX) / scaleX;
                    double sy1 = ((double) anchorY) / scaleY;
                    int x1 = (int) sx1;
                    int y1 = (int) sy1;
                    needsPack = true;
                    drawLine(x1 + (w / 2), y1 + (h / 2), x2 + (w / 2), y2 + (h / 2));
                    // The repaint area is the box spanned by the anchor and the pointer, grown by
                    // padX and padY on each side for the brush. It is clipped to the page in
                    // buffer coordinates and shifted back to centred ones for markDirty. Example:
                    // anchor (0,0), pointer (10,-4) and pad 5 give x -5, y -9, 20 × 14 before
                    // clipping.
                    Rectangle strokeRect = new Rectangle(anchorX < x ? anchorX : x, anchorY < y ? anchorY : y, 0, 0);
                    strokeRect.width = anchorX >= x ? anchorX - strokeRect.x : x - strokeRect.x;
                    strokeRect.height = anchorY >= y ? anchorY - strokeRect.y : y - strokeRect.y;
                    strokeRect.x -= padX;
                    strokeRect.y -= padY;
                    strokeRect.width += 2 * padX;
                    strokeRect.height += 2 * padY;
                    strokeRect.x += w / 2;
                    strokeRect.y += h / 2;
                    redrawRect = strokeRect.intersection(canvasBounds);
                    if (!redrawRect.isEmpty()) {
                        redrawRect.x -= w / 2;
                        redrawRect.y -= h / 2;
                        markDirty(redrawRect);
                    }
                    // The next segment starts where this one ended.
                    anchorX = x;
                    anchorY = y;
                }
            }
            if (x < touchedRect.x) {
                touchedRect.x = x;
            }
            if (x > touchedRect.width - touchedRect.x) {
                touchedRect.width = x - touchedRect.x;
            }
            if (y < touchedRect.y) {
                touchedRect.y = y;
            }
            if (y > touchedRect.height - touchedRect.y) {
                touchedRect.height = y - touchedRect.y;
            }
        }
        return handled;
    }

    /**
     * Starts a gesture. A press on a button selects it or arms a page step; a press elsewhere
     * snapshots undo and starts a stroke with the selected tool. pageOwner keeps page only when
     * page is a child of parent.
     */
    boolean onPointerPress(int x, int y, int buttons, SimObject page) {
        boolean handled = false;
        if (readOnly) {
            if (selected == 0) {
                return false;
            }
        }
        pressX = x;
        pressY = y;
        pageOwner = page;
        if (pageOwner != null && pageOwner.parent != parent) {
            pageOwner = null;
        }
        // Runs the hover logic with the previous button mask before recording the new one, so the
        // hint and the cursor match the press point.
        handled = onPointerDrag(pressX, pressY, this.buttonsDown, page);
        this.buttonsDown = buttons;
        lastX = x;
        lastY = y;
        moved = false;
        // A gesture already in progress absorbs further presses.
        if (dragState != 0) {
            return true;
        }
        for (int i = 0; i < 10; i++) {
            if (!hitAreas[i].contains(x, y) && !altHitAreas[i].contains(x, y)) {
                continue;
            }
            // Pressing the eraser while it is already selected swaps pixels and undoPixels, so a
            // second press restores what the first one undid.
            if (i == 1 && hasUndo && selected == 1) {
                for (int p = 0; p < bufferWidth * bufferHeight; p++) {
                    byte tmp = undoPixels[p];
                    undoPixels[p] = pixels[p];
                    pixels[p] = tmp;
                }
                markDirty(centeredBounds);
            }
            // Button 9 and buttons 7/8 only arm a page step here; the step itself happens on
            // release.
            if (i == 9) {
                buttonStates[i] = 1;
                dragState = 2;
            } else if (i == 7 || i == 8) {
                buttonStates[i] = 1;
                dragState = 4;
            } else if (i != selected) {
                buttonStates[selected] = 0;
                markDirty(hitAreas[selected]);
                markDirty(altHitAreas[selected]);
                selected = i;
                if (parent.applet.SimMainF.focusObj != null) {
                    parent.applet.SimMainF.focusObj.redrawFlags = 0;
                    parent.applet.SimMainF.focusObj.markDirtyUp();
                    parent.applet.SimMainF.focusObj = null;
                }
                // The new button's state is flipped here; the release later resets every state to
                // match selected anyway.
                if (buttonStates[selected] == 1) {
                    buttonStates[selected] = 0;
                } else {
                    buttonStates[selected] = 1;
                }
                dragState = 5;
            } else if (i == selected) {
                buttonStates[selected] = 0;
                dragState = 5;
            }
            markDirty(hitAreas[i]);
            markDirty(altHitAreas[i]);
            break;
        }
        // Remembers the last pen chosen among buttons 2–5.
        if (selected >= 2 && selected <= 5) {
            lastRowTool = selected;
        }
        // No button was hit, so a stroke begins. The undo snapshot is taken before any stamp, and
        // dragState becomes 10 + selected: 11 for the eraser, 12–16 for the pens. The arrow tool
        // (0) leaves dragState at 0 and draws nothing.
        if (dragState == 0) {
            hasUndo = true;
            System.arraycopy(pixels, 0, undoPixels, 0, bufferWidth * bufferHeight);
            if (selected != 0) {
                dragState = 10 + selected;
            }
            if (dragState == 11) {
                // The eraser size is the stored size + 1, and from 3 up it becomes (size - 2) × 4;
                // a stored 4 gives brushSize 12.
                brushSize = buttonSizes[0] + 1;
                if (brushSize >= 3) {
                    brushSize = (brushSize - 2) * 4;
                }
                brushValue = 0;
            } else if (dragState == 12) {
                brushSize = buttonSizes[1] + 1;
                // Pen colours are converted to the byte format with full alpha.
                brushValue = rgbToPaletteIndex(buttonColors[1]);
            } else if (dragState == 13) {
                brushSize = buttonSizes[2] + 1;
                brushValue = rgbToPaletteIndex(buttonColors[2]);
            } else if (dragState == 14) {
                brushSize = buttonSizes[3] + 1;
                brushValue = rgbToPaletteIndex(buttonColors[3]);
            } else if (dragState == 15) {
                brushSize = buttonSizes[4] + 1;
                brushValue = rgbToPaletteIndex(buttonColors[4]);
            } else if (dragState == 16) {
                brushSize = buttonSizes[5] + 1;
                brushValue = rgbToPaletteIndex(buttonColors[5]);
            }
            if (dragState >= 11 && dragState <= 16) {
                // Pen radius from brushSize b: above 7 it is (b - 8) × 10 + 5, above 5 it is (b -
                // 5) × 10 + 5, otherwise b; the eraser uses b directly. Example: a stored size of
                // 5 gives b 6 and radius 15.
                int radius;
                if (dragState == 11) {
                    radius = brushSize;
                } else if (brushSize > 7) {
                    radius = ((brushSize - 8) * 10) + 5;
                } else if (brushSize > 5) {
                    radius = ((brushSize - 5) * 10) + 5;
                } else {
                    radius = brushSize;
                }
                // Radii other than 1 scale with the average of the buffer-to-page ratios, rounded
                // and kept at least 1; radius 15 with a buffer half the page size becomes 8.
                if (radius != 1) {
                    radius = (int) ((((((double) bufferWidth) / ((double) parent.width)) + (((double) bufferHeight) / ((double) parent.height))) / 2.0d) * ((double) radius) + 0.5d);
                    if (radius <= 0) {
                        radius = 1;
                    }
                }
                padX = radius + 2;
                padY = radius + 2;
                brushRadiusSq = radius * radius;
                softLimit = (radius - 1) * (radius - 1);
                // Pens blend the rim, the ring between radius - 1 and radius, with their colour at
                // alpha level 1. Pens with brushSize above 7 blend the whole disc, once per pixel,
                // through paintedMask. The eraser's softLimit equals brushRadiusSq, so every pixel
                // in its disc is set to 0.
                if (brushValue != 0) {
                    softValue = (brushValue & 63) | 64;
                    if (brushSize > 7) {
                        softLimit = -1;
                        paintedMask = new byte[bufferWidth * (bufferHeight + 2)];
                        for (int k = 0; k < paintedMask.length; k++) {
                            paintedMask[k] = 0;
                        }
                    }
                } else {
                    softValue = 0;
                    softLimit = brushRadiusSq;
                }
            }
            // The first segment is a single stamp at the press point, because the anchor and the
            // pointer coincide.
            anchorX = x;
            anchorY = y;
            touchedRect = new Rectangle(x, y, 0, 0);
            onPointerDrag(x, y, this.buttonsDown, page);
        }
        return handled;
    }

    /**
     * Ends a gesture. It flushes the last drag and performs a page step if the press and the
     * release both hit page buttons without a 20-pixel move. It then resets every button state so
     * that only selected looks pressed.
     */
    boolean onPointerRelease(int x, int y, int buttons) {
        boolean handled = false;
        if (readOnly) {
            if (selected == 0) {
                if (this.buttonsDown == 0) {
                    return false;
                }
            }
        }
        // A release with no recorded button (buttonsDown 0) is treated as hover only.
        handled = onPointerDrag(x, y, this.buttonsDown, null);
        if (this.buttonsDown == 0) {
            return handled;
        }
        lastX = x;
        lastY = y;
        // State -1 just ends the gesture, showing button 2 pressed if it is the selected tool.
        if (dragState == -1) {
            if (selected == 2) {
                if (buttonStates[selected] != 1) {
                    buttonStates[selected] = 1;
                    markDirty(hitAreas[2]);
                    markDirty(altHitAreas[2]);
                }
            }
            this.buttonsDown = 0;
            dragState = 0;
            return true;
        }
        for (int i = 0; i < 10; i++) {
            if (!hitAreas[i].contains(x, y) && !altHitAreas[i].contains(x, y)) {
                continue;
            }
            // Button 7 steps back unless the frame is already 0. State 4 is shared by buttons 7
            // and 8, so the button under the release decides the direction. Playback is stopped
            // first.
            if (i == 7) {
                if (dragState == 4) {
                    if (parent.playing) {
                        parent.applet.SimMainF.stopObj(parent);
                    }
                    if (parent.frameTime > 0.0d) {
                        parent.applet.SimMainF.stepValue(parent, -1);
                    }
                }
            } else if (i == 8) {
                if (dragState == 4) {
                    if (parent.playing) {
                        parent.applet.SimMainF.stopObj(parent);
                    }
                    // Forward steps stop at the last frame.
                    if (parent.frameTime < parent.frameNames.length - 1) {
                        parent.applet.SimMainF.stepValue(parent, 1);
                    }
                }
            } else if (i == 9 && dragState == 2) {
                if (parent.playing) {
                    parent.applet.SimMainF.stopObj(parent);
                }
                if (parent.frameTime < parent.frameNames.length - 1) {
                    parent.applet.SimMainF.stepValue(parent, 1);
                }
            }
            break;
        }
        this.buttonsDown = 0;
        // Restores the rule that exactly the selected button is shown pressed, repainting only the
        // buttons whose state changes.
        for (int i = 0; i < 10; i++) {
            int targetState = 0;
            if (i == selected) {
                targetState = 1;
            }
            if (buttonStates[i] != targetState) {
                buttonStates[i] = targetState;
                markDirty(hitAreas[i]);
                markDirty(altHitAreas[i]);
            }
        }
        dragState = 0;
        // Drops the large-pen mask so the next stroke can blend every pixel again.
        paintedMask = null;
        return handled;
    }

    /**
     * Stamps the brush at every point of the line between two buffer points. It steps one pixel
     * along the longer axis and moves one pixel along the shorter one whenever the error term k
     * reaches the longer length. Example: (0,0) to (4,2) stamps (0,0), (1,0), (2,1), (3,1) and
     * (4,2).
     */
    void drawLine(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int xDir = dx >= 0 ? 1 : -1;
        int yDir = dy < 0 ? -1 : 1;
        int adx = Math.abs(dx);
        int ady = Math.abs(dy);
        targetPixels = pixels;
        // A zero-length segment still stamps once, so a press without movement leaves a dot.
        if (dx == 0 && dy == 0) {
            stamp(x1, y1);
        } else if (Math.abs(dx) > Math.abs(dy)) {
            if (dx >= 0) {
                int k = adx / 2;
                int py = y1;
                for (int px = x1; px <= x2; px++) {
                    stamp(px, py);
                    if (k >= adx) {
                        py += yDir;
                        k -= adx;
                    }
                    k += ady;
                }
            } else {
                int k = adx / 2;
                int py = y1;
                for (int px = x1; px >= x2; px--) {
                    stamp(px, py);
                    if (k >= adx) {
                        py += yDir;
                        k -= adx;
                    }
                    k += ady;
                }
            }
        } else if (dy >= 0) {
            int k = ady / 2;
            int px = x1;
            for (int py = y1; py <= y2; py++) {
                stamp(px, py);
                if (k >= ady) {
                    px += xDir;
                    k -= ady;
                }
                k += adx;
            }
        } else {
            int k = ady / 2;
            int px = x1;
            for (int py = y1; py >= y2; py--) {
                stamp(px, py);
                if (k >= ady) {
                    px += xDir;
                    k -= ady;
                }
                k += adx;
            }
        }
    }

    /**
     * Paints the brush disc centred at (x, y) into targetPixels. It scans the square of
     * ±padX/±padY and skips points that are off the page or outside the radius. Inner pixels are
     * replaced by brushValue; rim pixels, or every pixel when paintedMask is set, are mixed with
     * softValue.
     */
    void stamp(int x, int y) {
        byte brush = (byte) softValue;
        // Splits softValue into alpha v0 and the blue, green and red fields v1–v3.
        int v0 = brush >> 6 & 3;
        int v1 = brush >> 4 & 3;
        int v2 = brush >> 2 & 3;
        int v3 = brush & 3;
        if (paintedMask == null) {
            for (int k = y - padY; k <= y + padY; k++) {
                if (k >= 0 && k < height) {
                    // dstIdx starts at the left edge of the scan row and advances by one per
                    // column, including skipped columns, so it stays on (l, k).
                    int dstIdx = width * k + x - padX;
                    for (int l = x - padX; l <= x + padX; l++) {
                        int dist = (k - y) * (k - y) + (l - x) * (l - x);
                        if (l >= 0 && l < width && dist < brushRadiusSq) {
                            if (dist > softLimit) {
                                byte srcVal = targetPixels[dstIdx];
                                int bv0 = srcVal >> 6 & 3;
                                int bv1 = srcVal >> 4 & 3;
                                int bv2 = srcVal >> 2 & 3;
                                int bv3 = srcVal & 3;
                                // Colours are averaged, weighted by the two alphas, and the higher
                                // alpha is kept. ba is at least 1 because the rim is only reached
                                // by pens, whose softValue has alpha 1. Example: a transparent
                                // pixel under a rim of red 3 gives (0 + 3 × 1 + 0) / 1 = 3, so the
                                // result is 64 + 3 = 67.
                                int ba = bv0 + v0;
                                int half = ba / 2;
                                int tv1 = (bv1 * bv0 + v1 * v0 + half) / ba;
                                int tv2 = (bv2 * bv0 + v2 * v0 + half) / ba;
                                int tv3 = (bv3 * bv0 + v3 * v0 + half) / ba;
                                int outAlpha = bv0 > v0 ? bv0 : v0;
                                targetPixels[dstIdx++] = (byte) ((outAlpha * 64) + (tv1 * 16) + (tv2 * 4) + tv3);
                            } else {
                                targetPixels[dstIdx++] = (byte) brushValue;
                            }
                        } else {
                            dstIdx++;
                        }
                    }
                }
            }
        } else {
            // the mask keeps a pixel from being blended more than once per stroke
            for (int k2 = y - padY; k2 <= y + padY; k2++) {
                if (k2 >= 0 && k2 < height) {
                    int dstIdx = width * k2 + x - padX;
                    for (int l2 = x - padX; l2 <= x + padX; l2++) {
                        // This branch has no opaque core: every pixel inside the radius takes the
                        // alpha-weighted mix with softValue.
                        if (l2 >= 0 && l2 < width && (k2 - y) * (k2 - y) + (l2 - x) * (l2 - x) < brushRadiusSq) {
                            if (paintedMask[(bufferWidth * k2) + l2] != 0) {
                                dstIdx++;
                            } else {
                                paintedMask[(bufferWidth * k2) + l2] = 1;
                                byte srcVal = targetPixels[dstIdx];
                                int ev0 = srcVal >> 6 & 3;
                                int ev1 = srcVal >> 4 & 3;
                                int ev2 = srcVal >> 2 & 3;
                                int ev3 = srcVal & 3;
                                int evSum = ev0 + v0;
                                int half = evSum / 2;
                                int ev1Mix = (ev1 * ev0 + v1 * v0 + half) / evSum;
                                int ev2Mix = (ev2 * ev0 + v2 * v0 + half) / evSum;
                                int ev3Mix = (ev3 * ev0 + v3 * v0 + half) / evSum;
                                int evAlpha = ev0 > v0 ? ev0 : v0;
                                targetPixels[dstIdx++] = (byte) ((evAlpha * 64) + (ev1Mix * 16) + (ev2Mix * 4) + ev3Mix);
                            }
                        } else {
                            dstIdx++;
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks every button's hit area and mirrored area for repaint; markDirty ignores the empty
     * mirrored areas.
     */
    void repaintAllButtons() {
        for (int i = 0; i < hitAreas.length; i++) {
            markDirty(hitAreas[i]);
            markDirty(altHitAreas[i]);
        }
    }

    /**
     * Selects button i outside the pointer path. The old button is released and the new one
     * pressed, and the focus object is cleared. The cursor becomes a crosshair for drawing tools,
     * while the arrow (0) passes -1 to the applet's this_mouseMoved.
     */
    void selectButton(int i) {
        buttonStates[selected] = 0;
        markDirty(hitAreas[selected]);
        markDirty(altHitAreas[selected]);
        selected = i;
        if (parent.applet.SimMainF.focusObj != null) {
            parent.applet.SimMainF.focusObj.redrawFlags = 0;
            parent.applet.SimMainF.focusObj.markDirtyUp();
            parent.applet.SimMainF.focusObj = null;
        }
        buttonStates[selected] = 1;
        markDirty(hitAreas[selected]);
        markDirty(altHitAreas[selected]);
        if (selected != 0) {
            if (parent.applet.getCursor().getType() != 1) {
                parent.applet.setCursor(new Cursor(1));
            }
        } else {
            parent.applet.this_mouseMoved(-1);
        }
    }

    /**
     * Encodes every edited frame into a string of at most capacity characters: "W" followed by the
     * lowercase hex of a payload. The payload is one scale byte, then, for each frame that differs
     * from its loader data: a header byte (frame in the low 6 bits, 64 for partial, 128 plus a
     * second byte for frames from 64 up), an optional 8-byte little-endian x, y, width, height
     * box, and encodeBlocks data.
     */
    String exportData(int capacity) {
        byte[] tempBuf = new byte[capacity + 16];
        byte[] dst;
        byte[] packed = null;
        // Flushes the current frame's edits so that packedPages covers it.
        if (needsPack) {
            packDrawData(parent.frameIndex);
            needsPack = false;
        }
        // Each payload byte becomes two hex characters after the one-letter prefix. Capacity 101
        // allows (101 - 1) / 2 = 50 bytes, and the encoding must stay strictly below that.
        int maxPayload = (capacity - 1) / 2;
        if (maxPayload <= 2) {
            return "";
        }
        // scale starts at 1 and stops there if the data fits. Otherwise it moves by 128, 64, 32 …,
        // up after an overflow and down after a fit, and packed keeps the last encoding that
        // fitted. Example: 1 fails, 129 fits, 65 fits, 33 fails, then 49 is tried.
        int scale = 1;
        int step = 128;
        // Binary search for the smallest sampling scale whose encoding fits the payload
        while (true) {
            int pos = 0;
            tempBuf[pos++] = (byte) scale;
            int page = 0;
            while (page < parent.frameNames.length) {
                if (packedPages[page] == null) {
                    page++;
                    continue;
                }
                // Copies the unedited frame from the loader into dst and loads the edited frame
                // into pixels, so the two can be compared.
                loadDrawData(page | 268435456);
                dst = new byte[pixels.length];
                System.arraycopy(pixels, 0, dst, 0, pixels.length);
                loadDrawData(page);
                int x1 = 9999999;
                int x2 = -9999999;
                int y1 = 9999999;
                int y2 = -9999999;
                boolean savePartial = false;
                int idx = 0;
                for (int row = 0; row < bufferHeight; row++) {
                    boolean rowHasDiff = false;
                    for (int col = 0; col < bufferWidth; col++) {
                        // Only differences where either side has alpha are counted; the box from
                        // x1..x2 and y1..y2 spans all of them.
                        if (pixels[idx] != dst[idx] && ((pixels[idx] & 192) != 0 || (dst[idx] & 192) != 0)) {
                            rowHasDiff = true;
                            if (col < x1) {
                                x1 = col;
                            }
                            if (col > x2) {
                                x2 = col;
                            }
                        }
                        idx++;
                    }
                    if (rowHasDiff) {
                        if (row < y1) {
                            y1 = row;
                        }
                        if (row > y2) {
                            y2 = row;
                        }
                    }
                }
                // Frames identical to their loader data are left out of the payload.
                if (y1 > y2) {
                    page++;
                    continue;
                }
                int rectW = x2 - x1;
                int rectH = y2 - y1;
                // Changes smaller than half the frame on both axes are sent as a box. dst is
                // cleared and receives only the edited pixels inside the box widened by 2 × scale,
                // while the header carries the unwidened box.
                if (rectW < bufferWidth / 2 && rectH < bufferHeight / 2) {
                    int left = x1 - (2 * scale);
                    int top = y1 - (2 * scale);
                    int right = x2 + (2 * scale);
                    int bottom = y2 + (2 * scale);
                    if (left < 0) {
                        left = 0;
                    }
                    if (top < 0) {
                        top = 0;
                    }
                    if (right >= bufferWidth) {
                        right = bufferWidth - 1;
                    }
                    if (bottom >= bufferHeight) {
                        bottom = bufferHeight - 1;
                    }
                    savePartial = true;
                    for (int i = 0; i < dst.length; i++) {
                        dst[i] = 0;
                    }
                    for (int j = top; j <= bottom; j++) {
                        for (int k = left; k <= right; k++) {
                            dst[(j * bufferWidth) + k] = pixels[(j * bufferWidth) + k];
                        }
                    }
                }
                // Frames below 64 take one header byte. For example, frame 70 sent partial gives 6
                // | 128 | 64 = 198, followed by 70 >> 6 = 1.
                if (page < 64) {
                    tempBuf[pos] = (byte) ((page & 63) | (savePartial ? 64 : 0));
                    pos++;
                } else {
                    tempBuf[pos] = (byte) ((page & 63) | 128 | (savePartial ? 64 : 0));
                    pos++;
                    tempBuf[pos] = (byte) ((page >> 6) & 255);
                    pos++;
                }
                if (savePartial) {
                    tempBuf[pos] = (byte) (x1 & 255);
                    tempBuf[pos + 1] = (byte) ((x1 >> 8) & 255);
                    tempBuf[pos + 2] = (byte) (y1 & 255);
                    tempBuf[pos + 3] = (byte) ((y1 >> 8) & 255);
                    tempBuf[pos + 4] = (byte) (rectW & 255);
                    tempBuf[pos + 5] = (byte) ((rectW >> 8) & 255);
                    tempBuf[pos + 6] = (byte) (rectH & 255);
                    tempBuf[pos + 7] = (byte) ((rectH >> 8) & 255);
                    pos += 8;
                    pos = encodeBlocks(scale, dst, tempBuf, pos, maxPayload);
                } else {
                    pos = encodeBlocks(scale, pixels, tempBuf, pos, maxPayload);
                }
                // encodeBlocks returns maxPayload on overflow, which ends this attempt.
                if (pos >= maxPayload) {
                    break;
                }
                page++;
            }
            // If it fits, this encoding is kept and a smaller scale is tried; on overflow, a
            // larger one is tried. The search ends when step reaches 0 or when scale 1 fits.
            if (pos < maxPayload) {
                packed = new byte[pos];
                System.arraycopy(tempBuf, 0, packed, 0, pos);
                if (scale > 1 && step > 0) {
                    scale -= step;
                    step /= 2;
                    continue;
                }
            } else if (step > 0) {
                scale += step;
                step /= 2;
                continue;
            }
            break;
        }
        // Comparing frames overwrote pixels, so the current frame is reloaded.
        loadDrawData(parent.frameIndex);
        if (packed == null) {
            return "";
        }
        // Hex-encodes into the front of tempBuf; byte 0xC3 becomes "c3" (nibble 12 → 97 + 12 - 10
        // = 'c').
        int n = 0;
        while (n < packed.length) {
            int nib0 = (packed[n] >> 4) & 15;
            int nib1 = packed[n] & 15;
            if (nib0 <= 9) {
                tempBuf[2 * n] = (byte) (48 + nib0);
            } else {
                tempBuf[2 * n] = (byte) ((97 + nib0) - 10);
            }
            if (nib1 <= 9) {
                tempBuf[(2 * n) + 1] = (byte) (48 + nib1);
            } else {
                tempBuf[(2 * n) + 1] = (byte) ((97 + nib1) - 10);
            }
            n++;
        }
        return new StringBuffer().append("W").append(new String(tempBuf, 0, packed.length * 2)).toString();
    }

    /**
     * Reads a string made by exportData. It skips the leading letter, decodes the hex pairs and
     * clears every cached frame. For each record, it decodes the blocks into pixels, restores the
     * pixels outside a partial box from the loader data, and packs the frame into packedPages.
     * Finally, it reloads the current frame and returns the index after the last byte read.
     */
    int importData(String s) {
        byte[] backup = null;
        byte[] bytes = s.getBytes();
        int bytesLen = (bytes.length - 1) / 2;
        byte[] decoded = new byte[bytesLen];
        int srcIdx = 0;
        char version = (char) bytes[srcIdx++];
        int dstIdx = 0;
        while (srcIdx < bytes.length) {
            int nib0 = bytes[srcIdx++];
            int nib1 = bytes[srcIdx++];
            // Hex digits: '0'–'9' minus 48, 'a'–'f' minus 87, so 'c' (99) gives 12.
            nib0 = nib0 <= 57 ? nib0 - 48 : nib0 - 87;
            nib1 = nib1 <= 57 ? nib1 - 48 : nib1 - 87;
            decoded[dstIdx++] = (byte) ((nib0 * 16) + nib1);
        }
        byte[] finalPayload = decoded;
        // Frames not in the payload fall back to their loader data.
        for (int i = 0; i < parent.frameNames.length; i++) {
            packedPages[i] = null;
        }
        int pos = 0;
        // The first payload byte is the block scale used for every record.
        int scale = finalPayload[pos++] & 255;
        while (pos < finalPayload.length) {
            int pageRef = finalPayload[pos++] & 255;
            int partial = 0;
            // Bit 64 marks a box record; when bit 128 is set, the frame number continues in the
            // next byte, multiplied by 64.
            if ((pageRef & 64) != 0) {
                partial = 1;
                pageRef &= 191;
            }
            if (pageRef >= 128) {
                pageRef = (pageRef & 63) + (finalPayload[pos++] << 6);
            }
            int startX;
            int startY;
            int endX;
            int endY;
            // The box is inclusive at both ends: pixels at endX and endY keep their decoded
            // values.
            if (partial != 0) {
                startX = (finalPayload[pos] & 255) | (finalPayload[pos + 1] << 8);
                startY = (finalPayload[pos + 2] & 255) | (finalPayload[pos + 3] << 8);
                int width = (finalPayload[pos + 4] & 255) | (finalPayload[pos + 5] << 8);
                int height = (finalPayload[pos + 6] & 255) | (finalPayload[pos + 7] << 8);
                endX = startX + width;
                endY = startY + height;
                pos += 8;
            } else {
                startY = 0;
                startX = 0;
                endX = bufferWidth;
                endY = bufferHeight;
            }
            try {
                if (partial != 0) {
                    // Loads the unedited frame first, so that the pixels outside the box come from
                    // it.
                    loadDrawData(pageRef | 268435456);
                    backup = new byte[pixels.length];
                    System.arraycopy(pixels, 0, backup, 0, pixels.length);
                }
                // Decodes the whole frame from blocks; for box records, everything outside the box
                // is then copied back from backup.
                pos = decodeBlocks(scale, pixels, finalPayload, pos);
                if (partial != 0) {
                    for (int y = 0; y < bufferHeight; y++) {
                        if (y < startY || y > endY) {
                            for (int x = 0; x < bufferWidth; x++) {
                                pixels[(y * bufferWidth) + x] = backup[(y * bufferWidth) + x];
                            }
                        } else {
                            for (int x2 = 0; x2 < bufferWidth; x2++) {
                                if (x2 < startX || x2 > endX) {
                                    pixels[(y * bufferWidth) + x2] = backup[(y * bufferWidth) + x2];
                                }
                            }
                        }
                    }
                }
                backup = null;
                packDrawData(pageRef);
            } catch (Exception e) {
                System.err.println("Load WB Data Error.");
            }
        }
        loadDrawData(parent.frameIndex);
        markDirty(centeredBounds);
        return srcIdx;
    }

    /**
     * Expands one encodeBlocks stream at srcOfs into a width × height image in dst, each decoded
     * value covering a scale × scale block, and returns the position after the stream. Each value
     * byte is followed by a count byte: 1 introduces a 2- or 3-byte length, 2–63 is the run
     * length, and anything else belongs to the next value, so the current value stands alone.
     */
    int decodeBlocks(int scale, byte[] dst, byte[] src, int srcOfs) {
        int runLength;
        int blockSize = scale;
        int w = (width + blockSize - 1) / blockSize;
        int h = (height + blockSize - 1) / blockSize;
        byte[] tmp;
        // With scale 1 the grid is the image itself, and decoding goes straight into dst.
        if (w == width && h == height) {
            tmp = dst;
        } else {
            tmp = new byte[w * h];
        }
        int pos = srcOfs;
        int i = 0;
        while (i < w * h) {
            byte val = src[pos++];
            int count;
            if (pos < src.length) {
                count = src[pos++];
            } else {
                count = val;
                pos++;
            }
            if (count == 1) {
                int nextByte = src[pos++];
                // High bit clear: a 15-bit length in two bytes; high bit set: a 23-bit length in
                // three bytes. Example: value, 1, 0x01, 0x2C gives a run of 300.
                if ((nextByte & 128) == 0) {
                    runLength = (nextByte << 8) + (src[pos++] & 255);
                } else {
                    runLength = ((nextByte & 127) << 16) + ((src[pos++] & 255) << 8) + (src[pos++] & 255);
                }
            } else if (count < 2 || count > 63) {
                runLength = 1;
                pos--;
            } else {
                runLength = count;
            }
            for (int j = 0; j < runLength; j++) {
                tmp[i++] = val;
            }
        }
        // Nearest-block expansion: pixel (x, y) takes block (x / scale, y / scale); with scale 3,
        // pixel (7, 4) reads block (2, 1).
        for (int y = 0; y < height; y++) {
            int srcRow = y / blockSize;
            for (int x = 0; x < width; x++) {
                dst[(y * width) + x] = tmp[(srcRow * w) + (x / blockSize)];
            }
        }
        return pos;
    }

    /**
     * Writes src, averaged over scale × scale blocks, into dst at dstOfs as the run-length stream
     * that decodeBlocks reads. It returns the new end, or dstLen once the output passes dstLen.
     */
    int encodeBlocks(int scale, byte[] src, byte[] dst, int dstOfs, int dstLen) {
        int blockSize = scale;
        int w = (width + blockSize) - 1;
        int h = (height + blockSize) - 1;
        int cols = w / blockSize;
        int rows = h / blockSize;
        byte[] tmp;
        // For scale 1 the grid equals the page, and src is encoded unchanged.
        if (cols != width || rows != height) {
            tmp = new byte[cols * rows];
            int y = 0;
            while (y < rows) {
                int x = 0;
                while (x < cols) {
                    int totalCount = 0;
                    int opaqueCount = 0;
                    int alpha = 0;
                    int green = 0;
                    int red = 0;
                    int blue = 0;
                    tmp[(y * cols) + x] = 0;
                    int yy = y * blockSize;
                    // Blocks at the right and bottom edges average only the pixels inside the
                    // page.
                    while (yy < (y + 1) * blockSize && yy < height) {
                        int xx = x * blockSize;
                        while (xx < (x + 1) * blockSize && xx < width) {
                            int px = src[(yy * width) + xx];
                            // Alpha is averaged over all pixels of the block, colour only over
                            // pixels with alpha, each rounded half up. Example: a 2 × 2 block with
                            // two pixels of alpha 3 and blue 3 and two transparent ones gives
                            // alpha (6 + 2) / 4 = 2 and blue (6 + 1) / 2 = 3, so 128 + 48 = 176.
                            alpha += (px >> 6) & 3;
                            totalCount++;
                            if (((px >> 6) & 3) != 0) {
                                blue += (px >> 4) & 3;
                                green += (px >> 2) & 3;
                                red += (px >> 0) & 3;
                                opaqueCount++;
                            }
                            xx++;
                        }
                        yy++;
                    }
                    // A block with no visible pixel stays 0.
                    if (opaqueCount != 0) {
                        int halfTotal = totalCount / 2;
                        int halfOpaque = opaqueCount / 2;
                        tmp[(y * cols) + x] = (byte) ((((((alpha + halfTotal) / totalCount) * 64) + (((blue + halfOpaque) / opaqueCount) * 16)) + (((green + halfOpaque) / opaqueCount) * 4)) + ((red + halfOpaque) / opaqueCount));
                    }
                    x++;
                }
                y++;
            }
        } else {
            tmp = src;
        }
        int run = 0;
        int runValue = tmp[0];
        // Zero-alpha values are folded to 0, so every value byte is 0 or at least 64 and can never
        // be read as a count.
        if ((runValue & 192) == 0) {
            runValue = 0;
        }
        int row = 0;
        while (row < rows) {
            int col = 0;
            while (col < cols) {
                int val = tmp[(row * cols) + col];
                if ((val & 192) == 0) {
                    val = 0;
                }
                if (val == runValue) {
                    run++;
                } else {
                    // run is the number of equal values. A run of 1 writes only the value; 2–63
                    // writes the value and the count; up to 32767 writes the value, 1 and a 2-byte
                    // length; anything longer writes the value, 1 and a 3-byte length with its top
                    // bit set.
                    if (run == 1) {
                        dst[dstOfs] = (byte) runValue;
                        dstOfs++;
                    } else if (run <= 63) {
                        dst[dstOfs] = (byte) runValue;
                        dst[dstOfs + 1] = (byte) run;
                        dstOfs += 2;
                    } else if (run <= 32767) {
                        dst[dstOfs] = (byte) runValue;
                        dst[dstOfs + 1] = 1;
                        dst[dstOfs + 2] = (byte) (run >> 8);
                        dst[dstOfs + 3] = (byte) (run & 255);
                        dstOfs += 4;
                    } else {
                        dst[dstOfs] = (byte) runValue;
                        dst[dstOfs + 1] = 1;
                        dst[dstOfs + 2] = (byte) (run >> 16 | 128);
                        dst[dstOfs + 3] = (byte) (run >> 8);
                        dst[dstOfs + 4] = (byte) (run & 255);
                        dstOfs += 5;
                    }
                    // Checked after each run. dst needs a few spare bytes past dstLen, because a
                    // run of up to five bytes is written before the check.
                    if (dstOfs > dstLen) {
                        return dstLen;
                    }
                    runValue = val;
                    run = 1;
                }
                col++;
            }
            row++;
        }
        // Flushes the final run after the grid ends.
        if (run == 1) {
            dst[dstOfs] = (byte) runValue;
            dstOfs++;
        } else if (run <= 63) {
            dst[dstOfs] = (byte) runValue;
            dst[dstOfs + 1] = (byte) run;
            dstOfs += 2;
        } else if (run <= 32767) {
            dst[dstOfs] = (byte) runValue;
            dst[dstOfs + 1] = 1;
            dst[dstOfs + 2] = (byte) (run >> 8);
            dst[dstOfs + 3] = (byte) (run & 255);
            dstOfs += 4;
        } else {
            dst[dstOfs] = (byte) runValue;
            dst[dstOfs + 1] = 1;
            dst[dstOfs + 2] = (byte) (run >> 16 | 128);
            dst[dstOfs + 3] = (byte) (run >> 8);
            dst[dstOfs + 4] = (byte) (run & 255);
            dstOfs += 5;
        }
        if (dstOfs > dstLen) {
            return dstLen;
        }
        return dstOfs;
    }

    /**
     * Grows dirtyRect to cover r (in centred coordinates) and raises the applet's repaint request
     * flag. Empty rectangles, such as unused mirrored hit areas, change nothing.
     */
    void markDirty(Rectangle r) {
        if (r.isEmpty()) {
            return;
        }
        if (!dirty) {
            dirtyRect = new Rectangle(r);
        } else {
            dirtyRect = dirtyRect.union(r);
        }
        dirty = true;
        parent.applet.UpDateDispReqF = true;
    }

    /**
     * Reduces a 0xRRGGBB colour to the byte format with alpha 3 by keeping the top two bits of
     * each channel; 255 (blue 255) gives 192 + 3 × 16 = 240.
     */
    int rgbToPaletteIndex(int color) {
        int r = (color >> 16) & 255;
        int g = (color >> 8) & 255;
        int b = color & 255;
        return 192 + (b / 64 * 16) + ((g / 64) * 4) + (r / 64);
    }

    /**
     * Copies one 50 × 50 cell of buttonSheet into pc as ARGB ints, spreading each 2-bit field over
     * 0–255 in steps of 85. Cell c lies in column c % 9 and row c / 9, so cell 13 starts at x 200,
     * y 50.
     */
    void fillButtonImage(int cell, PixelCanvas pc) {
        int dstIdx = 0;
        int ox = 50 * (cell % 9);
        int oy = 50 * (cell / 9);
        for (int y = 0; y < 50; y++) {
            for (int x = 0; x < 50; x++) {
                int packed = buttonSheet[(450 * (oy + y)) + x + ox];
                int alpha = ((packed >> 6) & 3) * 255 / 3;
                int blue = ((packed >> 4) & 3) * 255 / 3;
                int green = ((packed >> 2) & 3) * 255 / 3;
                int red = ((packed >> 0) & 3) * 255 / 3;
                pc.pixels[dstIdx] = (alpha * 16777216) + (red * 65536) + (green * 256) + blue;
                dstIdx++;
            }
        }
    }

    /**
     * Places the ten buttons along a page edge according to layoutMode and spacing, fills their
     * hit areas and mapping matrices, and resets the states so that only selected is pressed.
     * Modes 0–1 stack them at the right and 2–5 at the left, odd modes from the top, even ones
     * ending at the bottom. Modes 6–8 centre the column vertically. Modes 9 and up form a row
     * placed by (mode - 9) % 3, at the bottom below 12. Modes 4, 5 and 8 add a mirrored copy at
     * the right.
     */
    void layoutButtons() {
        int mirror = 0;
        int shownCount = 10;
        // With one frame the three page buttons are hidden, so seven buttons are laid out as a
        // group.
        if (parent.frameNames.length == 1) {
            shownCount = 7;
        }
        for (int button = 0; button < 10; button++) {
            buttonStates[button] = 0;
        }
        buttonStates[selected] = 1;
        // The step between buttons is gridH / 12, and a button is btnH high. Height 600 with
        // spacing 3 gives btnH 35 and a step of 420 / 12 = 35. btnW keeps the page's aspect ratio,
        // so with width 800 it is 46.
        int unit = (height / 12) * (10 - spacing);
        int btnH = unit / 10;
        int gridH = (height * (10 - spacing)) / 10;
        int btnW = (width * btnH) / height;
        for (int i = 0; i < 10; i++) {
            int yPos;
            int xPos;
            if (layoutMode <= 5) {
                if (layoutMode >= 4) {
                    mirror = 1;
                }
                if (layoutMode % 2 != 0) {
                    yPos = (i * gridH) / 12;
                } else {
                    // Even modes count up from the bottom, so the last shown button starts at
                    // height - gridH / 12.
                    yPos = height - (((shownCount - i) * gridH) / 12);
                }
                if (layoutMode / 2 == 0) {
                    xPos = width - btnW;
                } else {
                    xPos = 0;
                }
            } else if (layoutMode <= 8) {
                if (layoutMode == 8) {
                    mirror = 1;
                }
                int offset = (height - ((gridH * shownCount) / 10)) / 2;
                if (offset < 0) {
                    offset = 0;
                }
                yPos = offset + ((i * gridH) / 12);
                if (layoutMode == 6) {
                    xPos = width - btnW;
                } else {
                    xPos = 0;
                }
            } else {
                if ((layoutMode - 9) % 3 == 0) {
                    xPos = width - (shownCount * btnW);
                } else if ((layoutMode - 9) % 3 == 1) {
                    xPos = 0;
                } else {
                    xPos = (width - (shownCount * btnW)) / 2;
                }
                if (xPos < 0) {
                    xPos = 0;
                }
                xPos += i * btnW;
                if (layoutMode < 12) {
                    yPos = height - btnH;
                } else {
                    yPos = 0;
                }
            }
            // (x1, y1) is the button centre in centred coordinates; the hit area is the btnW ×
            // btnH box around it.
            int x1 = xPos - (width / 2 - btnW / 2);
            int y1 = yPos - (height / 2 - btnH / 2);
            double sx = ((double) btnW) / 50.0d;
            double sy = ((double) btnH) / 50.0d;
            hitAreas[i].x = x1 - (btnW / 2);
            hitAreas[i].y = y1 - (btnH / 2);
            hitAreas[i].width = btnW;
            hitAreas[i].height = btnH;
            // Entries 0–5 map a page point into the image: u = (x - x1) / sx and v = (y - y1) /
            // sy, with sx = btnW / 50. Entries 6–11 are the inverse: x = sx·u + x1.
            buttonMatrices[i][0] = 1.0d / sx;
            buttonMatrices[i][1] = 0.0d;
            buttonMatrices[i][2] = ((double) (-x1)) / sx;
            buttonMatrices[i][3] = 0.0d;
            buttonMatrices[i][4] = 1.0d / sy;
            buttonMatrices[i][5] = ((double) (-y1)) / sy;
            buttonMatrices[i][6] = sx;
            buttonMatrices[i][7] = 0.0d;
            buttonMatrices[i][8] = (double) x1;
            buttonMatrices[i][9] = 0.0d;
            buttonMatrices[i][10] = sy;
            buttonMatrices[i][11] = (double) y1;
            // The mirrored copy keeps the same y and sits flush against the right edge.
            if (mirror != 0) {
                int mirrorXPos = width - btnW;
                int mx = mirrorXPos - (width / 2 - btnW / 2);
                int my = y1;
                altHitAreas[i].x = mx - (btnW / 2);
                altHitAreas[i].y = y1 - (btnH / 2);
                altHitAreas[i].width = btnW;
                altHitAreas[i].height = btnH;
                altButtonMatrices[i][0] = 1.0d / sx;
                altButtonMatrices[i][1] = 0.0d;
                altButtonMatrices[i][2] = ((double) (-mx)) / sx;
                altButtonMatrices[i][3] = 0.0d;
                altButtonMatrices[i][4] = 1.0d / sy;
                altButtonMatrices[i][5] = ((double) (-my)) / sy;
                altButtonMatrices[i][6] = sx;
                altButtonMatrices[i][7] = 0.0d;
                altButtonMatrices[i][8] = (double) mx;
                altButtonMatrices[i][9] = 0.0d;
                altButtonMatrices[i][10] = sy;
                altButtonMatrices[i][11] = (double) my;
            } else {
                // Without mirroring, the alternate area is empty, so contains() and intersections
                // never match it.
                altHitAreas[i].x = -1;
                altHitAreas[i].y = -1;
                altHitAreas[i].width = 0;
                altHitAreas[i].height = 0;
            }
        }
    }

    /**
     * Renders the current frame number as text into a scratch AWT image and reads it back with
     * PixelGrabber. It then rebuilds button 8's normal (16) and pressed (17) images from it. From
     * frame 100 on, the font shrinks to 2/3 of 44, i.e. 29.
     */
    void renderPageLabel() {
        int labelW = buttonImages[16].width;
        int labelH = buttonImages[16].height;
        SimObject page = parent;
        int size = 44;
        int black = -16777216;
        String number = ValueUtil.intToString(parent.frameIndex);
        Image image = page.applet.createImage(labelW, labelH);
        MediaTracker mt = page.applet.mediaTracker;
        mt.addImage(image, 50);
        Graphics g;
        try {
            g = image.getGraphics();
        } catch (Exception e) {
            return;
        }
        int[] grabbed = new int[labelW * labelH];
        PixelGrabber grabber = new PixelGrabber(image, 0, 0, labelW, labelH, grabbed, 0, labelW);
        int fontSize;
        if (parent.frameIndex < 100) {
            fontSize = size;
        } else {
            fontSize = (size * 2) / 3;
        }
        g.setFont(new Font("Dialog", 0, fontSize));
        // A single digit is shifted right by size / 4 + 1 = 12 pixels; three or more digits sit
        // higher, at baseline 36 instead of 42.
        if (number.length() == 1) {
            g.drawString(number, (size / 4) + 1, size - 2);
        } else if (number.length() == 2) {
            g.drawString(number, 0, size - 2);
        } else {
            g.drawString(number, 0, size - 8);
        }
        g.dispose();
        // Waits on tracker id 50 before removing the image and grabbing its pixels. An interrupt
        // while grabbing, or the ABORT status bit (128), leaves the label images unchanged.
        try {
            mt.waitForID(50);
        } catch (InterruptedException e2) {
        }
        mt.removeImage(image, 50);
        try {
            grabber.grabPixels();
        } catch (InterruptedException e3) {
            System.err.println("interrupted waiting for pixels!");
            return;
        }
        if ((grabber.getStatus() & 128) != 0) {
            System.err.println("image fetch aborted or errored");
            return;
        }
        buttonImages[16].fill(0);
        for (int y = 0; y < labelH; y++) {
            for (int x = 0; x < labelW; x++) {
                // Pixels whose RGB bits are all zero become opaque black strokes of the digits;
                // the others stay transparent.
                if ((grabbed[(y * labelW) + x] & 16777215) == 0) {
                    buttonImages[16].pixels[(y * buttonImages[16].width) + x] = black;
                }
            }
        }
        // Transparent pixels in columns 2–47 are filled with one fixed backdrop value, leaving two
        // clear columns at each side.
        for (int y2 = 0; y2 < 50; y2++) {
            for (int x2 = 2; x2 < 48; x2++) {
                if (buttonImages[16].pixels[(y2 * 50) + x2] == 0) {
                    buttonImages[16].pixels[(y2 * 50) + x2] = -2130706433;
                }
            }
        }
        // The pressed image is the normal one shifted 2 pixels right and down, with its top two
        // rows and left two columns left clear.
        buttonImages[17].fill(0);
        for (int y3 = 2; y3 < 50; y3++) {
            for (int x3 = 2; x3 < 50; x3++) {
                buttonImages[17].pixels[(y3 * 50) + x3] = buttonImages[16].pixels[(50 * (y3 - 2)) + x3 - 2];
            }
        }
    }

    /**
     * Paints the ink and the buttons onto canvas, whose bounds are in centred coordinates, clipped
     * to the page. During a frame transition (getFrameProgress above 1e-10), the current and next
     * frames are rendered to ARGB and passed through the applet's AnimEffect before drawing.
     * Otherwise pixels are blended directly. It returns false in every case.
     */
    boolean paintOverlay(PixelCanvas canvas) {
        Rectangle canvasRect = new Rectangle(canvas.bounds);
        canvasRect.x += width / 2;
        canvasRect.y += height / 2;
        Rectangle clipped = canvasRect.intersection(canvasBounds);
        if (clipped.isEmpty()) {
            return false;
        }
        double progress = parent.getFrameProgress();
        if (progress > 1.0E-10d) {
            PixelCanvas fromPage;
            PixelCanvas toPage = null;
            fromPage = new PixelCanvas(0, 0, bufferWidth, bufferHeight);
            loadPageInto(fromPage, -1);
            // With a single frame there is no next frame, so toPage stays null for AnimEffect.
            if (parent.frameNames.length != 1) {
                toPage = new PixelCanvas(0, 0, bufferWidth, bufferHeight);
                loadPageInto(toPage, (parent.frameIndex + 1) % parent.frameNames.length);
            }
            parent.applet.AnimEffect.apply(fromPage, toPage, parent.transition, progress, parent);
            int dstW = canvas.bounds.width;
            for (int row = 0; row < clipped.height; row++) {
                // Row starts of the clipped area, in the canvas (relative to its bounds) and in
                // the page buffer.
                int dstIdx = ((row + clipped.y) - canvasRect.y) * dstW + (clipped.x - canvasRect.x);
                int srcIdx = ((row + clipped.y) * bufferWidth) + clipped.x;
                for (int col = 0; col < clipped.width; col++) {
                    int dstPixel = canvas.pixels[dstIdx];
                    int srcPixel = fromPage.pixels[srcIdx];
                    srcIdx++;
                    if (srcPixel == 0) {
                        dstIdx++;
                    } else {
                        int alpha = (srcPixel >> 24) & 255;
                        if (alpha == 0) {
                            dstIdx++;
                        } else {
                            int r = (srcPixel >> 16) & 255;
                            int g = (srcPixel >> 8) & 255;
                            int b = (srcPixel >> 0) & 255;
                            int newPixel;
                            // Full alpha replaces the canvas pixel. Partial alpha mixes each
                            // channel as (dst × (256 - a) + src × a) >> 8 and leaves the result
                            // opaque. Example: a = 85 over 255 with ink 0 gives 255 × 171 >> 8 =
                            // 170.
                            if (alpha == 255) {
                                newPixel = -16777216 | (r * 65536) | (g * 256) | b;
                            } else {
                                int invA = 256 - alpha;
                                newPixel = (-16777216 | ((((((dstPixel >> 16) & 255) * invA) + (r * alpha)) >> 8) * 65536) | ((((((dstPixel >> 8) & 255) * invA) + (g * alpha)) >> 8) * 256)) | ((((dstPixel & 255) * invA) + (b * alpha)) >> 8);
                            }
                            canvas.pixels[dstIdx] = newPixel;
                            dstIdx++;
                        }
                    }
                }
            }
        } else {
            int dstW2 = canvas.bounds.width;
            for (int row2 = 0; row2 < clipped.height; row2++) {
                int dstIdx2 = ((row2 + clipped.y) - canvasRect.y) * dstW2 + (clipped.x - canvasRect.x);
                int srcIdx2 = ((row2 + clipped.y) * bufferWidth) + clipped.x;
                for (int col2 = 0; col2 < clipped.width; col2++) {
                    int dstPixel2 = canvas.pixels[dstIdx2];
                    byte srcPixel2 = pixels[srcIdx2];
                    srcIdx2++;
                    if (srcPixel2 == 0) {
                        dstIdx2++;
                    } else {
                        // Ink alpha levels 1, 2 and 3 become 85, 170 and 255.
                        int inkAlpha = ((srcPixel2 >> 6) & 3) * 255 / 3;
                        if (inkAlpha == 0) {
                            dstIdx2++;
                        } else {
                            int inkBlue = ((srcPixel2 >> 4) & 3) * 255 / 3;
                            int inkGreen = ((srcPixel2 >> 2) & 3) * 255 / 3;
                            int inkRed = ((srcPixel2 >> 0) & 3) * 255 / 3;
                            int newPixel2;
                            if (inkAlpha == 255) {
                                newPixel2 = -16777216 | (inkRed * 65536) | (inkGreen * 256) | inkBlue;
                            } else {
                                int invA2 = 256 - inkAlpha;
                                newPixel2 = (-16777216 | ((((((dstPixel2 >> 16) & 255) * invA2) + (inkRed * inkAlpha)) >> 8) * 65536) | ((((((dstPixel2 >> 8) & 255) * invA2) + (inkGreen * inkAlpha)) >> 8) * 256)) | ((((dstPixel2 & 255) * invA2) + (inkBlue * inkAlpha)) >> 8);
                            }
                            canvas.pixels[dstIdx2] = newPixel2;
                            dstIdx2++;
                        }
                    }
                }
            }
        }
        // Another focused object draws its selection frame over the ink.
        if (parent.applet.SimMainF.focusObj != null && parent.applet.SimMainF.focusObj != parent) {
            parent.applet.SimMainF.focusObj.drawSelectionFrame(canvas, canvas.bounds, parent);
        }
        // Buttons are drawn last, except 7–9 when there is only one frame. Image index i × 2 +
        // state picks the pressed or normal image, drawn at both the main and the mirrored
        // position.
        if (!readOnly) {
            for (int i = 0; i < 10; i++) {
                if (i < 7 || parent.frameNames.length != 1) {
                    Rectangle hitClip = canvas.bounds.intersection(hitAreas[i]);
                    if (!hitClip.isEmpty()) {
                        buttonImages[(i * 2) + buttonStates[i]].drawTransformed(canvas, hitClip, buttonMatrices[i], 255, 25.0d, 25.0d);
                    }
                    Rectangle altClip = canvas.bounds.intersection(altHitAreas[i]);
                    if (!altClip.isEmpty()) {
                        buttonImages[(i * 2) + buttonStates[i]].drawTransformed(canvas, altClip, altButtonMatrices[i], 255, 25.0d, 25.0d);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Composites one frame's ink onto canvas at the canvas size. -1 uses the current buffer; other
     * values decode the loader entry for that frame, without using packedPages. A missing entry
     * leaves canvas untouched. Decoding and scaling follow loadDrawData and scaleBitmap but write
     * into local arrays, so pixels is not changed.
     */
    void loadPageInto(PixelCanvas canvas, int page) {
        byte[] cache;
        int sw;
        int sh;
        int dstW = canvas.width;
        int dstH = canvas.height;
        if (page != -1) {
            int entry = parent.loader.indexOf(new StringBuffer().append("DrawData.").append(page).toString());
            if (entry == -1) {
                return;
            }
            parent.loader.setPosition(entry, 0);
            sw = parent.loader.readInt(entry);
            sh = parent.loader.readInt(entry);
            byte[] data = parent.loader.data;
            int offset = parent.loader.positions[entry];
            cache = new byte[sw * (sh + 2)];
            int di = 0;
            while (di < sw * sh) {
                byte code = (byte) (data[offset] & 255);
                offset++;
                if (code == 0 || (code & 192) != 0) {
                    cache[di] = code;
                    di++;
                } else {
                    int run = code & 63;
                    if (run == 60) {
                        run = data[offset] & 255;
                        offset++;
                    } else if (run == 61) {
                        run = ((data[offset] & 255) << 8) | (data[offset + 1] & 255);
                        offset += 2;
                    } else if (run == 62) {
                        run = ((data[offset] & 255) << 16) | ((data[offset + 1] & 255) << 8) | (data[offset + 2] & 255);
                        offset += 3;
                    } else if (run == 63) {
                        run = ((data[offset] & 255) << 24) | ((data[offset + 1] & 255) << 16) | ((data[offset + 2] & 255) << 8) | (data[offset + 3] & 255);
                        offset += 4;
                    }
                    int count = run + 1;
                    if (di + count > sw * sh) {
                        count = (sw * sh) - di;
                    }
                    byte fill = (byte) (data[offset] & 255);
                    offset++;
                    for (int k = 0; k < count; k++) {
                        cache[di + k] = fill;
                    }
                    di += count;
                }
            }
        } else {
            cache = pixels;
            sw = bufferWidth;
            sh = bufferHeight;
        }
        // Sizes that differ from the canvas are resampled exactly as in scaleBitmap.
        if (sw != dstW || sh != dstH) {
            int maxX = sw - 1;
            int maxY = sh - 1;
            byte[] scaled = new byte[dstW * (dstH + 2)];
            int di = 0;
            for (int dy = 0; dy < dstH; dy++) {
                int sy = (dy * sh) / dstH;
                int fy = 256 - ((256 * dy * sh) / dstH - (sy * 256));
                for (int dx = 0; dx < dstW; dx++) {
                    int sx = (dx * sw) / dstW;
                    int fx = (256 * dx * sw) / dstW - (sx * 256);
                    int fx2 = 256 - fx;
                    int si = (sy * sw) + sx;
                    int c00 = cache[si++] & 255;
                    int c10;
                    int c01;
                    int c11;
                    if (sx >= maxX) {
                        c10 = c00;
                        if (sy >= maxY) {
                            c01 = c00;
                            c11 = c00;
                        } else {
                            int below = si + (sw - 1);
                            c01 = cache[below] & 255;
                            c11 = c01;
                        }
                    } else {
                        c10 = cache[si] & 255;
                        if (sy >= maxY) {
                            c01 = c00;
                            c11 = c10;
                        } else {
                            int below = si + (sw - 1);
                            c01 = cache[below] & 255;
                            c11 = cache[below + 1] & 255;
                        }
                    }
                    if ((c00 | c10 | c01 | c11) <= 63) {
                        di++;
                    } else {
                        int w00 = (c00 >> 6) * fx2;
                        int w10 = (c10 >> 6) * fx;
                        int topWeight = w00 + w10;
                        int topR = 0;
                        int topG = 0;
                        int topB = 0;
                        if (topWeight != 0) {
                            topR = 16 * (((c00 & 3) * w00) + ((c10 & 3) * w10)) / topWeight;
                            topG = 4 * (((c00 & 12) * w00) + ((c10 & 12) * w10)) / topWeight;
                            topB = (((c00 & 48) * w00) + ((c10 & 48) * w10)) / topWeight;
                        }
                        int w01 = (c01 >> 6) * fx2;
                        int w11 = (c11 >> 6) * fx;
                        int bottomWeight = w01 + w11;
                        int bottomR = 0;
                        int bottomG = 0;
                        int bottomB = 0;
                        if (bottomWeight != 0) {
                            bottomR = 16 * (((c01 & 3) * w01) + ((c11 & 3) * w11)) / bottomWeight;
                            bottomG = 4 * (((c01 & 12) * w01) + ((c11 & 12) * w11)) / bottomWeight;
                            bottomB = (((c01 & 48) * w01) + ((c11 & 48) * w11)) / bottomWeight;
                        }
                        int total = topWeight + bottomWeight;
                        int mixR = 0;
                        int mixG = 0;
                        int mixB = 0;
                        if (total != 0) {
                            mixR = (topR * topWeight + bottomR * bottomWeight) / total;
                            mixG = (topG * topWeight + bottomG * bottomWeight) / total;
                            mixB = (topB * topWeight + bottomB * bottomWeight) / total;
                        }
                        int rv = (mixR + 8) / 16;
                        int gv = (mixG + 8) / 16;
                        int bv = (mixB + 8) / 16;
                        int av = (total + 256) / 512;
                        scaled[di++] = (byte) ((av * 64) + (bv * 16) + (gv * 4) + rv);
                    }
                }
            }
            cache = scaled;
        }
        // cache is now canvas-sized and is indexed with the canvas width.
        for (int row = 0; row < dstH; row++) {
            for (int col = 0; col < dstW; col++) {
                int dstPixel = canvas.pixels[(row * dstW) + col];
                byte packed = cache[(row * dstW) + col];
                if (packed != 0) {
                    int alpha = ((packed >> 6) & 3) * 255 / 3;
                    if (alpha != 0) {
                        int blue = ((packed >> 4) & 3) * 255 / 3;
                        int green = ((packed >> 2) & 3) * 255 / 3;
                        int red = ((packed >> 0) & 3) * 255 / 3;
                        int newPixel;
                        if (alpha == 255) {
                            newPixel = -16777216 | (red * 65536) | (green * 256) | blue;
                        } else if ((dstPixel >> 24) == 0) {
                            newPixel = (alpha * 16777216) | (red * 65536) | (green * 256) | blue;
                        } else {
                            int invA = 256 - alpha;
                            newPixel = (Math.max((dstPixel >> 24) & 255, alpha) * 16777216) | ((((((dstPixel >> 16) & 255) * invA) + (red * alpha)) >> 8) * 65536) | ((((((dstPixel >> 8) & 255) * invA) + (green * alpha)) >> 8) * 256) | ((((dstPixel & 255) * invA) + (blue * alpha)) >> 8);
                        }
                        canvas.pixels[(row * dstW) + col] = newPixel;
                    }
                }
            }
        }
    }

    /**
     * Blends the current buffer into canvas by nearest-pixel lookup, mapping each centred canvas
     * point to the buffer through the page-to-buffer size ratio, so a buffer of any size fills the
     * page. Example: with page width 400 and buffer width 200, x = -200 maps to 0 and x = 199 to
     * 199.
     */
    void compositeCanvas(PixelCanvas canvas) {
        Rectangle area = canvas.bounds;
        int pageW = parent.width;
        int pageH = parent.height;
        for (int y = area.y; y < area.y + area.height; y++) {
            int yy = ((y + (pageH / 2)) * bufferHeight) / pageH;
            if (yy >= 0 && yy < bufferHeight) {
                for (int x = area.x; x < area.x + area.width; x++) {
                    int xx = ((x + (pageW / 2)) * bufferWidth) / pageW;
                    if (xx >= 0 && xx < bufferWidth) {
                        int dstPixel = canvas.pixels[((y - area.y) * canvas.width) + (x - area.x)];
                        byte packed = pixels[(yy * bufferWidth) + xx];
                        if (packed != 0) {
                            int alpha = ((packed >> 6) & 3) * 255 / 3;
                            if (alpha != 0) {
                                int blue = ((packed >> 4) & 3) * 255 / 3;
                                int green = ((packed >> 2) & 3) * 255 / 3;
                                int red = ((packed >> 0) & 3) * 255 / 3;
                                int newPixel;
                                if (alpha == 255) {
                                    newPixel = -16777216 | (red * 65536) | (green * 256) | blue;
                                } else if ((dstPixel >> 24) == 0) {
                                    newPixel = (alpha * 16777216) | (red * 65536) | (green * 256) | blue;
                                } else {
                                    int invA = 256 - alpha;
                                    int outAlpha = Math.max((dstPixel >> 24) & 255, alpha);
                                    newPixel = (outAlpha * 16777216) | ((((((dstPixel >> 16) & 255) * invA) + (red * alpha)) >> 8) * 65536) | ((((((dstPixel >> 8) & 255) * invA) + (green * alpha)) >> 8) * 256) | ((((dstPixel & 255) * invA) + (blue * alpha)) >> 8);
                                }
                                canvas.pixels[((y - area.y) * canvas.width) + (x - area.x)] = newPixel;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds all twenty button images. The page label comes first. The arrow and the pens come
     * from marked cells recoloured with their colours, and the other buttons are copied from fixed
     * cells. Finally the normal images are set to half alpha. Button 8 is skipped in the loop so
     * that the label is not overwritten.
     */
    void buildButtonImages() {
        renderPageLabel();
        for (int i = 0; i < 10; i++) {
            int cell = i;
            if (i == 8) {
                continue;
            }
            if (i == 0 || (i >= 2 && i <= 6)) {
                int size;
                int color;
                int penCell;
                // The arrow uses cell 2 with colour -1. Pens use cell 4 when their size is 0 and
                // cell 5 otherwise, with button i taking the buttonSizes and buttonColors entries
                // of i - 1.
                if (i == 0) {
                    size = 0;
                    color = -1;
                    penCell = 2;
                } else {
                    size = buttonSizes[i - 1];
                    color = buttonColors[i - 1];
                    if (size == 0) {
                        penCell = 4;
                    } else {
                        penCell = 5;
                    }
                }
                fillButtonImage(penCell, buttonImages[i * 2]);
                fillButtonImage(penCell + 9, buttonImages[(i * 2) + 1]);
                for (int pressed = 0; pressed < 2; pressed++) {
                    // contrast sets each channel to 0 when the pen's channel is 128 or more and to
                    // 255 otherwise, so the size ring stands out from the pen colour.
                    int red = (color >> 16) & 255;
                    int green = (color >> 8) & 255;
                    int blue = (color >> 0) & 255;
                    int invR;
                    if (red >= 128) {
                        invR = 0;
                    } else {
                        invR = 255;
                    }
                    int invG;
                    if (green >= 128) {
                        invG = 0;
                    } else {
                        invG = 255;
                    }
                    int invB;
                    if (blue >= 128) {
                        invB = 0;
                    } else {
                        invB = 255;
                    }
                    int contrast = (invR * 65536) + (invG * 256) + invB;
                    int markX = -1;
                    int markY = -1;
                    // Pixels equal to either of two marker values are painted in the pen colour.
                    // The last pixel holding the first marker value becomes the centre of the size
                    // ring.
                    for (int j = 0; j < 2500; j++) {
                        int pixel = buttonImages[(i * 2) + pressed].pixels[j];
                        if (pixel == -16776961) {
                            markX = j % 50;
                            markY = j / 50;
                            buttonImages[(i * 2) + pressed].pixels[j] = -16777216 | color;
                        }
                        if (pixel == -65536) {
                            buttonImages[(i * 2) + pressed].pixels[j] = -16777216 | color;
                        }
                    }
                    // Cell-5 pens get a ring of outer radius size and width 2 around the marker,
                    // or a filled disc when size is 5 or less; size 8 colours squared distances
                    // 36–64.
                    if (markX != -1 && penCell == 5) {
                        int innerSq = (size - 2) * (size - 2);
                        int outerSq = size * size;
                        if (size <= 5) {
                            innerSq = -1;
                        }
                        for (int yy = 0; yy < 50; yy++) {
                            for (int xx = 0; xx < 50; xx++) {
                                int distSq = ((xx - markX) * (xx - markX)) + ((yy - markY) * (yy - markY));
                                if (distSq >= innerSq && distSq <= outerSq) {
                                    buttonImages[(i * 2) + pressed].pixels[(yy * 50) + xx] = -16777216 | contrast;
                                }
                            }
                        }
                    }
                }
            } else {
                if (i == 0) {
                    cell = 1;
                } else if (i == 1) {
                    cell = 3;
                } else if (i == 7) {
                    cell = 7;
                } else if (i == 9) {
                    cell = 8;
                }
                // Button 1 takes cell 3, button 7 cell 7 and button 9 cell 8; cell + 9 is the
                // pressed version in the sheet's second row.
                fillButtonImage(cell, buttonImages[i * 2]);
                fillButtonImage(cell + 9, buttonImages[(i * 2) + 1]);
            }
        }
        // Normal images are drawn at half alpha (255 becomes 127), while pressed images keep
        // theirs, so the pressed state is the more opaque one.
        for (int imageIndex = 0; imageIndex < 20; imageIndex++) {
            int pos = 0;
            PixelCanvas canvas = buttonImages[imageIndex];
            for (int i = 0; i < canvas.width * canvas.height; i++) {
                int alpha = (canvas.pixels[pos] >> 24) & 255;
                if (imageIndex % 2 == 0) {
                    canvas.pixels[pos] = (canvas.pixels[pos] & 16777215) | ((alpha / 2) * 16777216);
                } else {
                    canvas.pixels[pos] = (canvas.pixels[pos] & 16777215) | (((alpha * 4) / 4) * 16777216);
                }
                pos++;
            }
        }
    }
}
