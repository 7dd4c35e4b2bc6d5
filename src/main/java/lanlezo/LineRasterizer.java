package lanlezo;

/**
*  lanlezo.LineRasterizer - draws textured straight and arc segments into a pixel canvas.
*/
class LineRasterizer
{
	int segmentCount;

	double sinAngle,cosAngle,offsetX,offsetY,maxHeight,startHeight;
	boolean reversed,smooth;
	char startCap,endCap;
	double normalX,normalY,endNormalX,endNormalY;

	double startX,startY,cosFactor,sinFactor,mirrorX,mirrorY,shiftX,shiftY,
			lateralOffset,rotX,rotY,phase,pathLength,prevX,prevY,nextX,nextY;

	SimObject track;
	int pixelWidth;
	PixelCanvas brush;        /* line texture */
	PixelCanvas target;       /* rasterization target */

	SimObject owner;
	double startOffset,prevHeading,prevCross,mx,my,originX,originY,scaleX,scaleY; int widthPx,heightPx; double[] transform;

	double startCoord,startCoord2;

	boolean reversedFlag;
	int index;

	double arcX,arcY,arcLen;  boolean flipFlag; double radius, lx,ly,halfWidth;
	double[] profileBuf, sampleBuf;
	int count;

	double thickness,dx,dy;

	double edgeA,edgeB,edgeC,edgeD,edgeE,edgeF;

	double edgeG;

	double gx, cross;

	double hx, endPx, endHeading;

	double arcSpan;

	double startHeading,startPy,startPx;

	LineRasterizer()
	{
		profileBuf = new double[16];
		sampleBuf = new double[17];
	}

	LineRasterizer(SimObject owner, int segmentCount,double minValue,double maxValue)
	{
		this.segmentCount = segmentCount;
		final ShadedImageBuilder renderer = (ShadedImageBuilder)owner.behavior.renderer;
		brush        = renderer.buildShadedImage((minValue+maxValue)/2);
	}

	// draws one pixel of an arc segment
	void drawSpot(int x,int y)
	{
		final double relX = x - startPx, relY  = y - startPy;
		final double fromNormal = ValueUtil.fastSqrt(relY*relY + relX*relX);
		final double height     = reversedFlag?arcSpan-fromNormal:fromNormal-arcSpan;

		if(height + brush.height/2.0 < -1.0 || height + brush.height/2.0 > brush.height)
			return;

		double fromStartPt;
		if(fromNormal != 0.0)
		{
			final double factor = arcSpan / fromNormal;
			fromStartPt = (relX*gx*factor + relY*cross*factor - startHeading)/(hx-startHeading)*(endHeading-endPx) + endPx;
		}
		else fromStartPt = (endHeading+endPx)/2.0;

		double yOff,xOff;
		int    fade   = 255;
		if(startCap != 0 && fromStartPt < 0.0)
		{
			yOff = y - prevY;
			xOff = x - prevX;
			if(-normalY*xOff + normalX*yOff < 0.01)
				return;
			if(Math.sqrt(yOff*yOff + xOff*xOff) > 0.8*brush.height)
				return;
		}
		else if(endCap != 0 && fromStartPt > maxHeight)
		{
			yOff = y - nextY;
			xOff = x - nextX;
			if(-endNormalY*xOff + endNormalX*yOff < -0.01)
				return;
			if(Math.sqrt(yOff*yOff + xOff*xOff) > 0.8*brush.height)
				return;
		}
		else if(!(endPx <= 0.0 && fromStartPt <= endHeading+1.0) && !(endHeading >= maxHeight-1.0 && fromStartPt >= endPx-1.0) && (fromStartPt < endPx-1.0 || fromStartPt > endHeading+1.0))
			return;

		int    yRun;  /* row in the line texture */
		double yPos   = height + brush.height/2.0;
		if(yPos >= -1.0 && yPos < brush.height)
		{
			yRun  = (int)Math.floor(yPos);
			if(yPos < 0.0)
			{
				yRun  = 0;
				fade     = (int)(255.0*(1.0+yPos));
			}

			if(yPos > brush.height-1)
			{
				yRun  = brush.height-1;
				fade     = (int)(255.0*(brush.height-yPos));
			}

			if(fromStartPt < 0.0)
			{
				if(smooth)
				{
					double centerDist   = Math.sqrt(fromStartPt*fromStartPt + height*height);
					if(centerDist > thickness/2.0+1.0)
						return;
					else if(centerDist > thickness/2.0)
						fade     = (int)((double)fade*(1.0-(centerDist-thickness/2.0)));
				}
				else if(startCap == 0)
				{
					if(fromStartPt < -1.0)
						return;
					else fade     = (int)((double)fade*(1.0+fromStartPt));
				}
			}

			if(fromStartPt > maxHeight)
			{
				if(smooth)
				{
					double centerDist   = Math.sqrt((fromStartPt-maxHeight)*(fromStartPt-maxHeight) + height*height);
					if(centerDist > thickness/2.0+1.0)
						return;
					else if(centerDist > thickness/2.0)
						fade     = (int)((double)fade*(1.0-(centerDist-thickness/2.0)));
				}
				else if(endCap == 0)
				{
					if(fromStartPt-maxHeight > 1.0)
						return;
					else fade     = (int)((double)fade*(1.0-(fromStartPt-maxHeight)));
				}
			}

			if(fade > 0)
			{
				int              tc       = (int)(fromStartPt + startOffset);
				int              mod      = ((tc + brush.width*65536) % brush.width);
				final int pixel    = brush.pixels[yRun*brush.width + mod];
				int              newOpacity        = (pixel >> 24 & 0xff)*fade/255;
				int              newPixel = newOpacity << 24 | (pixel & 0xffffff);
				final int targetIndex   = (y - target.bounds.y)*target.width + x - target.bounds.x;
				final int oldOpacity     = target.pixels[targetIndex]>>24 & 0xff;

				// keep the more opaque pixel
				if(newOpacity > oldOpacity)
					target.pixels[targetIndex] = newPixel;
			}
		}
	}

