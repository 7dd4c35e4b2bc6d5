package lanlezo;

/**
*  lanlezo.LineRasterizer - draws textured straight and arc segments into a pixel canvas.
*/
class LineRasterizer
{
	int segmentCount;

	double sinAngle,cosAngle,offsetX,offsetY,segmentLength,startHeight;
	boolean reversed,smooth;
	char startCap,endCap;
	double normalX,normalY,endNormalX,endNormalY;

	double startX,startY,cosFactor,sinFactor,mirrorX,mirrorY,shiftX,shiftY,
			pathRadius,rotX,rotY,startAngle,endAngle,prevX,prevY,nextX,nextY;

	SimObject track;
	int pixelWidth;
	PixelCanvas brush;        /* line texture */
	PixelCanvas target;       /* rasterization target */

	SimObject owner;
	double startOffset,lineStartX,lineStartY,mx,my,originX,originY,scaleX,scaleY; int widthPx,heightPx; double[] transform;

	double arcCenterX,arcCenterY;

	boolean reversedFlag;
	int index;

	double arcX,arcY,arcLen;  boolean flipFlag; double radius, lx,ly,halfWidth;
	double[] profileBuf, sampleBuf;
	int count;

	double thickness,dx,dy;

	double edgeA,edgeB,edgeC,chordStartX,chordStartY,chordEndX;

	double chordEndY;

	double chordCos, chordSin;

	double chordEndProj, chordStartDist, chordEndDist;

	double arcRadius;

	double chordStartProj,centerY,centerX;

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
		final double relX = x - centerX, relY  = y - centerY;
		final double fromCenter = ValueUtil.fastSqrt(relY*relY + relX*relX);
		final double height     = reversedFlag?arcRadius-fromCenter:fromCenter-arcRadius;

		if(height + brush.height/2.0 < -1.0 || height + brush.height/2.0 > brush.height)
			return;

		double fromStartPt;
		if(fromCenter != 0.0)
		{
			final double factor = arcRadius / fromCenter;
			fromStartPt = (relX*chordCos*factor + relY*chordSin*factor - chordStartProj)/(chordEndProj-chordStartProj)*(chordEndDist-chordStartDist) + chordStartDist;
		}
		else fromStartPt = (chordEndDist+chordStartDist)/2.0;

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
		else if(endCap != 0 && fromStartPt > segmentLength)
		{
			yOff = y - nextY;
			xOff = x - nextX;
			if(-endNormalY*xOff + endNormalX*yOff < -0.01)
				return;
			if(Math.sqrt(yOff*yOff + xOff*xOff) > 0.8*brush.height)
				return;
		}
		else if(!(chordStartDist <= 0.0 && fromStartPt <= chordEndDist+1.0) && !(chordEndDist >= segmentLength-1.0 && fromStartPt >= chordStartDist-1.0) && (fromStartPt < chordStartDist-1.0 || fromStartPt > chordEndDist+1.0))
			return;

		int    row;  /* row in the line texture */
		double yPos   = height + brush.height/2.0;
		if(yPos >= -1.0 && yPos < brush.height)
		{
			row  = (int)Math.floor(yPos);
			if(yPos < 0.0)
			{
				row  = 0;
				fade     = (int)(255.0*(1.0+yPos));
			}

			if(yPos > brush.height-1)
			{
				row  = brush.height-1;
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
						fade     = (int)(fade*(1.0-(centerDist-thickness/2.0)));
				}
				else if(startCap == 0)
				{
					if(fromStartPt < -1.0)
						return;
					else fade     = (int)(fade*(1.0+fromStartPt));
				}
			}

			if(fromStartPt > segmentLength)
			{
				if(smooth)
				{
					double centerDist   = Math.sqrt((fromStartPt-segmentLength)*(fromStartPt-segmentLength) + height*height);
					if(centerDist > thickness/2.0+1.0)
						return;
					else if(centerDist > thickness/2.0)
						fade     = (int)(fade*(1.0-(centerDist-thickness/2.0)));
				}
				else if(endCap == 0)
				{
					if(fromStartPt-segmentLength > 1.0)
						return;
					else fade     = (int)(fade*(1.0-(fromStartPt-segmentLength)));
				}
			}

			if(fade > 0)
			{
				int              texX       = (int)(fromStartPt + startOffset);
				int              column      = ((texX + brush.width*65536) % brush.width);
				final int pixel    = brush.pixels[row*brush.width + column];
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
		if(endCap != 0 && -endNormalY*(xo-segmentLength) + endNormalX*yo < -0.01)
			return;

		int         texX;
		final double yPos   = reversed ?yo + brush.height/2.0:-yo + brush.height/2.0;
		if(!(yPos > -1.0 && yPos < brush.height))
			return;

		int              fade     = 255;
		int              row  = (int)yPos;
		if(yPos < 0.0)
		{
			row  = 0;
			fade     = (int)(255.0*(1.0+yPos));
		}

		if(yPos > brush.height-1)
		{
			row  = brush.height-1;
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
					fade = (int)(fade * (1.0-(centerDist-thickness/2.0)));
			}
			else if(startCap == 0)
			{
				if(xo  < -1.0)
					return;
				else fade     = (int)(fade*(1.0+xo));
			}
			xo       = 0.0;
		}

