package lanlezo;
import java.awt.Rectangle;

class ChartRenderer {
    SimObject owner;
    String[] cells;
    int rowCount;
    int columnCount;
    int[] cellKinds;
    int[] columnMap;
    SettingsRecord style;
    SpriteData[] items;
    double scaleFactor;
    double baseScale;
    double maxValue;
    boolean vertical;
    int baseIndex;
    int spanCount;
    int firstIndex;
    int lastRow;
    int gapWidth;
    boolean readOnly;
    boolean editable;
    int anchorColumn;
    int anchorRow;
    int focusRow = -1;
    int selectedIndex = -1;
    boolean dirty = false;
    String editBuffer = "";
    double zoom = 1.0;
    Rectangle bounds;

    // ============================================================ paintCell

    void paintCell(PixelCanvas canvas, Rectangle r, SpriteData l, int[] groupColsArr, int groupLen) {
        // Font size, 12 when unset
        int fontSize = style.tryCount;
        if (fontSize == 0) fontSize = 12;

        int origW = r.width, origH = r.height;
        int mTop = 0, mLeft = 0, mBot = 0, mRight = 0;

        // Set up restriction on cell size if sprite mode is active
        SimObject sprite = null;
        if (l.tryMode >= 2 && owner.children != null) {
            for (int _j = 0; _j < owner.children.length; _j++) {
                SimObject cArg = owner.children[_j];
                if (cArg.name.equalsIgnoreCase(l.labelJ)) { sprite = cArg; break; }
            }
        }

        // Apply the percentage margins
        Rectangle fillr = new Rectangle(r);
        if (l.elseMode > 0) {
            fillr.x += (r.width * l.elseMode + 50) / 100;
            fillr.width -= (r.width * l.elseMode + 50) / 100;
        }
        if (l.levelL > 0) {
            fillr.width -= (r.width * (100 - l.levelL) + 50) / 100;
        }
        if (l.valueV > 0) {
            fillr.y += (r.height * l.valueV + 50) / 100;
            fillr.height -= (r.height * l.valueV + 50) / 100;
        }
        if (l.edgeE > 0) {
            fillr.height -= (r.height * (100 - l.edgeE) + 50) / 100;
        }
        r = fillr;

        // Apply sprite restriction
        if (sprite != null) {
            int tmpsprite = (lastRow - firstIndex + (gapWidth != -1 ? 1 : 0) + 1) * sprite.width;
            if (tmpsprite < r.width) r.width = tmpsprite;
            tmpsprite = groupLen * sprite.height;
            if (tmpsprite < r.height) r.height = tmpsprite;
        }

        // Initialize sX and sY, base points for drawing
        int sX = r.x - canvas.bounds.x, sY = r.y - canvas.bounds.y;

        // Update bounding box
        bounds.add(r);

        // Do nothing if no points in this cell should be graphed
        if (r.width <= 0 || r.height <= 0) return;
        if (groupLen == 0 || rowCount == 0) return;

        // Sum of the row heights
        int total = 0;
        for (int _j = 0; _j < groupLen; _j++)
            if (groupColsArr != null)
                total += columnMap[groupColsArr[_j]];
            else
                total += columnMap[baseIndex + _j];

        // Sum of the column widths, including the label column
        int wtot = 0;
        if (gapWidth >= 0) wtot += cellKinds[gapWidth];
        for (int _i = firstIndex; _i <= lastRow; _i++)
            wtot += cellKinds[_i];

        fillRegion(canvas, l, r);

        // Now color the cells
        if (l.tryMode != 0 || l.gotoMode != 0) {
            PixelCanvas osrs = null;
            double osrsrotation = -1;
            if (sprite != null)
                osrs = new PixelCanvas(-sprite.width / 2, -sprite.height / 2, sprite.width, sprite.height);

            double scmin = 1E100, scmax = -1E100;
            if (l.extraE.equals("") || l.outputO.equals(""))
                for (int _j = 0; _j < groupLen; _j++) {
                    int _ii;
                    if (groupColsArr != null)
                        _ii = groupColsArr[_j];
                    else
                        _ii = baseIndex + _j;
                    for (int _i = firstIndex; _i <= lastRow; _i++) {
                        // Find minValue and maxValue
                        double _val = ValueUtil.parseNumber(textAt(_i, _ii));
                        if (_val < scmin) scmin = _val;
                        if (_val > scmax) scmax = _val;
                    }
                }
            if (!l.extraE.equals(""))
                scmin = ValueUtil.parseNumber(l.extraE);
            if (!l.outputO.equals(""))
                scmax = ValueUtil.parseNumber(l.outputO);

            int origj = 0; // Running vertical offset of the current row
            for (int _j = 0; _j < groupLen; _j++) {
                int _ii;
                if (groupColsArr != null)
                    _ii = groupColsArr[_j];
                else
                    _ii = baseIndex + _j;
                int cInd = 0;
                Rectangle fillR = r;
                int _cx, _cy, _cxf, _cyf;
                // (cx,cy,cxf,cyf are the corners of the current cell)
                // Calculate offsets
                if (osrs == null) {
                    _cy = r.height * origj / total + sY;
                    _cyf = r.height * (origj + columnMap[_ii]) / total + sY;
                    if (gapWidth != -1) cInd += cellKinds[gapWidth];
                } else {
                    _cy = origj + sY;
                    _cyf = _cy + sprite.height;
                    if (gapWidth != -1) cInd += sprite.width;
                }
                int _i;
                for (_i = firstIndex; _i <= lastRow; _i++) {
                    if (osrs == null) {
                        _cx = r.width * cInd / wtot + sX;
                        _cxf = r.width * (cInd + cellKinds[_i]) / wtot + sX;
                        fillR = new Rectangle(_cx, _cy, _cxf - _cx, _cyf - _cy);
                    } else {
                        _cx = cInd + sX;
                        _cxf = _cx + sprite.width;
                        fillR = new Rectangle(_cx, _cy, _cxf - _cx, _cyf - _cy);
                    }
                    double _val = ValueUtil.parseNumber(textAt(_i, _ii));
                    if (_val < scmin && (l.gotoMode == 1 || l.gotoMode == 3)) {
                        fillR.x += canvas.bounds.x;
                        fillR.y += canvas.bounds.y;

                        canvas.fillRect(fillR, l.widthJ | 0xff000000);
                    } else if (_val > scmax && (l.gotoMode == 2 || l.gotoMode == 3)) {
                        fillR.x += canvas.bounds.x;
                        fillR.y += canvas.bounds.y;

                        canvas.fillRect(fillR, l.caseMode | 0xff000000);
                    } else if (l.tryMode == 1) {
                        int _frac;
                        if (scmax == scmin) _frac = 0;
                        else _frac = (int) (4096 * (_val - scmin) / (scmax - scmin));
                        if (_frac < 0) _frac = 0;
                        if (_frac > 4096) _frac = 4096;
                        int _color = blendColors(l.countN, l.weightW, _frac, 4096);

                        fillR.x += canvas.bounds.x;
                        fillR.y += canvas.bounds.y;

                        canvas.fillRect(fillR, _color | 0xff000000);
                    } else if (osrs != null) {
                        // Draw sprite
                        double _index = _val;
                        if (_index < 0) _index = 0;
                        if (_index > sprite.frameNames.length - 1)
                            _index = sprite.frameNames.length - 1;
                        // Redraw the sprite only when the frame index has changed
                        if (_index != osrsrotation) {
                            osrsrotation = _index;
                            osrs.fill(0);
                            sprite.drawScaled(sprite, osrs, _index, 1.0, 1.0, null);
                        }
                        fillR.x += canvas.bounds.x;
                        fillR.y += canvas.bounds.y;
                        if (fillR.intersects(canvas.bounds))
                            osrs.composite(canvas, fillR.intersection(canvas.bounds));
                    }
                    if (osrs == null) cInd += cellKinds[_i];
                    else cInd += sprite.width;
                }
                if (osrs == null) origj += columnMap[_ii];
                else origj += sprite.height;
            }

            if (osrs != null) {
                @SuppressWarnings("unused") Object tmpimg = null;
            }
        }

        // Now draw the vertical lines and horizontal lines
        int wid = 0xff000000 | style.newCount;
        int typ = style.doCount;
        int len = style.forCount;
        if (len <= 0) len = 1;
        if (!l.doFlag) {
            int cy = 0;
            for (int _j = 0; _j < groupLen; _j++) {
                int _ii;
                if (groupColsArr != null)
                    _ii = groupColsArr[_j];
                else
                    _ii = baseIndex + _j;
                if (_j == 0) {
                    cy = columnMap[_ii];
                } else {
                    int cy1;
                    if (sprite == null)
                        cy1 = r.height * cy / total;
                    else
                        cy1 = _j * sprite.height;
                    drawLine(canvas, sX, cy1 + sY,
                            sX + r.width, cy1 + sY,
                            len, typ, wid);
                    cy += columnMap[_ii];
                }
            }
        }
        wid = 0xff000000 | style.longCount;
        typ = style.caseCode;
        len = style.charCode;
        if (len <= 0) len = 1;
        if (!l.gateG) {
            int cx = 0;
            // Start point
            if (gapWidth >= 0 && sprite == null) {
                cx = cellKinds[gapWidth];
                int cx1 = r.width * cx / wtot;
                drawLine(canvas, cx1 + sX, sY, cx1 + sX, sY + r.height, len, typ, wid);
            }
            cx += cellKinds[firstIndex];
            for (int _i = firstIndex + 1; _i <= lastRow; _i++) {
                int cx1;
                if (sprite == null)
                    cx1 = r.width * cx / wtot;
                else
                    cx1 = (_i - firstIndex) * sprite.width;
                drawLine(canvas, cx1 + sX, sY, cx1 + sX, sY + r.height, len, typ, wid);
                cx += cellKinds[_i];
            }
        }

        // Draw box around the area
        wid = 0xff000000 | style.alpha;
        typ = style.iconCode;
        len = style.opacityCode;
        if (len <= 0) len = 1;
        int start = sX - len / 2;
        int end = sX + r.width + (len - 1) / 2;
        drawLine(canvas, start, sY, end, sY, len, typ, wid);
        drawLine(canvas, start, sY + r.height, end, sY + r.height, len, typ, wid);
        start = sY - len / 2;
        end = sY + r.height + (len - 1) / 2;
        drawLine(canvas, sX, start, sX, end, len, typ, wid);
        drawLine(canvas, sX + r.width, start, sX + r.width, end, len, typ, wid);

        // Draw text on graph
        String fmt = l.altA.trim();
        int brk = l.fillF;
        int offy = 0;
        if (!l.keyK) {
            for (int _j = 0; _j < groupLen; _j++) {
                int _ii;
                if (groupColsArr != null)
                    _ii = groupColsArr[_j];
                else
                    _ii = baseIndex + _j;
                int _cy;
                if (l.mMode == 0)
                    _cy = sY + 4;
                else if (l.mMode == 1)
                    _cy = sY + (r.height * columnMap[_ii] / total - fontSize) / 2;
                else
                    _cy = sY + (r.height * columnMap[_ii] / total - fontSize - 4);
                int cx = 0;
                for (int _i = firstIndex - 1; _i <= lastRow; _i++) {
                    int ii = _i;
                    if (ii == firstIndex - 1)
                        if (gapWidth > -1) ii = gapWidth;
                        else continue;
                    int textY = r.height * offy / total + _cy;
                    String text = textAt(ii, _ii);
                    if (ValueUtil.isNumeric(text))
                        if (fmt.length() != 0)
                            text = ValueUtil.formatWithPattern(fmt, ValueUtil.parseNumber(text));
                        else {
                            int sp = fontSize * 30 / 2;
                            int nums = (20 * r.width * cellKinds[ii] / wtot - sp) / sp;
                            if (text.length() > nums)
                                text = ValueUtil.formatWithDigits(ValueUtil.parseNumber(text), nums);
                        }
                    int _cx = r.width * cx / wtot + sX;
                    int _cxf = r.width * cellKinds[ii] / wtot - 1;

                    if (_i == selectedIndex && _ii == focusRow && text.length() == 0)
                        text = " ";
                    if (dirty && _i == selectedIndex &&
                            _ii == focusRow)
                        if (editBuffer.length() > 0)
                            text = editBuffer;
                        else
                            text = " ";
                    if (brk == 0) _cx += fontSize / 2;
                    else if (brk == 2) _cx -= fontSize / 2;
                    if (_i == selectedIndex && _ii == focusRow) {
                        renderLabel(canvas, text, fontSize, false, brk, _cx, textY, _cxf, true);
                    } else {
                        renderLabel(canvas, text, fontSize, false, brk, _cx, textY, _cxf, false);
                    }
                    cx += cellKinds[ii];
                }
                offy += columnMap[_ii];
            }
        }

        // Draw caption text
        String _cstr = l.textC;
        int _fsize = l.yMode;
        if (_fsize == 0) _fsize = 12;
        if (!_cstr.trim().equals(""))
            renderLabel(canvas, _cstr, _fsize,
                    false, 1, sX, sY - _fsize - style.opacityCode - 4, r.width, false);

        // Draw data text
        _cstr = l.dataD;
        _fsize = l.groupG;
        if (_fsize == 0) _fsize = 12;
        if (!_cstr.trim().equals("")) {
            renderLabel(canvas, _cstr, _fsize, true, 1,
                    sX - _fsize - style.opacityCode - 5, sY, r.height, false);
        }
    }