	// draws one pixel of a straight segment
	void drawPoint(int x,int y)
	{
		double xo      = cosAngle*x + sinAngle*y - offsetX;
		final double yo      = -sinAngle*x + cosAngle*y - offsetY;
		if(startCap != 0 &&  -normalY*xo + normalX*yo > 0.01)
			return;
		if(endCap != 0 && -endNormalY*(xo-maxHeight) + endNormalX*yo < -0.01)
			return;

		int         tc;
		final double yPos   = reversed ?yo + brush.height/2.0:-yo + brush.height/2.0;
		if(!(yPos > -1.0 && yPos < brush.height))
			return;

		int              fade     = 255;
		int              yRun  = (int)yPos;
		if(yPos < 0.0)
		{
			yRun  = 0;
			fade     = (int)(255.0*(1.0+yPos));
		}

		if(yPos > brush.height-1)
		{
			yRun  = brush.height-1;
			fade     = (int)(255.0*(brush.height-yPos));
		}

		if(xo < 0.0)
		{
			if(smooth)
			{
				final double centerDist = Math.sqrt(xo*xo+yo*yo);
				if(centerDist > thickness/2.0+1.0)
					return;
				else if(centerDist > thickness/2.0)
					fade = (int)((double)fade * (1.0-(centerDist-thickness/2.0)));
			}
			else if(startCap == 0)
			{
				if(xo  < -1.0)
					return;
				else fade     = (int)((double)fade*(1.0+xo));
			}
			xo       = 0.0;
		}

		if(xo > maxHeight)
		{
			if(smooth)
			{
				final double centerDist   = Math.sqrt((xo-maxHeight)*(xo-maxHeight)+yo*yo);
				if(centerDist > thickness/2.0+1.0)
					return;
				else if(centerDist > thickness/2.0)
					fade     = (int)((double)fade*(1.0-(centerDist-thickness/2.0)));
			}
			else if(endCap == 0)
			{
				if(xo-maxHeight > 1.0)
					return;
				else fade     = (int)((double)fade*(1.0-(xo-maxHeight)));
			}
			xo       = maxHeight;
		}

		if(fade > 0)
		{
			tc = (int)(xo+startOffset);
			final int mod    = ((tc+brush.width*65536)%brush.width);

			final int pixel         = brush.pixels[yRun*brush.width+mod];
			final int newOpacity    = (pixel >> 24 & 0xff)*fade/255;
			final int newPixel      = (newOpacity<<24|(pixel&0xffffff));
			final int targetIndex   = (y-target.bounds.y)*target.width+x-target.bounds.x;

			final int oldOpacity     = target.pixels[targetIndex] >> 24 & 0xff;

			// keep the more opaque pixel
			if(newOpacity > oldOpacity)
				target.pixels[targetIndex] = newPixel;
		}
	}

