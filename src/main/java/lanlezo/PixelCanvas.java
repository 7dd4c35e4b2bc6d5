/*
 * Holds a row-major buffer of packed pixels, with alpha in the top byte, that covers the rectangle
 * bounds, so a point (x, y) maps to index (y - bounds.y) * width + (x - bounds.x). The fill
 * methods write colours directly into this buffer and clip them to bounds. The draw, composite and
 * mask methods read this buffer and write into another canvas's pixels. They blend by source alpha
 * or, for the mask, scale the target's alpha down. drawTransformed and maskTransformed map each
 * target pixel back into this canvas through a 1/32768 fixed-point matrix, using direct lookup for
 * unit axis-aligned matrices and the bilinear sampleAt otherwise; decodeFrom fills the buffer from
 * 4-bit palette indices read from an archive.
 */
package lanlezo;

import java.awt.Rectangle;

public class PixelCanvas {
    /**
     * Only the position is read from bounds after construction; the row stride and row count come
     * from width and height, which are copied once.
     */
    Rectangle bounds;
    int width;
    int height;

    // image data
    int pixels[] = null;

    /**
     * Allocates width * height zeroed pixels, so every pixel starts fully transparent with alpha
     * 0.
     */
    public PixelCanvas(int x, int y, int width, int height) {
        this.bounds = new Rectangle(x, y, width, height);

        this.width = width;
        this.height = height;
        this.pixels = new int[this.width*this.height];
    }

    public PixelCanvas(Rectangle bounds) {
        // Copies the rectangle, so later changes to the caller's object do not move this canvas.
        this.bounds = new Rectangle(bounds);

        this.width = bounds.width;
        this.height = bounds.height;
        this.pixels = new int[this.width * this.height];
    }

    public void fill(int color) {
        for(int i = 0; i < pixels.length; ++i)
            pixels[i] = color;
    }

    public void fillRect(Rectangle rectangle, int color) {
        // intersection returns a new rectangle, so the caller's rectangle is left as is. With no
        // overlap its width or height is not positive, and the loops below do not run.
        rectangle = rectangle.intersection(bounds);
        
        int offset;
        for(int y = 0; y < rectangle.height; ++y) {
            // Start of clipped row y in the buffer. For example, bounds at (10, 20) with width 100
            // and a clipped rectangle at (15, 22) give (0 + 22 - 20) * 100 + 15 - 10 = 205 for the
            // first row.
            offset = (y + rectangle.y - bounds.y)*width + rectangle.x - bounds.x;
            for(int x = 0; x < rectangle.width; ++x)
                pixels[offset++] = color;
        }
    }

// fills the ellipse inscribed in the rectangle; the rectangle is grown by one pixel in place
void fillCircle(Rectangle rectangle, int color)
{
    int w = rectangle.width;
    int h = rectangle.height;

    // A zero width or height would divide by zero in the distance test below.
    if(w == 0 || h == 0)
        return;

    // The centre uses integer halves, so a width of 10 starting at 0 puts it at column 5.
    int cx = rectangle.x + rectangle.width / 2;
    int cy = rectangle.y + rectangle.height / 2;

    // Growing the caller's rectangle by one lets the loops also visit the column at rectangle.x +
    // w and the row at rectangle.y + h; the distance test still decides which of those pixels are
    // filled.
    rectangle.width++;
    rectangle.height++;
    Rectangle clip = rectangle.intersection(bounds);
    int pos, x, y;
    for(y = clip.y; y < clip.y + clip.height; y++)
    {
        // Buffer index of the first clipped column in row y. pos then advances once per column,
        // whether or not the pixel is filled.
        pos = (y - bounds.y) * width + clip.x - bounds.x;
        for(x = clip.x; x < clip.x + clip.width; x++)
        {
            // Offset from the centre, scaled so that half the original width maps to 1024. With w
            // = 10, x - cx = 4 gives 819 (inside) and x - cx = 5 gives 1024, which the strict test
            // below leaves unfilled.
            int dx = 2048 * (x - cx) / w;
            int dy = 2048 * (y - cy) / h;
			// A point is filled only when its normalised radius squared is below 1024 * 1024, so
			// points exactly on the boundary stay unfilled.
			if(dx*dx + dy*dy < 1024*1024)
			{ pixels[pos++] = color; }
			else { pos++; }
        }
    }
}


