/*
 * Draws a stored path into a pixel canvas as an optional filled interior plus a stroked outline.
 * The constructor loads the points, bounds and scale from the owner's loader. buildPath maps each
 * point to screen space and marks curve points as circular arcs with centers, angles and lengths,
 * storing all of this in a TrackPoint array. It then hands that array to fillScanlines, which
 * builds a coverage mask for the secondary target's brush, and to drawPathSegments, which walks
 * the segments for the primary target's LineRasterizer. findPrimaryTarget and findSecondaryTarget
 * must run before the two drawing passes, because those passes read the targets and sizes they
 * set.
 */
package lanlezo;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * One renderer belongs to one owner object. The fields below carry state between buildPath and the
 * drawing helpers it calls, so those helpers are only meant to run inside a buildPath call.
 */
public class PathRenderer
{
    /**
     * The object whose path, frames, parent and loader this renderer reads; set once in the
     * constructor.
     */
    SimObject owner;
    int charPos;
    int nullCount;
    /**
     * Non-null only while drawPathSegments runs; drawArcRegion and drawNewRegion draw through it.
     */
    LineRasterizer rasterizer;
    double voidScale;
    double scaleY;
    double scaleX;
    double thickness;
    double pathDepth;
    /**
     * SegmentInfo entries in stored order, filled by the constructor. buildPath may rewrite their
     * flagCode.
     */
    ObjectList pointList;
    /**
     * Stored rectangle built from min and max corners, so width and height are max minus min. It
     * stays null when no stored data was found.
     */
    Rectangle bounds;
    int pointCount;
    SimObject primaryTarget;
    SimObject secondaryTarget;
    /**
     * Set by buildPath: 0 when the first and last points nearly meet and the path is treated as
     * closed, 1 otherwise. It is passed to rasterizer.update.
     */
    int pathOpen;
    /**
     * offsetX, offsetY, spanWidth, spanHeight and midScale are written by fillScanlines just
     * before the brush paints, so they describe the latest fill only.
     */
    int offsetX;
    int offsetY;
    int firstRow;
    int lastRow;
    int spanWidth;
    int spanHeight;
    double midScale;
    /**
     * Padded region from the previous drawNewRegion call. Pixels inside it are not drawn again.
     */
    Rectangle lastRect;
    /**
     * Reused output buffer for ValueUtil.computeControlPoint, so the per-step arc loop allocates
     * nothing.
     */
    double[] tmpPoint = new double[2];

    /**
     * Reads the owner's record stored under its path plus "!0". If no record exists, the point
     * list stays empty and bounds stays null.
     */
    PathRenderer(SimObject obj)
    {
        owner = obj;

        primaryTarget = null;
        secondaryTarget = null;

        SimObject root = owner.root;

        // Look up the stored path data
        int idx = owner.loader.indexOf(owner.getPath() + "!0");

        pointList = new ObjectList();

        // All reads below use the same index and must happen in this exact order: point count,
        // points, two skipped ints, four bound ints, then two scale doubles.
        if (idx >= 0)
        {
            owner.loader.setPosition(idx, 0);

            // Point list: each point is (flag, x, y)
            int numPoints = owner.loader.readInt(idx);
            // Each point is read as one byte flag followed by two doubles. For example, a count of
            // 3 consumes 3 × 17 bytes' worth of values if the loader uses plain binary sizes.
            for (int i = 0; i < numPoints; i++)
            {
                SegmentInfo pt = new SegmentInfo();
                pt.flagCode = owner.loader.readByte(idx);
                pt.x = owner.loader.readDouble(idx);
                pt.y = owner.loader.readDouble(idx);
                pointList.add(pt);
            }

            // Skip two entries
            owner.loader.skipInt(idx);
            // Reading past the two ints keeps the cursor aligned so the bound values that follow
            // are read correctly.
            owner.loader.skipInt(idx);

            // Bounding rectangle as two points (minx,miny,maxx,maxy)
            bounds = new Rectangle();
            int minX = owner.loader.readInt(idx);
            int minY = owner.loader.readInt(idx);
            int maxX = owner.loader.readInt(idx);
            int maxY = owner.loader.readInt(idx);
            bounds.x = minX;
            bounds.y = minY;
            bounds.width = maxX - minX;
            bounds.height = maxY - minY;

            // Scale (two double values)
            scaleX = owner.loader.readDouble(idx);
            scaleY = owner.loader.readDouble(idx);
        }

        // The floor also applies when no record was found and both scales are still 0, so each
        // scale ends at least 0.001.
        if (scaleX < 0.001) scaleX = 0.001;
        if (scaleY < 0.001) scaleY = 0.001;

        // The square-root table is prepared here so it is ready before any drawing call needs it.
        ValueUtil.initSqrtTable();
    }

    /**
     * Returns the first child of kind 2 in the owner's current frame. If none is found, or the one
     * found is not pinned, it asks a kind-4 parent's renderer instead, and that call can climb
     * further up the chain. The field scaleX becomes the target's height times its scaleX, and
     * scaleY becomes its width times its scaleY, so this replaces the scales loaded by the
     * constructor; with no target both become 0.
     */
    SimObject findPrimaryTarget()
    {
        primaryTarget = null;

        // The current frame's child list may be null; in that case only the parent is consulted.
        ElementList ch = owner.frames[owner.frameIndex];
        if (ch != null)
        {
            for (int i = 0; i < ch.count; i++)
            {
                SimObject obj = ch.slots[i].child;
                if (obj.kind == 2)
                {
                    primaryTarget = obj;
                    break;
                }
            }
        }

        // Check parent if we didn't find one or the one we found is not pinned
        if (primaryTarget == null || !primaryTarget.pinned)
        {
            if (owner.parent != null && owner.parent.kind == 4)
            {
                // This cast assumes a kind-4 parent's behavior uses a PathRenderer. A parent
                // result replaces the local one only when it is non-null, so an unpinned local
                // target survives if the parent has none.
                SimObject raw = ((PathRenderer)owner.parent.behavior.renderer).findPrimaryTarget();
                if (raw != null)
                    primaryTarget = raw;
            }
        }

        if (primaryTarget != null)
        {
            scaleX = primaryTarget.height * primaryTarget.scaleX;
            scaleY = primaryTarget.width * primaryTarget.scaleY;
        }
        else
        {
            scaleX = 0;
            scaleY = 0;
        }

        return primaryTarget;
    }

