/*
 * Fills a masked region of a pixel canvas with the host object's brush: a flat colour, a gradient
 * between a fill colour and an edge colour, or a tiled image of the host itself. The constructor
 * loads the settings from the archive entry named by the host path plus "!0", and paint picks one
 * of three painters by mode. Each painter walks mask and canvas pixels together in row order and
 * turns mask times host opacity into a coverage value. It then blends the colour over the existing
 * ARGB pixel.
 */
package lanlezo;

public class ShapeBrush
{
  SimObject host;
  /**
   * A value of 3 makes paint draw nothing.
   */
  int renderState;

  int mode;
  int fillColor;
  int edgeColor;
  boolean flatFill;
  boolean useAlpha;
  byte alpha;
  boolean antialias;

  ShapeBrush(SimObject sim)
  {
    host = sim;
    // If the entry is missing, every setting stays zero, which means a solid fill in colour 0.
    int handle = host.loader.indexOf(host.getPath() + "!0");
    if(handle >= 0)
    {
      host.loader.setPosition(handle, 0);
      // The entry holds, in order: mode and render state as bytes, fill and edge colours as
      // little-endian ints, an alpha byte, then three boolean flags.
      mode = host.loader.readByte(handle);
      renderState = host.loader.readByte(handle);
      fillColor = host.loader.readIntLE(handle);
      edgeColor = host.loader.readIntLE(handle);
      alpha = host.loader.readByte(handle);
      antialias = host.loader.readBoolean(handle);
      flatFill = host.loader.readBoolean(handle);
      useAlpha = host.loader.readBoolean(handle);
    }
  }

  void paint(PixelCanvas canvas, byte[] maskBytes, PathRenderer path){
    if(renderState == 3)
      return;
    int savedRenderState = renderState;
    renderState = 0;
    // Mode 0 paints flat, any other value below 4 goes to the gradient painter, and 4 or more
    // tiles a stamp.
    if(mode == 0)
    {
      paintSolid(canvas, maskBytes);
    }
    else if(mode < 4)
    {
      paintShaped(canvas, maskBytes, path);
    }
    else
    {
      paintStamp(canvas, maskBytes, path);
    }
    renderState = savedRenderState;
  }

