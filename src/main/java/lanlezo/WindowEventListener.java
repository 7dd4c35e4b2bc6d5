/*
 * Turns closing and activation of a dialog window into events 11 and 12 in the applet's circular
 * event buffer, recording the dialog as each event's target.
 */
package lanlezo;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowEventListener extends WindowAdapter
{
  PageDialog owner;

  WindowEventListener(PageDialog dialog)
  {
    owner = dialog;
  }

  public void windowClosing(WindowEvent e)
  {
    // Each event is written at EventEPos, which then advances and wraps to 0 at EventCountMax.
    int i = owner.applet.EventEPos;
    owner.applet.EventType[i] = 11;
    owner.applet.EventRunTimeF[i] = owner;
    owner.applet.EventEPos += 1;
    if (owner.applet.EventEPos >= owner.applet.EventCountMax) {
      owner.applet.EventEPos = 0;
    }
  }

  public void windowActivated(WindowEvent e)
  {
    int i = owner.applet.EventEPos;
    owner.applet.EventType[i] = 12;
    owner.applet.EventRunTimeF[i] = owner;
    owner.applet.EventEPos += 1;
    if (owner.applet.EventEPos >= owner.applet.EventCountMax) {
      owner.applet.EventEPos = 0;
    }
  }
}
