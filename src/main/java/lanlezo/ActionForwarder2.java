/*
 * Lets a PasswordDialog receive action events without implementing ActionListener itself; the
 * handler is fixed once by the constructor.
 */
package lanlezo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards action events to handler.checkPassword(ActionEvent).
 */
class ActionForwarder2 implements ActionListener
{
	PasswordDialog handler;

	ActionForwarder2(PasswordDialog handler)
	{
		this.handler = handler;
	}

	public void actionPerformed(ActionEvent ev)
	{
		handler.checkPassword(ev);
	}
}
