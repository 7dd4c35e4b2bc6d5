package lanlezo;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * Draws chart sprites and runs the chart-specific hit testing that turns a
 * pointer position into a selected cell.
 */
class ChartRenderer {
    SimObject owner;
    String[] cells;
    String[] labels;
    int rowCount;
    int columnCount;
    int[] columnMap;
    int[] rowMap;
    SpriteData[] items;
    double axisMin;
    double xMax;
    double baseScale;
    double maxValue;
    int startOffset;
    int endOffset;
    int stepCount;
    int cycle;
    boolean needsRedraw;
    int displayMode;
    boolean changed;
    SpriteData activeSeries;
    Rectangle activeBounds;
    int[] markers = null;
    int visibleCount = 0;
    int focusRow = -1;
    int selectedIndex = -1;
    Point anchor;
    double lastValue;
    double viewXMin;
    double viewXMax;
    double viewYMin;
    double viewYMax;
    int edgeState = 0;
    String editBuffer = "";
    int lastX = -1;
    int lastY = -1;
    int leftMarginPct = 0;
    int rightMarginPct = 0;
    int topMarginPct = 0;
    int bottomMarginPct = 0;
    double scale = 1.0;


    /**
     * Draws a ring border around (x, y) into the pixel canvas, approximated
     * by 18 straight segments, with half-transparent pixels along its edges.
     */
    void drawRing(PixelCanvas g, int x, int y, int radius, SpriteData sprite) {
        double w = sprite.offsetB / 2.0 - 0.25;
        if (w < 0) w = 0;
        int argb = sprite.widthJ | 0xff000000;
        int b = argb & 0xff;
        int green = (argb >> 8) & 0xff;
        int r = (argb >> 16) & 0xff;

        int w2 = (int) ((radius - w - 0.5) * (radius - w - 0.5)); // at or below w2 nothing is drawn
        int w3 = (int) ((radius - w) * (radius - w)); // between w3 and w4 pixels get the full color
        int w4 = (int) ((radius + w) * (radius + w));
        int w5 = (int) ((radius + w + 0.5) * (radius + w + 0.5)); // at or above w5 nothing is drawn

        int sx, sy, d, off;
        int canvasWidth = g.width;
        int canvasHeight = g.height;

        for (int angle = 0; angle < 360; angle += 20) {

            // angles of the segment's two endpoints
            double a1 = Math.PI * 2 * (double) angle / 360;
            double a2 = Math.PI * 2 * (double) (angle + 20) / 360;
            // x0/y0 vertice, x1/y1 other endpoint
            int x0 = (int) (x + radius * Math.cos(a1)),
                y0 = (int) (y + radius * Math.sin(a1)),
                x1 = (int) (x + radius * Math.cos(a2)),
                y1 = (int) (y + radius * Math.sin(a2));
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
                    d = px * px + py * py;
                    if (d > w2 && d < w5) {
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


    boolean hitTest(int x, int y, boolean isChart) {
        Point p = new Point();
        if (owner == owner.applet.SimMainF.selectedObject && !isChart) {
            activeSeries = null;
            return false;
        }

        // If we're busy changing the chart, continue until done
        if (changed && (activeSeries != null)) {
            return true;
        }

        // Has the mouse moved significantly since last time?
        if ((x - lastX) * (x - lastX) + (y - lastY) * (y - lastY) > 25) {
            lastX = x;
            lastY = y;
            setSelection(-1, -1);
        }

        p.x = x;
        p.y = y;
        int w = owner.width;
        int h = owner.height;
        Rectangle r = new Rectangle(-w / 2, -h / 2, w, h); // plot area
        r.x += (w * leftMarginPct + 100) / 200;
        r.width -= (w * leftMarginPct + 100) / 200;
        r.width -= (w * rightMarginPct + 100) / 200 + 1;
        r.y += (h * topMarginPct + 100) / 200;
        r.height -= (h * topMarginPct + 100) / 200;
        r.height -= (h * bottomMarginPct + 100) / 200 + 1;
        int w0 = r.width;
        int h0 = r.height;

        for (int i = items.length - 1; i >= 0; i--) {
            SpriteData s = items[i];
            if (s.voidMode != 0) {
                Rectangle r2 = new Rectangle(r);
                if (s.elseMode > 0) {
                    r2.x += (w0 * s.elseMode + 50) / 100;
                    r2.width -= (w0 * s.elseMode + 50) / 100;
                }
                if (s.levelL > 0) {
                    r2.width -= (w0 * (100 - s.levelL) + 50) / 100;
                }
                if (s.valueV > 0) {
                    r2.y += (h0 * s.valueV + 50) / 100;
                    r2.height -= (h0 * s.valueV + 50) / 100;
                }
                if (s.edgeE > 0) {
                    r2.height -= (h0 * (100 - s.edgeE) + 50) / 100;
                }
                if (r2.contains(p)) {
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
        int col, row;
        double locx, locy;
        int total = 0;

        changed = false;
        hitTest((int) mouseX, (int) mouseY, isChart);
        if (activeSeries == null) {
            return false;
        }
        changed = true;
        anchor = new Point(owner.applet.SimMainF.mouseX, owner.applet.SimMainF.mouseY);
        locx = mouseX - activeBounds.x;
        locy = mouseY - activeBounds.y;
        int width = activeBounds.width;
        int height = activeBounds.height;
        int firstColumn = activeSeries.sizeS;
        int firstRow = activeSeries.byteValue;
        int lastRow = activeSeries.intValue - 1;
        int lastColumn = activeSeries.posX;
        int totalPeriod = activeSeries.nullValue - 1; // zero-based for array index
        if (totalPeriod < 0 || totalPeriod >= columnCount) {
            totalPeriod = columnCount - 1;
        }
        if (totalPeriod - firstRow < columnCount - 1) {
            int n = totalPeriod - firstRow + 1;
            if (owner.frameTime != 0.0) { // don't show whole data! but only the desired period
                firstRow = (int) ((owner.frameTime * n) + 0.5);
                totalPeriod = firstRow + n - 1;
                if (firstRow >= columnCount) {
                    firstRow = columnCount - 1;
                }
                if (totalPeriod >= columnCount) {
                    totalPeriod = columnCount - 1;
                }
            }
        }
        if (lastColumn == 0 || lastColumn > rowCount) {
            lastColumn = rowCount; // do it up to the selected end
        }
        if (lastRow >= rowCount) {
            lastRow = rowCount - 1; // restrict to the available area on the X axis
        }
        int visibleColumnCount = lastColumn - activeSeries.sizeS;

        row = -1;
        col = -1;
        focusRow = -1;
        selectedIndex = -1;
        lastValue = 0;
        markers = null;

        visibleCount = totalPeriod - firstRow + 1;
        markers = new int[visibleCount];
        // which rows can be selected?
        if (lastRow >= 0) { // there is a select row - it determines the other rows
            visibleCount = 0;
            for (int i = firstRow; i <= totalPeriod; i++) {
                if (ValueUtil.parseNumber(cells[lastRow * columnCount + i]) > 0) {
                    markers[visibleCount++] = i;
                }
            }
        } else {
            visibleCount = 0;
            for (int i = firstRow; i <= totalPeriod; i++) {
                markers[visibleCount++] = i;
            }
        }
        int nnn = visibleCount;

        if (activeSeries.charCode == 0) {
            // bar charts: a series may name a display object whose cell size fixes the grid
            SimObject linkedSharedBar = null;
            if (activeSeries.tryMode >= 2 && owner.children != null) {
                for (int i = 0; i < owner.children.length; i++) {
                    SimObject ann = owner.children[i];
                    if (ann.name.equalsIgnoreCase(activeSeries.labelJ)) {
                        linkedSharedBar = ann;
                        break;
                    }
                }
            }
            if (linkedSharedBar == null) { // There is no display element - so it is a "normal" bar
                if (activeSeries.flagsA > 0) {
                    total += columnMap[activeSeries.flagsA - 1];
                }
                for (int j = activeSeries.sizeS; j < lastColumn; j++) {
                    total += columnMap[j];
                }

                // then we calculate where we are when we're clicking
                int pos = 0;
                if (activeSeries.flagsA > 0) {
                    pos += columnMap[activeSeries.flagsA - 1];
                }
                for (int j = activeSeries.sizeS; j < lastColumn && !(locx < pos * width / total); j++) {
                    pos += columnMap[j];
                    if (locx < pos * width / total) {
                        col = j;
                        break;
                    }
                }
                int rowTotal = 0;
                for (int i = 0; i < visibleCount; i++) {
                    rowTotal += rowMap[markers[i]];
                }
                int rowPos = 0;
                for (int i = 0; i < visibleCount && !(locy < rowPos * height / rowTotal); i++) {
                    rowPos += rowMap[markers[i]];
                    if (locy < rowPos * height / rowTotal) {
                        row = markers[i];
                        break;
                    }
                }
            } else { // cells have the fixed size of the linked object
                col = (int) (locx / linkedSharedBar.width);
                if (col < 0) {
                    col = 0;
                }
                if (col >= rowCount) {
                    col = rowCount - 1;
                }
                row = (int) (locy / linkedSharedBar.height);
                if (row < 0) {
                    row = 0;
                }
                if (row >= visibleCount) {
                    row = visibleCount - 1;
                }
                row = markers[row];
            }
        } else if (activeSeries.charCode <= 3) {
            scaleAxes(activeSeries, width, height);
            viewXMin = axisMin;
            viewXMax = xMax;
            viewYMin = baseScale;
            viewYMax = maxValue;
            int slotSpan;
            if (visibleColumnCount > 0) {
                int perColumn = (int) ((scale - activeSeries.barGap) / visibleColumnCount);
                if (perColumn <= 0) {
                    perColumn = 1;
                }
                slotSpan = perColumn * visibleColumnCount;
            } else {
                slotSpan = 1;
            }
            int index;
            int offset;
            if (!activeSeries.horizontal) {
                double rest;
                if (activeSeries.rotateR) {
                    double shifted = locx - 0.5 * width / nnn;
                    index = (int) Math.floor(shifted * nnn / width + 0.5);
                    rest = shifted - (double) (index * width) / nnn;
                } else if (nnn > 1) {
                    index = (int) Math.floor(locx * (nnn - 1) / width + 0.5);
                    rest = locx - (double) (index * width) / (nnn - 1);
                } else {
                    index = 0;
                    rest = 0.0;
                }
                if (!activeSeries.stacked && activeSeries.charCode == 3) {
                    offset = (int) (visibleColumnCount * (rest + slotSpan / 2.0) / slotSpan);
                } else {
                    // value under the pointer, then the column whose (summed) value is nearest
                    double value;
                    if (activeSeries.ifFlag) {
                        value = (baseScale - maxValue) * (locy - height / 10.0) / (height * 0.8) + maxValue;
                    } else {
                        value = (baseScale - maxValue) * locy / height + maxValue;
                    }
                    double best = 1E100;
                    int bestColumn = activeSeries.sizeS;
                    double sum = 0.0;
                    for (int c = activeSeries.sizeS; c < lastColumn; c++) {
                        if (!activeSeries.stacked) {
                            sum = seriesValue(c, index);
                        } else {
                            sum += seriesValue(c, index);
                        }
                        if (Math.abs(value - sum) < best) {
                            best = Math.abs(value - sum);
                            bestColumn = c;
                        }
                    }
                    offset = bestColumn - activeSeries.sizeS;
                }
            } else {
                double rest;
                if (activeSeries.ifFlag) {
                    double shifted = locy - 0.5 * height / nnn;
                    index = (int) Math.floor(shifted * nnn / height + 0.5);
                    rest = shifted - (double) (index * height) / nnn;
                } else if (nnn > 1) {
                    index = (int) Math.floor(locy * (nnn - 1) / height + 0.5);
                    rest = locy - (double) (index * height) / (nnn - 1);
                } else {
                    index = 0;
                    rest = 0.0;
                }
                if (!activeSeries.stacked && activeSeries.charCode == 3) {
                    offset = (int) (visibleColumnCount * (rest + slotSpan / 2.0) / slotSpan);
                } else {
                    double value;
                    if (activeSeries.rotateR) {
                        value = (maxValue - baseScale) * (locx - width / 10.0) / (width * 0.8) + baseScale;
                    } else {
                        value = (maxValue - baseScale) * locx / width + baseScale;
                    }
                    double best = 1E100;
                    int bestColumn = activeSeries.sizeS;
                    double sum = 0.0;
                    for (int c = activeSeries.sizeS; c < lastColumn; c++) {
                        if (!activeSeries.stacked) {
                            sum = seriesValue(c, index);
                        } else {
                            sum += seriesValue(c, index);
                        }
                        if (Math.abs(value - sum) < best) {
                            best = Math.abs(value - sum);
                            bestColumn = c;
                        }
                    }
                    offset = bestColumn - activeSeries.sizeS;
                }
            }
            if (index < 0) {
                index = 0;
            }
            if (index >= visibleCount) {
                index = visibleCount - 1;
            }
            row = markers[index];
            if (offset < 0) {
                offset = 0;
            }
            if (offset >= visibleColumnCount) {
                offset = visibleColumnCount - 1;
            }
            col = offset + activeSeries.sizeS;
        } else if (activeSeries.charCode == 6) { // "time series diagram"
            // which row do we need?
            scaleAxes(activeSeries, width, height);
            viewXMin = axisMin;
            viewXMax = xMax;
            viewYMin = baseScale;
            viewYMax = maxValue;
            if (activeSeries.rotateR) {
                double d3 = locx - 0.5 * width / (nnn + 1);
                int n = (int) (d3 * (nnn + 1) / width);
                locx = d3 - (double) (n * width) / (nnn + 1);
                row = n;
            } else {
                row = (int) (locx * nnn / width);
                locx = locx - (double) (row * width) / nnn;
            }
            if (activeSeries.ifFlag) {
                locy -= height / 10.0;
            }
            col = (int) (locy * visibleColumnCount / height);
            if (row < 0) {
                row = 0;
            }
            if (row >= visibleCount) {
                row = visibleCount - 1;
            }
            row = markers[row];
            if (col < 0) {
                col = 0;
            }
            if (col >= visibleColumnCount) {
                col = visibleColumnCount - 1;
            }
            col = col + activeSeries.sizeS;
            viewYMin = 0.0;
            viewYMax = 1.0;
            for (int i = firstRow; i <= totalPeriod; i++) {
                if (lastRow < 0 || !(numberAt(lastRow, i) <= 0.0)) {
                    double nth = numberAt(col, i);
                    if (nth < viewYMin) {
                        viewYMin = nth;
                    }
                    if (nth > viewYMax) {
                        viewYMax = nth;
                    }
                }
            }
            if (!activeSeries.extraE.equals("")) {
                viewYMin = ValueUtil.parseNumber(activeSeries.extraE);
            }
            if (!activeSeries.outputO.equals("")) {
                viewYMax = ValueUtil.parseNumber(activeSeries.outputO);
            }
        } else if (activeSeries.charCode == 4) {
            // "RingChart" = "pie chart": the ring picks the column, the angle the row
            double rightEdge = 0.0;
            double leftEdge = 0.0;

            int radius;
            if (width < height) { // take smallest dimension as radius
                radius = width / 2;
            } else {
                radius = height / 2;
            }
            int outer = radius - (activeSeries.offsetB / 2 + 2);
            int inner = outer * activeSeries.forMode / 100;
            if (inner >= outer) {
                inner = outer - 1;
            }

            double dx = locx - width / 2;
            double dy = locy - height / 2;
            if (Math.abs(dx) < 1.0 && Math.abs(dy) < 1.0) {
                return true;
            }
            // angle measured clockwise from the top
            double angle = ValueUtil.floorMod(Math.PI * 4 + Math.atan2(dx, -dy), Math.PI * 2);
            viewXMin = angle; // return for querying the value
            int ring = (int) (visibleColumnCount * (outer - Math.sqrt(dy * dy + dx * dx)) / (outer - inner));
            if (ring < 0) {
                ring = 0;
            }
            if (ring >= visibleColumnCount) {
                ring = visibleColumnCount - 1;
            }
            col = ring + activeSeries.sizeS;

            double sum = 0.0;
            for (int i = 0; i < visibleCount; i++) {
                sum += Math.abs(ValueUtil.parseNumber(cells[col * columnCount + markers[i]]));
            }
            if (sum < 1e-10) { // all values zero: give every slice the value 1
                sum = 0.0;
                for (int i = 0; i < visibleCount; i++) {
                    cells[col * columnCount + markers[i]] = "1";
                    sum += 1.0;
                }
            }

            // Now "row" - search in the "markers" as there rows MIGHT be skipped!
            double acc = 0.0;
            for (int i = 0; i < visibleCount; i++) {
                row = markers[i];
                acc += Math.abs(ValueUtil.parseNumber(cells[col * columnCount + row]));
                if (Math.PI * 2 * acc / sum > angle) {
                    break;
                }
            }
            // find the limits of the slice and which edge is nearer
            edgeState = 0;
            double running = 0.0;
            for (int i = 0; i < visibleCount; i++) {
                if (markers[i] == row) {
                    leftEdge = running; // left limit
                }
                running += Math.abs(ValueUtil.parseNumber(cells[col * columnCount + markers[i]]));
                if (markers[i] == row) {
                    rightEdge = running; // right limit
                }
            }
            double pos = angle * running / (Math.PI * 2);
            if (Math.abs(pos - leftEdge) < Math.abs(pos - rightEdge)) {
                edgeState = 1;
            }
        } else if (activeSeries.charCode == 5) {
            // only for Scatter charts
            fitAxes(activeSeries, width, height);
            viewXMin = axisMin;
            viewXMax = xMax;
            viewYMin = baseScale;
            viewYMax = maxValue;
            double x, y;
            double distance = 1e100d;

            if (activeSeries.rotateR) {
                x = axisMin + (xMax - axisMin) *
                    (locx - width / 10.0) / (width * 0.8);
            } else {
                x = axisMin + (xMax - axisMin) * locx / width;
            }
            if (activeSeries.ifFlag) {
                y = maxValue +
                    (baseScale - maxValue) *
                        (locy - height / 10.0) / (height * 0.8);
            } else {
                y = maxValue +
                    (baseScale - maxValue) * locy / height;
            }
            // ... search in the "markers" as there rows MIGHT be skipped!
            int col1 = activeSeries.sizeS;
            int col2 = activeSeries.sizeS + 1;
            if (col2 < rowCount) { // we need two columns for the click (X and Y)
                for (int i = 0; i < visibleCount; i++) {
                    double xv = x - ValueUtil.parseNumber(cells[col1 * columnCount + markers[i]]);
                    double yv = y - ValueUtil.parseNumber(cells[col2 * columnCount + markers[i]]);
                    if (xv * xv + yv * yv < distance) {
                        distance = xv * xv + yv * yv;
                        row = markers[i];
                        col = col1;
                    }
                }
            } else if (col1 < rowCount) { // only one column: it gives both X and Y
                for (int i = 0; i < visibleCount; i++) {
                    String s1 = cells[col1 * columnCount + markers[i]]; // Y value ==X value
                    double xv = x - ValueUtil.parseNumber(s1);
                    double yv = y - ValueUtil.parseNumber(s1);
                    if (xv * xv + yv * yv < distance) {
                        distance = xv * xv + yv * yv;
                        row = markers[i];
                        col = col1;
                    }
                }
            }
        }

        setSelection(row, col);
        if (row != -1 && col != -1) {
            lastValue = ValueUtil.parseNumber(cells[col * columnCount + row]);
        }

        return true;
    }

}