    // copies into a destination buffer whose origin lies at its centre
    public void copyTo(int []pixels, int destWidth, int destHeight) {
        // The destination as a rectangle in canvas coordinates: a destWidth x destHeight buffer
        // centred on the origin. For example, 100 x 80 gives (-50, -40, 100, 80).
        Rectangle area = new Rectangle(-destWidth / 2, -destHeight / 2, destWidth, destHeight);
        // When this canvas covers exactly that rectangle, both buffers have the same layout and
        // one bulk copy is enough.
        if(area.equals(bounds) != true)
        {
            // Only the overlap is copied; destination pixels outside this canvas keep their
            // values.
            area = area.intersection(bounds);
            if(area.isEmpty())
                return;

            int rowLength = area.width;
            for(int y = 0; y < area.height; y++)
            {
                int line = y + area.y - bounds.y;
                // The parameter pixels shadows the field, so this.pixels is the source. For a 100
                // x 80 destination and bounds (-10, -5, 20, 10), row 0 copies from index 0 to (0 -
                // 5 + 40) * 100 - 10 + 50 = 3540, which is row 35, column 40.
                System.arraycopy(this.pixels, line * width + area.x - bounds.x, pixels, (y + area.y + destHeight / 2) * destWidth + area.x + destWidth / 2, rowLength);
            }
        } else
        {
            // Here area equals bounds, so area.width * area.height is exactly the buffer length.
            System.arraycopy(this.pixels, 0, pixels, 0, area.width * area.height);
        }
 }


// draws this canvas onto the target through an affine matrix, using 1/32768 fixed point
public void drawTransformed(PixelCanvas target, Rectangle area, double matrix[], int alpha, double dx, double dy)
{
    // Matrix entries 0 and 1 give the source x step per target column and per target row, and
    // entries 3 and 4 do the same for y. The translations come from the doubles matrix[2] and
    // matrix[5] together with dx and dy.
    int fixed[] = new int[6];
    boolean axisAligned = false;
    // A null target or a zero alpha draws nothing.
    if(target == null)
       return;
    if(alpha == 0)
       return;
    
    // Makes the translation relative to this canvas's top-left corner, so mapped coordinates index
    // pixels directly.
    double originX = (matrix[2] + dx) - bounds.x;
    double originY = (matrix[5] + dy) - bounds.y;
    // Exclusive upper limits for mapped points, in fixed point. These int products need width and
    // height below 65536.
    int maxX = width * 32768;
    int maxY = height * 32768;
    for(int i = 0; i < 6; i++)
        fixed[i] = (int)Math.floor(matrix[i] * 32768D + 0.5D);

    // Adds half of each step so that target pixel centres are mapped, not their corners. For the
    // identity matrix with no translation and bounds at the origin, baseX is 16384, so target
    // column 3 maps to 3 * 32768 + 16384, which is source column 3.
    int baseX = (int)(32768D * originX) + fixed[1] / 2 + fixed[0] / 2;
    int baseY = (int)(32768D * originY) + fixed[4] / 2 + fixed[3] / 2;
    // The matrix counts as axis-aligned when each output row has one zero coefficient and the
    // other exactly plus or minus one, as with translations, flips and 90-degree turns at unit
    // scale. Each target pixel then falls in a single source pixel, so no filtering is needed.
    if(fixed[0] * fixed[1] == 0 && Math.abs(fixed[0] + fixed[1]) == 32768 && fixed[3] * fixed[4] == 0 && Math.abs(fixed[3] + fixed[4]) == 32768)
        axisAligned = true;
    int destdata[] = target.pixels;
    // area is in target coordinates and is not clipped here, so it must lie inside target.bounds
    // for the offsets below to stay within target.pixels.
    int ym = area.y + area.height;
    int xm = area.x + area.width;
    if(axisAligned)
    {
        if(alpha == 255)
        {
            for(int y = area.y; y < ym; y++)
            {
                // Mapped source point for column 0 of row y. Each step along the row then adds
                // fixed[0] to x and fixed[3] to y.
                int rowX = fixed[1] * y + baseX;
                int rowY = fixed[4] * y + baseY;
                int offset = (y - target.bounds.y) * target.width + (area.x - target.bounds.x);
                int xx = fixed[0] * area.x + rowX;
                int yy = fixed[3] * area.x + rowY;
                for(int x = area.x; x < xm; x++)
                {
                    // A mapped point outside this canvas leaves the target pixel untouched; these
                    // checks also keep srcPos inside pixels.
                    if(yy >= 0 && yy < maxY && xx >= 0 && xx < maxX)
                    {
                        // Nearest source pixel: the non-negative fixed-point values divide down to
                        // whole pixel indices.
                        int srcPos = (yy / 32768) * width + xx / 32768;
                        int srcpix = pixels[srcPos];
                        int a = (srcpix >> 24) & 0xff;
                        // An opaque source pixel replaces the target; a source alpha of 0 falls
                        // through and changes nothing.
                        if(a == 0xff)
                        {
                            destdata[offset] = srcpix;
                        } else
                        if(a > 0)
                        {
                            int dstpix = destdata[offset];
                            int da = (dstpix >> 24) & 0xff;
                            // A fully transparent target takes the source unchanged, colour and
                            // alpha.
                            if(da == 0)
                            {
                                destdata[offset] = srcpix;
                            } else
                            {
                                // Each channel is mixed by source alpha. For example, source 200
                                // and target 100 at alpha 128 give (200 * 128 + 100 * 127) / 255 =
                                // 150. Each channel is written back to the byte it was read from.
                                int af = 255 - a;
                                int r = ((srcpix & 0xff) * a + (dstpix & 0xff) * af) / 255;
                                int g = ((srcpix >> 8 & 0xff) * a + (dstpix >> 8 & 0xff) * af) / 255;
                                int b = ((srcpix >> 16 & 0xff) * a + (dstpix >> 16 & 0xff) * af) / 255;
                                // The result keeps the larger of the two alphas rather than
                                // combining coverage.
                                if(a > da)
                                    da = a;
                                destdata[offset] = da << 24 | b << 16 | g << 8 | r;
                            }
                        }
                    }
                    // Moves to the next target column whether or not this one was drawn.
                    xx += fixed[0];
                    yy += fixed[3];
                    offset++;
                }

            }

        } else
        {
            for(int y = area.y; y < ym; y++)
            {
                int rowX = fixed[1] * y + baseX;
                int rowY = fixed[4] * y + baseY;
                int offset = (y - target.bounds.y) * target.width + (area.x - target.bounds.x);
                int xx = fixed[0] * area.x + rowX;
                int yy = fixed[3] * area.x + rowY;
                for(int x = area.x; x < xm; x++)
                {
                    if(yy >= 0 && yy < maxY && xx >= 0 && xx < maxX)
                    {
                        int srcPos = (yy / 32768) * width + xx / 32768;
                        int srcpix = pixels[srcPos];
                        int a = (srcpix >> 24) & 0xff;
                        // Scales the source alpha by the overall alpha; 200 at alpha 128 becomes
                        // 100.
                        a = a * alpha / 255;
                        if(a == 0xff)
                        {
                            destdata[offset] = srcpix;
                        } else
                          if(a > 0)
                          {
                              int dstpix = destdata[offset];
                              int da = (dstpix >> 24) & 0xff;
                              if(da == 0)
                              {
                                  // Stores the scaled alpha, whereas the full-alpha loop copies
                                  // the source alpha unchanged.
                                  destdata[offset] = a << 24 | srcpix & 0xffffff;
                              } else
                              {
                                  int af = 255 - a;
                                  int r = ((srcpix & 0xff) * a + (dstpix & 0xff) * af) / 255;
                                  int g = ((srcpix >> 8 & 0xff) * a + (dstpix >> 8 & 0xff) * af) / 255;
                                  int b = ((srcpix >> 16 & 0xff) * a + (dstpix >> 16 & 0xff) * af) / 255;
                                  if(a > da)
                                      da = a;
                                  destdata[offset] = da << 24 | b << 16 | g << 8 | r;
                              }
                          }
                    }
                    xx += fixed[0];
                    yy += fixed[3];
                    offset++;
                }

            }

        }
    } else
    {
        for(int y = area.y; y < ym; y++)
        {
            int rowX = fixed[1] * y + baseX;
            int rowY = fixed[4] * y + baseY;
            int offset = (y - target.bounds.y) * target.width + (area.x - target.bounds.x);
            int xx = fixed[0] * area.x + rowX;
            int yy = fixed[3] * area.x + rowY;
            for(int x = area.x; x < xm; x++)
            {
                if(yy >= 0 && yy < maxY && xx >= 0 && xx < maxX)
                {
                    // Other matrices use bilinear filtering. Dividing by 32 converts 1/32768 units
                    // into the 1/1024 units that sampleAt expects.
                    int srcpix = sampleAt(xx / 32, yy / 32);
                    int a = (srcpix >> 24) & 0xff;
                    // This loop handles every alpha, so at alpha 255 the value is unscaled and an
                    // opaque sample takes the replace branch.
                    a = a * alpha / 255;
                    if(a == 0xff)
                    {
                        destdata[offset] = srcpix;
                    } else
                    if(a > 0)
                    {
                        int dstpix = destdata[offset];
                        int da = (dstpix >> 24) & 0xff;
                        if(da == 0)
                        {
                            destdata[offset] = a << 24 | srcpix & 0xffffff;
                        } else
                        {
                            int af = 255 - a;
                            int r = ((srcpix & 0xff) * a + (dstpix & 0xff) * af) / 255;
                            int g = ((srcpix >> 8 & 0xff) * a + (dstpix >> 8 & 0xff) * af) / 255;
                            int b = ((srcpix >> 16 & 0xff) * a + (dstpix >> 16 & 0xff) * af) / 255;
                            if(a > da)
                                da = a;
                            destdata[offset] = da << 24 | b << 16 | g << 8 | r;
                        }
                    }
                }
                xx += fixed[0];
                yy += fixed[3];
                offset++;
            }

        }

    }
}

// reduces the target's alpha by this canvas's alpha, placed through an affine matrix
public void maskTransformed(PixelCanvas target, Rectangle area, double matrix[], int alpha, double dx, double dy)
{
    int fixed[] = new int[6];
    boolean axisAligned = false;
    if(target == null)
        return;
    if(alpha == 0)
        return;
    // Uses the same mapping as drawTransformed: the translation is made relative to this canvas,
    // then converted to 1/32768 fixed point with half-step offsets.
    double originX = (matrix[2] + dx) - bounds.x;
    double originY = (matrix[5] + dy) - bounds.y;
    int maxX = width * 32768;
    int maxY = height * 32768;
    for(int i = 0; i < 6; i++)
        fixed[i] = (int)Math.floor(matrix[i] * 32768D + 0.5D);

    int baseX = (int)(32768D * originX) + fixed[1] / 2 + fixed[0] / 2;
    int baseY = (int)(32768D * originY) + fixed[4] / 2 + fixed[3] / 2;
    if(fixed[0] * fixed[1] == 0 && Math.abs(fixed[0] + fixed[1]) == 32768 && fixed[3] * fixed[4] == 0 && Math.abs(fixed[3] + fixed[4]) == 32768)
        axisAligned = true;
    // Only the alpha byte of target pixels changes; the colour bits are kept.
    int destdata[] = target.pixels;
    int ym = area.y + area.height;
    int xm = area.x + area.width;
    if(axisAligned)
    {
        if(alpha == 255)
        {
            for(int y = area.y; y < ym; y++)
            {
                int rowX = fixed[1] * y + baseX;
                int rowY = fixed[4] * y + baseY;
                int offset = (y - target.bounds.y) * target.width + (area.x - target.bounds.x);
                int xx = fixed[0] * area.x + rowX;
                int yy = fixed[3] * area.x + rowY;
                for(int x = area.x; x < xm; x++)
                {
                    if(yy >= 0 && yy < maxY && xx >= 0 && xx < maxX)
                    {
                        int srcPos = (yy / 32768) * width + xx / 32768;
                        int srcpix = pixels[srcPos];
                        // Multiplies the target alpha by the inverse of the source alpha. Source
                        // 128 on target 200 gives (127 * 200) / 255 = 99; an opaque source clears
                        // the target to 0, and a transparent one keeps 200.
                        destdata[offset] = ((255 - (srcpix >> 24 & 0xff)) * (destdata[offset] >> 24 & 0xff) / 255) << 24 | destdata[offset] & 0xffffff;
                    }
                    xx += fixed[0];
                    yy += fixed[3];
                    offset++;
                }

            }

        } else
        {
            for(int y = area.y; y < ym; y++)
            {
                int rowX = fixed[1] * y + baseX;
                int rowY = fixed[4] * y + baseY;
                int offset = (y - target.bounds.y) * target.width + (area.x - target.bounds.x);
                int xx = fixed[0] * area.x + rowX;
                int yy = fixed[3] * area.x + rowY;
                for(int x = area.x; x < xm; x++)
                {
                    if(yy >= 0 && yy < maxY && xx >= 0 && xx < maxX)
                    {
                        int srcPos = (yy / 32768) * width + xx / 32768;
                        int srcpix = pixels[srcPos];
                        // The source alpha is scaled by the overall alpha first, so alpha 128
                        // roughly halves how much alpha the mask removes.
                        int a = ((srcpix >> 24) & 0xff) * alpha / 255;
                        destdata[offset] = ((255 - a) * (destdata[offset] >> 24 & 0xff) / 255) << 24 | destdata[offset] & 0xffffff;
                    }
                    xx += fixed[0];
                    yy += fixed[3];
                    offset++;
                }

            }

        }
    } else
    {
        for(int y = area.y; y < ym; y++)
        {
            int rowX = fixed[1] * y + baseX;
            int rowY = fixed[4] * y + baseY;
            int offset = (y - target.bounds.y) * target.width + (area.x - target.bounds.x);
            int xx = fixed[0] * area.x + rowX;
            int yy = fixed[3] * area.x + rowY;
            for(int x = area.x; x < xm; x++)
            {
                if(yy >= 0 && yy < maxY && xx >= 0 && xx < maxX)
                {
                    // Bilinear sample for rotated or scaled matrices, as in drawTransformed.
                    int srcpix = sampleAt(xx / 32, yy / 32);
                    int a = ((srcpix >> 24) & 0xff) * alpha / 255;
                    destdata[offset] = ((255 - a) * (destdata[offset] >> 24 & 0xff) / 255) << 24 | destdata[offset] & 0xffffff;
                }
                xx += fixed[0];
                yy += fixed[3];
                offset++;
            }

        }

    }
}

    
/**
 * Copies an area.width x area.height block from this buffer, starting at local column tx and row
 * ty, onto canvas at area, given in canvas's coordinates; canvas is the destination. Nothing is
 * clipped, so both blocks must fit their buffers. Opaque source pixels replace, transparent ones
 * are skipped, and the rest mix channels and keep the larger alpha.
 */
public void drawAt(PixelCanvas canvas, Rectangle area, int alpha, int tx, int ty)
{
	
	int pos = 0;
	int offset = 0;

    if(canvas == null)
        return;
    if(alpha == 0)
        return;
    // Destination start relative to the destination's own buffer.
    int offsetX = area.x - canvas.bounds.x;
    int offsetY = area.y - canvas.bounds.y;
    if(alpha == 255)
    {
        for(int y = 0; y < area.height; y++)
        {
            // The source row start is recomputed on every row from tx and ty, which are local
            // buffer coordinates, not bounds-relative.
            pos = (y + ty) * width + tx;
            int destdata[] = canvas.pixels;
            offset = (y + offsetY) * canvas.width + offsetX;
            for(int x = 0; x < area.width; x++)
            {
                if(pos >= pixels.length)
                {
                    System.out.println("#122");
                    System.out.println("SrcPos = " + pos);
                    System.out.println("data.length = " + pixels.length);
                }
                int srcpix = pixels[pos++];
                int srcAlpha = (srcpix >> 24) & 0xff;
                if(srcAlpha == 0xff)
                {
                    if(offset >= destdata.length)
                        System.out.println("#123");
                    destdata[offset] = srcpix;
                } else
                if(srcAlpha > 0)
                {
                    int dstpix = destdata[offset];
                    int da = (dstpix >> 24) & 0xff;
                    if(da == 0)
                    {
                        if(offset >= destdata.length)
                            System.out.println("#124");
                        destdata[offset] = srcpix;
                    } else
                    {
                        int af = 255 - srcAlpha;
                        int r = ((srcpix & 0xff) * srcAlpha + (dstpix & 0xff) * af) / 255;
                        int g = ((srcpix >> 8 & 0xff) * srcAlpha + (dstpix >> 8 & 0xff) * af) / 255;
                        int b = ((srcpix >> 16 & 0xff) * srcAlpha + (dstpix >> 16 & 0xff) * af) / 255;
                        if(srcAlpha > da)
                            da = srcAlpha;
                        if(offset >= destdata.length)
                            System.out.println("#125");
                        destdata[offset] = da << 24 | b << 16 | g << 8 | r;
                    }
                }
                offset++;
            }

            pos += width - area.width;
        }

    } else
    {
        for(int y = 0; y < area.height; y++)
        {
            pos = (y + ty) * width + tx;
            int destdata[] = canvas.pixels;
            offset = (y + offsetY) * canvas.width + offsetX;
            for(int x = 0; x < area.width; x++)
            {
                if(pos >= pixels.length)
                    System.out.println("#222");
                int srcpix = pixels[pos++];
                int srcAlpha = (srcpix >> 24) & 0xff;
                // The overall alpha scales the source alpha; 255 at alpha 64 gives 64.
                srcAlpha = srcAlpha * alpha / 255;
                if(srcAlpha == 0xff)
                {
                    if(offset >= destdata.length)
                        System.out.println("#223");
                    destdata[offset] = srcpix;
                } else
                if(srcAlpha > 0)
                {
                    if(offset >= destdata.length)
                        System.out.println("#224");
                    int dstpix = destdata[offset];
                    int da = (dstpix >> 24) & 0xff;
                    if(da == 0)
                    {
                        if(offset >= destdata.length)
                            System.out.println("#225");
                        // A transparent target takes the source colour with the scaled alpha.
                        destdata[offset] = srcAlpha << 24 | srcpix & 0xffffff;
                    } else
                    {
                        int af = 255 - srcAlpha;
                        int r = ((srcpix & 0xff) * srcAlpha + (dstpix & 0xff) * af) / 255;
                        int g = ((srcpix >> 8 & 0xff) * srcAlpha + (dstpix >> 8 & 0xff) * af) / 255;
                        int b = ((srcpix >> 16 & 0xff) * srcAlpha + (dstpix >> 16 & 0xff) * af) / 255;
                        if(srcAlpha > da)
                            da = srcAlpha;
                        if(offset >= destdata.length)
                            System.out.println("#226");
                        destdata[offset] = da << 24 | b << 16 | g << 8 | r;
                    }
                }
                offset++;
            }

            pos += width - area.width;
        }

    }
}

