/*
 * Queues each action event from a form control into the applet's circular event table as type 31,
 * keeping the control and the event source.
 */
package lanlezo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/* アクションイベント記録クラス */
class ActionEventRecorder implements ActionListener
{
    FormControl ref_FormControl;	/* 親クラスの参照 */

    /* コンストラクタ */
    ActionEventRecorder(FormControl ref1)
    {
        super();

        ref_FormControl = ref1;
    }

    /* アクションイベントが発生した時の処理 */
    public void actionPerformed(final ActionEvent a)
    {
        // Writes at the current end position and then advances it, wrapping to 0 at EventCountMax;
        // e.g. with a maximum of 64, slot 63 is followed by slot 0.
        int i = ref_FormControl.owner.applet.EventEPos;
        ref_FormControl.owner.applet.EventType[i] = 31;
        ref_FormControl.owner.applet.EventTblTControlObjData[i] = ref_FormControl;
        ref_FormControl.owner.applet.EventSource[i] = a.getSource();
        ref_FormControl.owner.applet.EventEPos++;
        if (ref_FormControl.owner.applet.EventEPos >= ref_FormControl.owner.applet.EventCountMax) {
            ref_FormControl.owner.applet.EventEPos = 0;
        }
    }
}
