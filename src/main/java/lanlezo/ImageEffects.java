/*
 * Applies layered raster effects, configured from a loader record, to a PixelCanvas of packed ARGB
 * ints. The loader reads carry no offsets, so the order of reads in the constructor defines the
 * record layout. render runs glow and outline, then drop shadow, blur, colour adjustment and warp,
 * each gated by its flag. Each later effect therefore works on the output of the earlier ones.
 * Warp, shadow and blur read from a saved or padded copy and write back into the canvas.
 */
package lanlezo;

import java.awt.Rectangle;

public class ImageEffects {
    public ImageEffects(SimObject owner, int index) {
        // Rewinds this index to the start, so the field reads below begin at the format marker.
        owner.loader.setPosition(index, 0);
        // format marker; a mismatch is ignored
        if (owner.loader.readInt(index) != 0x1094) {
        }
        shadowEnabled = owner.loader.readBoolean(index);
        shadowAngle = owner.loader.readInt(index);
        shadowDistance = owner.loader.readInt(index);

        // Two ints between the shadow distance and alpha are read and discarded to stay aligned
        // with the layout.
        owner.loader.readInt(index);
        owner.loader.readInt(index);
        shadowAlpha = owner.loader.readInt(index);
        shadowUseColor = owner.loader.readBoolean(index);
        shadowColor = owner.loader.readInt(index);

        glowEnabled = owner.loader.readBoolean(index);
        glowSize = owner.loader.readInt(index);
        outlineWidth = owner.loader.readInt(index);
        bumpAmount = owner.loader.readInt(index);
        edgeSoftness = owner.loader.readInt(index);
        outlineUseColor = owner.loader.readBoolean(index);
        outlineColor = owner.loader.readInt(index);
        knockout = owner.loader.readBoolean(index);

        blurEnabled = owner.loader.readBoolean(index);
        blurRadius = owner.loader.readInt(index);
        blurStrength = owner.loader.readInt(index);

        adjustEnabled = owner.loader.readBoolean(index);
        adjustMode = owner.loader.readInt(index);
        // Four ints are skipped before the four adjustment values. These reads must stay in place,
        // or every later field shifts.
        owner.loader.skipInt(index);
        owner.loader.skipInt(index);
        owner.loader.skipInt(index);
        owner.loader.skipInt(index);
        alphaAdjust = owner.loader.readDouble(index);
        redAdjust = owner.loader.readDouble(index);
        greenAdjust = owner.loader.readDouble(index);
        blueAdjust = owner.loader.readDouble(index);

        // Four more ints are skipped before the warp block, and another four after warpMode.
        owner.loader.skipInt(index);
        owner.loader.skipInt(index);
        owner.loader.skipInt(index);
        owner.loader.skipInt(index);
        warpEnabled = owner.loader.readBoolean(index);
        warpMode = owner.loader.readInt(index);
        owner.loader.skipInt(index);
        owner.loader.skipInt(index);
        owner.loader.skipInt(index);
        owner.loader.skipInt(index);
        warpFactorA = owner.loader.readDouble(index);
        warpFactorB = owner.loader.readDouble(index);
        warpFactorC = owner.loader.readDouble(index);
        warpFactorD = owner.loader.readDouble(index);
    }
    /**
     * The order matters: the shadow is cast from the canvas after glow has been added, and blur,
     * colour adjustment and warp then apply to all of it.
     */
    void render(SimObject owner, PixelCanvas canvas) {
        if (glowEnabled)
            drawGlow(canvas);
        if (shadowEnabled)
            drawShadow(canvas);
        if (blurEnabled)
            blur(canvas);
        if (adjustEnabled)
            adjustColor(canvas);
        if (warpEnabled)
            warp(canvas);
    }