   /**
    * Blends this buffer row by row from its top-left corner onto canvas at area, with no clipping;
    * per pixel it does what drawAt does with alpha 255 and tx, ty at zero.
    */
   void composite(PixelCanvas canvas, Rectangle area)
{
    if(canvas == null)
        return;
    int offsetX = area.x - canvas.bounds.x;
    int offsetY = area.y - canvas.bounds.y;
    for(int y = 0; y < area.height; y++)
    {
        int pos = y * width;
        int destdata[] = canvas.pixels;
        int offset = (y + offsetY) * canvas.width + offsetX;
        for(int x = 0; x < area.width; x++)
        {
            int srcpix = pixels[pos++];
            int a = (srcpix >> 24) & 0xff;
            if(a == 0xff)
            {
                destdata[offset] = srcpix;
            } else
            if(a > 0)
            {
                int dstpix = destdata[offset];
                int da = (dstpix >> 24) & 0xff;
                if(da == 0)
                {
                    destdata[offset] = srcpix;
                } else
                {
                    int af = 255 - a;
                    int r = ((srcpix & 0xff) * a + (dstpix & 0xff) * af) / 255;
                    int g = ((srcpix >> 8 & 0xff) * a + (dstpix >> 8 & 0xff) * af) / 255;
                    int b = ((srcpix >> 16 & 0xff) * a + (dstpix >> 16 & 0xff) * af) / 255;
                    if(a > da)
                        da = a;
                    destdata[offset] = da << 24 | b << 16 | g << 8 | r;
                }
            }
            offset++;
        }

    }
}

// bilinear sample with alpha weighting; coordinates are in 1/1024 pixel units
int sampleAt(int x, int y)
{
    int dp00, dp10, dp01, dp11;
    int pos;
    int f;
    int gf1, gf2, gf3, gf4;
    int a0, a1, a2, a3;
    int a;
    // Shifts by half a pixel so that px and py name the right and lower of the four pixels around
    // the point, with px - 1 and py - 1 the left and upper ones. Pixel centres sit at (i + 0.5) *
    // 1024.
    x += 512;
    y += 512;
    int px, py;
    px = x / 1024;
    py = y / 1024;
    // Points beyond the left or upper border return 0.
    if(py < 0 || px < 0)
        return 0;
    // On the top row the upper two neighbours lie outside the image and count as transparent.
    if(py == 0)
    {
        if(px == 0)
        {
            dp00 = 0;
            dp10 = 0;
            dp01 = 0;
            // Only the lower-right neighbour, pixel (0, 0), lies inside the image.
            dp11 = pixels[py * width + px];
        } else
        if(px < width)
        {
            pos = py * width + px - 1;
            dp00 = 0;
            dp10 = 0;
            dp01 = pixels[pos++];
            dp11 = pixels[pos];
        } else
        if(px == width)
        {
            // At px == width on the top row, the corner pixel is returned unfiltered.
            return pixels[py * width + px - 1];
        } else
        {
            return 0;
        }
    } else
    if(py < height)
    {
        // Inside rows, only the side neighbours that fall outside are zeroed.
        if(px == 0)
        {
            pos = (py - 1) * width + px;
            dp00 = 0;
            dp10 = pixels[pos];
            dp01 = 0;
            dp11 = pixels[pos + width];
        } else
        if(px < width)
        {
            // Full 2 x 2 block: pos starts at the upper-left neighbour, moves right, then drops
            // one row and steps back to the left.
            pos = (py - 1) * width + px - 1;
            dp00 = pixels[pos++];
            dp10 = pixels[pos];
            pos += width - 1;
            dp01 = pixels[pos++];
            dp11 = pixels[pos];
        } else
        if(px == width)
        {
            // At the right edge, the right-hand neighbours are outside and count as transparent.
            pos = (py - 1) * width + px - 1;
            dp00 = pixels[pos];
            dp10 = 0;
            dp01 = pixels[pos + width];
            dp11 = 0;
        } else
        {
            return 0;
        }
    } else
    if(py == height)
    {
        // Below the last row, only the upper neighbours exist.
        if(px == 0)
        {
            dp00 = 0;
            dp10 = pixels[(py - 1) * width + px];
            dp01 = 0;
            dp11 = 0;
        } else
        if(px < width)
        {
            pos = (py - 1) * width + px - 1;
            dp00 = pixels[pos++];
            dp10 = pixels[pos];
            dp01 = 0;
            dp11 = 0;
        } else
        if(px == width)
        {
            // The bottom-right corner returns the last pixel unfiltered, like the top-right one.
            return pixels[(py - 1) * width + px - 1];
        } else
        {
            return 0;
        }
    } else
    {
        return 0;
    }
    // When all four neighbours are identical, including four transparent ones, no blending is
    // needed.
    if(dp00 == dp10 && dp00 == dp01 && dp00 == dp11)
        return dp00;
    // Position within the cell in 1/1024 units, measured from the upper-left neighbour's centre.
    int fx = x & 0x3ff;
    int fy = y & 0x3ff;
    int rx = 1024 - fx;
    int ry = 1024 - fy;
    // Bilinear weights. The integer divisions can make their sum f up to 3 below 1024; dividing
    // alpha by f rather than 1024 keeps a fully opaque block at 255.
    gf4 = fx * fy / 1024;
    gf1 = rx * ry / 1024;
    gf2 = fx * ry / 1024;
    gf3 = rx * fy / 1024;
    f = gf1 + gf2 + gf3 + gf4;
    // Each neighbour's weight is multiplied by its alpha, so transparent neighbours add no colour
    // and only lower the alpha of the result.
    a0 = gf1 * (dp00 >> 24 & 0xff);
    a1 = gf2 * (dp10 >> 24 & 0xff);
    a2 = gf3 * (dp01 >> 24 & 0xff);
    a3 = gf4 * (dp11 >> 24 & 0xff);
    a = a0 + a1 + a2 + a3;
    if(a != 0)
    {
        int cr = ((dp00 >> 16 & 0xff) * a0 + (dp10 >> 16 & 0xff) * a1 +
                (dp01 >> 16 & 0xff) * a2 +
                (dp11 >> 16 & 0xff) * a3) / a;
        int cg = ((dp00 >> 8 & 0xff) * a0 + (dp10 >> 8 & 0xff) * a1 +
                (dp01 >> 8 & 0xff) * a2 +
                (dp11 >> 8 & 0xff) * a3) / a;
        int cb = ((dp00 & 0xff) * a0 + (dp10 & 0xff) * a1 +
                (dp01 & 0xff) * a2 +
                (dp11 & 0xff) * a3) / a;
        // Example: fx = 256 and fy = 0, with an opaque left neighbour and a transparent right one,
        // give weights 768 and 256 and a = 768 * 255. The result has the left pixel's colour and
        // alpha 195840 / 1024 = 191.
        return a / f << 24 | cr << 16 | cg << 8 | cb;
    } else
    {
        return 0x00000000;
    }
}

