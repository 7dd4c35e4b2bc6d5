package lanlezo;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;

class ChartRenderer
{
	/**
	 * The SimObject this renderer draws for. It supplies the archive loader, the applet (media
	 * tracker, error output, key and mouse state), the child objects looked up by name for sprites
	 * and fills, frameTime for sliding column windows, and the redraw hooks.
	 */
	SimObject		owner;
	/**
	 * Cell text in row-major order, index row*columnCount+column. Every drawer and editor indexes
	 * it that way, so its length must stay rowCount*columnCount, and the entries must be non-null
	 * for the length() and equals() calls made on them.
	 */
	String[]		cells			= new String[0];
	/**
	 * Both constructor branches fill this with the same strings as cells.
	 */
	String[]		formulas;
	/**
	 * First integer of the archive entry; copied unchanged when cloning.
	 */
	int				version;
	/**
	 * Number of rows. Each row is one series, drawn as one line, one ring or one vertical table
	 * strip.
	 */
	int				rowCount;
	/**
	 * Number of columns. Each column is one point along the category axis, or one horizontal band
	 * in the table view.
	 */
	int				columnCount;
	/**
	 * One relative width per row. drawTable and selectAt split the plot width in proportion to
	 * these, so widths [10,10,20] take a quarter, a quarter and a half.
	 */
	int[]			rowWidths		= new int[0];
	/**
	 * One relative height per column, used the same way for the table's horizontal bands. setCells
	 * and setSize fill new entries from the last known height.
	 */
	int[]			columnHeights		= new int[0];
	/**
	 * Chart-wide settings: background, font, grid, frame and axis line styles, and the margin
	 * offsets, whose low 16 bits hold the minimum margins after loading.
	 */
	SettingsRecord	style;
	/**
	 * Chart items, drawn by layout in array order. hitTest scans them from the end, so a later
	 * item wins where rectangles overlap.
	 */
	ChartItem[]	items			= new ChartItem[0];
	/**
	 * Category or x range and tick step. scaleAxes or fitAxes writes them; drawAxis, the series
	 * drawers and selectAt read them.
	 */
	double			xMin;
	double			xMax;
	double			xStep;
	/**
	 * Value or y range and tick step. yStep is negative when yMin lies above yMax after scaling.
	 */
	double			yMin;
	double			yMax;
	double			yStep;
	/**
	 * Orientation of the item being drawn or edited. When true, the drawers read each stored pair
	 * with x and y swapped, and drawAxis swaps the roles of its two halves.
	 */
	boolean			horizontal;
	/**
	 * Column and row window of the current item, recomputed by layout and by scaleAxes. lastColumn
	 * and lastRow are inclusive.
	 */
	int				firstColumn;
	int				lastColumn;
	/**
	 * Zero-based row whose cells choose which columns are shown (only those whose cell parses
	 * above zero), or -1 when the item has no such row.
	 */
	int				selectRow;
	int				firstRow;
	int				lastRow;
	/**
	 * Zero-based row holding the category labels, or -1.
	 */
	int				labelRow;
	/**
	 * Colour flags of the current item. With the series and point index, they pick the gradient
	 * position in colorFor and colorForPair and the sprite frame in valueAt.
	 */
	boolean			colorByColumn;
	boolean			colorByRow;
	/**
	 * Read from the archive after the items and copied when cloning.
	 */
	int				groupCount;
	String			title;
	/**
	 * True while a pointer interaction on activeSeries is in progress. While it is set, hitTest
	 * keeps the current series and getSelected skips its own hit test.
	 */
	boolean			changed;
	/**
	 * Item under the pointer and its rectangle in owner coordinates, both set by hitTest.
	 * activeBounds is the origin for every pointer offset in selectAt and updateDrag.
	 */
	ChartItem		activeSeries;
	Rectangle		activeBounds;
	/**
	 * Columns that selectAt found selectable for activeSeries; the first visibleCount entries are
	 * valid. interpolate and updateDrag index into it, so selectAt must run before them.
	 */
	int[]			visibleColumns			= null;
	int				visibleCount	= 0;
	/**
	 * owner.frameTime when layout last ran. checkRefresh compares it with the current frame time
	 * to decide whether the column window has moved.
	 */
	double			lastFrameTime		= -1.0;
	/**
	 * Column index into cells of the selected cell, or -1. The table draws columns as horizontal
	 * bands, so this is the displayed row there, and lookupValue reports it for "rowatmouse".
	 */
	int				focusRow		= -1;
	/**
	 * Row index into cells of the selected cell, or -1. setSelection(column, row) writes focusRow
	 * and this field together.
	 */
	int				selectedIndex	= -1;
	/**
	 * Screen mouse position at the press, taken from SimMainF. The table drag measures vertical
	 * movement from it and moves it forward after each update.
	 */
	Point			anchor;
	/**
	 * Numeric value of the selected cell when it was selected, then the last value a table drag
	 * wrote, so that drag steps accumulate from it.
	 */
	double			lastValue;
	/**
	 * Axis ranges captured by selectAt for dragging. For dispType 6 the y range is rebuilt from
	 * the selected row's values, and for the ring chart viewXMin holds the last pointer angle
	 * instead.
	 */
	double			viewXMin;
	double			viewXMax;
	double			viewYMin;
	double			viewYMax;
	/**
	 * Ring-chart drag mode: 1 when the pointer was nearer the start of the grabbed slice, so the
	 * drag moves the boundary before the slice rather than the one after it.
	 */
	int				edgeState		= 0;
	/**
	 * Keyboard edit state. While editing, editBuffer is shown in place of the selected cell's
	 * text, and flushEdit(true) stores it.
	 */
	boolean			editing			= false;
	String			editBuffer		= "";
	/**
	 * Pointer position at the last selection reset. hitTest clears the selection when the pointer
	 * moves more than 5 pixels from it.
	 */
	int				lastX			= -1;
	int				lastY			= -1;
	/**
	 * Current margins in half-percent units of the canvas size: a margin m takes (size*m+100)/200
	 * pixels, so 20 on a 400-pixel width gives 40 pixels. layout widens them and copyDefaults
	 * resets them to the style offsets.
	 */
	int				leftMargin		= 0;
	int				rightMargin		= 0;
	int				topMargin		= 0;
	int				bottomMargin	= 0;
	/**
	 * Pixels per category step, set by drawAxis. drawBars, drawBarOutlines and selectAt derive the
	 * bar slot width from it.
	 */
	double			xScale			= 1.0;
	/**
	 * Union of everything drawn in the current layout pass, started as a 1×1 box at the canvas
	 * centre. layout turns how far it reaches past the edges into new margins.
	 */
	Rectangle		bounds;
	/**
	 * Nesting depth of layout's redraw-with-new-margins recursion.
	 */
	int				layoutDepth		= 0;
	/**
	 * Number of values the last lookupValue call produced.
	 */
	int				count;

	// ///////////////////////////////////////////////////////////////////////////
	void setCells(String[] values, int columns)
	{
		// Replaces the cell contents with values (row-major, laid out with the given number of
		// columns), or blanks every cell when values is null. The selection is dropped first
		// without committing a pending edit. changed records whether anything differed, so the
		// change event and redraw happen only when data really changed.
		int changed = 0;
		resetSelection(false);

		// Null input blanks the existing grid in place; the column count and heights stay as they
		// are.
		if (values == null)
		{
			for (int column = 0; column < columnCount; column++)
			{
				for (int row = 0; row < rowCount; row++)
				{
					// Assumes every cell is non-null; only non-empty cells count as a change.
					if (cells[row * columnCount + column].length() != 0)
					{
						changed = 1;
						cells[row * columnCount + column] = "";
					}
				}
			}
			if (changed != 0)
			{
				owner.fireEvent(14);
				owner.behavior.dirty = true;
				owner.markDirty(115);
			}
			return;
		}

		// 新しい列には直前の列の値を引き継ぐ
		int[] widths = new int[columns];
		// Default height for new columns when no earlier column has a positive height. New columns
		// copy the last positive height before them: old heights [20,0] widened to 4 columns give
		// [20,20,20,20].
		int last = 16;

		for (int column = 0; column < columns; column++)
		{
			if (column < columnCount && columnHeights[column] > 0)
			{
				widths[column] = columnHeights[column];
				last = columnHeights[column];
			}
			else
				widths[column] = last;
		}
		// columnCount is updated before the size test below, so the grid is compared against the
		// new shape; rowCount is not changed here.
		columnCount = columns;
		columnHeights = null;
		columnHeights = widths;

		// A size mismatch reallocates the grid and copies values index for index into the new
		// array.
		if (cells.length != rowCount * columnCount)
		{
			changed = 1;
			cells = new String[rowCount * columnCount];
			// values.length must not exceed rowCount*columnCount, or the copy runs past the grid.
			for (int index = 0; index < values.length; index++)
				cells[index] = values[index];
		}
		else
		{
			for (int index = 0; index < values.length; index++)
			{
				// Once the first difference is found, changed stays 1, so every later cell is
				// assigned too; assigning equal strings leaves the content the same.
				changed |= !cells[index].equals(values[index]) ? 1 : 0;
				if (changed != 0)
					cells[index] = values[index];
			}
		}
		// Notification and redraw happen once, after all cells are updated.
		if (changed != 0)
		{
			owner.fireEvent(14);
			owner.behavior.dirty = true;
			owner.markDirty(115);
		}
	}

	// ///////////////////////////////////////////////////////////////////////////
	boolean cellsEqual(String[] values, int columns)
	{
		// Reports whether setCells with the same arguments would change nothing. The column count
		// and the grid size must match. Null means every cell must be empty; otherwise each of the
		// first values.length cells must equal its counterpart.
		if (columns != columnCount)
			return false;
		if (cells.length != rowCount * columnCount)
			return false;

		if (values == null)
		{
			for (int index = 0; index < cells.length; index++)
				if (cells[index].length() != 0)
					return false;
			return true;
		}

		for (int index = 0; index < values.length; index++)
			if (!cells[index].equals(values[index]))
				return false;

		return true;
	}

	// 編集中の値を確定せずに選択を解除する
	void resetSelection(boolean commit)
	{
		// flushEdit(commit) runs first, so that setSelection's own flushEdit(true) finds no edit
		// left. With commit false, the typed text is dropped rather than stored.
		flushEdit(commit);
		setSelection(-1, -1);
	}

	// ラベルをラスタライズする
    Rectangle renderLabel(PixelCanvas canvas, String text, int fontSize,
                          boolean rotated, int alignMode, int xpos, int ypos, int extent,
                          boolean underline) {
        // Draws text at double resolution into an offscreen AWT image, grabs its pixels, counts
        // ink per 2×2 block, and blends that coverage into the canvas at (xpos, ypos) in the
        // style's font colour, forced opaque. Returns the pixel box it touched, or a nominal box
        // when it draws nothing.
        int color = style.fontColor | 0xff000000;
        MediaTracker tracker = owner.applet.mediaTracker;
        Image img = null;
        // Image height and baseline in double-resolution pixels. For fontSize 12: height
        // (3168+50)/100 = 32 and baseline (2640+50)/100+1 = 27. Width allows two pixels per size
        // unit per character plus two characters, so "ab" at size 12 gives 96.
        int height = (11 * fontSize * 24 + 50) / 100;
        int baseline = (11 * fontSize * 20 + 50) / 100 + 1;
        int width = (text.length() + 2) * 2 * fontSize;
        int reqW = width;
        int reqH = height;
        int retW, retH;
        // The returned nominal size is half the image size, because the image is drawn at twice
        // the output scale. A rotated label swaps width and height.
        if (!rotated) {
            retW = reqW / 2;
            retH = reqH / 2;
        } else {
            retW = reqH / 2;
            retH = reqW / 2;
        }
        // A label whose span lies wholly left or right of the canvas is not drawn.
        if (xpos + extent < 0 || xpos > canvas.width)
            return new Rectangle(xpos, ypos, retW, retH);

        // Font.BOLD is 1 and Font.ITALIC is 2. The point size is doubled for the supersampled
        // image: size 12 gives 2*12*12/9 = 32.
        Font font = new Font("Dialog", (style.bold ? 1 : 0)
                | (style.italic ? 2 : 0), 2 * fontSize * 12 / 9);
        Graphics g;
        try {
            // If the image cannot be created, the label is skipped and the nominal box is
            // returned.
            img = owner.applet.createImage(reqW, reqH);
            g = img.getGraphics();
        } catch (Exception e) {
            return new Rectangle(xpos, ypos, retW, retH);
        }
        // The MediaTracker wait below lets the image finish before its pixels are grabbed.
        tracker.addImage(img, 0);
        g.setFont(font);
        // The grabber is set up before drawing, but it copies the pixels only at grabPixels, after
        // the text and underline are in the image.
        int[] pixels = new int[reqW * reqH];
        PixelGrabber pg = new PixelGrabber(img, 0, 0, reqW, reqH, pixels,
                0, reqW);
        g.drawString(text, 0, baseline);
        // Underline at 2.4 times fontSize in image pixels, reqH/16+1 lines thick, as wide as the
        // text.
        if (underline) {
            FontMetrics metrics = g.getFontMetrics(font);
            int yoff = (10 * fontSize * 24 + 50) / 100;
            int swidth = metrics.stringWidth(text);
            for (int y = yoff; y <= yoff + reqH / 16; y++)
                g.drawLine(0, y, swidth, y);
        }
        try {
            // An interrupt while waiting is ignored; the grab below still runs.
            tracker.waitForID(0);
        } catch (InterruptedException e) {
        }
        tracker.removeImage(img);
        img = null;
        try {
            // An interrupted or aborted grab disposes of the graphics and returns the nominal box
            // without drawing.
            pg.grabPixels();
        } catch (InterruptedException e) {
            System.err.println("interrupted waiting for pixels!");
            g.dispose();
            return new Rectangle(xpos, ypos, retW, retH);
        }

        if ((pg.getStatus() & ImageObserver.ABORT) != 0) {
            System.err.println("image fetch aborted or errored");
            g.dispose();
            return new Rectangle(xpos, ypos, retW, retH);
        }

        int alignOffset;
        // alignMode 1 centres the text inside extent and any other positive mode right-aligns it.
        // swidth is halved to output pixels. Example: extent 100 and a 40-pixel text give offset
        // 30 when centred, 60 when right-aligned.
        if (alignMode > 0) {
            int swidth = g.getFontMetrics(font).stringWidth(text) / 2;
            if (alignMode == 1)
                alignOffset = (extent - 0 - swidth) / 2;
            else
                alignOffset = extent - swidth;
        } else
            alignOffset = 0;
        g.dispose();

        // アンチエイリアスのチェック
        int[] coverage = new int[reqW * reqH];
        int y;
        for (y = 0; y < coverage.length; y++)
            coverage[y] = 0;
        // Only the first 2*extent image columns are sampled, so text past extent output pixels is
        // clipped.
        int endx = reqW;
        if (endx > 2 * extent)
            endx = 2 * extent;
        // Each 2×2 image block maps to one output pixel; pixels whose RGB bits are all zero count
        // as ink, so coverage ends up between 0 and 4.
        for (y = 0; y < reqH; y++) {
            for (int x = 0; x < endx; x++)
                if ((pixels[y * reqW + x] & 0xffffff) == 0)
                    coverage[(y / 2) * (reqW / 2) + x / 2]++;
        }

        int halfW = reqW / 2;
        int halfH = reqH / 2;
        int blue = color & 0xff;
        int green = color >> 8 & 0xff;
        int red = color >> 16 & 0xff;
        // minX and maxX track the inked output columns for the returned box; if no pixel is inked
        // they stay crossed.
        int x, minX = halfW, maxX = 0;
        for (y = 0; y < halfH; y++) {
            for (x = 0; x < halfW; x++) {
                int font_alpha = coverage[y * halfW + x];
                int pixel;
                if (font_alpha != 0) {
                    if (x < minX)
                        minX = x;
                    if (x > maxX)
                        maxX = x;
                    // Unrotated text goes right from xpos+alignOffset. Rotated text with alignMode
                    // other than -1 runs bottom to top, starting extent rows below ypos. alignMode
                    // -1 runs top to bottom, with the glyph rows mirrored.
                    if (!rotated)
                        pixel = (y + ypos) * canvas.width + x + alignOffset + xpos;
                    else if (alignMode != -1)
                        pixel = (extent - (x + alignOffset) + ypos) * canvas.width + y + xpos;
                    else
                        pixel = (x + alignOffset + ypos) * canvas.width + (halfH - y) + xpos;
                    // Target indices outside the pixel array are skipped.
                    if (pixel < 0 || pixel >= canvas.pixels.length)
                        continue;
                    // Full coverage writes the colour outright. Partial coverage uses alpha
                    // count*64+32 (1→96, 2→160, 3→224), mixes each RGB channel with the pixel
                    // underneath, and keeps the larger of the two alphas.
                    if (font_alpha == 4)
                        canvas.pixels[pixel] = color;
                    else {
                        int alpha = font_alpha * 64 + 32;
                        int font_beta = 255 - alpha;
                        int pbuf = canvas.pixels[pixel];
                        int palpha = pbuf >> 24 & 0xff;
                        int newBlue = (blue * alpha + (pbuf & 0xff) * font_beta) / 255;
                        int newGreen = (green * alpha + (pbuf >> 8 & 0xff) * font_beta) / 255;
                        int newRed = (red * alpha + (pbuf >> 16 & 0xff) * font_beta) / 255;
                        int alpha2 = alpha > palpha ? alpha : palpha;

                        canvas.pixels[pixel] = alpha2 << 24 | newRed << 16
                                | newGreen << 8 | newBlue;
                    }
                }
            }
        }
        // Nothing inked: return the nominal box.
        if (minX > maxX)
            return new Rectangle(xpos, ypos, retW, retH);

        // The returned box covers the inked columns plus one pixel of padding on each side,
        // oriented the same way as the drawing.
        if (!rotated)
            return new Rectangle(xpos + alignOffset + minX - 1, ypos - 1,
                    maxX - minX + 2, halfH + 2);
        else if (alignMode != -1)
            return new Rectangle(xpos - 1, ypos + (extent - (minX + alignOffset)) - 1,
                    halfH + 2, maxX - minX + 2);
        else
            return new Rectangle(xpos - 1, ypos + minX + alignOffset - 1,
                    halfH + 2, maxX - minX + 2);
    }

	// ///////////////////////////////////////////////////////////////////////////
	ChartRenderer(SimObject simObject, ChartRenderer srcObject)
	{
		// Two ways to build: with srcObject null the data is read from the owner's archive entry
		// named "<path>!0"; otherwise every array and item of srcObject is copied.
		owner = simObject;

		// 読み込みモード～～～～～～～～～～～～～～～
		ResourceArchive archive = owner.loader;
		// No pointer interaction is in progress on a new renderer.
		changed = false;
		activeSeries = null;

		if (srcObject == null)
		{
			String filename = new StringBuffer().append(
					owner.getPath()).append("!0").toString();
			int entry = archive.indexOf(filename);
			filename = new StringBuffer().append(
					owner.getPath()).append("!1").toString();

			archive.indexOf(filename);

			// A missing entry logs a read error and leaves the empty default arrays, so later
			// drawing finds zero rows and columns.
			if (entry == -1)
			{
				owner.applet.PrintErr(owner, "読み込みエラー");
				return;
			}

			// Read order must match the stored format: version, rowCount and columnCount as
			// little-endian ints, then the row widths, the column heights, the cell strings, the
			// SettingsRecord, the item count and items, groupCount, and the title.
			archive.setPosition(entry, 0);
			version = archive.readIntLE(entry);
			rowCount = archive.readIntLE(entry);
			columnCount = archive.readIntLE(entry);
			// Rejects negative counts and any rowCount*columnCount that would overflow int,
			// because the cell arrays are sized by that product.
			if (rowCount < 0 || columnCount < 0
					|| (rowCount != 0 && columnCount > Integer.MAX_VALUE / rowCount))
			{
				owner.applet.PrintErr(owner, "読み込みエラー");
				return;
			}
			this.rowWidths = new int[rowCount];
			this.columnHeights = new int[columnCount];

			for (int index = 0; index < rowCount; index++)
				this.rowWidths[index] = archive.readInt(entry);

			for (int index = 0; index < columnCount; index++)
				this.columnHeights[index] = archive.readInt(entry);

			// Both cell arrays start with the same strings.
			this.cells = new String[columnCount * rowCount];
			this.formulas = new String[columnCount * rowCount];

			for (int index = 0; index < columnCount * rowCount; index++)
			{
				this.cells[index] = archive.readUTF(entry);
				this.formulas[index] = this.cells[index];
			}

			// SettingsRecord continues reading from the same entry position.
			this.style = new SettingsRecord(archive, entry);
			// 上位16ビットは余白、下位16ビットはその最小値
			leftMargin = this.style.leftOffset / 65536;
			// Example of the packing: a stored 0x000A0005 gives a current margin of 10, while the
			// offset keeps its minimum of 5.
			this.style.leftOffset &= 0xffff;
			rightMargin = this.style.rightOffset / 65536;
			this.style.rightOffset &= 0xffff;
			topMargin = this.style.topOffset / 65536;
			this.style.topOffset &= 0xffff;
			bottomMargin = this.style.bottomOffset / 65536;
			this.style.bottomOffset &= 0xffff;

			// A negative item count is rejected before the array is allocated.
			int itemCount = archive.readIntLE(entry);
			if (itemCount < 0)
			{
				owner.applet.PrintErr(owner, "読み込みエラー");
				return;
			}
			items = new ChartItem[itemCount];

			for (int index = 0; index < itemCount; index++)
				items[index] = new ChartItem(archive, entry);

			// groupCount and title are the last fields of the entry.
			groupCount = archive.readIntLE(entry);

			title = archive.readUTF(entry);
		}
		else
		{
			// Copy branch: the arrays are duplicated element by element, so edits to one
			// renderer's grid do not affect the other. The cell strings themselves are shared,
			// which is harmless since strings are immutable.
			version = srcObject.version;
			rowCount = srcObject.rowCount;
			columnCount = srcObject.columnCount;
			this.rowWidths = new int[rowCount];
			this.columnHeights = new int[columnCount];

			for (int index = 0; index < rowCount; index++)
				this.rowWidths[index] = srcObject.rowWidths[index];

			for (int index = 0; index < columnCount; index++)
				this.columnHeights[index] = srcObject.columnHeights[index];

			this.cells = new String[columnCount * rowCount];
			this.formulas = new String[columnCount * rowCount];

			for (int index = 0; index < columnCount * rowCount; index++)
			{
				this.cells[index] = srcObject.cells[index];
				this.formulas[index] = this.cells[index];
			}

			// The settings are copied through the SettingsRecord copy constructor. The current
			// margins come from the source's cached values, and the offsets keep only their low 16
			// bits.
			this.style = new SettingsRecord(srcObject.style);
			leftMargin = srcObject.leftMargin;
			this.style.leftOffset &= 0xffff;
			rightMargin = srcObject.rightMargin;
			this.style.rightOffset &= 0xffff;
			topMargin = srcObject.topMargin;
			this.style.topOffset &= 0xffff;
			bottomMargin = srcObject.bottomMargin;
			this.style.bottomOffset &= 0xffff;
			// Each item is duplicated, so per-item settings can change independently.
			this.items = new ChartItem[srcObject.items.length];

			for (int index = 0; index < srcObject.items.length; index++)
				this.items[index] = new ChartItem(srcObject.items[index]);

			groupCount = srcObject.groupCount;
			title = srcObject.title;
		}
	}

	// グラフを描く /////////////////////////////////////////////
    void layout(PixelCanvas canvas) {
        // frameTime is recorded before drawing so that checkRefresh can tell when the sliding
        // column window has moved.
        lastFrameTime = owner.frameTime;
        // Any runtime exception during drawing is reported through PrintErr instead of escaping to
        // the caller.
        try {
            int width = canvas.width;
            int height = canvas.height;

            // bounds restarts each pass, so the margin calculation at the end sees only this
            // pass's drawing.
            bounds = new Rectangle(width / 2, height / 2, 1, 1);
            // The drawing rectangle is canvas.bounds shrunk by the margins. On a 400-pixel width,
            // leftMargin 10 takes (4000+100)/200 = 20 pixels. The right and bottom edges each lose
            // one more pixel.
            Rectangle cell = new Rectangle(canvas.bounds);

            cell.x += (width * leftMargin + 100) / 200;
            cell.width -= (width * leftMargin + 100) / 200;
            cell.width -= (width * rightMargin + 100) / 200 + 1;
            cell.y += (height * topMargin + 100) / 200;
            cell.height -= (height * topMargin + 100) / 200;
            cell.height -= (height * bottomMargin + 100) / 200 + 1;
            // The whole canvas gets the style background before any item is drawn.
            fillPixels(canvas);

            for (int index = 0; index < items.length; index++) {
                ChartItem item = items[index];

                // Per-item state is copied into fields, because the drawer methods read the fields
                // rather than the item.
                colorByColumn = item.colorByColumn;
                colorByRow = item.colorByRow;
                // The scatter chart (dispType 5) does not colour by row.
                if (item.dispType == 5)
                    colorByRow = false;
                // Types above 3 are forced vertical.
                horizontal = item.horizontal;
                if (item.dispType > 3)
                    horizontal = false;
                firstColumn = item.firstColumn;
                // endColumn is one past the last column. Zero, negative or too large means all
                // columns.
                lastColumn = item.endColumn - 1;
                if (lastColumn < 0 || lastColumn >= columnCount)
                    lastColumn = columnCount - 1;

                // When the item shows only a window of columns and frameTime is non-zero, the
                // window slides: its start is round(frameTime*width). With 10 columns and a
                // 3-column window, frameTime 2.0 gives columns 6–8, and 3.5 gives start 11,
                // clamped to 9–9.
                if (lastColumn - firstColumn < columnCount - 1) {
                    int region = lastColumn - firstColumn + 1;

                    if (owner.frameTime != 0.0D) {
                        firstColumn = (int) (owner.frameTime * region + 0.5D);
                        lastColumn = firstColumn + region - 1;
                        if (firstColumn >= columnCount)
                            firstColumn = columnCount - 1;
                        if (lastColumn >= columnCount)
                            lastColumn = columnCount - 1;
                    }
                }

                // selectRow and labelRow are stored one-based, with 0 meaning none. Values past
                // rowCount also mean none.
                selectRow = item.selectRow - 1;
                if (selectRow >= rowCount)
                    selectRow = -1;
                firstRow = item.firstRow;
                lastRow = item.endRow - 1;
                if (lastRow < 0 || lastRow >= rowCount)
                    lastRow = rowCount - 1;
                labelRow = item.labelRow;
                if (labelRow > 0 && labelRow <= rowCount)
                    labelRow--;
                else
                    labelRow = -1;

                // shownColumns stays null when every column in the window is shown; the drawers
                // then use firstColumn+j.
                int[] shownColumns = null;
                int size = lastColumn - firstColumn + 1;

                // An empty or reversed window skips the item entirely; a zero size passes through
                // and the drawers return early on it.
                if (size < 0)
                    continue;
                else if (selectRow >= 0) {
                    // With a selector row, only columns whose selector cell parses above zero are
                    // kept, and size becomes their count.
                    shownColumns = new int[size];
                    int count = 0;

                    for (int column = firstColumn; column <= lastColumn; column++) {
                        double v = ValueUtil.parseNumber(cells[selectRow
                            * columnCount
                            + column]);

                        if (v > 0.0D) {
                            shownColumns[count] = column;
                            count++;
                        }
                    }

                    size = count;
                }

                // Dispatch on dispType: 0 table, 1 polyline series, 2 filled area, 3 bars, 4
                // concentric rings, 5 scatter, 6 rows of runs of equal values. Any other value
                // draws nothing.
                if (item.dispType == 0)
                    drawTable(canvas, cell, item, shownColumns, size);
                else if (item.dispType == 1)
                    paintSeries(canvas, cell, item, shownColumns, size);
                else if (item.dispType == 2)
                    drawAreaSeries(canvas, cell, item, shownColumns, size);
                else if (item.dispType == 3)
                    drawBarSeries(canvas, cell, item, shownColumns, size);
                else if (item.dispType == 4)
                    drawPieSeries(canvas, cell, item, shownColumns, size);
                else if (item.dispType == 5)
                    drawScatterSeries(canvas, cell, item, shownColumns, size);
                else if (item.dispType == 6)
                    drawSignalRows(canvas, cell, item, shownColumns, size);
                shownColumns = null;
            }

            // 描画範囲がはみ出した分だけ余白を広げて描き直す
            int newLeft = 200 * (-bounds.x + (width * leftMargin + 100) / 200) + width;

            // New margins in half-percent units: (200*(current margin pixels past whatever bounds
            // reaches beyond the edge) + size)/size + 1. With width 400, leftMargin 0 and bounds.x
            // = -30: (6000+400)/400+1 = 17, which gives 34 pixels. Margins can shrink this way as
            // well as grow.
            newLeft = newLeft / width + 1;
            int newRight = 200
                * (bounds.x + bounds.width - width + (width * rightMargin + 100) / 200)
                + width;

            newRight = newRight / width + 1;
            int newTop = 200 * (-bounds.y + (height * topMargin + 100) / 200) + height;

            newTop = newTop / height + 1;
            int newBottom = 200 * (bounds.y + bounds.height - height + (height
                * bottomMargin + 100) / 200) + height;

            newBottom = newBottom / height + 1;
            // The style offsets hold the minimum margins; the new values never go below them.
            if (newLeft < style.leftOffset)
                newLeft = style.leftOffset;
            if (newRight < style.rightOffset)
                newRight = style.rightOffset;
            if (newTop < style.topOffset)
                newTop = style.topOffset;
            if (newBottom < style.bottomOffset)
                newBottom = style.bottomOffset;
            // Redraw with the new margins only if something changed and fewer than three redraws
            // are already nested, so a layout that never settles still ends.
            if ((newLeft != leftMargin || newRight != rightMargin || newTop != topMargin
                    || newBottom != bottomMargin) && layoutDepth <= 2) {
                layoutDepth++;
                leftMargin = newLeft;
                rightMargin = newRight;
                topMargin = newTop;
                bottomMargin = newBottom;
                // The canvas is cleared before the nested redraw, so the first attempt leaves
                // nothing behind.
                canvas.fill(0);
                layout(canvas);
                layoutDepth--;
            }
        } catch (Exception e) {
            owner.applet.PrintErr(owner, "ﾗﾝﾀｲﾑｴﾗｰ 表ｸﾞﾗﾌ " + e);
        }
    }

    // ============================================================ drawTable