	// prepares segment drawLine[drawMode]: type 1 for drawPoint(), type 2 for drawSpot()
	void update(final TrackPoint[] drawLine,final int drawMode,final SimObject owner,final double[] transformMatrix,final int verbindung)
	{
		this.transform = transformMatrix;
		this.owner         = owner; final ShadedImageBuilder renderer = (ShadedImageBuilder)this.owner.behavior.renderer;

		if(drawLine[drawMode].typeCode == 1)
		{
			reversed = track.scaleY * track.scaleX > 0.0;
			final double value = drawLine[drawMode].headingValue;
			sinAngle = Math.sin(value);
			cosAngle = Math.cos(value);

			// start point rotated by the heading
			prevHeading = drawLine[drawMode-1].xValue;
			prevCross = drawLine[drawMode-1].yValue;
			offsetX = cosAngle*prevHeading + sinAngle*prevCross;
			offsetY = -sinAngle*prevHeading + cosAngle*prevCross;

			maxHeight    = drawLine[drawMode].widthValue;
			startOffset     = drawLine[drawMode].angleValue;
			if(renderer.mode != 0 && renderer.mode != 2)
			{
				smooth   = false;
				startCap = '\u0002';
				endCap = '\u0002';
			}
			else
			{
				smooth = true;
				startCap = '\u0001';
				endCap = '\u0001';
			}

			if(drawMode > verbindung && drawLine[drawMode-1].typeCode != 0)
			{                                                  /* use middle of angle for the join with the previous segment */
				double n    = drawLine[drawMode-1].headingValue - value;

				if(n > Math.PI) n -= 2*Math.PI;

				/* -pi..pi */if(n < -Math.PI) n += 2*Math.PI;

				n        = n/2.0 + Math.PI/2.0;
				if(n <= 0.031415926535897934 || n >= 3.1101767270538954)
					n  = Math.PI/2.0;                                                  /* degenerated case, stabilization */

				normalX  = Math.cos(n);
				normalY = Math.sin(n);
			}
			else startCap = 0;

			if(drawMode < segmentCount-1 && drawLine[drawMode+1].typeCode != 0)
			{                                              /* use middle angle for the join with the next segment */
				double n    = drawLine[drawMode].tailValue - value;

				if(n > Math.PI) n -= 2*Math.PI;

				/* -pi..pi */if(n < -Math.PI) n += 2*Math.PI;
				n         = n/2.0 + Math.PI/2.0;
				if(n <= 0.031415926535897934 || n >= 3.1101767270538954)
					n  = Math.PI/2.0;

				endNormalX = Math.cos(n);
				endNormalY = Math.sin(n);
			}
			else if(drawMode == segmentCount-1 && verbindung == 0)
			{                                              /* use middle angle for closed line */
				double n    = drawLine[0].tailValue - value;

				if(n > Math.PI) n -= 2*Math.PI;

				/* -pi..pi */if(n < -Math.PI) n += 2*Math.PI;
				n         = n/2.0 + Math.PI/2.0;
				if(n <= 0.031415926535897934 || n >= 3.1101767270538954)
					n  = Math.PI/2.0;

				endNormalX = Math.cos(n);
				endNormalY = Math.sin(n);
			}
			else endCap = 0;
		}

		else if(drawLine[drawMode].typeCode == 2)
		{
			startX = transform[0];
			startY = transform[1];
			cosFactor = transform[3];
			sinFactor  = transform[4];
			mirrorX = transform[6];
			mirrorY = transform[7];
			shiftX = transform[9];
			shiftY = transform[10];

			reversedFlag = drawLine[drawMode].closedFlag;
			startCoord      = drawLine[drawMode].xValue;
			startCoord2      = drawLine[drawMode].yValue;

			offsetX         = transform[2] - startCoord;
			offsetY         = transform[5] - startCoord2;

			lateralOffset     = drawLine[drawMode].baseValue;
			rotX        = transform[6]*startCoord + transform[7]*startCoord2 + transform[8];
			rotY        = transform[9]*startCoord + transform[10]*startCoord2 +transform[11];

			phase         = drawLine[drawMode].headingValue;
			pathLength          = drawLine[drawMode].tailValue;
			maxHeight        = drawLine[drawMode].widthValue;
			startOffset      = drawLine[drawMode].angleValue;
			prevX        = drawLine[drawMode-1].xValue;
			prevY        = drawLine[drawMode-1].yValue;
			nextX     = drawLine[drawMode+1].xValue;
			nextY     = drawLine[drawMode+1].yValue;
			if(renderer.mode != 0 && renderer.mode != 2)
			{
				smooth   = false;
				startCap = '\u0001';
				endCap = '\u0001';
			}
			else
			{
				smooth = true;
				startCap = '\u0001';
				endCap = '\u0001';
			}

			if(drawMode > verbindung && drawLine[drawMode-1].typeCode != 0)
			{                                                  /* use middle of angle for the join with the previous segment */
				double n    = drawLine[drawMode-1].tailValue;
				double o    = drawLine[drawMode-1].headingValue - n;
				if(o > Math.PI) o -= 2*Math.PI;

				/* -pi..pi */if(o < -Math.PI) o += 2*Math.PI;

				n         = n + o/2.0 - Math.PI/2.0;
				normalX  = Math.cos(n);
				normalY = Math.sin(n);
			}
			else startCap = 0;

			if(drawMode < segmentCount-2 && drawLine[drawMode+2].typeCode != 0)
			{                                              /* use middle angle for the join with the next segment */
				double n    = drawLine[drawMode+1].tailValue;
				double o    = drawLine[drawMode+1].tailValue - drawLine[drawMode+1].headingValue;
				if(o > Math.PI) o -= 2*Math.PI;

				/* -pi..pi */if(o < -Math.PI) o += 2*Math.PI;

				n         = n - o/2.0 + Math.PI/2.0;

				endNormalX = Math.cos(n);
				endNormalY = Math.sin(n);
			}
			else if(drawMode == segmentCount-2 && verbindung == 0)
			{                                              /* use middle angle for closed line */
				double n  = drawLine[0].tailValue;
				double o    = drawLine[0].tailValue - drawLine[0].headingValue;

				if(o > Math.PI) o -= 2*Math.PI;

				/* -pi..pi */if(o < -Math.PI) o += 2*Math.PI;
				n         = n - o/2.0 + Math.PI/2.0;

				endNormalX = Math.cos(n);
				endNormalY = Math.sin(n);
			}
			else endCap = 0;
		}
	}
}
