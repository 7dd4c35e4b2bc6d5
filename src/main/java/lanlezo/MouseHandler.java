/*
 * Queues mouse presses, releases, entries and exits on the applet itself as event types 1, 2, 5
 * and 6 in the applet's circular event queue, with a null source, position, time and click count.
 */
package lanlezo;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/* アプレット本体のマウス押下・解放・出入り記録クラス (RunTimeF = null) */
class MouseHandler extends MouseAdapter {
  Applet1 applet;

  MouseHandler(Applet1 applet){
    this.applet=applet;
  }

  public void mousePressed(MouseEvent e){
    record(1,e);
  }

  public void mouseReleased(MouseEvent e){
    record(2,e);
  }

  public void mouseEntered(MouseEvent e){
    record(5,e);
  }

  public void mouseExited(MouseEvent e){
    record(6,e);
  }

  void record(int type,MouseEvent e){
    int pos=applet.EventEPos;
    // One slot is always kept empty so that a full ring can be told apart from an empty one. With
    // capacity 4, start 0 and end 3, the event is dropped.
    if(applet.EventSPos==(pos+1)%applet.EventCountMax){
      System.err.println("Event Que is full.");
      return;
    }
    applet.EventType[pos]=type;
    applet.EventRunTimeF[pos]=null;
    applet.EventTblX[pos]=e.getX();
    applet.EventTblY[pos]=e.getY();
    applet.EventTblWhen[pos]=e.getWhen();
    applet.EventTblCount[pos]=e.getClickCount();
    applet.EventEPos=++pos;
    if(pos>=applet.EventCountMax)
      applet.EventEPos=0;
  }
}
