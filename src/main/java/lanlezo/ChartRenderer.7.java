package lanlezo;
import java.awt.Point;
import java.awt.Rectangle;

class ChartRenderer {
    SimObject ed;
    String[] data;
    int numCols;
    FillStyle pixData;

    CellSpec[] currs;

    boolean dataIsVertical;
    int minX;
    int maxX;
    int minY;
    int maxY;
    boolean doFreeze;
    boolean doClear;
    int numRows;
    int selRow = -1;

    Point freezePt;

    boolean dirty = false;
    String dPart = "";
    double zoom = 1.0;

    void drawErrorBars(PixelCanvas pixCanvas, PointSet lines1, PointSet lines2, CellSpec currCell, int dIdx, int dSet) {
        byte dash = currCell.gotoMode;
        int ww = currCell.offsetB;
        if (ww < 1) ww = 1;
        int hw = (int)(zoom - currCell.baseB);
        if (hw <= 0) hw = 1;
        int xOffset = 0;
        if (!currCell.visibleD) {
            hw /= maxY-minY + 1;
            if (hw < 1) hw = 1;
            xOffset = hw*(maxY-minY + 1)/2 - hw/2;
        }
        if (dash == 0) return;
        int color;
        if (dataIsVertical == false) {
            for (int j = 0; j < lines1.size; j+=2) {
                color = colorFor(currCell, dIdx, j/2);
                int xp = lines1.coords[j];
                if (!currCell.visibleD) xp += dIdx*hw - xOffset;
                int yp = lines1.coords[j+1];
                int yp2 = lines2.coords[j/2];
                int xp1 = (int)xp - hw/2;
                int xp2 = xp1 + hw;
                drawLine(pixCanvas, xp1, yp2, xp1, yp, ww, dash, color);
                drawLine(pixCanvas, xp2, yp2, xp2, yp, ww, dash, color);
                int t1, t2;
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
                color = colorFor(currCell, dIdx, j/2);
                int xp = lines1.coords[j];
                if (!currCell.visibleD) xp += dIdx*hw - xOffset;
                int yp = lines1.coords[j+1];
                int yp2 = lines2.coords[j/2];
                int xp1 = (int)xp - hw/2;
                int xp2 = xp1 + hw;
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

    void drawLine(PixelCanvas pixCanvas,
                  int xst, int yst, int xfin, int yfin,
                  int lw, int lt, int color) {
        final int w = pixCanvas.width;
        final int h = pixCanvas.height;
        int i;

        if (xfin < xst) { i = xfin; xfin = xst; xst = i; }
        if (yfin < yst) { i = yfin; yfin = yst; yst = i; }
        if (lt == 0) return;
        if ((xfin-xst) == 0 && (yfin-yst) == 0) return;

        // line types 2..5 leave gaps to draw dashed patterns
        if (Math.abs(xfin-xst) < Math.abs(yfin-yst)) {
            int m = ((xfin-xst)*1024)/(yfin-yst);
            int xx, x, y = yst, ye = yfin;
            if (y < 0) y = 0;
            if (ye < 0) ye = 0;
            if (y >= h) y = h-1;
            if (ye >= h) ye = h-1;
            for (; y <= ye; y++) {
                int d = y - yst;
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
                if (x >= 0 && x < w) {
                    pixCanvas.pixels[((w*y)+x)] = color;
                }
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

    void fillPixels(PixelCanvas canvas) {
        int w = canvas.width;
        int h = canvas.height;
        int i;
        int r1 = (pixData.gotoCount&0xff);
        int g1 = ((pixData.gotoCount>>8)&0xff);
        int b1 = ((pixData.gotoCount>>16)&0xff);
        int r2 = (pixData.elseCount&0xff);
        int g2 = ((pixData.elseCount>>8)&0xff);
        int b2 = ((pixData.elseCount>>16)&0xff);
        i = 0;
        canvas.fill(0);
        if (pixData.styleCode == 0) {
        } else if (pixData.styleCode == 1) {
            int color = 0xff000000 | pixData.gotoCount;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    canvas.pixels[i++] = color;
                }
            }
        } else if (pixData.styleCode <= 5) {
            int color;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int r, g, b;
                    if (pixData.styleCode == 2) {
                        r = (y * 65536) / h;
                        g = 65536-r;
                    } else if (pixData.styleCode == 3) {
                        r = (x * 65536) / w;
                        g = 65536-r;
                    } else if (pixData.styleCode == 4) {
                        r = (x * 32768) / w + (y * 32768) / h;
                        g = 65536-r;
                    } else {
                        r = ((w-x-1) * 32768) / w + (y * 32768) / h;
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
            SimObject e = ed;
            String nm = pixData.title;
            SimObject[] ch = ed.children;
            if (ch == null) return;
            for (int c = 0; c < ch.length; c++) {
                e = ch[c];
                if (e.name.equalsIgnoreCase(nm) == false) continue;
                applyToRegion(e, canvas, canvas.bounds);
                return;
            }
        }
    }

    void fillRegion(PixelCanvas canvas, CellSpec curr, Rectangle rr) {
        int w = canvas.width;
        int i;
        rr.x -= canvas.bounds.x; rr.y -= canvas.bounds.y;
        int ww=rr.width, hh=rr.height;
        int r1 = (curr.heightH&0xff);
        int g1 = ((curr.heightH>>8)&0xff);
        int b1 = ((curr.heightH>>16)&0xff);
        int r2 = (curr.frameF&0xff);
        int g2 = ((curr.frameF>>8)&0xff);
        int b2 = ((curr.frameF>>16)&0xff);
        int style = curr.kindK;
        if (style == 0) {
        } else if (style == 1) {
            int color = 0xff000000 | curr.heightH;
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
            String nm = curr.nameZ;
            SimObject e = ed, ch[] = ed.children;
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

    void applyToRegion(SimObject e, PixelCanvas canvas, Rectangle rr)
    {
        double[] st = new double[12];
        int ww = rr.width+1, hh = rr.height+1;
        double midx = rr.x + ww/2.0;
        double midy = rr.y + hh/2.0;
        double sx = ww/(double)e.width;
        double sy = hh/(double)e.height;

        st[3] = st[1] = 0.0; st[0] = sx; st[2] = -midx;
        st[4] = sy; st[5] = -midy;
        e.drawWithOffset(e, canvas, st, -1.0);
    }

    void applyScaled(SimObject e, PixelCanvas canvas, Rectangle rr, double zz, boolean sym) {
        double[] st = new double[12];
        int ww = rr.width, hh = rr.height;
        if (ww == 0 || hh == 0) return;
        if (sym) {
            if ((ww & 1) != 0) ww += ww > 0 ? 1 : -1;
            if ((hh & 1) != 0) hh += hh > 0 ? 1 : -1;
        }
        double midx = rr.x + ww/2 + canvas.bounds.x;
        double midy = rr.y + hh/2 + canvas.bounds.y;
        double sx, sy;
        int w = e.width, h = e.height;
        if (dataIsVertical == false) {
            sx = ww / (double)w; sy = hh / (double)h;
        } else {
            sx = ww / (double)h; sy = hh / (double)w;
        }
        if (dataIsVertical == false) {
            st[3] = st[1] = 0.0; st[0] = sx; st[2] = -midx;
            st[4] = sy; st[5] = -midy;
        } else {
            st[4] = st[0] = 0.0; st[2] = -midx;
            st[5] = -midy; st[1] = sx; st[3] = -sy;
        }
        e.drawWithOffset(e, canvas, st, zz);
    }

    int blendColors(int c1, int c2, int index, int range) {
        if (index == 0) return (0xff000000 | c1);
        int part;
        int t1 = Value.mergeHsl(c1, 0);
        int r1 = t1/65536;
        int g1 = (t1&0xff00)/256;
        int b1 = (t1&0xff);

        int t2 = Value.mergeHsl(c2, 0);
        int r2 = t2/65536;
        int g2 = (t2&0xff00)/256;
        int b2 = (t2&0xff);

        if (range > 1) {
            part = ( index * 4096)/(range-1);
        } else {
            part = 0;
        }
        int mpart = 4096 - part;
        int r = (mpart*r1 + part*r2)/4096;
        int g = (mpart*g1 + part*g2)/4096;
        int b = (mpart*b1 + part*b2)/4096;
        int color = (r*65536 + g*256 + b);
        return Value.hslToRgb(color) | 0xff000000;
    }

    int colorFor(CellSpec c, int series, int pairIdx) {
        int l, num;
        if (doFreeze && c.charCode != 6) {
            if (doClear) {
                l = (series*(maxX-minX+1) + pairIdx);
                num = (maxX-minX+1)*(maxY-minY+1);
            } else {
                l = pairIdx;
                num = (maxX-minX+1);
            }
        } else if (doClear) {
            l = series;
            num = (maxY-minY+1);
        } else {
            l = 0;
            num = 1;
        }
        int color = blendColors(c.widthJ, c.caseMode, l, num);
        return color;
    }

    int colorForPair(CellSpec c, int series, int pairIdx) {
        int l, num;
        if (doFreeze) {
            if (c.charCode == 4 && maxX == minX) {
                if (doClear) {
                    l = (series*(1+maxX-minX+1) + pairIdx);
                    num = (1+maxX-minX+1)*(maxY-minY+1);
                } else {
                    l = pairIdx;
                    num = 1+maxX-minX+1;
                }
            } else {
                if (doClear) {
                    l = (series*(maxX-minX+1) + pairIdx);
                    num = (maxX-minX+1)*(maxY-minY+1);
                } else {
                    l = pairIdx;
                    num = maxX-minX+1;
                }
            }
        } else if (doClear) {
            l = series;
            num = (maxY-minY+1);
        } else {
            l = 0;
            num = 1;
        }
        int color = blendColors(c.countN, c.weightW, l, num);
        return color;
    }

    double valueAt(CellSpec curr, SimObject ed, int series, int pairIdx)
    {
        int frame = 0;
        if (doFreeze) {
            if (curr.charCode == 4 &&
                    maxX == minX) {
                if (doClear) {
                    frame = (series*(1+maxX-minX+1) + pairIdx);
                } else {
                    frame = pairIdx;
                }
            } else {
                if (doClear) {
                    frame = (series*(maxX-minX+1) + pairIdx);
                } else {
                    frame = (pairIdx);
                }
            }
        } else if (doClear) {
            frame = series;
        }
        if (frame == 0)
            return ed.frameTime;
        else {
            double frameNumber = ed.frameTime + frame;
            return Value.floorMod(frameNumber, ed.frameNames.length);
        }
    }

    double numberAt(int series, int pairIdx) {
        String s = data[series*numCols + pairIdx];
        return Value.parseNumber(s);
    }

    String textAt(int series, int pairIdx) {
        if (pairIdx >= numCols) return "";
        if (series == -1) {
            return Value.intToString(pairIdx);
        }
        String s = data[series*numCols + pairIdx];
        return s;
    }
}
