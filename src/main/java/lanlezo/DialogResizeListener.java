/*
 * Records every resize of its PageDialog as event type 7 in the applet's circular event queue,
 * stores the dialog as that event's source, and wraps the write index back to zero at
 * EventCountMax.
 */
package lanlezo;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/* 実行時ウィンドウのサイズ変更記録クラス (RunTimeF = dialog) */
class DialogResizeListener extends ComponentAdapter
{
  PageDialog owner;

  DialogResizeListener(PageDialog dialog)
  {
    owner = dialog;
  }

  public void componentResized(ComponentEvent e)
  {
    int i = owner.applet.EventEPos;
    owner.applet.EventType[i] = 7;
    owner.applet.EventRunTimeF[i] = owner;
    owner.applet.EventEPos += 1;
    if (owner.applet.EventEPos >= owner.applet.EventCountMax)
      owner.applet.EventEPos = 0;
  }
}
