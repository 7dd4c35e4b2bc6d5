package lanlezo;
import java.awt.Rectangle;

class ChartRenderer {
    String[] cells;
    SpriteData[] items;
    int count, lastRow;
    double baseScale;
    boolean vertical;
    boolean dirty = false, drawsBackground;
    int firstIndex;
    SimObject owner;     //its children are the images named in SpriteData.labelJ
    boolean enabled;
    double scale = 1;
    void drawPolyline(PixelCanvas g, IntList p, IntList ks, SpriteData data, int cellIndex, int k) {
            if (data.tryMode == 0) return;
            PixelCanvas frame = null;
            int thickness = 1, lastX = 0, lastY = 0, lastValue = 0, x, y, value;
            SimObject myImage = null;
            //check for mapping between spot and frame
            if ((data.tryMode >= 2) && (owner.children != null)) {
                for (int i = 0; i < owner.children.length; i++) {
                    SimObject candidate = owner.children[i];
                    if (candidate.name.equalsIgnoreCase(data.labelJ)) {
                        myImage = candidate;
                        break;
                    }
                }
            }
            //set how thick the line is
            thickness = data.baseB;
            if (thickness == 0) thickness = 1;
            if (myImage != null) frame = new PixelCanvas(0, 0, thickness, thickness);
            //if (p.size == 2) then just one point
            //else draw each line segment
            for (int j = 0; j < p.size; j += 2) {
                if (!vertical) {
                    x = p.items[j];
                    y = p.items[j + 1];
                } else { //vertical: each pair is stored as y, x
                    x = p.items[j + 1];
                    y = p.items[j];
                }
                if (!data.visibleD) value = k;
                else value = ks.items[j / 2];
                if (j == 0) {
                    lastX = x;
                    lastY = y;
                    lastValue = value;
                    continue;
                }
                if (myImage != null) {
                   frame.fill(0);
                   applyScaled(myImage, frame, frame.bounds, valueAt(data, myImage, cellIndex, j / 2), true);
                   fillSpan(g, frame, colorForPair(data, cellIndex, j / 2), lastX, lastY, x, y,lastValue,value);
               } else fillSpan(g, null, colorForPair(data, cellIndex, j/2), lastX, lastY, x, y,lastValue,value);
                lastX = x;
                lastY = y;
                lastValue = value;
            }
            if (frame != null) frame = null;
        }
        void drawMarkers(PixelCanvas g, IntList p, SpriteData data,
                         int cellIndex, int centerX, int centerY, int minRadius, int maxRadius) {
            if (data.tryMode == 0) return; //don't render
            SimObject myImage = null;
            ObjectList frames = null;
            PixelCanvas frame = null;
            int colorIndex = 0;
            int i, d, j, k, m, n, x, mm, nn, valueIndex;
            int screenWidth = g.width;
            int size, lastIndex2 = -1, radius2min = 0, radius2max = 0, index = 0, led = 0;
            //see if anyone can draw in between
            if ((data.tryMode >= 2) && (owner.children != null)) {
                for ( i = 0; i < owner.children.length; i++) {
                    SimObject candidate = owner.children[i];
                    if (candidate.name.equalsIgnoreCase(data.labelJ)) {
                        myImage = candidate;
                        break;
                    }
                }
            }
            size = data.baseB;
            if (size == 0) size = 1;
            if (myImage != null) {
                frames = new ObjectList();
                //load frames as pixel arrays

                if ((enabled==false) && (drawsBackground==false)) {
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
            radius2min = minRadius * minRadius;
            radius2max = maxRadius * maxRadius;
            n = g.width * centerY + centerX;
            x = 0;
            int blank = 16777216;
            //calc slopes
            for ( j = 0; j < p.size; j += 4) {
                mm = p.items[j + 2] - centerX;
                nn = p.items[j + 3] - centerY;
                if (mm < 0) continue;
                if (mm != 0) d = ((nn << 12) / mm); else if (nn > 0) d = blank; else d = -blank;
                slopes[x++] = d;
            }
            for (m = -maxRadius; m <= maxRadius; m++) {
                for ( j = 0; j <= maxRadius; j++) {
                    nn = (m * m + j * j);
                    if ((nn < radius2min) || (nn > radius2max)) continue;
                    if (j != 0) d = ((m << 12) / j); else if (m > 0) d = blank; else d = -blank;
                    //walk through and see
                    for ( k = 0; k < x; k++) {
                        if (slopes[k] > d) break;
                    }
                    if (lastIndex2 != k) {
                        lastIndex2 = k;
                        colorIndex = colorForPair(data, cellIndex, lastIndex2 - 1);
                        if (myImage != null) {
                            if (frames.size > 1) {
                                valueIndex = (int) valueAt(data, myImage, cellIndex, lastIndex2 + index - 1);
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

            //now do pixels from the left
            x = 0;
            for ( j = 0; j < p.size; j += 4) {
                mm = p.items[j + 2] - centerX;
                nn = p.items[j + 3] - centerY;
                if (mm < 0) {
                    d = ((nn << 12) / mm);
                    slopes[x++] = d;
                }
            }
            led = (p.size / 4) - x; // # of slopes for other half
            lastIndex2 = -1;
            for (m = -maxRadius; m <= maxRadius; m++) {
                for ( j = -maxRadius; j < 0; j++) {
                    nn = (m * m + j * j);
                    if ((nn < radius2min) || (nn > radius2max)) continue;

                    d = ((m << 12) / j);

                    //walk through and see
                    for ( k = 0; k < x; k++) {
                        if (slopes[k] > d) break;
                    }
                    if (lastIndex2 != k) {
                        lastIndex2 = k;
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

        void drawBoxes(PixelCanvas g, IntList p, IntList k, SpriteData data) {
            //if k is null, then apply baseB and apply box around each spot
            if (data.tryMode == 0) return;
            SimObject myImage = null;
            int x, y, wRadius, hRadius;
            Rectangle r;
            if ((data.tryMode >= 2) && (owner.children != null)) {
                for (int i = 0; i < owner.children.length; i++) {
                    SimObject candidate = owner.children[i];
                    if (candidate.name.equalsIgnoreCase(data.labelJ)) {
                        myImage = candidate;
                        break;
                    }
                }
            }
            for (int j = 0; j < p.size; j += 2) { //for each pair of numbers (each spot)
                x = p.items[j];
                y = p.items[j + 1];
                if (k != null) {
                    wRadius = k.items[j];
                    hRadius = k.items[j + 1];
                } else wRadius = hRadius = data.baseB;
                r = new Rectangle(-wRadius / 2, -hRadius / 2, wRadius, hRadius);
                r.x += x;
                r.y += y;
                if (myImage != null) applyScaled(myImage, g, r, valueAt(data, myImage, 0, j / 2), false);
                else {
                    r.x+=g.bounds.x; r.y+=g.bounds.y;
                    g.fillCircle(r, colorForPair(data, 0, j / 2));
                }
            }

        }

        //fills the area between the line (xx1,yy1)-(xx2,yy2) and the line running from ww1 to ww2,
        //with a solid color or, if frame is given, with frame tiled as a pattern
        void fillSpan(PixelCanvas g, PixelCanvas frame, int colorIndex, int xx1, int yy1, int xx2, int yy2, int ww1, int ww2) {

            int screenWidth = g.width, screenHeight = g.height;

            int i, x, y, xx, yy, w3, w, px, patternWidth, patternHeight;

            w3 = xx2 - xx1;
            if (w3 == 0) w3 = 2;
            int py;

            if (!vertical) {
                if (frame == null) {
                    //draw from below to past going up
                    for (xx = xx1; xx < xx2; xx++) {
                        if (xx >= screenWidth) continue;
                        //interpolate both ends of the span at this column
                        y = (yy1 * (xx2 - xx) + yy2 * (xx - xx1)) / w3;
                        w = (ww1 * (xx2 - xx) + ww2 * (xx - xx1)) / w3;
                        //loop between those two values and color
                        if (y < w) {
                            if (y < 0) y = 0;
                            if (w >= screenHeight) w = screenHeight - 1;
                            i = screenWidth * y + xx;
                            for (yy = y; yy <= w; yy++) {
                                g.pixels[i] = colorIndex;
                                i += screenWidth;
                            }
                        } else {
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

            w3 = yy2 - yy1;
            if (w3 == 0) w3 = 2;
            int nnn;
            if (frame == null) {
                for (yy = yy1; yy < yy2; yy++) {
                    if (yy >= screenHeight) continue;
                    //interpolate both ends of the span at this row
                    x = (xx1 * (yy2 - yy) + xx2 * (yy - yy1)) / w3;
                    //loop between those two values and color
                    w = (ww1 * (yy2 - yy) + ww2 * (yy - yy1)) / w3;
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
                            px =  (yy) % patternWidth;

                            if (frame.pixels[patternWidth * nnn + px] != 0) {

                                g.pixels[screenWidth * yy + xx] = frame.pixels[patternWidth * nnn + px];
                            } else g.pixels[screenWidth * yy + xx] = colorIndex;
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

        void drawBars(PixelCanvas g, IntList p, IntList k, SpriteData data, int cellIndex, int zero) {

            if (data.tryMode == 0) return;
            SimObject myImage = null;
            Rectangle r;
            int i, n, x, y;
            int value, ledge, barWidth, barOffset;

            if ((data.tryMode >= 2) && (owner.children != null)) {
                for (i = 0; i < owner.children.length; i++) {
                    SimObject candidate = owner.children[i];
                    if (candidate.name.equalsIgnoreCase(data.labelJ)) {
                        myImage = candidate;
                        break;
                    }
                }
            }
            barWidth = (int) (scale - data.baseB);
            if (barWidth <= 0) barWidth = 1;
            barOffset = 0;

            if (!data.visibleD) {
                //share the slot between all rows, side by side
                barWidth = barWidth / (lastRow - firstIndex + 1);
                if (barWidth < 1) barWidth = 1;
                barOffset = (barWidth * (lastRow - firstIndex + 1)) / 2 - barWidth / 2;
            }


            for (int jj = 0; jj < p.size; jj += 2) { //for each pair of numbers (each spot)
                if (!vertical) {
                    x = p.items[jj];
                    y = p.items[jj + 1];

                    if (!data.visibleD) { //draw offset from it
                        ledge = x + (cellIndex * barWidth) - barOffset;
                        r = new Rectangle(ledge - barWidth / 2, y, barWidth, zero - y);
                    } else {
                        value = k.items[jj / 2];
                        n = value;
                        r = new Rectangle(x - barWidth / 2, y, barWidth, n - y);
                    }
                } else {
                    x = p.items[jj];
                    y = p.items[jj + 1];

                    if (!data.visibleD) { //draw offset from it
                        ledge = x + (cellIndex * barWidth) - barOffset;
                        r = new Rectangle(zero, ledge - barWidth / 2, y - zero, barWidth);
                    } else {
                        value = k.items[jj / 2];
                        n = value;
                        r = new Rectangle(n, x - barWidth / 2, y - n, barWidth);
                    }
                }

                if (myImage != null) applyScaled(myImage, g, r, valueAt(data, myImage, cellIndex, jj / 2), true);
                else {
                    r.x+=g.bounds.x; r.y+=g.bounds.y;
                    if (r.height<0) {r.y+=r.height; r.height=-r.height;}
                    if (r.width<0) {r.x+=r.width; r.width=-r.width;}
                    g.fillRect(r, colorForPair(data, cellIndex, jj / 2));
                }
            }
        }

    }
