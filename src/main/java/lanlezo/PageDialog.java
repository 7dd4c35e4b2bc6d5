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
    SimObject page;
    SceneEngine session;
    private int posX;
    private int posY;
    private int totalWidth;
    private int totalHeight;
    int lastWidth;
    int lastHeight;
    int pageWidth;
    int pageHeight;
    public boolean scaled;
    double scaleX;
    double scaleY;
    private Image buffer;
    private MemoryImageSource pixelSource;
    private int pixels[];
    private Image scaledImage;
    int dirtyRects[];
    int dirtyCount;
    ObjectList entries;
    int pageCount;
    private Graphics graphics;
    public Applet1 applet;
    int visitCount;
    int offsetX;
    int offsetY;
    int drawX;
    int drawY;
    int mouseX;
    int mouseY;
    int insetsX;
    int insetsY;
    Rectangle dirtyRect;
    int lastIndex;
    int lastCount;
    int dragState;
    SimObject hoverTarget;
    int clickState;
    int hitZone;
    boolean dragged;
    boolean inside;
    int pressX;
    int pressY;
    boolean moved;
    int releaseX;
    int releaseY;
    Rectangle pageBounds;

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
        pageCount = countNodes(page);
        Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
        if(x < 0)
            x = dimension.width / 2 - 25;
        if(y < 0)
            y = dimension.height / 2 - 25;
        posX = x;
        posY = y;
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

    private void setupWindow()
       throws Exception
    {
        lastIndex = page.frameIndex;
        lastCount = page.frameNames.length;
        setTitle(page.name + " (" + page.frameIndex + "/" + page.frameNames.length + ")");
        addKeyListener(new KeyEventForwarder(this));
        addMouseListener(new MouseRecorder(this));
        setBounds(-100, -100, 50, 50);
        setVisible(true);
        insetsX = getInsets().left + getInsets().right;
        insetsY = getInsets().top + getInsets().bottom;
        totalWidth = pageWidth + insetsX;
        totalHeight = pageHeight + insetsY;
        posX -= totalWidth / 2;
        posY -= totalHeight / 2;
        setVisible(false);
        setBounds(posX, posY, totalWidth, totalHeight);
        setLayout(null);
        addWindowListener(new WindowEventListener(this));
        addMouseMotionListener(new MouseEventRecorder(this));
        addComponentListener(new ComponentAdapterInner(this));
        setLayout(null);
    }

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

    public void relayout()
    {
        int i = getBounds().width - getInsets().left - getInsets().right;
        int j = getBounds().height - getInsets().top - getInsets().bottom;
        if(lastWidth == i && lastHeight == j)
        {
            graphics = getGraphics();
            return;
        }
        lastWidth = i;
        lastHeight = j;
        pageBounds = page.unionBounds(page, true, false);
        pageWidth = pageBounds.width;
        pageHeight = pageBounds.height;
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
            dirtyRects = new int[8 * (pageCount + 2)];
            pixels = new int[pageWidth * pageHeight];
            for(int k = 0; k < pixels.length; k++)
                pixels[k] = 0xffffffff;

            pixelSource = new MemoryImageSource(pageWidth, pageHeight, pixels, 0, pageWidth);
            pixelSource.setAnimated(true);
            buffer = createImage(pixelSource);
        }
        applet.IEVMVersionF = true;
        if(applet.IEVMVersionF)
        {
            scaledImage = null;
            if(scaled)
                scaledImage = buffer.getScaledInstance(lastWidth, lastHeight, 2);
        }
        graphics = getGraphics();
        for(int l = entries.size - 1; l >= 0; l--)
        {
            TransitionParams transitionparams = (TransitionParams)entries.items[l];
            transitionparams = null;
            entries.removeAt(l);
        }

        page.markDirty(115);
        if(scaled)
            repaint();
    }

    public int countNodes(SimObject obj)
    {
        int i = 1;
        if(obj.children != null)
        {
            for(int j = 0; j < obj.children.length; j++)
                i += countNodes(obj.children[j]);

        }
        return i;
    }

    public void paintFrame()
    {
        resetFrame();
        collectDirty(page, 0, 0);
        if(dirtyRect != null)
        {
            Rectangle rectangle = new Rectangle();
            for(int j = 0; j < dirtyCount; j += 4)
            {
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
            TransitionParams transitionparams = (TransitionParams)entries.items[i];
            transitionparams.enabled = false;
        }

    }

    int collectDirty(SimObject obj, int i, int j)
    {
        i |= obj.dirtyFlags & 1;
        obj.dirtyFlags &= 0xfd;
        if((obj.kind == 2 || obj.kind == 3) && obj.parent != null && obj.parent.kind == 4 && obj != page && obj != session.focusObj)
            return j;
        j = visitNode(obj, i, j);
        ElementList zorderlist = obj.frames[obj.frameIndex];
        if(zorderlist != null)
        {
            for(int k = 0; k < zorderlist.count; k++)
            {
                EffectParams animationparams = zorderlist.slots[k];
                if((animationparams.reader.opacity != 0 || animationparams.reader == session.focusObj) && (!applet.g_RunF || !animationparams.reader.pinned || !animationparams.reader.linked || animationparams.reader.parent == page || animationparams.reader == session.focusObj))
                    j = collectDirty(animationparams.reader, i, j);
            }

        }
        return j;
    }

    int visitNode(SimObject obj, int i, int j)
    {
        visitCount++;
        int k = -1;
        for(int i1 = j; i1 < entries.size; i1++)
            if(((TransitionParams)entries.items[i1]).mask == obj)
            {
                k = i1;
                break;
            }

        if(k != -1)
        {
            TransitionParams transitionparams = (TransitionParams)entries.items[k];
            transitionparams.size = visitCount;
            transitionparams.enabled = true;
            if((i & 1) != 0)
            {
                dirtyRects[dirtyCount++] = transitionparams.slots[0] - 1;
                dirtyRects[dirtyCount++] = transitionparams.slots[1] - 1;
                dirtyRects[dirtyCount++] = transitionparams.slots[2] + 2;
                dirtyRects[dirtyCount++] = transitionparams.slots[3] + 2;
                obj.calcBounds(page, transitionparams.slots, transitionparams.weights);
                dirtyRects[dirtyCount++] = transitionparams.slots[0];
                dirtyRects[dirtyCount++] = transitionparams.slots[1];
                dirtyRects[dirtyCount++] = transitionparams.slots[2];
                dirtyRects[dirtyCount++] = transitionparams.slots[3];
            }
        } else
        {
            k = j;
            TransitionParams transitionparams1 = new TransitionParams();
            transitionparams1.size = visitCount;
            transitionparams1.enabled = true;
            transitionparams1.mask = obj;
            obj.calcBounds(page, transitionparams1.slots, transitionparams1.weights);
            dirtyRects[dirtyCount++] = transitionparams1.slots[0];
            dirtyRects[dirtyCount++] = transitionparams1.slots[1];
            dirtyRects[dirtyCount++] = transitionparams1.slots[2];
            dirtyRects[dirtyCount++] = transitionparams1.slots[3];
            entries.add(transitionparams1);
        }
        return k + 1;
    }

    void mergeDirtyRects()
    {
        for(int i = entries.size - 1; i >= 0; i--)
            if(!((TransitionParams)entries.items[i]).enabled)
            {
                TransitionParams transitionparams = (TransitionParams)entries.items[i];
                dirtyRects[dirtyCount++] = transitionparams.slots[0];
                dirtyRects[dirtyCount++] = transitionparams.slots[1];
                dirtyRects[dirtyCount++] = transitionparams.slots[2];
                dirtyRects[dirtyCount++] = transitionparams.slots[3];
                entries.removeAt(i);
                if(transitionparams.mask != null && transitionparams.mask.kind == 5)
                {
                    int k;
                    for(k = 0; k < entries.size; k++)
                    {
                        if(((TransitionParams)entries.items[k]).mask == transitionparams.mask)
                            break;
                    }

                    // no other entry shows this object any more
                    if(k == entries.size)
                        ((AppletPanel) (transitionparams.mask.behavior.renderer)).removeDialog(this);
                }
            }

        for(int j = 0; j < dirtyCount; j += 4)
        {
            // merged rectangles were cleared to zero width
            if(dirtyRects[j + 2] == 0)
                continue;
            int l = dirtyRects[j];
            int i1 = dirtyRects[j + 1];
            int j1 = dirtyRects[j + 2] + l;
            int k1 = dirtyRects[j + 3] + i1;
            for(int l1 = j + 4; l1 < dirtyCount; l1 += 4)
            {
                int i2 = dirtyRects[l1];
                int j2 = dirtyRects[l1 + 1];
                int k2 = dirtyRects[l1 + 2] + i2;
                int l2 = dirtyRects[l1 + 3] + j2;
                boolean flag = true;
                if(l < i2)
                {
                    if(j1 < i2)
                        flag = false;
                } else
                if(k2 < l)
                    flag = false;
                if(i1 < j2)
                {
                    if(k1 < j2)
                        flag = false;
                } else
                if(l2 < i1)
                    flag = false;
                if(flag)
                {
                    l = l >= i2 ? i2 : l;
                    i1 = i1 >= j2 ? j2 : i1;
                    j1 = j1 <= k2 ? k2 : j1;
                    k1 = k1 <= l2 ? l2 : k1;
                    dirtyRects[l1] = 0;
                    dirtyRects[l1 + 2] = 0;
                }
            }

            repaintArea(l, i1, j1 - l, k1 - i1);
        }

        dirtyCount = 0;
    }

    void clearDirtyFlags()
    {
        for(int i = 0; i < entries.size; i++)
        {
            TransitionParams transitionparams = (TransitionParams)entries.items[i];
            if(transitionparams.mask != null && (transitionparams.mask.dirtyFlags & 2) == 0)
                transitionparams.mask.dirtyFlags &= 0xfe;
        }

    }

    public void repaintArea(int i, int j, int k, int l)
    {
        Rectangle rectangle = (new Rectangle(i, j, k, l)).intersection(pageBounds);
        if(rectangle.isEmpty())
            return;
        int i1 = rectangle.x;
        int j1 = rectangle.y;
        int k1 = rectangle.width;
        int l1 = rectangle.height;
        PixelCanvas graphics3d = new PixelCanvas(rectangle);
        graphics3d.fill(applet.BackColor);
        for(int i2 = 0; i2 < entries.size; i2++)
        {
            TransitionParams transitionparams = (TransitionParams)entries.items[i2];
            if(transitionparams.mask != null)
            {
                Rectangle rectangle1 = new Rectangle(transitionparams.slots[0], transitionparams.slots[1], transitionparams.slots[2], transitionparams.slots[3]);
                transitionparams.mask.draw(graphics3d, rectangle1, transitionparams.weights, this, page);
            }
        }

        if(session.focusObj != null && session.focusObj != page)
        {
            Rectangle rectangle2 = session.focusObj.drawSelectionFrame(graphics3d, graphics3d.bounds, page);
            if(rectangle2 != null)
            {
                if(dirtyRect == null)
                    dirtyRect = rectangle2;
                else
                    dirtyRect = dirtyRect.union(rectangle2);
            }
        }
        graphics3d.bounds.x -= pageBounds.x;
        graphics3d.bounds.y -= pageBounds.y;
        graphics3d.bounds.x -= pageWidth / 2;
        graphics3d.bounds.y -= pageHeight / 2;
        graphics3d.copyTo(pixels, pageWidth, pageHeight);
        graphics3d = null;
        i1 -= pageBounds.x;
        j1 -= pageBounds.y;
        if(scaledImage == null)
            pixelSource.newPixels(i1, j1, k1, l1);
        else
            pixelSource.newPixels(0, j1, i1 + k1, l1);
        if(scaled)
        {
            int j2 = (i1 * lastWidth) / pageWidth;
            int k2 = (j1 * lastHeight) / pageHeight;
            int i3 = (k1 * lastWidth) / pageWidth + 2;
            int j3 = (l1 * lastHeight) / pageHeight + 2;
            graphics.setClip(j2 + offsetX, k2 + offsetY, i3, j3);
            if(scaledImage == null)
                graphics.drawImage(buffer, offsetX, offsetY, lastWidth, lastHeight, null);
            else
                graphics.drawImage(scaledImage, offsetX, offsetY, null);
        } else
        {
            graphics.setClip(i1 + offsetX, j1 + offsetY, k1, l1);
            graphics.drawImage(buffer, offsetX, offsetY, null);
        }
    }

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

    public void update(Graphics g)
    {
        paint(g);
    }

    void onResize(int i)
    {
        Rectangle rectangle = getBounds();
        int j = rectangle.width;
        if(rectangle.height < insetsY + 8)
        {
            setSize(j, insetsY + 8);
            return;
        } else
        {
            relayout();
            return;
        }
    }

    void onClose(int i)
    {
        setVisible(false);
    }

    void onFocusLost(int i)
    {
        if(session.focusObj == null || !page.containsObj(session.focusObj))
            session.setFocusObj(page);
    }

    void onMouseMove(int i)
    {
        if(applet.g_MaskEventF)
            return;
        if(applet.DragFromWindowObj != null)
            return;
        int j = mouseX;
        int k = mouseY;
        if(i != -1)
        {
            int l = applet.EventTblX[i];
            int i1 = applet.EventTblY[i];
            j = l - offsetX;
            k = i1 - offsetY;
            mouseX = j;
            mouseY = k;
        }
        if((j - pressX) * (j - pressX) + (k - pressY) * (k - pressY) > 25)
            dragged = true;
        if((j - releaseX) * (j - releaseX) + (k - releaseY) * (k - releaseY) >= 25)
            moved = true;
        double d = (double)j / scaleX;
        double d1 = (double)k / scaleY;
        d += pageBounds.x;
        d1 += pageBounds.y;
        int j1 = j + (int)(scaleX * (double)pageBounds.x);
        int k1 = k + (int)(scaleY * (double)pageBounds.y);
        if(dragState != 0)
        {
            session.onMouseMove(j1, k1);
            if((session.activeObj == null || session.eventType == 1) && (session.pressedObj == null || session.activeObj != null) && (mouseX < 0 || mouseX > lastWidth || mouseY < 0 || mouseY > lastHeight))
            {
                applet.DragFromWindowObj = session.activeObj;
                if(applet.DragFromWindowObj == null)
                    applet.DragFromWindowObj = page;
                session.resetHover();
            }
        } else
        {
            hoverTarget = hitTest(d, d1);
            if(!inside)
                hoverTarget = null;
            if(applet.ShowHintF)
            {
                String s = "";
                SimObject baseobject = hoverTarget;
                if(!inside)
                    baseobject = null;
                if(baseobject != null)
                {
                    if(baseobject.parent != null)
                        s = "\u3010" + baseobject.getParentPath() + "\u3011 ";
                    else
                        s = "\u3010" + baseobject.getPath() + "\u3011 ";
                    if(baseobject.kind == 6)
                        s = s + "\u8A18\u9332\u90E8\u54C1\u306FJavaApplet\u74B0\u5883\u3067\u306F\u52D5\u4F5C\u3057\u307E\u305B\u3093\u3002";
                    else
                    if(baseobject.kind == 9)
                        s = s + "\u63A5\u7D9A\u90E8\u54C1\u306FJavaApplet\u74B0\u5883\u3067\u306F\u52D5\u4F5C\u3057\u307E\u305B\u3093\u3002";
                    else
                    if(ValueUtil.isNonBlank(baseobject.className))
                        s = s + baseobject.className;
                }
                if(applet.Hint != s)
                    applet.ShowHint(s);
            }
            clickState = hitZone;
            session.updateCursor(j1, k1, hoverTarget, page, this, clickState, scaleX, scaleY);
        }
    }

    SimObject hitTest(double d, double d1)
    {
        int i = (int)d;
        int j = (int)d1;
        SimObject baseobject = null;
        boolean flag = false;
        PixelCanvas graphics3d = null;
        SimObject baseobject1 = null;
        session.pendingObj = null;
        if(applet.g_RunF && session.focusObj != null && session.focusObj != page)
        {
            for(int l1 = 0; l1 < entries.size; l1++)
            {
                TransitionParams transitionparams = (TransitionParams)entries.items[l1];
                SimObject baseobject2 = transitionparams.mask;
                if(baseobject2 == null || baseobject2 != session.focusObj)
                    continue;
                if((baseobject2.dirtyFlags & 1) != 0)
                    baseobject2.getBounds(page, transitionparams.weights);
                double d2 = transitionparams.weights[0] * d + transitionparams.weights[1] * d1 + transitionparams.weights[2];
                double d4 = transitionparams.weights[3] * d + transitionparams.weights[4] * d1 + transitionparams.weights[5];
                if(baseobject2.containsPoint(page, d2, d4, 24, transitionparams.weights))
                    baseobject1 = baseobject2;
                break;
            }

        }
        if(applet.g_RunF)
        {
            for(int k1 = 0; k1 < entries.size; k1++)
            {
                TransitionParams transitionparams1 = (TransitionParams)entries.items[k1];
                SimObject baseobject3 = transitionparams1.mask;
                if(baseobject3 == null)
                    continue;
                if((baseobject3.dirtyFlags & 1) != 0)
                    baseobject3.getBounds(page, transitionparams1.weights);
                double d3 = transitionparams1.weights[0] * d + transitionparams1.weights[1] * d1 + transitionparams1.weights[2];
                double d5 = transitionparams1.weights[3] * d + transitionparams1.weights[4] * d1 + transitionparams1.weights[5];
                if(baseobject3.containsPoint(page, d3, d5, 24, transitionparams1.weights))
                    session.setObjHighlight(baseobject3, true);
                else
                    session.setObjHighlight(baseobject3, false);
            }

        }
        Rectangle rectangle2 = new Rectangle();
        for(int l = entries.size - 1; l >= 0; l--)
        {
            TransitionParams transitionparams2 = (TransitionParams)entries.items[l];
            SimObject baseobject4 = transitionparams2.mask;
            if(baseobject4 == null || baseobject1 != null && baseobject1 != page && baseobject4 != baseobject1)
                continue;
            if((baseobject4.dirtyFlags & 1) != 0)
                baseobject4.getBounds(page, transitionparams2.weights);
            else
            if(i < transitionparams2.slots[0] - 24 || j < transitionparams2.slots[1] - 24 || i > transitionparams2.slots[0] + transitionparams2.slots[2] + 24 || j > transitionparams2.slots[1] + transitionparams2.slots[3] + 24)
                continue;
            double d6 = transitionparams2.weights[0] * d + transitionparams2.weights[1] * d1 + transitionparams2.weights[2];
            double d8 = transitionparams2.weights[3] * d + transitionparams2.weights[4] * d1 + transitionparams2.weights[5];
            int i2 = baseobject4.width;
            int j1 = baseobject4.height;
            if(baseobject4.containsPoint(page, d6, d8, 24, transitionparams2.weights))
            {
                if(session.pendingObj == null)
                    session.pendingObj = baseobject4;
                SimObject baseobject5 = session.findTargetObj(page, baseobject4);
                if(baseobject5 != null)
                {
                    if(session.focusObj == null || !session.focusObj.containsObj(baseobject4) || page == session.focusObj || !page.containsObj(session.focusObj))
                    {
                        int k3 = 0;
                        Rectangle rectangle = new Rectangle(i - 3, j - 3, 7, 7);
                        if(graphics3d == null)
                        {
                            graphics3d = new PixelCanvas(rectangle);
                        } else
                        {
                            graphics3d.bounds = rectangle;
                            graphics3d.fill(0);
                        }
                        ((TransitionParams)entries.items[l]).mask.draw(graphics3d, rectangle, ((TransitionParams)entries.items[l]).weights, this, page);
                        // sum of alpha around the pointer: zero means a transparent spot
                        for(int k2 = 0; k2 < 49; k2++)
                            k3 += graphics3d.pixels[k2] >> 24 & 0xff;

                        if(k3 == 0)
                        {
                            if(baseobject == null)
                            {
                                baseobject = baseobject4;
                                flag = baseobject4.containsPoint(page, d6, d8, 0, transitionparams2.weights);
                            } else
                            if(baseobject4.priority != 0 && baseobject.priority == 0)
                            {
                                baseobject = baseobject4;
                                flag = baseobject4.containsPoint(page, d6, d8, 0, transitionparams2.weights);
                            }
                            continue;
                        }
                        if(baseobject4.kind == 12 && ((ChartRenderer) (baseobject4.behavior.renderer)).hitTest((int)d6, (int)d8, baseobject4 == page))
                        {
                            hitZone = 10;
                            graphics3d = null;
                            return baseobject4;
                        }
                    }
                    SimObject baseobject6 = baseobject5;
                    double d7 = Math.sqrt(((transitionparams2.weights[0] * transitionparams2.weights[0]) + (transitionparams2.weights[1] * transitionparams2.weights[1])));
                    double d9 = Math.sqrt(((transitionparams2.weights[3] * transitionparams2.weights[3]) + (transitionparams2.weights[4] * transitionparams2.weights[4])));
                    int j3 = (int)(i2 - 2 * session.lastEventCode * d7);
                    int i3 = (int)(j1 - 2 * session.lastKeyCode * d9);
                    if(j3 < 0)
                        j3 = 0;
                    if(i3 < 0)
                        i3 = 0;
                    rectangle2.setBounds(-j3 / 2, -i3 / 2, j3, i3);
                    if(j3 < 2 * session.lastEventCode * d7)
                        j3 = (int)(2 * session.lastEventCode * d7);
                    if(i3 < 2 * session.lastKeyCode * d9)
                        i3 = (int)(2 * session.lastKeyCode * d9);
                    Rectangle rectangle1 = new Rectangle(-j3 / 2, -i3 / 2, j3, i3);
                    hitZone = 1;
                    if(d6 <= (double)rectangle2.x)
                    {
                        if(d8 <= (double)rectangle2.y)
                        {
                            if(d8 < (double)rectangle1.y)
                            {
                                if(d6 < (double)rectangle1.x)
                                    hitZone = 2;
                                else
                                    hitZone = 8;
                            } else
                            if(d6 < (double)rectangle1.x)
                                hitZone = 3;
                            else
                            if(Math.abs(d6 - (double)rectangle2.x) > Math.abs(d8 - (double)rectangle2.y))
                                hitZone = 3;
                            else
                                hitZone = 8;
                        } else
                        if(d8 >= (double)(rectangle2.y + rectangle2.height))
                        {
                            if(d8 > (double)(rectangle1.y + rectangle1.height))
                            {
                                if(d6 < (double)rectangle1.x)
                                    hitZone = 4;
                                else
                                    hitZone = 9;
                            } else
                            if(d6 < (double)rectangle1.x)
                                hitZone = 3;
                            else
                            if(Math.abs(d6 - (double)rectangle2.x) > Math.abs(d8 - (double)(rectangle2.y + rectangle2.height)))
                                hitZone = 3;
                            else
                                hitZone = 9;
                        } else
                        {
                            hitZone = 3;
                        }
                    } else
                    if(d6 >= (double)(rectangle2.x + rectangle2.width))
                    {
                        if(d8 <= (double)rectangle2.y)
                        {
                            if(d8 < (double)rectangle1.y)
                            {
                                if(d6 > (double)(rectangle1.x + rectangle1.width))
                                    hitZone = 5;
                                else
                                    hitZone = 8;
                            } else
                            if(d6 > (double)(rectangle1.x + rectangle1.width))
                                hitZone = 6;
                            else
                            if(Math.abs(d6 - (double)(rectangle2.x + rectangle2.width)) > Math.abs(d8 - (double)rectangle2.y))
                                hitZone = 6;
                            else
                                hitZone = 8;
                        } else
                        if(d8 >= (double)(rectangle2.y + rectangle2.height))
                        {
                            if(d8 > (double)(rectangle1.y + rectangle1.height))
                            {
                                if(d6 > (double)(rectangle1.x + rectangle1.width))
                                    hitZone = 7;
                                else
                                    hitZone = 9;
                            } else
                            if(d6 > (double)(rectangle1.x + rectangle1.width))
                                hitZone = 6;
                            else
                            if(Math.abs(d6 - (double)(rectangle2.x + rectangle2.width)) > Math.abs(d8 - (double)(rectangle2.y + rectangle2.height)))
                                hitZone = 6;
                            else
                                hitZone = 9;
                        } else
                        {
                            hitZone = 6;
                        }
                    } else
                    if(d8 <= (double)rectangle2.y)
                        hitZone = 8;
                    else
                    if(d8 >= (double)(rectangle2.y + rectangle2.height))
                        hitZone = 9;
                    if(applet.g_RunF && baseobject6 != session.focusObj)
                        hitZone = 1;
                    graphics3d = null;
                    return baseobject6;
                }
            }
        }

        if(baseobject != null)
        {
            SimObject baseobject7 = session.findTargetObj(page, baseobject);
            graphics3d = null;
            if(flag)
                hitZone = 1;
            else
                hitZone = 11;
            return baseobject7;
        } else
        {
            graphics3d = null;
            hitZone = 0;
            return null;
        }
    }

    void onMousePress(int i)
    {
        int j = 0;
        if(applet.g_MaskEventF)
            return;
        if(applet.DragFromWindowObj != null)
            applet.DragFromWindowObj = null;
        int k = applet.EventTblX[i];
        int l = applet.EventTblY[i];
        long l1 = applet.EventTblWhen[i];
        int i1 = applet.EventTblCount[i];
        applet.g_ControlOfLastMouseEvent = this;
        if(dragState != 0)
            return;
        j = 1;
        dragState |= j;
        dragged = false;
        k -= offsetX;
        l -= offsetY;
        pressX = k;
        pressY = l;
        double d = (double)k / scaleX;
        double d1 = (double)l / scaleY;
        d += pageBounds.x;
        d1 += pageBounds.y;
        int j1 = k + (int)(scaleX * (double)pageBounds.x);
        int k1 = l + (int)(scaleY * (double)pageBounds.y);
        requestFocus();
        hoverTarget = hitTest(d, d1);
        clickState = hitZone;
        SimObject baseobject = hoverTarget;
        session.updateCursor(j1, k1, hoverTarget, page, this, clickState, scaleX, scaleY);
        session.onMousePress(j1, k1, hoverTarget, page, clickState, l1, i1, scaleX, scaleY);
    }

    void onMouseRelease(int i)
    {
        int j = 0;
        if(applet.g_MaskEventF)
            return;
        if(applet.DragFromWindowObj != null)
        {
            applet.ShowRunTimeWin(applet.DragFromWindowObj, 0);
            applet.DragFromWindowObj = null;
        }
        int k = applet.EventTblX[i];
        int l = applet.EventTblY[i];
        long l1 = applet.EventTblWhen[i];
        applet.g_ControlOfLastMouseEvent = this;
        k -= offsetX;
        l -= offsetY;
        releaseX = k;
        releaseY = l;
        j = 1;
        if((dragState & j) == 0)
            return;
        dragState &= ~j;
        double d = (double)k / scaleX;
        double d1 = (double)l / scaleY;
        d += pageBounds.x;
        d1 += pageBounds.y;
        int i1 = k + (int)(scaleX * (double)pageBounds.x);
        int j1 = l + (int)(scaleY * (double)pageBounds.y);
        SimObject baseobject = hitTest(d, d1);
        SimObject baseobject1 = hitTestDeep(d, d1, true);
        session.onMouseRelease(i1, j1, page, hoverTarget, baseobject, baseobject1, dragged, l1);
        moved = false;
        onMouseMove(i);
    }

    SimObject hitTestDeep(double d, double d1, boolean flag)
    {
        PixelCanvas graphics3d = null;
        SimObject baseobject = null;
        double d2 = d;
        double d3 = d1;
        SimObject baseobject1 = null;
        SimObject baseobject2 = session.focusObj;
        if(baseobject2 == null && hoverTarget != null)
        {
            if(!flag)
                return hoverTarget;
            if((hoverTarget.colorCode & 0xf) > 1)
                return hoverTarget;
        }
        if(baseobject2 != null)
        {
            double ad[] = new double[12];
            if(page.containsObj(baseobject2))
            {
                baseobject2.getBounds(page, ad);
                int l = (int)Math.floor(ad[0] * d + ad[1] * d1 + ad[2] + 0.5D);
                int j1 = (int)Math.floor(ad[3] * d + ad[4] * d1 + ad[5] + 0.5D);
                if(!baseobject2.containsPoint(page, l, j1, 24, ad))
                    baseobject2 = null;
            } else
            {
                baseobject2 = null;
            }
        }
        if(moved)
            baseobject2 = null;
        for(int i = entries.size - 1; i >= 0; i--)
        {
            TransitionParams transitionparams = (TransitionParams)entries.items[i];
            SimObject baseobject3 = transitionparams.mask;
            if(baseobject3 == null || baseobject3 == page)
                continue;
            if(baseobject2 != null)
            {
                if(baseobject3 == baseobject2)
                {
                    baseobject2 = null;
                    continue;
                }
                if(!baseobject2.containsObj(baseobject3))
                    continue;
            }
            if(session.focusObj != null && baseobject3.containsObj(session.focusObj))
                continue;
            if(moved && session.focusObj != null)
            {
                int j = 0;
                Rectangle rectangle = new Rectangle((int)d - 3, (int)d1 - 3, 7, 7);
                if(graphics3d == null)
                {
                    graphics3d = new PixelCanvas(rectangle);
                } else
                {
                    graphics3d.bounds = rectangle;
                    graphics3d.fill(0);
                }
                ((TransitionParams)entries.items[i]).mask.draw(graphics3d, rectangle, ((TransitionParams)entries.items[i]).weights, this, page);
                for(int k = 0; k < 49; k++)
                    j += graphics3d.pixels[k] >> 24 & 0xff;

                if(j == 0)
                {
                    if(baseobject == null)
                        baseobject = baseobject3;
                    continue;
                }
            }
            if(flag)
            {
                int k = 0;
                SimObject baseobject4 = null;
                SimObject baseobject5 = baseobject3;
                if(session.focusObj != null)
                {
                    if(session.focusObj.parent == baseobject3.parent)
                    {
                        if(baseobject3.parent != baseobject3.root)
                            baseobject4 = baseobject3;
                    } else
                    if(session.focusObj == baseobject3.parent)
                        baseobject4 = baseobject3;
                }
                if(baseobject5.parent == page)
                {
                    if((baseobject5.colorCode & 0xf) > 1)
                        baseobject4 = baseobject3;
                } else
                if(baseobject5.parent != session.focusObj)
                {
                    for(; baseobject5 != null && baseobject5 != page; baseobject5 = baseobject5.parent)
                    {
                        k = baseobject5.colorCode & 0xf;
                        if(k > 1)
                            break;
                    }
                    if(k != 0)
                        baseobject4 = baseobject5;
                }
                if(baseobject4 == null)
                    continue;
            }
            if((baseobject3.dirtyFlags & 1) != 0)
                baseobject3.getBounds(page, transitionparams.weights);
            int l = (int)Math.floor(transitionparams.weights[0] * d2 + transitionparams.weights[1] * d3 + transitionparams.weights[2] + 0.5D);
            int j1 = (int)Math.floor(transitionparams.weights[3] * d2 + transitionparams.weights[4] * d3 + transitionparams.weights[5] + 0.5D);
            if(baseobject3.containsPoint(page, l, j1, 24, transitionparams.weights))
            {
                baseobject1 = baseobject3;
                break;
            }
        }

        graphics3d = null;
        if(baseobject1 == null)
            baseobject1 = baseobject;
        if(baseobject1 == null)
            baseobject1 = page;
        // climb to the topmost ancestor below the page that is not next to the focused object
        for(; baseobject1 != null && baseobject1.parent != null && baseobject1 != page && baseobject1.parent.parent != null && (session.focusObj == null || session.focusObj != baseobject1.parent && session.focusObj.parent != baseobject1.parent); baseobject1 = baseobject1.parent);
        return baseobject1;
    }

    void onKeyTyped(int i)
    {
        if(applet.g_MaskEventF)
            return;
        char c = (char)applet.EventTblY[i];
        session.handleCharTyped(page, c);
    }

    void onKeyPress(int i)
    {
        int j = applet.EventTblX[i];
        if(j == 16)
            applet.g_ShiftKey_DownF = true;
        if(j == 17)
            applet.g_ControlKey_DownF = true;
        if(!applet.g_MaskEventF)
            session.handleKeyDown(page, j);
    }

    void onKeyRelease(int i)
    {
        int j = applet.EventTblX[i];
        if(j == 16)
            applet.g_ShiftKey_DownF = false;
        if(j == 17)
            applet.g_ControlKey_DownF = false;
        if(!applet.g_MaskEventF)
            session.handleKeyPressed(page, j);
    }


}
