/*
 * Shows one object tree (the page) in a resizable AWT dialog by rendering it into an int pixel
 * array behind a MemoryImageSource, repainting only the regions that changed. Each paintFrame pass
 * walks the tree in draw order and matches nodes against the cached entries list. Changed nodes
 * contribute their old and new bounds as dirty rectangles, which are merged and redrawn through
 * repaintArea. Mouse and key handlers read coordinates from the applet's event tables by index,
 * convert them to page coordinates with scaleX, scaleY and pageBounds, hit-test the entries and
 * forward the results to the SceneEngine session. relayout must run before any painting, because
 * it allocates dirtyRects, pixels, buffer and graphics.
 */
package lanlezo;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;

public class PageDialog extends Dialog
{
    /**
     * Root of the tree this dialog shows; its bounds, frames and dirty flags drive every pass.
     */
    SimObject page;
    SceneEngine session;
    private int posX;
    private int posY;
    private int totalWidth;
    private int totalHeight;
    /**
     * Client-area size at the last relayout; the -1 start values make the first relayout always
     * rebuild.
     */
    int lastWidth;
    int lastHeight;
    int pageWidth;
    int pageHeight;
    public boolean scaled;
    /**
     * Ratio of client size to page size; every window-to-page coordinate conversion divides by
     * these.
     */
    double scaleX;
    double scaleY;
    private Image buffer;
    private MemoryImageSource pixelSource;
    private int pixels[];
    private Image scaledImage;
    /**
     * Flat list of x, y, w, h quadruples; dirtyCount counts ints, not rectangles, so each
     * rectangle advances it by 4.
     */
    int dirtyRects[];
    int dirtyCount;
    /**
     * DispData entries in draw order, one per node shown in the last pass; hit tests walk it
     * backwards to reach the front-most object first.
     */
    ObjectList entries;
    int nodeCount;
    private Graphics graphics;
    public Applet1 applet;
    /**
     * Running visit counter for one pass; each visited entry stores its visit number in its size
     * field.
     */
    int visitCount;
    /**
     * Left and top insets, added to buffer coordinates when drawing and subtracted from event
     * coordinates.
     */
    int offsetX;
    int offsetY;
    int drawX;
    int drawY;
    int mouseX;
    int mouseY;
    /**
     * Sum of left and right (and top and bottom) insets, taken once while the window is briefly
     * shown in setupWindow.
     */
    int insetsX;
    int insetsY;
    /**
     * Selection-frame area collected during repaintArea and merged into the dirty list by the next
     * paintFrame.
     */
    Rectangle dirtyRect;
    /**
     * Frame index and frame count currently shown in the title, so the title is rebuilt only when
     * either changes.
     */
    int lastIndex;
    int lastCount;
    /**
     * Bit 1 is set while the button is held after a tracked press; moves are sent to the session
     * only while it is nonzero.
     */
    int dragState;
    SimObject hoverTarget;
    int clickState;
    /**
     * Zone set by hitTest: 0 no hit, 1 body, 2 to 9 corners and edges, 10 chart hit, 11
     * transparent spot outside the exact shape.
     */
    int hitZone;
    /**
     * Set once the pointer is more than 5 pixels from the press point; reset on each press.
     */
    boolean dragged;
    boolean inside;
    int pressX;
    int pressY;
    /**
     * Set once the pointer is at least 5 pixels from the last release point; hitTestDeep uses it
     * to restart its search from the top.
     */
    boolean moved;
    int releaseX;
    int releaseY;
    Rectangle pageBounds;

