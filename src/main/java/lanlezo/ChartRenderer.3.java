package lanlezo;
import java.awt.Rectangle;

class ChartRenderer {
	SimObject owner;
	String[] cells;
	int rowCount, columnCount;
	SettingsRecord style;
	SpriteData[] items;
	double axisMin, xMax, baseScale, maxValue;
	boolean vertical;
	int baseIndex, groupCount, firstIndex, lastRow, gapWidth;
	boolean drawsBackground;
	int count;
	boolean changed;

	int selectedIndex = -1;
	String editBuffer = "";

	double scale = 1.0;
	Rectangle bounds;

	// Renders simple area series
	void drawAreaSeries(PixelCanvas canvas, Rectangle area, SpriteData spec,
						int[] selectedCols, int nCol) {
		int i, j, k;
		int y0, y1;
		double ty0, ty1, ty2 = 0.0;
		int w0 = area.width, h0 = area.height;
		Rectangle optionRect = new Rectangle(area);

		// Shrink the rectangle by the spec's percentage margins
		if (spec.elseMode > 0) {
			optionRect.x += (w0 * spec.elseMode + 50) / 100;
			optionRect.width -= (w0 * spec.elseMode + 50) / 100;
		}
		if (spec.levelL > 0) {
			optionRect.width -= (w0 * (100 - spec.levelL) + 50) / 100;
		}
		if (spec.valueV > 0) {
			optionRect.y += (h0 * spec.valueV + 50) / 100;
			optionRect.height -= (h0 * spec.valueV + 50) / 100;
		}
		if (spec.edgeE > 0) {
			optionRect.height -= (h0 * (100 - spec.edgeE) + 50) / 100;
		}

		// Check the area is nonzero
		int w = optionRect.width, h = optionRect.height;
		int xo = optionRect.x - canvas.bounds.x, yo = optionRect.y - canvas.bounds.y;
		bounds.add(optionRect);
		if (w <= 0 || h <= 0)
			return;
		if (nCol == 0 || rowCount == 0)
			return;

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
		double tyBase = 0.0;
		if (baseScale * (maxValue - baseScale) > 0.0)
			tyBase = baseScale;

		// Draw the data series
		y1 = y0 = 0;
		IntList pl = new IntList();
		IntList il = new IntList();
		for (i = firstIndex; i <= lastRow; ++i) {
			int iEff = 0;
			if (!spec.visibleD)
				iEff = i;
			else
				iEff = lastRow - (i - firstIndex);
			for (j = 0; j < nCol; ++j) {
				// Tally stacked sums
				int jj = 0;
				if (selectedCols != null)
					jj = selectedCols[j];
				else
					jj = baseIndex + j;
				int xp = 0;
				if (!vertical) {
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
				if (spec.visibleD) {
					double sum = 0.0;
					for (k = firstIndex; k <= iEff; ++k) {
						if (k == iEff)
							ty2 = sum;
						sum += numberAt(k, jj);
					}
					if (iEff == firstIndex)
						ty2 = tyBase;
					ty0 = sum;
				}
				else {
					String text = cells[iEff * columnCount + jj];
					if (text.length() == 0)
						continue;
					ty0 = ValueUtil.parseNumber(text);
					ty2 = tyBase;
				}
				// Locate point start and end
				if (Math.abs(maxValue - baseScale) < 1.0E-10) {
					ty1 = wy - wy * (ty0 - baseScale) + ys + 0.5;
					ty2 = wy - wy * (ty2 - baseScale) + ys + 0.5;
				}
				else if (!vertical) {
					ty1 = wy - wy * (ty0 - baseScale) / (maxValue -
						   baseScale) + ys + 0.5;
					ty2 = wy - wy * (ty2 - baseScale) / (maxValue -
						   baseScale) + ys + 0.5;
				}
				else {
					ty1 = (double)xs + (double)wx * (ty0 - baseScale) /
						(maxValue - baseScale) + 0.5;
					ty2 = (double)xs + (double)wx * (ty2 - baseScale) /
						(maxValue - baseScale) + 0.5;
				}

				// Ensure values are not too large to cast to int
				if (Math.abs(ty1) > (double)1.0E+05)
					ty1 = (double)1.0E+05 * (ty1 > 0.0 ? 1 : -1);
				if (Math.abs(ty2) > (double)1.0E+05)
					ty2 = (double)1.0E+05 * (ty2 > 0.0 ? 1 : -1);
				y1 = (int)Math.floor(ty1);
				y0 = (int)Math.floor(ty2);

				// Record data point
				pl.add(xp);
				pl.add(y1);
				il.add(y0);
			}
			if (nCol <= 1) {
				int xp = 0;
				if (!vertical)
					xp = (int)((double)wx / 2.0 + (double)xs + 0.5);
				else
					xp = (int)((double)wy / 2.0 + (double)ys + 0.5);
				pl.add(xp);
				pl.add(y1);
				il.add(y0);
			}
			int j0 = 0;
			if (il.size != 0)
				j0 = il.items[0];
			// Draw the filled area and its line
			if (!vertical) {
				drawAreaFill(canvas, pl, il, spec, iEff - firstIndex, j0);
				drawPolyline(canvas, pl, spec, iEff - firstIndex, ys + wy);
			}
			else {
				drawAreaFill(canvas, pl, il, spec, iEff - firstIndex, j0);
				drawPolyline(canvas, pl, spec, iEff - firstIndex, xs);
			}
			pl.size = 0;
			il.size = 0;
		}
		pl = null;
		il = null;
	}
	// Draws a line series
	void drawLineSeries(PixelCanvas canvas, Rectangle area, SpriteData spec,
						int[] selectedCols, int nCol) {
		int i, j;
		int y0, y1;
		double ty0, ty1, ty2 = 0.0;
		int w0 = area.width, h0 = area.height;
		Rectangle optionRect = new Rectangle(area);

		// Shrink the rectangle by the spec's percentage margins
		if (spec.elseMode > 0) {
			optionRect.x += (w0 * spec.elseMode + 50) / 100;
			optionRect.width -= (w0 * spec.elseMode + 50) / 100;
		}
		if (spec.levelL > 0) {
			optionRect.width -= (w0 * (100 - spec.levelL) + 50) / 100;
		}
		if (spec.valueV > 0) {
			optionRect.y += (h0 * spec.valueV + 50) / 100;
			optionRect.height -= (h0 * spec.valueV + 50) / 100;
		}
		if (spec.edgeE > 0) {
			optionRect.height -= (h0 * (100 - spec.edgeE) + 50) / 100;
		}

		// Check the area is nonzero
		int w = optionRect.width, h = optionRect.height;
		int xo = optionRect.x - canvas.bounds.x, yo = optionRect.y - canvas.bounds.y;
		if (w <= 0 || h <= 0)
			return;
		if (nCol == 0 || rowCount == 0)
			return;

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
		double tyBase = 0.0;
		if (baseScale * (maxValue - baseScale) > 0.0)
			tyBase = baseScale;

		// Draw the data series
		IntList pl = new IntList();
		IntList il = new IntList();
		for (i = firstIndex; i <= lastRow; ++i) {
			y1 = y0 = 0;
			for (j = 0; j < nCol; ++j) {
				// Tally stacked sums
				int jj = 0;
				if (selectedCols != null)
					jj = selectedCols[j];
				else
					jj = baseIndex + j;
				int xp = 0;
				if (!vertical) {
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
				if (spec.visibleD) {
					double sum = 0.0;
					for (int k = firstIndex; k <= i; ++k) {
						if (k == i)
							ty2 = sum;
						sum += numberAt(k, jj);
					}
					if (i == firstIndex)
						ty2 = tyBase;
					ty1 = sum;
				}
				else {
					ty1 = numberAt(i, jj);
					ty2 = tyBase;
				}
				// Locate point start and end
				if (Math.abs(maxValue - baseScale) < 1.0E-10) {
					ty0 = (int)(wy - wy * (ty1 - baseScale) + ys + 0.5);
					ty2 = (int)(wy - wy * (ty2 - baseScale) + ys + 0.5);
				}
				else if (!vertical) {
					ty0 = (int)(wy - wy * (ty1 - baseScale) / (maxValue -
						   baseScale) + ys + 0.5);
					ty2 = (int)(wy - wy * (ty2 - baseScale) / (maxValue -
						   baseScale) + ys + 0.5);
				}
				else {
					ty0 = (int)((double)xs + (double)wx * (ty1 - baseScale) /
								(maxValue - baseScale) + 0.5);
					ty2 = (int)((double)xs + (double)wx * (ty2 - baseScale) /
								(maxValue - baseScale) + 0.5);
				}
				// Ensure values are not too large to cast to int
				if (Math.abs(ty0) > (double)1.0E+05)
					ty0 = (double)1.0E+05 * (ty0 > 0.0 ? 1 : -1);
				if (Math.abs(ty2) > (double)1.0E+05)
					ty2 = (double)1.0E+05 * (ty2 > 0.0 ? 1 : -1);
				y1 = (int)Math.floor(ty0);
				y0 = (int)Math.floor(ty2);
				// Record data point
				pl.add(xp);
				pl.add(y1);
				il.add(y0);
			}
			int j0 = 0;
			if (il.size != 0)
				j0 = il.items[0];
			// Draw the line
			if (!vertical) {
				drawBars(canvas, pl, il, spec, i - firstIndex, j0);
				drawErrorBars(canvas, pl, il, spec, i - firstIndex, ys + wy);
			}
			else {
				drawBars(canvas, pl, il, spec, i - firstIndex, j0);
				drawErrorBars(canvas, pl, il, spec, i - firstIndex, xs);
			}
			pl.size = 0;
			il.size = 0;
		}
		pl = null;
		il = null;
	}
	// Draws pie series
	void drawPieSeries(PixelCanvas canvas, Rectangle area, SpriteData spec,
					   int[] selectedCols, int nCol) {
		int i, j;
		double ty0, ty4, ty5;
		int w0 = area.width, h0 = area.height;
		Rectangle optionRect = new Rectangle(area);

		// Shrink the rectangle by the spec's percentage margins
		if (spec.elseMode > 0) {
			optionRect.x += (w0 * spec.elseMode + 50) / 100;
			optionRect.width -= (w0 * spec.elseMode + 50) / 100;
		}
		if (spec.levelL > 0) {
			optionRect.width -= (w0 * (100 - spec.levelL) + 50) / 100;
		}
		if (spec.valueV > 0) {
			optionRect.y += (h0 * spec.valueV + 50) / 100;
			optionRect.height -= (h0 * spec.valueV + 50) / 100;
		}
		if (spec.edgeE > 0) {
			optionRect.height -= (h0 * (100 - spec.edgeE) + 50) / 100;
		}

		// Check the area is nonzero
		int w = optionRect.width, h = optionRect.height;
		int xo = optionRect.x - canvas.bounds.x, yo = optionRect.y - canvas.bounds.y;
		bounds.add(optionRect);
		if (w <= 0 || h <= 0)
			return;
		if (nCol == 0 || rowCount == 0)
			return;

		// Set up the canvas for drawing the chart
		fillRegion(canvas, spec, optionRect);
		int r = 0;
		if (w < h) {
			r = w / 2;
		}
		else {
			r = h / 2;
		}
		r -= (spec.offsetB / 2 + 2);
		// Inside radius of markers
		int innerR = r * spec.forMode / 100;
		if (innerR >= r)
			innerR = r - 1;

		IntList pl = new IntList();
		int rs = lastRow - firstIndex + 1;
		int xc = xo + w / 2;
		int yc = yo + h / 2;

		// Draw the markers
		for (i = firstIndex; i <= lastRow; ++i) {
			// Get inner radius for each marker
			final int in_r = innerR + (r - innerR) * (lastRow - i) / rs;
			final int out_r = innerR + (r - innerR) * (lastRow - i + 1) / rs;
			// Find total of values in row
			ty4 = ty0 = 0.0;
			for (j = 0; j < nCol; ++j) {
				int jj = 0;
				if (selectedCols != null)
					jj = selectedCols[j];
				else
					jj = baseIndex + j;
				ty0 += Math.abs(numberAt(i, jj));
			}
			if (ty0 < 1.0E-10)
				ty0 = 1.0E-10;
			if (nCol == 1)
				ty0 = (double)100.0;
			// Collect the radials of the ring
			for (j = 0; j < nCol; ++j) {
				int jj = 0;
				if (selectedCols != null)
					jj = selectedCols[j];
				else
					jj = baseIndex + j;
				// Stop when we're all the way round
				if (ty4 >= 0.999999999)
					continue;
				ty5 = 2.0 * 3.14159265358979323846264338327950288419716939937510 *
					ty4 - 2.0 * 3.14159265358979323846264338327950288419716939937510 /
					4.0;
				// Points along the radial at this angle
				int xp = (int)(in_r * Math.cos(ty5) +
							   (double)xc + 0.5);
				int yp = (int)(in_r * Math.sin(ty5) +
							   (double)yc + 0.5);
				pl.add(xp);
				pl.add(yp);
				xp = (int)(out_r * Math.cos(ty5) +
							   (double)xc + 0.5);
				yp = (int)(out_r * Math.sin(ty5) +
							   (double)yc + 0.5);
				pl.add(xp);
				pl.add(yp);
				// Increment radial position
				ty4 += Math.abs(numberAt(i, jj) / ty0);
			}
			// Add the closing radial of a single-column ring
			if (nCol == 1 && ty4 < 0.999999999) {
				ty5 = 2.0 * 3.14159265358979323846264338327950288419716939937510 *
					ty4 - 2.0 * 3.14159265358979323846264338327950288419716939937510 /
					4.0;
				int xp = (int)(in_r * Math.cos(ty5) +
							   (double)xc + 0.5);
				int yp = (int)(in_r * Math.sin(ty5) +
							   (double)yc + 0.5);
				pl.add(xp);
				pl.add(yp);
				xp = (int)(out_r * Math.cos(ty5) +
							   (double)xc + 0.5);
				yp = (int)(out_r * Math.sin(ty5) +
							   (double)yc + 0.5);
				pl.add(xp);
				pl.add(yp);
			}
			// Draw the marker
			drawMarkers(canvas, pl, spec, i - firstIndex,
						xc, yc, in_r, out_r);
			drawSegments(canvas, pl, spec);
			pl.size = 0;
		}
		pl = null;

		drawRing(canvas, xo + w / 2, yo + h / 2, r, spec);
		if (innerR != 0)
			drawRing(canvas, xo + w / 2, yo + h / 2, innerR, spec);
		for (i = firstIndex + 1; i <= lastRow; ++i) {
			final int loop_r = (r - innerR) * (i - firstIndex) / rs +
				innerR;
			drawRing(canvas, xo + w / 2, yo + h / 2, loop_r, spec);
		}

		// Draw the titles
		String str = spec.textC;
		int tw = spec.yMode;
		if (tw == 0)
			tw = 12;
		if (str.trim().length() != 0)
			renderLabel(canvas, str, tw, false, 1, xo, yo - tw -
						style.opacityCode - 4, w, false);
		str = spec.dataD;
		tw = spec.groupG;
		if (tw == 0)
			tw = 12;
		if (str.trim().length() != 0)
			renderLabel(canvas, str, tw, true, 1, xo - tw -
						style.opacityCode - 5, yo, h, false);
	}
	// Draws points placed by the first two rows, sized by the next two
	void drawOhlcSeries(PixelCanvas canvas, Rectangle area, SpriteData spec,
						int[] selectedCols, int nCol) {
		int j;
		double ty1, ty2;
		int w0 = area.width, h0 = area.height;
		Rectangle optionRect = new Rectangle(area);

		// Shrink the rectangle by the spec's percentage margins
		if (spec.elseMode > 0) {
			optionRect.x += (w0 * spec.elseMode + 50) / 100;
			optionRect.width -= (w0 * spec.elseMode + 50) / 100;
		}
		if (spec.levelL > 0) {
			optionRect.width -= (w0 * (100 - spec.levelL) + 50) / 100;
		}
		if (spec.valueV > 0) {
			optionRect.y += (h0 * spec.valueV + 50) / 100;
			optionRect.height -= (h0 * spec.valueV + 50) / 100;
		}
		if (spec.edgeE > 0) {
			optionRect.height -= (h0 * (100 - spec.edgeE) + 50) / 100;
		}

		// Check that the area is nonzero
		int w = optionRect.width, h = optionRect.height;
		int xo = optionRect.x - canvas.bounds.x, yo = optionRect.y - canvas.bounds.y;
		bounds.add(optionRect);
		if (w <= 0 || h <= 0)
			return;
		if (nCol == 0 || rowCount == 0)
			return;

		// Set up for drawing the chart
		fillRegion(canvas, spec, optionRect);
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
				jj = baseIndex + j;
			int xp = 0;
			int yp = 0;
			ty2 = numberAt(firstIndex, jj);
			if (firstIndex + 1 <= lastRow)
				ty1 = numberAt(firstIndex + 1, jj);
			else
				ty1 = ty2;
			if (Math.abs(xMax - axisMin) < 1.0E-10)
				xp = (int)((double)wx * (ty2 - axisMin) + (double)xs + 0.5);
			else
				xp = (int)((double)wx * (ty2 - axisMin) / (xMax - axisMin) +
						   (double)xs + 0.5);
			if (Math.abs(maxValue - baseScale) < 1.0E-10)
				yp = (int)(wy - wy * (ty1 - baseScale) + ys + 0.5);
			else
				yp = (int)(wy - wy * (ty1 - baseScale) /
						   (maxValue - baseScale) + ys + 0.5);
			// Save them
			pl.add(xp);
			pl.add(yp);
			// Get box sizes; the width keeps the x position when its cell is filled
			int boxH;
			if (firstIndex + 2 <= lastRow) {
				String text = cells[(firstIndex + 2) * columnCount + jj];
				if (text.trim().length() != 0)
					ValueUtil.parseNumber(text);
				else
					xp = spec.groupCount * (wx + wy) / 20;
				boxH = xp;
				if (firstIndex + 3 <= lastRow) {
					text = cells[(firstIndex + 3) * columnCount + jj];
					if (text.trim().length() != 0) {
						final double ty_low = ValueUtil.parseNumber(text);
						boxH = (int)(spec.groupCount * ty_low + 0.5);
					}
				}
			}
			else {
				xp = spec.groupCount * (wx + wy) / 20;
				boxH = xp;
			}
			// Add them to the box sizes list
			il.add(xp);
			il.add(boxH);
		}
		// Draw segments and boxes
		drawPolyline(canvas, pl, spec, 0, 0);
		drawBoxes(canvas, pl, il, spec);
		pl = null;
		il = null;
	}
}
