package lanlezo;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/* キー入力記録クラス */
class KeyPressRecorder extends KeyAdapter
{
    FormControl ref_AppletPanel;	/* 親クラスの参照 */

    /* コンストラクタ */
    KeyPressRecorder(FormControl ref1)
    {
        super();

        ref_AppletPanel = ref1;
    }

    /* キーが押された時の処理 */
    public void keyPressed(final KeyEvent a)
    {
        int i = ref_AppletPanel.owner.applet.EventEPos;
        ref_AppletPanel.owner.applet.EventType[i] = 29;
        ref_AppletPanel.owner.applet.EventTblTControlObjData[i] = ref_AppletPanel;
        ref_AppletPanel.owner.applet.EventSource[i] = a.getSource();
        ref_AppletPanel.owner.applet.EventTblX[i] = a.getKeyCode();
        ref_AppletPanel.owner.applet.EventTblY[i] = a.getKeyChar();
        ref_AppletPanel.owner.applet.EventEPos++;
        if (ref_AppletPanel.owner.applet.EventEPos >= ref_AppletPanel.owner.applet.EventCountMax) {
            ref_AppletPanel.owner.applet.EventEPos = 0;
        }
    }
}
