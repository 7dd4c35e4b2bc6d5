/*
 * Passes every action event straight to the dialog's onOkClicked handler, adding no logic of its
 * own.
 */
package lanlezo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionDelegate implements ActionListener
{
	private MessageDialog handler;

	ActionDelegate(MessageDialog handler)
	{
		this.handler = handler;
	}

	public void actionPerformed(ActionEvent ev)
	{
		handler.onOkClicked(ev);
	}
}
