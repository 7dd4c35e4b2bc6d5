package lanlezo;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MouseEventLogger extends MouseAdapter
{
	AppletPanel owner;

	MouseEventLogger(AppletPanel owner)
	{
		this.owner  = owner;
	}

	public void mouseEntered(MouseEvent e)
	{
		int inx = owner.events.eventTable.EventEPos;
		owner.events.eventTable.EventType[inx]           = 21; // mouse entered
		owner.events.eventTable.EventTblTControlObjData[inx] = owner;
		owner.events.eventTable.EventSource[inx]         = e.getSource();
		owner.events.eventTable.EventTblX[inx]           = e.getX();
		owner.events.eventTable.EventTblY[inx]           = e.getY();
		owner.events.eventTable.EventTblWhen[inx]        = e.getWhen();
		owner.events.eventTable.EventTblCount[inx]       = e.getClickCount();
		owner.events.eventTable.EventEPos++;
		if (owner.events.eventTable.EventEPos >= owner.events.eventTable.EventCountMax)
				owner.events.eventTable.EventEPos = 0;
	}

	public void mouseExited(MouseEvent e)
	{
		int inx = owner.events.eventTable.EventEPos;
		owner.events.eventTable.EventType[inx]           = 22; // mouse exited
		owner.events.eventTable.EventTblTControlObjData[inx] = owner;
		owner.events.eventTable.EventSource[inx]         = e.getSource();
		owner.events.eventTable.EventTblX[inx]           = e.getX();
		owner.events.eventTable.EventTblY[inx]           = e.getY();
		owner.events.eventTable.EventTblWhen[inx]        = e.getWhen();
		owner.events.eventTable.EventTblCount[inx]       = e.getClickCount();
		owner.events.eventTable.EventEPos++;
		if (owner.events.eventTable.EventEPos >= owner.events.eventTable.EventCountMax)
				owner.events.eventTable.EventEPos = 0;
	}

	public void mouseReleased(MouseEvent e)
	{
		int inx = owner.events.eventTable.EventEPos;
		owner.events.eventTable.EventType[inx]           = 37; // mouse released
		owner.events.eventTable.EventTblTControlObjData[inx] = owner;
		owner.events.eventTable.EventSource[inx]         = e.getSource();
		owner.events.eventTable.EventTblX[inx]           = e.getX();
		owner.events.eventTable.EventTblY[inx]           = e.getY();
		owner.events.eventTable.EventTblWhen[inx]        = e.getWhen();
		owner.events.eventTable.EventTblCount[inx]       = e.getClickCount();
		owner.events.eventTable.EventEPos++;
		if (owner.events.eventTable.EventEPos >= owner.events.eventTable.EventCountMax)
				owner.events.eventTable.EventEPos = 0;
	}
}