    void drawTable(PixelCanvas canvas, Rectangle r, ChartItem item, int[] shownColumns, int shownCount) {
        // Font size, 12 when unset
        int fontSize = style.fontSize;
        if (fontSize == 0) fontSize = 12;

        // Table view. Each shown column is a horizontal band with height proportional to
        // columnHeights, and each row in firstRow..lastRow (plus the label row, if any) is a
        // vertical strip with width proportional to rowWidths. Cells are optionally coloured or
        // filled with sprite frames, then the grid lines, frame, cell text and titles are drawn.
        // With a sprite, every cell is exactly the sprite's size.
        int origW = r.width, origH = r.height;
        int mTop = 0, mLeft = 0, mBot = 0, mRight = 0;

        // Set up restriction on cell size if sprite mode is active
        SimObject sprite = null;
        // Sprite mode applies when imgType is 2 or more and a child's name matches imgName,
        // ignoring case; the first match wins.
        if (item.imgType >= 2 && owner.children != null) {
            for (int j = 0; j < owner.children.length; j++) {
                SimObject candidate = owner.children[j];
                if (candidate.name.equalsIgnoreCase(item.imgName)) { sprite = candidate; break; }
            }
        }

        // Apply the percentage margins
        Rectangle area = new Rectangle(r);
        // Item margins are percentages of the incoming rectangle, rounded. On a 300-pixel width,
        // xDispStart 10 removes (3000+50)/100 = 30 pixels on the left, and xDispEnd 90 removes 30
        // on the right, so xDispEnd is the right edge's position in percent.
        if (item.xDispStart > 0) {
            area.x += (r.width * item.xDispStart + 50) / 100;
            area.width -= (r.width * item.xDispStart + 50) / 100;
        }
        if (item.xDispEnd > 0) {
            area.width -= (r.width * (100 - item.xDispEnd) + 50) / 100;
        }
        if (item.yDispStart > 0) {
            area.y += (r.height * item.yDispStart + 50) / 100;
            area.height -= (r.height * item.yDispStart + 50) / 100;
        }
        if (item.yDispEnd > 0) {
            area.height -= (r.height * (100 - item.yDispEnd) + 50) / 100;
        }
        // r now names the copy, so the caller's rectangle is untouched.
        r = area;

        // Apply sprite restriction
        if (sprite != null) {
            // In sprite mode the area is capped to exactly as many sprite widths as there are
            // strips and as many sprite heights as there are shown columns.
            int spriteSpan = (lastRow - firstRow + (labelRow != -1 ? 1 : 0) + 1) * sprite.width;
            if (spriteSpan < r.width) r.width = spriteSpan;
            spriteSpan = shownCount * sprite.height;
            if (spriteSpan < r.height) r.height = spriteSpan;
        }

        // Initialize sX and sY, base points for drawing
        int sX = r.x - canvas.bounds.x, sY = r.y - canvas.bounds.y;

        // Update bounding box
        bounds.add(r);

        // Do nothing if no points in this cell should be graphed
        if (r.width <= 0 || r.height <= 0) return;
        // bounds has already been extended above, so an empty table still counts toward the margin
        // calculation.
        if (shownCount == 0 || rowCount == 0) return;

        // Sum of the row heights
        int total = 0;
        // total and wtot are the sums of relative heights and widths; every band and strip edge is
        // scaled by r.height/total and r.width/wtot.
        for (int j = 0; j < shownCount; j++)
            if (shownColumns != null)
                total += columnHeights[shownColumns[j]];
            else
                total += columnHeights[firstColumn + j];

        // Sum of the column widths, including the label column
        int wtot = 0;
        // The label strip takes its width from the label row's entry in rowWidths.
        if (labelRow >= 0) wtot += rowWidths[labelRow];
        for (int row = firstRow; row <= lastRow; row++)
            wtot += rowWidths[row];

        // The item's wall fill goes under the cells.
        fillRegion(canvas, item, r);

        // Now color the cells
        if (item.imgType != 0 || item.lineType != 0) {
            // Cells are filled only when the item has an image or range-colour mode.
            PixelCanvas cellCanvas = null;
            double shownFrame = -1;
            if (sprite != null)
                cellCanvas = new PixelCanvas(-sprite.width / 2, -sprite.height / 2, sprite.width, sprite.height);

            // Value range for colouring: scanned from the shown cells when either bound is left
            // empty, then overridden by whichever of item.yMin and item.yMax is set.
            double scmin = 1E100, scmax = -1E100;
            if (item.yMin.equals("") || item.yMax.equals(""))
                for (int j = 0; j < shownCount; j++) {
                    int column;
                    if (shownColumns != null)
                        column = shownColumns[j];
                    else
                        column = firstColumn + j;
                    for (int row = firstRow; row <= lastRow; row++) {
                        // Find minValue and maxValue
                        double value = ValueUtil.parseNumber(textAt(row, column));
                        if (value < scmin) scmin = value;
                        if (value > scmax) scmax = value;
                    }
                }
            if (!item.yMin.equals(""))
                scmin = ValueUtil.parseNumber(item.yMin);
            if (!item.yMax.equals(""))
                scmax = ValueUtil.parseNumber(item.yMax);

            // cellY is a running sum in relative height units, or in pixels in sprite mode.
            int cellY = 0; // Running vertical offset of the current row
            for (int j = 0; j < shownCount; j++) {
                int column;
                if (shownColumns != null)
                    column = shownColumns[j];
                else
                    column = firstColumn + j;
                int cellX = 0;
                Rectangle cellRect = r;
                int _cx, _cy, _cxf, _cyf;
                // (cx,cy,cxf,cyf are the corners of the current cell)
                // Calculate offsets
                if (cellCanvas == null) {
                    // Band edges scale the running sums: with r.height 200, total 40, and a band
                    // of height 10 starting at 20, the band spans sY+100 to sY+150.
                    _cy = r.height * cellY / total + sY;
                    _cyf = r.height * (cellY + columnHeights[column]) / total + sY;
                    // The label strip is skipped, so data cells start after it.
                    if (labelRow != -1) cellX += rowWidths[labelRow];
                } else {
                    _cy = cellY + sY;
                    _cyf = _cy + sprite.height;
                    if (labelRow != -1) cellX += sprite.width;
                }
                int row;
                for (row = firstRow; row <= lastRow; row++) {
                    if (cellCanvas == null) {
                        _cx = r.width * cellX / wtot + sX;
                        _cxf = r.width * (cellX + rowWidths[row]) / wtot + sX;
                        cellRect = new Rectangle(_cx, _cy, _cxf - _cx, _cyf - _cy);
                    } else {
                        _cx = cellX + sX;
                        _cxf = _cx + sprite.width;
                        cellRect = new Rectangle(_cx, _cy, _cxf - _cx, _cyf - _cy);
                    }
                    // lineType 1 or 3 fills cells below the range with lineColorStart, and 2 or 3
                    // fills cells above it with lineColorEnd. Otherwise imgType 1 fills with a
                    // gradient, or a sprite draws a frame.
                    double value = ValueUtil.parseNumber(textAt(row, column));
                    if (value < scmin && (item.lineType == 1 || item.lineType == 3)) {
                        cellRect.x += canvas.bounds.x;
                        cellRect.y += canvas.bounds.y;

                        canvas.fillRect(cellRect, item.lineColorStart | 0xff000000);
                    } else if (value > scmax && (item.lineType == 2 || item.lineType == 3)) {
                        cellRect.x += canvas.bounds.x;
                        cellRect.y += canvas.bounds.y;

                        canvas.fillRect(cellRect, item.lineColorEnd | 0xff000000);
                    } else if (item.imgType == 1) {
                        // Gradient position in 1/4096 steps, clamped to 0..4096. With range 0..100
                        // a value of 25 gives 1024, and a zero-width range gives 0.
                        int frac;
                        if (scmax == scmin) frac = 0;
                        else frac = (int) (4096 * (value - scmin) / (scmax - scmin));
                        if (frac < 0) frac = 0;
                        if (frac > 4096) frac = 4096;
                        // blendColors divides by range-1, so 4096 reaches the end colour exactly.
                        int color = blendColors(item.imgColorStart, item.imgColorEnd, frac, 4096);

                        // fillRect takes absolute coordinates, so the canvas origin is added back
                        // to the canvas-local cell.
                        cellRect.x += canvas.bounds.x;
                        cellRect.y += canvas.bounds.y;

                        canvas.fillRect(cellRect, color | 0xff000000);
                    } else if (cellCanvas != null) {
                        // Draw sprite
                        double frame = value;
                        // The cell value picks the sprite frame, clamped to the available frames.
                        if (frame < 0) frame = 0;
                        if (frame > sprite.frameNames.length - 1)
                            frame = sprite.frameNames.length - 1;
                        // Redraw the sprite only when the frame index has changed
                        if (frame != shownFrame) {
                            // Adjacent cells with the same frame reuse the rendered tile instead
                            // of redrawing it.
                            shownFrame = frame;
                            cellCanvas.fill(0);
                            sprite.drawScaled(sprite, cellCanvas, frame, 1.0, 1.0, null);
                        }
                        cellRect.x += canvas.bounds.x;
                        cellRect.y += canvas.bounds.y;
                        // Only the part of the cell inside the canvas is composited.
                        if (cellRect.intersects(canvas.bounds))
                            cellCanvas.composite(canvas, cellRect.intersection(canvas.bounds));
                    }
                    // Advance by the strip width, or by one sprite width in sprite mode.
                    if (cellCanvas == null) cellX += rowWidths[row];
                    else cellX += sprite.width;
                }
                if (cellCanvas == null) cellY += columnHeights[column];
                else cellY += sprite.height;
            }
        }

        // Now draw the vertical lines and horizontal lines
        int lineColor = 0xff000000 | style.hLineColor;
        // Horizontal grid lines between bands, using the style's line settings; a width of 0 or
        // less becomes 1.
        int lineType = style.hLineType;
        int lineWidth = style.hLineWidth;
        if (lineWidth <= 0) lineWidth = 1;
        if (!item.yHideGrid) {
            int cy = 0;
            for (int j = 0; j < shownCount; j++) {
                int column;
                if (shownColumns != null)
                    column = shownColumns[j];
                else
                    column = firstColumn + j;
                // No line above the first band; each later band gets a line at its top edge.
                if (j == 0) {
                    cy = columnHeights[column];
                } else {
                    int cy1;
                    if (sprite == null)
                        cy1 = r.height * cy / total;
                    else
                        cy1 = j * sprite.height;
                    // The lines span the full table width, including the label strip.
                    drawLine(canvas, sX, cy1 + sY,
                            sX + r.width, cy1 + sY,
                            lineWidth, lineType, lineColor);
                    cy += columnHeights[column];
                }
            }
        }
        lineColor = 0xff000000 | style.vLineColor;
        lineType = style.vLineType;
        lineWidth = style.vLineWidth;
        if (lineWidth <= 0) lineWidth = 1;
        // Vertical lines: first after the label strip (except in sprite mode), then between
        // consecutive rows.
        if (!item.xHideGrid) {
            int cx = 0;
            // Start point
            if (labelRow >= 0 && sprite == null) {
                cx = rowWidths[labelRow];
                int cx1 = r.width * cx / wtot;
                drawLine(canvas, cx1 + sX, sY, cx1 + sX, sY + r.height, lineWidth, lineType, lineColor);
            }
            // The running width starts past the first data strip, so the loop draws the left edge
            // of each later strip.
            cx += rowWidths[firstRow];
            for (int row = firstRow + 1; row <= lastRow; row++) {
                int cx1;
                if (sprite == null)
                    cx1 = r.width * cx / wtot;
                else
                    cx1 = (row - firstRow) * sprite.width;
                drawLine(canvas, cx1 + sX, sY, cx1 + sX, sY + r.height, lineWidth, lineType, lineColor);
                cx += rowWidths[row];
            }
        }

        // Draw box around the area
        lineColor = 0xff000000 | style.frameLineColor;
        // The frame is drawn around the table area; the ends extend by half the line width so
        // thick corners meet.
        lineType = style.frameLineType;
        lineWidth = style.frameLineWidth;
        if (lineWidth <= 0) lineWidth = 1;
        int start = sX - lineWidth / 2;
        int end = sX + r.width + (lineWidth - 1) / 2;
        drawLine(canvas, start, sY, end, sY, lineWidth, lineType, lineColor);
        drawLine(canvas, start, sY + r.height, end, sY + r.height, lineWidth, lineType, lineColor);
        start = sY - lineWidth / 2;
        end = sY + r.height + (lineWidth - 1) / 2;
        drawLine(canvas, sX, start, sX, end, lineWidth, lineType, lineColor);
        drawLine(canvas, sX + r.width, start, sX + r.width, end, lineWidth, lineType, lineColor);

        // Draw text on graph
        String fmt = item.yScaleFormat.trim();
        // Cell text. Numeric text is reformatted with yScaleFormat when one is set, or shortened
        // to fit the cell when not.
        int align = item.yScaleAlign;
        int offy = 0;
        if (!item.yHideScale) {
            for (int j = 0; j < shownCount; j++) {
                int column;
                if (shownColumns != null)
                    column = shownColumns[j];
                else
                    column = firstColumn + j;
                int _cy;
                // Vertical text position within each band from xScaleAlign: 0 near the top, 1
                // centred, anything else near the bottom.
                if (item.xScaleAlign == 0)
                    _cy = sY + 4;
                else if (item.xScaleAlign == 1)
                    _cy = sY + (r.height * columnHeights[column] / total - fontSize) / 2;
                else
                    _cy = sY + (r.height * columnHeights[column] / total - fontSize - 4);
                int cx = 0;
                // The loop starts one before firstRow so that the label strip is drawn first;
                // without a label row that step is skipped.
                for (int row = firstRow - 1; row <= lastRow; row++) {
                    int cellRow = row;
                    if (cellRow == firstRow - 1)
                        if (labelRow > -1) cellRow = labelRow;
                        else continue;
                    // offy is the running height of the bands above, scaled like the band edges.
                    int textY = r.height * offy / total + _cy;
                    String text = textAt(cellRow, column);
                    if (ValueUtil.isNumeric(text))
                        if (fmt.length() != 0)
                            text = ValueUtil.formatWithPattern(fmt, ValueUtil.parseNumber(text));
                        else {
                            // Digit budget: (20*cellWidth - sp)/sp with sp = fontSize*15. At
                            // fontSize 12 a 60-pixel cell gives (1200-180)/180 = 5, so longer
                            // numeric text is reformatted to 5 digits.
                            int sp = fontSize * 30 / 2;
                            int nums = (20 * r.width * rowWidths[cellRow] / wtot - sp) / sp;
                            if (text.length() > nums)
                                text = ValueUtil.formatWithDigits(ValueUtil.parseNumber(text), nums);
                        }
                    int _cx = r.width * cx / wtot + sX;
                    int _cxf = r.width * rowWidths[cellRow] / wtot - 1;

                    // A selected empty cell shows a space, so the underline marking the selection
                    // still appears.
                    if (row == selectedIndex && column == focusRow && text.length() == 0)
                        text = " ";
                    // While editing, the selected cell shows the edit buffer, or a space when the
                    // buffer is empty.
                    if (editing && row == selectedIndex &&
                            column == focusRow)
                        if (editBuffer.length() > 0)
                            text = editBuffer;
                        else
                            text = " ";
                    // Left-aligned text is inset by half the font size from the strip's left edge,
                    // and right-aligned text moves the same amount left.
                    if (align == 0) _cx += fontSize / 2;
                    else if (align == 2) _cx -= fontSize / 2;
                    // Only the selected cell is drawn underlined.
                    if (row == selectedIndex && column == focusRow) {
                        renderLabel(canvas, text, fontSize, false, align, _cx, textY, _cxf, true);
                    } else {
                        renderLabel(canvas, text, fontSize, false, align, _cx, textY, _cxf, false);
                    }
                    cx += rowWidths[cellRow];
                }
                offy += columnHeights[column];
            }
        }

        // Draw caption text
        String caption = item.xTitle;
        // Title sizes of 0 mean 12. xTitle sits centred above the frame and yTitle rotated to its
        // left.
        int captionSize = item.xTitleSize;
        if (captionSize == 0) captionSize = 12;
        if (!caption.trim().equals(""))
            renderLabel(canvas, caption, captionSize,
                    false, 1, sX, sY - captionSize - style.frameLineWidth - 4, r.width, false);

        // Draw data text
        caption = item.yTitle;
        captionSize = item.yTitleSize;
        if (captionSize == 0) captionSize = 12;
        if (!caption.trim().equals("")) {
            renderLabel(canvas, caption, captionSize, true, 1,
                    sX - captionSize - style.frameLineWidth - 5, sY, r.height, false);
        }
    }

    // ============================================================ paintSeries

    void paintSeries(PixelCanvas canvas, Rectangle r, ChartItem item, int[] shownColumns, int shownCount) {
        // Polyline series (dispType 1). For each row, one point per shown column, spaced evenly
        // across the plot width (or the height when horizontal) with the value mapped through
        // yMin..yMax. Each row is drawn as a polyline and then as markers before the lists are
        // reused for the next row.
        double lastk = 0.0;
        int origW = r.width, origH = r.height;

        // Apply the percentage margins
        Rectangle area = new Rectangle(r);
        if (item.xDispStart > 0) {
            area.x += (r.width * item.xDispStart + 50) / 100;
            area.width -= (r.width * item.xDispStart + 50) / 100;
        }
        if (item.xDispEnd > 0) {
            area.width -= (r.width * (100 - item.xDispEnd) + 50) / 100;
        }
        if (item.yDispStart > 0) {
            area.y += (r.height * item.yDispStart + 50) / 100;
            area.height -= (r.height * item.yDispStart + 50) / 100;
        }
        if (item.yDispEnd > 0) {
            area.height -= (r.height * (100 - item.yDispEnd) + 50) / 100;
        }
        r = area;

        // Initialize sX and sY, base points for drawing
        int sX = r.x - canvas.bounds.x, sY = r.y - canvas.bounds.y;

        // Update bounding box
        bounds.add(r);

        // Do nothing if no points in this cell should be graphed
        if (r.width <= 0 || r.height <= 0) return;
        // bounds is extended before these early returns, so even an empty item counts toward the
        // margins.
        if (shownCount == 0 || rowCount == 0) return;

        // The wall fill goes under the axes; scaleAxes must run before drawAxis, which reads the
        // ranges it sets.
        fillRegion(canvas, item, r);

        // Compute the value scale
        scaleAxes(item, r.width, r.height);
        // Lay out the plotting area
        Rectangle areaRect = drawAxis(canvas, item, r, shownColumns, shownCount);
        // areaRect is the plot region after drawAxis has removed its inner-scale padding.
        int wid = areaRect.width, hgt = areaRect.height;
        int x = areaRect.x - canvas.bounds.x, y = areaRect.y - canvas.bounds.y;

        // Now draw the points
        if (wid <= 0 || hgt <= 0) return;
        // points collects x,y pairs in column order; bases collects one lower y per point.
        IntList points = new IntList(), bases = new IntList();
        for (int row = firstRow; row <= lastRow; row++) {
            for (int j = 0; j < shownCount; j++) {
                int column;
                if (shownColumns != null)
                    column = shownColumns[j];
                else
                    column = firstColumn + j;
                int kx;
                if (!horizontal) {
                    // A single column is centred. With four columns on a 300-pixel width, column j
                    // sits at x + 100*j.
                    if (shownCount <= 1) kx = (int) (wid / 2.0 + x + 0.5);
                    else kx = (int) ((double) wid * j / (shownCount - 1) + x + 0.5);
                } else {
                    if (shownCount <= 1) kx = (int) (hgt / 2.0 + y + 0.5);
                    else kx = (int) ((double) hgt * j / (shownCount - 1) + y + 0.5);
                }
                double ky;
                // Not stacked: empty cells are skipped, so the line joins the neighbours on each
                // side. Stacked: ky is the sum of this column over rows firstRow..row, and lastk
                // the sum below this row.
                if (!item.stacked) {
                    if (cells[row * columnCount + column].length() == 0) continue;
                    ky = ValueUtil.parseNumber(cells[row * columnCount + column]);
                    lastk = yMin;
                } else {
                    ky = 0;
                    for (int below = firstRow; below <= row; below++) {
                        if (below == row) lastk = ky;
                        ky += numberAt(below, column);
                    }
                }

                // A range narrower than 1e-10 is treated as width 1, which avoids dividing by
                // zero.
                if (Math.abs(yMax - yMin) < 1e-10) {
                    ky = hgt - hgt * (ky - yMin) + y + 0.5; // Zeroed data
                    lastk = hgt - hgt * (lastk - yMin) + y + 0.5; // Zeroed data
                } else if (!horizontal) {
                    // Screen y grows downward, so higher values get smaller y. With hgt 200, top y
                    // 10 and range 0..100, a value of 25 maps to 200-50+10+0.5 = 160.5.
                    ky = hgt - hgt * (ky - yMin) / (yMax - yMin) + y + 0.5;
                    lastk = hgt - hgt * (lastk - yMin) / (yMax - yMin) + y + 0.5;
                } else {
                    // Horizontal charts map the value along the width instead, from the left edge.
                    ky = wid * (ky - yMin) / (yMax - yMin) + x + 0.5;
                    lastk = wid * (lastk - yMin) / (yMax - yMin) + x + 0.5;
                }
                // Values that map far off screen are clamped to ±100000 before the int cast.
                if (Math.abs(ky) > 100000) ky = 100000 * (ky > 0 ? 1 : -1); // Correct errors in double
                if (Math.abs(lastk) > 100000) lastk = 100000 * (lastk > 0 ? 1 : -1); // precision
                int isty = (int) Math.floor(ky), istlasty = (int) Math.floor(lastk);
                points.add(kx);
                points.add(isty);
                bases.add(istlasty);
            }
            // row-firstRow is the series index that the colour and frame helpers use.
            drawPolyline(canvas, points, item, row - firstRow, 0);
            drawPoints(canvas, points, item, row - firstRow, 0);
            // The lists are emptied but their storage is kept for the next row.
            points.size = 0;
            bases.size = 0;
        }
        points = null;
        bases = null;
    }
	// Renders simple area series
	void drawAreaSeries(PixelCanvas canvas, Rectangle area, ChartItem spec,
						int[] selectedCols, int nCol) {
		// Filled area series (dispType 2). Each row becomes a list of top points and matching base
		// points; drawAreaFill fills between them and drawPolyline outlines the top. Stacked rows
		// are drawn from the last down to the first, so each lower, smaller layer is painted over
		// the one above it.
		int i, j, k;
		int y0, y1;
		double ty0, ty1, ty2 = 0.0;
		int w0 = area.width, h0 = area.height;
		Rectangle optionRect = new Rectangle(area);

		// Shrink the rectangle by the spec's percentage margins
		if (spec.xDispStart > 0) {
			optionRect.x += (w0 * spec.xDispStart + 50) / 100;
			optionRect.width -= (w0 * spec.xDispStart + 50) / 100;
		}
		if (spec.xDispEnd > 0) {
			optionRect.width -= (w0 * (100 - spec.xDispEnd) + 50) / 100;
		}
		if (spec.yDispStart > 0) {
			optionRect.y += (h0 * spec.yDispStart + 50) / 100;
			optionRect.height -= (h0 * spec.yDispStart + 50) / 100;
		}
		if (spec.yDispEnd > 0) {
			optionRect.height -= (h0 * (100 - spec.yDispEnd) + 50) / 100;
		}

		// Check the area is nonzero
		int w = optionRect.width, h = optionRect.height;
		// bounds is extended before the empty-area checks, as in the other drawers.
		int xo = optionRect.x - canvas.bounds.x, yo = optionRect.y - canvas.bounds.y;
		bounds.add(optionRect);
		if (w <= 0 || h <= 0)
			return;
		if (nCol == 0 || rowCount == 0)
			return;

		// Set up the canvas for drawing the chart
		fillRegion(canvas, spec, optionRect);
		// scaleAxes sets the ranges drawAxis and the mapping below rely on; drawAxis returns the
		// plot region after padding.
		scaleAxes(spec, w, h);
		Rectangle drawPlotRect = drawAxis(canvas, spec, optionRect,
										  selectedCols, nCol);
		final int wx = drawPlotRect.width, wy = drawPlotRect.height;
		final int xs = drawPlotRect.x - canvas.bounds.x, ys = drawPlotRect.y -
			canvas.bounds.y;
		if (wx <= 0 || wy <= 0)
			return;
		// Base value for unstacked fills: yMin when yMin and the span share a sign, otherwise 0.
		// Range 10..50 gives base 10; range -5..50 gives base 0.
		double tyBase = 0.0;
		if (yMin * (yMax - yMin) > 0.0)
			tyBase = yMin;

		// Draw the data series
		y1 = y0 = 0;
		IntList pl = new IntList();
		IntList il = new IntList();
		for (i = firstRow; i <= lastRow; ++i) {
			// iEff is the row actually drawn in this pass. Stacked charts walk the rows in
			// reverse.
			int iEff = 0;
			if (!spec.stacked)
				iEff = i;
			else
				iEff = lastRow - (i - firstRow);
			for (j = 0; j < nCol; ++j) {
				// Tally stacked sums
				int jj = 0;
				if (selectedCols != null)
					jj = selectedCols[j];
				else
					jj = firstColumn + j;
				// Point spacing follows paintSeries; the single-column case also appends a centre
				// point below.
				int xp = 0;
				if (!horizontal) {
					if (nCol <= 1)
						xp = (int)((0.0 - (double)wx / 2.0) + (double)xs +
								   0.5);
					else
						xp = (int)((double)wx * (double)j / (double)(nCol -
							1) + (double)xs + 0.5);
				}
				else {
					if (nCol <= 1)
						xp = (int)((0.0 - (double)wy / 2.0) + (double)ys +
								   0.5);
					else
						xp = (int)((double)wy * (double)j / (double)(nCol -
							1) + (double)ys + 0.5);
				}
				// Stacked: ty0 is the running sum through iEff and ty2 the sum below it, with the
				// first row resting on the base value.
				if (spec.stacked) {
					double sum = 0.0;
					for (k = firstRow; k <= iEff; ++k) {
						if (k == iEff)
							ty2 = sum;
						sum += numberAt(k, jj);
					}
					if (iEff == firstRow)
						ty2 = tyBase;
					ty0 = sum;
				}
				else {
					// Not stacked: empty cells are skipped, like gaps in paintSeries.
					String text = cells[iEff * columnCount + jj];
					if (text.length() == 0)
						continue;
					ty0 = ValueUtil.parseNumber(text);
					ty2 = tyBase;
				}
				// Locate point start and end
				if (Math.abs(yMax - yMin) < 1.0E-10) {
					// Same value-to-pixel mapping as paintSeries, applied to both the top and the
					// base of each point.
					ty1 = wy - wy * (ty0 - yMin) + ys + 0.5;
					ty2 = wy - wy * (ty2 - yMin) + ys + 0.5;
				}
				else if (!horizontal) {
					ty1 = wy - wy * (ty0 - yMin) / (yMax -
						   yMin) + ys + 0.5;
					ty2 = wy - wy * (ty2 - yMin) / (yMax -
						   yMin) + ys + 0.5;
				}
				else {
					ty1 = (double)xs + (double)wx * (ty0 - yMin) /
						(yMax - yMin) + 0.5;
					ty2 = (double)xs + (double)wx * (ty2 - yMin) /
						(yMax - yMin) + 0.5;
				}

				// Ensure values are not too large to cast to int
				if (Math.abs(ty1) > 1.0E+05)
					ty1 = 1.0E+05 * (ty1 > 0.0 ? 1 : -1);
				// Both ends are clamped to ±100000 before conversion.
				if (Math.abs(ty2) > 1.0E+05)
					ty2 = 1.0E+05 * (ty2 > 0.0 ? 1 : -1);
				y1 = (int)Math.floor(ty1);
				y0 = (int)Math.floor(ty2);

				// Record data point
				pl.add(xp);
				pl.add(y1);
				// il keeps the base y of each point, in the same order as the pairs in pl.
				il.add(y0);
			}
			// With one column a second point at the plot centre is added, so that the fill has two
			// points to span between.
			if (nCol <= 1) {
				int xp = 0;
				if (!horizontal)
					xp = (int)((double)wx / 2.0 + (double)xs + 0.5);
				else
					xp = (int)((double)wy / 2.0 + (double)ys + 0.5);
				pl.add(xp);
				pl.add(y1);
				il.add(y0);
			}
			// j0, the base of the first point, is the constant base that drawAreaFill uses for
			// unstacked fills.
			int j0 = 0;
			if (il.size != 0)
				j0 = il.items[0];
			// Draw the filled area and its line
			if (!horizontal) {
				// Both orientations share the fill; only the last argument passed to drawPolyline
				// differs.
				drawAreaFill(canvas, pl, il, spec, iEff - firstRow, j0);
				drawPolyline(canvas, pl, spec, iEff - firstRow, ys + wy);
			}
			else {
				drawAreaFill(canvas, pl, il, spec, iEff - firstRow, j0);
				drawPolyline(canvas, pl, spec, iEff - firstRow, xs);
			}
			// The lists are emptied for the next row.
			pl.size = 0;
			il.size = 0;
		}
		pl = null;
		il = null;
	}
	// Draws a line series
	void drawBarSeries(PixelCanvas canvas, Rectangle area, ChartItem spec,
						int[] selectedCols, int nCol) {
		// Bar series (dispType 3). For each row it collects the bar top and bar base of every
		// shown column; drawBars fills the bars and drawBarOutlines draws their edges. Unlike the
		// area chart, empty cells are not skipped: they are read as numbers.
		int i, j;
		int y0, y1;
		double ty0, ty1, ty2 = 0.0;
		int w0 = area.width, h0 = area.height;
		Rectangle optionRect = new Rectangle(area);

		// Shrink the rectangle by the spec's percentage margins
		if (spec.xDispStart > 0) {
			optionRect.x += (w0 * spec.xDispStart + 50) / 100;
			optionRect.width -= (w0 * spec.xDispStart + 50) / 100;
		}
		if (spec.xDispEnd > 0) {
			optionRect.width -= (w0 * (100 - spec.xDispEnd) + 50) / 100;
		}
		if (spec.yDispStart > 0) {
			optionRect.y += (h0 * spec.yDispStart + 50) / 100;
			optionRect.height -= (h0 * spec.yDispStart + 50) / 100;
		}
		if (spec.yDispEnd > 0) {
			optionRect.height -= (h0 * (100 - spec.yDispEnd) + 50) / 100;
		}

		// Check the area is nonzero
		int w = optionRect.width, h = optionRect.height;
		int xo = optionRect.x - canvas.bounds.x, yo = optionRect.y - canvas.bounds.y;
		if (w <= 0 || h <= 0)
			return;
		if (nCol == 0 || rowCount == 0)
			return;

		// Here bounds is extended only when the area is non-empty and there is data to draw.
		bounds.add(optionRect);

		// Set up the canvas for drawing the chart
		fillRegion(canvas, spec, optionRect);
		scaleAxes(spec, w, h);
		Rectangle drawPlotRect = drawAxis(canvas, spec, optionRect,
										  selectedCols, nCol);
		final int wx = drawPlotRect.width, wy = drawPlotRect.height;
		final int xs = drawPlotRect.x - canvas.bounds.x, ys = drawPlotRect.y -
			canvas.bounds.y;
		if (wx <= 0 || wy <= 0)
			return;
		// Base value chosen as in drawAreaSeries: yMin when it shares the span's sign, otherwise
		// 0.
		double tyBase = 0.0;
		if (yMin * (yMax - yMin) > 0.0)
			tyBase = yMin;

		// Draw the data series
		IntList pl = new IntList();
		IntList il = new IntList();
		for (i = firstRow; i <= lastRow; ++i) {
			// y0 and y1 are reset for each row.
			y1 = y0 = 0;
			for (j = 0; j < nCol; ++j) {
				// Tally stacked sums
				int jj = 0;
				if (selectedCols != null)
					jj = selectedCols[j];
				else
					jj = firstColumn + j;
				int xp = 0;
				if (!horizontal) {
					if (nCol <= 1)
						xp = (int)((double)wx / 2.0 + (double)xs + 0.5);
					else
						xp = (int)((double)wx * (double)j / (double)(nCol -
							1) + (double)xs + 0.5);
				}
				else {
					if (nCol <= 1)
						xp = (int)((double)wy / 2.0 + (double)ys + 0.5);
					else
						xp = (int)((double)wy * (double)j / (double)(nCol -
							1) + (double)ys + 0.5);
				}
				// Stacked bars start at the running sum of the rows below; the first row starts at
				// the base value.
				if (spec.stacked) {
					double sum = 0.0;
					for (int k = firstRow; k <= i; ++k) {
						if (k == i)
							ty2 = sum;
						sum += numberAt(k, jj);
					}
					if (i == firstRow)
						ty2 = tyBase;
					ty1 = sum;
				}
				else {
					ty1 = numberAt(i, jj);
					ty2 = tyBase;
				}
				// Locate point start and end
				if (Math.abs(yMax - yMin) < 1.0E-10) {
					// The top (ty0) and base (ty2) are mapped to pixels with the shared formula
					// and truncated after the 0.5 offset.
					ty0 = (int)(wy - wy * (ty1 - yMin) + ys + 0.5);
					ty2 = (int)(wy - wy * (ty2 - yMin) + ys + 0.5);
				}
				else if (!horizontal) {
					ty0 = (int)(wy - wy * (ty1 - yMin) / (yMax -
						   yMin) + ys + 0.5);
					ty2 = (int)(wy - wy * (ty2 - yMin) / (yMax -
						   yMin) + ys + 0.5);
				}
				else {
					ty0 = (int)((double)xs + (double)wx * (ty1 - yMin) /
								(yMax - yMin) + 0.5);
					ty2 = (int)((double)xs + (double)wx * (ty2 - yMin) /
								(yMax - yMin) + 0.5);
				}
				// Ensure values are not too large to cast to int
				if (Math.abs(ty0) > 1.0E+05)
					ty0 = 1.0E+05 * (ty0 > 0.0 ? 1 : -1);
				if (Math.abs(ty2) > 1.0E+05)
					ty2 = 1.0E+05 * (ty2 > 0.0 ? 1 : -1);
				// pl gets one x,top pair per column and il the matching base, which drawBars and
				// drawBarOutlines read in pairs.
				y1 = (int)Math.floor(ty0);
				y0 = (int)Math.floor(ty2);
				// Record data point
				pl.add(xp);
				pl.add(y1);
				il.add(y0);
			}
			// The first base is passed as the common bottom for unstacked bars.
			int j0 = 0;
			if (il.size != 0)
				j0 = il.items[0];
			// Draw the line
			if (!horizontal) {
				drawBars(canvas, pl, il, spec, i - firstRow, j0);
				drawBarOutlines(canvas, pl, il, spec, i - firstRow, ys + wy);
			}
			else {
				drawBars(canvas, pl, il, spec, i - firstRow, j0);
				drawBarOutlines(canvas, pl, il, spec, i - firstRow, xs);
			}
			// The lists are emptied for the next row.
			pl.size = 0;
			il.size = 0;
		}
		pl = null;
		il = null;
	}
	// Draws pie series
	void drawPieSeries(PixelCanvas canvas, Rectangle area, ChartItem spec,
					   int[] selectedCols, int nCol) {
		// Ring chart (dispType 4). Each row is one concentric ring, with the first row outermost.
		// Within a ring, each shown column takes a slice in proportion to its absolute value,
		// starting at the top and going clockwise on screen. drawMarkers fills the slices,
		// drawSegments draws the dividing radials, and drawRing outlines the rings.
		int i, j;
		double total, fraction, angle;
		int w0 = area.width, h0 = area.height;
		Rectangle optionRect = new Rectangle(area);

		// Shrink the rectangle by the spec's percentage margins
		if (spec.xDispStart > 0) {
			optionRect.x += (w0 * spec.xDispStart + 50) / 100;
			optionRect.width -= (w0 * spec.xDispStart + 50) / 100;
		}
		if (spec.xDispEnd > 0) {
			optionRect.width -= (w0 * (100 - spec.xDispEnd) + 50) / 100;
		}
		if (spec.yDispStart > 0) {
			optionRect.y += (h0 * spec.yDispStart + 50) / 100;
			optionRect.height -= (h0 * spec.yDispStart + 50) / 100;
		}
		if (spec.yDispEnd > 0) {
			optionRect.height -= (h0 * (100 - spec.yDispEnd) + 50) / 100;
		}

		// Check the area is nonzero
		int w = optionRect.width, h = optionRect.height;
		int xo = optionRect.x - canvas.bounds.x, yo = optionRect.y - canvas.bounds.y;
		// bounds is extended before the emptiness checks.
		bounds.add(optionRect);
		if (w <= 0 || h <= 0)
			return;
		if (nCol == 0 || rowCount == 0)
			return;

		// Set up the canvas for drawing the chart
		fillRegion(canvas, spec, optionRect);
		// The outer radius is half the smaller side, less half the line width and 2 pixels.
		// Example: 200×160 with lineWidth 2 gives 80-3 = 77.
		int r = 0;
		if (w < h) {
			r = w / 2;
		}
		else {
			r = h / 2;
		}
		r -= (spec.lineWidth / 2 + 2);
		// Inside radius of markers
		int innerR = r * spec.yAxisPos / 100;
		// yAxisPos is used here as the inner hole's radius in percent of the outer radius, kept at
		// least one pixel smaller than it.
		if (innerR >= r)
			innerR = r - 1;

		IntList pl = new IntList();
		// rs rings share the band between innerR and r. With r 77, innerR 0 and 2 rows, the first
		// row spans 38–77 and the second 0–38.
		int rs = lastRow - firstRow + 1;
		int xc = xo + w / 2;
		int yc = yo + h / 2;

		// Draw the markers
		for (i = firstRow; i <= lastRow; ++i) {
			// Get inner radius for each marker
			final int in_r = innerR + (r - innerR) * (lastRow - i) / rs;
			// The ring's outer edge is the inner edge of the row above it in the list, so rings
			// neither overlap nor leave gaps.
			final int out_r = innerR + (r - innerR) * (lastRow - i + 1) / rs;
			// Find total of values in row
			fraction = total = 0.0;
			for (j = 0; j < nCol; ++j) {
				int jj = 0;
				if (selectedCols != null)
					jj = selectedCols[j];
				else
					jj = firstColumn + j;
				// Slices use absolute values, so negative cells still take space.
				total += Math.abs(numberAt(i, jj));
			}
			// A zero total is raised to a tiny value, so the division below stays finite. With one
			// column the total is 100, so the value is a percentage of a full turn.
			if (total < 1.0E-10)
				total = 1.0E-10;
			if (nCol == 1)
				total = 100.0;
			// Collect the radials of the ring
			for (j = 0; j < nCol; ++j) {
				int jj = 0;
				if (selectedCols != null)
					jj = selectedCols[j];
				else
					jj = firstColumn + j;
				// Stop when we're all the way round
				if (fraction >= 0.999999999)
					continue;
				// Angle = 2π·fraction − π/2: fraction 0 points straight up, and 0.25 points right,
				// because screen y grows downward.
				angle = 2.0 * Math.PI *
					fraction - 2.0 * Math.PI /
					4.0;
				// Points along the radial at this angle
				int xp = (int)(in_r * Math.cos(angle) +
							   (double)xc + 0.5);
				// Each radial goes into pl as four ints: inner x,y, then outer x,y.
				int yp = (int)(in_r * Math.sin(angle) +
							   (double)yc + 0.5);
				// Radials are added once the running fraction has reached nearly a full turn no
				// more; the check above skips them.
				pl.add(xp);
				pl.add(yp);
				xp = (int)(out_r * Math.cos(angle) +
							   (double)xc + 0.5);
				yp = (int)(out_r * Math.sin(angle) +
							   (double)yc + 0.5);
				pl.add(xp);
				pl.add(yp);
				// Increment radial position
				fraction += Math.abs(numberAt(i, jj) / total);
			}
			// Add the closing radial of a single-column ring
			if (nCol == 1 && fraction < 0.999999999) {
				// A single column also gets a closing radial where its value ends, so its slice
				// and the remaining part of the ring become two sectors.
				angle = 2.0 * Math.PI *
					fraction - 2.0 * Math.PI /
					4.0;
				int xp = (int)(in_r * Math.cos(angle) +
							   (double)xc + 0.5);
				int yp = (int)(in_r * Math.sin(angle) +
							   (double)yc + 0.5);
				pl.add(xp);
				pl.add(yp);
				xp = (int)(out_r * Math.cos(angle) +
							   (double)xc + 0.5);
				yp = (int)(out_r * Math.sin(angle) +
							   (double)yc + 0.5);
				pl.add(xp);
				pl.add(yp);
			}
			// Draw the marker
			drawMarkers(canvas, pl, spec, i - firstRow,
						xc, yc, in_r, out_r);
			// Radial lines go over the filled sectors; pl is then emptied for the next ring.
			drawSegments(canvas, pl, spec);
			pl.size = 0;
		}
		pl = null;

		// Ring outlines: the outer edge, the inner hole (when there is one), and one circle
		// between each pair of rows.
		drawRing(canvas, xo + w / 2, yo + h / 2, r, spec);
		if (innerR != 0)
			drawRing(canvas, xo + w / 2, yo + h / 2, innerR, spec);
		for (i = firstRow + 1; i <= lastRow; ++i) {
			// loop_r is the boundary between row i-1 and row i, by the same spacing as in_r and
			// out_r.
			final int loop_r = (r - innerR) * (i - firstRow) / rs +
				innerR;
			drawRing(canvas, xo + w / 2, yo + h / 2, loop_r, spec);
		}

		// Draw the titles
		String str = spec.xTitle;
		// Titles are placed as in drawTable: xTitle centred above and yTitle rotated to the left.
		int tw = spec.xTitleSize;
		if (tw == 0)
			tw = 12;
		if (str.trim().length() != 0)
			renderLabel(canvas, str, tw, false, 1, xo, yo - tw -
						style.frameLineWidth - 4, w, false);
		str = spec.yTitle;
		tw = spec.yTitleSize;
		if (tw == 0)
			tw = 12;
		if (str.trim().length() != 0)
			renderLabel(canvas, str, tw, true, 1, xo - tw -
						style.frameLineWidth - 5, yo, h, false);
	}
	// Draws points placed by the first two rows, sized by the next two
	void drawScatterSeries(PixelCanvas canvas, Rectangle area, ChartItem spec,
						int[] selectedCols, int nCol) {
		// Scatter chart (dispType 5). Each shown column is one point: x from firstRow and y from
		// the next row (or x again when there is only one row), sized by the two rows after that.
		// fitAxes scales both axes from the data; the points are joined by a polyline in column
		// order and then drawn as boxes.
		int j;
		double yValue, xValue;
		int w0 = area.width, h0 = area.height;
		Rectangle optionRect = new Rectangle(area);

		// Shrink the rectangle by the spec's percentage margins
		if (spec.xDispStart > 0) {
			optionRect.x += (w0 * spec.xDispStart + 50) / 100;
			optionRect.width -= (w0 * spec.xDispStart + 50) / 100;
		}
		if (spec.xDispEnd > 0) {
			optionRect.width -= (w0 * (100 - spec.xDispEnd) + 50) / 100;
		}
		if (spec.yDispStart > 0) {
			optionRect.y += (h0 * spec.yDispStart + 50) / 100;
			optionRect.height -= (h0 * spec.yDispStart + 50) / 100;
		}
		if (spec.yDispEnd > 0) {
			optionRect.height -= (h0 * (100 - spec.yDispEnd) + 50) / 100;
		}

		// Check that the area is nonzero
		int w = optionRect.width, h = optionRect.height;
		int xo = optionRect.x - canvas.bounds.x, yo = optionRect.y - canvas.bounds.y;
		// bounds is extended before the emptiness checks.
		bounds.add(optionRect);
		if (w <= 0 || h <= 0)
			return;
		if (nCol == 0 || rowCount == 0)
			return;

		// Set up for drawing the chart
		fillRegion(canvas, spec, optionRect);
		// fitAxes, not scaleAxes, sets the numeric x range that the mapping below uses.
		fitAxes(spec, w, h);
		Rectangle drawPlotRect = drawAxis(canvas, spec, optionRect,
										  selectedCols, nCol);
		final int wx = drawPlotRect.width, wy = drawPlotRect.height;
		final int xs = drawPlotRect.x - canvas.bounds.x, ys = drawPlotRect.y -
			canvas.bounds.y;
		if (wx <= 0 || wy <= 0)
			return;

		IntList pl = new IntList();
		IntList il = new IntList();

		// Render each column
		for (j = 0; j < nCol; ++j) {
			int jj = 0;
			if (selectedCols != null)
				jj = selectedCols[j];
			else
				jj = firstColumn + j;
			int xp = 0;
			int yp = 0;
			xValue = numberAt(firstRow, jj);
			// With only one row in range, the same value gives both coordinates, so the points lie
			// on a diagonal.
			if (firstRow + 1 <= lastRow)
				yValue = numberAt(firstRow + 1, jj);
			else
				yValue = xValue;
			// A degenerate range is treated as width 1, as on the y axis.
			if (Math.abs(xMax - xMin) < 1.0E-10)
				xp = (int)((double)wx * (xValue - xMin) + (double)xs + 0.5);
			else
				xp = (int)((double)wx * (xValue - xMin) / (xMax - xMin) +
						   (double)xs + 0.5);
			if (Math.abs(yMax - yMin) < 1.0E-10)
				yp = (int)(wy - wy * (yValue - yMin) + ys + 0.5);
			else
				yp = (int)(wy - wy * (yValue - yMin) /
						   (yMax - yMin) + ys + 0.5);
			// Save them
			pl.add(xp);
			// pl holds the screen positions in column order.
			pl.add(yp);
			// Get box sizes
			int boxH;
			// Box width comes from row firstRow+2 times imgSize, and height from firstRow+3 when
			// that row exists and is non-blank. A blank or missing size gives imgSize*(wx+wy)/20:
			// imgSize 2 on a 300×200 plot gives 50.
			if (firstRow + 2 <= lastRow) {
				String text = cells[(firstRow + 2) * columnCount + jj];
				if (text.trim().length() != 0)
					xp = (int)(spec.imgSize * ValueUtil.parseNumber(text) + 0.5);
				else
					xp = spec.imgSize * (wx + wy) / 20;
				// The height starts equal to the width and is replaced only by a non-blank height
				// cell.
				boxH = xp;
				if (firstRow + 3 <= lastRow) {
					text = cells[(firstRow + 3) * columnCount + jj];
					if (text.trim().length() != 0) {
						final double heightValue = ValueUtil.parseNumber(text);
						boxH = (int)(spec.imgSize * heightValue + 0.5);
					}
				}
			}
			else {
				// Without size rows, every box is imgSize*(wx+wy)/20 square.
				xp = spec.imgSize * (wx + wy) / 20;
				boxH = xp;
			}
			// Add them to the box sizes list
			il.add(xp);
			// il holds width,height pairs matching pl, which is the layout drawBoxes reads.
			il.add(boxH);
		}
		// Draw segments and boxes
		drawPolyline(canvas, pl, spec, 0, 0);
		// Boxes are drawn after the line, so they sit on top of it.
		drawBoxes(canvas, pl, il, spec);
		pl = null;
		il = null;
	}

