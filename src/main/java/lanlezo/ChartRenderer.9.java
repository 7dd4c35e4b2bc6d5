package lanlezo;
import java.awt.Point;
import java.awt.Rectangle;

class ChartRenderer {

    AppHost owner;

    String[] cells;
    String[] formulas;
    int rowCount;
    int columnCount;
    int[] cellKinds;
    CellSpec[] allSeries;

    Rectangle bounds2;
    CellSpec activeSeries;

    int selectedIndex = -1;
    int focusRow = -1;

    double lastValue;
    Point anchor;

    double axisMin;
    double xMax;

    boolean dirty = false;
    boolean active;

    int baseIndex;
    int lastColumn;
    int firstIndex;
    int lastRow;

    String editBuffer = "";

    int visibleCount = 0;           // Number of visible data items
    int[] markers = null;           // Array of visible column indices

    int flagCount;
    int count;
    double paddingLeft;
    double paddingRight;
    double angleMax;


    boolean changed;
    int edgeState = 0;
    double dialAngle;

    int cachedIndex = 0;
    int cachedColumn = 0;

    int bottomMarginPct = 0;

    // Keyboard input: Enter moves to the next cell, typed characters edit the buffer,
    // arrow keys move the selection or step the selected value.
    boolean handleKey(double mx, double my, int kc, char c, boolean dbl) {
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

        if (focusRow == -1 || selectedIndex == -1) {
            this.selectAt(mx, my, true);
            changed = false;
        }
        if (focusRow == -1 || selectedIndex == -1) return false;

        if (dbl) return true;

        if (kc != 38 && kc != 40 && kc != 37 && kc != 39) {
            if (c == 10) {        // ENTER -> commit and move on
                int r = focusRow; int ri = selectedIndex;
                this.flushEdit(true);
                if (r + 1 > this.lastColumn) { r = this.baseIndex; if (++ri > this.lastRow) ri = this.firstIndex; }
                else r += 1;
                this.setSelection(r, ri);
                return true;
            }
            boolean acc = false;
            if (!dirty && (((int)c & 0xff) >= 32 || kc == 8 || kc == 127 || c == 127)) { this.clearEdit(); acc = true; }
            switch (kc) {
                case 8:   if (editBuffer.length() > 0) { editBuffer = editBuffer.substring(0, editBuffer.length()-1); acc = true; } break;
                case 127: editBuffer = ""; c = 0; acc = true; break;
            }
            switch (c) {
                case 127: editBuffer = ""; c = 0; acc = true; break;
            }
            if (((int)c & 0xff) >= 32) { editBuffer = editBuffer + c; acc = true; }
            if (acc) { owner.view.needsRedraw = true; owner.postEvent(115); }
            return true;
        }
        if (activeSeries.charCode == 0 && !owner.applet.g_ShiftKey_DownF) {
            int r = focusRow; int ri = selectedIndex;
            if (kc == 37) { if (--ri < 0) ri = this.rowCount - 1; }
            else if (kc == 38) { if (--r < 0) { r = this.columnCount - 1; if (--ri < 0) ri = this.rowCount - 1; } }
            else if (kc == 39) { if (++ri >= this.rowCount) ri = 0; }
            else if (kc == 40) { if (++r >= this.columnCount) { r = 0; if (++ri >= this.rowCount) ri = 0; } }
            this.setSelection(r, ri);
        } else {
            double vmin = 0.0, vmax = 100.0;
            this.flushEdit(true);
            String orig = cells[this.selectedIndex * this.columnCount + focusRow];
            boolean hasLow = false, hasHi = false;
            if (activeSeries.extraE.length() != 0) { vmin = ValueUtil.parseNumber(activeSeries.extraE); hasLow = true; }
            if (activeSeries.outputO.length() != 0) { vmax = ValueUtil.parseNumber(activeSeries.outputO); hasHi  = true; }
            double step = 1.0;
            if (activeSeries.itemI.length() != 0) { step = ValueUtil.parseNumber(activeSeries.itemI); if (step == 0.0) step = 1.0; }
            double val = ValueUtil.parseNumber(orig);
            double nv = val;
            if (kc != 38 && kc != 39) {
                if (kc == 40 || kc == 37) {
                    if (activeSeries.charCode == 0 && kc == 40) nv = val - 1.0 * step;
                    else if (owner.applet.g_ShiftKey_DownF) nv = val - 10.0 * step;
                    else nv = val - 1.0 * step;
                }
            } else if (activeSeries.charCode == 0 && kc == 38) nv = val + 1.0 * step;
            else if (owner.applet.g_ShiftKey_DownF) nv = val + 10.0 * step;
            else nv = val + 1.0 * step;
            double outv;
            if (nv > val) outv = Math.floor(nv / Math.abs(step)) * Math.abs(step);
            else outv = Math.ceil(nv / Math.abs(step)) * Math.abs(step);
            if (hasLow && outv < vmin) outv = vmin;
            if (hasHi && outv > vmax) outv = vmax;
            String rhs = ValueUtil.toNumString(outv);
            if (!cells[this.selectedIndex * this.columnCount + focusRow].equals(rhs)) {
                cells[this.selectedIndex * this.columnCount + focusRow] = rhs;
                owner.notifyChange(14);
                owner.view.needsRedraw = true;
                owner.postEvent(115);
            }
        }
        return true;
    }

