/*
 * Renders one frame of a scene transition by writing pixels from a source canvas into a
 * destination canvas for a progress value between 0 and 1. apply splits the effect code into a
 * family and a variant, handles the start, end, missing-source and single-frame cases, and then
 * passes the work to slide, wipe, shape or dissolve. Each of these changes dst in place and
 * indexes both pixel arrays as row*width+column using the width and height of dst. Both canvases
 * are therefore expected to have the same size.
 */
package lanlezo;

/**
 * Scene-transition rendering effects.  Each effect moves pixels of the
 * source scene ("src") into the destination canvas ("dst") according to
 * progress (0..1).
 */
public class TransitionRenderer {

    /* deterministic pseudo-random generators for the stipple dissolve */
    private int randomX(int i) { return (int) ((((long) (9 * i * i * i + 5 * i * i + 15 * i)) >> 12) & 0x7fffffff); }
    private int randomY(int i) { return (int) ((((long) (11 * i * i * i + 7 * i * i + 17 * i)) >> 12) & 0x7fffffff); }

    /** @param effect the effect value (xtype<<16 | ytype<<8) */
    void apply(PixelCanvas dst, PixelCanvas src, int effect, double progress, SimObject owner) {
        // The family sits in bits 16-23 and the variant in bits 8-15. For example, effect 0x020300
        // gives xtype 2 and ytype 3, which is a wipe from the top.
        int xtype = (effect >> 16) & 0xff;
        int ytype = (effect >> 8) & 0xff;

        // At progress zero, or very close to it, dst is returned unchanged and still shows the old
        // scene.
        if (progress <= 1.e-10) return;

        // From 0.999 on, the final image is written directly and no partial effect is drawn.
        if (progress >= 0.999) {
            /* effect completed */
            if (owner != null && owner.frameNames.length == 1 && xtype != 1) {
                dst.fill(0);
            } else if (src != null) {
                System.arraycopy(src.pixels, 0, dst.pixels, 0, dst.pixels.length);
            }
            return;
        }

        // Without a source canvas, the effect runs against a copy of dst. A slide then only moves
        // the old picture, and the masking effects leave it as it is.
        if (src == null) {
            /* no source canvas: use a copy of dst */
            src = new PixelCanvas(dst.bounds);
            System.arraycopy(dst.pixels, 0, src.pixels, 0, dst.pixels.length);
        }
        // This must come after the null check above, because src is always set by then. Clearing
        // it makes the new scene all zero pixels for the single-frame case, matching the end
        // state.
        if (owner != null && owner.frameNames.length == 1 && xtype != 1) {
            src.fill(0);
        }

        // A family other than 1 to 4 leaves dst untouched.
        if (xtype == 1)
            slide(dst, src, ytype, progress);
        else if (xtype == 2)
            wipe(dst, src, ytype, progress);
        else if (xtype == 3)
            shape(dst, src, ytype, progress);
        else if (xtype == 4)
            dissolve(dst, src, ytype, progress, owner);
    }


    /* ---------------- slide ---------------- */

