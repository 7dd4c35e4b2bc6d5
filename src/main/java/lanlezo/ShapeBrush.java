package lanlezo;

public class ShapeBrush
{
  SimObject host;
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
    int handle = host.loader.indexOf(host.getPath() + "!0");
    if(handle >= 0)
    {
      host.loader.setPosition(handle, 0);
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
    int colorR = fillColor & 0xFF;
    int colorG = (fillColor >> 0x8) & 0xFF;
    int colorB = (fillColor >> 0x10) & 0xFF;
    int targetIdx = 0;
    int srcIdx = 0;

    int cw = canvas.width;
    int ch = canvas.height;
    for(int i = 0; i < ch; i++)
    {
      for(int j = 0; j < cw; j++)
      {
        int maskValue = maskBytes[srcIdx++] & 0xFF;
        if(maskValue == 0)
        {
          targetIdx++;

          continue;
        }
        int alphaValue = (maskValue * localOpacity + 128) / 255;

        if(alphaValue == 0)
        {
          targetIdx++;

          continue;
        }

        int destColor = canvas.pixels[targetIdx];
        int destAlpha = (destColor >> 0x18) & 0xFF;
        destAlpha = (destAlpha * (255 - alphaValue)) / 255;
        int newAlpha = alphaValue + destAlpha;
        canvas.pixels[targetIdx] =
          ((colorR * alphaValue + (destColor & 0xFF) * destAlpha) / newAlpha) |
          (((colorG * alphaValue + ((destColor >> 0x8) & 0xFF) * destAlpha) / newAlpha) << 0x8) |
          (((colorB * alphaValue + ((destColor >> 0x10) & 0xFF) * destAlpha) / newAlpha) << 0x10) |
          ((alphaValue > ((destColor >> 0x18) & 0xff) ? (alphaValue << 0x18) : (destColor & 0xff000000)));
        targetIdx++;
      }

    }
  }
  void paintShaped(PixelCanvas canvas, byte[] maskBytes, PathRenderer path){
    double pll[] = new double[4], plu[] = new double[4];
    double scaleRatio = host.scaleX / host.scaleY;
    double pa = 0.0D;

    int w = canvas.width;
    int h = canvas.height;
    int minIndex = path.minIndex;
    int maxIndex = path.maxIndex;

    int lcenterx = path.offsetX;
    int lcentery = path.offsetY;
    int pathSpread = path.spanWidth;
    int pathHeight = path.spanHeight;

		double sina = Math.sin(host.angle);
		double cosa = Math.cos(host.angle);

    if(mode == 3)
    {
      pathSpread += (pathSpread / 2);
      pathHeight += (pathHeight / 2);
    }
    else if(host.angle != 0.0D)
    {
      if(pathSpread > pathHeight)
      {
        pathHeight = pathSpread + (pathSpread / 2);
        pathSpread += (pathSpread / 2);
      }
      else
      {
        pathSpread = pathHeight + (pathHeight / 2);
        pathHeight += (pathHeight / 2);
      }
    }

    int caa = host.opacity;
    int b1, g1, r1, b2, g2, r2;
    // working colours start as the fill colour and are mixed with the edge colour per pixel
    int curB = b1 = fillColor & 0xFF;
    int curG = g1 = (fillColor >> 0x8) & 0xFF;
    int curR = r1 = (fillColor >> 0x10) & 0xFF;

    b2 = edgeColor & 0xFF;
    g2 = (edgeColor >> 0x8) & 0xFF;
    r2 = (edgeColor >> 0x10) & 0xFF;

    if(pathSpread != 0 && pathHeight != 0)
    {
      int shapeIndex = 0;
      double lls = 1.0D - (2D / Math.max(pathSpread, pathHeight));
      int alphaValue = 0;
      int ttc = 0;
      for(int y = 0; y < h; y++)
      {

        for(int x = 0; x < w; x++)
        {
          int maskValue = maskBytes[ttc++] & 255;
          if(maskValue == 0)
          {
            shapeIndex++;

            continue;
          }

          double lx = x - lcenterx;
          double ly = y - lcentery;

          double px = lx * cosa - ly * sina;
          double py = lx * sina + ly * cosa;
          if(mode == 1)
          {
            alphaValue = (int)((255D * py) / (double)pathHeight + 128D);
          }
          else if(mode == 2)
          {
            pa = Math.max(Math.abs(px / (double)pathSpread), Math.abs(py / (double)pathHeight));
            alphaValue = (int)(510D * pa);
          }
          else if(mode == 3)
          {
            pa = Math.sqrt(px / (double)pathSpread * (px / (double)pathSpread) + py / (double)pathHeight * (py / (double)pathHeight));
            if(pa > 0.5D)
            {
              shapeIndex++;

              continue;
            }
            alphaValue = (int)(510D * pa);
          }

          int ea = 255 - alphaValue;

          int clipwidth;
          if((double)ea * scaleRatio < 255D)
            clipwidth = (int)((double)ea * scaleRatio);
					else
            clipwidth = 255;

          alphaValue = 255 - clipwidth;

          int blendAlpha;
          if(useAlpha)
          {
            curR = (clipwidth * r1 + alphaValue * r2) / 255;
            curG = (clipwidth * g1 + alphaValue * g2) / 255;
            curB = (clipwidth * b1 + alphaValue * b2) / 255;
            blendAlpha = (maskValue * caa + 128) / 255;

            if(mode == 3 && (2D * pa) > lls)
              blendAlpha = (int)((double)blendAlpha * ((1.0D - 2D * pa) / (1.0D - lls)));
          }
          else
          {
            blendAlpha = (maskValue * caa * clipwidth + 0x7f80) / 65025;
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
    double pp[] = new double[4];
    double plu[] = new double[4];

    int w, h, brlen, i;
    PixelCanvas brush;

    w = (int)Math.floor(Math.abs((double)host.width * host.scaleX * (path == null ? 1.0D : path.midScale)) + 0.5D);
    h = (int)Math.floor(Math.abs((double)host.height * host.scaleY * (path == null ? 1.0D : path.midScale)) + 0.5D);

    if(w <= 0 || h <= 0)
    {
      return;
    }

    // render the host unrotated into a temporary brush canvas
    brlen = w / 2;
    int brushHeight = h / 2;
    brush = new PixelCanvas(-brlen, -brushHeight, w, h);
    host.kind = 0;
    double savedPosX = host.posX;
    double savedPosY = host.posY;
    double savedRotation = host.angle;
    double savedScaleX = host.scaleX;
    double savedScaleY = host.scaleY;
    int savedOpacity = host.opacity;

    host.posX = 0;
    host.posY = 0.0D;
    host.posX = (double)(w - 2 * brlen) / 2D;
    host.posY = -(double)(h - 2 * brushHeight) / 2D;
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

		int pathWidth = canvas.width;
		int pathHeight = canvas.height;
    int cornerL, cornerR, cornerT, cornerB;
    double refX, refY;
    double deltaX, deltaY;

		double sina, cosa;
    int lcenterx, lcentery, minx, maxDist;
    int corrected;
    corrected = 0;
    maxDist = 0;
    minx = 0;

    i = 0;
    if(path == null)
		{
			// bounding box of the covered mask pixels
			cornerL = pathWidth;
			cornerT = pathHeight;
			cornerR = 0;
			cornerB = 0;
      for(lcenterx = 0; lcenterx < pathHeight; lcenterx++)
      {
        for(minx = 0; minx < pathWidth; minx++)
        {
          maxDist = bitmask[i++] & 0xff;
          if(maxDist == 0)
            continue;
          if(minx < cornerL)
            cornerL = minx;
          if(minx > cornerR)
            cornerR = minx;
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
        pp[0] = refX * cosa - refY * sina + (double)lcenterx;
        plu[0] = refX * sina + refY * cosa + (double)lcentery;
        refX = cornerL - lcenterx;
        refY = cornerB - lcentery;
        pp[1] = refX * cosa - refY * sina + (double)lcenterx;
        plu[1] = refX * sina + refY * cosa + (double)lcentery;
        refX = cornerR - lcenterx;
        refY = cornerT - lcentery;
        pp[2] = refX * cosa - refY * sina + (double)lcenterx;
        plu[2] = refX * sina + refY * cosa + (double)lcentery;
        refX = cornerR - lcenterx;
        refY = cornerB - lcentery;
        pp[3] = refX * cosa - refY * sina + (double)lcenterx;
        plu[3] = refX * sina + refY * cosa + (double)lcentery;

        deltaX = (int)Math.floor(ValueUtil.minOf(pp));
        deltaY = (int)Math.floor(ValueUtil.minOf(plu));
        cornerL = (int)Math.ceil(ValueUtil.maxOf(pp));
        cornerB = (int)Math.ceil(ValueUtil.maxOf(plu));
      }
			else
			{
				sina = Math.sin(0.0D);
				cosa = Math.cos(0.0D);
			}
		}
		else
		{
			cornerL = path.minIndex;
			cornerT = path.maxIndex;
			lcenterx = path.offsetX;
			lcentery = path.offsetY;
			sina = Math.sin(host.angle);
			cosa = Math.cos(host.angle);
		}
    int ua = host.opacity;
    int fillB = fillColor & 0xFF;
    int fillG = (fillColor >> 0x8) & 0xFF;
    int fillR = (fillColor >> 0x10) & 0xFF;
    int edgeB = edgeColor & 0xFF;
    int edgeG = (edgeColor >> 0x8) & 0xFF;
    int edgeR = (edgeColor >> 0x10) & 0xFF;

    int dstIndex = 0;
    refX = deltaY = 0.0D;
    corrected = 0;
    for(i = 0; i < pathHeight; i++)
		{

			for(minx = 0; minx < pathWidth; minx++)
			{
        int brushX, brushY;
        maxDist = bitmask[corrected++] & 255;
        if(maxDist == 0)
				{
					dstIndex++;

					continue;
				}

        refX = minx - lcenterx;
        deltaY = i - lcentery;
        pp[0] = refX * cosa - deltaY * sina;
        plu[0] = refX * sina + deltaY * cosa;
        // the brush is tiled over the shape
        brushX = (int)(pp[0] + 1000.5D * (double)w) % w;
        brushY = (int)(plu[0] + 1000.5D * (double)h) % h;
        int brushColor = brush.pixels[brushX + brushY * brush.width];

				int brushAlpha = (brushColor >> 0x18) & 0xFF;
        int b1, g1, r1;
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
        if(useAlpha)
				{
					int invAlpha = 255 - brushAlpha;
					r1 = (brushAlpha * r1 + invAlpha * edgeR) / 255;
					g1 = (brushAlpha * g1 + invAlpha * edgeG) / 255;
					b1 = (brushAlpha * b1 + invAlpha * edgeB) / 255;
					blendAlpha = (maxDist * ua + 128) / 255;
				}
				else
				{
					blendAlpha = (brushAlpha * maxDist * ua + 0x7f80) / 65025;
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
