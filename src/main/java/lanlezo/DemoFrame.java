/*
 * Builds a small fixed-size AWT window, centred on the screen, that holds a masked text field and
 * two buttons placed at absolute pixel positions. The constructor works out the position, sets up
 * the components and shows the frame, and prints any exception from setup instead of passing it
 * on.
 */
package lanlezo;

import java.awt.Button;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.Toolkit;

public class DemoFrame extends Frame {
  TextField textField = new TextField();
  Button button1 = new Button();
  Button button2 = new Button();

  //Construct the frame
  public DemoFrame()
  {
    Dimension dimScreen = Toolkit.getDefaultToolkit().getScreenSize();

    // The window is 200 by 100, so half of each size is taken off the screen centre. On a
    // 1920x1080 screen this gives x=860 and y=490.
    int x=dimScreen.width/2-100;
    int y=dimScreen.height/2-50;

    setBounds(x, y, 200, 100);

    try
    {
      initComponents();
      setVisible(true);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    try{
      initComponents();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }
  //Component initialization
  private void initComponents() throws Exception  {
    textField.setEchoChar('*');
    textField.setText("textField1");
    textField.setBounds(10, 30, 180, 25);

    // With no layout manager, the setBounds coordinates given to the components are the ones used.
    setLayout(null);
    button1.setLabel("button1");
    button2.setLabel("button2");
    button1.setBounds(10, 62, 85, 25);
    button2.setBounds(105, 62, 85, 25);
    setTitle("");
    setResizable(false);
    add(textField, null);
    add(button1, null);
    add(button2, null);
  }
}