    /**
     * Same search as findPrimaryTarget, but for kind 3 and without touching any scale. The parent
     * is consulted only when a local target was found and is unpinned. If nothing is found
     * locally, the result stays null.
     */
    SimObject findSecondaryTarget()
    {
        secondaryTarget = null;

        ElementList ch = owner.frames[owner.frameIndex];
        if (ch != null)
        {
            for (int i = 0; i < ch.count; i++)
            {
                SimObject obj = ch.slots[i].child;
                if (obj.kind == 3)
                {
                    secondaryTarget = obj;
                    break;
                }
            }
        }

        // Check parent if the one we found is not pinned
        if (secondaryTarget != null && !secondaryTarget.pinned)
        {
            if (owner.parent != null && owner.parent.kind == 4)
            {
                SimObject next = ((PathRenderer)owner.parent.behavior.renderer).findSecondaryTarget();
                if (next != null)
                    secondaryTarget = next;
            }
        }

        return secondaryTarget;
    }

    /**
     * Renders into a fresh canvas covering the given bounds, then blends it onto the caller's
     * canvas using gain as the drawAt amount. The temporary canvas is not kept.
     */
    void drawIntoBuffer(PixelCanvas canvas, Rectangle bounds, double[] transform, int gain, double scaleX, double scaleY, PageDialog pd)
    {
        PixelCanvas canvas2 = new PixelCanvas(bounds);
        buildPath(canvas2, transform, scaleX, scaleY, pd);
        canvas2.drawAt(canvas, canvas2.bounds, gain, 0, 0);
        canvas2 = null;
    }