		if(xo > segmentLength)
		{
			if(smooth)
			{
				final double centerDist   = Math.sqrt((xo-segmentLength)*(xo-segmentLength)+yo*yo);
				if(centerDist > thickness/2.0+1.0)
					return;
				else if(centerDist > thickness/2.0)
					fade     = (int)(fade*(1.0-(centerDist-thickness/2.0)));
			}
			else if(endCap == 0)
			{
				if(xo-segmentLength > 1.0)
					return;
				else fade     = (int)(fade*(1.0-(xo-segmentLength)));
			}
			xo       = segmentLength;
		}

		if(fade > 0)
		{
			texX = (int)(xo+startOffset);
			final int column    = ((texX+brush.width*65536)%brush.width);

			final int pixel         = brush.pixels[row*brush.width+column];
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
	void update(final TrackPoint[] points,final int segment,final SimObject owner,final double[] transformMatrix,final int pathOpen)
	{
		this.transform = transformMatrix;
		this.owner         = owner; final ShadedImageBuilder renderer = (ShadedImageBuilder)this.owner.behavior.renderer;

		if(points[segment].typeCode == 1)
		{
			reversed = track.scaleY * track.scaleX > 0.0;
			final double heading = points[segment].headingValue;
			sinAngle = Math.sin(heading);
			cosAngle = Math.cos(heading);

			// start point rotated by the heading
			lineStartX = points[segment-1].xValue;
			lineStartY = points[segment-1].yValue;
			offsetX = cosAngle*lineStartX + sinAngle*lineStartY;
			offsetY = -sinAngle*lineStartX + cosAngle*lineStartY;

			segmentLength    = points[segment].length;
			startOffset     = points[segment].startOffset;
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

			if(segment > pathOpen && points[segment-1].typeCode != 0)
			{                                                  /* use middle of angle for the join with the previous segment */
				double n    = points[segment-1].headingValue - heading;

				if(n > Math.PI) n -= 2*Math.PI;

				/* -pi..pi */if(n < -Math.PI) n += 2*Math.PI;

				n        = n/2.0 + Math.PI/2.0;
				if(n <= 0.031415926535897934 || n >= 3.1101767270538954)
					n  = Math.PI/2.0;                                                  /* degenerated case, stabilization */

				normalX  = Math.cos(n);
				normalY = Math.sin(n);
			}
			else startCap = 0;

			if(segment < segmentCount-1 && points[segment+1].typeCode != 0)
			{                                              /* use middle angle for the join with the next segment */
				double n    = points[segment].tailValue - heading;

				if(n > Math.PI) n -= 2*Math.PI;

				/* -pi..pi */if(n < -Math.PI) n += 2*Math.PI;
				n         = n/2.0 + Math.PI/2.0;
				if(n <= 0.031415926535897934 || n >= 3.1101767270538954)
					n  = Math.PI/2.0;

				endNormalX = Math.cos(n);
				endNormalY = Math.sin(n);
			}
			else if(segment == segmentCount-1 && pathOpen == 0)
			{                                              /* use middle angle for closed line */
				double n    = points[0].tailValue - heading;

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

		else if(points[segment].typeCode == 2)
		{
			startX = transform[0];
			startY = transform[1];
			cosFactor = transform[3];
			sinFactor  = transform[4];
			mirrorX = transform[6];
			mirrorY = transform[7];
			shiftX = transform[9];
			shiftY = transform[10];

			reversedFlag = points[segment].reversed;
			arcCenterX      = points[segment].xValue;
			arcCenterY      = points[segment].yValue;

			offsetX         = transform[2] - arcCenterX;
			offsetY         = transform[5] - arcCenterY;

			pathRadius     = points[segment].baseValue;
			rotX        = transform[6]*arcCenterX + transform[7]*arcCenterY + transform[8];
			rotY        = transform[9]*arcCenterX + transform[10]*arcCenterY +transform[11];

			startAngle         = points[segment].headingValue;
			endAngle          = points[segment].tailValue;
			segmentLength        = points[segment].length;
			startOffset      = points[segment].startOffset;
			prevX        = points[segment-1].xValue;
			prevY        = points[segment-1].yValue;
			nextX     = points[segment+1].xValue;
			nextY     = points[segment+1].yValue;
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

			if(segment > pathOpen && points[segment-1].typeCode != 0)
			{                                                  /* use middle of angle for the join with the previous segment */
				double n    = points[segment-1].tailValue;
				double o    = points[segment-1].headingValue - n;
				if(o > Math.PI) o -= 2*Math.PI;

				/* -pi..pi */if(o < -Math.PI) o += 2*Math.PI;

				n         = n + o/2.0 - Math.PI/2.0;
				normalX  = Math.cos(n);
				normalY = Math.sin(n);
			}
			else startCap = 0;

			if(segment < segmentCount-2 && points[segment+2].typeCode != 0)
			{                                              /* use middle angle for the join with the next segment */
				double n    = points[segment+1].tailValue;
				double o    = points[segment+1].tailValue - points[segment+1].headingValue;
				if(o > Math.PI) o -= 2*Math.PI;

				/* -pi..pi */if(o < -Math.PI) o += 2*Math.PI;

				n         = n - o/2.0 + Math.PI/2.0;

				endNormalX = Math.cos(n);
				endNormalY = Math.sin(n);
			}
			else if(segment == segmentCount-2 && pathOpen == 0)
			{                                              /* use middle angle for closed line */
				double n  = points[0].tailValue;
				double o    = points[0].tailValue - points[0].headingValue;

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