    /**
     *Draws the grid lines, tick labels, captions and frame of both axes and
     *returns the plot region shrunk by the axis padding.
     **/
    Rectangle drawAxis(PixelCanvas cv, ChartItem s, Rectangle plotRegion, int cellIndices[], int numBands)
    {
        // Works in two halves. The first draws the vertical-direction axis: horizontal grid lines,
        // labels at yAxisPos and the rotated yTitle, using the value range for vertical charts and
        // the category range for horizontal ones. The second draws the horizontal-direction axis
        // with vertical grid lines, labels at xAxisPos and xTitle, sets xScale, then shrinks
        // plotRegion in place and returns it, so the caller's rectangle shrinks too.
        int maxLabelLen = 0;
        int bandCount = numBands;
        int labelSize = style.fontSize;
        if(labelSize == 0)
            labelSize = 12;
        int bx = plotRegion.x - cv.bounds.x;
        int by = plotRegion.y - cv.bounds.y;
        int areaW = plotRegion.width;
        int areaH = plotRegion.height;
        int borderTop = 0;
        // axisLength is the span the ticks cover. Inner scaling insets it by half a band at each
        // end when horizontal, or by 10% when vertical; a horizontal chart with one band gets the
        // half-band inset without the flag.
        int axisLength = areaH;
        if(s.yInnerScale || horizontal && numBands == 1 && s.dispType != 5)
            if(horizontal && s.dispType != 5)
            {
                borderTop = by + areaH / (2 * bandCount);
                axisLength = areaH - 2 * (areaH / (2 * bandCount));
            } else
            {
                borderTop = by + areaH / 10;
                axisLength = areaH - 2 * (areaH / 10);
            }
        else
            borderTop = by;
        // Labels come from the label row when it is in range and the type is 1–3; the vertical
        // half of a vertical chart turns this off because it shows values.
        boolean auto = s.labelRow > 0 && s.labelRow <= rowCount && s.dispType <= 3;
        int tickStart;
        byte textPosition;
        String caption;
        double stride;
        if(!horizontal)
        {
            auto = false;
            // Tick count = floor(range/step), with a tiny factor that absorbs rounding: a range of
            // 1.0 over step 0.1 computes as 9.999…, which would otherwise give 9 instead of 10.
            tickStart = (int)(1.000000001D * (yMax - yMin) / yStep);
            boolean hideGrid = s.yHideGrid;
            boolean hideLabels = s.yHideScale;
            String labelFormat = s.yScaleFormat;
            textPosition = s.yScaleAlign;
            caption = s.yTitle;
            // stride is pixels per tick step: axisLength 200 over range 100 with step 20 gives 40.
            stride = (yStep * (double)axisLength) / (yMax - yMin);
        } else
        {
            int tickCount = (int)(1.000000001D * (xMax - xMin) / xStep);
            boolean hideGrid = s.yHideGrid;
            boolean hideLabels = s.yHideScale;
            String labelFormat = s.yScaleFormat;
            textPosition = s.yScaleAlign;
            caption = s.yTitle;
            tickStart = tickCount;
            stride = (xStep * (double)axisLength) / (xMax - xMin);
        }
        // At most 1000 ticks, and none when the stride is zero.
        int tickEnd = Math.abs(tickStart);
        if(tickEnd > 1000)
            tickEnd = 1000;
        if(stride == 0.0D)
            tickEnd = 0;
        // Ticks run from baseline down to the axis bottom: borderTop 10, axisLength 200, 5 ticks
        // of 40 gives baseline 10.
        int baseline = (int)((double)(borderTop + axisLength) - (double)tickEnd * stride);
        int gridColor = 0xff000000 | style.hLineColor;
        byte gridStyle = style.hLineType;
        byte gridWidth = style.hLineWidth;
        int minorColor = 0xff000000 | style.subLineColor;
        byte minorStyle = style.subLineType;
        byte minorWidth = style.subLineWidth;
        // dispType 6 draws no grid here; its rows are separated by the run boxes and lines
        // themselves.
        if(!s.yHideGrid && s.dispType != 6)
        {
            byte minorTicks = style.hSubLineCount;
            int x1 = bx;
            int x2 = bx + areaW;
            for(int pos = 0; pos < tickEnd; pos++)
            {
                int i = (int)(baseline + (double)pos * stride + 0.5D);
                // minorTicks lines are spaced evenly inside each step, and only those above the
                // axis bottom and inside the area are drawn.
                for(int mt = 0; mt < minorTicks; mt++)
                {
                    int p = (int)((double)i + ((double)(mt + 1) * stride) / (double)(minorTicks + 1) + 0.5D);
                    if(p < borderTop + axisLength + 1 && p < by + areaH - 1)
                        drawLine(cv, x1, p, x2, p, minorWidth, minorStyle, minorColor);
                }

            }

            // Major lines at each tick, including both ends.
            for(int pos = 0; pos <= tickEnd; pos++)
            {
                int i = (int)(baseline + (double)pos * stride + 0.5D);
                drawLine(cv, x1, i, x2, i, gridWidth, gridStyle, gridColor);
            }

        }
        if(!s.yHideScale)
        {
            String labelFormat = s.yScaleFormat;
            // For dispType 6 there is one label per row.
            if(s.dispType == 6)
                tickEnd = lastRow - firstRow;
            else
            if(labelFormat.trim().length() == 0)
            {
                // decimals follow the power of ten of the step (2.3025... is ln 10)
                if(!horizontal)
                    tickStart = -(int)Math.floor(Math.log(Math.abs(yStep)) / 2.302585092994046D);
                else
                    tickStart = -(int)Math.floor(Math.log(Math.abs(xStep)) / 2.302585092994046D);
                // The automatic format follows the step's power of ten. Step 0.05 gives 2 decimals
                // ("0.00"), step 20 gives "0", and steps below 1e-6 or of 1e6 and more use
                // "0.00E00".
                if(tickStart <= 6 && tickStart >= -5)
                {
                    if(tickStart >= 1)
                    {
                        labelFormat = "0.";
                        for(int gap = 0; gap < tickStart; gap++)
                            labelFormat = labelFormat + "0";

                    } else
                    {
                        labelFormat = "0";
                    }
                } else
                {
                    labelFormat = "0.00E00";
                }
            }
            // First pass: only measures the widest label, estimated as characters × size ×
            // FontDefWidth200/200, so that labels and the caption can be placed against that
            // width.
            maxLabelLen = 0;
            for(int pos = 0; pos <= tickEnd; pos++)
            {
                String label;
                if(s.dispType == 6)
                {
                    if(!s.yHideGrid)
                        label = "D" + ValueUtil.intToString(lastRow - pos);
                    else
                        label = textAt(lastRow - pos, 0);
                } else
                if(!auto)
                {
                    // Vertical charts label values from yMin upward; horizontal charts label
                    // categories with pos counted from the bottom.
                    double val;
                    if(!horizontal)
                        val = yMin + yStep * (double)pos;
                    else
                        val = xMin + xStep * (double)(tickEnd - pos);
                    label = ValueUtil.formatWithPattern(labelFormat, val);
                } else
                if(!horizontal)
                {
                    // Category labels read the label row at the shown column of each tick.
                    if(cellIndices != null)
                        label = textAt(labelRow, cellIndices[pos]);
                    else
                        label = textAt(labelRow, pos + firstColumn);
                } else
                if(cellIndices != null)
                    label = textAt(labelRow, cellIndices[tickEnd - pos]);
                else
                    label = textAt(labelRow, (firstColumn + tickEnd) - pos);
                int w = label.length() * labelSize * owner.applet.FontDefWidth200 / 200;
                if(w > maxLabelLen)
                    maxLabelLen = w;
            }

            int lx;
            int ly;
            int xtext;
            int ytext;
            int lh;
            // yAxisPos below 50 puts the labels left of the axis line, otherwise right of it; the
            // axis line sits at yAxisPos percent across the area.
            if(s.yAxisPos < 50)
            {
                for(int pos = 0; pos <= tickEnd; pos++)
                {
                    lx = bx + (areaW * s.yAxisPos) / 100 - labelSize / 2;
                    // pos 0 is at the axis bottom; the label box is centred vertically on its
                    // tick.
                    ly = (int)((double)(tickEnd - pos) * stride + (double)baseline - (double)((labelSize + 1) / 2) + 0.5D);
                    String label;
                    if(s.dispType == 6)
                    {
                        // dispType 6 centres each label in one of tickEnd+1 equal bands instead of
                        // on a tick line.
                        ly = (int)((tickEnd - pos) * axisLength / (tickEnd + 1) + baseline + 0.5D * axisLength / (tickEnd + 1) - (labelSize + 1) / 2 + 0.5D);
                        if(!s.yHideGrid)
                            label = "D" + ValueUtil.intToString(lastRow - pos);
                        else
                            label = textAt(lastRow - pos, 0);
                    } else
                    if(!auto)
                    {
                        double val;
                        if(!horizontal)
                            val = yMin + yStep * (double)pos;
                        else
                            val = xMin + xStep * (double)(tickEnd - pos);
                        label = ValueUtil.formatWithPattern(labelFormat, val);
                    } else
                    if(!horizontal)
                    {
                        if(cellIndices != null)
                            label = textAt(labelRow, cellIndices[pos]);
                        else
                            label = textAt(labelRow, pos + firstColumn);
                    } else
                    if(cellIndices != null)
                        label = textAt(labelRow, cellIndices[tickEnd - pos]);
                    else
                        label = textAt(labelRow, (firstColumn + tickEnd) - pos);
                    // Labels on the left are shifted by the widest label width and given that
                    // width as extent, so right-aligned labels end at the axis.
                    lx -= maxLabelLen;
                    lh = maxLabelLen;
                    Rectangle lb = new Rectangle(lx, cv.height / 2, maxLabelLen, 1);
                    lb = renderLabel(cv, label, labelSize, false, textPosition, lx, ly, lh, false);
                    // Each label's drawn box counts toward the margins.
                    bounds.add(lb);
                }

                // Short tick marks labelSize/3 long point outward, then the axis line is drawn;
                // dispType 6 has neither.
                if(s.dispType != 6)
                {
                    xtext = bx + (areaW * s.yAxisPos) / 100;
                    ytext = xtext - labelSize / 3;
                    for(int pos = 0; pos <= tickEnd; pos++)
                    {
                        int i = (int)(baseline + (double)pos * stride + 0.5D);
                        drawLine(cv, ytext, i, xtext, i, gridWidth, gridStyle, gridColor);
                    }

                    int axisColor = 0xff000000 | style.axisLineColor;
                    byte axisStyle = style.axisLineType;
                    drawLine(cv, xtext, borderTop, xtext, borderTop + axisLength, style.axisLineWidth, axisStyle, axisColor);
                }
            } else
            {
                for(int pos = 0; pos <= tickEnd; pos++)
                {
                    lx = bx + (areaW * s.yAxisPos) / 100 + labelSize / 2;
                    ly = (int)((double)(tickEnd - pos) * stride + (double)baseline - (double)((labelSize + 1) / 2) + 0.5D);
                    String label;
                    if(s.dispType == 6)
                    {
                        ly = (int)((tickEnd - pos) * axisLength / (tickEnd + 1) + baseline + 0.5D * axisLength / (tickEnd + 1) - (labelSize + 1) / 2 + 0.5D);
                        if(!s.yHideGrid)
                            label = "D" + ValueUtil.intToString(lastRow - pos);
                        else
                            label = textAt(lastRow - pos, 0);
                    } else
                    if(!auto)
                    {
                        double val;
                        if(!horizontal)
                            val = yMin + yStep * (double)pos;
                        else
                            val = xMin + xStep * (double)(tickEnd - pos);
                        label = ValueUtil.formatWithPattern(labelFormat, val);
                    } else
                    if(!horizontal)
                    {
                        if(cellIndices != null)
                            label = textAt(labelRow, cellIndices[pos]);
                        else
                            label = textAt(labelRow, pos + firstColumn);
                    } else
                    if(cellIndices != null)
                        label = textAt(labelRow, cellIndices[tickEnd - pos]);
                    else
                        label = textAt(labelRow, (firstColumn + tickEnd) - pos);
                    // Labels on the right start half a label size past the axis line.
                    Rectangle lb = renderLabel(cv, label, labelSize, false, textPosition, lx, ly, maxLabelLen, false);
                    bounds.add(lb);
                }

                if(s.dispType != 6)
                {
                    xtext = bx + (areaW * s.yAxisPos) / 100;
                    ytext = xtext + labelSize / 3;
                    for(int pos = 0; pos <= tickEnd; pos++)
                    {
                        int i = (int)(baseline + (double)pos * stride + 0.5D);
                        drawLine(cv, xtext, i, ytext, i, gridWidth, gridStyle, gridColor);
                    }

                    int axisColor = 0xff000000 | style.axisLineColor;
                    byte axisStyle = style.axisLineType;
                    drawLine(cv, xtext, borderTop, xtext, borderTop + axisLength, style.axisLineWidth, axisStyle, axisColor);
                }
            }
        }
        // The caption is rotated and placed outside the labels; the variable ytext holds its x
        // position.
        if(caption.trim().length() != 0)
        {
            String label = caption;
            int xtext = bx + (areaW * s.yAxisPos) / 100;
            int ytext;
            if(s.yAxisPos < 50)
            {
                ytext = xtext - style.frameLineWidth;
                if(!s.yHideScale)
                    ytext -= maxLabelLen + labelSize / 2;
            } else
            {
                ytext = xtext + style.frameLineWidth;
                if(!s.yHideScale)
                    ytext += maxLabelLen + labelSize;
            }
            byte titleSize = s.yTitleSize;
            if(titleSize == 0)
                titleSize = 12;
            // On the left, the caption moves a further 1.5 title sizes outward, since the rotated
            // text is drawn rightward from that position.
            if(s.yAxisPos < 50)
                ytext -= (titleSize * 3) / 2;
            Rectangle lbl = renderLabel(cv, label, titleSize, true, 1, ytext, by, areaH, false);
            // Only a 1-pixel-high slice at the caption's middle height is added to bounds, so only
            // its horizontal reach counts toward the margins.
            lbl.y += lbl.height / 2;
            lbl.height = 1;
            bounds.add(lbl);
        }
        int labelHeight = style.fontSize;
        if(labelHeight == 0)
            labelHeight = 12;
        // Second half. adjusted and adjustedLength are the start and length of the horizontal axis
        // after inner-scale insets: half a band for most types, half of bandCount+1 bands for
        // dispType 6, 10% for scatter. Example: areaW 300 and 4 bands give an inset of 37 and
        // length 226.
        int adjusted = bx;
        int adjustedLength = areaW;
        if(s.xInnerScale)
        {
            if(s.dispType == 6)
            {
                adjusted = bx + areaW / (2 * (bandCount + 1));
                adjustedLength = areaW - 2 * (areaW / (2 * (bandCount + 1)));
            } else
            if(s.dispType != 5)
            {
                adjusted = bx + areaW / (2 * bandCount);
                adjustedLength = areaW - 2 * (areaW / (2 * bandCount));
            } else
            {
                adjusted = bx + areaW / 10;
                adjustedLength = areaW - 2 * (areaW / 10);
            }
        } else
        if(!horizontal && bandCount == 1 && s.dispType < 5)
        {
            // A vertical chart with one band puts its only tick at the centre.
            adjusted = bx + areaW / 2;
            adjustedLength = areaW - 2 * (areaW / 2);
        }
        // axisLength is recomputed with the same inset rules, for the horizontal chart's xScale
        // below.
        if(s.yInnerScale)
        {
            if(horizontal)
                axisLength = areaH - 2 * (areaH / (2 * bandCount));
            else
                axisLength = areaH - 2 * (areaH / 10);
        } else
        if(horizontal && bandCount == 1 && s.dispType < 5)
            axisLength = areaH - 2 * (areaH / 2);
        // auto is recomputed, because the first half may have cleared it.
        auto = s.labelRow > 0 && s.labelRow <= rowCount && s.dispType <= 3;
        boolean inverted = false;
        boolean hideGrid;
        boolean hideLabels;
        if(!horizontal)
        {
            int tickCount;
            double xStride;
            // Vertical charts put the categories on this axis; horizontal charts put the values
            // here and clear auto.
            tickCount = (int)(1.000000001D * (xMax - xMin) / xStep);
            hideGrid = s.xHideGrid;
            hideLabels = s.xHideScale;
            String labelFormat = s.xScaleFormat;
            textPosition = s.xScaleAlign;
            caption = s.xTitle;
            xStride = (xStep * (double)adjustedLength) / (xMax - xMin);
            // xScale is pixels per category unit: length 226 over a range of 3 gives about 75.3.
            // With one band it is half the width over the range.
            if(bandCount > 1)
                xScale = (double)adjustedLength / (xMax - xMin);
            else
                xScale = (double)areaW / (2D * (xMax - xMin));
            tickStart = tickCount;
            stride = xStride;
        } else
        {
            int tickCount;
            double yStride;
            auto = false;
            tickCount = (int)(1.000000001D * (yMax - yMin) / yStep);
            hideGrid = s.xHideGrid;
            hideLabels = s.xHideScale;
            String labelFormat = s.xScaleFormat;
            textPosition = s.xScaleAlign;
            caption = s.xTitle;
            yStride = (yStep * (double)adjustedLength) / (yMax - yMin);
            if(bandCount > 1)
                xScale = (double)axisLength / (xMax - xMin);
            else
                xScale = (double)areaH / (2D * (xMax - xMin));
            tickStart = tickCount;
            stride = yStride;
        }
        // Same 1000-tick cap and zero-stride rule as the first half.
        tickEnd = Math.abs(tickStart);
        if(tickEnd > 1000)
            tickEnd = 1000;
        if(stride == 0.0D)
            tickEnd = 0;
        int xGridColor = 0xff000000 | style.vLineColor;
        byte xGridStyle = style.vLineType;
        byte xGridWidth = style.vLineWidth;
        if(!hideGrid)
        {
            // Vertical minor lines, spaced evenly inside each step and kept inside the axis span
            // and the area.
            byte minorTicks = style.vSubLineCount;
            int y1 = by;
            int y2 = by + areaH;
            for(int pos = 0; pos < tickEnd + 1; pos++)
            {
                int i = (int)((double)pos * stride + (double)adjusted + 0.5D);
                for(int mt = 0; mt < minorTicks; mt++)
                {
                    int p = (int)((double)i + ((double)(mt + 1) * stride) / (double)(minorTicks + 1) + 0.5D);
                    if(p < adjusted + adjustedLength + 1 && p < bx + areaW - 1)
                        drawLine(cv, p, y1, p, y2, minorWidth, minorStyle, minorColor);
                }

            }

            for(int pos = 0; pos <= tickEnd; pos++)
            {
                int i = (int)((double)pos * stride + (double)adjusted + 0.5D);
                drawLine(cv, i, y1, i, y2, xGridWidth, xGridStyle, xGridColor);
            }

        }
        if(!hideLabels)
        {
            String labelFormat = s.xScaleFormat;
            // Same automatic format rule as the first half.
            if(labelFormat.trim().length() == 0)
            {
                // decimals follow the power of ten of the step (2.3025... is ln 10)
                if(!horizontal)
                    tickStart = -(int)Math.floor(Math.log(Math.abs(xStep)) / 2.302585092994046D);
                else
                    tickStart = -(int)Math.floor(Math.log(Math.abs(yStep)) / 2.302585092994046D);
                if(tickStart <= 6 && tickStart >= -5)
                {
                    if(tickStart >= 1)
                    {
                        labelFormat = "0.";
                        for(int gap = 0; gap < tickStart; gap++)
                            labelFormat = labelFormat + "0";

                    } else
                    {
                        labelFormat = "0";
                    }
                } else
                {
                    labelFormat = "0.00E00";
                }
            }
            // First pass only measures the widest label, to decide whether labels must be rotated.
            maxLabelLen = 0;
            for(int pos = 0; pos <= tickEnd; pos++)
            {
                String label;
                if(!auto)
                {
                    double val;
                    if(!horizontal)
                        val = xMin + xStep * (double)pos;
                    else
                        val = yMin + yStep * (double)pos;
                    label = ValueUtil.formatWithPattern(labelFormat, val);
                } else
                {
                    // Category labels take the column at pos*step, and numeric label text is
                    // reformatted with the axis format.
                    if(!horizontal)
                    {
                        if(cellIndices != null)
                            label = textAt(labelRow, cellIndices[(int)((double)pos * xStep)]);
                        else
                            label = textAt(labelRow, (int)((double)pos * xStep + (double)firstColumn));
                    } else
                    if(cellIndices != null)
                        label = textAt(labelRow, cellIndices[(int)((double)pos * yStep)]);
                    else
                        label = textAt(labelRow, (int)((double)pos * yStep + (double)firstColumn));
                    if(ValueUtil.isNumeric(label))
                        label = ValueUtil.formatWithPattern(labelFormat, ValueUtil.parseNumber(label));
                }
                int w = label.length() * labelHeight * owner.applet.FontDefWidth200 / 200;
                if(w > maxLabelLen)
                    maxLabelLen = w;
            }

            // labels wider than a tick step are drawn rotated
            inverted = (double)maxLabelLen > stride;
            // These labels are drawn in a second pass, with the same label rules as the measuring
            // pass.
            String label;
            int xtext;
            // The axis line sits xAxisPos percent up from the area bottom: on a 200-pixel area, 0
            // is the bottom and 100 the top. Below 50, labels go under the line.
            if(s.xAxisPos < 50)
            {
                for(int pos = 0; pos <= tickEnd; pos++)
                {
                    if(!auto)
                    {
                        double val;
                        if(!horizontal)
                            val = xMin + xStep * (double)pos;
                        else
                            val = yMin + yStep * (double)pos;
                        label = ValueUtil.formatWithPattern(labelFormat, val);
                    } else
                    {
                        if(!horizontal)
                        {
                            if(cellIndices != null)
                                label = textAt(labelRow, cellIndices[(int)((double)pos * xStep)]);
                            else
                                label = textAt(labelRow, (int)((double)pos * xStep + (double)firstColumn));
                        } else
                        if(cellIndices != null)
                            label = textAt(labelRow, cellIndices[(int)((double)pos * yStep)]);
                        else
                            label = textAt(labelRow, (int)((double)pos * yStep + (double)firstColumn));
                        if(ValueUtil.isNumeric(label))
                            label = ValueUtil.formatWithPattern(labelFormat, ValueUtil.parseNumber(label));
                    }
                    int w = label.length() * labelHeight * owner.applet.FontDefWidth200 / 200;
                    if(inverted)
                    {
                        // Rotated labels (alignMode -1, reading downward) start half a label
                        // height below the line and are centred on their tick.
                        xtext = by + areaH - (areaH * s.xAxisPos) / 100 + labelHeight / 2;
                        Rectangle lb = renderLabel(cv, label, labelHeight, true, -1, (int)((double)pos * stride + (double)adjusted + 0.5D - (double)(labelHeight / 2)), xtext, w, false);
                        bounds.add(lb);
                    } else
                    {
                        xtext = by + areaH - (areaH * s.xAxisPos) / 100 + labelHeight / 2;
                        int ytext = (int)((double)pos * stride + (double)adjusted + 0.5D);
                        int dy = 0;
                        // For unrotated labels, dy moves the box left of the tick by its full
                        // (textPosition 0) or half (1) estimated width before drawing.
                        if(textPosition == 1)
                            dy = w / 2;
                        else
                        if(textPosition == 0)
                            dy = w;
                        Rectangle lb = renderLabel(cv, label, labelHeight, false, textPosition, ytext - dy, xtext, w, false);
                        bounds.add(lb);
                    }
                }

                // Tick marks point down from the axis line, then the axis line spans the inset
                // axis length.
                xtext = by + areaH - (areaH * s.xAxisPos) / 100;
                int ytext = xtext + labelHeight / 3;
                for(int pos = 0; pos <= tickEnd; pos++)
                {
                    int i = (int)((double)pos * stride + (double)adjusted + 0.5D);
                    drawLine(cv, i, xtext, i, ytext, xGridWidth, xGridStyle, xGridColor);
                }

                int axisColor = 0xff000000 | style.axisLineColor;
                byte axisStyle = style.axisLineType;
                drawLine(cv, adjusted, xtext, adjusted + adjustedLength, xtext, style.axisLineWidth, axisStyle, axisColor);
            } else
            {
                for(int pos = 0; pos <= tickEnd; pos++)
                {
                    if(!auto)
                    {
                        double val;
                        if(!horizontal)
                            val = xMin + xStep * (double)pos;
                        else
                            val = yMin + yStep * (double)pos;
                        label = ValueUtil.formatWithPattern(labelFormat, val);
                    } else
                    {
                        if(!horizontal)
                        {
                            if(cellIndices != null)
                                label = textAt(labelRow, cellIndices[(int)((double)pos * xStep)]);
                            else
                                label = textAt(labelRow, (int)((double)pos * xStep + (double)firstColumn));
                        } else
                        if(cellIndices != null)
                            label = textAt(labelRow, cellIndices[(int)((double)pos * yStep)]);
                        else
                            label = textAt(labelRow, (int)((double)pos * yStep + (double)firstColumn));
                        if(ValueUtil.isNumeric(label))
                            label = ValueUtil.formatWithPattern(labelFormat, ValueUtil.parseNumber(label));
                    }
                    int w = label.length() * labelHeight * owner.applet.FontDefWidth200 / 200;
                    if(inverted)
                    {
                        // Above the line, rotated labels are raised by their full width so that
                        // they end at the line.
                        xtext = by + areaH - (areaH * s.xAxisPos) / 100 + ((labelHeight / 2) * -1 - maxLabelLen);
                        Rectangle lb = renderLabel(cv, label, labelHeight, true, -1, (int)((double)pos * stride + (double)adjusted + 0.5D - (double)(labelHeight / 2)), xtext, w, false);
                        bounds.add(lb);
                    } else
                    {
                        // Unrotated labels above the line are raised by 1.6 label heights.
                        xtext = (int)((double)(by + areaH - (areaH * s.xAxisPos) / 100) - 1.6D * (double)labelHeight);
                        int ytext = (int)((double)pos * stride + (double)adjusted + 0.5D);
                        int dy = 0;
                        if(textPosition == 1)
                            dy = w / 2;
                        else
                        if(textPosition == 0)
                            dy = w;
                        Rectangle lb = renderLabel(cv, label, labelHeight, false, textPosition, ytext - dy, xtext, w, false);
                        bounds.add(lb);
                    }
                }

                // Tick marks point up from the axis line here.
                xtext = by + areaH - (areaH * s.xAxisPos) / 100;
                int ytext = xtext - labelHeight / 3;
                for(int pos = 0; pos <= tickEnd; pos++)
                {
                    int i = (int)((double)pos * stride + (double)adjusted + 0.5D);
                    drawLine(cv, i, ytext, i, xtext, xGridWidth, xGridStyle, xGridColor);
                }

                int axisColor = 0xff000000 | style.axisLineColor;
                byte axisStyle = style.axisLineType;
                drawLine(cv, adjusted, xtext, adjusted + adjustedLength, xtext, style.axisLineWidth, axisStyle, axisColor);
            }
        }
        // The x caption goes outside the labels: below the line when xAxisPos < 50, above
        // otherwise. Rotated labels push it further out by the widest label width.
        if(caption.trim().length() != 0)
        {
            String label = caption;
            int xtext = by + areaH - (areaH * s.xAxisPos) / 100;
            int ytext;
            if(s.xAxisPos < 50)
            {
                ytext = xtext + (style.frameLineWidth + labelHeight / 2);
                if(!s.xHideScale)
                    if(inverted)
                        ytext += maxLabelLen + labelHeight / 2;
                    else
                        ytext += (labelHeight * 3) / 2;
            } else
            {
                ytext = xtext - (style.frameLineWidth + labelHeight / 2);
                if(!s.xHideScale)
                    if(inverted)
                        ytext -= maxLabelLen + labelHeight / 2;
                    else
                        ytext -= (labelHeight * 3) / 2;
            }
            byte titleSize = s.xTitleSize;
            if(titleSize == 0)
                titleSize = 12;
            // Above the line, the caption is raised by its own size.
            if(s.xAxisPos >= 50)
                ytext -= titleSize;
            Rectangle lbl = renderLabel(cv, label, titleSize, false, 1, bx, ytext, areaW, false);
            // Only a 1-pixel-wide slice at the caption's middle is added to bounds, so only its
            // vertical reach counts toward the margins.
            lbl.x += lbl.width / 2;
            lbl.width = 1;
            bounds.add(lbl);
        }
        int frameColor = 0xff000000 | style.frameLineColor;
        byte frameStyle = style.frameLineType;
        byte frameWidth = style.frameLineWidth;
        if(frameWidth <= 0)
            frameWidth = 1;
        // The frame's top and bottom are hidden together with the y grid, and its sides with the x
        // grid.
        if(!s.yHideGrid)
        {
            int x1 = bx - frameWidth / 2;
            int x2 = bx + areaW + (frameWidth - 1) / 2;
            drawLine(cv, x1, by, x2, by, frameWidth, frameStyle, frameColor);
            drawLine(cv, x1, by + areaH, x2, by + areaH, frameWidth, frameStyle, frameColor);
        }
        if(!s.xHideGrid)
        {
            int y1 = by - frameWidth / 2;
            int y2 = by + areaH + (frameWidth - 1) / 2;
            drawLine(cv, bx, y1, bx, y2, frameWidth, frameStyle, frameColor);
            drawLine(cv, bx + areaW, y1, bx + areaW, y2, frameWidth, frameStyle, frameColor);
        }
        // The returned region gets the same insets used for the tick positions, so data points
        // line up with the ticks.
        if(s.xInnerScale)
        {
            if(s.dispType == 6)
            {
                plotRegion.x += plotRegion.width / (2 * (bandCount + 1));
                plotRegion.width -= 2 * plotRegion.width / (2 * (bandCount + 1));
            } else
            if(s.dispType != 5)
            {
                plotRegion.x += plotRegion.width / (2 * bandCount);
                plotRegion.width -= 2 * plotRegion.width / (2 * bandCount);
            } else
            {
                plotRegion.x += plotRegion.width / 10;
                plotRegion.width -= 2 * plotRegion.width / 10;
            }
        } else
        if(!horizontal && bandCount == 1 && s.dispType < 5)
        {
            plotRegion.x += plotRegion.width / 2;
            // The area chart keeps the width when it has one band.
            if(s.dispType != 2)
                plotRegion.width -= 2 * plotRegion.width / 2;
        }
        if(s.yInnerScale)
        {
            if(horizontal)
            {
                plotRegion.y += plotRegion.height / (2 * bandCount);
                plotRegion.height -= 2 * plotRegion.height / (2 * bandCount);
            } else
            {
                plotRegion.y += plotRegion.height / 10;
                plotRegion.height -= 2 * plotRegion.height / 10;
            }
        } else
        if(horizontal && bandCount == 1 && s.dispType < 5)
        {
            plotRegion.y += plotRegion.height / 2;
            if(s.dispType != 2)
                plotRegion.height -= 2 * plotRegion.height / 2;
        }
        // A collapsed region becomes 2 pixels wide or high, so the callers' size checks still
        // pass.
        if(plotRegion.width <= 0)
        {
            plotRegion.x--;
            plotRegion.width = 2;
        }
        if(plotRegion.height <= 0)
        {
            plotRegion.y--;
            plotRegion.height = 2;
        }
        return plotRegion;
    }

