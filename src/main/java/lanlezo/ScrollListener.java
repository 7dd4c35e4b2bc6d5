/*
 * Turns scroll-bar changes into type-30 entries in the applet's circular event queue, recording
 * the control, the event source and the new value at the current write slot.
 */
package lanlezo;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

class ScrollListener
  implements AdjustmentListener
{

  ScrollListener(FormControl appletpanel)
  {
    owner = appletpanel;
  }

  public void adjustmentValueChanged(AdjustmentEvent e)
  {
    int n = owner.owner.applet.EventEPos;
    owner.owner.applet.EventType[n] = 30;
    owner.owner.applet.EventTblTControlObjData[n] = owner;
    owner.owner.applet.EventSource[n] = e.getSource();
    owner.owner.applet.EventTblX[n] = e.getValue();
    owner.owner.applet.EventEPos++;
    // The write index wraps to 0 once it reaches EventCountMax.
    if(owner.owner.applet.EventEPos >= owner.owner.applet.EventCountMax)
    {
      owner.owner.applet.EventEPos = 0;
    }
  }

  FormControl owner;
}
