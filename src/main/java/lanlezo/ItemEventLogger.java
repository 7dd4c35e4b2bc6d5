package lanlezo;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ItemEventLogger implements ItemListener
{
	AppletPanel owner;

	ItemEventLogger(AppletPanel owner)
	{
		this.owner  = owner;
	}

	public void itemStateChanged(ItemEvent e)
	{
		// log (ITEM_STATE_CHANGED)  event
		int inx = owner.events.eventTable.EventEPos;
		owner.events.eventTable.EventType[inx]           = 35;
		owner.events.eventTable.EventTblTControlObjData[inx] = owner;
		owner.events.eventTable.EventSource[inx]         = e.getSource();
		owner.events.eventTable.EventEPos++;
		if (owner.events.eventTable.EventEPos >= owner.events.eventTable.EventCountMax)
				owner.events.eventTable.EventEPos = 0;
	}
}
