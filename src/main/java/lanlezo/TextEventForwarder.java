/*
 * Queues text changes of a FormControl into the owning applet's event ring as type 32. It stores
 * the control and the AWT source at slot EventEPos, then advances the index and wraps it to 0 at
 * EventCountMax.
 */
package lanlezo;

import java.awt.event.TextEvent;
import java.awt.event.TextListener;

class TextEventForwarder implements TextListener{
	FormControl m_adaptee;
	
	
	TextEventForwarder(FormControl adaptee){
		m_adaptee = adaptee;
	}
	
	public void textValueChanged(TextEvent e) {
		int epos = m_adaptee.owner.applet.EventEPos;
            m_adaptee.owner.applet.EventType[epos] = 32;
            m_adaptee.owner.applet.EventTblTControlObjData[epos] = m_adaptee;
            m_adaptee.owner.applet.EventSource[epos] = e.getSource();
            m_adaptee.owner.applet.EventEPos++;
            // Wrapping reuses slot 0. Entries not yet read are overwritten once a full ring of
            // newer events arrives.
            if(m_adaptee.owner.applet.EventEPos >=  m_adaptee.owner.applet.EventCountMax){
            	m_adaptee.owner.applet.EventEPos = 0;
            }
		
	}
}
