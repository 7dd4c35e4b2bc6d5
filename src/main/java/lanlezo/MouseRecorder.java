/*
 * Puts mouse press, release, enter and exit events from a PageDialog into the applet's circular
 * event table. Each event stores a type code, the dialog, the position, the time and the click
 * count at the end index, and the end index then advances with wraparound. When the table is full,
 * the event is dropped with a message.
 */
package lanlezo;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MouseRecorder extends MouseAdapter {
  PageDialog viewer;

  MouseRecorder(PageDialog dlg){
    viewer=dlg;
  }

  public void mousePressed(MouseEvent e){
    int pos=viewer.applet.EventEPos;
    // The table counts as full when advancing the end would reach the start, so one slot stays
    // empty. Example: with EventCountMax 8, start 3 and end 2, (2+1)%8 is 3, so at most 7 events
    // wait.
    if(viewer.applet.EventSPos==(pos+1)%viewer.applet.EventCountMax){
      System.err.println("Event Que is full.");
      return;
    }
    // The type codes are 1 press, 2 release, 5 enter and 6 exit.
    viewer.applet.EventType[pos]=1;
    viewer.applet.EventRunTimeF[pos]=viewer;
    viewer.applet.EventTblX[pos]=e.getX();
    viewer.applet.EventTblY[pos]=e.getY();
    viewer.applet.EventTblWhen[pos]=e.getWhen();
    viewer.applet.EventTblCount[pos]=e.getClickCount();
    // Stepping past the last slot wraps the end index to 0.
    viewer.applet.EventEPos=++pos;
    if(pos>=viewer.applet.EventCountMax)
      viewer.applet.EventEPos=0;
  }

  public void mouseReleased(MouseEvent e){
    int pos=viewer.applet.EventEPos;
    if(viewer.applet.EventSPos==(pos+1)%viewer.applet.EventCountMax){
      System.err.println("Event Que is full.");
      return;
    }
    viewer.applet.EventType[pos]=2;
    viewer.applet.EventRunTimeF[pos]=viewer;
    viewer.applet.EventTblX[pos]=e.getX();
    viewer.applet.EventTblY[pos]=e.getY();
    viewer.applet.EventTblWhen[pos]=e.getWhen();
    viewer.applet.EventTblCount[pos]=e.getClickCount();
    viewer.applet.EventEPos=++pos;
    if(pos>=viewer.applet.EventCountMax)
      viewer.applet.EventEPos=0;
  }

  public void mouseEntered(MouseEvent e){
    // The inside flag is set before the full check, so it changes even when the event is dropped.
    viewer.inside=true;
    int pos=viewer.applet.EventEPos;
    if(viewer.applet.EventSPos==(pos+1)%viewer.applet.EventCountMax){
      System.err.println("Event Que is full.");
      return;
    }
    viewer.applet.EventType[pos]=5;
    viewer.applet.EventRunTimeF[pos]=viewer;
    viewer.applet.EventTblX[pos]=e.getX();
    viewer.applet.EventTblY[pos]=e.getY();
    viewer.applet.EventTblWhen[pos]=e.getWhen();
    viewer.applet.EventTblCount[pos]=e.getClickCount();
    viewer.applet.EventEPos=++pos;
    if(pos>=viewer.applet.EventCountMax)
      viewer.applet.EventEPos=0;
  }

  public void mouseExited(MouseEvent e){
    viewer.inside=false;
    int pos=viewer.applet.EventEPos;
    if(viewer.applet.EventSPos==(pos+1)%viewer.applet.EventCountMax){
      System.err.println("Event Que is full.");
      return;
    }
    viewer.applet.EventType[pos]=6;
    viewer.applet.EventRunTimeF[pos]=viewer;
    viewer.applet.EventTblX[pos]=e.getX();
    viewer.applet.EventTblY[pos]=e.getY();
    viewer.applet.EventTblWhen[pos]=e.getWhen();
    viewer.applet.EventTblCount[pos]=e.getClickCount();
    viewer.applet.EventEPos=++pos;
    if(pos>=viewer.applet.EventCountMax)
      viewer.applet.EventEPos=0;
  }
}
