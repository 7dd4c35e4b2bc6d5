/*
 * Records each resize of the watched component as event type 7, with no target, in the applet's
 * circular event buffer, wrapping the write position at EventCountMax.
 */
package lanlezo;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ComponentResizeListener extends ComponentAdapter
{
  Applet1 owner;

  ComponentResizeListener(Applet1 applet)
  {
    owner = applet;
  }

  public void componentResized(ComponentEvent e)
  {
    int i = owner.EventEPos;
    owner.EventType[i] = 7;
    owner.EventRunTimeF[i] = null;
    owner.EventEPos += 1;
    if (owner.EventEPos >= owner.EventCountMax)
      owner.EventEPos = 0;
  }
}