    // ============================================================ paintSeries

    void paintSeries(PixelCanvas canvas, Rectangle r, SpriteData l, int[] groupColsArr, int groupLen) {
        double lastk = 0.0;
        int origW = r.width, origH = r.height;

        // Apply the percentage margins
        Rectangle fillr = new Rectangle(r);
        if (l.elseMode > 0) {
            fillr.x += (r.width * l.elseMode + 50) / 100;
            fillr.width -= (r.width * l.elseMode + 50) / 100;
        }
        if (l.levelL > 0) {
            fillr.width -= (r.width * (100 - l.levelL) + 50) / 100;
        }
        if (l.valueV > 0) {
            fillr.y += (r.height * l.valueV + 50) / 100;
            fillr.height -= (r.height * l.valueV + 50) / 100;
        }
        if (l.edgeE > 0) {
            fillr.height -= (r.height * (100 - l.edgeE) + 50) / 100;
        }
        r = fillr;

        // Initialize sX and sY, base points for drawing
        int sX = r.x - canvas.bounds.x, sY = r.y - canvas.bounds.y;

        // Update bounding box
        bounds.add(r);

        // Do nothing if no points in this cell should be graphed
        if (r.width <= 0 || r.height <= 0) return;
        if (groupLen == 0 || rowCount == 0) return;

        fillRegion(canvas, l, r);

        // Compute the value scale
        scaleAxes(l, r.width, r.height);
        // Lay out the plotting area
        Rectangle areaRect = layoutRegion(canvas, l, r, groupColsArr, groupLen);
        int wid = areaRect.width, hgt = areaRect.height;
        int x = areaRect.x - canvas.bounds.x, y = areaRect.y - canvas.bounds.y;

        // Now draw the points
        if (wid <= 0 || hgt <= 0) return;
        IntList kxs = new IntList(), lys = new IntList();
        for (int _i = firstIndex; _i <= lastRow; _i++) {
            for (int _j = 0; _j < groupLen; _j++) {
                int _ii;
                if (groupColsArr != null)
                    _ii = groupColsArr[_j];
                else
                    _ii = baseIndex + _j;
                int kx;
                if (!vertical) {
                    if (groupLen <= 1) kx = (int) (wid / 2.0 + x + 0.5);
                    else kx = (int) ((double) wid * _j / (groupLen - 1) + x + 0.5);
                } else {
                    if (groupLen <= 1) kx = (int) (hgt / 2.0 + y + 0.5);
                    else kx = (int) ((double) hgt * _j / (groupLen - 1) + y + 0.5);
                }
                double ky;
                if (!l.visibleD) {
                    if (cells[_i * columnCount + _ii].length() == 0) continue;
                    ky = ValueUtil.parseNumber(cells[_i * columnCount + _ii]);
                    lastk = baseScale;
                } else {
                    ky = 0;
                    for (int _iii = firstIndex; _iii <= _i; _iii++) {
                        if (_iii == _i) lastk = ky;
                        ky += numberAt(_iii, _ii);
                    }
                }

                if (Math.abs(maxValue - baseScale) < 1e-10) {
                    ky = hgt - hgt * (ky - baseScale) + y + 0.5; // Zeroed data
                    lastk = hgt - hgt * (lastk - baseScale) + y + 0.5; // Zeroed data
                } else if (!vertical) {
                    ky = hgt - hgt * (ky - baseScale) / (maxValue - baseScale) + y + 0.5;
                    lastk = hgt - hgt * (lastk - baseScale) / (maxValue - baseScale) + y + 0.5;
                } else {
                    ky = wid * (ky - baseScale) / (maxValue - baseScale) + x + 0.5;
                    lastk = wid * (lastk - baseScale) / (maxValue - baseScale) + x + 0.5;
                }
                if (Math.abs(ky) > 100000) ky = 100000 * (ky > 0 ? 1 : -1); // Correct errors in double
                if (Math.abs(lastk) > 100000) lastk = 100000 * (lastk > 0 ? 1 : -1); // precision
                int isty = (int) Math.floor(ky), istlasty = (int) Math.floor(lastk);
                kxs.add(kx);
                kxs.add(isty);
                lys.add(istlasty);
            }
            drawPolyline(canvas, kxs, l, _i - firstIndex, 0);
            drawPoints(canvas, kxs, l, _i - firstIndex, 0);
            kxs.size = 0;
            lys.size = 0;
        }
        kxs = null;
        lys = null;
    }
}
