package lanlezo;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class KeyEventForwarder extends KeyAdapter {
	PageDialog canvas;

	KeyEventForwarder(PageDialog adapter) {
		this.canvas = adapter;
	}

	public void keyPressed(KeyEvent event) {
		int pos = this.canvas.applet.EventEPos;
		this.canvas.applet.EventType[pos] = 8;
		this.canvas.applet.EventRunTimeF[pos] = this.canvas;
		this.canvas.applet.EventTblX[pos] = event.getKeyCode();
		this.canvas.applet.EventTblY[pos] = event.getKeyChar();
		this.canvas.applet.EventTblWhen[pos] = event.getWhen();
		this.canvas.applet.EventEPos++;
		if (this.canvas.applet.EventEPos >= this.canvas.applet.EventCountMax)
			this.canvas.applet.EventEPos = 0;
	}

	public void keyReleased(KeyEvent event) {
		int pos = this.canvas.applet.EventEPos;
		this.canvas.applet.EventType[pos] = 9;
		this.canvas.applet.EventRunTimeF[pos] = this.canvas;
		this.canvas.applet.EventTblX[pos] = event.getKeyCode();
		this.canvas.applet.EventTblY[pos] = event.getKeyChar();
		this.canvas.applet.EventTblWhen[pos] = event.getWhen();
		this.canvas.applet.EventEPos++;
		if (this.canvas.applet.EventEPos >= this.canvas.applet.EventCountMax)
			this.canvas.applet.EventEPos = 0;
	}

	public void keyTyped(KeyEvent event) {
		int pos = this.canvas.applet.EventEPos;
		this.canvas.applet.EventType[pos] = 10;
		this.canvas.applet.EventRunTimeF[pos] = this.canvas;
		this.canvas.applet.EventTblX[pos] = event.getKeyCode();
		this.canvas.applet.EventTblY[pos] = event.getKeyChar();
		this.canvas.applet.EventTblWhen[pos] = event.getWhen();
		this.canvas.applet.EventEPos++;
		if (this.canvas.applet.EventEPos >= this.canvas.applet.EventCountMax)
			this.canvas.applet.EventEPos = 0;
	}

}