    /**
     * The x and y arguments are the wanted centre of the dialog; a negative value centres it on
     * the screen. Example: a 1920-pixel-wide screen with x = -1 gives 935, and setupWindow then
     * subtracts half the window width.
     */
    public PageDialog(Frame frame, SimObject obj, int x, int y)
    {
        super(frame);
        lastWidth = -1;
        lastHeight = -1;
        scaled = false;
        buffer = null;
        pixelSource = null;
        pixels = null;
        scaledImage = null;
        dirtyRects = null;
        dirtyCount = 0;
        entries = new ObjectList();
        graphics = null;
        visitCount = 0;
        mouseX = 0;
        mouseY = 0;
        dirtyRect = null;
        lastIndex = -1;
        lastCount = -1;
        dragState = 0;
        hoverTarget = null;
        clickState = 0;
        hitZone = 0;
        dragged = false;
        inside = false;
        pressX = 0;
        pressY = 0;
        moved = false;
        releaseX = 0;
        releaseY = 0;
        page = obj;
        applet = page.applet;
        session = applet.SimMainF;
        setResizable(true);
        pageBounds = page.unionBounds(page, true, false);
        pageWidth = pageBounds.width;
        pageHeight = pageBounds.height;
        // The node count is taken once here; relayout sizes dirtyRects from it.
        nodeCount = countNodes(page);
        Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
        if(x < 0)
            x = dimension.width / 2 - 25;
        if(y < 0)
            y = dimension.height / 2 - 25;
        posX = x;
        posY = y;
        // A failure while setting up the window is printed, and construction still goes on to
        // relayout.
        try
        {
            setupWindow();
            setVisible(true);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        relayout();
    }

    /**
     * Registers the listeners that feed the on* handlers, and turns the centre position into a
     * top-left corner sized for the page plus the window decorations.
     */
    private void setupWindow()
       throws Exception
    {
        lastIndex = page.frameIndex;
        lastCount = page.frameNames.length;
        setTitle(page.name + " (" + page.frameIndex + "/" + page.frameNames.length + ")");
        addKeyListener(new KeyEventForwarder(this));
        addMouseListener(new MouseRecorder(this));
        // The dialog is shown off-screen at 50x50 so getInsets reports real decoration sizes, then
        // hidden before it is moved to its final place.
        setBounds(-100, -100, 50, 50);
        setVisible(true);
        insetsX = getInsets().left + getInsets().right;
        insetsY = getInsets().top + getInsets().bottom;
        totalWidth = pageWidth + insetsX;
        totalHeight = pageHeight + insetsY;
        // Converts centre to top-left. Example: page 400x300, insets 16 and 38, so the total is
        // 416x338; posX 500 becomes 292.
        posX -= totalWidth / 2;
        posY -= totalHeight / 2;
        setVisible(false);
        setBounds(posX, posY, totalWidth, totalHeight);
        setLayout(null);
        addWindowListener(new WindowEventListener(this));
        addMouseMotionListener(new MouseEventRecorder(this));
        addComponentListener(new DialogResizeListener(this));
        setLayout(null);
    }

    /**
     * Re-reads the page bounds and resizes the window only when the needed outer size differs from
     * the current one, then relayouts.
     */
    public void refreshBounds()
    {
        pageBounds = page.unionBounds(page, true, false);
        pageWidth = pageBounds.width;
        pageHeight = pageBounds.height;
        totalWidth = pageWidth + insetsX;
        totalHeight = pageHeight + insetsY;
        Rectangle rectangle = getBounds();
        if(rectangle.width != totalWidth || rectangle.height != totalHeight)
        {
            // Below 200 pixels of width, the window is first set one pixel taller and then to the
            // exact size, so two resize steps are issued.
            if(totalWidth < 200)
            {
                setBounds(rectangle.x, rectangle.y, totalWidth, totalHeight + 1);
                setBounds(rectangle.x, rectangle.y, totalWidth, totalHeight);
            } else
            {
                setBounds(rectangle.x, rectangle.y, totalWidth, totalHeight);
            }
            relayout();
        }
    }

    /**
     * Rebuilds scale factors, the pixel buffer and the images when the client size changed;
     * otherwise it only refreshes the Graphics handle.
     */
    public void relayout()
    {
        int width = getBounds().width - getInsets().left - getInsets().right;
        int height = getBounds().height - getInsets().top - getInsets().bottom;
        if(lastWidth == width && lastHeight == height)
        {
            graphics = getGraphics();
            return;
        }
        lastWidth = width;
        lastHeight = height;
        pageBounds = page.unionBounds(page, true, false);
        pageWidth = pageBounds.width;
        pageHeight = pageBounds.height;
        // Example: client 800x600 and page 400x300 give scale 2.0 on both axes, so scaled becomes
        // true.
        scaleX = (double)lastWidth / (double)pageWidth;
        scaleY = (double)lastHeight / (double)pageHeight;
        scaled = scaleX != 1.0D || scaleY != 1.0D;
        offsetX = getInsets().left;
        offsetY = getInsets().top;
        drawX = (int)((double)pageBounds.x * scaleX);
        drawY = (int)((double)pageBounds.y * scaleY);
        pixels = null;
        if(pixels == null)
        {
            // Room for two rectangles per node (old and new bounds in visitNode), plus two spare
            // rectangles.
            dirtyRects = new int[8 * (nodeCount + 2)];
            // The buffer always has page resolution; scaling happens only when it is drawn into
            // the window. It starts as opaque white.
            pixels = new int[pageWidth * pageHeight];
            for(int k = 0; k < pixels.length; k++)
                pixels[k] = 0xffffffff;

            pixelSource = new MemoryImageSource(pageWidth, pageHeight, pixels, 0, pageWidth);
            // Animated mode lets later newPixels calls push changed regions to the image's
            // consumers.
            pixelSource.setAnimated(true);
            buffer = createImage(pixelSource);
        }
        applet.IEVMVersionF = true;
        if(applet.IEVMVersionF)
        {
            scaledImage = null;
            if(scaled)
                scaledImage = buffer.getScaledInstance(lastWidth, lastHeight, Image.SCALE_FAST);
        }
        graphics = getGraphics();
        // Emptying the entries makes the next paintFrame treat every node as new, so each node's
        // full bounds go into the dirty list.
        for(int l = entries.size - 1; l >= 0; l--)
        {
            entries.removeAt(l);
        }

        page.markDirty(115);
        if(scaled)
            repaint();
    }

    /**
     * Counts obj plus all descendants through the children arrays. Example: a root with two
     * children, one of which has three children, gives 1 + 1 + (1 + 3) = 6.
     */
    public int countNodes(SimObject obj)
    {
        int count = 1;
        if(obj.children != null)
        {
            for(int j = 0; j < obj.children.length; j++)
                count += countNodes(obj.children[j]);

        }
        return count;
    }

    /**
     * One incremental repaint: reset visit marks, collect dirty rectangles from the tree, add the
     * last selection frame, merge and redraw, then clear the dirty bits. The order matters:
     * mergeDirtyRects relies on the displayed marks set during collection.
     */
    public void paintFrame()
    {
        resetFrame();
        collectDirty(page, 0, 0);
        // The previous selection frame is added only if it meets some current dirty rectangle
        // widened by one pixel; it is dropped in every case.
        if(dirtyRect != null)
        {
            Rectangle rectangle = new Rectangle();
            for(int j = 0; j < dirtyCount; j += 4)
            {
                // Rectangles with zero width are skipped.
                if(dirtyRects[j + 2] == 0)
                    continue;
                rectangle.x = dirtyRects[j] - 1;
                rectangle.y = dirtyRects[j + 1] - 1;
                rectangle.width = dirtyRects[j + 2] + 2;
                rectangle.height = dirtyRects[j + 3] + 2;
                if(rectangle.intersects(dirtyRect))
                {
                    dirtyRects[dirtyCount++] = dirtyRect.x - 1;
                    dirtyRects[dirtyCount++] = dirtyRect.y - 1;
                    dirtyRects[dirtyCount++] = dirtyRect.width + 2;
                    dirtyRects[dirtyCount++] = dirtyRect.height + 2;
                    break;
                }
            }

            dirtyRect = null;
        }
        mergeDirtyRects();
        clearDirtyFlags();
    }

    /**
     * Marks every entry as not displayed, so mergeDirtyRects can find the entries that this pass
     * did not visit.
     */
    void resetFrame()
    {
        visitCount = 0;
        dirtyCount = 0;
        if(lastIndex != page.frameIndex || lastCount != page.frameNames.length)
        {
            lastIndex = page.frameIndex;
            lastCount = page.frameNames.length;
            setTitle(page.name + " (" + page.frameIndex + "/" + page.frameNames.length + ")");
        }
        for(int i = 0; i < entries.size; i++)
        {
            DispData entry = (DispData)entries.items[i];
            entry.displayed = false;
        }

    }

    /**
     * Depth-first walk in draw order. The dirty argument carries bit 1 down from ancestors, so a
     * changed parent marks its whole visible subtree as changed. startPos is the entries index
     * after the last matched node, and the return value carries it on to the next node.
     */
    int collectDirty(SimObject obj, int dirty, int startPos)
    {
        dirty |= obj.dirtyFlags & 1;
        // Clears bit 2 on each visited node; clearDirtyFlags later keeps bit 1 only for objects
        // whose bit 2 was set again after this.
        obj.dirtyFlags &= 0xfd;
        // Kind 2 or 3 nodes under a kind 4 parent are not visited unless they are the page or the
        // focused object. Their entries stay undisplayed and are dropped in mergeDirtyRects.
        if((obj.kind == 2 || obj.kind == 3) && obj.parent != null && obj.parent.kind == 4 && obj != page && obj != session.focusObj)
            return startPos;
        startPos = visitNode(obj, dirty, startPos);
        // Only the placements of the node's current frame are walked.
        ElementList frame = obj.frames[obj.frameIndex];
        if(frame != null)
        {
            for(int k = 0; k < frame.count; k++)
            {
                Placement slot = frame.slots[k];
                // A child is visited if it is visible or focused. While running (g_RunF), children
                // that are both pinned and linked are skipped unless they sit directly on the page
                // or are focused.
                if((slot.child.opacity != 0 || slot.child == session.focusObj) && (!applet.g_RunF || !slot.child.pinned || !slot.child.linked || slot.child.parent == page || slot.child == session.focusObj))
                    startPos = collectDirty(slot.child, dirty, startPos);
            }

        }
        return startPos;
    }

    /**
     * Looks for obj from startPos onward, so when the draw order is unchanged each match is found
     * right after the previous one. Returns the index after the match.
     */
    int visitNode(SimObject obj, int dirty, int startPos)
    {
        visitCount++;
        int index = -1;
        for(int i1 = startPos; i1 < entries.size; i1++)
            if(((DispData)entries.items[i1]).dispObj == obj)
            {
                index = i1;
                break;
            }

        if(index != -1)
        {
            DispData entry = (DispData)entries.items[index];
            entry.size = visitCount;
            entry.displayed = true;
            if((dirty & 1) != 0)
            {
                // Old bounds widened by one pixel on every side, then the recomputed bounds.
                // Example: bounds 10,20,30,40 give the old rectangle 9,19,32,42.
                dirtyRects[dirtyCount++] = entry.bounds[0] - 1;
                dirtyRects[dirtyCount++] = entry.bounds[1] - 1;
                dirtyRects[dirtyCount++] = entry.bounds[2] + 2;
                dirtyRects[dirtyCount++] = entry.bounds[3] + 2;
                obj.calcBounds(page, entry.bounds, entry.matrix);
                dirtyRects[dirtyCount++] = entry.bounds[0];
                dirtyRects[dirtyCount++] = entry.bounds[1];
                dirtyRects[dirtyCount++] = entry.bounds[2];
                dirtyRects[dirtyCount++] = entry.bounds[3];
            }
        } else
        {
            // An unseen node gets a new entry appended to the list, and its fresh bounds are
            // queued as dirty.
            index = startPos;
            DispData newEntry = new DispData();
            newEntry.size = visitCount;
            newEntry.displayed = true;
            newEntry.dispObj = obj;
            obj.calcBounds(page, newEntry.bounds, newEntry.matrix);
            dirtyRects[dirtyCount++] = newEntry.bounds[0];
            dirtyRects[dirtyCount++] = newEntry.bounds[1];
            dirtyRects[dirtyCount++] = newEntry.bounds[2];
            dirtyRects[dirtyCount++] = newEntry.bounds[3];
            entries.add(newEntry);
        }
        return index + 1;
    }

    /**
     * Turns the dirty list into merged screen areas and repaints each one.
     */
    void mergeDirtyRects()
    {
        // Entries not visited this pass lose their area and are removed; walking backwards keeps
        // removeAt from shifting indices that are still to be checked.
        for(int i = entries.size - 1; i >= 0; i--)
            if(!((DispData)entries.items[i]).displayed)
            {
                DispData entry = (DispData)entries.items[i];
                dirtyRects[dirtyCount++] = entry.bounds[0];
                dirtyRects[dirtyCount++] = entry.bounds[1];
                dirtyRects[dirtyCount++] = entry.bounds[2];
                dirtyRects[dirtyCount++] = entry.bounds[3];
                entries.removeAt(i);
                // For kind 5 objects, the renderer is told to drop this dialog only when the
                // removed entry was the last one showing the object.
                if(entry.dispObj != null && entry.dispObj.kind == 5)
                {
                    int k;
                    for(k = 0; k < entries.size; k++)
                    {
                        if(((DispData)entries.items[k]).dispObj == entry.dispObj)
                            break;
                    }

                    // no other entry shows this object any more
                    if(k == entries.size)
                        ((FormControl) (entry.dispObj.behavior.renderer)).removeDialog(this);
                }
            }

        // Greedy merge: each surviving rectangle absorbs every later one that overlaps or touches
        // it, and the absorbed ones are zeroed. Example: 0,0,10,10 and 10,5,10,10 touch at x = 10,
        // because the test uses a strict less-than, so they merge into 0,0,20,15.
        for(int j = 0; j < dirtyCount; j += 4)
        {
            // merged rectangles were cleared to zero width
            if(dirtyRects[j + 2] == 0)
                continue;
            int left = dirtyRects[j];
            int top = dirtyRects[j + 1];
            int right = dirtyRects[j + 2] + left;
            int bottom = dirtyRects[j + 3] + top;
            for(int other = j + 4; other < dirtyCount; other += 4)
            {
                int otherLeft = dirtyRects[other];
                int otherTop = dirtyRects[other + 1];
                int otherRight = dirtyRects[other + 2] + otherLeft;
                int otherBottom = dirtyRects[other + 3] + otherTop;
                boolean overlaps = true;
                if(left < otherLeft)
                {
                    if(right < otherLeft)
                        overlaps = false;
                } else
                if(otherRight < left)
                    overlaps = false;
                if(top < otherTop)
                {
                    if(bottom < otherTop)
                        overlaps = false;
                } else
                if(otherBottom < top)
                    overlaps = false;
                if(overlaps)
                {
                    left = left >= otherLeft ? otherLeft : left;
                    top = top >= otherTop ? otherTop : top;
                    right = right <= otherRight ? otherRight : right;
                    bottom = bottom <= otherBottom ? otherBottom : bottom;
                    dirtyRects[other] = 0;
                    dirtyRects[other + 2] = 0;
                }
            }

            // The merged rectangle is repainted directly and never written back into the array.
            repaintArea(left, top, right - left, bottom - top);
        }

        // The list is emptied only after all areas are repainted, so paintFrame starts from zero
        // next time.
        dirtyCount = 0;
    }

    /**
     * Clears bit 1 on each shown object unless its bit 2 is set, which keeps that object dirty for
     * the next pass.
     */
    void clearDirtyFlags()
    {
        for(int i = 0; i < entries.size; i++)
        {
            DispData entry = (DispData)entries.items[i];
            if(entry.dispObj != null && (entry.dispObj.dirtyFlags & 2) == 0)
                entry.dispObj.dirtyFlags &= 0xfe;
        }

    }

    /**
     * Redraws one page-space area: clips it to the page, draws every entry into a fresh canvas in
     * list order so later entries cover earlier ones, copies the result into the pixel array and
     * then draws that part to the window.
     */
    public void repaintArea(int x, int y, int w, int h)
    {
        Rectangle rect = (new Rectangle(x, y, w, h)).intersection(pageBounds);
        if(rect.isEmpty())
            return;
        int px = rect.x;
        int py = rect.y;
        int pw = rect.width;
        int ph = rect.height;
        PixelCanvas canvas = new PixelCanvas(rect);
        canvas.fill(applet.BackColor);
        for(int i2 = 0; i2 < entries.size; i2++)
        {
            DispData entry = (DispData)entries.items[i2];
            if(entry.dispObj != null)
            {
                Rectangle entryRect = new Rectangle(entry.bounds[0], entry.bounds[1], entry.bounds[2], entry.bounds[3]);
                entry.dispObj.draw(canvas, entryRect, entry.matrix, this, page);
            }
        }

        // The selection frame of a focused object other than the page is drawn over the area, and
        // its extent is kept for the next paintFrame.
        if(session.focusObj != null && session.focusObj != page)
        {
            Rectangle frameRect = session.focusObj.drawSelectionFrame(canvas, canvas.bounds, page);
            if(frameRect != null)
            {
                if(dirtyRect == null)
                    dirtyRect = frameRect;
                else
                    dirtyRect = dirtyRect.union(frameRect);
            }
        }
        // Shifts the canvas bounds from page space into the coordinates that copyTo expects: the
        // page origin is removed, and so is half of the page size.
        canvas.bounds.x -= pageBounds.x;
        canvas.bounds.y -= pageBounds.y;
        canvas.bounds.x -= pageWidth / 2;
        canvas.bounds.y -= pageHeight / 2;
        canvas.copyTo(pixels, pageWidth, pageHeight);
        canvas = null;
        // px and py become offsets into the pixel buffer.
        px -= pageBounds.x;
        py -= pageBounds.y;
        // With a pre-scaled image, the notified region starts at column 0 and reaches px + pw;
        // otherwise it is exactly the changed rectangle.
        if(scaledImage == null)
            pixelSource.newPixels(px, py, pw, ph);
        else
            pixelSource.newPixels(0, py, px + pw, ph);
        if(scaled)
        {
            // Maps the buffer rectangle into window pixels, adding 2 to cover rounding. Example:
            // px 100, pw 50, page width 400, client 800 give zx 200 and zw 102.
            int zx = (px * lastWidth) / pageWidth;
            int zy = (py * lastHeight) / pageHeight;
            int zw = (pw * lastWidth) / pageWidth + 2;
            int zh = (ph * lastHeight) / pageHeight + 2;
            // The clip limits the full-image draw so only the changed area on screen is touched.
            graphics.setClip(zx + offsetX, zy + offsetY, zw, zh);
            if(scaledImage == null)
                graphics.drawImage(buffer, offsetX, offsetY, lastWidth, lastHeight, null);
            else
                graphics.drawImage(scaledImage, offsetX, offsetY, null);
        } else
        {
            graphics.setClip(px + offsetX, py + offsetY, pw, ph);
            graphics.drawImage(buffer, offsetX, offsetY, null);
        }
    }

    /**
     * Does nothing until relayout has fetched a Graphics. Otherwise it marks the page as relayout
     * does, then draws the whole current buffer.
     */
    public void paint(Graphics g)
    {
        if(graphics == null)
            return;
        page.markDirty(115);
        if(buffer != null)
            if(scaled)
                g.drawImage(buffer, offsetX, offsetY, lastWidth, lastHeight, null);
            else
                g.drawImage(buffer, offsetX, offsetY, null);
    }

    /**
     * Overridden to go straight to paint, skipping the background clear of the default AWT update.
     */
    public void update(Graphics g)
    {
        paint(g);
    }

    /**
     * Keeps the height at least 8 pixels plus the insets by resizing and returning; any other size
     * triggers relayout.
     */
    void onResize(int eventIndex)
    {
        Rectangle rect = getBounds();
        int width = rect.width;
        if(rect.height < insetsY + 8)
        {
            setSize(width, insetsY + 8);
            return;
        } else
        {
            relayout();
            return;
        }
    }

    /**
     * Closing only hides the dialog.
     */
    void onClose(int eventIndex)
    {
        setVisible(false);
    }

    /**
     * Moves the session focus to the page when no focused object exists or the focused object is
     * outside this page.
     */
    void onFocusLost(int eventIndex)
    {
        if(session.focusObj == null || !page.containsObj(session.focusObj))
            session.setFocusObj(page);
    }

    /**
     * Tracks the pointer: while dragging it forwards moves to the session, and otherwise it
     * updates the hover target, hint and cursor. An event index of -1 reuses the last stored
     * position.
     */
    void onMouseMove(int eventIndex)
    {
        if(applet.g_MaskEventF)
            return;
        if(applet.DragFromWindowObj != null)
            return;
        int x = mouseX;
        int y = mouseY;
        if(eventIndex != -1)
        {
            x = applet.EventTblX[eventIndex] - offsetX;
            y = applet.EventTblY[eventIndex] - offsetY;
            mouseX = x;
            mouseY = y;
        }
        // Squared distances compared with 25 mean 5 pixels. Example: an offset of 3,4 gives
        // exactly 25, which does not set dragged but does set moved.
        if((x - pressX) * (x - pressX) + (y - pressY) * (y - pressY) > 25)
            dragged = true;
        if((x - releaseX) * (x - releaseX) + (y - releaseY) * (y - releaseY) >= 25)
            moved = true;
        // Page coordinates divide by the scale and add the page origin. View coordinates add the
        // scaled origin instead. Example: scale 2, x 100, pageBounds.x -50 gives pageX 0 and viewX
        // 0.
        double pageX = (double)x / scaleX;
        double pageY = (double)y / scaleY;
        pageX += pageBounds.x;
        pageY += pageBounds.y;
        int viewX = x + (int)(scaleX * (double)pageBounds.x);
        int viewY = y + (int)(scaleY * (double)pageBounds.y);
        if(dragState != 0)
        {
            session.onMouseMove(viewX, viewY);
            // When the pointer leaves the client area during a drag, the drag is handed to the
            // applet as DragFromWindowObj (the active object, or the page) and the session's drag
            // is reset. Later moves then return early until a press or release.
            if((session.activeObj == null || session.pressPosType == 1) && (session.draggedObj == null || session.activeObj != null) && (mouseX < 0 || mouseX > lastWidth || mouseY < 0 || mouseY > lastHeight))
            {
                applet.DragFromWindowObj = session.activeObj;
                if(applet.DragFromWindowObj == null)
                    applet.DragFromWindowObj = page;
                session.resetDrag();
            }
        } else
        {
            hoverTarget = hitTest(pageX, pageY);
            // While the pointer is not inside, there is no hover target.
            if(!inside)
                hoverTarget = null;
            if(applet.ShowHintF)
            {
                String hint = "";
                SimObject obj = hoverTarget;
                if(!inside)
                    obj = null;
                if(obj != null)
                {
                    if(obj.parent != null)
                        hint = "\u3010" + obj.getParentPath() + "\u3011 ";
                    else
                        hint = "\u3010" + obj.getPath() + "\u3011 ";
                    // Kinds 6 and 9 get fixed message texts; other objects show their class name
                    // when it is not blank.
                    if(obj.kind == 6)
                        hint = hint + "\u8A18\u9332\u90E8\u54C1\u306FJavaApplet\u74B0\u5883\u3067\u306F\u52D5\u4F5C\u3057\u307E\u305B\u3093\u3002";
                    else
                    if(obj.kind == 9)
                        hint = hint + "\u63A5\u7D9A\u90E8\u54C1\u306FJavaApplet\u74B0\u5883\u3067\u306F\u52D5\u4F5C\u3057\u307E\u305B\u3093\u3002";
                    else
                    if(ValueUtil.isNonBlank(obj.className))
                        hint = hint + obj.className;
                }
                if(applet.Hint != hint)
                    applet.ShowHint(hint);
            }
            // hitTest has just set hitZone, and it is passed to the session as the click state.
            clickState = hitZone;
            session.updateCursor(viewX, viewY, hoverTarget, page, this, clickState, scaleX, scaleY);
        }
    }

    /**
     * Finds the target object at a page point and sets hitZone. An optional first pass checks the
     * focused object, a second highlights the entries while running, and the main pass runs front
     * to back with a pixel probe for transparent spots and a handle-zone check. A transparent hit
     * is only a fallback.
     */
    SimObject hitTest(double x, double y)
    {
        int ix = (int)x;
        int iy = (int)y;
        SimObject transparentHit = null;
        boolean transparentInside = false;
        PixelCanvas probe = null;
        SimObject focusHit = null;
        // Reset here; the main pass sets it to the first entry, front-most, whose shape contains
        // the point.
        session.pointedObj = null;
        if(applet.g_RunF && session.focusObj != null && session.focusObj != page)
        {
            for(int l1 = 0; l1 < entries.size; l1++)
            {
                DispData entry = (DispData)entries.items[l1];
                SimObject obj = entry.dispObj;
                // When the focused object contains the point, the main pass considers only that
                // object.
                if(obj == null || obj != session.focusObj)
                    continue;
                // Bit 1 means the stored matrix may be stale, so getBounds refreshes it first.
                if((obj.dirtyFlags & 1) != 0)
                    obj.getBounds(page, entry.matrix);
                // Matrix slots 0 to 2 and 3 to 5 are two affine rows that map the page point into
                // the object's local space.
                double localX = entry.matrix[0] * x + entry.matrix[1] * y + entry.matrix[2];
                double localY = entry.matrix[3] * x + entry.matrix[4] * y + entry.matrix[5];
                if(obj.containsPoint(page, localX, localY, 24, entry.matrix))
                    focusHit = obj;
                break;
            }

        }
        if(applet.g_RunF)
        {
            for(int k1 = 0; k1 < entries.size; k1++)
            {
                DispData entry = (DispData)entries.items[k1];
                SimObject obj = entry.dispObj;
                if(obj == null)
                    continue;
                if((obj.dirtyFlags & 1) != 0)
                    obj.getBounds(page, entry.matrix);
                double localX = entry.matrix[0] * x + entry.matrix[1] * y + entry.matrix[2];
                double localY = entry.matrix[3] * x + entry.matrix[4] * y + entry.matrix[5];
                if(obj.containsPoint(page, localX, localY, 24, entry.matrix))
                    session.setObjHighlight(obj, true);
                else
                    session.setObjHighlight(obj, false);
            }

        }
        Rectangle bodyRect = new Rectangle();
        // Backwards, because the last entry is drawn on top.
        for(int l = entries.size - 1; l >= 0; l--)
        {
            DispData entry = (DispData)entries.items[l];
            SimObject obj = entry.dispObj;
            if(obj == null || focusHit != null && focusHit != page && obj != focusHit)
                continue;
            // Cheap rejection by stored bounds with a 24-pixel margin, used only when the matrix
            // is current.
            if((obj.dirtyFlags & 1) != 0)
                obj.getBounds(page, entry.matrix);
            else
            if(ix < entry.bounds[0] - 24 || iy < entry.bounds[1] - 24 || ix > entry.bounds[0] + entry.bounds[2] + 24 || iy > entry.bounds[1] + entry.bounds[3] + 24)
                continue;
            double localX = entry.matrix[0] * x + entry.matrix[1] * y + entry.matrix[2];
            double localY = entry.matrix[3] * x + entry.matrix[4] * y + entry.matrix[5];
            int objWidth = obj.width;
            int objHeight = obj.height;
            if(obj.containsPoint(page, localX, localY, 24, entry.matrix))
            {
                if(session.pointedObj == null)
                    session.pointedObj = obj;
                SimObject target = session.findTargetObj(page, obj);
                if(target != null)
                {
                    // The pixel probe is skipped when the focused object contains this object,
                    // unless the focus is the page or lies outside it.
                    if(session.focusObj == null || !session.focusObj.containsObj(obj) || page == session.focusObj || !page.containsObj(session.focusObj))
                    {
                        int alphaSum = 0;
                        // A 7x7 canvas centred on the pointer, created once and cleared for reuse,
                        // receives just this object's drawing.
                        Rectangle probeRect = new Rectangle(ix - 3, iy - 3, 7, 7);
                        if(probe == null)
                        {
                            probe = new PixelCanvas(probeRect);
                        } else
                        {
                            probe.bounds = probeRect;
                            probe.fill(0);
                        }
                        ((DispData)entries.items[l]).dispObj.draw(probe, probeRect, ((DispData)entries.items[l]).matrix, this, page);
                        // sum of alpha around the pointer: zero means a transparent spot
                        for(int k2 = 0; k2 < 49; k2++)
                            alphaSum += probe.pixels[k2] >> 24 & 0xff;

                        // A fully transparent spot is remembered as a fallback and the search goes
                        // on to objects below. A later spot with a click action replaces an
                        // earlier one without.
                        if(alphaSum == 0)
                        {
                            if(transparentHit == null)
                            {
                                transparentHit = obj;
                                transparentInside = obj.containsPoint(page, localX, localY, 0, entry.matrix);
                            } else
                            if(obj.clickAction != 0 && transparentHit.clickAction == 0)
                            {
                                transparentHit = obj;
                                transparentInside = obj.containsPoint(page, localX, localY, 0, entry.matrix);
                            }
                            continue;
                        }
                        // A chart object that reports a hit on its own returns at once with zone
                        // 10.
                        if(obj.kind == 12 && ((ChartRenderer) (obj.behavior.renderer)).hitTest((int)localX, (int)localY, obj == page))
                        {
                            hitZone = 10;
                            probe = null;
                            return obj;
                        }
                    }
                    // The length of each matrix row gives that axis's scale, which converts the
                    // handle size into local units.
                    double entryScaleX = Math.sqrt(((entry.matrix[0] * entry.matrix[0]) + (entry.matrix[1] * entry.matrix[1])));
                    double entryScaleY = Math.sqrt(((entry.matrix[3] * entry.matrix[3]) + (entry.matrix[4] * entry.matrix[4])));
                    // The body is the object size minus a handle margin on each side, clamped at
                    // zero; handleRect is at least two handle widths. Example: width 100,
                    // half-width 4, scale 1 give a body from -46 to 46. A width of 6 gives a body
                    // of 0 and a handleRect 8 wide.
                    int bodyWidth = (int)(objWidth - 2 * session.handleHalfWidth * entryScaleX);
                    int bodyHeight = (int)(objHeight - 2 * session.handleHalfHeight * entryScaleY);
                    if(bodyWidth < 0)
                        bodyWidth = 0;
                    if(bodyHeight < 0)
                        bodyHeight = 0;
                    bodyRect.setBounds(-bodyWidth / 2, -bodyHeight / 2, bodyWidth, bodyHeight);
                    if(bodyWidth < 2 * session.handleHalfWidth * entryScaleX)
                        bodyWidth = (int)(2 * session.handleHalfWidth * entryScaleX);
                    if(bodyHeight < 2 * session.handleHalfHeight * entryScaleY)
                        bodyHeight = (int)(2 * session.handleHalfHeight * entryScaleY);
                    Rectangle handleRect = new Rectangle(-bodyWidth / 2, -bodyHeight / 2, bodyWidth, bodyHeight);
                    // Outside the body, zones are 2, 3, 4 on the left (top, middle, bottom), 5, 6,
                    // 7 on the right, 8 on top and 9 below. In the band between the body edge and
                    // the handle edge, the nearer edge decides.
                    hitZone = 1;
                    if(localX <= (double)bodyRect.x)
                    {
                        if(localY <= (double)bodyRect.y)
                        {
                            if(localY < (double)handleRect.y)
                            {
                                if(localX < (double)handleRect.x)
                                    hitZone = 2;
                                else
                                    hitZone = 8;
                            } else
                            if(localX < (double)handleRect.x)
                                hitZone = 3;
                            else
                            if(Math.abs(localX - (double)bodyRect.x) > Math.abs(localY - (double)bodyRect.y))
                                hitZone = 3;
                            else
                                hitZone = 8;
                        } else
                        if(localY >= (double)(bodyRect.y + bodyRect.height))
                        {
                            if(localY > (double)(handleRect.y + handleRect.height))
                            {
                                if(localX < (double)handleRect.x)
                                    hitZone = 4;
                                else
                                    hitZone = 9;
                            } else
                            if(localX < (double)handleRect.x)
                                hitZone = 3;
                            else
                            if(Math.abs(localX - (double)bodyRect.x) > Math.abs(localY - (double)(bodyRect.y + bodyRect.height)))
                                hitZone = 3;
                            else
                                hitZone = 9;
                        } else
                        {
                            hitZone = 3;
                        }
                    } else
                    if(localX >= (double)(bodyRect.x + bodyRect.width))
                    {
                        if(localY <= (double)bodyRect.y)
                        {
                            if(localY < (double)handleRect.y)
                            {
                                if(localX > (double)(handleRect.x + handleRect.width))
                                    hitZone = 5;
                                else
                                    hitZone = 8;
                            } else
                            if(localX > (double)(handleRect.x + handleRect.width))
                                hitZone = 6;
                            else
                            if(Math.abs(localX - (double)(bodyRect.x + bodyRect.width)) > Math.abs(localY - (double)bodyRect.y))
                                hitZone = 6;
                            else
                                hitZone = 8;
                        } else
                        if(localY >= (double)(bodyRect.y + bodyRect.height))
                        {
                            if(localY > (double)(handleRect.y + handleRect.height))
                            {
                                if(localX > (double)(handleRect.x + handleRect.width))
                                    hitZone = 7;
                                else
                                    hitZone = 9;
                            } else
                            if(localX > (double)(handleRect.x + handleRect.width))
                                hitZone = 6;
                            else
                            if(Math.abs(localX - (double)(bodyRect.x + bodyRect.width)) > Math.abs(localY - (double)(bodyRect.y + bodyRect.height)))
                                hitZone = 6;
                            else
                                hitZone = 9;
                        } else
                        {
                            hitZone = 6;
                        }
                    } else
                    if(localY <= (double)bodyRect.y)
                        hitZone = 8;
                    else
                    if(localY >= (double)(bodyRect.y + bodyRect.height))
                        hitZone = 9;
                    // While running, any target other than the focused object gets the plain body
                    // zone.
                    if(applet.g_RunF && target != session.focusObj)
                        hitZone = 1;
                    probe = null;
                    return target;
                }
            }
        }

        // With no opaque hit, the transparent fallback gives zone 1 when the point is strictly
        // inside its shape and zone 11 when it is only within the tolerance; no hit at all gives
        // zone 0 and null.
        if(transparentHit != null)
        {
            SimObject target = session.findTargetObj(page, transparentHit);
            probe = null;
            if(transparentInside)
                hitZone = 1;
            else
                hitZone = 11;
            return target;
        } else
        {
            probe = null;
            hitZone = 0;
            return null;
        }
    }

    /**
     * Starts a drag with button bit 1. A press while a drag is already tracked is ignored once the
     * last-control field is updated. The press point is stored for the drag threshold, and the
     * session receives the hit target and zone.
     */
    void onMousePress(int eventIndex)
    {
        int button = 0;
        if(applet.g_MaskEventF)
            return;
        if(applet.DragFromWindowObj != null)
            applet.DragFromWindowObj = null;
        int x = applet.EventTblX[eventIndex];
        int y = applet.EventTblY[eventIndex];
        long when = applet.EventTblWhen[eventIndex];
        int clickCount = applet.EventTblCount[eventIndex];
        applet.g_ControlOfLastMouseEvent = this;
        if(dragState != 0)
            return;
        button = 1;
        dragState |= button;
        dragged = false;
        x -= offsetX;
        y -= offsetY;
        pressX = x;
        pressY = y;
        double pageX = (double)x / scaleX;
        double pageY = (double)y / scaleY;
        pageX += pageBounds.x;
        pageY += pageBounds.y;
        int viewX = x + (int)(scaleX * (double)pageBounds.x);
        int viewY = y + (int)(scaleY * (double)pageBounds.y);
        requestFocus();
        hoverTarget = hitTest(pageX, pageY);
        clickState = hitZone;
        session.updateCursor(viewX, viewY, hoverTarget, page, this, clickState, scaleX, scaleY);
        session.onMousePress(viewX, viewY, hoverTarget, page, clickState, when, clickCount, scaleX, scaleY);
    }

    /**
     * Ends a drag that was moved out of the window by opening the run-time window for that object.
     * Then, only if a press was tracked, it reports two hits to the session: hitTest for the
     * target under the pointer and hitTestDeep for what to select.
     */
    void onMouseRelease(int eventIndex)
    {
        int button = 0;
        if(applet.g_MaskEventF)
            return;
        if(applet.DragFromWindowObj != null)
        {
            applet.ShowRunTimeWin(applet.DragFromWindowObj, 0);
            applet.DragFromWindowObj = null;
        }
        int x = applet.EventTblX[eventIndex];
        int y = applet.EventTblY[eventIndex];
        long when = applet.EventTblWhen[eventIndex];
        applet.g_ControlOfLastMouseEvent = this;
        x -= offsetX;
        y -= offsetY;
        // The release point is stored even for an untracked release, so the moved threshold
        // measures from the latest release.
        releaseX = x;
        releaseY = y;
        button = 1;
        if((dragState & button) == 0)
            return;
        dragState &= ~button;
        double pageX = (double)x / scaleX;
        double pageY = (double)y / scaleY;
        pageX += pageBounds.x;
        pageY += pageBounds.y;
        int viewX = x + (int)(scaleX * (double)pageBounds.x);
        int viewY = y + (int)(scaleY * (double)pageBounds.y);
        SimObject released = hitTest(pageX, pageY);
        SimObject selected = hitTestDeep(pageX, pageY, true);
        session.onMouseRelease(viewX, viewY, page, hoverTarget, released, selected, dragged, when);
        // moved is cleared before the hover refresh; the same event position is the release point,
        // so the refresh leaves it cleared.
        moved = false;
        onMouseMove(eventIndex);
    }

    /**
     * Picks the object to select at a point. A repeated click on the same spot steps past the
     * current selection to objects beneath it, and a moved pointer starts again from the front.
     * Falls back to a transparent hit, then to the page.
     */
    SimObject hitTestDeep(double x, double y, boolean update)
    {
        PixelCanvas probe = null;
        SimObject transparentHit = null;
        SimObject result = null;
        SimObject selected = session.focusObj;
        // With nothing focused, the hover target is returned directly when update is false or when
        // its low four editMode bits exceed 1.
        if(selected == null && hoverTarget != null)
        {
            if(!update)
                return hoverTarget;
            if((hoverTarget.editMode & 0xf) > 1)
                return hoverTarget;
        }
        // The current selection is kept as a step-past marker only while it is in the page and
        // contains the point; coordinates are rounded by adding 0.5 and flooring.
        if(selected != null)
        {
            double weights[] = new double[12];
            if(page.containsObj(selected))
            {
                selected.getBounds(page, weights);
                int localX = (int)Math.floor(weights[0] * x + weights[1] * y + weights[2] + 0.5D);
                int localY = (int)Math.floor(weights[3] * x + weights[4] * y + weights[5] + 0.5D);
                if(!selected.containsPoint(page, localX, localY, 24, weights))
                    selected = null;
            } else
            {
                selected = null;
            }
        }
        if(moved)
            selected = null;
        for(int i = entries.size - 1; i >= 0; i--)
        {
            DispData entry = (DispData)entries.items[i];
            SimObject obj = entry.dispObj;
            if(obj == null || obj == page)
                continue;
            // Entries in front of the selection count only if the selection contains them.
            // Reaching the selection clears it, so everything below is considered.
            if(selected != null)
            {
                if(obj == selected)
                {
                    selected = null;
                    continue;
                }
                if(!selected.containsObj(obj))
                    continue;
            }
            // Ancestors of the focused object are never chosen.
            if(session.focusObj != null && obj.containsObj(session.focusObj))
                continue;
            // After a move with something focused, transparent spots are probed as in hitTest and
            // kept only as a fallback.
            if(moved && session.focusObj != null)
            {
                int j = 0;
                Rectangle rectangle = new Rectangle((int)x - 3, (int)y - 3, 7, 7);
                if(probe == null)
                {
                    probe = new PixelCanvas(rectangle);
                } else
                {
                    probe.bounds = rectangle;
                    probe.fill(0);
                }
                ((DispData)entries.items[i]).dispObj.draw(probe, rectangle, ((DispData)entries.items[i]).matrix, this, page);
                for(int k = 0; k < 49; k++)
                    j += probe.pixels[k] >> 24 & 0xff;

                if(j == 0)
                {
                    if(transparentHit == null)
                        transparentHit = obj;
                    continue;
                }
            }
            // With update set, an object qualifies as a sibling of the focus (unless its parent is
            // the root), a child of the focus, a direct page child with editMode above 1, or
            // through the ancestor walk below.
            if(update)
            {
                int k = 0;
                SimObject hit = null;
                SimObject ancestor = obj;
                if(session.focusObj != null)
                {
                    if(session.focusObj.parent == obj.parent)
                    {
                        if(obj.parent != obj.root)
                            hit = obj;
                    } else
                    if(session.focusObj == obj.parent)
                        hit = obj;
                }
                if(ancestor.parent == page)
                {
                    if((ancestor.editMode & 0xf) > 1)
                        hit = obj;
                } else
                if(ancestor.parent != session.focusObj)
                {
                    // Walks up toward the page and stops at the first ancestor whose low four
                    // editMode bits exceed 1. A nonzero last mode makes the stopping point the
                    // hit.
                    for(; ancestor != null && ancestor != page; ancestor = ancestor.parent)
                    {
                        k = ancestor.editMode & 0xf;
                        if(k > 1)
                            break;
                    }
                    if(k != 0)
                        hit = ancestor;
                }
                if(hit == null)
                    continue;
            }
            if((obj.dirtyFlags & 1) != 0)
                obj.getBounds(page, entry.matrix);
            int localX = (int)Math.floor(entry.matrix[0] * x + entry.matrix[1] * y + entry.matrix[2] + 0.5D);
            int localY = (int)Math.floor(entry.matrix[3] * x + entry.matrix[4] * y + entry.matrix[5] + 0.5D);
            if(obj.containsPoint(page, localX, localY, 24, entry.matrix))
            {
                result = obj;
                break;
            }
        }

        probe = null;
        if(result == null)
            result = transparentHit;
        if(result == null)
            result = page;
        // climb to the topmost ancestor below the page that is not next to the focused object
        for(; result != null && result.parent != null && result != page && result.parent.parent != null && (session.focusObj == null || session.focusObj != result.parent && session.focusObj.parent != result.parent); result = result.parent);
        return result;
    }

    /**
     * The typed character arrives in the Y slot of the event table.
     */
    void onKeyTyped(int eventIndex)
    {
        if(applet.g_MaskEventF)
            return;
        char c = (char)applet.EventTblY[eventIndex];
        session.handleCharTyped(page, c);
    }

    /**
     * Key codes 16 and 17 are the AWT Shift and Control codes; their flags are updated even while
     * events are masked, so they stay accurate.
     */
    void onKeyPress(int eventIndex)
    {
        int keyCode = applet.EventTblX[eventIndex];
        if(keyCode == 16)
            applet.g_ShiftKey_DownF = true;
        if(keyCode == 17)
            applet.g_ControlKey_DownF = true;
        if(!applet.g_MaskEventF)
            session.handleKeyDown(page, keyCode);
    }

    /**
     * Mirrors onKeyPress: modifier flags are cleared regardless of masking, and other handling
     * goes to the session.
     */
    void onKeyRelease(int eventIndex)
    {
        int keyCode = applet.EventTblX[eventIndex];
        if(keyCode == 16)
            applet.g_ShiftKey_DownF = false;
        if(keyCode == 17)
            applet.g_ControlKey_DownF = false;
        if(!applet.g_MaskEventF)
            session.handleKeyReleased(page, keyCode);
    }


}