    private void slide(PixelCanvas dst, PixelCanvas src, int ytype, double progress) {
        // dx1/dy1 is the offset of the old scene, which is already in dst. dx2/dy2 is the offset
        // of the new scene, which comes from src.
        int j, rowLength;
        int srcShift, rowStart, dstShift;
        int ymax = dst.height, xmax = dst.width;
        int dx1, dx2, dy1, dy2;

        switch (ytype) {
        case 0:
            // Variant 0 slides left. With xmax=100 and progress 0.3, dx1=-30 and dx2=70, so the
            // old scene moves 30 columns left and the new scene starts at column 70.
            dx1 = (int) (-xmax * progress);
            dx2 = (int) (xmax - xmax * progress);
            dy1 = dy2 = 0;
            break;
        case 1:
            dx1 = (int) (xmax * progress);
            dx2 = (int) (xmax * progress - xmax);
            dy1 = dy2 = 0;
            break;
        case 2:
            dx1 = dx2 = 0;
            dy1 = (int) (-ymax * progress);
            dy2 = (int) (ymax - ymax * progress);
            break;
        case 3:
            dx1 = dx2 = 0;
            dy1 = (int) (ymax * progress);
            dy2 = (int) (ymax * progress - ymax);
            break;
        default:
            return;
        }

        /* first part = old scene, shifted within dst */

        if (dx1 == 0) {
            // Rows are contiguous, so a vertical shift is one block copy. System.arraycopy copies
            // correctly even when source and target overlap in the same array.
            if (dy1 < 0) {
                System.arraycopy(dst.pixels, -dy1 * xmax, dst.pixels, 0, (ymax + dy1) * xmax);
            } else {
                System.arraycopy(dst.pixels, 0, dst.pixels, dy1 * xmax, (ymax - dy1) * xmax);
            }
        } else {
            // A horizontal shift copies row by row so pixels do not spill into the next row. In
            // the example, columns 30..99 of each row move to 0..69.
            if (dx1 < 0) {
                dstShift = 0;
                srcShift = -dx1;
                rowLength = xmax + dx1;
            } else {
                dstShift = dx1;
                srcShift = 0;
                rowLength = xmax - dx1;
            }
            rowStart = 0;
            for (j = 0; j < ymax; j++) {
                System.arraycopy(dst.pixels, rowStart + srcShift, dst.pixels, rowStart + dstShift, rowLength);
                rowStart += xmax;
            }
        }

        /* second part = new scene, copied from src */

        if (dx2 == 0) {
            // The new scene fills the rows or columns that the old scene has left. In the example,
            // src columns 0..29 land in dst columns 70..99.
            if (dy2 < 0) {
                System.arraycopy(src.pixels, -dy2 * xmax, dst.pixels, 0, (ymax + dy2) * xmax);
            } else {
                System.arraycopy(src.pixels, 0, dst.pixels, dy2 * xmax, (ymax - dy2) * xmax);
            }
        } else {
            if (dx2 < 0) {
                dstShift = 0;
                srcShift = -dx2;
                rowLength = xmax + dx2;
            } else {
                dstShift = dx2;
                srcShift = 0;
                rowLength = xmax - dx2;
            }
            // Near progress 0, dx2 is about ±xmax and rowLength falls to 0 or below, so no columns
            // are copied.
            if (rowLength > 0) {
                rowStart = 0;
                for (j = 0; j < ymax; j++) {
                    System.arraycopy(src.pixels, rowStart + srcShift, dst.pixels, rowStart + dstShift, rowLength);
                    rowStart += xmax;
                }
            }
        }
    }


    /* ---------------- wipe ---------------- */

    private void wipe(PixelCanvas dst, PixelCanvas src, int ytype, double progress) {
        // width and height are how far the revealed area reaches along each axis at this progress.
        int i, j, pos = 0, ymax = dst.height, xmax = dst.width, width = (int) (xmax * progress), height = (int) (ymax * progress);

        switch (ytype) {
        case 0:
            for (i = 0; i < ymax; i++) {
                for (j = 0; j < xmax; j++, pos++) {
                    // Variant 0 reveals from the right edge because of the strict >. With xmax=100
                    // and progress 0.25, width is 25 and columns 76..99 take src.
                    if (j > xmax - width) dst.pixels[pos] = src.pixels[pos];
                }
            }
            break;
        case 1:
            for (i = 0; i < ymax; i++) {
                for (j = 0; j < xmax; j++, pos++) {
                    // Variant 1 reveals from the left edge, columns 0..width-1. Variants 2 and 3
                    // do the same for rows from the bottom and from the top.
                    if (j < width) dst.pixels[pos] = src.pixels[pos];
                }
            }
            break;
        case 2:
            for (i = 0; i < ymax; i++) {
                for (j = 0; j < xmax; j++, pos++) {
                    if (i > ymax - height) dst.pixels[pos] = src.pixels[pos];
                }
            }
            break;
        case 3:
            for (i = 0; i < ymax; i++) {
                for (j = 0; j < xmax; j++, pos++) {
                    if (i < height) dst.pixels[pos] = src.pixels[pos];
                }
            }
            break;
        case 4:
            for (i = 0; i < ymax; i++) {
                for (j = 0; j < xmax; j++, pos++) {
                    // Variant 4 grows a vertical band outward from the centre column. Variant 5
                    // grows bands inward from both side edges. Variants 6 and 7 are the row
                    // versions of these.
                    if (Math.abs(j - xmax / 2) < width / 2) dst.pixels[pos] = src.pixels[pos];
                }
            }
            break;
        case 5:
            for (i = 0; i < ymax; i++) {
                for (j = 0; j < xmax; j++, pos++) {
                    if (Math.abs(j - xmax / 2) >= (xmax - width) / 2) dst.pixels[pos] = src.pixels[pos];
                }
            }
            break;
        case 6:
            for (i = 0; i < ymax; i++) {
                for (j = 0; j < xmax; j++, pos++) {
                    if (Math.abs(i - ymax / 2) < height / 2) dst.pixels[pos] = src.pixels[pos];
                }
            }
            break;
        case 7:
            for (i = 0; i < ymax; i++) {
                for (j = 0; j < xmax; j++, pos++) {
                    if (Math.abs(i - ymax / 2) >= (ymax - height) / 2) dst.pixels[pos] = src.pixels[pos];
                }
            }
            break;
        }
    }


