package lanlezo;

import java.awt.Rectangle;

public class ImageEffects {
    public ImageEffects(SimObject r, int constructType) {
        r.loader.setPosition(constructType, 0);
        // format marker; a mismatch is ignored
        if (r.loader.readInt(constructType) != 0x1094) {
        }
        shadowEnabled = r.loader.readBoolean(constructType);
        shadowAngle = r.loader.readInt(constructType);
        shadowDistance = r.loader.readInt(constructType);

        r.loader.readInt(constructType);
        r.loader.readInt(constructType);
        shadowAlpha = r.loader.readInt(constructType);
        shadowUseColor = r.loader.readBoolean(constructType);
        shadowColor = r.loader.readInt(constructType);

        glowEnabled = r.loader.readBoolean(constructType);
        glowSize = r.loader.readInt(constructType);
        outlineWidth = r.loader.readInt(constructType);
        bumpAmount = r.loader.readInt(constructType);
        edgeSoftness = r.loader.readInt(constructType);
        outlineUseColor = r.loader.readBoolean(constructType);
        outlineColor = r.loader.readInt(constructType);
        knockout = r.loader.readBoolean(constructType);

        blurEnabled = r.loader.readBoolean(constructType);
        blurRadius = r.loader.readInt(constructType);
        blurStrength = r.loader.readInt(constructType);

        adjustEnabled = r.loader.readBoolean(constructType);
        adjustMode = r.loader.readInt(constructType);
        r.loader.skipInt(constructType);
        r.loader.skipInt(constructType);
        r.loader.skipInt(constructType);
        r.loader.skipInt(constructType);
        alphaAdjust = r.loader.readDouble(constructType);
        redAdjust = r.loader.readDouble(constructType);
        greenAdjust = r.loader.readDouble(constructType);
        blueAdjust = r.loader.readDouble(constructType);

        r.loader.skipInt(constructType);
        r.loader.skipInt(constructType);
        r.loader.skipInt(constructType);
        r.loader.skipInt(constructType);
        warpEnabled = r.loader.readBoolean(constructType);
        warpMode = r.loader.readInt(constructType);
        r.loader.skipInt(constructType);
        r.loader.skipInt(constructType);
        r.loader.skipInt(constructType);
        r.loader.skipInt(constructType);
        warpFactorA = r.loader.readDouble(constructType);
        warpFactorB = r.loader.readDouble(constructType);
        warpFactorC = r.loader.readDouble(constructType);
        warpFactorD = r.loader.readDouble(constructType);
    }
    void render(SimObject r, PixelCanvas argCanvas) {
        if (glowEnabled)
            drawGlow(argCanvas);
        if (shadowEnabled)
            drawShadow(argCanvas);
        if (blurEnabled)
            blur(argCanvas);
        if (adjustEnabled)
            adjustColor(argCanvas);
        if (warpEnabled)
            warp(argCanvas);
    }