    /**
     * Maps each destination pixel back to a source position in 1/1024-pixel fixed point, measured
     * from the canvas centre. It reads that position from a saved copy.
     */
    void warp(PixelCanvas canvas) {
        int width = canvas.width;
        int height = canvas.height;
        Rectangle r = canvas.bounds;
        int i;

        // Half the width and height in 1/1024 units, so that a centred offset of 0 maps back to
        // the middle pixel.
        int ox = 512 * width;
        int oy = 512 * height;


        PixelCanvas org = new PixelCanvas(r);
        System.arraycopy(canvas.pixels, 0, org.pixels, 0, org.pixels.length);
        // The canvas is cleared first, so any warpMode other than 0, 1 or 2 leaves it fully
        // transparent.
        canvas.fill(0);
        int[] destData = canvas.pixels;

        int x, y;
        i = 0;
        int sx, sy;
        int color;

        switch (warpMode) {
            case 0:
                for (y = 0; y < height; y++) {
                    double py = y - height / 2.0;
                    for (x = 0; x < width; x++) {
                        double px = x - width / 2.0;

                        // Scales x by a factor that depends on the row. At the bottom row the
                        // factor is about width/(width+1). At the top row it is width/(|width -
                        // A*height/100|+1) - B/100. For example, with width 100, height 100, A=50
                        // and B=0, the top row gives 100/51, about 1.96.
                        px *= width / (Math.abs(-warpFactorA / 100.0 * (-py + height / 2.0) + width) + 1.0) - warpFactorB / 100.0;

                        sx = (int) (1024.0 * px + ox);
                        sy = (int) (1024.0 * py + oy);

                        color = org.sampleChecked(sx, sy);

                        destData[i++] = color;
                    }
                }
                break;
            case 1:
                for (y = 0; y < height; y++) {
                    double py = y - height / 2.0;
                    for (x = 0; x < width; x++) {
                        double px = x - width / 2.0;

                        // An affine map: A and B shear each axis by the other, and C and D shrink
                        // each axis against itself, all in percent.
                        sx = (int) (1024.0 * (px + py * warpFactorA / 100.0 - px *
                                              warpFactorC / 100.0) + ox);
                        sy = (int) (1024.0 * (py + px * warpFactorB / 100.0 - py *
                                              warpFactorD / 100.0) + oy);

                        color = org.sampleChecked(sx, sy);

                        destData[i++] = color;
                    }
                }
                break;
            case 2:
                for (y = 0; y < height; y++) {
                    double py = y - height / 2.0;
                    for (x = 0; x < width; x++) {
                        double px = x - width / 2.0;

                        // A sine wave: B and D are amplitudes in pixels, and A and C set the
                        // frequency, in percent per pixel.
                        sx = (int) (1024.0 * (px + warpFactorB *
                                              Math.sin(warpFactorA / 100.0 * py)) + ox);
                        sy = (int) (1024.0 * (py + warpFactorD *
                                              Math.sin(warpFactorC / 100.0 * px)) + oy);

                        color = org.sampleChecked(sx, sy);

                        destData[i++] = color;
                    }
                }
                break;
        }
        org = null;
    }

    /**
     * Casts a copy of the canvas's non-transparent pixels, offset by angle and distance, then lays
     * the saved original back over it.
     */
    void drawShadow(PixelCanvas canvas) {

        int width = canvas.width;
        int height = canvas.height;
        Rectangle r = canvas.bounds;

        PixelCanvas src = new PixelCanvas(r);
        System.arraycopy(canvas.pixels, 0, src.pixels, 0, src.pixels.length);
        canvas.fill(0);

        int x, y, x0, y0, x1, y1, color;
        int dx, dy;

        // Converts the angle from degrees to radians.
        double th = shadowAngle * 2 * Math.PI / 360;
        // The offset is rounded to the nearest pixel. For example, angle 45 and distance 10 give
        // 7.07, so dx = dy = 7.
        dx = (int) Math.floor(shadowDistance * Math.cos(th) + 0.5);
        dy = (int) Math.floor(shadowDistance * Math.sin(th) + 0.5);

        // Limits the loop so that both source and destination stay inside the canvas. For example,
        // dx=7 and width 100 read columns 0 to 92 and write columns 7 to 99.
        if (dx < 0) {
            x0 = -dx;
            x1 = width;
        } else {
            x0 = 0;
            x1 = width - dx;
        }
        if (dy < 0) {
            y0 = -dy;
            y1 = height;
        } else {
            y0 = 0;
            y1 = height - dy;
        }

        for (y = y0; y < y1; y++) {
            int srcPos = y * width + x0;
            int[] srcDataArray = src.pixels;

            int dstPos = (y + dy) * width + x0 + dx;
            int[] dstDataArray = canvas.pixels;

            for (x = x0; x < x1; x++) {
                color = srcDataArray[srcPos++];
                int a = (color >> 24) & 0xff;
                if (a != 0) {
                    // The shadow alpha is the source alpha scaled by shadowAlpha/255. For example,
                    // a=255 and shadowAlpha=128 give 128.
                    if (shadowUseColor)
                        dstDataArray[dstPos] = ((a * this.shadowAlpha / 255) << 24)
                                            | this.shadowColor;
                    else
                        dstDataArray[dstPos] = ((a * this.shadowAlpha / 255) << 24)
                                            | ((color & 0xfefefe) >> 1);
                }
                dstPos++;
            }
        }

        // Composites the saved original onto the canvas, which at this point holds only the
        // shadow.
        src.draw(canvas, r, 0xff);
    }