    /**
     * Turns the point list into screen-space TrackPoints, then fills and strokes. The transform's
     * entries 6 to 11 map a path point (x, y) to screen as x' = t6·x + t7·y + t8 and y' = t9·x +
     * t10·y + t11. Entries 0 to 5 are used the other way, in fillScanlines.
     */
    void buildPath(PixelCanvas canvas, double[] transform, double scaleX, double scaleY, PageDialog dialog)
    {
        double[] tmp = new double[2];

        // The pointCount field is set here and then read by drawPathSegments. An empty path
        // returns before either target lookup.
        pointCount = pointList.size;
        if (pointCount == 0) return;

        findPrimaryTarget();
        findSecondaryTarget();

        // The stroke size scales with the average of the two axis scales. For example, a width of
        // 4, a target scaleY of 1 and scales of 2 and 3 give a thickness of 4 × 1 × 2.5 = 10.
        double avgScale = (scaleX + scaleY) / 2.0;
        if (primaryTarget != null)
        {
            thickness = primaryTarget.width * primaryTarget.scaleY * avgScale;
            pathDepth = primaryTarget.height * primaryTarget.scaleX * avgScale;
        }
        else
        {
            thickness = 0;
            pathDepth = 0;
        }

        // Two spare slots are allocated beyond the points. fillScanlines reads points[pointCount],
        // and a single point is doubled into slot 1.
        TrackPoint[] points = new TrackPoint[pointCount + 2];
        for (int i = 0; i < points.length; i++) points[i] = new TrackPoint();
        double totalLength = 0;

        for (int i = 0; i < pointCount; i++)
        {
            SegmentInfo pt = (SegmentInfo)pointList.items[i];
            double px = pt.x;
            double py = pt.y;

            // Transform to screen coordinates
            double x = transform[6] * px + transform[7] * py + transform[8];
            double y = transform[9] * px + transform[10] * py + transform[11];

            // A curve point cannot be the first, the last, or follow another curve point
            if (pt.flagCode == 2 && (i == 0 || i == pointCount - 1 || points[i - 1].typeCode == 2))
            {
                // The downgrade is also written back into the stored SegmentInfo, so later builds
                // see this point as straight from the start.
                pt.flagCode = 1;
                points[i].typeCode = 1;
            }

            points[i].typeCode = pt.flagCode;
            points[i].pathX = px;
            points[i].pathY = py;
            points[i].xValue = x;
            points[i].yValue = y;
        }

        // A curve point whose incoming and outgoing screen directions differ by at most 0.0873
        // radians (about 5 degrees) is treated as straight. For example, directions 0 and 0.05
        // collapse, while 0 and 0.1 keep the arc. Zero-length neighbours count as direction 0.
        for (int i = 1; i < pointCount - 1; i++)
        {
            if (points[i].typeCode == 2)
            {
                double prevAngle = 0;
                double currAngle = 0;
                double dx = points[i].xValue - points[i - 1].xValue;
                double dy = points[i].yValue - points[i - 1].yValue;
                if (dx != 0 || dy != 0)
                    prevAngle = Math.atan2(dy, dx);
                dx = points[i + 1].xValue - points[i].xValue;
                dy = points[i + 1].yValue - points[i].yValue;
                if (dx != 0 || dy != 0)
                    currAngle = Math.atan2(dy, dx);

                if (Math.abs(currAngle - prevAngle) <= 0.08726646259971647)
                    points[i].typeCode = 1;
            }
        }

        // A lone point is doubled so the segment loop and the closed-path test have a first and a
        // last point to compare.
        if (pointCount == 1)
        {
            points[1] = points[0];
            pointCount++;
        }

        // Walks the segments, storing each point's length, startOffset along the path and its
        // heading or tail angle. An arc consumes the curve point and the point after it, which is
        // why i is advanced once more at the end of the arc branch.
        for (int i = 0; i < pointCount; i++)
        {
            if (i == 0)
            {
                points[0].length = 0;
                points[0].startOffset = 0;
            }
            else if (points[i].typeCode == 2 && i > 0 && i < pointList.size - 1)
            {
                // Start a new curve
                double bx = points[i - 1].xValue;
                double by = points[i - 1].yValue;
                double cx = points[i].xValue;
                double cy = points[i].yValue;
                double nx = points[i + 1].xValue;
                double ny = points[i + 1].yValue;
                double bcdx = nx - bx;
                double bcdy = ny - by;
                double chordAngle = Math.atan2(bcdy, bcdx);
                // Signed distance of the curve point from the line through its neighbours,
                // positive on the left of the neighbour-to-neighbour direction. For example,
                // neighbours (0,0) and (10,0) with curve point (5,3) give chordAngle 0 and bulge
                // 3, so side is 1.
                double bulge = -Math.sin(chordAngle) * (cx - bx) + Math.cos(chordAngle) * (cy - by);
                if (bulge > 0)
                {
                    points[i].side = 1;
                }
                else
                {
                    points[i].side = -1;
                }

                double pointX = points[i].pathX;
                double pointY = points[i].pathY;
                double[] smoothOut = tmp;
                // The circle center comes back in path coordinates, so the angles and radius below
                // are measured in path space, not screen space.
                ValueUtil.computeSmoothControl(pointList, i, smoothOut);
                double centerX = smoothOut[0];
                double centerY = smoothOut[1];

                double pointAngle = Math.atan2(pointY - centerY, pointX - centerX);
                double startAngle = Math.atan2(points[i - 1].pathY - centerY, points[i - 1].pathX - centerX);
                double endAngle = Math.atan2(points[i + 1].pathY - centerY, points[i + 1].pathX - centerX);
                // Angles are first put in the range 0 to 2π. Then the end and the curve point are
                // lifted past the start, so the sweep from start to end passes through the curve
                // point. For example, a start of 5.9, end of 0.2 and point of 0.1 become an end of
                // 6.48 and a point of 6.38.
                if (pointAngle < 0) pointAngle += 6.283185307179586;
                if (startAngle < 0) startAngle += 6.283185307179586;
                if (endAngle < 0) endAngle += 6.283185307179586;
                if (endAngle < startAngle) endAngle += 6.283185307179586;
                if (pointAngle < startAngle) pointAngle += 6.283185307179586;
                // If the curve point still lies beyond the end, the end is dropped by 2π, making
                // the sweep run in the negative direction through the point. For example, a start
                // of 1, end of 2 and point of 4 give an end of −4.28.
                if (pointAngle > endAngle) { endAngle -= 6.283185307179586; }
                double r = Math.sqrt((pointY - centerY) * (pointY - centerY) + (pointX - centerX) * (pointX - centerX));
                double radius = r;
                points[i].headingValue = startAngle;
                points[i].tailValue = endAngle;
                points[i].baseValue = radius;

                // The neighbours' base values become their radial angles around the screen-space
                // center. These angles set the tangent directions the rasterizer uses where the
                // straight segments meet the arc.
                double screenCenterX = transform[6] * centerX + transform[7] * centerY + transform[8];
                double screenCenterY = transform[9] * centerX + transform[10] * centerY + transform[11];
                double prevRadial = Math.atan2(points[i - 1].yValue - screenCenterY, points[i - 1].xValue - screenCenterX);
                double nextRadial = Math.atan2(points[i + 1].yValue - screenCenterY, points[i + 1].xValue - screenCenterX);
                points[i - 1].baseValue = prevRadial;
                points[i + 1].baseValue = nextRadial;

                boolean reversed = false;
                // The arc side picks which perpendicular of each radial angle is the travel
                // direction: radial minus π/2 when side is 1, plus π/2 otherwise.
                if (points[i].side <= 0)
                {
                    reversed = true;
                }

                double prevTangent;
                double nextTangent;
                if (!reversed)
                {
                    prevTangent = prevRadial - 1.5707963267948966;
                    nextTangent = nextRadial - 1.5707963267948966;
                }
                else
                {
                    prevTangent = prevRadial + 1.5707963267948966;
                    nextTangent = nextRadial + 1.5707963267948966;
                }

                points[i].reversed = reversed;
                points[i - 1].tailValue = prevTangent;
                points[i + 1].headingValue = nextTangent;

                // From here on, a curve point's x and y hold the arc center in path space, not its
                // own screen position. fillScanlines and drawPathSegments rely on this layout.
                points[i].xValue = centerX;
                points[i].yValue = centerY;

                // Measure the arc length in screen space
                int steps = 32;
                double firstAngle = startAngle;
                r = radius;
                double arcLength = 0;
                double angle0 = firstAngle;
                double ax0 = r * Math.cos(firstAngle);
                double ay0 = r * Math.sin(firstAngle);
                // Only the linear part of the transform is applied. The translation cancels in
                // point-to-point differences, so the arc can be measured around the origin.
                double px0 = transform[6] * ax0 + transform[7] * ay0;
                double py0 = transform[9] * ax0 + transform[10] * ay0;
                // The sum of 32 chords approximates the screen arc length. For example, a quarter
                // circle of radius 10 under an identity transform gives 32 × 20·sin(π/128) ≈
                // 15.706, against the exact 15.708.
                double angleStep = (endAngle - startAngle) / steps;
                for (int j = 0; j < steps; j++)
                {
                    angle0 += angleStep;
                    double ax1 = r * Math.cos(angle0);
                    double ay1 = r * Math.sin(angle0);
                    double px1 = transform[6] * ax1 + transform[7] * ay1;
                    double py1 = transform[9] * ax1 + transform[10] * ay1;
                    arcLength += Math.sqrt((py1 - py0) * (py1 - py0) + (px1 - px0) * (px1 - px0));
                    px0 = px1;
                    py0 = py1;
                }

                points[i].length = arcLength;
                points[i].startOffset = totalLength;
                // An arc advances the running offset by 1% more than its measured length, so each
                // later startOffset sits slightly further along the path.
                double overlap = 1.01;
                totalLength += overlap * arcLength;
                i++;
            }
            else
            {
                // A straight segment's heading is stored as the previous point's tail and this
                // point's heading. A zero-length segment gets heading 0 instead of an undefined
                // atan2.
                double dx = points[i].xValue - points[i - 1].xValue;
                double dy = points[i].yValue - points[i - 1].yValue;
                double len = Math.sqrt(dx * dx + dy * dy);
                points[i].length = len;
                points[i].startOffset = totalLength;
                double heading;
                if (len == 0)
                    heading = 0;
                else
                    heading = Math.atan2(dy, dx);
                points[i - 1].tailValue = heading;
                points[i].headingValue = heading;
                totalLength += len;
            }
        }

        // The gap between the first and last screen points is compared with half the scaleX field,
        // which findPrimaryTarget set. With no primary target that field is 0, so the path is
        // always treated as open.
        double ax = points[0].xValue - points[pointCount - 1].xValue;
        double ay = points[0].yValue - points[pointCount - 1].yValue;
        if (Math.sqrt(ax * ax + ay * ay) < this.scaleX / 2.0)
        {
            // On a closed path, the seam uses the last segment's heading on both sides, so the
            // join at the first point has no kink.
            pathOpen = 0;
            double h = points[pointCount - 1].headingValue;
            points[0].headingValue = h;
            points[pointCount - 1].tailValue = h;
        }
        else
        {
            // On an open path, each end reuses its own single direction, so the ends get no turn.
            pathOpen = 1;
            points[0].headingValue = points[0].tailValue;
            points[pointCount - 1].tailValue = points[pointCount - 1].headingValue;
        }

        PixelCanvas layer = null;
        boolean doneFill = false;
        // The fill runs first, so the stroke is drawn over it. A secondary target whose brush
        // renderState is 3 or whose opacity is 0 gets no fill.
        if (secondaryTarget != null && secondaryTarget.opacity != 0
                && ((ShapeBrush)secondaryTarget.behavior.renderer).renderState != 3)
        {
            fillScanlines(canvas, secondaryTarget, transform, points, scaleX, scaleY, dialog);
            doneFill = true;
        }

        if (primaryTarget != null && primaryTarget.opacity != 0)
        {
            // After a fill, the stroke goes to its own layer and is then blended at 255 over the
            // canvas. Without a fill, it is drawn straight onto the canvas.
            if (doneFill)
            {
                layer = new PixelCanvas(canvas.bounds);
            }
            else
            {
                layer = null;
            }

            if (layer != null)
            {
                drawPathSegments(layer, totalLength, transform, points, scaleX, scaleY);
                layer.drawAt(canvas, canvas.bounds, 255, 0, 0);
                layer = null;
            }
            else
            {
                drawPathSegments(canvas, totalLength, transform, points, scaleX, scaleY);
            }
        }

        return;
    }