    /* ---------------- shape ---------------- */

    private void shape(PixelCanvas dst, PixelCanvas src, int ytype, double progress) {
        int i, j, pos = 0, ymax = dst.height, xmax = dst.width;
        int width = (int) (xmax * progress), height = (int) (ymax * progress);
        int x, y, c, angle;
        double s, co;

        switch (ytype) {
        case 0:
            /* frame in */
            for (i = 0; i < ymax; i++) {
                for (j = 0; j < xmax; j++, pos++) {
                    // Frame in: a pixel takes src when it lies outside a centred rectangle of
                    // (xmax-width) by (ymax-height), so the border closes toward the centre.
                    if (Math.abs(j - xmax / 2) > (xmax - width) / 2 ||
                        Math.abs(i - ymax / 2) > (ymax - height) / 2)
                        dst.pixels[pos] = src.pixels[pos];
                }
            }
            break;
        case 1:
            /* frame out */
            for (i = 0; i < ymax; i++) {
                for (j = 0; j < xmax; j++, pos++) {
                    // Frame out: a centred rectangle about width by height grows from the middle.
                    if (Math.abs(j - xmax / 2) < width / 2 &&
                        Math.abs(i - ymax / 2) < height / 2)
                        dst.pixels[pos] = src.pixels[pos];
                }
            }
            break;
        case 2:
            /* circle in */
            for (i = 0; i < ymax; i++) {
                // Coordinates are scaled to about -1000..1000 on each axis, so the circle is an
                // ellipse that fits the canvas.
                y = 2000 * (i - ymax / 2) / ymax;
                for (j = 0; j < xmax; j++, pos++) {
                    x = 2000 * (j - xmax / 2) / xmax;
                    // The squared threshold scales with (1-progress)², so the part still showing
                    // the old scene shrinks toward the centre. In circle out, it scales with
                    // progress², so the new scene grows from the centre.
                    if (x * x + y * y > 1999396 * (1 - progress) * (1 - progress))
                        dst.pixels[pos] = src.pixels[pos];
                }
            }
            break;
        case 3:
            /* circle out */
            for (i = 0; i < ymax; i++) {
                y = 2000 * (i - ymax / 2) / ymax;
                for (j = 0; j < xmax; j++, pos++) {
                    x = 2000 * (j - xmax / 2) / xmax;
                    if (x * x + y * y < 1999396 * progress * progress)
                        dst.pixels[pos] = src.pixels[pos];
                }
            }
            break;
        case 4:
            /* corners in */
            for (i = 0; i < ymax; i++) {
                for (j = 0; j < xmax; j++, pos++) {
                    // Both tests must hold, so four corner rectangles grow inward.
                    if (Math.abs(j - xmax / 2) > (xmax - width) / 2 &&
                        Math.abs(i - ymax / 2) > (ymax - height) / 2)
                        dst.pixels[pos] = src.pixels[pos];
                }
            }
            break;
        case 5:
            /* cross out */
            for (i = 0; i < ymax; i++) {
                for (j = 0; j < xmax; j++, pos++) {
                    // Either test is enough, so a plus-shaped cross grows from the centre.
                    if (Math.abs(j - xmax / 2) < width / 2 ||
                        Math.abs(i - ymax / 2) < height / 2)
                        dst.pixels[pos] = src.pixels[pos];
                }
            }
            break;
        case 6:
            /* clock in */
            s = Math.sin((Math.PI / 2) - progress * 2 * Math.PI);
            co = Math.cos((Math.PI / 2) - progress * 2 * Math.PI);
            angle = (int) (progress * 360);
            // When co is near zero, around progress 0 or 0.5, the divisor is held at 1e-5 so the
            // division stays finite and c becomes very large.
            if (Math.abs(co) > 1.e-5) c = (int) (100000. * s / co);
            else c = (int) (100000. * s / 1.e-5);
            for (i = 0; i < ymax; i++) {
                for (j = 0; j < xmax; j++, pos++) {
                    x = j - xmax / 2;
                    y = i - ymax / 2;
                    // The right half is covered either once the hand has passed six o'clock or
                    // where the pixel lies behind the hand. At progress 0.25, c is 0 and exactly
                    // the upper-right quadrant qualifies.
                    if (x > 0) {
                        if (angle >= 180) dst.pixels[pos] = src.pixels[pos];
                        else if (-100000 * y / x >= c) dst.pixels[pos] = src.pixels[pos];
                    } else if (x < 0) {
                        // The left half only starts filling after 180 degrees. At progress 0.75, c
                        // is about 0 and y≥0 qualifies, which adds the lower-left quadrant.
                        if (angle > 180 && -100000 * y / x >= c) dst.pixels[pos] = src.pixels[pos];
                    } else {
                        // The centre column is covered in its upper part as soon as the angle is
                        // positive, and in its lower part after 180 degrees.
                        if (y > 0) {
                            if (angle > 180) dst.pixels[pos] = src.pixels[pos];
                        } else {
                            if (angle > 0) dst.pixels[pos] = src.pixels[pos];
                        }
                    }
                }
            }
            break;
        case 7:
            /* clock out */
            progress = 1 - progress;
            s = Math.sin((Math.PI / 2) - progress * 2 * Math.PI);
            co = Math.cos((Math.PI / 2) - progress * 2 * Math.PI);
            angle = (int) (progress * 360);
            if (Math.abs(co) > 1.e-5) c = (int) (100000. * s / co);
            else c = (int) (100000. * s / 1.e-5);
            for (i = 0; i < ymax; i++) {
                for (j = 0; j < xmax; j++, pos++) {
                    x = j - xmax / 2;
                    y = i - ymax / 2;
                    if (x > 0) {
                        if (angle < 180 && -100000 * y / x < c) dst.pixels[pos] = src.pixels[pos];
                    } else if (x < 0) {
                        if (angle <= 180) dst.pixels[pos] = src.pixels[pos];
                        else if (-100000 * y / x < c) dst.pixels[pos] = src.pixels[pos];
                    } else {
                        if (y > 0) {
                            if (angle <= 180) dst.pixels[pos] = src.pixels[pos];
                        } else {
                            if (angle <= 0) dst.pixels[pos] = src.pixels[pos];
                        }
                    }
                }
            }
            break;
        }
    }