    /**
     * Builds inner-edge and outer-glow pixels in a separate edges canvas, scanning neighbours
     * within a circle. It then draws that layer onto the canvas.
     */
    void drawGlow(PixelCanvas canvas) {
        int width = canvas.width;
        int height = canvas.height;
        Rectangle r = canvas.bounds;

        // src is the canvas itself, not a copy. Every neighbour lookup reads the unmodified input,
        // because all writes go to edges until the end.
        PixelCanvas src = canvas,
               edges = new PixelCanvas(r);

        // A glow with no outline width still gets a 1-pixel inner edge.
        var edgeWidth = outlineWidth;
        int glowReach = glowSize + 1;
        if (glowReach != 1 && edgeWidth == 0)
            edgeWidth = 1;
        // Squared radii let neighbour distances be compared without a square root.
        int edgeWidthSq = edgeWidth * edgeWidth;
        int glowReachSq = glowReach * glowReach;
        // edgeSoftness sets the width of the fade band at the outer end of each radius. For
        // example, with width 3 and softness 1, pixels beyond distance 2 fade.
        int edgeSolid = edgeWidth - edgeSoftness;
        int glowSolid = glowReach - edgeSoftness;
        var lit = false;
        int alpha;
        int bump = bumpAmount;
        int i;
        int x, y;
        int dx, dy;
        int nearestSq, distSq;
        int maxAlpha;
        int edgeMark;
        int color, neighbourAlpha;
        double dist;

        int pos = 0;
        int[] canvasdata = src.pixels;
        int[] edgedata = edges.pixels;

        for (y = 0; y < height; y++)
            for (x = 0; x < width; x++) {
                color = canvasdata[pos];
                int a = (color >> 24) & 0xff;

                // inner edge: opaque pixels near a transparent one
                if (edgeWidth >= 1 && a != 0) {
                    // A sentinel larger than any squared distance tested for a radius below 100.
                    nearestSq = 10000;
                    // Stays equal to edgeWidthSq unless a transparent pixel lies within the
                    // circle. The test below uses it to mean "this pixel is on an edge".
                    edgeMark = edgeWidthSq;
                    for (dy = -edgeWidth; dy <= edgeWidth; dy++) {
                        if (y + dy < 0 || y + dy >= height)
                            continue;
                        for (dx = -edgeWidth; dx <= edgeWidth; dx++) {
                            distSq = dy * dy + dx * dx;
                            if ((distSq > edgeWidthSq) || (x + dx < 0) || (x + dx >= width))
                                continue;

                            neighbourAlpha = (canvasdata[(dy + y) * width + dx + x] >> 24) & 0xff;
                            if (neighbourAlpha == 0)
                                edgeMark = 0;

                            if ((neighbourAlpha == 0) && (distSq < nearestSq)) {
                                nearestSq = distSq;
                                // The edge counts as lit when the nearest transparent neighbour
                                // lies up and to the left of the anti-diagonal, that is, when
                                // dx+dy < 0.
                                if (dy < -dx)
                                    lit = true;
                                else
                                    lit = false;
                            }
                        }
                    }
                    if (edgeMark != edgeWidthSq && a != 0)
                    {
                        int pixel = color;
                        if (outlineUseColor) {
                            color = (this.outlineColor & 0xffffff);
                        } else {
                            color = (color & 0xffffff);
                        }
                        alpha = a;

                        // With no glow, the edge keeps the pixel's own alpha. With glow but no
                        // outline width, the edge colour is mixed with the pixel and made opaque.
                        if (glowSize == 0) {
                        } else
                                if (outlineWidth == 0) {
                            // blend the edge colour with the pixel by the pixel's alpha
                            int bb = color & 0xff;
                            int bg = (color >> 8) & 0xff;
                            int br = (color >> 16) & 0xff;
                            int ab = pixel & 0xff;
                            int ag = (pixel >> 8) & 0xff;
                            int ar = (pixel >> 16) & 0xff;
                            int inv = 255 - alpha;
                            int nb = (bb * inv + ab * alpha) / 255;
                            int ng = (bg * inv + ag * alpha) / 255;
                            color = (((br * inv + ar * alpha) / 255) << 16) | (ng << 8) | nb;
                            alpha = 0xff;
                        } else
                            alpha = 0xff;

                        // Fades the edge across the softness band. For example, with edgeWidth 3
                        // and edgeSolid 2: nearestSq 9 gives idist 765 and alpha (765-765)/1 = 0,
                        // while nearestSq 4 gives 510, which is not above 510, so alpha is
                        // unchanged.
                        if (edgeSolid < edgeWidth) {
                            int idist = (int) (255 * Math.sqrt(nearestSq));
                            if (idist > edgeSolid * 255)
                                alpha = (255 * edgeWidth - idist) /
                                        (edgeWidth - edgeSolid);
                        }

                        if (bump != 0) {
                            int hlscolor = ValueUtil.mergeHsl(color, 0);
                            // The low byte of the HSL value is the channel that adjustColor reads
                            // as lightness. The bump raises it on lit sides and lowers it on the
                            // others, clamped to 0..255.
                            int shade = hlscolor & 0xff;
                            if (lit)
                            {
                                shade += bump;
                                if (shade > 255)
                                    shade = 255;
                                else if (shade < 0)
                                    shade = 0;
                            } else
                            {
                                shade -= bump;
                                if (shade > 255)
                                    shade = 255;
                                else if (shade < 0)
                                    shade = 0;
                            }
                            color = ValueUtil.hslToRgb((hlscolor & (~0xff)) | shade);
                        }

                        edgedata[pos] = (alpha << 24) | color;
                    }
                }

                // outer glow: transparent pixels near an opaque one
                if (glowReach > 1 && a == 0) {
                    nearestSq = 10000;
                    edgeMark = glowReachSq;
                    maxAlpha = 0;
                    for (dy = -glowReach; dy <= glowReach; dy++) {
                        if (y + dy < 0 || y + dy >= height)
                            continue;
                        for (dx = -glowReach; dx <= glowReach; dx++) {
                            distSq = dy * dy + dx * dx;
                            if ((distSq > glowReachSq) || (x + dx < 0) || (x + dx >= width))
                                continue;

                            i = (dy + y) * width + (dx + x);
                            neighbourAlpha = (canvasdata[i] >> 24) & 0xff;
                            // For example, glowSize 4 gives glowReach 5, and softness 2 gives
                            // glowSolid 3. A neighbour with alpha 255 at distance 4 then counts as
                            // 255*(5-4)/(5-3) = 127.
                            if (glowSolid < glowReach) {
                                dist = Math.sqrt(distSq);
                                if (dist > glowSolid)
                                    neighbourAlpha = (int) ((neighbourAlpha * (glowReach - dist)) / (glowReach - glowSolid));
                            }
                            if (neighbourAlpha > maxAlpha) {
                                maxAlpha = neighbourAlpha;
                                color = canvasdata[i];
                            }

                            if ((neighbourAlpha != 0) && (distSq < nearestSq)) {
                                nearestSq = distSq;
                                // Here the nearest neighbour is opaque, so the comparison is
                                // reversed relative to the inner edge.
                                if (dy > -dx)
                                    lit = true;
                                else
                                    lit = false;
                            }
                        }
                    }
                    if (maxAlpha != 0) {
                        if (outlineUseColor) {
                            color = (this.outlineColor & 0xffffff);
                        } else {
                            color = (color & 0xffffff);
                        }
                        alpha = maxAlpha;
                        if (bump != 0) {
                            int hlscolor = ValueUtil.mergeHsl(color, 0);
                            int b = hlscolor & 0xff;
                            if (lit)
                            {
                                b += bump;
                                if (b > 255)
                                    b = 255;
                                else if (b < 0)
                                    b = 0;
                            } else
                            {
                                b -= bump;
                                if (b > 255)
                                    b = 255;
                                else if (b < 0)
                                    b = 0;
                            }
                            color = ValueUtil.hslToRgb((hlscolor & (~0xff)) | b);
                        }

                        edgedata[pos] = (alpha << 24) | color;
                    }
                }

                pos++;
            }

        // Knockout clears the source, so only the edges and glow remain.
        if (knockout) {
            src.fill(0);
        }

        edges.draw(src, r, 0xff);

        edges = null;
    }

