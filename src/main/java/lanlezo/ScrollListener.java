package lanlezo;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

class ScrollListener
  implements AdjustmentListener
{

  ScrollListener(AppletPanel appletpanel)
  {
    owner = appletpanel;
  }

  public void adjustmentValueChanged(AdjustmentEvent e)
  {
    int n = owner.form.events.EventEPos;
    owner.form.events.EventType[n] = 30;
    owner.form.events.EventTblTControlObjData[n] = owner;
    owner.form.events.EventSource[n] = e.getSource();
    owner.form.events.EventTblX[n] = e.getValue();
    owner.form.events.EventEPos++;
    if(owner.form.events.EventEPos >= owner.form.events.EventCountMax)
    {
      owner.form.events.EventEPos = 0;
    }
  }

  AppletPanel owner;
}
