/*
 * Records each item-state change of a FormControl as event type 35 in the applet's shared circular
 * event tables, then advances the write position and wraps it to zero at EventCountMax.
 */
package lanlezo;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ItemEventLogger implements ItemListener
{
	FormControl owner;

	ItemEventLogger(FormControl owner)
	{
		this.owner  = owner;
	}

	public void itemStateChanged(ItemEvent e)
	{
		// log (ITEM_STATE_CHANGED)  event
		int inx = owner.owner.applet.EventEPos;
		owner.owner.applet.EventType[inx]           = 35;
		owner.owner.applet.EventTblTControlObjData[inx] = owner;
		owner.owner.applet.EventSource[inx]         = e.getSource();
		owner.owner.applet.EventEPos++;
		if (owner.owner.applet.EventEPos >= owner.owner.applet.EventCountMax)
				owner.owner.applet.EventEPos = 0;
	}
}