    /**
     * Convolves the canvas with a disc of radius blurRadius. The centre weight is set from
     * blurStrength, and each channel is normalised by the total weight.
     */
    void blur(PixelCanvas canvas) {
        int ix, iy;

        // 320 by 320 holds the 2r by 2r window for the largest allowed radius, 160.
        int[][] mask = new int[320][320];
        int x, y;
        int r = blurRadius;
        if (r <= 0)
            return;
        if (r > 160)
            r = 160;

        int width = canvas.width;
        int height = canvas.height;
        Rectangle bounds = canvas.bounds;
        // The padded copy has an r-pixel border around the canvas, so every window stays inside
        // it. Window row iy, column ix reads the original pixel (y+iy-r, x+ix-r).
        Rectangle padded = new Rectangle(bounds);
        padded.x -= r;
        padded.y -= r;
        padded.width += 2 * r;
        padded.height += 2 * r;
        PixelCanvas paste = new PixelCanvas(padded);
        int i;

        canvas.draw(paste, bounds, 255);

        int pastew = paste.width;

        // circular mask of radius r
        int weightSum = 0;
        for (y = 0; y < 2 * r; y++)
            for (x = 0; x < 2 * r; x++) {
                if (Math.sqrt((y - r) * (y - r) + (x - r) * (x -
                                                             r)) > r)
                    mask[y][x] = 0;
                else {
                    mask[y][x] = 255;
                    weightSum += mask[y][x];
                }
            }
        // Removes the centre's default 255 from the sum before the centre weight is replaced.
        weightSum -= 255;
        // centre weight sets the strength; negative strength sharpens
        if (blurStrength >= 0)
            mask[r][r] = 255 * (r * r * (10 - blurStrength) + 1);
        else
            mask[r][r] = -1020 * r * r;
        weightSum += mask[r][r];
        // Guards the division below.
        if (weightSum == 0)
            return;
        int color;

        i = 0;
        int[] pasteData = paste.pixels;

        int[] canvasData = canvas.pixels;
        for (y = 0; y < height; y++)
            for (x = 0; x < width; x++) {
                int srcPos;

                long red = 0;
                long green = 0;
                long blue = 0;
                long alpha = 0;
                for (iy = 0; iy < 2 * r; iy++) {
                    srcPos = (y + iy) * pastew + (x);
                    pasteData = paste.pixels;
                    for (ix = 0; ix < 2 * r; ix++) {
                        color = pasteData[srcPos++];
                        // A zero pixel adds nothing to any sum, so it is skipped.
                        if (color != 0) {
                            long weight = mask[iy][ix];
                            if (weight != 0) {
                                int ca = (color >> 24) & 0xff;
                                int cr = (color >> 16) & 0xff;
                                int cg = (color >> 8) & 0xff;
                                int cb = (color) & 0xff;

                                alpha += ca * weight;
                                red += cr * weight;
                                green += cg * weight;
                                blue += cb * weight;
                            }
                        }
                    }
                }
                // With negative centre weights the sums can leave 0..255, so each channel is
                // clamped after the division.
                alpha /= weightSum;
                red /= weightSum;
                green /= weightSum;
                blue /= weightSum;

                if (alpha > 255)
                    alpha = 255;
                else if (alpha < 0)
                    alpha = 0;

                if (red > 255)
                    red = 255;
                else if (red < 0)
                    red = 0;

                if (green > 255)
                    green = 255;
                else if (green < 0)
                    green = 0;

                if (blue > 255)
                    blue = 255;
                else if (blue < 0)
                    blue = 0;

                // Pixels are written in row order to the same positions they were read from.
                canvasData[i++] = (int) ((alpha << 24) | (red << 16) | (green << 8) |
                                  blue);
            }

        paste = null;
    }

