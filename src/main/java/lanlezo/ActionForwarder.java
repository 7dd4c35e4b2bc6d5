/*
 * Hands every action event it receives straight to the given password dialog's onCancelAction
 * method.
 */
package lanlezo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionForwarder implements ActionListener
{
    PasswordDialog object;
    ActionForwarder(PasswordDialog o) {
        object = o;
    }
    public void actionPerformed(ActionEvent e) {
        object.onCancelAction(e);
    }
}