    boolean finishDrag(double mx, double my) {
        if (changed) this.updateDrag(mx, my);
        changed = false;
        return activeSeries != null;
    }

    // Mouse drag: updates the selected cells according to the control type of the active series.
    boolean updateDrag(double mx, double my) {
        if (!changed) return false;
        if (focusRow == -1 || selectedIndex == -1) return true;
        int rcount0 = activeSeries.posX == 0 ? rowCount : activeSeries.posX;
        int ric = activeSeries.nullValue - 1;
        int firstActive = (ric < 0 || ric >= this.columnCount) ? this.columnCount - 1 : ric;
        int heldCol = activeSeries.intValue - 1;
        if (heldCol >= rowCount) heldCol = -1;
        double mx2 = mx - bounds2.x;
        double my2 = my - bounds2.y;
        int aw = bounds2.width;
        int ah = bounds2.height;
        if (activeSeries.charCode != 0) {
            if (mx2 < 0.0) mx2 = 0.0; if (mx2 > aw) mx2 = aw;
            if (my2 < 0.0) my2 = 0.0; if (my2 > ah) my2 = ah;
        }
        if (activeSeries.charCode == 0) {
            // vertical mouse movement steps the value
            String raw = this.cells[this.selectedIndex * this.columnCount + focusRow].trim();
            if (raw.length() != 0) {
                char start = raw.charAt(0);
                if (start != '.' && start != '-' && start != '+' && (start < '0' || start > '9'))
                    return true;
            }
            double vmin = 0.0, vmax = 0.0, step = -1.0;
            boolean hasLow = false, hasHi = false;
            if (activeSeries.extraE.length() != 0) { vmin = ValueUtil.parseNumber(activeSeries.extraE); hasLow = true; }
            if (activeSeries.outputO.length() != 0) { vmax = ValueUtil.parseNumber(activeSeries.outputO); hasHi  = true; }
            if (activeSeries.itemI.length() != 0) { step = -ValueUtil.parseNumber(activeSeries.itemI); if (step == 0.0) step = -1.0; }
            int dr2 = owner.applet.SimMainF.mouseY - anchor.y;
            if (dr2 == 0) return true;
            int dc2 = Math.abs(owner.applet.SimMainF.mouseX - anchor.x);
            if (dc2 > 10) dr2 = (int)Math.floor((double)dr2 / (0.5 * (dc2 - 5)) + 0.5);
            double refv = step * (double)dr2 + step * Math.floor(this.lastValue / step + 0.5);
            if (hasLow && refv < vmin) { refv = vmin; anchor.y = owner.applet.SimMainF.mouseY; this.lastValue = refv; }
            if (hasHi && refv > vmax) { refv = vmax; anchor.y = owner.applet.SimMainF.mouseY; this.lastValue = refv; }
            anchor.y = owner.applet.SimMainF.mouseY;
            this.lastValue = refv;
            String outv = ValueUtil.toNumString(refv);
            if (!cells[this.selectedIndex * this.columnCount + focusRow].equals(outv)) {
                cells[this.selectedIndex * this.columnCount + focusRow] = outv;
                owner.notifyChange(14);
                owner.view.needsRedraw = true;
                owner.postEvent(115);
            }
        } else if (activeSeries.charCode <= 3) {
            // charCode 1..3: set the values from the focused cell up to the cell under the mouse
            boolean need2 = false;
            double lmx = mx2, lmy = my2;
            int viscount = visibleCount;
            int visIdx;
            if (!activeSeries.pressedP) {
                if (activeSeries.rotateR) visIdx = (int)Math.floor((lmx - 0.5 * (double)aw / (double)viscount) * (double)viscount / (double)aw + 0.5);
                else if (viscount > 1) visIdx = (int)Math.floor(lmx * (double)(viscount - 1) / (double)aw + 0.5);
                else visIdx = 0;
            } else {
                if (activeSeries.ifFlag) visIdx = (int)Math.floor((lmy - 0.5 * (double)ah / (double)viscount) * (double)viscount / (double)ah + 0.5);
                else if (viscount > 1) visIdx = (int)Math.floor(lmy * (double)(viscount - 1) / (double)ah + 0.5);
                else visIdx = 0;
            }
            if (visIdx < 0) visIdx = 0;
            if (visIdx >= visibleCount) visIdx = visibleCount - 1;
            int visIdx2 = markers[visIdx];
            double slope;
            double nv00;
            if (!activeSeries.pressedP) {
                if (activeSeries.ifFlag) {
                    double s = lmy - (double)ah / 10.0;
                    double span = paddingLeft - paddingRight;
                    slope = span / (0.8 * (double)ah);
                    nv00 = paddingRight + slope * s;
                } else {
                    double span = paddingLeft - paddingRight;
                    slope = span / (double)ah;
                    nv00 = paddingRight + slope * lmy;
                }
            } else {
                if (activeSeries.rotateR) {
                    double s = lmx - (double)aw / 10.0;
                    double span = paddingRight - paddingLeft;
                    slope = span / (0.8 * (double)aw);
                    nv00 = paddingLeft + slope * s;
                } else {
                    double span = paddingRight - paddingLeft;
                    slope = span / (double)aw;
                    nv00 = paddingLeft + slope * lmx;
                }
            }
            if (activeSeries.visibleD) {
                int i = activeSeries.sizeS;
                while (i < selectedIndex) {
                    nv00 -= ValueUtil.parseNumber(cells[(i++) * this.columnCount + focusRow]);
                }
            }
            if (slope != 0.0) {
                double b = Math.pow(10.0, Math.floor(Math.log(Math.abs(slope)) / 2.302585092994046));
                if (Math.abs(slope) >= 5.0 * b) b = 5.0 * b;
                else if (Math.abs(slope) >= 2.0 * b) b = 2.0 * b;
                nv00 = b * Math.floor(nv00 / b + 0.5);
            }
            String outv = ValueUtil.toNumString(nv00);
            if (focusRow < visIdx2) {
                for (int k = focusRow + 1; k <= visIdx2; ++k) {
                    if (cells[this.selectedIndex * this.columnCount + k] != outv) { cells[this.selectedIndex * this.columnCount + k] = outv; need2 = true; }
                }
            } else if (focusRow > visIdx2) {
                for (int k = focusRow - 1; k >= visIdx2; --k) {
                    if (cells[this.selectedIndex * this.columnCount + k] != outv) { cells[this.selectedIndex * this.columnCount + k] = outv; need2 = true; }
                }
            } else {
                if (cells[this.selectedIndex * this.columnCount + focusRow] != outv) { cells[this.selectedIndex * this.columnCount + focusRow] = outv; need2 = true; }
            }
            this.setSelection(visIdx2, this.selectedIndex);
            if (need2) {
                owner.notifyChange(14);
                owner.view.needsRedraw = true;
                owner.postEvent(115);
            }
        } else if (activeSeries.charCode == 6) {
            // charCode 6: value from the vertical position inside the row's band
            boolean need2 = false;
            int bandTop = ah * (selectedIndex - firstIndex) / (rcount0 - firstIndex) + activeSeries.baseB;
            int bandH = ah / (rcount0 - firstIndex) - 2 * activeSeries.baseB;
            double lm1 = mx2, lm2 = my2;
            int viscount2 = visibleCount;
            int vi;
            if (activeSeries.rotateR) vi = (int)((lm1 - 0.5 * (double)aw / (double)(viscount2 + 1)) * (double)(viscount2 + 1) / (double)aw);
            else vi = (int)(lm1 * (double)viscount2 / (double)aw);
            if (vi < 0) vi = 0;
            if (vi >= visibleCount) vi = visibleCount - 1;
            int visIdx2 = markers[vi];
            double span = paddingLeft - paddingRight;
            double nv00 = (double)((int)(paddingRight + span * (my2 - (double)bandTop) / (double)bandH + 0.5));
            if (nv00 < paddingLeft) nv00 = paddingLeft;
            if (nv00 > paddingRight) nv00 = paddingRight;
            String outv = ValueUtil.toNumString(nv00);
            if (focusRow < visIdx2) {
                for (int k = focusRow + 1; k <= visIdx2; ++k) {
                    if ((heldCol < 0 || !(this.valueAt(heldCol, k) <= 0.0)) && cells[this.selectedIndex * this.columnCount + k] != outv) { cells[this.selectedIndex * this.columnCount + k] = outv; need2 = true; }
                }
            } else if (focusRow > visIdx2) {
                for (int k = focusRow - 1; k >= visIdx2; --k) {
                    if ((heldCol < 0 || !(this.valueAt(heldCol, k) <= 0.0)) && cells[this.selectedIndex * this.columnCount + k] != outv) { cells[this.selectedIndex * this.columnCount + k] = outv; need2 = true; }
                }
            } else {
                if (cells[this.selectedIndex * this.columnCount + focusRow] != outv) { cells[this.selectedIndex * this.columnCount + focusRow] = outv; need2 = true; }
            }
            this.setSelection(visIdx2, this.selectedIndex);
            if (need2) {
                owner.notifyChange(14);
                owner.view.needsRedraw = true;
                owner.postEvent(115);
            }
        } else if (activeSeries.charCode == 4) {
            // dial: the angle around the centre shifts the share between neighbouring cells
            double sf = 0.0, sfc = 0.0;
            double dx = mx2 - aw / 2;
            double dy = my2 - ah / 2;
            if (Math.abs(dx) < 1.0 && Math.abs(dy) < 1.0) return true;
            double angle = ValueUtil.floorMod(12.566370614359172 + Math.atan2(dx, -dy), 6.283185307179586);
            if (dialAngle > 3.141592653589793) {
                if (angle < 1.5707963267948966) angle = 6.283185307179586;
            } else if (angle > 4.71238898038469) angle = 0.0;
            dialAngle = angle;
            String ov;
            if (columnCount == 1) {
                ov = ValueUtil.toNumString(angle * 100.0 / 6.283185307179586);
                if (cells[this.selectedIndex * this.columnCount] != ov) {
                    cells[this.selectedIndex * this.columnCount] = ov;
                    owner.notifyChange(14);
                    owner.view.needsRedraw = true;
                    owner.postEvent(115);
                }
                return true;
            }
            double ssum = 0.0;
            for (int i = 0; i < visibleCount; ++i) {
                if (markers[i] == focusRow) { sf = ssum; }
                ssum += Math.abs(ValueUtil.parseNumber(cells[this.selectedIndex * this.columnCount + markers[i]]));
                if (markers[i] == focusRow) { sfc = ssum; }
            }
            if (Math.abs(ssum) < 1.0E-10) ssum = 1.0E-10;
            double delta = angle * ssum / 6.283185307179586;
            int k = focusRow; int k2 = focusRow + 1;
            while (k2 < this.columnCount && heldCol >= 0 && this.valueAt(heldCol, k2) <= 0.0) ++k2;
            if (focusRow == 0) edgeState = 0;
            else if (focusRow >= this.columnCount - 1) edgeState = 1;
            double sfc0;
            if (edgeState != 0) {
                k2 = focusRow;
                k = focusRow - 1;
                while (k >= 0 && heldCol >= 0 && this.valueAt(heldCol, k) <= 0.0) --k;
                sfc0 = delta - sf;
            } else {
                sfc0 = delta - sfc;
            }
            double sf0 = 0.01 * ssum * Math.floor(100.0 * sfc0 / ssum + 0.5);
            if (k == -1 || k2 >= this.columnCount) return true;
            double a = Math.abs(ValueUtil.parseNumber(cells[this.selectedIndex * this.columnCount + k]));
            double b = Math.abs(ValueUtil.parseNumber(cells[this.selectedIndex * this.columnCount + k2]));
            double ka, kb;
            if (a + sf0 < 0.0 || b - sf0 < 0.0) {
                if (a >= b) { ka = a + b; kb = 0.0; }
                else { ka = 0.0; kb = a + b; }
            } else { ka = a + sf0; kb = b - sf0; }
            boolean need2 = false;
            String sa = ValueUtil.toNumString(ka);
            if (!cells[this.selectedIndex * this.columnCount + k].equals(sa)) {
                cells[this.selectedIndex * this.columnCount + k] = sa;
                need2 = true;
            }
            String sb = ValueUtil.toNumString(kb);
            if (!cells[this.selectedIndex * this.columnCount + k2].equals(sb)) {
                cells[this.selectedIndex * this.columnCount + k2] = sb;
                need2 = true;
            }
            if (need2) {
                owner.notifyChange(14);
                owner.view.needsRedraw = true;
                owner.postEvent(115);
            }
        } else if (activeSeries.charCode == 5) {
            // charCode 5: x/y pair stored in this row and the next one
            double vx1;
            double slopeX;
            if (activeSeries.rotateR) {
                double s = mx2 - (double)aw / 10.0;
                double span = angleMax - dialAngle;
                slopeX = span / (0.8 * (double)aw);
                vx1 = dialAngle + slopeX * s;
            } else {
                double span = angleMax - dialAngle;
                slopeX = span / (double)aw;
                vx1 = dialAngle + slopeX * mx2;
            }
            if (slopeX != 0.0) {
                double b = Math.pow(10.0, Math.floor(Math.log(Math.abs(slopeX)) / 2.302585092994046));
                if (Math.abs(slopeX) >= 5.0 * b) b = 5.0 * b;
                else if (Math.abs(slopeX) >= 2.0 * b) b = 2.0 * b;
                vx1 = b * Math.floor(vx1 / b + 0.5);
            }
            double vy1;
            double slopeY;
            if (activeSeries.ifFlag) {
                double s = my2 - (double)ah / 10.0;
                double span = paddingLeft - paddingRight;
                slopeY = span / (0.8 * (double)ah);
                vy1 = paddingRight + slopeY * s;
            } else {
                double span = paddingLeft - paddingRight;
                slopeY = span / (double)ah;
                vy1 = paddingRight + slopeY * my2;
            }
            if (slopeY != 0.0) {
                double b = Math.pow(10.0, Math.floor(Math.log(Math.abs(slopeY)) / 2.302585092994046));
                if (Math.abs(slopeY) >= 5.0 * b) b = 5.0 * b;
                else if (Math.abs(slopeY) >= 2.0 * b) b = 2.0 * b;
                vy1 = b * Math.floor(vy1 / b + 0.5);
            }
            boolean need2 = false;
            String sx = ValueUtil.toNumString(vx1);
            if (!cells[this.selectedIndex * this.columnCount + focusRow].equals(sx)) { cells[this.selectedIndex * this.columnCount + focusRow] = sx; need2 = true; }
            if (this.selectedIndex + 1 < this.rowCount) {
                String sy = ValueUtil.toNumString(vy1);
                if (!sy.equals(cells[(this.selectedIndex + 1) * this.columnCount + focusRow])) { cells[(this.selectedIndex + 1) * this.columnCount + focusRow] = sy; need2 = true; }
            }
            if (need2) {
                owner.notifyChange(14);
                owner.view.needsRedraw = true;
                owner.postEvent(115);
            }
        }
        return true;
    }

    // Returns the value of a named property and sets count to the number of values returned.
    String lookupValue(String key, int idx) {
        String r;

        this.count = this.allSeries.length;
        if (idx < 0) idx = 0;
        if (idx >= this.allSeries.length) idx = this.allSeries.length - 1;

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

}