    /* ---------------- dissolve ---------------- */

    private void dissolve(PixelCanvas dst, PixelCanvas src, int ytype, double progress, SimObject owner) {
        int i, j, pos = 0, pixel, ymax = dst.height, xmax = dst.width, n;
        int xdim, ydim;
        byte[] stipple;
        int dsrcA, dsrcR, dsrcG, dsrcB, ddstA, ddstR, ddstG, ddstB;
        int dsum, srcfrac, dstfrac;

        switch (ytype) {
        case 0:
            /* mix */
            dsum = 256;
            srcfrac = (int) (dsum * progress);
            dstfrac = dsum - srcfrac;
            for (i = 0; i < ymax * xmax; i++) {
                pixel = src.pixels[pos];
                // Each of the four 8-bit channels is shifted and masked on its own. This keeps the
                // sign of the alpha byte from leaking into the other channels.
                dsrcA = (pixel >> 24) & 255;
                dsrcR = (pixel >> 16) & 255;
                dsrcG = (pixel >> 8) & 255;
                dsrcB = pixel & 255;
                pixel = dst.pixels[pos];
                ddstA = (pixel >> 24) & 255;
                ddstR = (pixel >> 16) & 255;
                ddstG = (pixel >> 8) & 255;
                ddstB = pixel & 255;
                ddstA = (dstfrac * ddstA + srcfrac * dsrcA) / dsum;
                ddstR = (dstfrac * ddstR + srcfrac * dsrcR) / dsum;
                ddstG = (dstfrac * ddstG + srcfrac * dsrcG) / dsum;
                ddstB = (dstfrac * ddstB + srcfrac * dsrcB) / dsum;
                dst.pixels[pos++] = ddstA << 24 | ddstR << 16 | ddstG << 8 | ddstB;
            }
            break;

        case 1: {
            /* stipple 4 */
            xdim = xmax / 4 + 1;
            ydim = ymax / 4 + 1;
            stipple = new byte[xdim * ydim];
            // The target is the number of cells to switch on. Collisions can leave fewer cells set
            // than this.
            j = (int) (xdim * ydim * progress);
            // A fixed seed repeats the same pick sequence on every call. The cells set at a lower
            // progress are then a prefix of those set at a higher one, so revealed cells stay
            // revealed as progress grows.
            int seed = 12345;
            for (n = 0; n < j; n++) {
                // The generators mask to non-negative values, so % always gives a valid index.
                // Each pick uses two seed steps.
                int xRnd = randomX(seed++) % xdim;
                int yRnd = randomY(seed++) % ydim;
                if (stipple[yRnd * xdim + xRnd] != 0) {
                    // An occupied cell gets up to ten new picks. If all of them collide, the last
                    // pick is marked anyway, even if it is already set.
                    for (i = 0; i < 10; i++) {
                        xRnd = randomX(seed++) % xdim;
                        yRnd = randomY(seed++) % ydim;
                        if (stipple[yRnd * xdim + xRnd] == 0) break;
                    }
                }
                stipple[yRnd * xdim + xRnd] = 1;
            }
            for (i = 0; i < ymax; i++) {
                j = i / 4;
                for (int m = 0; m < xmax; m++, pos++) {
                    // Every pixel takes src when its cell, row i/4 and column m/4, is switched on.
                    if (stipple[j * xdim + m / 4] != 0) dst.pixels[pos] = src.pixels[pos];
                }
            }
            break;
        }

        case 2: {
            /* stipple 8 */
            xdim = xmax / 8 + 1;
            ydim = ymax / 8 + 1;
            stipple = new byte[xdim * ydim];
            j = (int) (xdim * ydim * progress);
            int seed = 12345;
            for (n = 0; n < j; n++) {
                int xRnd = randomX(seed++) % xdim;
                int yRnd = randomY(seed++) % ydim;
                if (stipple[yRnd * xdim + xRnd] != 0) {
                    for (i = 0; i < 10; i++) {
                        xRnd = randomX(seed++) % xdim;
                        yRnd = randomY(seed++) % ydim;
                        if (stipple[yRnd * xdim + xRnd] == 0) break;
                    }
                }
                stipple[yRnd * xdim + xRnd] = 1;
            }
            for (i = 0; i < ymax; i++) {
                j = i / 8;
                for (int m = 0; m < xmax; m++, pos++) {
                    if (stipple[j * xdim + m / 8] != 0) dst.pixels[pos] = src.pixels[pos];
                }
            }
            break;
        }

        case 3: {
            /* stipple 16 */
            xdim = xmax / 16 + 1;
            ydim = ymax / 16 + 1;
            stipple = new byte[xdim * ydim];
            j = (int) (xdim * ydim * progress);
            int seed = 12345;
            for (n = 0; n < j; n++) {
                int xRnd = randomX(seed++) % xdim;
                int yRnd = randomY(seed++) % ydim;
                if (stipple[yRnd * xdim + xRnd] != 0) {
                    for (i = 0; i < 10; i++) {
                        xRnd = randomX(seed++) % xdim;
                        yRnd = randomY(seed++) % ydim;
                        if (stipple[yRnd * xdim + xRnd] == 0) break;
                    }
                }
                stipple[yRnd * xdim + xRnd] = 1;
            }
            for (i = 0; i < ymax; i++) {
                j = i / 16;
                for (int m = 0; m < xmax; m++, pos++) {
                    if (stipple[j * xdim + m / 16] != 0) dst.pixels[pos] = src.pixels[pos];
                }
            }
            break;
        }
        }
    }

}
