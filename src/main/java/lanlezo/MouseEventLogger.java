/*
 * Queues mouse enter, exit and release events of a FormControl into the applet's circular event
 * tables, the same ones ItemEventLogger writes. Each handler stores type, control, source,
 * position, time and click count at EventEPos, then advances EventEPos and wraps it to zero at
 * EventCountMax. An event is dropped with a message when the next write would land on EventSPos,
 * so this check leaves one slot unused and a full queue differs from an empty one.
 */
package lanlezo;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MouseEventLogger extends MouseAdapter
{
	FormControl owner;

	MouseEventLogger(FormControl owner)
	{
		this.owner  = owner;
	}

	public void mouseEntered(MouseEvent e)
	{
		int inx = owner.owner.applet.EventEPos;
		// Example: with EventCountMax 8, EventSPos 3 and EventEPos 2, (2+1)%8 is 3, so the queue
		// counts as full and nothing is written.
		if (owner.owner.applet.EventSPos == (inx + 1) % owner.owner.applet.EventCountMax) {
			System.err.println("Event Que is full.");
			return;
		}
		owner.owner.applet.EventType[inx]           = 21; // mouse entered
		owner.owner.applet.EventTblTControlObjData[inx] = owner;
		owner.owner.applet.EventSource[inx]         = e.getSource();
		owner.owner.applet.EventTblX[inx]           = e.getX();
		owner.owner.applet.EventTblY[inx]           = e.getY();
		owner.owner.applet.EventTblWhen[inx]        = e.getWhen();
		owner.owner.applet.EventTblCount[inx]       = e.getClickCount();
		owner.owner.applet.EventEPos++;
		// Wrapping turns an EventEPos of EventCountMax after the last slot back into 0 instead of
		// indexing past the tables.
		if (owner.owner.applet.EventEPos >= owner.owner.applet.EventCountMax)
				owner.owner.applet.EventEPos = 0;
	}

	public void mouseExited(MouseEvent e)
	{
		int inx = owner.owner.applet.EventEPos;
		if (owner.owner.applet.EventSPos == (inx + 1) % owner.owner.applet.EventCountMax) {
			System.err.println("Event Que is full.");
			return;
		}
		owner.owner.applet.EventType[inx]           = 22; // mouse exited
		owner.owner.applet.EventTblTControlObjData[inx] = owner;
		owner.owner.applet.EventSource[inx]         = e.getSource();
		owner.owner.applet.EventTblX[inx]           = e.getX();
		owner.owner.applet.EventTblY[inx]           = e.getY();
		owner.owner.applet.EventTblWhen[inx]        = e.getWhen();
		owner.owner.applet.EventTblCount[inx]       = e.getClickCount();
		owner.owner.applet.EventEPos++;
		if (owner.owner.applet.EventEPos >= owner.owner.applet.EventCountMax)
				owner.owner.applet.EventEPos = 0;
	}

	public void mouseReleased(MouseEvent e)
	{
		int inx = owner.owner.applet.EventEPos;
		if (owner.owner.applet.EventSPos == (inx + 1) % owner.owner.applet.EventCountMax) {
			System.err.println("Event Que is full.");
			return;
		}
		owner.owner.applet.EventType[inx]           = 37; // mouse released
		owner.owner.applet.EventTblTControlObjData[inx] = owner;
		owner.owner.applet.EventSource[inx]         = e.getSource();
		owner.owner.applet.EventTblX[inx]           = e.getX();
		owner.owner.applet.EventTblY[inx]           = e.getY();
		owner.owner.applet.EventTblWhen[inx]        = e.getWhen();
		owner.owner.applet.EventTblCount[inx]       = e.getClickCount();
		owner.owner.applet.EventEPos++;
		if (owner.owner.applet.EventEPos >= owner.owner.applet.EventCountMax)
				owner.owner.applet.EventEPos = 0;
	}
}
