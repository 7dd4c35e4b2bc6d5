/*
 * Only keyPressed is overridden, so key releases and typed-character events from the component are
 * ignored.
 */
package lanlezo;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Forwards key presses to handler.onKeyTyped(KeyEvent).
 */
class KeyForwarder extends KeyAdapter
{
	PasswordDialog handler;

	KeyForwarder(PasswordDialog handler)
	{
		this.handler = handler;
	}

	public void keyPressed(KeyEvent ev)
	{
		handler.onKeyTyped(ev);
	}
}
