/*
 * Queues mouse moves and drags on the applet into its shared ring of event arrays, and drops an
 * event when the ring is full.
 */
package lanlezo;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class MouseMotionForwarder extends MouseMotionAdapter {
	Applet1 applet;

	MouseMotionForwarder(Applet1 applet) {
		this.applet = applet;
	}

	public void mouseMoved(MouseEvent event) {
		int pos = this.applet.EventEPos;
		// The ring counts as full when advancing the write position would reach the read position
		// EventSPos, so one slot always stays empty. With EventCountMax 64, SPos 0 and EPos 63,
		// (63+1)%64 is 0 and the event is dropped.
		if (this.applet.EventSPos == (pos + 1) % this.applet.EventCountMax) {
			System.err.println("Event Que is full.");
			return;
		}
		this.applet.EventType[pos] = 3;
		// No origin object is stored for mouse records, unlike the dialog key records.
		this.applet.EventRunTimeF[pos] = null;
		this.applet.EventTblX[pos] = event.getX();
		this.applet.EventTblY[pos] = event.getY();
		this.applet.EventTblWhen[pos] = event.getWhen();
		// Click count is kept alongside the coordinates and timestamp in the same slot.
		this.applet.EventTblCount[pos] = event.getClickCount();
		this.applet.EventEPos++;
		if (this.applet.EventEPos >= this.applet.EventCountMax)
			this.applet.EventEPos = 0;
	}

	/**
	 * Identical to mouseMoved except that the type code is 4.
	 */
	public void mouseDragged(MouseEvent event) {
		int pos = this.applet.EventEPos;
		if (this.applet.EventSPos == (pos + 1) % this.applet.EventCountMax) {
			System.err.println("Event Que is full.");
			return;
		}
		this.applet.EventType[pos] = 4;
		this.applet.EventRunTimeF[pos] = null;
		this.applet.EventTblX[pos] = event.getX();
		this.applet.EventTblY[pos] = event.getY();
		this.applet.EventTblWhen[pos] = event.getWhen();
		this.applet.EventTblCount[pos] = event.getClickCount();
		this.applet.EventEPos++;
		if (this.applet.EventEPos >= this.applet.EventCountMax)
			this.applet.EventEPos = 0;
	}

}
