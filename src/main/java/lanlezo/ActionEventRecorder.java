package lanlezo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/* アクションイベント記録クラス */
class ActionEventRecorder implements ActionListener
{
    FormControl ref_AppletPanel;	/* 親クラスの参照 */

    /* コンストラクタ */
    ActionEventRecorder(FormControl ref1)
    {
        super();

        ref_AppletPanel = ref1;
    }

    /* アクションイベントが発生した時の処理 */
    public void actionPerformed(final ActionEvent a)
    {
        int i = ref_AppletPanel.owner.applet.EventEPos;
        ref_AppletPanel.owner.applet.EventType[i] = 31;
        ref_AppletPanel.owner.applet.EventTblTControlObjData[i] = ref_AppletPanel;
        ref_AppletPanel.owner.applet.EventSource[i] = a.getSource();
        ref_AppletPanel.owner.applet.EventEPos++;
        if (ref_AppletPanel.owner.applet.EventEPos >= ref_AppletPanel.owner.applet.EventCountMax) {
            ref_AppletPanel.owner.applet.EventEPos = 0;
        }
    }
}