    void drawPathSegments(PixelCanvas canvas, double totalLength, double[] matrix, TrackPoint[] points, double scaleX, double scaleY)
    {
        // pad is the half stroke width rounded up, plus one pixel. For example, a thickness of 5
        // gives ceil(2.5) + 1 = 4. End pieces use twice that, or four times that when the primary
        // brush mode is 1 or 3, giving 8 or 16.
        int pad = (int)Math.ceil(thickness / 2.0) + 1;
        double scale = (scaleX + scaleY) / 2.0;

        int redrawPad = pad * 2;
        if (((ShadedImageBuilder)primaryTarget.behavior.renderer).mode == 1 || ((ShadedImageBuilder)primaryTarget.behavior.renderer).mode == 3)
            redrawPad = pad * 4;

        // A new rasterizer is set up for each call with the canvas, transform, thickness and
        // depth. It is dropped at the end of the call.
        rasterizer = new LineRasterizer(primaryTarget, pointList.size, scaleX, scaleY);
        rasterizer.track = owner;
        rasterizer.target = canvas;
        rasterizer.transform = matrix;
        rasterizer.thickness = thickness;
        rasterizer.dx = pathDepth;

        // Segment f runs from point f−1 to point f. An arc (typeCode 2) also consumes point f+1,
        // so f is advanced once more after it.
        for (int f = 1; f < pointCount; f++)
        {
            if (points[f].typeCode == 2)
            {
                rasterizer.update(points, f, primaryTarget, matrix, pathOpen);

                double centerX = points[f].xValue;
                double centerY = points[f].yValue;
                double radius = points[f].baseValue;
                double arcAngle = points[f].headingValue;
                int steps = 32;
                // The arc sweep from headingValue to tailValue is cut into 32 equal angle steps.
                // For example, a sweep of π/2 gives steps of about 0.049 radians.
                double angleStep = (points[f].tailValue - arcAngle) / steps;
                drawArcRegion(canvas, new Rectangle(0, 0, 0, 0));
                double arcX = radius * Math.cos(arcAngle) + centerX;
                double arcY = radius * Math.sin(arcAngle) + centerY;
                // The starting chord point and its distance of 0 are set before the loop, then
                // each step's end is carried over as the next step's start.
                rasterizer.chordStartX = matrix[6] * arcX + matrix[7] * arcY + matrix[8];
                rasterizer.chordStartY = matrix[9] * arcX + matrix[10] * arcY + matrix[11];
                rasterizer.chordStartDist = 0.0;
                int prevPx = (int)(matrix[6] * arcX + matrix[7] * arcY + matrix[8]);
                int prevPy = (int)(matrix[9] * arcX + matrix[10] * arcY + matrix[11]);
                for (int step = 1; step <= steps; step++)
                {
                    // A point halfway through the step's angle is taken on the arc and mapped to
                    // screen, as a third point between the chord ends.
                    double midX = radius * Math.cos(arcAngle + angleStep / 2) + centerX;
                    double midY = radius * Math.sin(arcAngle + angleStep / 2) + centerY;
                    double px0 = matrix[6] * midX + matrix[7] * midY + matrix[8];
                    double py0 = matrix[9] * midX + matrix[10] * midY + matrix[11];
                    arcAngle += angleStep;
                    arcX = radius * Math.cos(arcAngle) + centerX;
                    arcY = radius * Math.sin(arcAngle) + centerY;
                    rasterizer.chordEndX = matrix[6] * arcX + matrix[7] * arcY + matrix[8];
                    rasterizer.chordEndY = matrix[9] * arcX + matrix[10] * arcY + matrix[11];
                    // chordEndDist adds up screen chord lengths, so it is the distance along the
                    // arc from its first point.
                    rasterizer.chordEndDist = rasterizer.chordStartDist + Math.sqrt((rasterizer.chordEndX - rasterizer.chordStartX) * (rasterizer.chordEndX - rasterizer.chordStartX) + (rasterizer.chordEndY - rasterizer.chordStartY) * (rasterizer.chordEndY - rasterizer.chordStartY));
                    // The rasterizer's center comes from the two chord ends and the midpoint, and
                    // arcRadius is that center's distance to the midpoint.
                    ValueUtil.computeControlPoint(rasterizer.chordStartX, rasterizer.chordStartY, px0, py0, rasterizer.chordEndX, rasterizer.chordEndY, tmpPoint);
                    rasterizer.centerX = tmpPoint[0];
                    rasterizer.centerY = tmpPoint[1];
                    rasterizer.arcRadius = Math.sqrt((py0 - rasterizer.centerY) * (py0 - rasterizer.centerY) + (px0 - rasterizer.centerX) * (px0 - rasterizer.centerX));
                    double angle = Math.atan2(rasterizer.chordEndY - rasterizer.chordStartY, rasterizer.chordEndX - rasterizer.chordStartX);
                    double c = Math.cos(angle);
                    double s = Math.sin(angle);
                    // The chord ends are projected on the chord direction relative to that center,
                    // giving the start and end positions the rasterizer reads with chordSin and
                    // chordCos.
                    double startProj = c * (rasterizer.chordStartX - rasterizer.centerX) + s * (rasterizer.chordStartY - rasterizer.centerY);
                    double endProj = c * (rasterizer.chordEndX - rasterizer.centerX) + s * (rasterizer.chordEndY - rasterizer.centerY);
                    rasterizer.chordSin = s;
                    rasterizer.chordCos = c;
                    rasterizer.chordStartProj = startProj;
                    rasterizer.chordEndProj = endProj;
                    int px1 = (int)(matrix[6] * arcX + matrix[7] * arcY + matrix[8]);
                    int py1 = (int)(matrix[9] * arcX + matrix[10] * arcY + matrix[11]);
                    int nextX = px1;
                    int nextY = py1;
                    int tx;
                    // The endpoints are sorted so the rectangle's width and height are never
                    // negative. nextX and nextY keep the unsorted end for the next step.
                    if (prevPx > px1) { tx = prevPx; prevPx = px1; px1 = tx; }
                    if (prevPy > py1) { tx = prevPy; prevPy = py1; py1 = tx; }

                    Rectangle region = new Rectangle(prevPx, prevPy, px1 - prevPx, py1 - prevPy);
                    // The first and last pieces get the larger pad, so the stroke's end caps and
                    // joins are fully covered.
                    if (step == 1 || step == steps)
                    {
                        region.x -= redrawPad;
                        region.y -= redrawPad;
                        region.width += 2 * redrawPad;
                        region.height += 2 * redrawPad;
                    }
                    else
                    {
                        region.x -= pad;
                        region.y -= pad;
                        region.width += 2 * (pad);
                        region.height += 2 * (pad);
                    }

                    // Arc pieces are drawn in full, with no skipping of the previous piece, so
                    // pixels where padded boxes overlap are drawn again.
                    drawArcRegion(canvas, region);
                    prevPx = nextX;
                    prevPy = nextY;
                    rasterizer.chordStartDist = rasterizer.chordEndDist;
                    rasterizer.chordStartX = rasterizer.chordEndX;
                    rasterizer.chordStartY = rasterizer.chordEndY;
                }

                // The point after the curve point is the arc's end, so the loop skips it.
                f++;
            }
            else if (points[f].typeCode == 1)
            {
                rasterizer.update(points, f, primaryTarget, matrix, pathOpen);
                int x0 = (int)points[f - 1].xValue;
                int y0 = (int)points[f - 1].yValue;
                int x1 = (int)points[f].xValue;
                int y1 = (int)points[f].yValue;

                int px1 = x0;
                int py1 = y0;
                // The empty rectangle draws nothing but resets lastRect, so the first piece of
                // this segment does not skip pixels from the previous segment's last box.
                Rectangle clip = new Rectangle(0, 0, 0, 0);
                drawNewRegion(canvas, clip);
                int steps = 16;
                for (int j = 1; j <= steps; j++)
                {
                    // Uses integer interpolation with truncating division. For example, x0 = 0, x1
                    // = 32 and j = 1 give (32 + 0) / 16 = 2.
                    int tx = (j * x1 + (steps - j) * x0) / steps;
                    int ty = (j * y1 + (steps - j) * y0) / steps;
                    int px2 = tx;
                    int py2 = ty;
                    int tmp;
                    if (px1 > px2) { tmp = px1; px1 = px2; px2 = tmp; }
                    if (py1 > py2) { tmp = py1; py1 = py2; py2 = tmp; }
                    Rectangle area = new Rectangle(px1, py1, px2 - px1, py2 - py1);
                    // The first and last of the 16 pieces use the larger pad to cover the segment
                    // ends.
                    if (j == 1 || j == steps)
                    {
                        area.x -= redrawPad;
                        area.y -= redrawPad;
                        area.width += 2 * redrawPad;
                        area.height += 2 * redrawPad;
                    }
                    else
                    {
                        area.x -= pad;
                        area.y -= pad;
                        area.width += 2 * (pad);
                        area.height += 2 * (pad);
                    }

                    // Each box skips pixels inside the previous box. lastRect keeps the unclipped
                    // box, so consecutive pieces never draw the same pixel twice.
                    drawNewRegion(canvas, area);
                    px1 = tx;
                    py1 = ty;
                }
            }
        }

        rasterizer = null;
    }