    /**
     * Rewrites every pixel in place according to adjustMode. Any other mode leaves the canvas
     * unchanged.
     */
    void adjustColor(PixelCanvas canvas) {
        int i, cc;
        int size = canvas.width * canvas.height;

        int a, r, g, b;
        int a0, b0, g0, r0;

        i = 0;
        int[] refData = canvas.pixels;

        switch (adjustMode) {
            // Mode 0 adds each channel's offset, then clamps to 0..255.
            case 0:
                for (cc = 0; cc < size; cc++) {
                    int pix = refData[i];

                    a0 = (pix >> 24) & 0xff;
                    r0 = (pix >> 16) & 0xff;
                    g0 = (pix >> 8) & 0xff;
                    b0 = (pix) & 0xff;

                    a = (int) (a0 + alphaAdjust);
                    r = (int) (r0 + redAdjust);
                    g = (int) (g0 + greenAdjust);
                    b = (int) (b0 + blueAdjust);

                    if (a < 0)
                        a = 0;
                    else if (a > 255)
                        a = 255;

                    if (r < 0)
                        r = 0;
                    else if (r > 255)
                        r = 255;

                    if (g < 0)
                        g = 0;
                    else if (g > 255)
                        g = 255;

                    if (b < 0)
                        b = 0;
                    else if (b > 255)
                        b = 255;

                    refData[i++] = (a << 24) | (r << 16) | (g << 8) | b;
                }
                break;

            case 1:
                for (cc = 0; cc < size; cc++) {
                    int pix = refData[i];

                    a0 = (pix >> 24) & 0xff;
                    r0 = (pix >> 16) & 0xff;
                    g0 = (pix >> 8) & 0xff;
                    b0 = (pix) & 0xff;

                    // Mode 1 scales by a percentage. A negative factor inverts the channel around
                    // 255. For example, a value of 200 with factor -100 gives -200+255 = 55.
                    a = (int) (a0 * alphaAdjust / 100.0);
                    if (alphaAdjust < 0)
                        a += 255;

                    r = (int) (r0 * redAdjust / 100.0);
                    if (redAdjust < 0)
                        r += 255;

                    g = (int) (g0 * greenAdjust / 100.0);
                    if (greenAdjust < 0)
                        g += 255;

                    b = (int) (b0 * blueAdjust / 100.0);
                    if (blueAdjust < 0)
                        b += 255;

                    if (a < 0)
                        a = 0;
                    else if (a > 255)
                        a = 255;

                    if (r < 0)
                        r = 0;
                    else if (r > 255)
                        r = 255;

                    if (g < 0)
                        g = 0;
                    else if (g > 255)
                        g = 255;

                    if (b < 0)
                        b = 0;
                    else if (b > 255)
                        b = 255;

                    refData[i++] = (a << 24) | (r << 16) | (g << 8) | b;
                }
                break;
            case 2:
                for (cc = 0; cc < size; cc++) {
                    int pix = refData[i];

                    a0 = (pix >> 24) & 0xff;
                    // Modes 2 to 4 keep the pixel's alpha. They use the HSL packing with hue in
                    // the high bits, saturation in bits 8 to 15 and lightness in the low byte.
                    int hlscolor = ValueUtil.mergeHsl(pix & 0xffffff, 0);
                    int h = hlscolor >> 16;
                    int l = hlscolor & 0xff;
                    int s = hlscolor >> 8 & 0xff;
                    // hue is stored in tenths of a degree
                    h = Math.abs((int) ((h / 10 * alphaAdjust / 100.0) +
                                        redAdjust)) % 360 * 10;
                    hlscolor = (s << 8) | l | h << 16;
                    r = ValueUtil.hslToRgb(hlscolor);

                    refData[i++] = (a0 << 24) | r;
                }
                break;
            case 3:
                for (cc = 0; cc < size; cc++) {
                    int pix = refData[i];

                    a0 = (pix >> 24) & 0xff;
                    int hlscolor = ValueUtil.mergeHsl(pix & 0xffffff, 0);
                    int h = hlscolor >> 16;
                    // Saturation is scaled from 0..255 to 0..100, adjusted the same way as hue,
                    // clamped, and scaled back.
                    int s = 100 * (hlscolor >> 8 & 0xff) / 255;
                    int l = hlscolor & 0xff;
                    s = (int) ((s * alphaAdjust / 100.0) + redAdjust);
                    if (s < 0)
                        s = 0;
                    if (s > 100)
                        s = 100;
                    hlscolor = h << 16 | (255 * s / 100) << 8 | l;
                    r = ValueUtil.hslToRgb(hlscolor);

                    refData[i++] = (a0 << 24) | r;
                }
                break;
            case 4:
                for (cc = 0; cc < size; cc++) {
                    int pix = refData[i];

                    a0 = (pix >> 24) & 0xff;
                    int hlscolor = ValueUtil.mergeHsl(pix & 0xffffff, 0);
                    int h = hlscolor >> 16;
                    int l = hlscolor & 0xff;
                    int s = hlscolor >> 8 & 0xff;
                    // Lightness is adjusted as a percentage in the same way, then stored back on a
                    // 0..255 scale.
                    l = (int) ((((l * 100 / 255) * alphaAdjust) / 100.0) + redAdjust);
                    if (l < 0)
                        l = 0;
                    if (l > 100)
                        l = 100;
                    hlscolor = h << 16 | s << 8 | (255 * l / 100);
                    r = ValueUtil.hslToRgb(hlscolor);
                    refData[i++] = (a0 << 24) | r;
                }
                break;

            default:
                break;
            }

    }