  void paintSolid(PixelCanvas canvas, byte[] maskBytes)
  {
    int localOpacity = host.opacity;
    int colorB = fillColor & 0xFF;
    int colorG = (fillColor >> 0x8) & 0xFF;
    int colorR = (fillColor >> 0x10) & 0xFF;
    int targetIdx = 0;
    int srcIdx = 0;

    int cw = canvas.width;
    int ch = canvas.height;
    for(int i = 0; i < ch; i++)
    {
      for(int j = 0; j < cw; j++)
      {
        // Mask and canvas share the same row-major width-by-height layout, so both indices advance
        // by one for every pixel, including skipped ones.
        int maskValue = maskBytes[srcIdx++] & 0xFF;
        if(maskValue == 0)
        {
          targetIdx++;

          continue;
        }
        // Coverage is mask times opacity divided by 255 with rounding. Mask 255 at opacity 255
        // gives 255, while mask 1 at opacity 100 rounds to 0 and the pixel is skipped.
        int alphaValue = (maskValue * localOpacity + 128) / 255;

        if(alphaValue == 0)
        {
          targetIdx++;

          continue;
        }

        int destColor = canvas.pixels[targetIdx];
        int destAlpha = (destColor >> 0x18) & 0xFF;
        // The old alpha is reduced by the new coverage, and the colours are averaged by the two
        // weights. With coverage 128 over an opaque pixel, the old weight is 127 and the sum is
        // 255. The sum is at least the coverage, so it is never zero here. The stored alpha is the
        // larger of the coverage and the old alpha.
        destAlpha = (destAlpha * (255 - alphaValue)) / 255;
        int newAlpha = alphaValue + destAlpha;
        canvas.pixels[targetIdx] =
          ((colorB * alphaValue + (destColor & 0xFF) * destAlpha) / newAlpha) |
          (((colorG * alphaValue + ((destColor >> 0x8) & 0xFF) * destAlpha) / newAlpha) << 0x8) |
          (((colorR * alphaValue + ((destColor >> 0x10) & 0xFF) * destAlpha) / newAlpha) << 0x10) |
          ((alphaValue > ((destColor >> 0x18) & 0xff) ? (alphaValue << 0x18) : (destColor & 0xff000000)));
        targetIdx++;
      }

    }
  }
  void paintShaped(PixelCanvas canvas, byte[] maskBytes, PathRenderer path){
    double pll[] = new double[4], plu[] = new double[4];
    double scaleRatio = host.scaleX / host.scaleY;
    double dist = 0.0D;

    int w = canvas.width;
    int h = canvas.height;
    int firstRow = path.firstRow;
    int lastRow = path.lastRow;

    int lcenterx = path.offsetX;
    int lcentery = path.offsetY;
    int pathWidth = path.spanWidth;
    int pathHeight = path.spanHeight;

		double sina = Math.sin(host.angle);
		double cosa = Math.cos(host.angle);

    // A radial gradient gets spans 1.5 times the path's. A rotated gradient squares them to 1.5
    // times the longer side, so width 40 and height 20 become 60 by 60.
    if(mode == 3)
    {
      pathWidth += (pathWidth / 2);
      pathHeight += (pathHeight / 2);
    }
    else if(host.angle != 0.0D)
    {
      if(pathWidth > pathHeight)
      {
        pathHeight = pathWidth + (pathWidth / 2);
        pathWidth += (pathWidth / 2);
      }
      else
      {
        pathWidth = pathHeight + (pathHeight / 2);
        pathHeight += (pathHeight / 2);
      }
    }

    int opacity = host.opacity;
    int fillB, fillG, fillR, edgeB, edgeG, edgeR;
    // working colours start as the fill colour and are mixed with the edge colour per pixel
    int curB = fillB = fillColor & 0xFF;
    int curG = fillG = (fillColor >> 0x8) & 0xFF;
    int curR = fillR = (fillColor >> 0x10) & 0xFF;

    edgeB = edgeColor & 0xFF;
    edgeG = (edgeColor >> 0x8) & 0xFF;
    edgeR = (edgeColor >> 0x10) & 0xFF;

    // A zero span leaves the canvas untouched.
    if(pathWidth != 0 && pathHeight != 0)
    {
      int shapeIndex = 0;
      // For a span of 60, fadeStart is 1 - 2/60, about 0.967. Radial pixels whose doubled distance
      // passes it fade linearly to zero alpha at distance 0.5.
      double fadeStart = 1.0D - (2D / Math.max(pathWidth, pathHeight));
      int edgeWeight = 0;
      int maskIdx = 0;
      for(int y = 0; y < h; y++)
      {

        for(int x = 0; x < w; x++)
        {
          int maskValue = maskBytes[maskIdx++] & 255;
          if(maskValue == 0)
          {
            shapeIndex++;

            continue;
          }

          // Offsets from the path centre are rotated by the host angle, so the gradient turns with
          // the object.
          double lx = x - lcenterx;
          double ly = y - lcentery;

          double px = lx * cosa - ly * sina;
          double py = lx * sina + ly * cosa;
          if(mode == 1)
          {
            // Mode 1 runs the edge weight linearly along the rotated y axis, 128 at the centre.
            // Mode 2 uses the larger normalised axis distance, giving square rings. Mode 3 uses
            // elliptical distance and skips pixels beyond 0.5.
            edgeWeight = (int)((255D * py) / pathHeight + 128D);
          }
          else if(mode == 2)
          {
            dist = Math.max(Math.abs(px / pathWidth), Math.abs(py / pathHeight));
            edgeWeight = (int)(510D * dist);
          }
          else if(mode == 3)
          {
            dist = Math.sqrt(px / pathWidth * (px / pathWidth) + py / pathHeight * (py / pathHeight));
            if(dist > 0.5D)
            {
              shapeIndex++;

              continue;
            }
            edgeWeight = (int)(510D * dist);
          }

          int fillShare = 255 - edgeWeight;

          int fillWeight;
          // The fill share is stretched by the x-to-y scale ratio and capped at 255, and the edge
          // weight becomes its complement.
          if(fillShare * scaleRatio < 255D)
            fillWeight = (int)(fillShare * scaleRatio);
					else
            fillWeight = 255;

          edgeWeight = 255 - fillWeight;

          int blendAlpha;
          if(useAlpha)
          {
            curR = (fillWeight * fillR + edgeWeight * edgeR) / 255;
            curG = (fillWeight * fillG + edgeWeight * edgeG) / 255;
            curB = (fillWeight * fillB + edgeWeight * edgeB) / 255;
            blendAlpha = (maskValue * opacity + 128) / 255;

            if(mode == 3 && (2D * dist) > fadeStart)
              blendAlpha = (int)(blendAlpha * ((1.0D - 2D * dist) / (1.0D - fadeStart)));
          }
          else
          {
            // Without useAlpha the colour stays the fill colour, and the fill weight thins the
            // alpha instead. 0x7f80 is half of 65025 and rounds the result, so full mask and
            // opacity with weight 128 give 128.
            blendAlpha = (maskValue * opacity * fillWeight + 0x7f80) / 65025;
          }
          if(blendAlpha != 0)
          {
            int destColor = canvas.pixels[shapeIndex];

            int destAlpha = (destColor >> 0x18) & 0xFF;
            destAlpha = (destAlpha * (255 - blendAlpha)) / 255;
            int newAlpha = blendAlpha + destAlpha;
            canvas.pixels[shapeIndex] =
              ((curB * blendAlpha + (destColor & 0xFF) * destAlpha) / newAlpha) |
              (((curG * blendAlpha + ((destColor >> 0x8) & 0xFF) * destAlpha) / newAlpha) << 0x8) |
              (((curR * blendAlpha + ((destColor >> 0x10) & 0xFF) * destAlpha) / newAlpha) << 0x10) |
              ((blendAlpha > ((destColor >> 0x18) & 0xff) ? (blendAlpha << 0x18) : (destColor & 0xff000000)));
          }
          shapeIndex++;
        }

      }

      return;
    }
  }