    // -----------------------------------------------------------------------
    // Polylines / segments / markers with scanline fill and marker stamping.
    // -----------------------------------------------------------------------

    void drawPolyline(PixelCanvas chart, IntList polyData, ChartItem item, int datasetIdx, int yAxisIdx) {
        // Draws a thick polyline through x,y pairs (stored y,x when horizontal). Each vertex gets
        // a round cap, and each segment is drawn with quarter-pixel accuracy and a three-level
        // blended edge. The colour changes per segment through colorFor. lineType 0 draws nothing,
        // 1 is solid, and 2–5 are dash patterns counted in steps along the whole polyline.
        int style = item.lineType;
        int thickness = item.lineWidth < 1 ? 1 : item.lineWidth;
        int width = chart.width;
        int height = chart.height;
        int previousX = 0, previousY = 0;
        int counter = -1;
        boolean draw = true;
        if (style == 0) return;

        for (int i = 0; i < polyData.size; i += 2) {
            // Colour index of the segment that ends at this vertex; the first vertex gets -1.
            int colorIdx = i / 2 - 1;
            int trueColor = colorFor(item, datasetIdx, colorIdx);
            int blue = trueColor & 0xff;
            int green = trueColor >> 8 & 0xff;
            int red = trueColor >> 16 & 0xff;
            // x and y keep the previous vertex, while previousX and previousY take the current
            // one.
            int x = previousX;
            int y = previousY;
            if (!horizontal) {
                previousX = polyData.items[i];
                previousY = polyData.items[i + 1];
            } else {
                previousY = polyData.items[i];
                previousX = polyData.items[i + 1];
            }

            //plot endpoints
            int radius = (thickness + 1) / 2;
            // The cap is solid where squared distance < thickness²/4 and blended where it is <
            // (thickness+1)²/4. For thickness 3 that is below 2 and below 4, within radius 2.
            int radius2 = thickness * thickness / 4;
            int radius3 = (thickness + 1) * (thickness + 1) / 4;
            int r2 = radius2;
            int r3 = radius3;
            // A dash gap at the end of the previous segment suppresses this cap, since radius -1
            // makes the loops empty.
            if (!draw) radius = -1;  //no end cap inside a dash gap
            for (int ox = -radius; ox <= radius; ox++)
                for (int oy = -radius; oy <= radius; oy++) {
                    int range = ox * ox + oy * oy;
                    // Cap pixels off the canvas are skipped.
                    if (previousX + ox >= 0 && previousX + ox < width && previousY + oy >= 0 && previousY + oy < height) {
                        if (range < r2) {
                            chart.pixels[width * (previousY + oy) + previousX + ox] = trueColor;
                        } else if (range < r3) {
                            //antialiase edge
                            int k = width * (previousY + oy) + previousX + ox;
                            // Edge pixels over a transparent pixel get the line colour at alpha
                            // 128; over an opaque pixel they average the two colours 50/50 and
                            // stay opaque.
                            int alpha = 128;
                            int alpha1 = 256 - alpha;
                            int blend = 0;
                            if ((chart.pixels[k] & 0xff000000) == 0) {
                                blend = blend | alpha1 << 24;
                                blend = blend | red << 16;
                                blend = blend | green << 8;
                                blend = blend | blue;
                                chart.pixels[k++] = blend;
                            } else {
                                //mix with previous contents
                                int old = chart.pixels[k];
                                int old_blue = old & 0xff;
                                int old_green = old >> 8 & 0xff;
                                int old_red = old >> 16 & 0xff;
                                blend = blend | alpha1 * blue + old_blue * alpha >> 8;
                                blend = blend | alpha1 * green + old_green * alpha >> 8 << 8;
                                blend = blend | alpha1 * red + old_red * alpha >> 8 << 16;
                                blend = blend | 0xff000000;
                                chart.pixels[k++] = blend;
                            }
                        }
                    }
                }
            // No segment before the first vertex, and none of zero length.
            if (i == 0 || previousX - x == 0 && previousY - y == 0) continue;
            //Line from (x,y) to (previousX, previousY)

            if (Math.abs(previousX - x) < Math.abs(previousY - y)) {
                //Move by 1 pixel in the y direction
                //Truncated thickness
                int length = (int) (2.0 * (double) thickness * Math.sqrt((double) (previousY - y) * (double) (previousY - y) + (double) (previousX - x) * (double) (previousX - x)) / Math.abs(previousY - y) - 1.0D);
                //extract effect of rounding and fractional length
                int a = (length + 1) / 2;
                // Steep segment, stepping one row at a time. multi is dx/dy in 1/1024 units, so
                // (multi*(jy-y)+128)/256 is the x offset in quarter pixels: dx 5 over dy 10, 4
                // rows down, gives (2048+128)/256 = 8, two pixels right. length is the half-width
                // along the row in quarter pixels, minus 1: a vertical line of thickness 2 gives
                // 3.
                int multi = 1024 * (previousX - x) / (previousY - y);
                //use fixed point multiplication, *1024=<<10, >>8 plus a rounding 1/2
                //+1 when previousY > y, else -1
                int direction = y < previousY ? 1 : -1;
                //match direction & clip to screen boundaries
                int i1 = y;
                // Both ends are clamped to the canvas rows; jx is still computed from the
                // unclamped y, so the slope is kept.
                int i2 = previousY;
                if (i1 < 0) i1 = 0;
                if (i2 < 0) i2 = 0;
                if (i1 >= height) i1 = height - 1;
                if (i2 >= height) i2 = height - 1;

                for (int jy = i1; (i2 - jy) * direction >= 0; jy += direction) {
                    // counter runs on across segments, so a dash pattern continues around corners.
                    counter++;
                    int jx = 4 * x + (multi * (jy - y) + 128) / 256;
                    int jx2 = jx / 4;
                    draw = true;
                    // Dash patterns per step: 2 draws 8 and skips 2; 3 draws 2 and skips 2; 4
                    // skips steps 16–18 and 22–24 of every 27; 5 skips 16–18, 22–24 and 28–30 of
                    // every 33.
                    if (style > 1) {
                        if (style == 2) {
                            if (counter % 10 >= 8) draw = false;
                        } else if (style == 3) {
                            if (counter % 4 >= 2) draw = false;
                        } else if (style == 4) {
                            int modulo = counter % 27;
                            if (modulo >= 16 && modulo <= 18) draw = false;
                            if (modulo >= 22 && modulo <= 24) draw = false;
                        } else if (style == 5) {
                            int modulo = counter % 33;
                            if (modulo >= 16 && modulo <= 18) draw = false;
                            if (modulo >= 22 && modulo <= 24) draw = false;
                            if (modulo >= 28 && modulo <= 30) draw = false;
                        }
                    }
                    if (draw) {
                        //new scanline, with sub pixel (<<2) accuracy
                        for (int d = jx2 - a; d <= jx2 + a; d++) {
                            //inside the canvas?
                            if (d >= 0 && d < width) {
                                // range is the distance from the line centre in quarter pixels,
                                // minus the half-width. Below 0 the pixel is solid; 0, 1 and 2
                                // blend with the background weighted 64, 128 and 192 out of 256.
                                int range = jx - 4 * d;
                                if (range < 0) range = -range;
                                range -= length;
                                if (range < 0) {
                                    //full thickness
                                    chart.pixels[width * jy + d] = trueColor;
                                } else if (range < 3) {
                                    //anttialiase edge
                                    // 0=alpha=64 1=alpha=128 2=alpha=192
                                    int k = width * jy + d;
                                    int alpha = 64 * (range + 1);
                                    int alpha1 = 256 - alpha;
                                    int blend = 0;
                                    // Over a transparent pixel the colour is written with alpha
                                    // 256 minus that weight; over an opaque pixel each channel
                                    // becomes (line×(256−weight) + old×weight)/256.
                                    if ((chart.pixels[k] & 0xff000000) == 0) {
                                        blend = blend | alpha1 << 24;
                                        blend = blend | red << 16;
                                        blend = blend | green << 8;
                                        blend = blend | blue;
                                        chart.pixels[k++] = blend;
                                    } else {
                                        //mix with previous contents
                                        int old = chart.pixels[k];
                                        int old_blue = old & 0xff;
                                        int old_green = old >> 8 & 0xff;
                                        int old_red = old >> 16 & 0xff;
                                        blend = blend | alpha1 * blue + old_blue * alpha >> 8;
                                        blend = blend | alpha1 * green + old_green * alpha >> 8 << 8;
                                        blend = blend | alpha1 * red + old_red * alpha >> 8 << 16;
                                        blend = blend | 0xff000000;
                                        chart.pixels[k++] = blend;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                //Move by 1 pixel in the x direction
                //Truncated thickness
                int length = (int) (2.0 * (double) thickness * Math.sqrt((double) (previousY - y) * (double) (previousY - y) + (double) (previousX - x) * (double) (previousX - x)) / Math.abs(previousX - x) - 1.0D);
                //extract effect of rounding
                int a = (length + 1) / 2;
                // Shallow segment: the same method, stepping one column at a time, with multi as
                // dy/dx.
                int multi = 1024 * (previousY - y) / (previousX - x);
                int direction = x < previousX ? 1 : -1;
                //match direction & clip to screen boundaries
                int i1 = x;
                int i2 = previousX;
                if (i1 < 0) i1 = 0;
                if (i2 < 0) i2 = 0;
                if (i1 >= width) i1 = width - 1;
                if (i2 >= width) i2 = width - 1;
                for (int jx = i1; (i2 - jx) * direction >= 0; jx += direction) {
                    counter++;
                    // y position in quarter pixels for this column; the band around it spans rows
                    // jy2-a to jy2+a.
                    int jy = 4 * y + (multi * (jx - x) + 128) / 256;
                    int jy2 = jy / 4;
                    draw = true;
                    if (style > 1) {
                        if (style == 2) {
                            if (counter % 10 >= 8) draw = false;
                        } else if (style == 3) {
                            if (counter % 4 >= 2) draw = false;
                        } else if (style == 4) {
                            int modulo = counter % 27;
                            if (modulo >= 16 && modulo <= 18) draw = false;
                            if (modulo >= 22 && modulo <= 24) draw = false;
                        } else if (style == 5) {
                            int modulo = counter % 33;
                            if (modulo >= 16 && modulo <= 18) draw = false;
                            if (modulo >= 22 && modulo <= 24) draw = false;
                            if (modulo >= 28 && modulo <= 30) draw = false;
                        }
                    }
                    if (draw) {
                        //new scanline, with sub pixel (<<2) accuracy
                        for (int d = jy2 - a; d <= jy2 + a; d++) {
                            //inside the canvas?
                            if (d >= 0 && d < height) {
                                int range = jy - 4 * d;
                                if (range < 0) range = -range;
                                range -= length;
                                if (range < 0) {
                                    //full thickness
                                    chart.pixels[width * d + jx] = trueColor;
                                } else if (range < 3) {
                                    //anttialiase edge
                                    // 0=alpha=64 1=alpha=128 2=alpha=192
                                    int k = width * d + jx;
                                    int alpha = 64 * (range + 1);
                                    int alpha1 = 256 - alpha;
                                    int blend = 0;
                                    if ((chart.pixels[k] & 0xff000000) == 0) {
                                        blend = blend | alpha1 << 24;
                                        blend = blend | red << 16;
                                        blend = blend | green << 8;
                                        blend = blend | blue;
                                        chart.pixels[k++] = blend;
                                    } else {
                                        //mix with previous contents
                                        int old = chart.pixels[k];
                                        int old_blue = old & 0xff;
                                        int old_green = old >> 8 & 0xff;
                                        int old_red = old >> 16 & 0xff;
                                        blend = blend | alpha1 * blue + old_blue * alpha >> 8;
                                        blend = blend | alpha1 * green + old_green * alpha >> 8 << 8;
                                        blend = blend | alpha1 * red + old_red * alpha >> 8 << 16;
                                        blend = blend | 0xff000000;
                                        chart.pixels[k++] = blend;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws independent segments from groups of four ints (x,y,x1,y1), all in lineColorStart, with
     * no end caps. The stepping, dashing and edge blending match drawPolyline, and the dash
     * counter runs on from one segment to the next.
     */
    void drawSegments(PixelCanvas chart, IntList polyData, ChartItem item) {
        //Same as drawPolyline, but without color cycling, no connection between segments
        int style = item.lineType;
        int thickness = item.lineWidth < 1 ? 1 : item.lineWidth;
        int width = chart.width;
        int height = chart.height;
        int x = 0, y = 0, colorIdx = 0;
        int counter = -1;
        boolean draw = true;
        if (style == 0) return;

        // Each group of four ints is one segment.
        for (int i = 0; i < polyData.size; i += 4) {
            int trueColor = item.lineColorStart | 0xff000000;
            int blue = trueColor & 0xff;
            int green = trueColor >> 8 & 0xff;
            int red = trueColor >> 16 & 0xff;
            x = polyData.items[i];
            y = polyData.items[i + 1];
            int x1 = polyData.items[i + 2];
            int y1 = polyData.items[i + 3];
            // Zero-length segments, such as a radial where inner and outer radius meet, are
            // skipped.
            if (x1 - x == 0 && y1 - y == 0) continue;
            if (Math.abs(x1 - x) < Math.abs(y1 - y)) {
                //Move by 1 pixel in the y direction
                //Truncated thickness
                int length = (int) (2.0 * (double) thickness * Math.sqrt((double) (y1 - y) * (double) (y1 - y) + (double) (x1 - x) * (double) (x1 - x)) / Math.abs(y1 - y) - 1.0D);
                //extract effect of rounding and fractional length
                int a = (length + 1) / 2;
                // Steep segment: the same fixed-point stepping as drawPolyline.
                int multi = 1024 * (x1 - x) / (y1 - y);
                //use fixed point multiplication, *1024=<<10, >>8 plus a rounding 1/2
                //+1 when y1 > y, else -1
                int direction = y < y1 ? 1 : -1;
                //match direction & clip to screen boundaries
                int i1 = y;
                int i2 = y1;
                if (i1 < 0) i1 = 0;
                if (i2 < 0) i2 = 0;
                if (i1 >= height) i1 = height - 1;
                if (i2 >= height) i2 = height - 1;

                // Rows are clamped to the canvas; the offset still uses the unclamped start.
                for (int jy = i1; (i2 - jy) * direction >= 0; jy += direction) {
                    counter++;
                    int jx = 4 * x + (multi * (jy - y) + 128) / 256;
                    int jx2 = jx / 4;
                    draw = true;
                    if (style > 1) {
                        if (style == 2) {
                            if (counter % 10 >= 8) draw = false;
                        } else if (style == 3) {
                            if (counter % 4 >= 2) draw = false;
                        } else if (style == 4) {
                            int modulo = counter % 27;
                            if (modulo >= 16 && modulo <= 18) draw = false;
                            if (modulo >= 22 && modulo <= 24) draw = false;
                        } else if (style == 5) {
                            int modulo = counter % 33;
                            if (modulo >= 16 && modulo <= 18) draw = false;
                            if (modulo >= 22 && modulo <= 24) draw = false;
                            if (modulo >= 28 && modulo <= 30) draw = false;
                        }
                    }
                    if (draw) {
                        //new scanline, with sub pixel (<<2) accuracy
                        for (int d = jx2 - a; d <= jx2 + a; d++) {
                            //inside the canvas?
                            if (d >= 0 && d < width) {
                                int range = jx - 4 * d;
                                if (range < 0) range = -range;
                                range -= length;
                                if (range < 0) {
                                    //full thickness
                                    chart.pixels[width * jy + d] = trueColor;
                                } else if (range < 3) {
                                    //anttialiase edge
                                    // 0=alpha=64 1=alpha=128 2=alpha=192
                                    int k = width * jy + d;
                                    int alpha = 64 * (range + 1);
                                    int alpha1 = 256 - alpha;
                                    int blend = 0;
                                    if ((chart.pixels[k] & 0xff000000) == 0) {
                                        blend = blend | alpha1 << 24;
                                        blend = blend | red << 16;
                                        blend = blend | green << 8;
                                        blend = blend | blue;
                                        chart.pixels[k++] = blend;
                                    } else {
                                        //mix with previous contents
                                        int old = chart.pixels[k];
                                        int old_blue = old & 0xff;
                                        int old_green = old >> 8 & 0xff;
                                        int old_red = old >> 16 & 0xff;
                                        blend = blend | alpha1 * blue + old_blue * alpha >> 8;
                                        blend = blend | alpha1 * green + old_green * alpha >> 8 << 8;
                                        blend = blend | alpha1 * red + old_red * alpha >> 8 << 16;
                                        blend = blend | 0xff000000;
                                        chart.pixels[k++] = blend;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                //Move by 1 pixel in the x direction
                //Truncated thickness
                int length = (int) (2.0 * (double) thickness * Math.sqrt((double) (y1 - y) * (double) (y1 - y) + (double) (x1 - x) * (double) (x1 - x)) / Math.abs(x1 - x) - 1.0D);
                //extract effect of rounding
                int a = (length + 1) / 2;
                // Shallow segment, stepping columns.
                int multi = 1024 * (y1 - y) / (x1 - x);
                int direction = x < x1 ? 1 : -1;
                //match direction & clip to screen boundaries
                int i1 = x;
                int i2 = x1;
                if (i1 < 0) i1 = 0;
                if (i2 < 0) i2 = 0;
                if (i1 >= width) i1 = width - 1;
                if (i2 >= width) i2 = width - 1;
                for (int jx = i1; (i2 - jx) * direction >= 0; jx += direction) {
                    counter++;
                    int jy = 4 * y + (multi * (jx - x) + 128) / 256;
                    int jy2 = jy / 4;
                    draw = true;
                    if (style > 1) {
                        if (style == 2) {
                            if (counter % 10 >= 8) draw = false;
                        } else if (style == 3) {
                            if (counter % 4 >= 2) draw = false;
                        } else if (style == 4) {
                            int modulo = counter % 27;
                            if (modulo >= 16 && modulo <= 18) draw = false;
                            if (modulo >= 22 && modulo <= 24) draw = false;
                        } else if (style == 5) {
                            int modulo = counter % 33;
                            if (modulo >= 16 && modulo <= 18) draw = false;
                            if (modulo >= 22 && modulo <= 24) draw = false;
                            if (modulo >= 28 && modulo <= 30) draw = false;
                        }
                    }
                    if (draw) {
                        //new scanline, with sub pixel (<<2) accuracy
                        for (int d = jy2 - a; d <= jy2 + a; d++) {
                            //inside the canvas?
                            if (d >= 0 && d < height) {
                                int range = jy - 4 * d;
                                if (range < 0) range = -range;
                                range -= length;
                                if (range < 0) {
                                    //full thickness
                                    chart.pixels[width * d + jx] = trueColor;
                                } else if (range < 3) {
                                    //anttialiase edge
                                    // 0=alpha=64 1=alpha=128 2=alpha=192
                                    int k = width * d + jx;
                                    int alpha = 64 * (range + 1);
                                    int alpha1 = 256 - alpha;
                                    int blend = 0;
                                    if ((chart.pixels[k] & 0xff000000) == 0) {
                                        blend = blend | alpha1 << 24;
                                        blend = blend | red << 16;
                                        blend = blend | green << 8;
                                        blend = blend | blue;
                                        chart.pixels[k++] = blend;
                                    } else {
                                        //mix with previous contents
                                        int old = chart.pixels[k];
                                        int old_blue = old & 0xff;
                                        int old_green = old >> 8 & 0xff;
                                        int old_red = old >> 16 & 0xff;
                                        blend = blend | alpha1 * blue + old_blue * alpha >> 8;
                                        blend = blend | alpha1 * green + old_green * alpha >> 8 << 8;
                                        blend = blend | alpha1 * red + old_red * alpha >> 8 << 16;
                                        blend = blend | 0xff000000;
                                        chart.pixels[k++] = blend;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws a marker at each point of a series. imgType 0 draws nothing. Type 1 fills an imgSize
     * square in the colour from colorForPair. Type 2 and above draws the child object named
     * imgName, scaled into that square, at the frame valueAt picks.
     */
    void drawPoints(PixelCanvas chart, IntList polyData, ChartItem item, int datasetIdx, int yAxisIdx) {
        if (item.imgType == 0) return;

        //look up the overlay named by the cell
        SimObject overlayData = null;
        // The first child whose name matches imgName, ignoring case, is used; no match falls back
        // to filled squares.
        if (item.imgType >= 2 && owner.children != null) {
            for (int j = 0; j < owner.children.length; j++) {
                SimObject candidate = owner.children[j];
                if (candidate.name.equalsIgnoreCase(item.imgName)) {
                    overlayData = candidate;
                    break;
                }
            }
        }
        int size = item.imgSize;
        for (int i = 0; i < polyData.size; i += 2) {
            int x, y;
            // Horizontal charts store pairs as y,x.
            if (!horizontal) {
                x = polyData.items[i];
                y = polyData.items[i + 1];
            } else {
                y = polyData.items[i];
                x = polyData.items[i + 1];
            }

            // The marker is centred on the point: size 5 spans offsets -2..2.
            Rectangle marker = new Rectangle(-size / 2, -size / 2, size, size);
            marker.x = marker.x + x;
            marker.y = marker.y + y;
            if (overlayData != null) {
                applyScaled(overlayData, chart, marker, valueAt(item, overlayData, datasetIdx, i / 2), false);
            } else {
                //just draw a rect
                marker.x += chart.bounds.x;
                marker.y += chart.bounds.y;
                int colorInt = colorForPair(item, datasetIdx, i / 2);
                chart.fillRect(marker, colorInt);
            }
        }
    }

    /**
     * Fills the area under an area-chart series one segment at a time with fillSpan. Unstacked
     * series fill down to the constant base k; stacked series fill down to the per-point bases in
     * ks. With a named sprite, each segment's fill is patterned with a tile of one sprite frame.
     */
    void drawAreaFill(PixelCanvas g, IntList p, IntList ks, ChartItem data, int cellIndex, int k) {
            // imgType 0 means no fill.
            if (data.imgType == 0) return;
            PixelCanvas frame = null;
            int thickness = 1, lastX = 0, lastY = 0, lastValue = 0, x, y, value;
            SimObject myImage = null;
            //check for mapping between spot and frame
            if ((data.imgType >= 2) && (owner.children != null)) {
                for (int i = 0; i < owner.children.length; i++) {
                    SimObject candidate = owner.children[i];
                    if (candidate.name.equalsIgnoreCase(data.imgName)) {
                        myImage = candidate;
                        break;
                    }
                }
            }
            //set how thick the line is
            thickness = data.imgSize;
            // imgSize is the pattern tile size, at least 1.
            if (thickness == 0) thickness = 1;
            if (myImage != null) frame = new PixelCanvas(0, 0, thickness, thickness);
            //if (p.size == 2) then just one point
            //else draw each line segment
            for (int j = 0; j < p.size; j += 2) {
                // Horizontal charts store pairs as y,x; they are turned back into screen x,y here.
                if (!horizontal) {
                    x = p.items[j];
                    y = p.items[j + 1];
                } else { //horizontal: each pair is stored as y, x
                    x = p.items[j + 1];
                    y = p.items[j];
                }
                if (!data.stacked) value = k;
                else value = ks.items[j / 2];
                // The first point only seeds the previous corner; each later point closes one
                // segment.
                if (j == 0) {
                    lastX = x;
                    lastY = y;
                    lastValue = value;
                    continue;
                }
                if (myImage != null) {
                   // The tile is cleared and redrawn per segment, because valueAt can pick a
                   // different frame for each point.
                   frame.fill(0);
                   applyScaled(myImage, frame, frame.bounds, valueAt(data, myImage, cellIndex, j / 2), true);
                   // The segment colour and frame use the index of its right-hand point.
                   fillSpan(g, frame, colorForPair(data, cellIndex, j / 2), lastX, lastY, x, y,lastValue,value);
               } else fillSpan(g, null, colorForPair(data, cellIndex, j/2), lastX, lastY, x, y,lastValue,value);
                lastX = x;
                lastY = y;
                lastValue = value;
            }
            if (frame != null) frame = null;
        }
        /**
         * Fills the ring between minRadius and maxRadius around the centre, colouring each pixel
         * by the slice it falls in. Slices are found by comparing the pixel's slope from the
         * centre with the slopes of the radials in p (groups of four ints, outer point last). The
         * right and left halves are done in separate passes, because a slope alone cannot tell
         * them apart.
         */
        void drawMarkers(PixelCanvas g, IntList p, ChartItem data,
                         int cellIndex, int centerX, int centerY, int minRadius, int maxRadius) {
            // imgType 0 draws no fill.
            if (data.imgType == 0) return; //don't render
            SimObject myImage = null;
            ObjectList frames = null;
            PixelCanvas frame = null;
            int colorIndex = 0;
            int i, d, j, k, m, n, x, mm, nn, valueIndex;
            int screenWidth = g.width;
            int size, lastIndex2 = -1, radius2min = 0, radius2max = 0, index = 0, led = 0;
            //see if anyone can draw in between
            if ((data.imgType >= 2) && (owner.children != null)) {
                for ( i = 0; i < owner.children.length; i++) {
                    SimObject candidate = owner.children[i];
                    if (candidate.name.equalsIgnoreCase(data.imgName)) {
                        myImage = candidate;
                        break;
                    }
                }
            }
            size = data.imgSize;
            if (size == 0) size = 1;
            if (myImage != null) {
                // Pattern tiles: one tile at the sprite's own frameTime when neither colour flag
                // is set, otherwise one tile for each frame name.
                frames = new ObjectList();
                //load frames as pixel arrays

                if ((colorByRow==false) && (colorByColumn==false)) {
                    frame = new PixelCanvas(0, 0, size, size);
                    applyScaled(myImage, frame, frame.bounds,  myImage.frameTime, true);
                    frames.add(frame);
                } else
                for (j = 0; j < myImage.frameNames.length; j++) {
                    frame = new PixelCanvas(0, 0, size, size);
                    applyScaled(myImage, frame, frame.bounds,  j, true);
                    frames.add(frame);
                }
            }
            //first calculate slopes ahead of time (save some cycles)
            int[] slopes = new int[p.size / 4];
            // Squared radii avoid square roots in the ring test.
            radius2min = minRadius * minRadius;
            radius2max = maxRadius * maxRadius;
            // n is the canvas index of the centre; pixels are addressed as offsets from it.
            n = g.width * centerY + centerX;
            x = 0;
            // ±16777216 stands for the slope of a vertical radial.
            int blank = 16777216;
            //calc slopes
            for ( j = 0; j < p.size; j += 4) {
                // Right-half pass: only radials whose outer point lies at or right of the centre
                // are collected. Taken clockwise from the top, their slopes dy/dx come out
                // ascending.
                mm = p.items[j + 2] - centerX;
                nn = p.items[j + 3] - centerY;
                if (mm < 0) continue;
                // Slopes are in fixed point, shifted left 12 bits.
                if (mm != 0) d = ((nn << 12) / mm); else if (nn > 0) d = blank; else d = -blank;
                slopes[x++] = d;
            }
            // Scans the right half of the ring, row by row.
            for (m = -maxRadius; m <= maxRadius; m++) {
                for ( j = 0; j <= maxRadius; j++) {
                    nn = (m * m + j * j);
                    if ((nn < radius2min) || (nn > radius2max)) continue;
                    // k becomes the number of radials whose slope is at or below the pixel's
                    // slope, so the pixel belongs to slice k-1.
                    if (j != 0) d = ((m << 12) / j); else if (m > 0) d = blank; else d = -blank;
                    //walk through and see
                    for ( k = 0; k < x; k++) {
                        if (slopes[k] > d) break;
                    }
                    // The colour and frame are looked up only when the slice changes from the
                    // previous pixel.
                    if (lastIndex2 != k) {
                        lastIndex2 = k;
                        colorIndex = colorForPair(data, cellIndex, lastIndex2 - 1);
                        if (myImage != null) {
                            if (frames.size > 1) {
                                // With several tiles, valueAt picks the frame index for this
                                // slice.
                                valueIndex = (int) valueAt(data, myImage, cellIndex, lastIndex2 + index - 1);
                                frame=(PixelCanvas)frames.items[valueIndex];} else frame=(PixelCanvas)frames.items[0];
                        }
                    }
                    g.pixels[n + m * screenWidth + j] = colorIndex;
                    if (myImage != null) {
                        // Tile coordinates wrap modulo size; adding size<<12 keeps negative
                        // offsets positive, so with size 4 an offset of -3 maps to 1.
                        mm =  (j + (size << 12)) % size;
                        nn =  size * ((m + (size << 12)) % size) + mm;
                        // Tile pixels with any alpha override the slice colour.
                        if ((frame.pixels[nn] & ~0xffffff) != 0) g.pixels[n + m * screenWidth + j] = frame.pixels[nn];
                    }
                }
            }

            //now do pixels from the left
            x = 0;
            // Left-half pass: radials whose outer point lies left of the centre.
            for ( j = 0; j < p.size; j += 4) {
                mm = p.items[j + 2] - centerX;
                nn = p.items[j + 3] - centerY;
                if (mm < 0) {
                    d = ((nn << 12) / mm);
                    slopes[x++] = d;
                }
            }
            // led counts the right-half radials, so slice numbers in the left half continue after
            // them.
            led = (p.size / 4) - x; // # of slopes for other half
            lastIndex2 = -1;
            for (m = -maxRadius; m <= maxRadius; m++) {
                for ( j = -maxRadius; j < 0; j++) {
                    nn = (m * m + j * j);
                    if ((nn < radius2min) || (nn > radius2max)) continue;

                    // j is negative here, so no vertical-slope case arises.
                    d = ((m << 12) / j);

                    //walk through and see
                    for ( k = 0; k < x; k++) {
                        if (slopes[k] > d) break;
                    }
                    if (lastIndex2 != k) {
                        lastIndex2 = k;
                        // Slice k+led-1 continues the clockwise numbering from the right half.
                        colorIndex = colorForPair(data, cellIndex, (k + led - 1));
                        if (myImage != null) {
                            if (frames.size > 1) {
                                valueIndex = (int) valueAt(data, myImage, cellIndex, k + led - 1);
                                frame=(PixelCanvas)frames.items[valueIndex];} else frame=(PixelCanvas)frames.items[0];
                        }
                    }
                    g.pixels[n + m * screenWidth + j] = colorIndex;
                    if (myImage != null) {
                        mm =  (j + (size << 12)) % size;
                        nn =  size * ((m + (size << 12)) % size) + mm;
                        if ((frame.pixels[nn] & ~0xffffff) != 0) g.pixels[n + m * screenWidth + j] = frame.pixels[nn];
                    }

                }
            }

            slopes = null;
            if (frames != null) {
                for (j = 0; j < frames.size; j++) {
                                        frame=(PixelCanvas)frames.items[j]; frame = null;
                }
            }
            frames = null;
        }

        /**
         * Draws a circle, or a scaled sprite frame, per scatter point. p holds x,y pairs; k holds
         * width,height pairs in the same order, or null to use imgSize for both.
         */
        void drawBoxes(PixelCanvas g, IntList p, IntList k, ChartItem data) {
            //if k is null, then apply imgSize and apply box around each spot
            if (data.imgType == 0) return;
            // Sprite lookup follows the same first-match, case-insensitive rule as the other
            // drawers.
            SimObject myImage = null;
            int x, y, wRadius, hRadius;
            Rectangle r;
            if ((data.imgType >= 2) && (owner.children != null)) {
                for (int i = 0; i < owner.children.length; i++) {
                    SimObject candidate = owner.children[i];
                    if (candidate.name.equalsIgnoreCase(data.imgName)) {
                        myImage = candidate;
                        break;
                    }
                }
            }
            for (int j = 0; j < p.size; j += 2) { //for each pair of numbers (each spot)
                x = p.items[j];
                y = p.items[j + 1];
                // k is indexed by the same j as p, because both store two ints per point.
                if (k != null) {
                    wRadius = k.items[j];
                    hRadius = k.items[j + 1];
                } else wRadius = hRadius = data.imgSize;
                // The box is centred on the point.
                r = new Rectangle(-wRadius / 2, -hRadius / 2, wRadius, hRadius);
                r.x += x;
                r.y += y;
                // The sprite is scaled into the box at the frame valueAt gives for point j/2, with
                // series 0.
                if (myImage != null) applyScaled(myImage, g, r, valueAt(data, myImage, 0, j / 2), false);
                else {
                    // fillCircle takes absolute coordinates.
                    r.x+=g.bounds.x; r.y+=g.bounds.y;
                    g.fillCircle(r, colorForPair(data, 0, j / 2));
                }
            }

        }

        //fills the area between the line (xx1,yy1)-(xx2,yy2) and the line running from ww1 to ww2,
        //with a solid color or, if frame is given, with frame tiled as a pattern
        void fillSpan(PixelCanvas g, PixelCanvas frame, int colorIndex, int xx1, int yy1, int xx2, int yy2, int ww1, int ww2) {

            // Fills between the line from (xx1,yy1) to (xx2,yy2) and the line from ww1 to ww2, one
            // screen column at a time for vertical charts (or one row at a time for horizontal
            // ones), using linear interpolation at each step.
            int screenWidth = g.width, screenHeight = g.height;

            int i, x, y, xx, yy, w3, w, px, patternWidth, patternHeight;

            // w3 is the interpolation divisor; a zero span uses 2 so the division is defined.
            w3 = xx2 - xx1;
            if (w3 == 0) w3 = 2;
            int py;

            if (!horizontal) {
                // Solid fill, vertical chart. Columns are visited only when xx2 > xx1.
                if (frame == null) {
                    //draw from below to past going up
                    for (xx = xx1; xx < xx2; xx++) {
                        // Columns past the right edge are skipped.
                        if (xx >= screenWidth) continue;
                        //interpolate both ends of the span at this column
                        y = (yy1 * (xx2 - xx) + yy2 * (xx - xx1)) / w3;
                        // Both ends are interpolated at this column: from yy1 100 to yy2 50 over
                        // columns 0..10, column 4 gives (100*6+50*4)/10 = 80.
                        w = (ww1 * (xx2 - xx) + ww2 * (xx - xx1)) / w3;
                        //loop between those two values and color
                        if (y < w) {
                            // Top above base: fill downward, clamped to the canvas.
                            if (y < 0) y = 0;
                            if (w >= screenHeight) w = screenHeight - 1;
                            i = screenWidth * y + xx;
                            for (yy = y; yy <= w; yy++) {
                                g.pixels[i] = colorIndex;
                                i += screenWidth;
                            }
                        } else {
                            // Base above top: fill upward, skipping indices outside the pixel
                            // array.
                            if (w < 0) w = 0;
                            if (y >= screenHeight) y = screenHeight - 1;
                            i = screenWidth * y + xx;
                            for (yy = y; yy >= w; yy--) {
                                if (i < 0) continue;
                                if (i < g.pixels.length) g.pixels[i] = colorIndex;
                                i -= screenWidth;
                            }
                        }

                    }
                } else { //use patterns
                    // Patterned fill: tile pixels that are non-zero replace the fill colour.
                    i = 0;
                    patternWidth = frame.width;
                    patternHeight = frame.height;

                    //draw from below to past going up
                    for (xx = xx1; xx < xx2; xx++) {
                        if (xx >= screenWidth) continue;
                        //interpolate both ends of the span at this column
                        y = (yy1 * (xx2 - xx) + yy2 * (xx - xx1)) / w3;
                        w = (ww1 * (xx2 - xx) + ww2 * (xx - xx1)) / w3;
                        //loop between those two values and color
                        if (y < w) {
                            if (y < 0) y = 0;
                            if (w >= g.height) w = g.height - 1;
                            i = screenWidth * y + xx;
                            for (yy = y; yy <= w; yy++) {
                                // The tile is indexed by absolute screen coordinates modulo its
                                // size, so neighbouring spans continue the same pattern.
                                py = (yy) % patternHeight;
                                px =  (xx) % patternWidth;

                                if (frame.pixels[patternWidth * py + px] != 0) {
                                    g.pixels[i] = frame.pixels[patternWidth * py + px];
                                } else g.pixels[i] = colorIndex;

                                i += screenWidth;
                            }
                        } else {
                            if (w < 0) w = 0;
                            if (y >= g.height) y = g.height - 1;
                            i = screenWidth * y + xx;
                            for (yy = y; yy >= w; yy--) {
                                py = (yy) % patternHeight;
                                px =  (xx) % patternWidth;
                                if (frame.pixels[patternWidth * py + px] != 0) {
                                    g.pixels[i] = frame.pixels[patternWidth * py + px];
                                } else g.pixels[i] = colorIndex;
                                i -= screenWidth;
                            }
                        }
                    }
                }
                return;
            }

            // Horizontal charts: the same fill with rows and columns swapped, iterating rows
            // yy1..yy2-1.
            w3 = yy2 - yy1;
            if (w3 == 0) w3 = 2;
            int nnn;
            if (frame == null) {
                for (yy = yy1; yy < yy2; yy++) {
                    // Rows below the canvas are skipped.
                    if (yy >= screenHeight) continue;
                    //interpolate both ends of the span at this row
                    x = (xx1 * (yy2 - yy) + xx2 * (yy - yy1)) / w3;
                    //loop between those two values and color
                    w = (ww1 * (yy2 - yy) + ww2 * (yy - yy1)) / w3;
                    // The span runs left to right, or right to left when the ends are reversed,
                    // clamped to the canvas.
                    if (x < w) {
                        if (x < 0) x = 0;
                        if (w >= g.width) w = g.width - 1;
                        i = screenWidth * yy + x;
                        for (xx = x; xx <= w; xx++) {
                            g.pixels[i] = colorIndex;
                            i++;
                        }
                    } else {
                        if (w < 0) w = 0;
                        if (x >= screenWidth) x = screenWidth - 1;
                        i = screenWidth * yy + x;
                        for (xx = x; xx >= w; xx--) {
                            g.pixels[i] = colorIndex;
                            i--;
                        }
                    }


                }
            } else {
                // Patterned horizontal fill.
                i = 0;
                patternWidth = frame.width;
                patternHeight = frame.height;

                for (yy = yy1; yy < yy2; yy++) {
                    if (yy >= screenHeight) continue;
                    x = (xx1 * (yy2 - yy) + xx2 * (yy - yy1)) / w3; //starting point
                    w = (ww1 * (yy2 - yy) + ww2 * (yy - yy1)) / w3; //ending point
                    //loop between those two values and color
                    if (x < w) {
                        if (x < 0) x = 0;
                        if (w >= screenWidth) w = screenWidth - 1;
                        i = screenWidth * yy + x;
                        for (xx = x; xx <= w; xx++) {
                            //pattern is read rotated: its rows run along x
                            nnn = ((patternHeight << 12) - xx) % patternHeight;
                            // The tile column follows the screen row, and the tile row runs
                            // opposite to screen x.
                            px =  (yy) % patternWidth;

                            if (frame.pixels[patternWidth * nnn + px] != 0) {

                                g.pixels[screenWidth * yy + xx] = frame.pixels[patternWidth * nnn + px];
                            } else g.pixels[screenWidth * yy + xx] = colorIndex;
                            // i is stepped but not read; writes use the explicit row and column
                            // index.
                            i++;
                        }
                    } else {
                        if (w < 0) w = 0;
                        if (x >= screenWidth) x = screenWidth - 1;
                        i = screenWidth * yy + x;
                        for (xx = x; xx >= w; xx--) {
                            nnn = ((patternHeight << 12) - xx) % patternHeight;
                            px =  (yy) % patternWidth;

                            if (frame.pixels[patternWidth * nnn + px] != 0) {
                                g.pixels[screenWidth * yy + xx] = frame.pixels[patternWidth * nnn + px];
                            } else g.pixels[screenWidth * yy + xx] = colorIndex;
                            i--;
                        }
                    }
                }
            }
        }

        /**
         * Fills the bars of one row. Bar width is xScale minus the imgSize gap. Unstacked rows
         * share that slot side by side: xScale 60, imgSize 10 and 3 rows give 16-pixel bars offset
         * by -16, 0 and +16. Stacked bars span the full width from their own base.
         */
        void drawBars(PixelCanvas g, IntList p, IntList k, ChartItem data, int cellIndex, int zero) {

            // imgType 0 means no bar fill.
            if (data.imgType == 0) return;
            SimObject myImage = null;
            Rectangle r;
            int i, n, x, y;
            int value, ledge, barWidth, barOffset;

            if ((data.imgType >= 2) && (owner.children != null)) {
                for (i = 0; i < owner.children.length; i++) {
                    SimObject candidate = owner.children[i];
                    if (candidate.name.equalsIgnoreCase(data.imgName)) {
                        myImage = candidate;
                        break;
                    }
                }
            }
            barWidth = (int) (xScale - data.imgSize);
            // The slot width is at least one pixel, and so is each row's share.
            if (barWidth <= 0) barWidth = 1;
            barOffset = 0;

            if (!data.stacked) {
                //share the slot between all rows, side by side
                barWidth = barWidth / (lastRow - firstRow + 1);
                if (barWidth < 1) barWidth = 1;
                // barOffset shifts the group so that it is centred on the category position.
                barOffset = (barWidth * (lastRow - firstRow + 1)) / 2 - barWidth / 2;
            }


            for (int jj = 0; jj < p.size; jj += 2) { //for each pair of numbers (each spot)
                if (!horizontal) {
                    x = p.items[jj];
                    y = p.items[jj + 1];

                    if (!data.stacked) { //draw offset from it
                        // ledge is this row's bar centre: the slot position plus its share, minus
                        // the group offset.
                        ledge = x + (cellIndex * barWidth) - barOffset;
                        // Unstacked bars run from the top y to the common base zero.
                        r = new Rectangle(ledge - barWidth / 2, y, barWidth, zero - y);
                    } else {
                        // Stacked bars run from the top down to this point's own base.
                        value = k.items[jj / 2];
                        n = value;
                        r = new Rectangle(x - barWidth / 2, y, barWidth, n - y);
                    }
                } else {
                    x = p.items[jj];
                    y = p.items[jj + 1];

                    if (!data.stacked) { //draw offset from it
                        ledge = x + (cellIndex * barWidth) - barOffset;
                        // Horizontal bars run along x, from the base to the value.
                        r = new Rectangle(zero, ledge - barWidth / 2, y - zero, barWidth);
                    } else {
                        value = k.items[jj / 2];
                        n = value;
                        r = new Rectangle(n, x - barWidth / 2, y - n, barWidth);
                    }
                }

                // With a sprite, the box can have negative size; applyScaled keeps the sign, so
                // the frame is drawn mirrored.
                if (myImage != null) applyScaled(myImage, g, r, valueAt(data, myImage, cellIndex, jj / 2), true);
                else {
                    r.x+=g.bounds.x; r.y+=g.bounds.y;
                    // Negative sizes are turned positive before fillRect.
                    if (r.height<0) {r.y+=r.height; r.height=-r.height;}
                    if (r.width<0) {r.x+=r.width; r.width=-r.width;}
                    g.fillRect(r, colorForPair(data, cellIndex, jj / 2));
                }
            }
        }


    /**
     * Outlines the bars drawBars filled, using the same width and offset arithmetic so that the
     * edges match. Draws two sides and two ends per bar in the item's line type and width, in the
     * colour colorFor gives.
     */
    void drawBarOutlines(PixelCanvas pixCanvas, IntList lines1, IntList lines2, ChartItem item, int dIdx, int dSet) {
        byte dash = item.lineType;
        int ww = item.lineWidth;
        if (ww < 1) ww = 1;
        // Same slot and share formulas as drawBars.
        int hw = (int)(xScale - item.imgSize);
        if (hw <= 0) hw = 1;
        int xOffset = 0;
        if (!item.stacked) {
            hw /= lastRow-firstRow + 1;
            if (hw < 1) hw = 1;
            xOffset = hw*(lastRow-firstRow + 1)/2 - hw/2;
        }
        // lineType 0 draws no outline.
        if (dash == 0) return;
        int color;
        if (horizontal == false) {
            for (int j = 0; j < lines1.size; j+=2) {
                color = colorFor(item, dIdx, j/2);
                int xp = lines1.items[j];
                // Unstacked bars are moved to this row's place in the slot, as in drawBars.
                if (!item.stacked) xp += dIdx*hw - xOffset;
                int yp = lines1.items[j+1];
                // yp2 is the bar's base.
                int yp2 = lines2.items[j/2];
                int xp1 = xp - hw/2;
                int xp2 = xp1 + hw;
                drawLine(pixCanvas, xp1, yp2, xp1, yp, ww, dash, color);
                drawLine(pixCanvas, xp2, yp2, xp2, yp, ww, dash, color);
                int t1, t2;
                // The top and bottom edges are pulled inward by half the line width, so thick
                // lines stay inside the bar.
                if (yp2 > yp) {
                    t1 = yp2-ww/2; t2 = yp+ww/2;
                } else {
                    t1 = yp2+ww/2; t2 = yp-ww/2;
                }
                drawLine(pixCanvas, xp1, t2, xp2, t2, ww, dash, color);
                drawLine(pixCanvas, xp1, t1, xp2, t1, ww, dash, color);
            }
        } else {
            for (int j = 0; j < lines1.size; j+=2) {
                color = colorFor(item, dIdx, j/2);
                int xp = lines1.items[j];
                if (!item.stacked) xp += dIdx*hw - xOffset;
                int yp = lines1.items[j+1];
                int yp2 = lines2.items[j/2];
                int xp1 = xp - hw/2;
                int xp2 = xp1 + hw;
                // Horizontal bars draw the same four edges with the axes swapped.
                drawLine(pixCanvas, yp2, xp2, yp, xp2, ww, dash, color);
                drawLine(pixCanvas, yp2, xp1, yp, xp1, ww, dash, color);
                int t1, t2;
                if (yp2 > yp) {
                    t1 = yp2-ww/2; t2 = yp+ww/2;
                } else {
                    t1 = yp2+ww/2; t2 = yp-ww/2;
                }
                drawLine(pixCanvas, t2, xp1, t2, xp2, ww, dash, color);
                drawLine(pixCanvas, t1, xp1, t1, xp2, ww, dash, color);
            }
        }
    }

    /**
     * Draws a straight line with a pixel width and a dash type. Dashes are measured from the start
     * of the line. All calls in this class pass horizontal or vertical lines.
     */
    void drawLine(PixelCanvas pixCanvas,
                  int xst, int yst, int xfin, int yfin,
                  int lw, int lt, int color) {
        final int w = pixCanvas.width;
        final int h = pixCanvas.height;
        int i;

        // Each coordinate pair is sorted ascending, so the loops below always step forward.
        if (xfin < xst) { i = xfin; xfin = xst; xst = i; }
        if (yfin < yst) { i = yfin; yfin = yst; yst = i; }
        // lineType 0 and zero-length lines draw nothing.
        if (lt == 0) return;
        if ((xfin-xst) == 0 && (yfin-yst) == 0) return;

        // line types 2..5 leave gaps to draw dashed patterns
        if (Math.abs(xfin-xst) < Math.abs(yfin-yst)) {
            // Steep line: step through the rows. m is the slope in 1/1024 units, and
            // (d*m+512)/1024 rounds the x offset.
            int m = ((xfin-xst)*1024)/(yfin-yst);
            int xx, x, y = yst, ye = yfin;
            // The row range is clamped to the canvas; d is still measured from the unclamped
            // start, so dashes stay in place.
            if (y < 0) y = 0;
            if (ye < 0) ye = 0;
            if (y >= h) y = h-1;
            if (ye >= h) ye = h-1;
            for (; y <= ye; y++) {
                int d = y - yst;
                // Same dash patterns as drawPolyline, with d as the step count.
                if (lt > 1) {
                    if (lt == 2) {
                        if ((d % 10) >= 8) continue;
                    } else if (lt == 3) {
                        if ((d % 4) >= 2) continue;
                    } else if (lt == 4) {
                        int n = d % 27;
                        if ((n >= 16 && n <= 18) ||
                            (n >= 22 && n <= 24)) continue;
                    } else if (lt == 5) {
                        int n = d % 33;
                        if ((n >= 16 && n <= 18) ||
                            (n >= 22 && n <= 24) ||
                            (n >= 28 && n <= 30)) continue;
                    }
                }
                x = xst + ((d*m+512)/1024);
                // Pixels outside the canvas are skipped.
                if (x >= 0 && x < w) {
                    pixCanvas.pixels[((w*y)+x)] = color;
                }
                // Thickness: lw/2 pixels on one side and (lw+1)/2-1 on the other, lw in all; lw 4
                // gives 2 left and 1 right.
                if (lw > 1) {
                    for (xx = -lw/2; xx < 0; xx++) {
                        i = x+xx;
                        if (i >= 0 && i < w) {
                            pixCanvas.pixels[((w*y)+i)] = color;
                        }
                    }
                    for (xx = 1; xx < (lw+1)/2; xx++) {
                        i = x+xx;
                        if (i >= 0 && i < w) {
                            pixCanvas.pixels[((w*y)+i)] = color;
                        }
                    }
                }
            }
        } else {
            // Shallow line: the same with rows and columns swapped.
            int m = ((yfin-yst)*1024)/(xfin-xst);
            int xx, y, x = xst, xe = xfin;
            if (x < 0) x = 0;
            if (xe < 0) xe = 0;
            if (x >= w) x = w-1;
            if (xe >= w) xe = w-1;
            for (; x <= xe; x++) {
                int d = x - xst;
                if (lt > 1) {
                    if (lt == 2) {
                        if ((d % 10) >= 8) continue;
                    } else if (lt == 3) {
                        if ((d % 4) >= 2) continue;
                    } else if (lt == 4) {
                        int n = d % 27;
                        if ((n >= 16 && n <= 18) ||
                            (n >= 22 && n <= 24)) continue;
                    } else if (lt == 5) {
                        int n = d % 33;
                        if ((n >= 16 && n <= 18) ||
                            (n >= 22 && n <= 24) ||
                            (n >= 28 && n <= 30)) continue;
                    }
                }
                y = yst + ((d*m+512)/1024);
                if (y >= 0 && y < h) {
                    pixCanvas.pixels[((w*y)+x)] = color;
                }
                if (lw > 1) {
                    for (xx = -lw/2; xx < 0; xx++) {
                        i = y+xx;
                        if (i >= 0 && i < h) {
                            pixCanvas.pixels[((w*i)+x)] = color;
                        }
                    }
                    for (xx = 1; xx < (lw+1)/2; xx++) {
                        i = y+xx;
                        if (i >= 0 && i < h) {
                            pixCanvas.pixels[((w*i)+x)] = color;
                        }
                    }
                }
            }
        }
    }

    /**
     * Background of the whole canvas. It is first cleared to 0. backType 0 leaves it cleared, 1
     * fills it with backColor1, 2–5 draw a gradient from backColor1 to backColor2, and above 5
     * draws the child named backName over the canvas.
     */
    void fillPixels(PixelCanvas canvas) {
        int w = canvas.width;
        int h = canvas.height;
        int i;
        // The channel variables take the bytes from lowest to highest and are put back in the same
        // positions, so each channel blends with its counterpart.
        int r1 = (style.backColor1&0xff);
        int g1 = ((style.backColor1>>8)&0xff);
        int b1 = ((style.backColor1>>16)&0xff);
        int r2 = (style.backColor2&0xff);
        int g2 = ((style.backColor2>>8)&0xff);
        int b2 = ((style.backColor2>>16)&0xff);
        i = 0;
        canvas.fill(0);
        if (style.backType == 0) {
        } else if (style.backType == 1) {
            int color = 0xff000000 | style.backColor1;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    canvas.pixels[i++] = color;
                }
            }
        } else if (style.backType <= 5) {
            int color;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int r, g, b;
                    if (style.backType == 2) {
                        // Gradient weight r is in 1/65536 units: type 2 runs top to bottom, 3 left
                        // to right, 4 from the top-left to the bottom-right corner, 5 from the
                        // top-right to the bottom-left. On a 100-row canvas, row 50 gives r 32768,
                        // an even mix.
                        r = (y * 65536) / h;
                        g = 65536-r;
                    } else if (style.backType == 3) {
                        r = (x * 65536) / w;
                        g = 65536-r;
                    } else if (style.backType == 4) {
                        r = (x * 32768) / w + (y * 32768) / h;
                        g = 65536-r;
                    } else {
                        r = ((w-x-1) * 32768) / w + (y * 32768) / h;
                        g = 65536-r;
                    }
                    // Each channel is color1×(1−r) + color2×r, then the pixel is made opaque.
                    b = (g*r1 + r*r2)/65536;
                    int t = (g*g1 + r*g2)/65536;
                    color = b | (t<<8);
                    b = (g*b1 + r*b2)/65536;
                    color |= (b<<16);
                    color |= 0xff000000;
                    canvas.pixels[i++] = color;
                }
            }
        } else {
            // set the fill based on an object defined at a lower level
            SimObject e = owner;
            String nm = style.backName;
            SimObject[] ch = owner.children;
            // With no children, or no matching name, the cleared canvas remains.
            if (ch == null) return;
            for (int c = 0; c < ch.length; c++) {
                e = ch[c];
                if (e.name.equalsIgnoreCase(nm) == false) continue;
                // Only the first child whose name matches is drawn.
                applyToRegion(e, canvas, canvas.bounds);
                return;
            }
        }
    }

    /**
     * Fills one item's rectangle with its wall style. The rules match fillPixels, except that
     * gradients are relative to the rectangle and type 0 draws nothing. The rectangle is converted
     * to canvas-local coordinates first.
     */
    void fillRegion(PixelCanvas canvas, ChartItem curr, Rectangle rr) {
        int w = canvas.width;
        int i;
        rr = new Rectangle(rr.x - canvas.bounds.x, rr.y - canvas.bounds.y, rr.width, rr.height);
        int ww=rr.width, hh=rr.height;
        int r1 = (curr.wallColor1&0xff);
        int g1 = ((curr.wallColor1>>8)&0xff);
        int b1 = ((curr.wallColor1>>16)&0xff);
        int r2 = (curr.wallColor2&0xff);
        int g2 = ((curr.wallColor2>>8)&0xff);
        int b2 = ((curr.wallColor2>>16)&0xff);
        int style = curr.wallType;
        // wallType 0 leaves whatever is already there.
        if (style == 0) {
        } else if (style == 1) {
            int color = 0xff000000 | curr.wallColor1;
            for (int y = 0; y < rr.height; y++) {
                i = ((y+rr.y)*canvas.width) + rr.x;
                for (int x = 0; x < rr.width; x++) {
                    canvas.pixels[i++] = color;
                }
            }
        } else if (style <= 5) {
            int color;
            for (int y = 0; y < rr.height; y++) {
                i = ((y+rr.y)*canvas.width) + rr.x;
                for (int x = 0; x < rr.width; x++) {
                    int r, g, b;
                    if (style == 2) {
                        // Gradient weights are relative to the rectangle's own width and height.
                        r = (y * 65536) / hh;
                        g = 65536-r;
                    } else if (style == 3) {
                        r = (x * 65536) / ww;
                        g = 65536-r;
                    } else if (style == 4) {
                        r = (x * 32768) / ww + (y * 32768) / hh;
                        g = 65536-r;
                    } else {
                        r = ((ww-x-1) * 32768) / ww + (y * 32768) / hh;
                        g = 65536-r;
                    }
                    b = (g*r1 + r*r2)/65536;
                    int t = (g*g1 + r*g2)/65536;
                    color = b | (t<<8);
                    b = (g*b1 + r*b2)/65536;
                    color |= (b<<16);
                    color |= 0xff000000;
                    canvas.pixels[i++] = color;
                }
            }
        } else {
            // set the fill based on an object defined at a lower level
            String nm = curr.wallName;
            // e is set to null when a child is drawn; when no child matches, e is still non-null
            // and the whole canvas is cleared.
            SimObject e = owner, ch[] = owner.children;
            if (ch != null) for (int c = 0; c < ch.length; c++) {
                e = ch[c];
                if (e.name.equalsIgnoreCase(nm) == false) continue;
                applyToRegion(e, canvas, canvas.bounds);
                e = null;
                break;
            }
            if (e != null) canvas.fill(0);
        }
    }

    /**
     * Draws child e stretched over rectangle rr of the canvas at time -1.0. The twelve-entry array
     * gets the scale factors in entries 0 and 4 and the negated centre in entries 2 and 5, for
     * e.drawWithOffset.
     */
    void applyToRegion(SimObject e, PixelCanvas canvas, Rectangle rr)
    {
        double[] st = new double[12];
        // The size is one pixel larger than the rectangle, so the right and bottom edges are
        // covered.
        int ww = rr.width+1, hh = rr.height+1;
        double midx = rr.x + ww/2.0;
        double midy = rr.y + hh/2.0;
        double sx = ww/(double)e.width;
        double sy = hh/(double)e.height;

        st[3] = st[1] = 0.0; st[0] = sx; st[2] = -midx;
        st[4] = sy; st[5] = -midy;
        e.drawWithOffset(e, canvas, st, -1.0);
    }

    /**
     * Draws child e scaled into rectangle rr at time zz. When sym is set, odd sizes grow by one so
     * the centre falls on a whole pixel: width 5 becomes 6 and -5 becomes -6. Horizontal charts
     * swap the axes, so the sprite's width maps to the box height.
     */
    void applyScaled(SimObject e, PixelCanvas canvas, Rectangle rr, double zz, boolean sym) {
        double[] st = new double[12];
        int ww = rr.width, hh = rr.height;
        // Zero width or height draws nothing.
        if (ww == 0 || hh == 0) return;
        if (sym) {
            if ((ww & 1) != 0) ww += ww > 0 ? 1 : -1;
            if ((hh & 1) != 0) hh += hh > 0 ? 1 : -1;
        }
        // The centre uses integer halves of the possibly enlarged size, plus the canvas origin.
        double midx = rr.x + ww/2 + canvas.bounds.x;
        double midy = rr.y + hh/2 + canvas.bounds.y;
        double sx, sy;
        int w = e.width, h = e.height;
        if (horizontal == false) {
            sx = ww / (double)w; sy = hh / (double)h;
        } else {
            sx = ww / (double)h; sy = hh / (double)w;
        }
        if (horizontal == false) {
            st[3] = st[1] = 0.0; st[0] = sx; st[2] = -midx;
            st[4] = sy; st[5] = -midy;
        } else {
            // For horizontal charts the scales go in the off-diagonal entries, with the second
            // negated.
            st[4] = st[0] = 0.0; st[2] = -midx;
            st[5] = -midy; st[1] = sx; st[3] = -sy;
        }
        e.drawWithOffset(e, canvas, st, zz);
    }

    /**
     * Colour at position index of range steps between c1 and c2. Both colours are converted with
     * ValueUtil.mergeHsl, interpolated component by component in 1/4096 units, and converted back
     * with ValueUtil.hslToRgb, then made opaque.
     */
    int blendColors(int c1, int c2, int index, int range) {
        // Index 0 returns c1 directly, without conversion.
        if (index == 0) return (0xff000000 | c1);
        int part;
        int t1 = ValueUtil.mergeHsl(c1, 0);
        int r1 = t1/65536;
        int g1 = (t1&0xff00)/256;
        int b1 = (t1&0xff);

        int t2 = ValueUtil.mergeHsl(c2, 0);
        int r2 = t2/65536;
        int g2 = (t2&0xff00)/256;
        int b2 = (t2&0xff);

        if (range > 1) {
            // part = index*4096/(range-1): index 2 of 5 gives 2048, halfway, and index 4 of 5
            // gives 4096, which is c2. A range of 1 or less stays at c1.
            part = ( index * 4096)/(range-1);
        } else {
            part = 0;
        }
        int mpart = 4096 - part;
        int r = (mpart*r1 + part*r2)/4096;
        int g = (mpart*g1 + part*g2)/4096;
        int b = (mpart*b1 + part*b2)/4096;
        int color = (r*65536 + g*256 + b);
        return ValueUtil.hslToRgb(color) | 0xff000000;
    }

    /**
     * Line colour for segment pairIdx of series. Colouring by column and row numbers every segment
     * of every series: with 4 columns and 3 rows, series 1 segment 2 is step 6 of 12. By column
     * only, each segment is a step of the column count; by row, each series is a step of the row
     * count; otherwise the start colour is used. dispType 6 ignores the column flag.
     */
    int colorFor(ChartItem c, int series, int pairIdx) {
        int l, num;
        if (colorByColumn && c.dispType != 6) {
            if (colorByRow) {
                l = (series*(lastColumn-firstColumn+1) + pairIdx);
                num = (lastColumn-firstColumn+1)*(lastRow-firstRow+1);
            } else {
                l = pairIdx;
                num = (lastColumn-firstColumn+1);
            }
        } else if (colorByRow) {
            l = series;
            num = (lastRow-firstRow+1);
        } else {
            l = 0;
            num = 1;
        }
        int color = blendColors(c.lineColorStart, c.lineColorEnd, l, num);
        return color;
    }

    /**
     * Fill colour from imgColorStart..imgColorEnd, numbered like colorFor. A ring chart with one
     * column counts one extra slot, because its ring has two sectors, the value and the rest of
     * the turn.
     */
    int colorForPair(ChartItem c, int series, int pairIdx) {
        int l, num;
        if (colorByColumn) {
            if (c.dispType == 4 && lastColumn == firstColumn) {
                if (colorByRow) {
                    l = (series*(1+lastColumn-firstColumn+1) + pairIdx);
                    num = (1+lastColumn-firstColumn+1)*(lastRow-firstRow+1);
                } else {
                    l = pairIdx;
                    num = 1+lastColumn-firstColumn+1;
                }
            } else {
                if (colorByRow) {
                    l = (series*(lastColumn-firstColumn+1) + pairIdx);
                    num = (lastColumn-firstColumn+1)*(lastRow-firstRow+1);
                } else {
                    l = pairIdx;
                    num = lastColumn-firstColumn+1;
                }
            }
        } else if (colorByRow) {
            l = series;
            num = (lastRow-firstRow+1);
        } else {
            l = 0;
            num = 1;
        }
        int color = blendColors(c.imgColorStart, c.imgColorEnd, l, num);
        return color;
    }

    /**
     * Sprite frame for a point, numbered like colorForPair. Index 0 uses the sprite's own
     * frameTime. Other indices add their number to it and wrap by the count of frame names, so
     * neighbouring slices or series show successive frames.
     */
    double valueAt(ChartItem curr, SimObject ed, int series, int pairIdx)
    {
        int frame = 0;
        if (colorByColumn) {
            if (curr.dispType == 4 &&
                    lastColumn == firstColumn) {
                if (colorByRow) {
                    frame = (series*(1+lastColumn-firstColumn+1) + pairIdx);
                } else {
                    frame = pairIdx;
                }
            } else {
                if (colorByRow) {
                    frame = (series*(lastColumn-firstColumn+1) + pairIdx);
                } else {
                    frame = (pairIdx);
                }
            }
        } else if (colorByRow) {
            frame = series;
        }
        if (frame == 0)
            return ed.frameTime;
        else {
            double frameNumber = ed.frameTime + frame;
            return ValueUtil.floorMod(frameNumber, ed.frameNames.length);
        }
    }

    /**
     * Parses one cell as a number. Unlike textAt, it does not check the column.
     */
    double numberAt(int row, int column) {
        String s = cells[row*columnCount + column];
        return ValueUtil.parseNumber(s);
    }

    /**
     * Cell text, with "" for columns past the end; row -1 returns the column number as text.
     */
    String textAt(int row, int column) {
        if (column >= columnCount) return "";
        if (row == -1) {
            return ValueUtil.intToString(column);
        }
        String s = cells[row*columnCount + column];
        return s;
    }


    /**
     * Draws a ring border around (x, y) into the pixel canvas, approximated
     * by 18 straight segments, with half-transparent pixels along its edges.
     */
    void drawRing(PixelCanvas g, int x, int y, int radius, ChartItem item) {
        // Half the stroke width, less a quarter pixel, not below 0.
        double w = item.lineWidth / 2.0 - 0.25;
        if (w < 0) w = 0;
        // The colour is split into channels for the half-blend along the edges.
        int argb = item.lineColorStart | 0xff000000;
        int b = argb & 0xff;
        int green = (argb >> 8) & 0xff;
        int r = (argb >> 16) & 0xff;

        int w2 = (int) ((radius - w - 0.5) * (radius - w - 0.5)); // at or below w2 nothing is drawn
        // Example: radius 50 and lineWidth 2 give w 0.75, so the squared bands are 2376, 2425,
        // 2575 and 2626.
        int w3 = (int) ((radius - w) * (radius - w)); // between w3 and w4 pixels get the full color
        int w4 = (int) ((radius + w) * (radius + w));
        int w5 = (int) ((radius + w + 0.5) * (radius + w + 0.5)); // at or above w5 nothing is drawn

        int sx, sy, d, off;
        int canvasWidth = g.width;
        int canvasHeight = g.height;

        // The circle is walked in 18 chords of 20°. Only each chord's bounding box, padded by w+3,
        // is scanned, so pixels far from the circle are never tested.
        for (int angle = 0; angle < 360; angle += 20) {

            // angles of the segment's two endpoints
            double a1 = Math.PI * 2 * (double) angle / 360;
            // a1 and a2 are the chord's end angles in radians.
            double a2 = Math.PI * 2 * (double) (angle + 20) / 360;
            // x0/y0 vertice, x1/y1 other endpoint
            int x0 = (int) (x + radius * Math.cos(a1)),
                y0 = (int) (y + radius * Math.sin(a1)),
                x1 = (int) (x + radius * Math.cos(a2)),
                y1 = (int) (y + radius * Math.sin(a2));
            // The ends are sorted so the box runs from low to high.
            if (x0 > x1) {
                int i = x1;
                x1 = x0;
                x0 = i;
            }
            if (y0 > y1) {
                int i = y1;
                y1 = y0;
                y0 = i;
            }
            // The box is padded by the stroke half-width plus 3 pixels and clamped to the canvas.
            int lw0 = (int) (x0 - (w + 3));
            int lw1 = (int) (y0 - (w + 3));
            int rw0 = (int) (x1 + (w + 3));
            int rw1 = (int) (y1 + (w + 3));
            if (lw0 < 0) lw0 = 0;
            if (rw0 < 0) rw0 = 0;
            if (lw1 < 0) lw1 = 0;
            if (rw1 < 0) rw1 = 0;
            if (lw0 > canvasWidth) lw0 = canvasWidth;
            if (rw0 > canvasWidth) rw0 = canvasWidth;
            if (lw1 > canvasHeight) lw1 = canvasHeight;
            if (rw1 > canvasHeight) rw1 = canvasHeight;

            for (sy = lw1; sy <= rw1; sy++) {
                for (sx = lw0; sx <= rw0; sx++) {
                    int px = sx - x;
                    int py = sy - y;
                    // Each pixel is classified by its squared distance from the centre against the
                    // band limits.
                    d = px * px + py * py;
                    if (d > w2 && d < w5) {
                        // Inside the inner band the colour is written outright; in the outer bands
                        // it is blended at 50%, or written at alpha 128 over a transparent pixel.
                        if (d > w3 && d < w4) {
                            g.pixels[canvasWidth * sy + sx] = argb;
                        } else {
                            off = canvasWidth * sy + sx;
                            int transparency1 = 128; // = 50%
                            int transparency2 = 256 - transparency1;
                            if ((g.pixels[off] & 0xff000000) == 0) { // fully transparent pixel: draw the color at half opacity
                                g.pixels[off++] = (transparency2 << 24) |
                                    (r << 16) | (green << 8) | b;
                            } else {
                                int theColor = g.pixels[off];
                                g.pixels[off++] = ((((transparency2 * b + (theColor & 0x000000ff) * transparency1) / 256) |       // Blue-Anteil
                                    (((transparency2 * green + ((theColor & 0x0000ff00) >> 8) * transparency1) / 256) << 8) | // Green-Anteil
                                    (((transparency2 * r + ((theColor & 0x00ff0000) >> 16) * transparency1) / 256) << 16)) | 0xff000000);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Finds the input-enabled item under (x, y), in the owner's coordinates with the origin at its
     * centre, and records it in activeSeries and activeBounds. Returns whether any item was hit,
     * or true at once while a drag is in progress.
     */
    boolean hitTest(int x, int y, boolean isChart) {
        Point p = new Point();
        // When the owner is the focus object and the caller is not the chart itself, there is no
        // hit and the series is cleared.
        if (owner == owner.applet.SimMainF.focusObj && !isChart) {
            activeSeries = null;
            return false;
        }

        // If we're busy changing the chart, continue until done
        if (changed && (activeSeries != null)) {
            // During a drag the current series is kept whatever the pointer does.
            return true;
        }

        // Has the mouse moved significantly since last time?
        if ((x - lastX) * (x - lastX) + (y - lastY) * (y - lastY) > 25) {
            // Moves of more than 5 pixels (squared distance over 25) clear the selection and
            // restart the measurement; a move of (3,4) keeps it.
            lastX = x;
            lastY = y;
            setSelection(-1, -1);
        }

        p.x = x;
        p.y = y;
        int w = owner.width;
        int h = owner.height;
        // The plot area is rebuilt from the owner size with the same margin arithmetic as layout,
        // centred on the origin.
        Rectangle r = new Rectangle(-w / 2, -h / 2, w, h); // plot area
        r.x += (w * leftMargin + 100) / 200;
        r.width -= (w * leftMargin + 100) / 200;
        r.width -= (w * rightMargin + 100) / 200 + 1;
        r.y += (h * topMargin + 100) / 200;
        r.height -= (h * topMargin + 100) / 200;
        r.height -= (h * bottomMargin + 100) / 200 + 1;
        int w0 = r.width;
        int h0 = r.height;

        // Last item first, matching the drawing order, in which later items end up on top.
        for (int i = items.length - 1; i >= 0; i--) {
            ChartItem s = items[i];
            // Items with inputEnableMode 0 ignore the pointer.
            if (s.inputEnableMode != 0) {
                // Each item's rectangle applies its percentage margins to the shared plot area, as
                // the drawers do.
                Rectangle r2 = new Rectangle(r);
                if (s.xDispStart > 0) {
                    r2.x += (w0 * s.xDispStart + 50) / 100;
                    r2.width -= (w0 * s.xDispStart + 50) / 100;
                }
                if (s.xDispEnd > 0) {
                    r2.width -= (w0 * (100 - s.xDispEnd) + 50) / 100;
                }
                if (s.yDispStart > 0) {
                    r2.y += (h0 * s.yDispStart + 50) / 100;
                    r2.height -= (h0 * s.yDispStart + 50) / 100;
                }
                if (s.yDispEnd > 0) {
                    r2.height -= (h0 * (100 - s.yDispEnd) + 50) / 100;
                }
                if (r2.contains(p)) {
                    // While a drag is active, the hit does not replace the series being dragged.
                    if (!changed) {
                        activeSeries = s;
                        activeBounds = r2;
                    }
                    return true;
                }
            }
        }
        activeSeries = null;
        return false;
    }


    /**
     * Selects the chart value (column/row) under the given position.
     * @param mouseX, mouseY - position when mouse was pressed (picks the exact point under the mouse)
     * @param isChart passed on to the hit test
     * @return true as long as the position was inside a chart series */
    boolean selectAt(double mouseX, double mouseY, boolean isChart) {
        // Chooses the cell under the pointer for activeSeries. The column window and row limits
        // are recomputed in locals, as layout does, and visibleColumns is filled; then each
        // dispType has its own pick of row (a column index) and col (a row index), stored with
        // setSelection(row, col).
        int col, row;
        double locx, locy;
        int total = 0;

        // changed is cleared first, so hitTest may pick a new series, and set again once one is
        // found.
        changed = false;
        hitTest((int) mouseX, (int) mouseY, isChart);
        if (activeSeries == null) {
            return false;
        }
        changed = true;
        // axes orientation of the series hit, not of the last item drawn
        horizontal = activeSeries.horizontal;
        // Types above 3 are never horizontal, as in layout.
        if (activeSeries.dispType > 3)
            horizontal = false;
        // The drag anchor is the screen mouse position, not the owner-local one passed in.
        anchor = new Point(owner.applet.SimMainF.mouseX, owner.applet.SimMainF.mouseY);
        // locx and locy are offsets inside the hit item's rectangle.
        locx = mouseX - activeBounds.x;
        locy = mouseY - activeBounds.y;
        int width = activeBounds.width;
        int height = activeBounds.height;
        // These locals shadow the fields of the same names, so the field values left by the last
        // drawing are not disturbed.
        int firstRow = activeSeries.firstRow;
        int firstColumn = activeSeries.firstColumn;
        int selectRow = activeSeries.selectRow - 1;
        int endRow = activeSeries.endRow;
        // Same column window and frame-time sliding as layout.
        int lastColumn = activeSeries.endColumn - 1; // zero-based for array index
        if (lastColumn < 0 || lastColumn >= columnCount) {
            lastColumn = columnCount - 1;
        }
        if (lastColumn - firstColumn < columnCount - 1) {
            int n = lastColumn - firstColumn + 1;
            if (owner.frameTime != 0.0) { // don't show whole data! but only the desired period
                firstColumn = (int) ((owner.frameTime * n) + 0.5);
                lastColumn = firstColumn + n - 1;
                if (firstColumn >= columnCount) {
                    firstColumn = columnCount - 1;
                }
                if (lastColumn >= columnCount) {
                    lastColumn = columnCount - 1;
                }
            }
        }
        // endRow is exclusive here; 0 or too large means every row.
        if (endRow == 0 || endRow > rowCount) {
            endRow = rowCount; // do it up to the selected end
        }
        if (selectRow >= rowCount) {
            selectRow = -1; // no select row, as when drawing
        }
        // Number of selectable rows counted from the item's own firstRow.
        int visibleRowCount = endRow - activeSeries.firstRow;

        // row, col and the selection fields start at -1, so a miss leaves nothing selected.
        row = -1;
        col = -1;
        focusRow = -1;
        selectedIndex = -1;
        lastValue = 0;
        visibleColumns = null;

        visibleCount = lastColumn - firstColumn + 1;
        // The array is sized for the whole window and filled with the columns that are selectable.
        visibleColumns = new int[visibleCount];
        // which rows can be selected?
        if (selectRow >= 0) { // there is a select row - it determines the other rows
            // With a selector row, only columns whose selector cell parses above zero can be
            // picked, matching layout.
            visibleCount = 0;
            for (int i = firstColumn; i <= lastColumn; i++) {
                if (ValueUtil.parseNumber(cells[selectRow * columnCount + i]) > 0) {
                    visibleColumns[visibleCount++] = i;
                }
            }
        } else {
            visibleCount = 0;
            for (int i = firstColumn; i <= lastColumn; i++) {
                visibleColumns[visibleCount++] = i;
            }
        }
        // shownCount equals visibleCount and is used as the number of category slots.
        int shownCount = visibleCount;

        // Table picking must follow drawTable's geometry, which depends on whether a cell sprite
        // is named.
        if (activeSeries.dispType == 0) {
            // table items: an item may name a display object whose cell size fixes the grid
            SimObject cellSprite = null;
            if (activeSeries.imgType >= 2 && owner.children != null) {
                for (int i = 0; i < owner.children.length; i++) {
                    SimObject candidate = owner.children[i];
                    if (candidate.name.equalsIgnoreCase(activeSeries.imgName)) {
                        cellSprite = candidate;
                        break;
                    }
                }
            }
            if (cellSprite == null) { // There is no display element - so it is a "normal" bar
                // Proportional table: total is the sum of the label strip and the data strip
                // widths.
                if (activeSeries.labelRow > 0) {
                    total += rowWidths[activeSeries.labelRow - 1];
                }
                // Uses endRow (exclusive) where drawTable uses lastRow, which covers the same
                // rows.
                for (int j = activeSeries.firstRow; j < endRow; j++) {
                    total += rowWidths[j];
                }

                // then we calculate where we are when we're clicking
                int pos = 0;
                // pos starts past the label strip, so a click on the labels leaves col at -1.
                if (activeSeries.labelRow > 0) {
                    pos += rowWidths[activeSeries.labelRow - 1];
                }
                // The first strip whose scaled right edge lies beyond locx is picked. Widths
                // [10,10,20] on 200 pixels with locx 120: edges at 50, 100 and 200, so the last
                // strip.
                for (int j = activeSeries.firstRow; j < endRow && !(locx < pos * width / total); j++) {
                    pos += rowWidths[j];
                    if (locx < pos * width / total) {
                        col = j;
                        break;
                    }
                }
                // Bands are picked the same way from the shown columns' heights.
                int rowTotal = 0;
                for (int i = 0; i < visibleCount; i++) {
                    rowTotal += columnHeights[visibleColumns[i]];
                }
                int rowPos = 0;
                for (int i = 0; i < visibleCount && !(locy < rowPos * height / rowTotal); i++) {
                    rowPos += columnHeights[visibleColumns[i]];
                    if (locy < rowPos * height / rowTotal) {
                        row = visibleColumns[i];
                        break;
                    }
                }
            } else { // cells have the fixed size of the linked object
                // Sprite table: cells are exactly one sprite in size, so division picks the strip,
                // with the label strip taken off, clamped to the row range.
                col = (int) (locx / cellSprite.width) + firstRow - (activeSeries.labelRow > 0 ? 1 : 0);
                if (col < firstRow) {
                    col = firstRow;
                }
                if (col >= rowCount) {
                    col = rowCount - 1;
                }
                row = (int) (locy / cellSprite.height);
                if (row < 0) {
                    row = 0;
                }
                if (row >= visibleCount) {
                    row = visibleCount - 1;
                }
                // The band number is turned into its column index.
                row = visibleColumns[row];
            }
        } else if (activeSeries.dispType <= 3) {
            // Types 1–3: the axes are scaled for the hit rectangle, and the result is kept in the
            // view fields for updateDrag.
            scaleAxes(activeSeries, width, height);
            viewXMin = xMin;
            viewXMax = xMax;
            viewYMin = yMin;
            viewYMax = yMax;
            int slotSpan;
            if (visibleRowCount > 0) {
                // Bar slot span in pixels: the per-row share from xScale, times the number of
                // rows. xScale comes from the last drawAxis call.
                int perColumn = (int) ((xScale - activeSeries.imgSize) / visibleRowCount);
                if (perColumn <= 0) {
                    perColumn = 1;
                }
                slotSpan = perColumn * visibleRowCount;
            } else {
                slotSpan = 1;
            }
            int index;
            int offset;
            if (!activeSeries.horizontal) {
                double rest;
                // Nearest category slot. Example without inner scaling: width 300 and 4 columns,
                // locx 110 gives floor(1.1*... +0.5) = 1, with 10 pixels left over as rest.
                if (activeSeries.xInnerScale) {
                    // Inner scaling moves the first slot half a slot in from the edge.
                    double shifted = locx - 0.5 * width / shownCount;
                    index = (int) Math.floor(shifted * shownCount / width + 0.5);
                    rest = shifted - (double) (index * width) / shownCount;
                } else if (shownCount > 1) {
                    index = (int) Math.floor(locx * (shownCount - 1) / width + 0.5);
                    rest = locx - (double) (index * width) / (shownCount - 1);
                } else {
                    index = 0;
                    rest = 0.0;
                }
                if (!activeSeries.stacked && activeSeries.dispType == 3) {
                    // Unstacked bars: the offset within the slot picks the row. Example: 3 rows,
                    // slotSpan 48, rest 10 give 3*(10+24)/48 = 2.
                    offset = (int) (visibleRowCount * (rest + slotSpan / 2.0) / slotSpan);
                } else {
                    // value under the pointer, then the column whose (summed) value is nearest
                    double value;
                    // Otherwise the value under the pointer is computed from the y range, with
                    // inner scaling removing 10% at each end.
                    if (activeSeries.yInnerScale) {
                        value = (yMin - yMax) * (locy - height / 10.0) / (height * 0.8) + yMax;
                    } else {
                        value = (yMin - yMax) * locy / height + yMax;
                    }
                    // The row whose value at this slot is nearest is picked, using running sums
                    // for stacked charts. Empty cells are interpolated from their neighbours.
                    double best = 1E100;
                    int bestColumn = activeSeries.firstRow;
                    double sum = 0.0;
                    for (int c = activeSeries.firstRow; c < endRow; c++) {
                        if (!activeSeries.stacked) {
                            sum = interpolate(c, index);
                        } else {
                            sum += interpolate(c, index);
                        }
                        if (Math.abs(value - sum) < best) {
                            best = Math.abs(value - sum);
                            bestColumn = c;
                        }
                    }
                    // offset is relative to the item's first row.
                    offset = bestColumn - activeSeries.firstRow;
                }
            } else {
                // Horizontal charts: the same picking with the roles of x and y swapped.
                double rest;
                if (activeSeries.yInnerScale) {
                    double shifted = locy - 0.5 * height / shownCount;
                    index = (int) Math.floor(shifted * shownCount / height + 0.5);
                    rest = shifted - (double) (index * height) / shownCount;
                } else if (shownCount > 1) {
                    index = (int) Math.floor(locy * (shownCount - 1) / height + 0.5);
                    rest = locy - (double) (index * height) / (shownCount - 1);
                } else {
                    index = 0;
                    rest = 0.0;
                }
                if (!activeSeries.stacked && activeSeries.dispType == 3) {
                    offset = (int) (visibleRowCount * (rest + slotSpan / 2.0) / slotSpan);
                } else {
                    double value;
                    if (activeSeries.xInnerScale) {
                        value = (yMax - yMin) * (locx - width / 10.0) / (width * 0.8) + yMin;
                    } else {
                        value = (yMax - yMin) * locx / width + yMin;
                    }
                    double best = 1E100;
                    int bestColumn = activeSeries.firstRow;
                    double sum = 0.0;
                    for (int c = activeSeries.firstRow; c < endRow; c++) {
                        if (!activeSeries.stacked) {
                            sum = interpolate(c, index);
                        } else {
                            sum += interpolate(c, index);
                        }
                        if (Math.abs(value - sum) < best) {
                            best = Math.abs(value - sum);
                            bestColumn = c;
                        }
                    }
                    offset = bestColumn - activeSeries.firstRow;
                }
            }
            // Results are clamped into the valid slots and rows before being used as indices.
            if (index < 0) {
                index = 0;
            }
            if (index >= visibleCount) {
                index = visibleCount - 1;
            }
            row = visibleColumns[index];
            if (offset < 0) {
                offset = 0;
            }
            if (offset >= visibleRowCount) {
                offset = visibleRowCount - 1;
            }
            // col ends up as the absolute row index of the pick.
            col = offset + activeSeries.firstRow;
        } else if (activeSeries.dispType == 6) { // "time series diagram"
            // which row do we need?
            scaleAxes(activeSeries, width, height);
            // dispType 6 keeps the scaled ranges, then replaces the y range below.
            viewXMin = xMin;
            viewXMax = xMax;
            viewYMin = yMin;
            viewYMax = yMax;
            // Column bands are equal width, with shownCount+1 bands when inner scaling is on.
            if (activeSeries.xInnerScale) {
                double shiftedX = locx - 0.5 * width / (shownCount + 1);
                int n = (int) (shiftedX * (shownCount + 1) / width);
                locx = shiftedX - (double) (n * width) / (shownCount + 1);
                row = n;
            } else {
                row = (int) (locx * shownCount / width);
                locx = locx - (double) (row * width) / shownCount;
            }
            if (activeSeries.yInnerScale) {
                locy -= height / 10.0;
            }
            // Row bands are equal height down the area.
            col = (int) (locy * visibleRowCount / height);
            if (row < 0) {
                row = 0;
            }
            if (row >= visibleCount) {
                row = visibleCount - 1;
            }
            row = visibleColumns[row];
            if (col < 0) {
                col = 0;
            }
            if (col >= visibleRowCount) {
                col = visibleRowCount - 1;
            }
            col = col + activeSeries.firstRow;
            // The drag range starts at 0..1, the low and high signal, and widens to the selected
            // row's values in selectable columns; explicit yMin and yMax override it.
            viewYMin = 0.0;
            viewYMax = 1.0;
            for (int i = firstColumn; i <= lastColumn; i++) {
                if (selectRow < 0 || !(numberAt(selectRow, i) <= 0.0)) {
                    double nth = numberAt(col, i);
                    if (nth < viewYMin) {
                        viewYMin = nth;
                    }
                    if (nth > viewYMax) {
                        viewYMax = nth;
                    }
                }
            }
            if (!activeSeries.yMin.equals("")) {
                viewYMin = ValueUtil.parseNumber(activeSeries.yMin);
            }
            if (!activeSeries.yMax.equals("")) {
                viewYMax = ValueUtil.parseNumber(activeSeries.yMax);
            }
        } else if (activeSeries.dispType == 4) {
            // "RingChart" = "pie chart": the ring picks the column, the angle the row
            double rightEdge = 0.0;
            // Ring chart: the radius matches drawPieSeries, so the ring bands line up.
            double leftEdge = 0.0;

            int radius;
            if (width < height) { // take smallest dimension as radius
                radius = width / 2;
            } else {
                radius = height / 2;
            }
            int outer = radius - (activeSeries.lineWidth / 2 + 2);
            int inner = outer * activeSeries.yAxisPos / 100;
            if (inner >= outer) {
                inner = outer - 1;
            }

            double dx = locx - width / 2;
            double dy = locy - height / 2;
            // A click within a pixel of the centre has no angle, so it returns true without
            // changing the selection.
            if (Math.abs(dx) < 1.0 && Math.abs(dy) < 1.0) {
                return true;
            }
            // angle measured clockwise from the top
            double angle = ValueUtil.floorMod(Math.PI * 4 + Math.atan2(dx, -dy), Math.PI * 2);
            // The angle is 0 straight up and grows clockwise on screen. It is saved in viewXMin so
            // the drag can see which side of the top it started on.
            viewXMin = angle; // return for querying the value
            // Rings are numbered from the outside: with outer 77, inner 0 and 2 rows, a distance
            // of 20 gives 2*57/77 = 1.48, so ring 1.
            int ring = (int) (visibleRowCount * (outer - Math.sqrt(dy * dy + dx * dx)) / (outer - inner));
            if (ring < 0) {
                ring = 0;
            }
            if (ring >= visibleRowCount) {
                ring = visibleRowCount - 1;
            }
            // The ring gives the row.
            col = ring + activeSeries.firstRow;

            double sum = 0.0;
            for (int i = 0; i < visibleCount; i++) {
                sum += Math.abs(ValueUtil.parseNumber(cells[col * columnCount + visibleColumns[i]]));
            }
            // An all-zero ring gets the value 1 in each shown cell, writing into cells, so every
            // slice gets an equal share that can be dragged.
            if (sum < 1e-10) { // all values zero: give every slice the value 1
                sum = 0.0;
                for (int i = 0; i < visibleCount; i++) {
                    cells[col * columnCount + visibleColumns[i]] = "1";
                    sum += 1.0;
                }
            }

            // Now "row" - search in the "visibleColumns" as there rows MIGHT be skipped!
            double acc = 0.0;
            // The first slice whose running share passes the pointer angle is picked.
            for (int i = 0; i < visibleCount; i++) {
                row = visibleColumns[i];
                acc += Math.abs(ValueUtil.parseNumber(cells[col * columnCount + row]));
                if (Math.PI * 2 * acc / sum > angle) {
                    break;
                }
            }
            // find the limits of the slice and which edge is nearer
            edgeState = 0;
            // The slice's start and end in value units are found, to tell which of its edges the
            // pointer is nearer.
            double running = 0.0;
            for (int i = 0; i < visibleCount; i++) {
                if (visibleColumns[i] == row) {
                    leftEdge = running; // left limit
                }
                running += Math.abs(ValueUtil.parseNumber(cells[col * columnCount + visibleColumns[i]]));
                if (visibleColumns[i] == row) {
                    rightEdge = running; // right limit
                }
            }
            // The pointer angle in value units. edgeState 1 makes the drag move the slice's start
            // instead of its end.
            double pos = angle * running / (Math.PI * 2);
            if (Math.abs(pos - leftEdge) < Math.abs(pos - rightEdge)) {
                edgeState = 1;
            }
        } else if (activeSeries.dispType == 5) {
            // only for Scatter charts
            fitAxes(activeSeries, width, height);
            // Scatter: after fitAxes the view fields hold both numeric ranges.
            viewXMin = xMin;
            viewXMax = xMax;
            viewYMin = yMin;
            viewYMax = yMax;
            double x, y;
            // The nearest point in value space, by squared distance, wins.
            double distance = 1e100d;

            if (activeSeries.xInnerScale) {
                x = xMin + (xMax - xMin) *
                    (locx - width / 10.0) / (width * 0.8);
            } else {
                x = xMin + (xMax - xMin) * locx / width;
            }
            if (activeSeries.yInnerScale) {
                y = yMax +
                    (yMin - yMax) *
                        (locy - height / 10.0) / (height * 0.8);
            } else {
                y = yMax +
                    (yMin - yMax) * locy / height;
            }
            // ... search in the "visibleColumns" as there rows MIGHT be skipped!
            int col1 = activeSeries.firstRow;
            // With a second row, x and y come from two rows; with only one row, its value gives
            // both.
            int col2 = activeSeries.firstRow + 1;
            if (col2 < rowCount) { // we need two columns for the click (X and Y)
                for (int i = 0; i < visibleCount; i++) {
                    double xv = x - ValueUtil.parseNumber(cells[col1 * columnCount + visibleColumns[i]]);
                    double yv = y - ValueUtil.parseNumber(cells[col2 * columnCount + visibleColumns[i]]);
                    if (xv * xv + yv * yv < distance) {
                        distance = xv * xv + yv * yv;
                        row = visibleColumns[i];
                        col = col1;
                    }
                }
            } else if (col1 < rowCount) { // only one column: it gives both X and Y
                for (int i = 0; i < visibleCount; i++) {
                    String s1 = cells[col1 * columnCount + visibleColumns[i]]; // Y value ==X value
                    double xv = x - ValueUtil.parseNumber(s1);
                    double yv = y - ValueUtil.parseNumber(s1);
                    if (xv * xv + yv * yv < distance) {
                        distance = xv * xv + yv * yv;
                        row = visibleColumns[i];
                        col = col1;
                    }
                }
            }
        }

        // The first argument is the column index, stored in focusRow.
        setSelection(row, col);
        if (row != -1 && col != -1) {
            // lastValue starts from the picked cell, for the table drag.
            lastValue = ValueUtil.parseNumber(cells[col * columnCount + row]);
        }

        return true;
    }

    // Keyboard input: Enter moves to the next cell, typed characters edit the buffer,
    // arrow keys move the selection or step the selected value.
    boolean handleKey(double mx, double my, int kc, char c, boolean dbl) {
	    // Keyboard handling for the active series. Page, escape, insert, pause and function keys
	    // are left to other handlers. Enter commits and moves on, printable keys edit, and arrows
	    // either move the table selection or step the selected value.
	    if (activeSeries == null) return false;
	    if (owner.applet.g_ControlKey_DownF) return false;

        switch (kc) {
            // page up / down / home / end
            case 34: case 33: case 36: case 35:
            return false;
        default:
            break;
        }

        switch (kc) {
            // esc / insert / pause
            case 27: case 155: case 19:
            return false;
        default:
            break;
        }

        switch (kc) {
            // f1..f12
            case 112: case 113: case 114: case 115: case 116:
            case 117: case 118: case 119: case 120:
            case 121: case 122: case 123:
            return false;
        default:
            break;
        }

        // With no selection, the cell under the pointer is picked; changed is cleared again
        // because a key press is not a drag.
        if (focusRow == -1 || selectedIndex == -1) {
            this.selectAt(mx, my, true);
            changed = false;
        }
        if (focusRow == -1 || selectedIndex == -1) return false;

        // A double-click is consumed without editing.
        if (dbl) return true;

        if (kc != 38 && kc != 40 && kc != 37 && kc != 39) {
            // Enter commits and moves to the next column, wrapping to the first column of the next
            // row and then back to the first row. It uses lastColumn and lastRow from the last
            // drawing: with columns 0–2, column 2 of row 1 moves to column 0 of row 2.
            if (c == 10) {        // ENTER -> commit and move on
                int column = focusRow; int row = selectedIndex;
                this.flushEdit(true);
                if (column + 1 > this.lastColumn) { column = this.firstColumn; if (++row > this.lastRow) row = this.firstRow; }
                else column += 1;
                this.setSelection(column, row);
                return true;
            }
            boolean edited = false;
            // The first printable key, backspace or delete begins a new edit with an empty buffer,
            // so typing replaces the cell's text rather than appending to it.
            if (!editing && (((int)c & 0xff) >= 32 || kc == 8 || kc == 127 || c == 127)) { this.clearEdit(); edited = true; }
            switch (kc) {
                // Backspace drops the last buffered character; delete empties the buffer.
                case 8:   if (editBuffer.length() > 0) { editBuffer = editBuffer.substring(0, editBuffer.length()-1); edited = true; } break;
                case 127: editBuffer = ""; c = 0; edited = true; break;
            }
            switch (c) {
                case 127: editBuffer = ""; c = 0; edited = true; break;
            }
            // Characters with a low byte of 32 or more are appended.
            if (((int)c & 0xff) >= 32) { editBuffer = editBuffer + c; edited = true; }
            // Typing only redraws; the cell changes when the edit is committed.
            if (edited) { owner.behavior.dirty = true; owner.markDirty(115); }
            return true;
        }
        // Table without shift: left and right step through rows, and up and down through columns,
        // moving to the previous or next row at the ends; everything wraps around the grid.
        if (activeSeries.dispType == 0 && !owner.applet.g_ShiftKey_DownF) {
            int column = focusRow; int row = selectedIndex;
            if (kc == 37) { if (--row < 0) row = this.rowCount - 1; }
            else if (kc == 38) { if (--column < 0) { column = this.columnCount - 1; if (--row < 0) row = this.rowCount - 1; } }
            else if (kc == 39) { if (++row >= this.rowCount) row = 0; }
            else if (kc == 40) { if (++column >= this.columnCount) { column = 0; if (++row >= this.rowCount) row = 0; } }
            this.setSelection(column, row);
        } else {
            // Otherwise the arrows change the value: up and right add one step, down and left
            // subtract one, and shift makes it ten steps (except up and down in a table, which
            // stay at one). Any pending edit is committed first.
            double vmin = 0.0, vmax = 100.0;
            this.flushEdit(true);
            String orig = cells[this.selectedIndex * this.columnCount + focusRow];
            boolean hasLow = false, hasHi = false;
            if (activeSeries.yMin.length() != 0) { vmin = ValueUtil.parseNumber(activeSeries.yMin); hasLow = true; }
            if (activeSeries.yMax.length() != 0) { vmax = ValueUtil.parseNumber(activeSeries.yMax); hasHi  = true; }
            double step = 1.0;
            // The step comes from yInc and defaults to 1; a zero step becomes 1.
            if (activeSeries.yInc.length() != 0) { step = ValueUtil.parseNumber(activeSeries.yInc); if (step == 0.0) step = 1.0; }
            double val = ValueUtil.parseNumber(orig);
            double nv = val;
            if (kc != 38 && kc != 39) {
                if (kc == 40 || kc == 37) {
                    if (activeSeries.dispType == 0 && kc == 40) nv = val - 1.0 * step;
                    else if (owner.applet.g_ShiftKey_DownF) nv = val - 10.0 * step;
                    else nv = val - 1.0 * step;
                }
            } else if (activeSeries.dispType == 0 && kc == 38) nv = val + 1.0 * step;
            else if (owner.applet.g_ShiftKey_DownF) nv = val + 10.0 * step;
            else nv = val + 1.0 * step;
            double outv;
            // The new value is rounded toward the old one onto a step multiple: 3.7 stepped up
            // gives 4.7, floored to 4; stepped down gives 2.7, ceiled to 3.
            if (nv > val) outv = Math.floor(nv / Math.abs(step)) * Math.abs(step);
            else outv = Math.ceil(nv / Math.abs(step)) * Math.abs(step);
            // Explicit yMin and yMax bound the result; the defaults of 0 and 100 apply only when
            // those settings are present.
            if (hasLow && outv < vmin) outv = vmin;
            if (hasHi && outv > vmax) outv = vmax;
            String rhs = ValueUtil.toNumString(outv);
            // The cell changes and notifies only when the text differs.
            if (!cells[this.selectedIndex * this.columnCount + focusRow].equals(rhs)) {
                cells[this.selectedIndex * this.columnCount + focusRow] = rhs;
                owner.fireEvent(14);
                owner.behavior.dirty = true;
                owner.markDirty(115);
            }
        }
        return true;
    }

    boolean finishDrag(double mx, double my) {
        // Ends a drag: a last update at the release position is applied, then the drag flag is
        // cleared. Returns whether a series was under the pointer.
        if (changed) this.updateDrag(mx, my);
        changed = false;
        return activeSeries != null;
    }

    // Mouse drag: updates the selected cells according to the control type of the active series.
    boolean updateDrag(double mx, double my) {
        // Applies the pointer position to the selected cell, following the rules of the active
        // series' dispType. Needs selectAt to have set activeBounds, visibleColumns and the view
        // ranges. Returns false only when no drag is active.
        if (!changed) return false;
        if (focusRow == -1 || selectedIndex == -1) return true;
        // endRow and lastColumn are worked out the same way as in selectAt.
        int endRow = activeSeries.endRow == 0 ? rowCount : activeSeries.endRow;
        int lastIndex = activeSeries.endColumn - 1;
        int lastColumn = (lastIndex < 0 || lastIndex >= this.columnCount) ? this.columnCount - 1 : lastIndex;
        int selectRow = activeSeries.selectRow - 1;
        if (selectRow >= rowCount) selectRow = -1;
        double mx2 = mx - activeBounds.x;
        double my2 = my - activeBounds.y;
        int aw = activeBounds.width;
        int ah = activeBounds.height;
        // Outside the table, the pointer is clamped to the item's rectangle.
        if (activeSeries.dispType != 0) {
            if (mx2 < 0.0) mx2 = 0.0; if (mx2 > aw) mx2 = aw;
            if (my2 < 0.0) my2 = 0.0; if (my2 > ah) my2 = ah;
        }
        if (activeSeries.dispType == 0) {
            // vertical mouse movement steps the value
            String raw = this.cells[this.selectedIndex * this.columnCount + focusRow].trim();
            if (raw.length() != 0) {
                // Table: only cells that are empty or start like a number can be dragged.
                char start = raw.charAt(0);
                if (start != '.' && start != '-' && start != '+' && (start < '0' || start > '9'))
                    return true;
            }
            // The step is negative, so moving the mouse down lowers the value.
            double vmin = 0.0, vmax = 0.0, step = -1.0;
            boolean hasLow = false, hasHi = false;
            if (activeSeries.yMin.length() != 0) { vmin = ValueUtil.parseNumber(activeSeries.yMin); hasLow = true; }
            if (activeSeries.yMax.length() != 0) { vmax = ValueUtil.parseNumber(activeSeries.yMax); hasHi  = true; }
            if (activeSeries.yInc.length() != 0) { step = -ValueUtil.parseNumber(activeSeries.yInc); if (step == 0.0) step = -1.0; }
            int moveY = owner.applet.SimMainF.mouseY - anchor.y;
            if (moveY == 0) return true;
            // More than 10 pixels of sideways movement slows the change: 20 pixels down with 25
            // sideways gives 20/10 = 2 steps.
            int moveX = Math.abs(owner.applet.SimMainF.mouseX - anchor.x);
            if (moveX > 10) moveY = (int)Math.floor((double)moveY / (0.5 * (moveX - 5)) + 0.5);
            // The new value is lastValue rounded to a step multiple, plus moveY steps: lastValue
            // 3, step -1, moveY 2 gives 3-2 = 1.
            double refv = step * (double)moveY + step * Math.floor(this.lastValue / step + 0.5);
            if (hasLow && refv < vmin) { refv = vmin; anchor.y = owner.applet.SimMainF.mouseY; this.lastValue = refv; }
            if (hasHi && refv > vmax) { refv = vmax; anchor.y = owner.applet.SimMainF.mouseY; this.lastValue = refv; }
            // The anchor moves to the current position, so each update adds only the new movement.
            anchor.y = owner.applet.SimMainF.mouseY;
            this.lastValue = refv;
            String outv = ValueUtil.toNumString(refv);
            if (!cells[this.selectedIndex * this.columnCount + focusRow].equals(outv)) {
                cells[this.selectedIndex * this.columnCount + focusRow] = outv;
                owner.fireEvent(14);
                owner.behavior.dirty = true;
                owner.markDirty(115);
            }
        } else if (activeSeries.dispType <= 3) {
            // dispType 1..3: set the values from the focused cell up to the cell under the mouse
            boolean modified = false;
            // Types 1–3: the slot under the pointer is found as in selectAt, and the pointer
            // height is turned into a value through the view ranges.
            double lmx = mx2, lmy = my2;
            int viscount = visibleCount;
            int visIdx;
            if (!activeSeries.horizontal) {
                if (activeSeries.xInnerScale) visIdx = (int)Math.floor((lmx - 0.5 * (double)aw / (double)viscount) * (double)viscount / (double)aw + 0.5);
                else if (viscount > 1) visIdx = (int)Math.floor(lmx * (double)(viscount - 1) / (double)aw + 0.5);
                else visIdx = 0;
            } else {
                if (activeSeries.yInnerScale) visIdx = (int)Math.floor((lmy - 0.5 * (double)ah / (double)viscount) * (double)viscount / (double)ah + 0.5);
                else if (viscount > 1) visIdx = (int)Math.floor(lmy * (double)(viscount - 1) / (double)ah + 0.5);
                else visIdx = 0;
            }
            if (visIdx < 0) visIdx = 0;
            if (visIdx >= visibleCount) visIdx = visibleCount - 1;
            int column = visibleColumns[visIdx];
            double slope;
            double value;
            if (!activeSeries.horizontal) {
                if (activeSeries.yInnerScale) {
                    double s = lmy - (double)ah / 10.0;
                    double span = viewYMin - viewYMax;
                    slope = span / (0.8 * (double)ah);
                    value = viewYMax + slope * s;
                } else {
                    double span = viewYMin - viewYMax;
                    slope = span / (double)ah;
                    value = viewYMax + slope * lmy;
                }
            } else {
                if (activeSeries.xInnerScale) {
                    double s = lmx - (double)aw / 10.0;
                    double span = viewYMax - viewYMin;
                    slope = span / (0.8 * (double)aw);
                    value = viewYMin + slope * s;
                } else {
                    double span = viewYMax - viewYMin;
                    slope = span / (double)aw;
                    value = viewYMin + slope * lmx;
                }
            }
            // Stacked charts subtract the cells below the selected row, since the pointer shows
            // the running total.
            if (activeSeries.stacked) {
                int i = activeSeries.firstRow;
                while (i < selectedIndex) {
                    value -= ValueUtil.parseNumber(cells[(i++) * this.columnCount + focusRow]);
                }
            }
            if (slope != 0.0) {
                // The value is snapped to 1, 2 or 5 times the power of ten at or below the value
                // per pixel: 0.37 per pixel snaps to multiples of 0.2, so 3.33 becomes 3.4.
                double b = Math.pow(10.0, Math.floor(Math.log(Math.abs(slope)) / 2.302585092994046));
                if (Math.abs(slope) >= 5.0 * b) b = 5.0 * b;
                else if (Math.abs(slope) >= 2.0 * b) b = 2.0 * b;
                value = b * Math.floor(value / b + 0.5);
            }
            String outv = ValueUtil.toNumString(value);
            // Every cell from the one after the focused column up to the column under the pointer
            // gets the value, so sweeping the mouse draws along the series. Then the selection
            // follows the pointer.
            if (focusRow < column) {
                for (int k = focusRow + 1; k <= column; ++k) {
                    if (!cells[this.selectedIndex * this.columnCount + k].equals(outv)) { cells[this.selectedIndex * this.columnCount + k] = outv; modified = true; }
                }
            } else if (focusRow > column) {
                for (int k = focusRow - 1; k >= column; --k) {
                    if (!cells[this.selectedIndex * this.columnCount + k].equals(outv)) { cells[this.selectedIndex * this.columnCount + k] = outv; modified = true; }
                }
            } else {
                if (!cells[this.selectedIndex * this.columnCount + focusRow].equals(outv)) { cells[this.selectedIndex * this.columnCount + focusRow] = outv; modified = true; }
            }
            this.setSelection(column, this.selectedIndex);
            if (modified) {
                owner.fireEvent(14);
                owner.behavior.dirty = true;
                owner.markDirty(115);
            }
        } else if (activeSeries.dispType == 6) {
            // dispType 6: value from the vertical position inside the row's band
            boolean modified = false;
            // dispType 6: the selected row's band is inset by imgSize at the top and bottom. With
            // a 200-pixel area, 2 rows, row 0 and imgSize 4, it spans 4 to 96.
            int bandTop = ah * (selectedIndex - firstRow) / (endRow - firstRow) + activeSeries.imgSize;
            int bandH = ah / (endRow - firstRow) - 2 * activeSeries.imgSize;
            double lm1 = mx2, lm2 = my2;
            int viscount2 = visibleCount;
            int vi;
            // The column is taken from equal-width bands, as in selectAt.
            if (activeSeries.xInnerScale) vi = (int)((lm1 - 0.5 * (double)aw / (double)(viscount2 + 1)) * (double)(viscount2 + 1) / (double)aw);
            else vi = (int)(lm1 * (double)viscount2 / (double)aw);
            if (vi < 0) vi = 0;
            if (vi >= visibleCount) vi = visibleCount - 1;
            int column = visibleColumns[vi];
            double span = viewYMin - viewYMax;
            // Linear from viewYMax at the band top to viewYMin at its bottom, rounded to a whole
            // number: with range 0..1 and the band above, y 30 gives 1 and y 80 gives 0.
            double value = (double)((int)(viewYMax + span * (my2 - (double)bandTop) / (double)bandH + 0.5));
            if (value < viewYMin) value = viewYMin;
            if (value > viewYMax) value = viewYMax;
            String outv = ValueUtil.toNumString(value);
            if (focusRow < column) {
                for (int k = focusRow + 1; k <= column; ++k) {
                    // When sweeping, columns excluded by the selector row are left alone.
                    if ((selectRow < 0 || !(this.numberAt(selectRow, k) <= 0.0)) && !cells[this.selectedIndex * this.columnCount + k].equals(outv)) { cells[this.selectedIndex * this.columnCount + k] = outv; modified = true; }
                }
            } else if (focusRow > column) {
                for (int k = focusRow - 1; k >= column; --k) {
                    if ((selectRow < 0 || !(this.numberAt(selectRow, k) <= 0.0)) && !cells[this.selectedIndex * this.columnCount + k].equals(outv)) { cells[this.selectedIndex * this.columnCount + k] = outv; modified = true; }
                }
            } else {
                if (!cells[this.selectedIndex * this.columnCount + focusRow].equals(outv)) { cells[this.selectedIndex * this.columnCount + focusRow] = outv; modified = true; }
            }
            this.setSelection(column, this.selectedIndex);
            if (modified) {
                owner.fireEvent(14);
                owner.behavior.dirty = true;
                owner.markDirty(115);
            }
        } else if (activeSeries.dispType == 4) {
            // dial: the angle around the centre shifts the share between neighbouring cells
            double sf = 0.0, sfc = 0.0;
            // Ring drag: the pointer angle around the rectangle's centre moves the boundary
            // between the grabbed slice and its neighbour.
            double dx = mx2 - aw / 2;
            double dy = my2 - ah / 2;
            if (Math.abs(dx) < 1.0 && Math.abs(dy) < 1.0) return true;
            double angle = ValueUtil.floorMod(12.566370614359172 + Math.atan2(dx, -dy), 6.283185307179586);
            // Stops the angle jumping at the top: a drag that was past π treats angles below π/2
            // as a full turn, and one that was before π treats angles above 3π/2 as 0.
            if (viewXMin > Math.PI) {
                if (angle < 1.5707963267948966) angle = 6.283185307179586;
            } else if (angle > 4.71238898038469) angle = 0.0;
            viewXMin = angle;
            String ov;
            // With one column, the angle is the value as a percentage of a full turn: π gives 50.
            if (columnCount == 1) {
                ov = ValueUtil.toNumString(angle * 100.0 / 6.283185307179586);
                if (!cells[this.selectedIndex * this.columnCount].equals(ov)) {
                    cells[this.selectedIndex * this.columnCount] = ov;
                    owner.fireEvent(14);
                    owner.behavior.dirty = true;
                    owner.markDirty(115);
                }
                return true;
            }
            // sf is the value sum before the focused slice and sfc the sum through it.
            double ssum = 0.0;
            for (int i = 0; i < visibleCount; ++i) {
                if (visibleColumns[i] == focusRow) { sf = ssum; }
                ssum += Math.abs(ValueUtil.parseNumber(cells[this.selectedIndex * this.columnCount + visibleColumns[i]]));
                if (visibleColumns[i] == focusRow) { sfc = ssum; }
            }
            if (Math.abs(ssum) < 1.0E-10) ssum = 1.0E-10;
            // delta is the pointer's position around the ring in value units.
            double delta = angle * ssum / 6.283185307179586;
            // k2 is the next selectable column after the focused one.
            int k = focusRow; int k2 = focusRow + 1;
            while (k2 < this.columnCount && selectRow >= 0 && this.numberAt(selectRow, k2) <= 0.0) ++k2;
            // The first column can only move its end and the last column only its start.
            if (focusRow == 0) edgeState = 0;
            else if (focusRow >= this.columnCount - 1) edgeState = 1;
            double sfc0;
            // Moving the start: the boundary is between the previous selectable column k and the
            // focused one, and sfc0 is how far the pointer is past it.
            if (edgeState != 0) {
                k2 = focusRow;
                k = focusRow - 1;
                while (k >= 0 && selectRow >= 0 && this.numberAt(selectRow, k) <= 0.0) --k;
                sfc0 = delta - sf;
            } else {
                sfc0 = delta - sfc;
            }
            // The shift is rounded to 1% of the ring total: a total of 200 and a shift of 13.7
            // give 7%, so 14.
            double sf0 = 0.01 * ssum * Math.floor(100.0 * sfc0 / ssum + 0.5);
            // Without a neighbour on that side, there is nothing to trade with.
            if (k == -1 || k2 >= this.columnCount) return true;
            double a = Math.abs(ValueUtil.parseNumber(cells[this.selectedIndex * this.columnCount + k]));
            double b = Math.abs(ValueUtil.parseNumber(cells[this.selectedIndex * this.columnCount + k2]));
            double ka, kb;
            // The two neighbours trade the shift, so their sum stays the same: 50 and 30 shifted
            // by 14 give 64 and 16. If either share would go negative, the larger one takes the
            // whole sum.
            if (a + sf0 < 0.0 || b - sf0 < 0.0) {
                if (a >= b) { ka = a + b; kb = 0.0; }
                else { ka = 0.0; kb = a + b; }
            } else { ka = a + sf0; kb = b - sf0; }
            boolean modified = false;
            String sa = ValueUtil.toNumString(ka);
            if (!cells[this.selectedIndex * this.columnCount + k].equals(sa)) {
                cells[this.selectedIndex * this.columnCount + k] = sa;
                modified = true;
            }
            String sb = ValueUtil.toNumString(kb);
            if (!cells[this.selectedIndex * this.columnCount + k2].equals(sb)) {
                cells[this.selectedIndex * this.columnCount + k2] = sb;
                modified = true;
            }
            if (modified) {
                owner.fireEvent(14);
                owner.behavior.dirty = true;
                owner.markDirty(115);
            }
        } else if (activeSeries.dispType == 5) {
            // dispType 5: x/y pair stored in this row and the next one
            double vx1;
            // Scatter drag: the pointer becomes x and y through the view ranges, each snapped like
            // the series drag.
            double slopeX;
            if (activeSeries.xInnerScale) {
                double s = mx2 - (double)aw / 10.0;
                double span = viewXMax - viewXMin;
                slopeX = span / (0.8 * (double)aw);
                vx1 = viewXMin + slopeX * s;
            } else {
                double span = viewXMax - viewXMin;
                slopeX = span / (double)aw;
                vx1 = viewXMin + slopeX * mx2;
            }
            if (slopeX != 0.0) {
                double b = Math.pow(10.0, Math.floor(Math.log(Math.abs(slopeX)) / 2.302585092994046));
                if (Math.abs(slopeX) >= 5.0 * b) b = 5.0 * b;
                else if (Math.abs(slopeX) >= 2.0 * b) b = 2.0 * b;
                vx1 = b * Math.floor(vx1 / b + 0.5);
            }
            double vy1;
            double slopeY;
            if (activeSeries.yInnerScale) {
                double s = my2 - (double)ah / 10.0;
                double span = viewYMin - viewYMax;
                slopeY = span / (0.8 * (double)ah);
                vy1 = viewYMax + slopeY * s;
            } else {
                double span = viewYMin - viewYMax;
                slopeY = span / (double)ah;
                vy1 = viewYMax + slopeY * my2;
            }
            if (slopeY != 0.0) {
                double b = Math.pow(10.0, Math.floor(Math.log(Math.abs(slopeY)) / 2.302585092994046));
                if (Math.abs(slopeY) >= 5.0 * b) b = 5.0 * b;
                else if (Math.abs(slopeY) >= 2.0 * b) b = 2.0 * b;
                vy1 = b * Math.floor(vy1 / b + 0.5);
            }
            boolean modified = false;
            // x goes into the focused column of the selected row, and y into the same column of
            // the next row when there is one.
            String sx = ValueUtil.toNumString(vx1);
            if (!cells[this.selectedIndex * this.columnCount + focusRow].equals(sx)) { cells[this.selectedIndex * this.columnCount + focusRow] = sx; modified = true; }
            if (this.selectedIndex + 1 < this.rowCount) {
                String sy = ValueUtil.toNumString(vy1);
                if (!sy.equals(cells[(this.selectedIndex + 1) * this.columnCount + focusRow])) { cells[(this.selectedIndex + 1) * this.columnCount + focusRow] = sy; modified = true; }
            }
            if (modified) {
                owner.fireEvent(14);
                owner.behavior.dirty = true;
                owner.markDirty(115);
            }
        }
        return true;
    }

    // Returns the value of a named property and sets count to the number of values returned.
    String lookupValue(String key, int idx) {
        // Answers named queries: "rowatmouse" returns focusRow and "colatmouse" returns
        // selectedIndex from getSelected, each with count 1. Any other key returns "" with count
        // 0.
        String r;

        // count defaults to the number of items before the key is matched.
        this.count = this.items.length;
        if (idx < 0) idx = 0;
        if (idx >= this.items.length) idx = this.items.length - 1;

        if (key.equals("rowatmouse")) {
            this.count = 1;
            r = ValueUtil.intToString(this.getSelected(true));
        } else if (key.equals("colatmouse")) {
            this.count = 1;
            r = ValueUtil.intToString(this.getSelected(false));
        } else {
            r = "";
            this.count = 0;
        }
        return r;
    }


	/* Sets the number of rows and columns. */
	void setSize(int rows, int columns) {
		// Resizes the grid. Any edit is committed first, rows are clamped to 1–100 and columns to
		// 1–999, and every cell is reset to "".
		flushEdit(true);

		// range checking
		if (rows <= 0)
			rows = 1;
		else if (rows > 100)
			rows = 100;
		if (columns <= 0)
			columns = 1;
		else if (columns > 999)
			columns = 999;
		// An unchanged size returns without clearing the cells.
		if (rows == rowCount && columns == columnCount)		// return if unchanged
			return;

		if (rows != rowCount) {
			int[] newRowWidths = new int[rows];
			int i;
			// Existing widths are kept and new rows copy the last old width, which needs at least
			// one old row.
			for (i = 0; i < rowCount && i < rows; ++i)
				newRowWidths[i] = rowWidths[i];
			for (; i < rows; ++i)
				newRowWidths[i] = rowWidths[rowCount - 1];
			rowWidths = null;
			rowWidths = newRowWidths;
			rowCount = rows;
		}
		if (columns != columnCount) {
			int[] newColumnHeights = new int[columns];
			int i;
			for (i = 0; i < columnCount && i < columns; ++i)
				newColumnHeights[i] = columnHeights[i];
			// New columns copy the last old height.
			for (; i < columns; ++i)
				newColumnHeights[i] = columnHeights[columnCount - 1];
			columnHeights = null;
			columnHeights = newColumnHeights;
			columnCount = columns;
		}

		// The cells are replaced wholesale, so resizing discards all contents.
		cells = null;
		cells = new String[columnCount * rowCount];
		for (int i = 0; i < cells.length; ++i)
			cells[i] = "";
		owner.fireEvent(14);
		owner.behavior.dirty = true;

		// copyDefaults resets the margins to the style offsets, and layout recalculates them on
		// the next draw.
		copyDefaults();
		owner.markDirty(115);
	}

	/* Requests a redraw when a group's scaled span differs from the one at the last rate. */
	void checkRefresh() {
		// Requests a redraw when any item's sliding column window would start at a different
		// column now than at the last layout.
		for (int i = 0; i < items.length; ++i) {
			ChartItem item = items[i];

			int lastColumn = item.endColumn - 1;
			if (lastColumn < 0 || lastColumn >= columnCount)
				lastColumn = columnCount - 1;
			if (lastColumn - item.firstColumn < columnCount - 1) {
				int span = lastColumn - item.firstColumn + 1;
				// The window start is round(frameTime*span). With span 3, frame times 0.5, 0.6 and
				// 0.7 all give 2, and 0.9 gives 3, which triggers a redraw.
				if ((int)(owner.frameTime * span + 0.5) != (int)(lastFrameTime * span + 0.5)) {
					owner.behavior.dirty = true;
					owner.markDirty(115);
					return;
				}
			}
		}
	}

	/* Gets the selected item. */
	int getSelected(boolean focus) {
		// When no drag is active, the pointer is hit-tested at the owner's pointer coordinates
		// (the second one negated), and the drag flag is cleared again.
		if (!changed) {
			hitTest((int)owner.applet.SimMainF.pointCoord(owner, 0),
					(int)-owner.applet.SimMainF.pointCoord(owner, 1), true);
			changed = false;
		}

		// -1 when no series is under the pointer; otherwise focusRow for true, selectedIndex for
		// false.
		if (activeSeries == null)
			return -1;
		return focus ? focusRow : selectedIndex;
	}

	/* Checks whether a name exists in the group. */
	boolean hasName(String name) {
		// check the title
		if (style.backType > 5 && name.equalsIgnoreCase(style.backName))
			return true;

		// check the names of each group
		for (int i = 0; i < items.length; ++i) {
			// A name is in use when the background, any item's wall (type above 5) or any item's
			// image (imgType 2 or more) refers to it. These are the cases in which the drawers
			// look children up by name.
			ChartItem item = items[i];
			if (item.wallType > 5 && name.equalsIgnoreCase(item.wallName))
				return true;
			if (item.imgType >= 2 && name.equalsIgnoreCase(item.imgName))
				return true;
		}

		return false;
	}

	/* Interpolates the value of a data cell. */
	double interpolate(int row, int index) {
		// Value of a row at visible slot index. An empty cell is interpolated linearly between the
		// nearest non-empty visible neighbours: 10 at slot 1 and 40 at slot 4 give 20 at slot 2.
		// With one neighbour its value is used, and with none 0.
		int column = visibleColumns[index];
		String val = cells[row * columnCount + column];
		if (val.length() == 0) {
			// interpolation
			int prevIndex = -1, nextIndex = -1;
			double prevVal = 0.0, nextVal = 0.0;
			for (int i = index - 1; i >= 0; --i) {
				int other = visibleColumns[i];
				String val2 = cells[row * columnCount + other];
				if (val2.length() != 0) {
					prevIndex = i;
					prevVal = ValueUtil.parseNumber(val2);
					break;
				}
			}
			for (int i = index + 1; i < visibleCount; ++i) {
				int other = visibleColumns[i];
				String val2 = cells[row * columnCount + other];
				if (val2.length() != 0) {
					nextIndex = i;
					nextVal = ValueUtil.parseNumber(val2);
					break;
				}
			}
			if (prevIndex != -1 && nextIndex != -1) {
				return (index - prevIndex) * (nextVal - prevVal) /
					(nextIndex - prevIndex) + prevVal;
			} else if (prevIndex != -1) {
				return prevVal;
			} else if (nextIndex != -1) {
				return nextVal;
			} else {
				return 0.0;
			}
		} else {
			return ValueUtil.parseNumber(val);
		}
	}

	/* Changes the selection state. */
	void setSelection(int column, int row) {
		// Re-selecting the same cell does nothing, not even committing the edit.
		if (focusRow == column && selectedIndex == row)
			return;

		// finish editing
		flushEdit(true);

		// change selection
		focusRow = column;
		// A redraw is requested only when a table item exists, because only the table shows the
		// selection.
		selectedIndex = row;

		// redraw if any group is of kind 0
		for (int i = 0; i < items.length; ++i) {
			if (items[i].dispType == 0) {
				owner.behavior.dirty = true;
				owner.markDirty(115);
				break;
			}
		}
	}

	/* Starts editing the selected cell with an empty value. */
	void clearEdit() {
		// check editing state
		if (editing)
			return;

		// return if no cell
		if (selectedIndex == -1 || focusRow == -1)
			return;

		// start editing by clearing the editing value
		editBuffer = "";
		// Starts an edit with an empty buffer. It has no effect while already editing or with no
		// cell selected; handleKey calls it before the first typed character.
		editing = true;
	}

	/* Handles the edit line. */
	void flushEdit(boolean flag) {
		// return if no editing state
		if (!editing)
			return;

		// return if no editing cell
		if (selectedIndex == -1 || focusRow == -1)
			return;

		// finish editing
		editing = false;

		// set contents
		if (flag) {
			// Storing happens only with flag true; with false the edit just ends and the buffer is
			// left for clearEdit to empty.
			boolean changed = false;
			if (!cells[selectedIndex * columnCount + focusRow].equals(editBuffer)) {
				cells[selectedIndex * columnCount + focusRow] = editBuffer;
				changed = true;
			}
			// The buffer is emptied once stored, so a later flush cannot write it again.
			editBuffer = "";

			// notify data change
			if (changed) {
				owner.fireEvent(14);

				// refresh graphic
				owner.behavior.dirty = true;
				owner.markDirty(115);
			}
		}
	}

	/* Sets up an item type. */
	void setItemType(ChartItem item, int kind) {
		// finish editing
		flushEdit(true);

		// Applies preset line, image and colour settings for the new type and then sets the
		// category axis's inner scaling, which is on only for bars. Anything not listed, such as
		// ranges or titles, is kept.
		item.dispType = kind;
		if (kind == 0) {
			item.lineType = 0;
			item.lineColorStart = 0;
			item.lineColorEnd = 0;
			item.lineWidth = 1;
			item.imgType = 0;
			item.imgSize = 4;
			item.colorByColumn = false;
			item.colorByRow = false;
		} else if (kind == 1) {
			item.lineType = 1;
			item.lineColorStart = 0;
			item.lineColorEnd = 255;
			item.lineWidth = 2;
			item.imgType = 1;
			// A line chart with one column gets larger markers: 15 instead of 5.
			item.imgSize = (columnCount == 1 ? 15 : 5);
			item.colorByColumn = false;
			item.colorByRow = true;
			// With a single row, colours step by column instead.
			if (rowCount == 1) {
				item.colorByColumn = true;
				item.lineColorStart = 0;
				item.lineColorEnd = 0;
			}
		} else if (kind == 2) {
			item.lineType = 1;
			item.lineColorStart = 0;
			item.lineColorEnd = 0;
			item.lineWidth = 1;
			item.imgType = 1;
			item.imgSize = 2;
			item.colorByColumn = false;
			item.colorByRow = true;
			if (rowCount == 1)
				item.colorByColumn = true;
		} else if (kind == 3) {
			item.lineType = 1;
			item.lineColorStart = 0;
			item.lineColorEnd = 0;
			item.lineWidth = 1;
			item.imgType = 1;
			item.imgSize = 2;
			item.colorByColumn = false;
			item.colorByRow = true;
			if (rowCount == 1)
				item.colorByColumn = true;
		} else if (kind == 4) {
			item.lineType = 1;
			item.lineColorStart = 0;
			item.lineColorEnd = 0;
			item.lineWidth = 1;
			item.imgType = 1;
			item.imgSize = 2;
			item.colorByColumn = true;
			item.colorByRow = false;
		} else if (kind == 5) {
			item.lineType = 1;
			item.lineColorStart = 0;
			item.lineColorEnd = 0;
			item.lineWidth = 2;
			item.imgType = 1;
			item.imgSize = 1;
			item.colorByColumn = true;
			item.colorByRow = false;
		} else if (kind == 6) {
			item.lineType = 1;
			item.lineColorStart = 0;
			item.lineColorEnd = 0;
			item.lineWidth = 2;
			item.imgType = 0;
			item.imgSize = 4;
			item.colorByColumn = false;
			item.colorByRow = false;
		}
		// Inner scaling goes on the category axis: the y flag for horizontal items, the x flag
		// otherwise.
		if (item.horizontal)
			item.yInnerScale = kind == 3;
		else
			item.xInnerScale = kind == 3;
	}

	/* Sets parameters from the name attribute; group -1 applies to all groups. */
	int setProperty(String name, int group, String value) {
		// Sets one attribute by the index ValueUtil.findAttrIndex gives for name. Chart-wide style
		// fields report a count of 1; item fields go to all items when group is -1, otherwise to
		// that one item, and report how many were set. Unknown names return 0 and change nothing.
		int count;
		int begin, end;
		if (group == -1) {
			begin = 0;
			end = items.length;
			count = items.length;
		} else {
			begin = group;
			end = group + 1;
			count = 1;
		}
		// value is also parsed as an integer; text attributes use the raw string.
		int num = ValueUtil.parseInt(value);

		switch (ValueUtil.findAttrIndex(name)) {
			case 0:
				count = 1;
				style.axisLineColor = num;
				break;
			case 1:
				count = 1;
				style.axisLineType = (byte)num;
				break;
			case 2:
				count = 1;
				style.axisLineWidth = (byte)num;
				break;
			case 3:
				count = 1;
				style.backColor1 = num;
				break;
			case 4:
				count = 1;
				style.backColor2 = num;
				break;
			case 5:
				count = 1;
				style.backName = value;
				break;
			case 6:
				count = 1;
				style.backType = (byte)num;
				break;
			case 7:
				count = 1;
				style.bold = (num != 0);
				break;
			case 8:
				count = 1;
				style.bottomOffset = num;
				break;
			case 9:
				for (int i = begin; i < end; ++i)
					items[i].colorByColumn = (num != 0);
				break;
			case 10:
				for (int i = begin; i < end; ++i)
					items[i].colorByRow = (num != 0);
				break;
			case 11:
				count = 1;
				// Row and column counts go through setSize, which clears the cells.
				setSize(num, columnCount);
				break;
			case 12:
				// Row and column positions arrive zero-based and are stored one-based. endRow and
				// endColumn become exclusive, and negatives are clamped to 0, meaning "all".
				num += 1;
				if (num < 0)
					num = 0;
				for (int i = begin; i < end; ++i)
					items[i].endRow = num;
				break;
			case 13:
				// For labelRow and selectRow, -1 becomes 0, meaning none.
				num += 1;
				for (int i = begin; i < end; ++i)
					items[i].labelRow = num;
				break;
			case 14:
				if (num < 0)
					num = 0;
				for (int i = begin; i < end; ++i)
					items[i].firstRow = num;
				break;
			case 15:
				// The type is clamped to 0–6 and its presets are applied.
				if (num < 0)
					num = 0;
				if (num > 6)
					num = 6;
				for (int i = begin; i < end; ++i)
					setItemType(items[i], num);
				break;
			case 16:
				count = 1;
				style.fontColor = num;
				break;
			case 17:
				count = 1;
				style.fontSize = num;
				break;
			case 18:
				count = 1;
				style.frameLineColor = num;
				break;
			case 19:
				count = 1;
				style.frameLineType = (byte)num;
				break;
			case 20:
				count = 1;
				style.frameLineWidth = (byte)num;
				break;
			case 21:
				count = 1;
				style.hLineColor = num;
				break;
			case 22:
				count = 1;
				style.hLineType = (byte)num;
				break;
			case 23:
				count = 1;
				style.hLineWidth = (byte)num;
				break;
			case 24:
				for (int i = begin; i < end; ++i)
					items[i].horizontal = (num != 0);
				break;
			case 25:
				count = 1;
				style.hSubLineCount = (byte)num;
				break;
			case 26:
				for (int i = begin; i < end; ++i)
					items[i].imgColorEnd = num;
				break;
			case 27:
				for (int i = begin; i < end; ++i)
					items[i].imgColorStart = num;
				break;
			case 28:
				for (int i = begin; i < end; ++i)
					items[i].imgName = value;
				break;
			case 29:
				for (int i = begin; i < end; ++i)
					items[i].imgSize = num;
				break;
			case 30:
				for (int i = begin; i < end; ++i)
					items[i].imgType = (byte)num;
				break;
			case 31:
				for (int i = begin; i < end; ++i)
					items[i].inputEnableMode = (byte)num;
				break;
			case 32:
				count = 1;
				style.italic = (num != 0);
				break;
			case 33:
				count = 1;
				style.leftOffset = num;
				break;
			case 34:
				for (int i = begin; i < end; ++i)
					items[i].lineColorEnd = num;
				break;
			case 35:
				for (int i = begin; i < end; ++i)
					items[i].lineColorStart = num;
				break;
			case 36:
				for (int i = begin; i < end; ++i)
					items[i].lineType = (byte)num;
				break;
			case 37:
				for (int i = begin; i < end; ++i)
					items[i].lineWidth = num;
				break;
			case 38:
				// ignored
				break;
			case 39:
				count = 1;
				style.rightOffset = num;
				break;
			case 40:
				count = 1;
				setSize(rowCount, num);
				break;
			case 41:
				num += 1;
				if (num < 0)
					num = 0;
				for (int i = begin; i < end; ++i)
					items[i].endColumn = num;
				break;
			case 42:
				if (num < 0)
					num = 0;
				for (int i = begin; i < end; ++i)
					items[i].firstColumn = num;
				break;
			case 43:
				num += 1;
				for (int i = begin; i < end; ++i)
					items[i].selectRow = num;
				break;
			case 44:
				for (int i = begin; i < end; ++i)
					items[i].stacked = (num != 0);
				break;
			case 45:
				count = 1;
				style.subLineColor = num;
				break;
			case 46:
				count = 1;
				style.subLineType = (byte)num;
				break;
			case 47:
				count = 1;
				style.subLineWidth = (byte)num;
				break;
			case 48:
				count = 1;
				style.topOffset = num;
				break;
			case 49:
				count = 1;
				style.vLineColor = num;
				break;
			case 50:
				count = 1;
				style.vLineType = (byte)num;
				break;
			case 51:
				count = 1;
				style.vLineWidth = (byte)num;
				break;
			case 52:
				count = 1;
				style.vSubLineCount = (byte)num;
				break;
			case 53:
				for (int i = begin; i < end; ++i)
					items[i].wallColor1 = num;
				break;
			case 54:
				for (int i = begin; i < end; ++i)
					items[i].wallColor2 = num;
				break;
			case 55:
				for (int i = begin; i < end; ++i)
					items[i].wallName = value;
				break;
			case 56:
				for (int i = begin; i < end; ++i)
					items[i].wallType = (byte)num;
				break;
			case 57:
				for (int i = begin; i < end; ++i)
					items[i].xAxisPos = (byte)num;
				break;
			case 58:
				for (int i = begin; i < end; ++i)
					items[i].xDispEnd = (byte)num;
				break;
			case 59:
				for (int i = begin; i < end; ++i)
					items[i].xDispStart = (byte)num;
				break;
			case 60:
				for (int i = begin; i < end; ++i)
					items[i].xHideGrid = (num != 0);
				break;
			case 61:
				for (int i = begin; i < end; ++i)
					items[i].xHideScale = (num != 0);
				break;
			case 62:
				for (int i = begin; i < end; ++i)
					items[i].xInc = value;
				break;
			case 63:
				for (int i = begin; i < end; ++i)
					items[i].xInnerScale = (num != 0);
				break;
			case 64:
				for (int i = begin; i < end; ++i)
					items[i].xMax = value;
				break;
			case 65:
				for (int i = begin; i < end; ++i)
					items[i].xMin = value;
				break;
			case 66:
				for (int i = begin; i < end; ++i)
					items[i].xScaleAlign = (byte)num;
				break;
			case 67:
				for (int i = begin; i < end; ++i)
					items[i].xScaleFormat = value;
				break;
			case 68:
				for (int i = begin; i < end; ++i)
					items[i].xTitle = value;
				break;
			case 69:
				for (int i = begin; i < end; ++i)
					items[i].xTitleSize = (byte)num;
				break;
			case 70:
				for (int i = begin; i < end; ++i)
					items[i].yAxisPos = (byte)num;
				break;
			case 71:
				for (int i = begin; i < end; ++i)
					items[i].yDispEnd = (byte)num;
				break;
			case 72:
				for (int i = begin; i < end; ++i)
					items[i].yDispStart = (byte)num;
				break;
			case 73:
				for (int i = begin; i < end; ++i)
					items[i].yHideGrid = (num != 0);
				break;
			case 74:
				for (int i = begin; i < end; ++i)
					items[i].yHideScale = (num != 0);
				break;
			case 75:
				for (int i = begin; i < end; ++i)
					items[i].yInc = value;
				break;
			case 76:
				for (int i = begin; i < end; ++i)
					items[i].yInnerScale = (num != 0);
				break;
			case 77:
				for (int i = begin; i < end; ++i)
					items[i].yMax = value;
				break;
			case 78:
				for (int i = begin; i < end; ++i)
					items[i].yMin = value;
				break;
			case 79:
				for (int i = begin; i < end; ++i)
					items[i].yScaleAlign = (byte)num;
				break;
			case 80:
				for (int i = begin; i < end; ++i)
					items[i].yScaleFormat = value;
				break;
			case 81:
				for (int i = begin; i < end; ++i)
					items[i].yTitle = value;
				break;
			case 82:
				for (int i = begin; i < end; ++i)
					items[i].yTitleSize = (byte)num;
				break;
			default:
				return 0;				// unmatched
		}

		// force graphic refresh
		owner.behavior.dirty = true;

		// copy back information
		copyDefaults();
		// copyDefaults resets the margins to the offsets just possibly changed, and layout widens
		// them again as needed.
		return count;
	}

	/* Caches frequently used style values. */
	void copyDefaults() {
		// Margin cache reset: the current margins go back to the style offsets, which layout
		// treats as minimums and grows from.
		leftMargin = style.leftOffset;
		rightMargin = style.rightOffset;
		topMargin = style.topOffset;
		bottomMargin = style.bottomOffset;
	}

    /**
     * Row-of-runs view (dispType 6). Each row is a horizontal band, and consecutive equal values
     * across the shown columns merge into runs. Runs of "0" and "1" are drawn as a low or high
     * line, with a vertical edge where they switch; other non-blank runs become an outlined box
     * filled by gradient, sprite frame or text label.
     */
    void drawSignalRows(PixelCanvas surface, Rectangle rect, ChartItem spec, int[] shownColumns, int columnsShown) {
        PixelCanvas frameSurface = null;
        int width = rect.width;
        int height = rect.height;
        // The item margins are applied as in the other drawers.
        Rectangle area = new Rectangle(rect);
        // margins are given as percentages of the full rectangle
        if (spec.xDispStart > 0) {
            area.x += (width * spec.xDispStart + 50) / 100;
            area.width -= (width * spec.xDispStart + 50) / 100;
        }
        if (spec.xDispEnd > 0) {
            area.width -= (width * (100 - spec.xDispEnd) + 50) / 100;
        }
        if (spec.yDispStart > 0) {
            area.y += (height * spec.yDispStart + 50) / 100;
            area.height -= (height * spec.yDispStart + 50) / 100;
        }
        if (spec.yDispEnd > 0) {
            area.height -= (height * (100 - spec.yDispEnd) + 50) / 100;
        }
        int areaWidth = area.width;
        int areaHeight = area.height;
        int offsetX = area.x - surface.bounds.x;
        int offsetY = area.y - surface.bounds.y;
        // bounds is extended even if nothing is drawn.
        bounds.add(area);
        if (areaWidth > 0 && areaHeight > 0) {
            if (columnsShown != 0 && rowCount != 0) {
                fillRegion(surface, spec, area);
                // scaleAxes adds one to xMax for this type, so drawAxis gives each column a band.
                scaleAxes(spec, areaWidth, areaHeight);
                Rectangle plot = drawAxis(surface, spec, area, shownColumns, columnsShown);
                int plotWidth = plot.width;
                int plotHeight = plot.height;
                int plotX = plot.x - surface.bounds.x;
                int plotY = plot.y - surface.bounds.y;
                if (plotWidth > 0 && plotHeight > 0) {
                    SimObject sprite = null;
                    IntList path = new IntList();
                    int fontSize = style.fontSize;
                    if (fontSize == 0) {
                        fontSize = 12;
                    }
                    for (int row = firstRow; row <= lastRow; row++) {
                        // Equal bands: a 200-pixel plot with 4 rows gives bands 50 pixels high;
                        // imgSize 4 insets the top and bottom, so a band spans offset+4 to
                        // offset+46.
                        int rowOffset = plotHeight * (row - firstRow) / (lastRow - firstRow + 1);
                        int rowHeight = plotHeight / (lastRow - firstRow + 1);
                        int top = rowOffset + spec.imgSize + plotY;
                        int bottom = rowOffset + rowHeight - spec.imgSize + plotY;
                        // The text position is kept at double scale and halved when drawn: top 4,
                        // band 50 and font 12 give 8+40-12 = 36, so 18.
                        int textBase = 2 * top + (8 * rowHeight / 10 - fontSize);
                        String runValue = "";
                        int runStart = 0;
                        // shownFrame restarts per row, so a new tile is rendered for that row's
                        // first sprite run.
                        double shownFrame = -1.0;
                        String value = "";
                        // one extra step closes the last run of equal values
                        for (int step = 0; step <= columnsShown; step++) {
                            if (step < columnsShown) {
                                int column;
                                if (shownColumns != null) {
                                    column = shownColumns[step];
                                } else {
                                    column = firstColumn + step;
                                }
                                // At the final step value keeps the last column's text, so the
                                // closing test below compares the run with itself.
                                value = cells[row * columnCount + column];
                            }
                            // Run boundaries fall on equal divisions of the plot width.
                            int x = (int) ((double) plotWidth * step / columnsShown + plotX + 0.5);
                            if (!value.equals(runValue) || step == columnsShown) {
                                // Step 0 only opens the first run.
                                if (step == 0) {
                                    runStart = x;
                                    runValue = value;
                                } else {
                                    // Blank runs draw nothing.
                                    if (runValue.trim().length() != 0) {
                                        if (!runValue.equals("0") && !runValue.equals("1")) {
                                            // The sprite is looked up at the first box-style run
                                            // and reused for the rest of the chart.
                                            if (spec.imgType >= 2 && owner.children != null && sprite == null) {
                                                for (int k = 0; k < owner.children.length; k++) {
                                                    SimObject candidate = owner.children[k];
                                                    if (candidate.name.equalsIgnoreCase(spec.imgName)) {
                                                        sprite = candidate;
                                                        break;
                                                    }
                                                }
                                                if (sprite != null) {
                                                    frameSurface = new PixelCanvas(-sprite.width / 2, -sprite.height / 2,
                                                            sprite.width, sprite.height);
                                                    shownFrame = -1.0;
                                                }
                                            }
                                            // outline of the value box
                                            path.add(runStart);
                                            // The box outline goes into the polyline path as
                                            // doubled points, so consecutive segments share their
                                            // ends; the zero-length joins are skipped by
                                            // drawPolyline.
                                            path.add(top);
                                            path.add(x);
                                            path.add(top);
                                            path.add(x);
                                            path.add(top);
                                            path.add(x);
                                            path.add(bottom);
                                            path.add(x);
                                            path.add(bottom);
                                            path.add(runStart);
                                            path.add(bottom);
                                            path.add(runStart);
                                            path.add(bottom);
                                            path.add(runStart);
                                            path.add(top);
                                            if (spec.imgType == 1) {
                                                int shade;
                                                if (!spec.colorByRow) {
                                                    shade = 0;
                                                } else {
                                                    // With colorByRow, each row takes its own step of
                                                    // the gradient; otherwise every box uses the start
                                                    // colour.
                                                    shade = 4096 * (row - firstRow) / (lastRow - firstRow + 1);
                                                }
                                                int color = blendColors(spec.imgColorStart, spec.imgColorEnd, shade, 4096);
                                                Rectangle cell = new Rectangle(runStart, top, x - runStart, bottom - top);
                                                cell.x += surface.bounds.x;
                                                cell.y += surface.bounds.y;
                                                surface.fillRect(cell, color | 0xff000000);
                                            }
                                            if (sprite != null) {
                                                // The run's value picks the sprite frame, clamped to
                                                // the available frames.
                                                double frame = ValueUtil.parseNumber(runValue);
                                                if (frame < 0.0) {
                                                    frame = 0.0;
                                                }
                                                if (frame > sprite.frameNames.length - 1) {
                                                    frame = sprite.frameNames.length - 1;
                                                }
                                                if (frame != shownFrame) {
                                                    shownFrame = frame;
                                                    frameSurface.fill(0);
                                                    sprite.drawScaled(sprite, frameSurface, frame, 1.0, 1.0, null);
                                                }
                                                Rectangle cell = new Rectangle(runStart, top, x - runStart, bottom - top);
                                                cell.x += surface.bounds.x;
                                                cell.y += surface.bounds.y;
                                                if (cell.intersects(surface.bounds)) {
                                                    frameSurface.composite(surface, cell.intersection(surface.bounds));
                                                }
                                            } else {
                                                // Without a sprite the run's text is drawn at its
                                                // left end, clipped to the run's width.
                                                renderLabel(surface, runValue, fontSize, false, 0, runStart + fontSize / 4 + 1,
                                                        textBase / 2 + fontSize / 10, x - runStart, false);
                                            }
                                        } else {
                                            // "0" and "1" are drawn as a low or high signal line
                                            if (runValue.equals("0")) {
                                                // "0" draws along the band bottom and "1" along the
                                                // top.
                                                path.add(runStart);
                                                path.add(bottom);
                                                path.add(x);
                                                path.add(bottom);
                                            } else {
                                                path.add(runStart);
                                                path.add(top);
                                                path.add(x);
                                                path.add(top);
                                            }
                                            // A switch between "0" and "1" adds the vertical edge
                                            // at the run boundary.
                                            if (!value.equals(runValue) && (value.equals("0") || value.equals("1"))) {
                                                if (runValue.equals("0")) {
                                                    path.add(x);
                                                    path.add(bottom);
                                                    path.add(x);
                                                    path.add(top);
                                                } else {
                                                    path.add(x);
                                                    path.add(top);
                                                    path.add(x);
                                                    path.add(bottom);
                                                }
                                            }
                                        }
                                    }
                                    // Each run's path is drawn at once and emptied, so the dash
                                    // pattern restarts for each run.
                                    if (path.size != 0) {
                                        drawPolyline(surface, path, spec, row - firstRow, 0);
                                        path.size = 0;
                                    }
                                    runStart = x;
                                    runValue = value;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Computes the category axis (0 to the number of shown columns less one) and the value axis
     * (from the data, with explicit bounds and step overriding it) for the axis-based types. Also
     * refreshes the shared column and row window fields, so it must run before drawAxis and before
     * any drawer reads them.
     */
    void scaleAxes(ChartItem spec, int width, int height) {
        boolean hasXStep;
        boolean hasYMin;
        boolean hasYMax;
        boolean hasYStep;
        double xStepValue;
        double yStepValue;
        // Horizontal line, area and bar charts read their value-axis settings from the item's x
        // fields, and their category step from yInc.
        if (horizontal && spec.dispType >= 1 && spec.dispType <= 3) {
            boolean hasXMin = spec.yMin.trim().length() != 0;
            boolean hasXMax = spec.yMax.trim().length() != 0;
            hasXStep = spec.yInc.trim().length() != 0;
            hasYMin = spec.xMin.trim().length() != 0;
            hasYMax = spec.xMax.trim().length() != 0;
            hasYStep = spec.xInc.trim().length() != 0;
            yMin = ValueUtil.parseNumber(spec.xMin);
            yMax = ValueUtil.parseNumber(spec.xMax);
            xStepValue = ValueUtil.parseNumber(spec.yInc);
            yStepValue = ValueUtil.parseNumber(spec.xInc);
        } else {
            boolean hasXMin = spec.xMin.trim().length() != 0;
            boolean hasXMax = spec.xMax.trim().length() != 0;
            hasXStep = spec.xInc.trim().length() != 0;
            hasYMin = spec.yMin.trim().length() != 0;
            hasYMax = spec.yMax.trim().length() != 0;
            hasYStep = spec.yInc.trim().length() != 0;
            yMin = ValueUtil.parseNumber(spec.yMin);
            yMax = ValueUtil.parseNumber(spec.yMax);
            xStepValue = ValueUtil.parseNumber(spec.xInc);
            yStepValue = ValueUtil.parseNumber(spec.yInc);
        }
        selectRow = spec.selectRow - 1;
        if (selectRow >= rowCount) {
            selectRow = -1;
        }
        // Same column window and frame-time sliding as layout.
        firstColumn = spec.firstColumn;
        lastColumn = spec.endColumn - 1;
        if (lastColumn < 0 || lastColumn >= columnCount) {
            lastColumn = columnCount - 1;
        }
        if (lastColumn - firstColumn < columnCount - 1) {
            int colSpan = lastColumn - firstColumn + 1;
            // while animating, the visible window of columns follows the frame time
            if (owner.frameTime != 0.0) {
                firstColumn = (int) (owner.frameTime * colSpan + 0.5);
                lastColumn = firstColumn + colSpan - 1;
                if (firstColumn >= columnCount) {
                    firstColumn = columnCount - 1;
                }
                if (lastColumn >= columnCount) {
                    lastColumn = columnCount - 1;
                }
            }
        }
        firstRow = spec.firstRow;
        lastRow = spec.endRow - 1;
        if (lastRow < 0 || lastRow >= rowCount) {
            lastRow = rowCount - 1;
        }
        // With a selector row, xMax counts the selectable columns less one: 5 columns with 3
        // selectable give 2.
        xMin = 0.0;
        if (selectRow >= 0) {
            // only columns whose marker row is positive are counted
            xMax = -1.0;
            for (int col = firstColumn; col <= lastColumn; col++) {
                if (!(numberAt(selectRow, col) <= 0.0)) {
                    xMax += 1.0;
                }
            }
        } else {
            xMax = lastColumn - firstColumn;
        }
        xStep = xStepValue;
        // dispType 6 gets one extra unit, so each column has a band.
        if (spec.dispType == 6) {
            xMax += 1.0;
        }
        // A single column still spans 0..1.
        if (xMax == 0.0) {
            xMax = 1.0;
        }
        double xRange = Math.abs(xMax - xMin);
        if (xRange == 0.0) {
            xMax += 1.0;
            xStep = 1.0;
        } else if (hasXStep) {
            xStep = xStepValue;
            if (xStep == 0.0) {
                xStep = 1.0;
            }
        } else {
            // Automatic category step: ticks is the number of labels that fit at 3*fontSize+1
            // pixels each, and the step is range/ticks rounded up. A 300-pixel width at size 12
            // fits 8, so a range of 19 gets step 3.
            int ticks;
            if (!horizontal) {
                ticks = width / (3 * style.fontSize + 1);
            } else {
                ticks = height / (3 * style.fontSize + 1);
            }
            if (ticks <= 0) {
                ticks = 1;
            }
            xStep = Math.ceil(xRange / ticks);
        }
        // Data range: stacked charts use the largest column sum as the top and 0 as the bottom;
        // otherwise the minimum and maximum of the selectable cells. No data gives 0..0.
        if (!hasYMin || !hasYMax) {
            double low = 1E300;
            double high = -1E300;
            if (spec.stacked) {
                // stacked: the highest column sum gives the top
                for (int col = firstColumn; col <= lastColumn; col++) {
                    if (selectRow < 0 || !(numberAt(selectRow, col) <= 0.0)) {
                        double sum = 0.0;
                        for (int row = firstRow; row <= lastRow; row++) {
                            sum += numberAt(row, col);
                        }
                        if (sum > high) {
                            high = sum;
                        }
                    }
                }
                low = 0.0;
            } else {
                for (int col = firstColumn; col <= lastColumn; col++) {
                    if (selectRow < 0 || !(numberAt(selectRow, col) <= 0.0)) {
                        for (int row = firstRow; row <= lastRow; row++) {
                            double value = numberAt(row, col);
                            if (value < low) {
                                low = value;
                            }
                            if (value > high) {
                                high = value;
                            }
                        }
                    }
                }
            }
            if (low > high) {
                high = 0.0;
                low = 0.0;
            }
            if (hasYMin) {
                low = yMin;
            }
            if (hasYMax) {
                high = yMax;
            }
            double span = high - low;
            // The axis starts at 0 unless the data goes negative, and a 5% span margin is added on
            // the sides away from zero: data 10..90 gives 0..94.
            if (!hasYMin) {
                if (low >= 0.0) {
                    yMin = 0.0;
                } else {
                    yMin = low - span * 0.05;
                }
            }
            if (!hasYMax) {
                if (high <= 0.0) {
                    yMax = 0.0;
                } else {
                    yMax = high + span * 0.05;
                }
            }
        }
        double yRange = Math.abs(yMax - yMin);
        // A zero range becomes 1 wide, with step 1.
        if (yRange == 0.0) {
            yMax += 1.0;
            yStep = 1.0;
        } else {
            if (hasYStep) {
                yStep = yStepValue;
                if (yStep == 0.0) {
                    yStep = 1.0;
                }
                // An explicit step is widened so there are no more than 100 ticks.
                if ((int) (yRange / yStep) > 100) {
                    yStep = yRange / 100.0;
                }
            } else {
                int ticks;
                if (!horizontal) {
                    ticks = height / (3 * style.fontSize + 1);
                } else {
                    ticks = width / (3 * style.fontSize + 1);
                }
                if (ticks <= 0) {
                    ticks = 1;
                }
                // Automatic step: range/ticks, then reduced by its remainder modulo the power of
                // ten below its own size, so 23.7 becomes 20 and 0.37 becomes 0.3.
                yStep = yRange / ticks;
                // round the step down to a multiple of a power of ten
                double power = Math.pow(10.0, Math.ceil(Math.log(Math.abs(yStep)) / 2.302585092994046 - 1.0));
                yStep -= ValueUtil.floorMod(yStep, power);
            }
            // Unset ends are widened outward to whole steps: 0..94 with step 20 becomes 0..100.
            if (yMin < yMax) {
                if (!hasYMin) {
                    yMin = Math.floor(yMin / yStep) * yStep;
                }
                if (!hasYMax) {
                    yMax = Math.ceil(yMax / yStep) * yStep;
                }
            } else {
                // A descending axis is rounded the other way, and its step is negated so ticks run
                // from yMin toward yMax.
                if (!hasYMin) {
                    yMin = Math.ceil(yMin / yStep) * yStep;
                }
                if (!hasYMax) {
                    yMax = Math.floor(yMax / yStep) * yStep;
                }
                yStep = -yStep;
            }
            if (yStep == 0.0) {
                yStep = 1.0;
            }
        }
    }

    /**
     * Scatter scaling: x comes from the first row of the range and y from the row after it (or the
     * first row again), each with the padding and step rules of scaleAxes. Only the y ends are
     * widened to whole steps. The column window is computed in locals, so the shared window fields
     * are not touched.
     */
    void fitAxes(ChartItem spec, int width, int height) {
        boolean hasXMin = spec.xMin.trim().length() != 0;
        boolean hasXMax = spec.xMax.trim().length() != 0;
        boolean hasYMin = spec.yMin.trim().length() != 0;
        boolean hasYMax = spec.yMax.trim().length() != 0;
        // The selector row and the column and row windows follow layout's rules.
        int selectRow = spec.selectRow - 1;
        if (selectRow >= rowCount) {
            selectRow = -1;
        }
        int firstCol = spec.firstColumn;
        int lastCol = spec.endColumn - 1;
        if (lastCol < 0 || lastCol >= columnCount) {
            lastCol = columnCount - 1;
        }
        if (lastCol - firstCol < columnCount - 1) {
            int colSpan = lastCol - firstCol + 1;
            if (owner.frameTime != 0.0) {
                firstCol = (int) (owner.frameTime * colSpan + 0.5);
                lastCol = firstCol + colSpan - 1;
                if (firstCol >= columnCount) {
                    firstCol = columnCount - 1;
                }
                if (lastCol >= columnCount) {
                    lastCol = columnCount - 1;
                }
            }
        }
        int firstRow = spec.firstRow;
        int lastRow = spec.endRow - 1;
        if (lastRow < 0 || lastRow >= rowCount) {
            lastRow = rowCount - 1;
        }
        xMin = ValueUtil.parseNumber(spec.xMin);
        xMax = ValueUtil.parseNumber(spec.xMax);
        // x values come from the first row of the range
        if (spec.xMin.trim().length() == 0 || spec.xMax.trim().length() == 0) {
            // The x data range covers the selectable columns of the first row; empty data gives
            // 0..0.
            double low = 1E300;
            double high = -1E300;
            for (int col = firstCol; col <= lastCol; col++) {
                if (selectRow < 0 || !(numberAt(selectRow, col) <= 0.0)) {
                    double value = numberAt(firstRow, col);
                    if (value < low) {
                        low = value;
                    }
                    if (value > high) {
                        high = value;
                    }
                }
            }
            if (low > high) {
                high = 0.0;
                low = 0.0;
            }
            if (spec.xMin.trim().length() != 0) {
                low = xMin;
            }
            if (spec.xMax.trim().length() != 0) {
                high = xMax;
            }
            // As on the value axis, x starts at 0 unless the data is negative, with 5% added on
            // the sides away from zero.
            double span = high - low;
            if (spec.xMin.trim().length() == 0) {
                if (low >= 0.0) {
                    xMin = 0.0;
                } else {
                    xMin = low - span * 0.05;
                }
            }
            if (spec.xMax.trim().length() == 0) {
                if (high <= 0.0) {
                    xMax = 0.0;
                } else {
                    xMax = high + span * 0.05;
                }
            }
        }
        // x step: a zero range gets 1, an explicit step is capped at 100 ticks, and an automatic
        // step fits labels across the width and is rounded down to a decimal multiple.
        double xRange = Math.abs(xMax - xMin);
        if (xRange == 0.0) {
            xMax += 1.0;
            xStep = 1.0;
        } else if (spec.xInc.trim().length() != 0) {
            xStep = ValueUtil.parseNumber(spec.xInc);
            if (xStep == 0.0) {
                xStep = 1.0;
            }
            if ((int) (xRange / xStep) > 100) {
                xStep = xRange / 100.0;
            }
        } else {
            int ticks = width / (3 * style.fontSize + 1);
            if (ticks <= 0) {
                ticks = 1;
            }
            xStep = xRange / ticks;
            double power = Math.pow(10.0, Math.ceil(Math.log(Math.abs(xStep)) / 2.302585092994046 - 1.0));
            xStep -= ValueUtil.floorMod(xStep, power);
        }
        yMin = ValueUtil.parseNumber(spec.yMin);
        yMax = ValueUtil.parseNumber(spec.yMax);
        // y values come from the row after the first, if there is one
        if (spec.yMin.trim().length() == 0 || spec.yMax.trim().length() == 0) {
            // The y data range uses the second row of the range, or the first when there is only
            // one.
            double low = 1E300;
            double high = -1E300;
            for (int col = firstCol; col <= lastCol; col++) {
                if (selectRow < 0 || !(numberAt(selectRow, col) <= 0.0)) {
                    int valueRow = firstRow + 1;
                    if (valueRow > lastRow) {
                        valueRow = firstRow;
                    }
                    double value = numberAt(valueRow, col);
                    if (value < low) {
                        low = value;
                    }
                    if (value > high) {
                        high = value;
                    }
                }
            }
            if (low > high) {
                high = 0.0;
                low = 0.0;
            }
            if (spec.yMin.trim().length() != 0) {
                low = yMin;
            }
            if (spec.yMax.trim().length() != 0) {
                high = yMax;
            }
            double span = high - low;
            if (spec.yMin.trim().length() == 0) {
                if (low >= 0.0) {
                    yMin = 0.0;
                } else {
                    yMin = low - span * 0.05;
                }
            }
            if (spec.yMax.trim().length() == 0) {
                if (high <= 0.0) {
                    yMax = 0.0;
                } else {
                    yMax = high + span * 0.05;
                }
            }
        }
        // The y step follows the same rules, using the height.
        double yRange = Math.abs(yMax - yMin);
        if (yRange == 0.0) {
            yMax += 1.0;
            yStep = 1.0;
        } else {
            if (spec.yInc.trim().length() != 0) {
                yStep = ValueUtil.parseNumber(spec.yInc);
                if (yStep == 0.0) {
                    yStep = 1.0;
                }
                if ((int) (yRange / yStep) > 100) {
                    yStep = yRange / 100.0;
                }
            } else {
                int ticks = height / (3 * style.fontSize + 1);
                if (ticks <= 0) {
                    ticks = 1;
                }
                yStep = yRange / ticks;
                double power = Math.pow(10.0, Math.ceil(Math.log(Math.abs(yStep)) / 2.302585092994046 - 1.0));
                yStep -= ValueUtil.floorMod(yStep, power);
            }
            // Unset y ends are widened to whole steps, and a descending axis negates the step, as
            // in scaleAxes.
            if (yMin < yMax) {
                if (!hasYMin) {
                    yMin = Math.floor(yMin / yStep) * yStep;
                }
                if (!hasYMax) {
                    yMax = Math.ceil(yMax / yStep) * yStep;
                }
            } else {
                if (!hasYMin) {
                    yMin = Math.ceil(yMin / yStep) * yStep;
                }
                if (!hasYMax) {
                    yMax = Math.floor(yMax / yStep) * yStep;
                }
                yStep = -yStep;
            }
            if (yStep == 0.0) {
                yStep = 1.0;
            }
        }
    }
}
