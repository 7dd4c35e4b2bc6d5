package lanlezo;
import java.awt.Rectangle;

class ObjectHandler {
    SimObject owner;
    String[] cells;         // cell data (rows × columns, row-major)
    int rowCount;
    int columnCount;
    int[] columnIndices;
    Style style;
    SpriteData[] items;
    double zMin;
    double xMax;
    double xStep;
    double yMin;
    double yMax;
    double yStep;
    boolean swapAxes;
    int leftCol;
    int rightCol;
    int topRow;
    int rawTopRow;
    int rawBottomRow;
    int mode;
    boolean changed;
    boolean active;
    double position;
    int count;
    boolean ready;
    SpriteData current;
    int[] markers = null;
    int selectedIndex = -1;
    String editBuffer = "";
    double scale = 1.0;
    Rectangle bounds;

    void drawSignalRows(Surface surface, Rectangle rect, SpriteData spec, int[] columnMap, int columnsShown) {
        Surface frameSurface = null;
        int width = rect.width;
        int height = rect.height;
        Rectangle area = new Rectangle(rect);
        // margins are given as percentages of the full rectangle
        if (spec.leftMargin > 0) {
            area.x += (width * spec.leftMargin + 50) / 100;
            area.width -= (width * spec.leftMargin + 50) / 100;
        }
        if (spec.rightMargin > 0) {
            area.width -= (width * (100 - spec.rightMargin) + 50) / 100;
        }
        if (spec.topMargin > 0) {
            area.y += (height * spec.topMargin + 50) / 100;
            area.height -= (height * spec.topMargin + 50) / 100;
        }
        if (spec.bottomMargin > 0) {
            area.height -= (height * (100 - spec.bottomMargin) + 50) / 100;
        }
        int areaWidth = area.width;
        int areaHeight = area.height;
        int offsetX = area.x - surface.clip.x;
        int offsetY = area.y - surface.clip.y;
        bounds.add(area);
        if (areaWidth > 0 && areaHeight > 0) {
            if (columnsShown != 0 && rowCount != 0) {
                drawBackground(surface, spec, area);
                scaleAxes(spec, areaWidth, areaHeight);
                Rectangle plot = layoutPlot(surface, spec, area, columnMap, columnsShown);
                int plotWidth = plot.width;
                int plotHeight = plot.height;
                int plotX = plot.x - surface.clip.x;
                int plotY = plot.y - surface.clip.y;
                if (plotWidth > 0 && plotHeight > 0) {
                    SimObject sprite = null;
                    CoordList path = new CoordList();
                    int fontSize = style.tryCount;
                    if (fontSize == 0) {
                        fontSize = 12;
                    }
                    for (int row = rawTopRow; row <= rawBottomRow; row++) {
                        int rowOffset = plotHeight * (row - rawTopRow) / (rawBottomRow - rawTopRow + 1);
                        int rowHeight = plotHeight / (rawBottomRow - rawTopRow + 1);
                        int top = rowOffset + spec.padding + plotY;
                        int bottom = rowOffset + rowHeight - spec.padding + plotY;
                        int textBase = 2 * top + (8 * rowHeight / 10 - fontSize);
                        String runValue = "";
                        int runStart = 0;
                        double shownFrame = -1.0;
                        String value = "";
                        // one extra step closes the last run of equal values
                        for (int step = 0; step <= columnsShown; step++) {
                            if (step < columnsShown) {
                                int column;
                                if (columnMap != null) {
                                    column = columnMap[step];
                                } else {
                                    column = leftCol + step;
                                }
                                value = cells[row * columnCount + column];
                            }
                            int x = (int) ((double) plotWidth * step / columnsShown + plotX + 0.5);
                            if (!value.equals(runValue) || step == columnsShown) {
                                if (step == 0) {
                                    runStart = x;
                                    runValue = value;
                                } else {
                                    if (runValue.trim().length() != 0) {
                                        if (!runValue.equals("0") && !runValue.equals("1")) {
                                            if (spec.fillMode >= 2 && owner.children != null && sprite == null) {
                                                for (int k = 0; k < owner.children.length; k++) {
                                                    SimObject candidate = owner.children[k];
                                                    if (candidate.name.equalsIgnoreCase(spec.spriteName)) {
                                                        sprite = candidate;
                                                        break;
                                                    }
                                                }
                                                if (sprite != null) {
                                                    frameSurface = new Surface(-sprite.width / 2, -sprite.height / 2,
                                                            sprite.width, sprite.height);
                                                    shownFrame = -1.0;
                                                }
                                            }
                                            // outline of the value box
                                            path.add(runStart);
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
                                            if (spec.fillMode == 1) {
                                                int shade;
                                                if (!spec.gradient) {
                                                    shade = 0;
                                                } else {
                                                    shade = 4096 * (row - rawTopRow) / (rawBottomRow - rawTopRow + 1);
                                                }
                                                int color = blendColor(spec.startColor, spec.endColor, shade, 4096);
                                                Rectangle cell = new Rectangle(runStart, top, x - runStart, bottom - top);
                                                cell.x += surface.clip.x;
                                                cell.y += surface.clip.y;
                                                surface.fillRect(cell, color | 0xff000000);
                                            }
                                            if (sprite != null) {
                                                double frame = ValueUtil.parseNumber(runValue);
                                                if (frame < 0.0) {
                                                    frame = 0.0;
                                                }
                                                if (frame > sprite.frames.length - 1) {
                                                    frame = sprite.frames.length - 1;
                                                }
                                                if (frame != shownFrame) {
                                                    shownFrame = frame;
                                                    frameSurface.clear(0);
                                                    sprite.render(sprite, frameSurface, frame, 1.0, 1.0, null);
                                                }
                                                Rectangle cell = new Rectangle(runStart, top, x - runStart, bottom - top);
                                                cell.x += surface.clip.x;
                                                cell.y += surface.clip.y;
                                                if (cell.intersects(surface.clip)) {
                                                    frameSurface.drawOnto(surface, cell.intersection(surface.clip));
                                                }
                                            } else {
                                                drawText(surface, runValue, fontSize, false, 0, runStart + fontSize / 4 + 1,
                                                        textBase / 2 + fontSize / 10, x - runStart, false);
                                            }
                                        } else {
                                            // "0" and "1" are drawn as a low or high signal line
                                            if (runValue.equals("0")) {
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
                                    if (path.size != 0) {
                                        drawPolyline(surface, path, spec, row - rawTopRow, 0);
                                        path.size = 0;
                                    }
                                    runStart = x;
                                    runValue = value;
                                }
                            }
                        }
                    }
                    if (frameSurface != null) {
                        Object released = null;
                    }
                    Object released = null;
                }
            }
        }
    }

    void scaleAxes(SpriteData spec, int width, int height) {
        boolean hasXStep;
        boolean hasYMin;
        boolean hasYMax;
        boolean hasYStep;
        double xStepValue;
        double yStepValue;
        if (swapAxes && spec.charCode >= 1 && spec.charCode <= 3) {
            boolean hasXMin = spec.extraE.trim().length() != 0;
            boolean hasXMax = spec.outputO.trim().length() != 0;
            hasXStep = spec.itemI.trim().length() != 0;
            hasYMin = spec.infoI.trim().length() != 0;
            hasYMax = spec.newName.trim().length() != 0;
            hasYStep = spec.hintH.trim().length() != 0;
            yMin = ValueUtil.parseNumber(spec.infoI);
            yMax = ValueUtil.parseNumber(spec.newName);
            xStepValue = ValueUtil.parseNumber(spec.itemI);
            yStepValue = ValueUtil.parseNumber(spec.hintH);
        } else {
            boolean hasXMin = spec.infoI.trim().length() != 0;
            boolean hasXMax = spec.newName.trim().length() != 0;
            hasXStep = spec.hintH.trim().length() != 0;
            hasYMin = spec.extraE.trim().length() != 0;
            hasYMax = spec.outputO.trim().length() != 0;
            hasYStep = spec.itemI.trim().length() != 0;
            yMin = ValueUtil.parseNumber(spec.extraE);
            yMax = ValueUtil.parseNumber(spec.outputO);
            xStepValue = ValueUtil.parseNumber(spec.hintH);
            yStepValue = ValueUtil.parseNumber(spec.itemI);
        }
        topRow = spec.intValue - 1;
        if (topRow >= rowCount) {
            topRow = -1;
        }
        leftCol = spec.byteValue;
        rightCol = spec.nullValue - 1;
        if (rightCol < 0 || rightCol >= columnCount) {
            rightCol = columnCount - 1;
        }
        if (rightCol - leftCol < columnCount - 1) {
            int colSpan = rightCol - leftCol + 1;
            // while animating, the visible window of columns follows the frame time
            if (owner.frameTime != 0.0) {
                leftCol = (int) (owner.frameTime * colSpan + 0.5);
                rightCol = leftCol + colSpan - 1;
                if (leftCol >= columnCount) {
                    leftCol = columnCount - 1;
                }
                if (rightCol >= columnCount) {
                    rightCol = columnCount - 1;
                }
            }
        }
        rawTopRow = spec.sizeS;
        rawBottomRow = spec.posX - 1;
        if (rawBottomRow < 0 || rawBottomRow >= rowCount) {
            rawBottomRow = rowCount - 1;
        }
        zMin = 0.0;
        if (topRow >= 0) {
            // only columns whose marker row is positive are counted
            xMax = -1.0;
            for (int col = leftCol; col <= rightCol; col++) {
                if (!(numberAt(topRow, col) <= 0.0)) {
                    xMax += 1.0;
                }
            }
        } else {
            xMax = rightCol - leftCol;
        }
        xStep = xStepValue;
        if (spec.charCode == 6) {
            xMax += 1.0;
        }
        if (xMax == 0.0) {
            xMax = 1.0;
        }
        double xRange = Math.abs(xMax - zMin);
        if (xRange == 0.0) {
            xMax += 1.0;
            xStep = 1.0;
        } else if (hasXStep) {
            xStep = xStepValue;
            if (xStep == 0.0) {
                xStep = 1.0;
            }
        } else {
            int ticks;
            if (!swapAxes) {
                ticks = width / (3 * style.tryCount + 1);
            } else {
                ticks = height / (3 * style.tryCount + 1);
            }
            if (ticks <= 0) {
                ticks = 1;
            }
            xStep = Math.ceil(xRange / ticks);
        }
        if (!hasYMin || !hasYMax) {
            double low = 1E300;
            double high = -1E300;
            if (spec.visibleD) {
                // stacked: the highest column sum gives the top
                for (int col = leftCol; col <= rightCol; col++) {
                    if (topRow < 0 || !(numberAt(topRow, col) <= 0.0)) {
                        double sum = 0.0;
                        for (int row = rawTopRow; row <= rawBottomRow; row++) {
                            sum += numberAt(row, col);
                        }
                        if (sum > high) {
                            high = sum;
                        }
                    }
                }
                low = 0.0;
            } else {
                for (int col = leftCol; col <= rightCol; col++) {
                    if (topRow < 0 || !(numberAt(topRow, col) <= 0.0)) {
                        for (int row = rawTopRow; row <= rawBottomRow; row++) {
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
        if (yRange == 0.0) {
            yMax += 1.0;
            yStep = 1.0;
        } else {
            if (hasYStep) {
                yStep = yStepValue;
                if (yStep == 0.0) {
                    yStep = 1.0;
                }
                if ((int) (yRange / yStep) > 100) {
                    yStep = yRange / 100.0;
                }
            } else {
                int ticks;
                if (!swapAxes) {
                    ticks = height / (3 * style.tryCount + 1);
                } else {
                    ticks = width / (3 * style.tryCount + 1);
                }
                if (ticks <= 0) {
                    ticks = 1;
                }
                yStep = yRange / ticks;
                // round the step down to a multiple of a power of ten
                double power = Math.pow(10.0, Math.ceil(Math.log(Math.abs(yStep)) / 2.302585092994046 - 1.0));
                yStep -= ValueUtil.floorMod(yStep, power);
            }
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

    void fitAxes(SpriteData spec, int width, int height) {
        boolean hasXMin = spec.infoI.trim().length() != 0;
        boolean hasXMax = spec.newName.trim().length() != 0;
        boolean hasYMin = spec.extraE.trim().length() != 0;
        boolean hasYMax = spec.outputO.trim().length() != 0;
        int markerRow = spec.intValue - 1;
        if (markerRow >= rowCount) {
            markerRow = -1;
        }
        int firstCol = spec.byteValue;
        int lastCol = spec.nullValue - 1;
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
        int firstRow = spec.sizeS;
        int lastRow = spec.posX;
        if (lastRow == 0 || lastRow >= rowCount) {
            lastRow = columnCount - 1;
        }
        zMin = ValueUtil.parseNumber(spec.infoI);
        xMax = ValueUtil.parseNumber(spec.newName);
        // x values come from the first row of the range
        if (spec.infoI.trim().length() == 0 || spec.newName.trim().length() == 0) {
            double low = 1E300;
            double high = -1E300;
            for (int col = firstCol; col <= lastCol; col++) {
                if (markerRow < 0 || !(numberAt(markerRow, col) <= 0.0)) {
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
            if (spec.infoI.trim().length() != 0) {
                low = zMin;
            }
            if (spec.newName.trim().length() != 0) {
                high = xMax;
            }
            double span = high - low;
            if (spec.infoI.trim().length() == 0) {
                if (low >= 0.0) {
                    zMin = 0.0;
                } else {
                    zMin = low - span * 0.05;
                }
            }
            if (spec.newName.trim().length() == 0) {
                if (high <= 0.0) {
                    xMax = 0.0;
                } else {
                    xMax = high + span * 0.05;
                }
            }
        }
        double xRange = Math.abs(xMax - zMin);
        if (xRange == 0.0) {
            xMax += 1.0;
            xStep = 1.0;
        } else if (spec.hintH.trim().length() != 0) {
            xStep = ValueUtil.parseNumber(spec.hintH);
            if (xStep == 0.0) {
                xStep = 1.0;
            }
            if ((int) (xRange / xStep) > 100) {
                xStep = xRange / 100.0;
            }
        } else {
            int ticks = width / (3 * style.tryCount + 1);
            if (ticks <= 0) {
                ticks = 1;
            }
            xStep = xRange / ticks;
            double power = Math.pow(10.0, Math.ceil(Math.log(Math.abs(xStep)) / 2.302585092994046 - 1.0));
            xStep -= ValueUtil.floorMod(xStep, power);
        }
        yMin = ValueUtil.parseNumber(spec.extraE);
        yMax = ValueUtil.parseNumber(spec.outputO);
        // y values come from the row after the first, if there is one
        if (spec.extraE.trim().length() == 0 || spec.outputO.trim().length() == 0) {
            double low = 1E300;
            double high = -1E300;
            for (int col = firstCol; col <= lastCol; col++) {
                if (markerRow < 0 || !(numberAt(markerRow, col) <= 0.0)) {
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
            if (spec.extraE.trim().length() != 0) {
                low = yMin;
            }
            if (spec.outputO.trim().length() != 0) {
                high = yMax;
            }
            double span = high - low;
            if (spec.extraE.trim().length() == 0) {
                if (low >= 0.0) {
                    yMin = 0.0;
                } else {
                    yMin = low - span * 0.05;
                }
            }
            if (spec.outputO.trim().length() == 0) {
                if (high <= 0.0) {
                    yMax = 0.0;
                } else {
                    yMax = high + span * 0.05;
                }
            }
        }
        double yRange = Math.abs(yMax - yMin);
        if (yRange == 0.0) {
            yMax += 1.0;
            yStep = 1.0;
        } else {
            if (spec.itemI.trim().length() != 0) {
                yStep = ValueUtil.parseNumber(spec.itemI);
                if (yStep == 0.0) {
                    yStep = 1.0;
                }
                if ((int) (yRange / yStep) > 100) {
                    yStep = yRange / 100.0;
                }
            } else {
                int ticks = height / (3 * style.tryCount + 1);
                if (ticks <= 0) {
                    ticks = 1;
                }
                yStep = yRange / ticks;
                double power = Math.pow(10.0, Math.ceil(Math.log(Math.abs(yStep)) / 2.302585092994046 - 1.0));
                yStep -= ValueUtil.floorMod(yStep, power);
            }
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
