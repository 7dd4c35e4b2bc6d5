/*
 * Queues focus changes of a FormControl into the owning applet's event ring. Focus lost is
 * recorded as type 34 and focus gained as 33. Each entry stores the control and the AWT source,
 * then advances EventEPos and wraps it to 0 at EventCountMax, in the same way the key forwarder
 * does.
 */
package lanlezo;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class FocusEventForwarder extends FocusAdapter{
	
	
	/**
	 * The control whose focus changes are recorded. Its owner.applet holds the shared tables and
	 * the write index.
	 */
	FormControl m_adaptee;
	
	
	FocusEventForwarder(FormControl adaptee){
		m_adaptee=adaptee;
	}

	public void focusLost(FocusEvent e) {
		int epos = m_adaptee.owner.applet.EventEPos;
		m_adaptee.owner.applet.EventType[epos] = 34;
		  m_adaptee.owner.applet.EventTblTControlObjData[epos] = m_adaptee;
		  m_adaptee.owner.applet.EventSource[epos] = e.getSource();
		  m_adaptee.owner.applet.EventEPos++;
		  if(m_adaptee.owner.applet.EventEPos >=  m_adaptee.owner.applet.EventCountMax){
			  m_adaptee.owner.applet.EventEPos = 0;
		  }
		
	}
	
	public void focusGained(FocusEvent e) {
		int epos = m_adaptee.owner.applet.EventEPos;
		m_adaptee.owner.applet.EventType[epos] = 33;
		  // Storing the control as well as the raw source lets the reader of the queue find the
		  // FormControl without looking up the AWT component.
		  m_adaptee.owner.applet.EventTblTControlObjData[epos] = m_adaptee;
		  m_adaptee.owner.applet.EventSource[epos] = e.getSource();
		  m_adaptee.owner.applet.EventEPos++;
		  if(m_adaptee.owner.applet.EventEPos >=  m_adaptee.owner.applet.EventCountMax){
			  m_adaptee.owner.applet.EventEPos = 0;
		  }
		
	}
	
}
