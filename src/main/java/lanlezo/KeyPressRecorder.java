package lanlezo;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/* キー入力記録クラス */
class KeyPressRecorder extends KeyAdapter
{
    AppletPanel ref_AppletPanel;	/* 親クラスの参照 */

    /* コンストラクタ */
    KeyPressRecorder(AppletPanel ref1)
    {
        super();

        ref_AppletPanel = ref1;
    }

    /* キーが押された時の処理 */
    public void keyPressed(final KeyEvent a)
    {
        int i = ref_AppletPanel.eventLog.eventQueue.EventEPos;
        ref_AppletPanel.eventLog.eventQueue.EventType[i] = 29;
        ref_AppletPanel.eventLog.eventQueue.EventTblTControlObjData[i] = ref_AppletPanel;
        ref_AppletPanel.eventLog.eventQueue.EventSource[i] = a.getSource();
        ref_AppletPanel.eventLog.eventQueue.EventTblX[i] = a.getKeyCode();
        ref_AppletPanel.eventLog.eventQueue.EventTblY[i] = a.getKeyChar();
        ref_AppletPanel.eventLog.eventQueue.EventEPos++;
        if (ref_AppletPanel.eventLog.eventQueue.EventEPos >= ref_AppletPanel.eventLog.eventQueue.EventCountMax) {
            ref_AppletPanel.eventLog.eventQueue.EventEPos = 0;
        }
    }
}