    /**
     * Returns 0 for points more than one pixel (1024 units) outside the image on any side;
     * otherwise defers to sampleAt.
     */
    int sampleChecked(int x, int y)
{
    if(x < -1024 || x > 1024 * width || y < -1024 || y > 1024 * height)
        return 0;
    else
        return sampleAt(x, y);
}

void draw(PixelCanvas canvas, Rectangle area, int alpha)
{
    // Copies from this buffer's top-left corner.
    drawAt(canvas, area, alpha, 0, 0);
}

// reads 4-bit palette indices, two per byte; 64 wide images are 32x32 data doubled
void decodeFrom(ResourceArchive archive, int index)
{
    byte packed = 0;
    // Sixteen packed colours, one for each 4-bit index; alpha is forced to opaque when each pixel
    // is written.
    int palette[] = {
        0, 0x800000, 32768, 0x808000, 128, 0x800080, 32896, 0xc0c0c0, 0x808080, 0xff0000, 65280, 0xffff00,
        255, 0xff00ff, 65535, 0xffffff
    };
    // Only widths 32 and 64 are decoded; any other width leaves the buffer unchanged.
    if(width == 32)
    {
        // Reads width * height / 2 bytes, one more if the count is odd.
        for(int j = 0; j < width * height; j++)
        {
            int colorIndex;
            // Each byte feeds two pixels: its low nibble supplies the even index and its high
            // nibble the odd index that follows.
            if(j % 2 == 0)
            {
                packed = archive.readByte(index);
                colorIndex = packed & 0xf;
            } else
            {
                // packed is a signed byte; masking after the shift drops the sign-extended bits.
                colorIndex = packed >> 4 & 0xf;
            }
            pixels[j] = 0xff000000 | palette[colorIndex];
        }

    } else
    if(width == 64)
    {
        for(int k = 0; k < 32; k++)
        {
            for(int j = 0; j < 32; j++)
            {
                int colorIndex;
                if(j % 2 == 0)
                {
                    packed = archive.readByte(index);
                    colorIndex = packed & 0xf;
                } else
                {
                    colorIndex = packed >> 4 & 0xf;
                }
                int color = 0xff000000 | palette[colorIndex];
                // Writes the 2 x 2 block for source cell (j, k): rows 2k and 2k + 1 of the 64-wide
                // buffer start at 128 * k and 64 * (2k + 1), so height must be at least 64.
                pixels[128 * k + 2 * j] = color;
                pixels[128 * k + 2 * j + 1] = color;
                pixels[64 * (2 * k + 1) + 2 * j] = color;
                pixels[64 * (2 * k + 1) + 2 * j + 1] = color;
            }

        }

    }
}


}
