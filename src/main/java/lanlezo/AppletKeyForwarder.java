/*
 * Turns AWT key presses, releases and typed keys into entries in the applet's shared event tables,
 * which act as a ring buffer. Each handler writes at the slot EventEPos: a type code (8, 9 or 10),
 * the key code in EventTblX, the key char in EventTblY and the event time. It then advances
 * EventEPos, wrapping it to 0.
 */
package lanlezo;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;


class AppletKeyForwarder extends KeyAdapter{
	
	Applet1 m_adaptee;
	
	
	AppletKeyForwarder(Applet1 adaptee){
		m_adaptee=adaptee;
	}
	
	public void keyPressed(KeyEvent e) {
		int epos = m_adaptee.EventEPos;
		m_adaptee.EventType[epos] = 8;
		// The slot may hold an entry from an earlier pass round the ring, so the runtime field is
		// cleared for key events.
		m_adaptee.EventRunTimeF[epos] = null;
		m_adaptee.EventTblX[epos] = e.getKeyCode();
		m_adaptee.EventTblY[epos] = e.getKeyChar();
		m_adaptee.EventTblWhen[epos] = e.getWhen();
		m_adaptee.EventEPos++;
		// The wrap makes the tables a ring. For example, with EventCountMax 64, the event after
		// slot 63 goes to slot 0.
		if(m_adaptee.EventEPos >=  m_adaptee.EventCountMax){
			m_adaptee.EventEPos = 0;
		}
		
		
	}
	public void keyReleased(KeyEvent e) {
		int epos = m_adaptee.EventEPos;
		m_adaptee.EventType[epos] = 9;
		m_adaptee.EventRunTimeF[epos] = null;
		m_adaptee.EventTblX[epos] = e.getKeyCode();
		m_adaptee.EventTblY[epos] = e.getKeyChar();
		m_adaptee.EventTblWhen[epos] = e.getWhen();
		m_adaptee.EventEPos++;
		if(m_adaptee.EventEPos >=  m_adaptee.EventCountMax){
			m_adaptee.EventEPos = 0;
		}
		
	}
	public void keyTyped(KeyEvent e) {
		int epos = m_adaptee.EventEPos;
		m_adaptee.EventType[epos] = 10;
		m_adaptee.EventRunTimeF[epos] = null;
		m_adaptee.EventTblX[epos] = e.getKeyCode();
		m_adaptee.EventTblY[epos] = e.getKeyChar();
		m_adaptee.EventTblWhen[epos] = e.getWhen();
		m_adaptee.EventEPos++;
		if(m_adaptee.EventEPos >=  m_adaptee.EventCountMax){
			m_adaptee.EventEPos = 0;
		}
		
	}
	
	
	
}