    void warp(PixelCanvas canvas) {
        int width = canvas.width;
        int height = canvas.height;
        Rectangle r = canvas.bounds;
        int i;

        int ox = 512 * width;
        int oy = 512 * height;


        PixelCanvas org = new PixelCanvas(r);
        System.arraycopy(canvas.pixels, 0, org.pixels, 0, org.pixels.length);
        canvas.fill(0);
        int[] orgDataArray = canvas.pixels;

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

                        px *= width / (Math.abs(-warpFactorA / 100.0 * (-py + height / 2.0) + width) + 1.0) - warpFactorB / 100.0;

                        sx = (int) (1024.0 * px + ox);
                        sy = (int) (1024.0 * py + oy);

                        color = org.sampleChecked(sx, sy);

                        orgDataArray[i++] = color;
                    }
                }
                break;
            case 1:
                for (y = 0; y < height; y++) {
                    double py = y - height / 2.0;
                    for (x = 0; x < width; x++) {
                        double px = x - width / 2.0;

                        sx = (int) (1024.0 * (px + py * warpFactorA / 100.0 - px *
                                              warpFactorC / 100.0) + ox);
                        sy = (int) (1024.0 * (py + px * warpFactorB / 100.0 - py *
                                              warpFactorD / 100.0) + oy);

                        color = org.sampleChecked(sx, sy);

                        orgDataArray[i++] = color;
                    }
                }
                break;
            case 2:
                for (y = 0; y < height; y++) {
                    double py = y - height / 2.0;
                    for (x = 0; x < width; x++) {
                        double px = x - width / 2.0;

                        sx = (int) (1024.0 * (px + warpFactorB *
                                              Math.sin(warpFactorA / 100.0 * py)) + ox);
                        sy = (int) (1024.0 * (py + warpFactorD *
                                              Math.sin(warpFactorC / 100.0 * px)) + oy);

                        color = org.sampleChecked(sx, sy);

                        orgDataArray[i++] = color;
                    }
                }
                break;
        }
        org = null;
    }

    void drawShadow(PixelCanvas canvas) {

        int width = canvas.width;
        int height = canvas.height;
        Rectangle r = canvas.bounds;

        PixelCanvas src = new PixelCanvas(r);
        System.arraycopy(canvas.pixels, 0, src.pixels, 0, src.pixels.length);
        canvas.fill(0);

        int x, y, x0, y0, x1, y1, color;
        int dx, dy;

        double th = shadowAngle * 2 * Math.PI / 360;
        dx = (int) Math.floor(shadowDistance * Math.cos(th) + 0.5);
        dy = (int) Math.floor(shadowDistance * Math.sin(th) + 0.5);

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
            int ssi = y * width + x0;
            int[] srcDataArray = src.pixels;

            int dsi = (y + dy) * width + x0 + dx;
            int[] dstDataArray = canvas.pixels;

            for (x = x0; x < x1; x++) {
                color = srcDataArray[ssi++];
                int a = (color >> 24) & 0xff;
                if (a != 0) {
                    if (shadowUseColor)
                        dstDataArray[dsi] = ((a * this.shadowAlpha / 255) << 24)
                                            | this.shadowColor;
                    else
                        dstDataArray[dsi] = ((a * this.shadowAlpha / 255) << 24)
                                            | ((color & 0xfefefe) >> 1);
                }
                dsi++;
            }
        }

        src.draw(canvas, r, 0xff);
    }

    void drawGlow(PixelCanvas canvas) {
        int width = canvas.width;
        int height = canvas.height;
        Rectangle r = canvas.bounds;

        PixelCanvas src = canvas,
               tmp = new PixelCanvas(r);

        var gw = outlineWidth;
        int hw = glowSize + 1;
        if (hw != 1 && gw == 0)
            gw = 1;
        int m_dw_2 = gw * gw;
        int hw_2 = hw * hw;
        int m_dw_ed = gw - edgeSoftness;
        int hw_ed = hw - edgeSoftness;
        var flush = false;
        int alpha;
        int bump = bumpAmount;
        int i;
        int x, y;
        int dx, dy;
        int ind, vdist;
        int color0;
        int mincolor;
        int color, sdbm;
        double dist;

        int pos = 0;
        int[] canvasdata = src.pixels;
        int[] edgedata = tmp.pixels;

        for (y = 0; y < height; y++)
            for (x = 0; x < width; x++) {
                color = canvasdata[pos];
                int a = (color >> 24) & 0xff;

                // inner edge: opaque pixels near a transparent one
                if (gw >= 1 && a != 0) {
                    ind = 10000;
                    mincolor = m_dw_2;
                    for (dy = -gw; dy <= gw; dy++) {
                        if (y + dy < 0 || y + dy >= height)
                            continue;
                        for (dx = -gw; dx <= gw; dx++) {
                            vdist = dy * dy + dx * dx;
                            if ((vdist > m_dw_2) || (x + dx < 0) || (x + dx >= width))
                                continue;

                            sdbm = (canvasdata[(dy + y) * width + dx + x] >> 24) & 0xff;
                            if (sdbm == 0)
                                mincolor = 0;

                            if ((sdbm == 0) && (vdist < ind)) {
                                ind = vdist;
                                if (dy < -dx)
                                    flush = true;
                                else
                                    flush = false;
                            }
                        }
                    }
                    if (mincolor != m_dw_2 && a != 0)
                    {
                        int pixel = color;
                        if (outlineUseColor) {
                            color = (this.outlineColor & 0xffffff);
                        } else {
                            color = (color & 0xffffff);
                        }
                        alpha = a;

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

                        if (m_dw_ed < gw) {
                            int idist = (int) (255 * Math.sqrt(ind));
                            if (idist > m_dw_ed * 255)
                                alpha = (255 * gw - idist) /
                                        (gw - m_dw_ed);
                        }

                        if (bump != 0) {
                            int hlscolor = ((int) (ValueUtil.mergeHsl(color, 0)));
                            int shade = hlscolor & 0xff;
                            if (flush)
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
                if (hw > 1 && a == 0) {
                    ind = 10000;
                    mincolor = hw_2;
                    color0 = 0;
                    for (dy = -hw; dy <= hw; dy++) {
                        if (y + dy < 0 || y + dy >= height)
                            continue;
                        for (dx = -hw; dx <= hw; dx++) {
                            vdist = dy * dy + dx * dx;
                            if ((vdist > hw_2) || (x + dx < 0) || (x + dx >= width))
                                continue;

                            i = (dy + y) * width + (dx + x);
                            sdbm = (canvasdata[i] >> 24) & 0xff;
                            if (hw_ed < hw) {
                                dist = Math.sqrt(vdist);
                                if (dist > hw_ed)
                                    sdbm = (int) ((sdbm * (hw - dist)) / (hw - hw_ed));
                            }
                            if (sdbm > color0) {
                                color0 = sdbm;
                                color = canvasdata[i];
                            }

                            if ((sdbm != 0) && (vdist < ind)) {
                                ind = vdist;
                                if (dy > -dx)
                                    flush = true;
                                else
                                    flush = false;
                            }
                        }
                    }
                    if (color0 != 0) {
                        if (outlineUseColor) {
                            color = (this.outlineColor & 0xffffff);
                        } else {
                            color = (color & 0xffffff);
                        }
                        alpha = color0;
                        if (bump != 0) {
                            int hlscolor = ((int) (ValueUtil.mergeHsl(color, 0)));
                            int b = hlscolor & 0xff;
                            if (flush)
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

        if (knockout) {
            src.fill(0);
        }

        tmp.draw(src, r, 0xff);

        tmp = null;
    }

    void blur(PixelCanvas canvas) {
        int ix, iy;

        int[][] mask = new int[320][320];
        int x, y;
        int r = blurRadius;
        if (r <= 0)
            return;
        if (r > 160)
            r = 160;

        int width = canvas.width;
        int height = canvas.height;
        Rectangle r0 = canvas.bounds;
        Rectangle pr = new Rectangle(r0);
        pr.x -= r;
        pr.y -= r;
        pr.width += 2 * r;
        pr.height += 2 * r;
        PixelCanvas paste = new PixelCanvas(pr);
        int i;

        canvas.draw(paste, r0, 255);

        int pastew = paste.width;

        // circular mask of radius r
        int m = 0;
        for (y = 0; y < 2 * r; y++)
            for (x = 0; x < 2 * r; x++) {
                if (Math.sqrt((y - r) * (y - r) + (x - r) * (x -
                                                             r)) > r)
                    mask[y][x] = 0;
                else {
                    mask[y][x] = 255;
                    m += mask[y][x];
                }
            }
        m -= 255;
        // centre weight sets the strength; negative strength sharpens
        if (blurStrength >= 0)
            mask[r][r] = 255 * (r * r * (10 - blurStrength) + 1);
        else
            mask[r][r] = -1020 * r * r;
        m += mask[r][r];
        if (m == 0)
            return;
        int color;

        i = 0;
        int[] pasteData = paste.pixels;

        int[] canvasData = canvas.pixels;
        for (y = 0; y < height; y++)
            for (x = 0; x < width; x++) {
                int si;

                long red = 0;
                long green = 0;
                long blue = 0;
                long alpha = 0;
                for (iy = 0; iy < 2 * r; iy++) {
                    si = (y + iy) * pastew + (x);
                    pasteData = paste.pixels;
                    for (ix = 0; ix < 2 * r; ix++) {
                        color = pasteData[si++];
                        if (color != 0) {
                            long s = mask[iy][ix];
                            if (s != 0) {
                                int ca = (color >> 24) & 0xff;
                                int cr = (color >> 16) & 0xff;
                                int cg = (color >> 8) & 0xff;
                                int cb = (color) & 0xff;

                                alpha += ca * s;
                                red += cr * s;
                                green += cg * s;
                                blue += cb * s;
                            }
                        }
                    }
                }
                alpha /= m;
                red /= m;
                green /= m;
                blue /= m;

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

                canvasData[i++] = (int) ((alpha << 24) | (red << 16) | (green << 8) |
                                  blue);
            }

        paste = null;
    }

    void adjustColor(PixelCanvas canvas) {
        int i, cc;
        int size = canvas.width * canvas.height;

        int a, r, g, b;
        int a0, b0, g0, r0;

        i = 0;
        int[] refData = canvas.pixels;

        switch (adjustMode) {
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
                    int hlscolor = ((int) (ValueUtil.mergeHsl(pix & 0xffffff, 0)));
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
                    int hlscolor = ((int) (ValueUtil.mergeHsl(pix & 0xffffff, 0)));
                    int h = hlscolor >> 16;
                    int s = 100 * (hlscolor >> 8 & 0xff) / 255;
                    int l = hlscolor & 0xff;
                    s = (int) (((double) s * alphaAdjust / 100.0) + redAdjust);
                    if (s < 0)
                        s = 0;
                    if (s > 100)
                        s = 100;
                    hlscolor = h << 16 | ((int) (255 * s / 100)) << 8 | l;
                    r = ValueUtil.hslToRgb(hlscolor);

                    refData[i++] = (a0 << 24) | r;
                }
                break;
            case 4:
                for (cc = 0; cc < size; cc++) {
                    int pix = refData[i];

                    a0 = (pix >> 24) & 0xff;
                    int hlscolor = ((int) (ValueUtil.mergeHsl(pix & 0xffffff, 0)));
                    int h = hlscolor >> 16;
                    int l = hlscolor & 0xff;
                    int s = hlscolor >> 8 & 0xff;
                    l = (int) ((((double) (l * 100 / 255) * alphaAdjust) / 100.0) + redAdjust);
                    if (l < 0)
                        l = 0;
                    if (l > 100)
                        l = 100;
                    hlscolor = h << 16 | s << 8 | ((int) (255 * l / 100));
                    r = ValueUtil.hslToRgb(hlscolor);
                    refData[i++] = (a0 << 24) | r;
                }
                break;

            default:
                break;
            }

    }


    boolean shadowEnabled;
    int shadowAngle;
    int shadowDistance;
    int shadowAlpha;
    boolean shadowUseColor;
    int shadowColor;

         boolean glowEnabled;
        int  glowSize;
        int  outlineWidth;
        int  bumpAmount;
        int  edgeSoftness;
        boolean  outlineUseColor;
        int  outlineColor;

        boolean  knockout;

        boolean  blurEnabled;
        int  blurRadius;
        int  blurStrength;

        boolean  adjustEnabled;
        int  adjustMode;
        double alphaAdjust;
        double redAdjust;
        double greenAdjust;
        double blueAdjust;
        boolean warpEnabled;
        int  warpMode;
        double warpFactorA;
        double warpFactorB;
        double warpFactorC;
        double warpFactorD;

}
