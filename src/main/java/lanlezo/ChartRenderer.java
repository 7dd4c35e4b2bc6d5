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
	static final int	LABEL_FONT_SIZE	= 12;
	SimObject		owner;
	String[]		cells;
	String[]		formulas;
	int				version;
	int				rowCount;
	int				columnCount;
	int[]			cellKinds;
	int[]			columnMap;
	SettingsRecord	style;
	SpriteData[]	items;
	double			axisMin;
	double			maxScale;
	double			baseScale;
	double			maxValue;
	double			stepX;
	double			stepY;
	boolean			enabled;
	int				baseIndex;
	int				lastColumn;
	int				selectedRow;
	int				firstIndex;
	int				lastRow;
	int				gapWidth;
	boolean			drawsBackground;
	boolean			hiddenFlag;
	double			fontSize;
	int				groupCount;
	String			title;
	long			lastUpdate;
	int				selectedItem;
	boolean			vertical;
	SpriteData		selectedCell;
	Rectangle		clipRect;
	int[]			indexBuffer		= null;
	int				indexCount		= 0;
	double			lastRate		= -1.0;
	int				hoverRow		= -1;
	int				hoverColumn		= -1;
	Point			hoverPoint;
	double			originX;
	double			originY;
	double			scaleX;
	double			scaleY;
	double			radius;
	int				dragMode		= 0;
	boolean			dragging		= false;
	String			statusText		= "";
	int				pressX			= -1;
	int				pressY			= -1;
	int				leftMargin		= 0;
	int				rightMargin		= 0;
	int				topMargin		= 0;
	int				bottomMargin	= 0;
	double			zoom			= 1.0;
	Rectangle		bounds;
	int				layoutDepth		= 0;

	// ///////////////////////////////////////////////////////////////////////////
	void setCells(String[] values, int columns)
	{
		int changed = 0;
		resetSelection(false);

		if (values == null)
		{
			for (int column = 0; column < columnCount; column++)
			{
				for (int row = 0; row < rowCount; row++)
				{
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
				owner.view.changed = true;
				owner.postMessage(115);
			}
			return;
		}

		// 新しい列には直前の列の値を引き継ぐ
		int[] widths = new int[columns];
		int last = 16;

		for (int column = 0; column < columns; column++)
		{
			if (column < columnCount && columnMap[column] > 0)
			{
				widths[column] = columnMap[column];
				last = columnMap[column];
			}
			else
				widths[column] = last;
		}
		columnCount = columns;
		columnMap = null;
		columnMap = widths;

		if (cells.length != rowCount * columnCount)
		{
			changed = 1;
			cells = new String[rowCount * columnCount];
			for (int index = 0; index < values.length; index++)
				cells[index] = values[index];
		}
		else
		{
			for (int index = 0; index < values.length; index++)
			{
				changed |= !cells[index].equals(values[index]) ? 1 : 0;
				if (changed != 0)
					cells[index] = values[index];
			}
		}
		if (changed != 0)
		{
			owner.fireEvent(14);
			owner.view.changed = true;
			owner.postMessage(115);
		}
	}

	// ///////////////////////////////////////////////////////////////////////////
	boolean cellsEqual(String[] values, int columns)
	{
		if (columns != columnCount)
			return false;
		if (cells.length != rowCount * columnCount)
			return false;

		if (values == null)
		{
			for (int index = 0; index < cells.length; index++)
				if (cells[index].length() == 0)
					return false;
		}

		for (int index = 0; index < values.length; index++)
			if (!cells[index].equals(values[index]))
				return false;

		return true;
	}

	// ラベルをラスタライズする
    Rectangle renderLabel(PixelCanvas canvas, String text, int scale,
                          boolean rot, int alignMode, int xpos, int ypos, int extent,
                          boolean underline) {
        int color = style.byteCount | 0xff000000;
        MediaTracker tracker = owner.applet.mediaTracker;
        Image img = null;
        int height = (11 * scale * 24 + 50) / 100;
        int port = (11 * scale * 20 + 50) / 100 + 1;
        int width = (text.length() + 2) * 2 * scale;
        int reqW = width;
        int reqH = height;
        int retW, retH;
        if (!rot) {
            retW = reqW / 2;
            retH = reqH / 2;
        } else {
            retW = reqH / 2;
            retH = reqW / 2;
        }
        if (xpos + extent < 0 || xpos > canvas.width)
            return new Rectangle(xpos, ypos, retW, retH);

        Font font = new Font("Dialog", (style.enabledFlag ? 1 : 0)
                | (style.hiddenFlag ? 2 : 0), 2 * scale * 12 / 9);
        Graphics g;
        try {
            img = owner.applet.createImage(reqW, reqH);
            g = img.getGraphics();
        } catch (Exception e) {
            return new Rectangle(xpos, ypos, retW, retH);
        }
        tracker.addImage(img, 0);
        g.setFont(font);
        int[] pixels = new int[reqW * reqH];
        PixelGrabber pg = new PixelGrabber(img, 0, 0, reqW, reqH, pixels,
                0, reqW);
        g.drawString(text, 0, port);
        if (underline) {
            FontMetrics metrics = g.getFontMetrics(font);
            int yoff = (10 * scale * 24 + 50) / 100;
            int swidth = metrics.stringWidth(text);
            for (int y = yoff; y <= yoff + reqH / 16; y++)
                g.drawLine(0, y, swidth, y);
        }
        try {
            tracker.waitForID(0);
        } catch (InterruptedException e) {
        }
        tracker.removeImage(img);
        img = null;
        try {
            pg.grabPixels();
        } catch (InterruptedException e) {
            System.err.println("interrupted waiting for pixels!");
            return new Rectangle(xpos, ypos, retW, retH);
        }

        if ((pg.getStatus() & ImageObserver.ABORT) != 0) {
            System.err.println("image fetch aborted or errored");
            return new Rectangle(xpos, ypos, retW, retH);
        }

        int dot;
        if (alignMode > 0) {
            int swidth = g.getFontMetrics(font).stringWidth(text) / 2;
            if (alignMode == 1)
                dot = (extent - 0 - swidth) / 2;
            else
                dot = extent - swidth;
        } else
            dot = 0;

        // アンチエイリアスのチェック
        int[] work = new int[reqW * reqH];
        int y;
        for (y = 0; y < work.length; y++)
            work[y] = 0;
        int endx = reqW;
        if (endx > 2 * extent)
            endx = 2 * extent;
        for (y = 0; y < reqH; y++) {
            for (int x = 0; x < endx; x++)
                if ((pixels[y * reqW + x] & 0xffffff) == 0)
                    work[(y / 2) * (reqW / 2) + x / 2]++;
        }

        int halfW = reqW / 2;
        int halfH = reqH / 2;
        int blue = color & 0xff;
        int green = color >> 8 & 0xff;
        int red = color >> 16 & 0xff;
        int x, minX = halfW, maxX = 0;
        for (y = 0; y < halfH; y++) {
            for (x = 0; x < halfW; x++) {
                int font_alpha = work[y * halfW + x];
                int pixel;
                if (font_alpha != 0) {
                    if (x < minX)
                        minX = x;
                    if (x > maxX)
                        maxX = x;
                    if (!rot)
                        pixel = (y + ypos) * canvas.width + x + dot + xpos;
                    else if (alignMode != -1)
                        pixel = (extent - (x + dot) + ypos) * canvas.width + y + xpos;
                    else
                        pixel = (x + dot + ypos) * canvas.width + (halfH - y) + xpos;
                    if (pixel < 0 || pixel >= canvas.pixels.length)
                        continue;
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
        if (minX > maxX)
            return new Rectangle(xpos, ypos, retW, retH);

        if (!rot)
            return new Rectangle(xpos + dot + minX - 1, ypos - 1,
                    maxX - minX + 2, halfH + 2);
        else if (alignMode != -1)
            return new Rectangle(xpos - 1, ypos + (extent - (minX + dot)) - 1,
                    halfH + 2, maxX - minX + 2);
        else
            return new Rectangle(xpos - 1, ypos + minX + dot - 1,
                    halfH + 2, maxX - minX + 2);
    }

	// ///////////////////////////////////////////////////////////////////////////
	ChartRenderer(SimObject simObject, ChartRenderer srcObject)
	{
		owner = simObject;

		// 読み込みモード～～～～～～～～～～～～～～～
		DataFile bfp = owner.loader;
		fontSize = owner.frameIndex;
		vertical = false;
		selectedCell = null;

		if (srcObject == null)
		{
			String filename = new StringBuffer().append(
					owner.getPath()).append("!0").toString();
			int fd = bfp.indexOf(filename);
			filename = new StringBuffer().append(
					owner.getPath()).append("!1").toString();

			bfp.indexOf(filename);

			if (fd == -1)
			{
				owner.applet.PrintErr(owner, "読み込みエラー");
				return;
			}

			bfp.setPosition(fd, 0);
			version = bfp.readIntLE(fd);
			rowCount = bfp.readIntLE(fd);
			columnCount = bfp.readIntLE(fd);
			if (rowCount < 0 || columnCount < 0
					|| (rowCount != 0 && columnCount > Integer.MAX_VALUE / rowCount))
			{
				owner.applet.PrintErr(owner, "読み込みエラー");
				return;
			}
			this.cellKinds = new int[rowCount];
			this.columnMap = new int[columnCount];

			for (int index = 0; index < rowCount; index++)
				this.cellKinds[index] = bfp.readInt(fd);

			for (int index = 0; index < columnCount; index++)
				this.columnMap[index] = bfp.readInt(fd);

			this.cells = new String[columnCount * rowCount];
			this.formulas = new String[columnCount * rowCount];

			for (int index = 0; index < columnCount * rowCount; index++)
			{
				this.cells[index] = bfp.readUTF(fd);
				this.formulas[index] = this.cells[index];
			}

			this.style = new SettingsRecord(bfp, fd);
			// 上位16ビットは余白、下位16ビットはその最小値
			leftMargin = this.style.voidCount / 65536;
			this.style.voidCount &= 0xffff;
			rightMargin = this.style.colorIndex / 65536;
			this.style.colorIndex &= 0xffff;
			topMargin = this.style.fontSize / 65536;
			this.style.fontSize &= 0xffff;
			bottomMargin = this.style.lineWidth / 65536;
			this.style.lineWidth &= 0xffff;

			int draw_num = bfp.readIntLE(fd);
			if (draw_num < 0)
			{
				owner.applet.PrintErr(owner, "読み込みエラー");
				return;
			}
			items = new SpriteData[draw_num];

			for (int index = 0; index < draw_num; index++)
				items[index] = new SpriteData(bfp, fd);

			groupCount = bfp.readIntLE(fd);

			title = bfp.readUTF(fd);
		}
		else
		{
			version = srcObject.version;
			rowCount = srcObject.rowCount;
			columnCount = srcObject.columnCount;
			this.cellKinds = new int[rowCount];
			this.columnMap = new int[columnCount];

			for (int index = 0; index < rowCount; index++)
				this.cellKinds[index] = srcObject.cellKinds[index];

			for (int index = 0; index < columnCount; index++)
				this.columnMap[index] = srcObject.columnMap[index];

			this.cells = new String[columnCount * rowCount];
			this.formulas = new String[columnCount * rowCount];

			for (int index = 0; index < columnCount * rowCount; index++)
			{
				this.cells[index] = srcObject.cells[index];
				this.formulas[index] = this.cells[index];
			}

			this.style = new SettingsRecord(srcObject.style);
			leftMargin = this.style.voidCount / 65536;
			this.style.voidCount &= 0xffff;
			rightMargin = this.style.colorIndex / 65536;
			this.style.colorIndex &= 0xffff;
			topMargin = this.style.fontSize / 65536;
			this.style.fontSize &= 0xffff;
			bottomMargin = this.style.lineWidth / 65536;
			this.style.lineWidth &= 0xffff;
			this.items = new SpriteData[srcObject.items.length];

			for (int index = 0; index < srcObject.items.length; index++)
				this.items[index] = new SpriteData(srcObject.items[index]);

			groupCount = srcObject.groupCount;
			title = srcObject.title;
		}
	}

	// グラフを描く /////////////////////////////////////////////
    void layout(PixelCanvas canvas) {
        lastRate = owner.frameTime;
        try {
            int width = canvas.width;
            int height = canvas.height;

            bounds = new Rectangle(width / 2, height / 2, 1, 1);
            Rectangle cell = new Rectangle(canvas.bounds);

            cell.x += (width * leftMargin + 100) / 200;
            cell.width -= (width * leftMargin + 100) / 200;
            cell.width -= (width * rightMargin + 100) / 200 + 1;
            cell.y += (height * topMargin + 100) / 200;
            cell.height -= (height * topMargin + 100) / 200;
            cell.height -= (height * bottomMargin + 100) / 200 + 1;
            fillPixels(canvas);

            for (int index = 0; index < items.length; index++) {
                SpriteData item = items[index];

                drawsBackground = item.enabledQ;
                hiddenFlag = item.longFlag;
                if (item.charCode == 5)
                    hiddenFlag = false;
                enabled = item.pressedP;
                if (item.charCode > 3)
                    enabled = false;
                baseIndex = item.byteValue;
                lastColumn = item.nullValue - 1;
                if (lastColumn < 0 || lastColumn >= columnCount)
                    lastColumn = columnCount - 1;

                if (lastColumn - baseIndex < columnCount - 1) {
                    int region = lastColumn - baseIndex + 1;

                    if (owner.frameTime != 0.0D) {
                        baseIndex = (int) (owner.frameTime * region + 0.5D);
                        lastColumn = baseIndex + region - 1;
                        if (baseIndex >= columnCount)
                            baseIndex = columnCount - 1;
                        if (lastColumn >= columnCount)
                            lastColumn = columnCount - 1;
                    }
                }

                selectedRow = item.intValue - 1;
                if (selectedRow >= rowCount)
                    selectedRow = -1;
                firstIndex = item.sizeS;
                lastRow = item.posX - 1;
                if (lastRow < 0 || lastRow >= rowCount)
                    lastRow = rowCount - 1;
                gapWidth = item.flagsA;
                if (gapWidth > 0 && gapWidth <= rowCount)
                    gapWidth--;
                else
                    gapWidth = -1;

                int[] drawRows = null;
                int size = lastColumn - baseIndex + 1;

                if (size < 0)
                    continue;
                else if (selectedRow >= 0) {
                    drawRows = new int[size];
                    int count = 0;

                    for (int column = baseIndex; column <= lastColumn; column++) {
                        double v = ValueUtil.parseNumber(cells[selectedRow
                            * columnCount
                            + column]);

                        if (v > 0.0D) {
                            drawRows[count] = column;
                            count++;
                        }
                    }

                    size = count;
                }

                if (item.charCode == 0)
                    paintCell(canvas, cell, item, drawRows, size);
                else if (item.charCode == 1)
                    paintSeries(canvas, cell, item, drawRows, size);
                else if (item.charCode == 2)
                    drawAreaSeries(canvas, cell, item, drawRows, size);
                else if (item.charCode == 3)
                    drawLineSeries(canvas, cell, item, drawRows, size);
                else if (item.charCode == 4)
                    drawPieSeries(canvas, cell, item, drawRows, size);
                else if (item.charCode == 5)
                    drawOhlcSeries(canvas, cell, item, drawRows, size);
                else if (item.charCode == 6)
                    drawStepSeries(canvas, cell, item, drawRows, size);
                drawRows = null;
            }

            // 描画範囲がはみ出した分だけ余白を広げて描き直す
            int newLeft = 200 * (-bounds.x + (width * leftMargin + 100) / 200) + width;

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
            if (newLeft < style.voidCount)
                newLeft = style.voidCount;
            if (newRight < style.colorIndex)
                newRight = style.colorIndex;
            if (newTop < style.fontSize)
                newTop = style.fontSize;
            if (newBottom < style.lineWidth)
                newBottom = style.lineWidth;
            if ((newLeft != leftMargin || newRight != rightMargin || newTop != topMargin
                    || newBottom != bottomMargin) && layoutDepth <= 2) {
                layoutDepth++;
                leftMargin = newLeft;
                rightMargin = newRight;
                topMargin = newTop;
                bottomMargin = newBottom;
                canvas.fill(0);
                layout(canvas);
                layoutDepth--;
            }
        } catch (Exception e) {
            owner.applet.PrintErr(owner, "ﾗﾝﾀｲﾑｴﾗｰ 表ｸﾞﾗﾌ " + e);
        }
    }
}