  void paintStamp(PixelCanvas canvas, byte[] bitmask, PathRenderer path){
    double cornerXs[] = new double[4];
    double cornerYs[] = new double[4];

    int w, h, halfWidth, i;
    PixelCanvas brush;

    // The brush takes the host's scaled size, rounded, times the path's midScale when a path is
    // given. A size of zero or less draws nothing.
    w = (int)Math.floor(Math.abs(host.width * host.scaleX * (path == null ? 1.0D : path.midScale)) + 0.5D);
    h = (int)Math.floor(Math.abs(host.height * host.scaleY * (path == null ? 1.0D : path.midScale)) + 0.5D);

    if(w <= 0 || h <= 0)
    {
      return;
    }

    // render the host unrotated into a temporary brush canvas
    halfWidth = w / 2;
    int halfHeight = h / 2;
    brush = new PixelCanvas(-halfWidth, -halfHeight, w, h);
    // The host is drawn into the brush canvas at the origin, unrotated, at unit scale and full
    // opacity, with kind 0. Its position, angle, scales and opacity are then restored, and kind is
    // set to 3.
    host.kind = 0;
    double savedPosX = host.posX;
    double savedPosY = host.posY;
    double savedRotation = host.angle;
    double savedScaleX = host.scaleX;
    double savedScaleY = host.scaleY;
    int savedOpacity = host.opacity;

    host.posX = 0;
    host.posY = 0.0D;
    // Odd sizes shift the host by half a pixel: a width of 7 with halfWidth 3 gives posX 0.5, and
    // an odd height gives posY -0.5.
    host.posX = (w - 2 * halfWidth) / 2D;
    host.posY = -(double)(h - 2 * halfHeight) / 2D;
    host.angle = 0.0D;
    host.scaleX = 1.0D;
    host.scaleY = 1.0D;
    host.opacity = 255;
    host.drawScaled(host.parent, brush, -1D, (double)w / (double)host.width, (double)h / (double)host.height, null);
    host.kind = 3;
    host.posX = savedPosX;
    host.posY = savedPosY;
    host.angle = savedRotation;
    host.scaleX = savedScaleX;
    host.scaleY = savedScaleY;
    host.opacity = savedOpacity;

		int cw = canvas.width;
		int ch = canvas.height;
    int cornerL, cornerR, cornerT, cornerB;
    double refX, refY;
    double deltaX, deltaY;

		double sina, cosa;
    int lcenterx, lcentery, x, maskValue;
    int maskIdx;
    maskIdx = 0;
    maskValue = 0;
    x = 0;

    i = 0;
    // Without a path, the tiling centre is the middle of the bounding box of all non-zero mask
    // bytes, with lcenterx first serving as the row counter. An all-zero mask leaves the box
    // inverted, and then nothing is drawn.
    if(path == null)
		{
			// bounding box of the covered mask pixels
			cornerL = cw;
			cornerT = ch;
			cornerR = 0;
			cornerB = 0;
      for(lcenterx = 0; lcenterx < ch; lcenterx++)
      {
        for(x = 0; x < cw; x++)
        {
          maskValue = bitmask[i++] & 0xff;
          if(maskValue == 0)
            continue;
          if(x < cornerL)
            cornerL = x;
          if(x > cornerR)
            cornerR = x;
          if(lcenterx < cornerT)
            cornerT = lcenterx;
          if(lcenterx > cornerB)
            cornerB = lcenterx;
        }
      }

			lcenterx = (cornerR + cornerL) / 2;
			lcentery = (cornerB + cornerT) / 2;
      if(host.angle != 0.0D && mode != 3)
      {
				sina = Math.sin(host.angle);
				cosa = Math.cos(host.angle);

        refX = cornerL - lcenterx;
        refY = cornerT - lcentery;
        cornerXs[0] = refX * cosa - refY * sina + lcenterx;
        cornerYs[0] = refX * sina + refY * cosa + lcentery;
        refX = cornerL - lcenterx;
        refY = cornerB - lcentery;
        cornerXs[1] = refX * cosa - refY * sina + lcenterx;
        cornerYs[1] = refX * sina + refY * cosa + lcentery;
        refX = cornerR - lcenterx;
        refY = cornerT - lcentery;
        cornerXs[2] = refX * cosa - refY * sina + lcenterx;
        cornerYs[2] = refX * sina + refY * cosa + lcentery;
        refX = cornerR - lcenterx;
        refY = cornerB - lcentery;
        cornerXs[3] = refX * cosa - refY * sina + lcenterx;
        cornerYs[3] = refX * sina + refY * cosa + lcentery;

        deltaX = (int)Math.floor(ValueUtil.minOf(cornerXs));
        deltaY = (int)Math.floor(ValueUtil.minOf(cornerYs));
        cornerL = (int)Math.ceil(ValueUtil.maxOf(cornerXs));
        cornerB = (int)Math.ceil(ValueUtil.maxOf(cornerYs));
      }
			else
			{
				sina = Math.sin(0.0D);
				cosa = Math.cos(0.0D);
			}
		}
		else
		{
			cornerL = path.firstRow;
			cornerT = path.lastRow;
			lcenterx = path.offsetX;
			lcentery = path.offsetY;
			// With a path, the centre and rotation come from the path offsets and the host angle,
			// as in paintShaped.
			sina = Math.sin(host.angle);
			cosa = Math.cos(host.angle);
		}
    int opacity = host.opacity;
    int fillB = fillColor & 0xFF;
    int fillG = (fillColor >> 0x8) & 0xFF;
    int fillR = (fillColor >> 0x10) & 0xFF;
    int edgeB = edgeColor & 0xFF;
    int edgeG = (edgeColor >> 0x8) & 0xFF;
    int edgeR = (edgeColor >> 0x10) & 0xFF;

    int dstIndex = 0;
    refX = deltaY = 0.0D;
    maskIdx = 0;
    for(i = 0; i < ch; i++)
		{

			for(x = 0; x < cw; x++)
			{
        int brushX, brushY;
        maskValue = bitmask[maskIdx++] & 255;
        if(maskValue == 0)
				{
					dstIndex++;

					continue;
				}

        refX = x - lcenterx;
        deltaY = i - lcentery;
        cornerXs[0] = refX * cosa - deltaY * sina;
        cornerYs[0] = refX * sina + deltaY * cosa;
        // the brush is tiled over the shape
        brushX = (int)(cornerXs[0] + 1000.5D * w) % w;
        brushY = (int)(cornerYs[0] + 1000.5D * h) % h;
        int brushColor = brush.pixels[brushX + brushY * brush.width];

				int brushAlpha = (brushColor >> 0x18) & 0xFF;
        int b1, g1, r1;
        // flatFill swaps in the fill colour but keeps the brush pixel's alpha.
        if(flatFill)
				{
					b1 = fillB;
					g1 = fillG;
					r1 = fillR;
				}
				else
				{
					b1 = brushColor & 0xFF;
					g1 = (brushColor >> 0x8) & 0xFF;
					r1 = (brushColor >> 0x10) & 0xFF;
				}
        int blendAlpha;
        // With useAlpha, the colour is pulled toward the edge colour where the brush is
        // transparent, and coverage ignores brush alpha. Otherwise brush alpha, mask and opacity
        // multiply into coverage with the same rounding as paintShaped.
        if(useAlpha)
				{
					int invAlpha = 255 - brushAlpha;
					r1 = (brushAlpha * r1 + invAlpha * edgeR) / 255;
					g1 = (brushAlpha * g1 + invAlpha * edgeG) / 255;
					b1 = (brushAlpha * b1 + invAlpha * edgeB) / 255;
					blendAlpha = (maskValue * opacity + 128) / 255;
				}
				else
				{
					blendAlpha = (brushAlpha * maskValue * opacity + 0x7f80) / 65025;
				}
        if(blendAlpha != 0)
				{
          int destColor = canvas.pixels[dstIndex];
          int destAlpha = (destColor >> 0x18) & 0xFF;
          destAlpha = (destAlpha * (255 - blendAlpha)) / 255;
          int outAlpha = blendAlpha + destAlpha;
          canvas.pixels[dstIndex] =
					  ((b1 * blendAlpha + (destColor & 0xFF) * destAlpha) / outAlpha) |
					  (((g1 * blendAlpha + ((destColor >> 0x8) & 0xFF) * destAlpha) / outAlpha) << 0x8) |
					  (((r1 * blendAlpha + ((destColor >> 0x10) & 0xFF) * destAlpha) / outAlpha) << 0x10) |
					  ((blendAlpha > ((destColor >> 0x18) & 0xff) ? (blendAlpha << 0x18) : (destColor & 0xff000000)));
				}
				dstIndex++;
			}

		}

		brush = null;
  }
}
