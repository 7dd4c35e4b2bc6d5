package lanlezo;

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

  public MessageDialog(Frame frame, String s, boolean flag)
  {
    super(frame, s, flag);
    panel = new Panel();
    okButton = new Button();
    messageLabel = new Label();
    detailLabel = new Label();
    try
    {
      enableEvents(64L);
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
    panel.setLayout(null);
    okButton.setLabel("OK");
    okButton.setBounds(new Rectangle(150, 64, 100, 28));
    okButton.addActionListener(new ActionDelegate(this));
    messageLabel.setFont(new Font("Dialog", 0, 12));
    messageLabel.setText("");
    messageLabel.setBounds(new Rectangle(10, 12, 340, 13));
    detailLabel.setFont(new Font("Dialog", 0, 12));
    detailLabel.setBounds(new Rectangle(10, 36, 340, 13));
    panel.add(messageLabel);
    panel.add(okButton);
    panel.add(detailLabel);
    add(panel, "Center");
  }

  public void showMessage(String s, String s1)
  {
    short word0 = 400;
    short word1 = 100;
    messageLabel.setText(s);
    detailLabel.setText(s1);
    java.awt.Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
    setBounds(dimension.width / 2 - word0 / 2, dimension.height / 2 - word1 / 2, word0, word1);
    setSize(word0 + (getInsets().left + getInsets().right), word1 + (getInsets().top + getInsets().bottom));
    setVisible(true);
  }

  protected void processWindowEvent(WindowEvent windowevent)
  {
    if(windowevent.getID() == 201)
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
