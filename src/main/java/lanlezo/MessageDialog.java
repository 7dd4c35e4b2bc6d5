/*
 * Shows a fixed-layout AWT dialog with two text lines and an OK button, centred on the screen. The
 * constructor builds and packs the components, and showMessage fills both labels, sizes and
 * centres the window, then makes it visible. The dialog is disposed from onOkClicked or when its
 * window is closing.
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
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

public class MessageDialog extends Dialog
{

  public MessageDialog(Frame frame, String title, boolean modal)
  {
    super(frame, title, modal);
    panel = new Panel();
    okButton = new Button();
    messageLabel = new Label();
    detailLabel = new Label();
    try
    {
      // Window events must be enabled here, or processWindowEvent below would never receive the
      // closing event and the close box would do nothing.
      enableEvents(AWTEvent.WINDOW_EVENT_MASK);
      initComponents();
      pack();
    }
    catch(Exception exception)
    {
      exception.printStackTrace();
    }
  }

  public MessageDialog()
  {
    this(new Frame(), "TMessageDialog", false);
  }

  private void initComponents() throws Exception
  {
    // With no layout manager, the setBounds rectangles below are absolute pixel positions inside
    // the panel.
    panel.setLayout(null);
    okButton.setLabel("OK");
    okButton.setBounds(new Rectangle(150, 64, 100, 28));
    okButton.addActionListener(new ActionDelegate(this));
    messageLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
    messageLabel.setText("");
    messageLabel.setBounds(new Rectangle(10, 12, 340, 13));
    detailLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
    detailLabel.setBounds(new Rectangle(10, 36, 340, 13));
    panel.add(messageLabel);
    panel.add(okButton);
    panel.add(detailLabel);
    add(panel, "Center");
  }

  public void showMessage(String message, String detail)
  {
    short width = 400;
    short height = 100;
    messageLabel.setText(message);
    detailLabel.setText(detail);
    java.awt.Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    // Centres a 400 by 100 box first, for example at 760, 490 on a 1920 by 1080 screen. The next
    // line then grows the window by its insets so the content area stays 400 by 100.
    setBounds(screen.width / 2 - width / 2, screen.height / 2 - height / 2, width, height);
    setSize(width + (getInsets().left + getInsets().right), height + (getInsets().top + getInsets().bottom));
    setVisible(true);
  }

  protected void processWindowEvent(WindowEvent windowevent)
  {
    if(windowevent.getID() == WindowEvent.WINDOW_CLOSING)
      dispose();
    super.processWindowEvent(windowevent);
  }

  public void onOkClicked(ActionEvent actionevent)
  {
    dispose();
  }

  Panel panel;
  Button okButton;
  Label messageLabel;
  Label detailLabel;
}