    boolean shadowEnabled;
    /**
     * Shadow direction in degrees. Together with shadowDistance in pixels, it sets the rounded
     * offset.
     */
    int shadowAngle;
    int shadowDistance;
    /**
     * Scales the source alpha into the shadow alpha, on a 0..255 scale.
     */
    int shadowAlpha;
    boolean shadowUseColor;
    /**
     * RGB that is ORed under the computed alpha. Any bits in its top byte would mix into that
     * alpha.
     */
    int shadowColor;

         boolean glowEnabled;
        /**
         * A glow radius in pixels. 0 turns the outer glow off.
         */
        int  glowSize;
        int  outlineWidth;
        /**
         * A signed lightness change applied to lit edges. The opposite sign is applied to unlit
         * edges.
         */
        int  bumpAmount;
        /**
         * The width in pixels of the fade band at the end of the edge and glow radii.
         */
        int  edgeSoftness;
        boolean  outlineUseColor;
        int  outlineColor;

        boolean  knockout;

        boolean  blurEnabled;
        /**
         * Values of 0 or below skip the blur. Values above 160 are clamped to 160.
         */
        int  blurRadius;
        /**
         * At 10 the centre has its plain weight. Lower values weight it more, and negative values
         * give it a large negative weight.
         */
        int  blurStrength;

        boolean  adjustEnabled;
        /**
         * Selects adjustColor's mode: 0 adds, 1 scales, 2 adjusts hue, 3 saturation and 4
         * lightness.
         */
        int  adjustMode;
        /**
         * In modes 2 to 4, alphaAdjust is the percentage scale and redAdjust the offset. Green and
         * blue are used only in modes 0 and 1.
         */
        double alphaAdjust;
        double redAdjust;
        double greenAdjust;
        double blueAdjust;
        boolean warpEnabled;
        /**
         * Selects warp's mode: 0 tapers the width by row, 1 is affine, 2 is a sine wave.
         */
        int  warpMode;
        double warpFactorA;
        double warpFactorB;
        double warpFactorC;
        double warpFactorD;

}
