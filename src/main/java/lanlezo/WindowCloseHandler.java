/*
 * Forwards each windowClosed event it receives to the PasswordDialog given to its constructor.
 */
package lanlezo;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloseHandler extends WindowAdapter {

	private PasswordDialog window = null;
	
	WindowCloseHandler(PasswordDialog w)
	{
		window = w;
	}

	public void windowClosed(WindowEvent windowevent)
    {
		window.onWindowClose(windowevent);
    }
}