    /**
     * Calls drawSpot for every pixel of the region that lies on the canvas. A region outside the
     * canvas draws nothing.
     */
    void drawArcRegion(PixelCanvas canvas, Rectangle bounds)
    {
        Rectangle r2 = bounds.intersection(canvas.bounds);
        for (int y = r2.y; y < r2.y + r2.height; y++)
            for (int x = r2.x; x < r2.x + r2.width; x++)
                rasterizer.drawSpot(x, y);
    }

    /**
     * Like drawArcRegion, but it calls drawPoint and skips pixels covered by the previous call's
     * region. lastRect must be non-null on entry, which is why drawPathSegments primes it with an
     * empty rectangle.
     */
    void drawNewRegion(PixelCanvas canvas, Rectangle bounds)
    {
        Point p = new Point();
        Rectangle r2 = bounds.intersection(canvas.bounds);
        for (int y = r2.y; y < r2.y + r2.height; y++)
        {
            p.y = y;
            for (int x = r2.x; x < r2.x + r2.width; x++)
            {
                p.x = x;
                if (!lastRect.contains(p))
                    rasterizer.drawPoint(x, y);
            }
        }

        lastRect = bounds;
    }

    /**
     * Builds a one-byte-per-pixel mask of the path interior using even-odd scanline filling, then
     * passes the mask to the target's brush. Filled pixels hold −1 and all others 0.
     */
    void fillScanlines(PixelCanvas canvas, SimObject target, double[] matrix, TrackPoint[] points, double scaleX, double scaleY, PageDialog dialog)
    {
        double[] xList = new double[1002];
        int minPos = 0;
        SimObject editObj = null;

        // The object passed to getBoundsScaled is the dialog's page when a dialog is given, and
        // the applet's edit object otherwise.
        if (dialog == null)
        {
            editObj = owner.applet.EditObj;
        }
        else
        {
            editObj = dialog.page;
        }

        int firstRow = 100000;
        int lastRow = -100000;
        int w = canvas.width;
        int h = canvas.height;
        int x1 = canvas.bounds.x;
        int y1 = canvas.bounds.y;

        // The mask is indexed row by row from the canvas's top-left corner, so pixel (x, y) is at
        // w·y + x.
        byte[] rows = new byte[w * h];
        for (int i = 0; i < rows.length; i++) rows[i] = 0;

        int pointCount = pointList.size;
        // ay is the scanline's absolute y. Crossings gathered in xList are absolute x values.
        for (int y = 0; y < h; y++)
        {
            int ay = y + y1;
            int offset = w * y;
            int insertIdx = 0;

            // The index runs one past the last point, and points[index % pointCount] wraps the
            // closing edge back to point 0, so the outline is always treated as closed.
            for (int index = 1; index < pointCount + 1; index++)
            {
                if (points[index].typeCode != 2)
                {
                    double p1x = points[index - 1].xValue;
                    double p1y = points[index - 1].yValue;
                    double p2x = points[(index) % pointCount].xValue;
                    double p2y = points[(index) % pointCount].yValue;
                    double crossX;
                    // This is a half-open rule: an edge counts only when one end is at or below ay
                    // and the other is strictly above. A vertex lying on the scanline is then
                    // counted once for two adjoining edges. For example, edge (0,0)–(10,10) at ay
                    // = 5 crosses at x = 5.
                    if ((  ( p1y >= ay && p2y < ay ))  )
                    {
                        if (Math.abs(p1y - p2y) > 1.e-100)
                            crossX = p1x + (p2x - p1x) / (p2y - p1y) * (ay - p1y);
                        else
                            crossX = (p1x + p2x) / 2;
                    }
                    else if (  ( p1y < ay && p2y >= ay )  )
                    {
                        if (Math.abs(p1y - p2y) > 1.e-100)
                            crossX = p1x + (p2x - p1x) / (p2y - p1y) * (ay - p1y);
                        else
                            crossX = (p1x + p2x) / 2;
                    }
                    else
                    {
                        continue;
                    }
                    xList[insertIdx++] = crossX;
                }
                else
                {
                    // ------ curved segment -------
                    double cx = points[index].xValue;
                    double cy = points[index].yValue;
                    double radius = points[index].baseValue;

                    // Scanline start and direction in path space
                    double sx = x1;
                    double sy = ay;
                    // The row's left end and right end are carried into path space with the first
                    // six transform entries, the same space as the stored arc center, to find the
                    // row's direction there.
                    double lx = matrix[0] * sx + matrix[1] * sy + matrix[2];
                    double ly = matrix[3] * sx + matrix[4] * sy + matrix[5];
                    double ex = x1 + canvas.width;
                    double lx2 = matrix[0] * ex + matrix[1] * sy + matrix[2];
                    double ang = Math.atan2(matrix[3] * ex + matrix[4] * sy + matrix[5] - ly, lx2 - lx);
                    double cs = Math.cos(ang);
                    double sn = Math.sin(ang);
                    double dx = cx - lx;
                    double dy = cy - ly;
                    // along and across are the center's coordinates in a frame aligned with the
                    // scanline. The line meets the circle only when |across| is at most the
                    // radius, allowing 0.01 of slack for a near tangent.
                    double along = cs * dx + sn * dy;
                    double across = -sn * dx + cs * dy;
                    if (Math.abs(across) <= radius + 0.01)
                    {
                        double half;
                        // A tangent or near-tangent line gets a half-chord of 0, so both crossings
                        // coincide.
                        if (Math.abs(across) >= radius)
                        {
                            half = 0;
                        }
                        else
                        {
                            half = Math.sqrt(radius * radius - across * across);
                        }

                        // Both crossings of the scanline with the circle, back in screen space
                        double t1 = along - half;
                        double ix1 = cs * t1 + lx;
                        double iy1 = sn * t1 + ly;
                        double sx1 = matrix[6] * ix1 + matrix[7] * iy1 + matrix[8];
                        double sy1 = matrix[9] * ix1 + matrix[10] * iy1 + matrix[11];
                        double t2 = along + half;
                        double ix2 = cs * t2 + lx;
                        double iy2 = sn * t2 + ly;
                        double sx2 = matrix[6] * ix2 + matrix[7] * iy2 + matrix[8];
                        double sy2 = matrix[9] * ix2 + matrix[10] * iy2 + matrix[11];

                        // The arc's end points are the neighbours' screen positions, whose x and y
                        // still hold screen values.
                        double p0x = points[index - 1].xValue;
                        double p0y = points[index - 1].yValue;
                        double p2x = points[index + 1].xValue;
                        double p2y = points[index + 1].yValue;
                        // When the chord ends straddle the scanline, the arc crosses it an odd
                        // number of times, and exactly one crossing is recorded.
                        if (p0y >= ay && p2y < ay || p0y < ay && p2y >= ay)
                        {
                            double chord = Math.atan2(p2y - p0y, p2x - p0x);
                            byte side = points[index].side;
                            // After multiplying by side, a positive distance means a crossing lies
                            // on the arc's own side of the chord. A crossing clearly on the other
                            // side belongs to the unused part of the circle.
                            double d1 = side * (-Math.sin(chord) * (sx1 - p0x) + Math.cos(chord) * (sy1 - p0y));
                            double d2 = side * (-Math.sin(chord) * (sx2 - p0x) + Math.cos(chord) * (sy2 - p0y));
                            if (d1 < -0.001)
                            {
                                xList[insertIdx++] = sx2;
                            }
                            else if (d2 < -0.001)
                            {
                                xList[insertIdx++] = sx1;
                            }
                            else
                            {
                                double angle1 = Math.atan2(iy1 - cy, ix1 - cx);
                                double angle2 = Math.atan2(iy2 - cy, ix2 - cx);
                                double startAngle = points[index].headingValue;
                                double endAngle = points[index].tailValue;
                                // With both crossings on the arc side, each crossing's angle is
                                // compared with the arc's start and end angles. The value reduced
                                // modulo 2π, minus π, taken absolute, is its angular distance.
                                double d1End = Math.abs(ValueUtil.floorMod(angle1 - endAngle + 21.991148575128552, 6.283185307179586)
                                        - Math.PI);
                                double d2End = Math.abs(ValueUtil.floorMod(angle2 - endAngle + 21.991148575128552, 6.283185307179586)
                                        - Math.PI);
                                double d1Start = Math.abs(ValueUtil.floorMod(angle1 - startAngle + 21.991148575128552, 6.283185307179586)
                                        - Math.PI);
                                double d2Start = Math.abs(ValueUtil.floorMod(angle2 - startAngle + 21.991148575128552, 6.283185307179586)
                                        - Math.PI);

                                // The swap flag chooses which crossing is treated as lying next to
                                // the arc start. The nearest of the four distances decides, and a
                                // nearest end distance for the second crossing clears the swap.
                                int swap = 0;
                                double nearest = d1Start;
                                if (d2Start < nearest)
                                {
                                    nearest = d2Start;
                                    swap = 1;
                                }

                                if (d1End < nearest)
                                {
                                    nearest = d1End;
                                    swap = 1;
                                }

                                if (d2End < nearest)
                                {
                                    swap = 0;
                                }

                                if (swap != 0)
                                {
                                    double t = sx1;
                                    sx1 = sx2;
                                    sx2 = t;
                                }

                                // The crossing kept depends on which chord end is nearer the
                                // scanline row.
                                if (Math.abs(p0y - ay) < Math.abs(p2y - ay))
                                {
                                    xList[insertIdx++] = sx2;
                                }
                                else
                                {
                                    xList[insertIdx++] = sx1;
                                }
                            }
                        }
                        else
                        {
                            // When the chord ends lie on one side of the scanline, the arc crosses
                            // it either twice or not at all, so crossings are added in pairs.
                            double chord = Math.atan2(p2y - p0y, p2x - p0x);
                            byte side = points[index].side;
                            double d1 = side * (-Math.sin(chord) * (sx1 - p0x) + Math.cos(chord) * (sy1 - p0y));
                            double d2 = side * (-Math.sin(chord) * (sx2 - p0x) + Math.cos(chord) * (sy2 - p0y));

                            // For a nearly level chord, under half a pixel, the distance test is
                            // unreliable, so the scanline is compared with the chord height
                            // directly.
                            if (Math.abs(p0y - p2y) < 0.5)
                            {
                                // Horizontal case
                                if (Math.abs(points[index].headingValue - points[index].tailValue) > 5.783185307179586)
                                {
                                    // An arc sweeping more than 2π − 0.5 radians is close to a
                                    // full circle, so both crossings are always kept.
                                    xList[insertIdx++] = sx1;
                                    xList[insertIdx++] = sx2;
                                }
                                else
                                {
                                    // The curve point's own path position is mapped to screen y to
                                    // learn whether the arc bulges above or below the level chord.
                                    // Both crossings are added only when the scanline is on that
                                    // side.
                                    double center_x = points[index].pathX;
                                    double center_y = points[index].pathY;
                                    if (p0y > matrix[9] * center_x + matrix[10] * center_y + matrix[11])
                                    {
                                        if (p0y >= ay)
                                        {
                                            xList[insertIdx++] = sx1;
                                            xList[insertIdx++] = sx2;
                                        }
                                    }
                                    else if (p0y < ay)
                                    {
                                        xList[insertIdx++] = sx1;
                                        xList[insertIdx++] = sx2;
                                    }
                                }
                            }
                            else if (d1 > -0.01 && d2 > -0.01)
                            {
                                // Otherwise both crossings are kept only if each lies on the arc's
                                // side of the chord, within 0.01.
                                xList[insertIdx++] = sx1;
                                xList[insertIdx++] = sx2;
                            }
                        }
                    }
                    // The point after a curve point is the arc's end, so the edge loop skips it.
                    index++;
                }
            }

            if (insertIdx % 2 != 0)
            {
                // Odd number of crossings - possibly grazing a vertex
            }

            // Fill inside the lines
            if (insertIdx > 0)
            {
                // Crossings are consumed in pairs. Each pair is the two smallest values left,
                // found by repeated minimum search, and each used value is marked with 10000000 so
                // it is not picked again. For example, 7.8, 3.2, 12 and 9 give spans 3.2–7.8 and
                // 9–12.
                for (int i = 0; i < insertIdx; i += 2)
                {
                    // Find and remove the smallest number in the list
                    double ax1 = 10000000;
                    for (int k = 0; k < insertIdx; k++)
                    {
                        if (xList[k] < ax1)
                        {
                            ax1 = xList[k];
                            minPos = k;
                        }
                    }

                    // With an odd count, the last pass finds no second value and keeps 10000000,
                    // so that span is clamped to the right edge of the canvas.
                    if (ax1 != 10000000)
                        xList[minPos] = 10000000;


                    double ax2 = 10000000;
                    for (int k = 0; k < insertIdx; k++)
                    {
                        if (xList[k] < ax2)
                        {
                            ax2 = xList[k];
                            minPos = k;
                        }
                    }

                    if (ax2!= 10000000)
                        xList[minPos] = 10000000;


                    // Spans are shifted to canvas columns and clipped. A span wholly left or right
                    // of the canvas is skipped.
                    double xa = ax1 - x1;
                    double xb = ax2 - x1;
                    if (xa < 0) xa = 0;
                    if (xa >= w)
                        continue;

                    if (xb < 0)
                        continue;

                    if (xb >= w) xb = w - 1;
                    // Only columns whose integer x lies inside the span are filled. For example,
                    // 3.2 to 7.8 fills columns 4 through 7.
                    int ja = (int)Math.ceil(xa);
                    int jb = (int)Math.floor(xb);
                    for (int j = ja; j <= jb; j++)
                    {
                        rows[offset + j] = -1;
                    }

                    // The local firstRow and lastRow record the first and last rows where any
                    // pixel was filled.
                    if (jb - ja >= 0)
                    {
                        if (firstRow == 100000) firstRow = y;
                        if (y > lastRow) lastRow = y;
                    }
                }
            }
        }

        // If no pixel was filled, the brush is not called.
        if (firstRow > lastRow)
            return;

        // The average scale is kept for the brush, which receives this renderer along with the
        // mask.
        midScale = (scaleX + scaleY) / 2.0;
        firstRow = firstRow;
        lastRow = lastRow;
        // The owner's scaled bounds are measured against the chosen edit object or dialog page.
        Rectangle br = owner.getBoundsScaled(editObj, scaleX, scaleY, null);

        // offsetX and offsetY give the center of those bounds relative to the canvas's top-left
        // corner.
        offsetX = br.x + br.width / 2 - canvas.bounds.x;
        offsetY = br.y + br.height / 2 - canvas.bounds.y;

        // The bounds size is recorded right before the brush paints the mask, so the brush sees
        // values from this fill.
        spanWidth = br.width;
        spanHeight = br.height;

        ((ShapeBrush)target.behavior.renderer).paint(canvas, rows, this);
    }
}
