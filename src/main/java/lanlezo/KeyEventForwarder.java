/*
 * Turns key presses, releases and typed characters on a PageDialog into records in the applet's
 * shared event queue. That queue is a ring of parallel arrays indexed by the write position
 * EventEPos.
 */
package lanlezo;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class KeyEventForwarder extends KeyAdapter {
	PageDialog dialog;

	KeyEventForwarder(PageDialog dialog) {
		this.dialog = dialog;
	}

	/**
	 * Fills the slot at the current write position with type 8, the dialog as origin, the key code
	 * in X, the character widened to int in Y and the event time, then advances the position.
	 */
	public void keyPressed(KeyEvent event) {
		int pos = this.dialog.applet.EventEPos;
		this.dialog.applet.EventType[pos] = 8;
		this.dialog.applet.EventRunTimeF[pos] = this.dialog;
		this.dialog.applet.EventTblX[pos] = event.getKeyCode();
		this.dialog.applet.EventTblY[pos] = event.getKeyChar();
		this.dialog.applet.EventTblWhen[pos] = event.getWhen();
		this.dialog.applet.EventEPos++;
		// Wraps the write position so the arrays form a ring: with EventCountMax 100, position 99
		// advances to 100 and resets to 0.
		if (this.dialog.applet.EventEPos >= this.dialog.applet.EventCountMax)
			this.dialog.applet.EventEPos = 0;
	}

	/**
	 * Same record as keyPressed but with type 9.
	 */
	public void keyReleased(KeyEvent event) {
		int pos = this.dialog.applet.EventEPos;
		this.dialog.applet.EventType[pos] = 9;
		this.dialog.applet.EventRunTimeF[pos] = this.dialog;
		this.dialog.applet.EventTblX[pos] = event.getKeyCode();
		this.dialog.applet.EventTblY[pos] = event.getKeyChar();
		this.dialog.applet.EventTblWhen[pos] = event.getWhen();
		this.dialog.applet.EventEPos++;
		if (this.dialog.applet.EventEPos >= this.dialog.applet.EventCountMax)
			this.dialog.applet.EventEPos = 0;
	}

	/**
	 * Same record with type 10. For typed events AWT reports the key code as VK_UNDEFINED, so the
	 * character carries the input.
	 */
	public void keyTyped(KeyEvent event) {
		int pos = this.dialog.applet.EventEPos;
		this.dialog.applet.EventType[pos] = 10;
		this.dialog.applet.EventRunTimeF[pos] = this.dialog;
		this.dialog.applet.EventTblX[pos] = event.getKeyCode();
		this.dialog.applet.EventTblY[pos] = event.getKeyChar();
		this.dialog.applet.EventTblWhen[pos] = event.getWhen();
		this.dialog.applet.EventEPos++;
		if (this.dialog.applet.EventEPos >= this.dialog.applet.EventCountMax)
			this.dialog.applet.EventEPos = 0;
	}

}
