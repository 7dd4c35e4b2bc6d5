/*
 * Password prompt that unlocks the applet. A null-layout panel holds a masked text field, OK and
 * Cancel buttons and two labels at fixed pixel positions. The matching password clears the
 * applet's password flag, resumes SimMainF, resets ErrCode, marks rootObj dirty and closes the
 * dialog, while a wrong one just empties the field. The applet and password fields must be
 * assigned before the user confirms, since checkPassword and onWindowClose use them.
 */
package lanlezo;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.Locale;

public class PasswordDialog extends Dialog {
	Panel panel = new Panel();
	TextField passwordField = new TextField();
	Button okButton = new Button();
	Button cancelButton = new Button();
	Label titleLabel = new Label();
	Label hintLabel = new Label();
	/**
	 * Set by the creator after construction; no constructor assigns it.
	 */
	Applet1 applet;
	/**
	 * Expected password, compared with equals against the field text, so it must be non-null by
	 * the time OK is pressed.
	 */
	String password;

	public PasswordDialog(Frame frame, String title, boolean modal) {
		super(frame, title, modal);
		// Turns on window event delivery so processWindowEvent below sees closing events.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);

		// Layout failures are printed and swallowed, so the dialog may appear without its
		// contents.
		try {
			buildLayout();
			add(this.panel);
			pack();
		} catch (Exception exception) {
			exception.printStackTrace();
		}

	}

	/**
	 * Convenience overloads default to an empty title and a non-modal dialog.
	 */
	public PasswordDialog(Frame frame) {
		this(frame, "", false);
	}

	public PasswordDialog(Frame frame, boolean modal) {
		this(frame, "", modal);
	}

	public PasswordDialog(Frame frame, String title) {
		this(frame, title, false);
	}

	private void buildLayout() throws Exception {
		passwordField.setEchoChar('*');
		passwordField.setFont(new Font("Dialog", 0, 14));
		passwordField.setText("");
		passwordField.setBounds(new Rectangle(73, 69, 131, 27));
		passwordField.addKeyListener(new KeyForwarder(this));

		panel.setBackground(SystemColor.control);
		panel.setLocale(Locale.getDefault());
		// With a null layout every component keeps the bounds set here, and resizing the dialog
		// won't move them.
		panel.setLayout(null);

		okButton.setEnabled(true);
		okButton.setLabel("OK");
		okButton.setBounds(new Rectangle(62, 121, 71, 25));
		okButton.addActionListener(new ActionForwarder2(this));

		cancelButton.setLabel("Cancel");
		cancelButton.setBounds(new Rectangle(139, 121, 71, 25));
		cancelButton.addActionListener(new ActionForwarder(this));

		titleLabel.setFont(new Font("Dialog", 0, 11));
		titleLabel.setText("アプレットにパスワードが設定されています");
		titleLabel.setBounds(new Rectangle(16, 14, 242, 15));

		hintLabel.setFont(new Font("Dialog", 0, 11));
		hintLabel.setLocale(Locale.getDefault());
		hintLabel.setText("パスワードを入力して OK を押して下さい");
		hintLabel.setVisible(true);
		hintLabel.setBounds(new Rectangle(16, 33, 244, 15));

		addWindowListener(new WindowCloseHandler(this));
		this.panel.add(passwordField, null);
		this.panel.add(cancelButton, null);
		this.panel.add(okButton, null);
		this.panel.add(titleLabel, null);
		this.panel.add(hintLabel, null);
	}

	protected void processWindowEvent(WindowEvent event) {
		// 201 is WINDOW_CLOSING
		if (event.getID() == 201)
			closeDialog();
		// Closing is handled before super is called, so registered window listeners still receive
		// the event afterwards.
		super.processWindowEvent(event);
	}

	void closeDialog() {
		dispose();
	}

	void onCancelAction(ActionEvent e) {
		closeDialog();
	}

	/**
	 * The event argument is never read, which lets onKeyTyped pass null.
	 */
	void checkPassword(ActionEvent e) {
		if (password.equals(passwordField.getText())) {
			applet.UsePassWordF = false;
			applet.SimMainF.setSuspended(false);
			applet.ErrCode = 0;
			// Marks the whole rootObj tree dirty once the lock is lifted.
			applet.rootObj.markDirtyAll();
			dispose();
		} else {
			// A wrong entry only clears the field; the dialog stays open for another try.
			passwordField.setText("");
		}
	}

	void onKeyTyped(KeyEvent event) {
		// Enter in the field acts like pressing OK.
		if (event.getKeyChar() == '\n')
			checkPassword(null);
	}

	/**
	 * If the window closes while the applet is still locked, the flag is dropped, ErrCode is
	 * zeroed and error code 3 is set through SetErrCode. After a successful check UsePassWordF is
	 * already false, so nothing happens here.
	 */
	public void onWindowClose(WindowEvent event) {
		if (applet.UsePassWordF) {
			applet.UsePassWordF = false;
			applet.ErrCode = 0;
			applet.SetErrCode(3);
		}
	}
}
