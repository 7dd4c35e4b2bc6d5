/*
 * Records each key press on a form control into the applet's circular event table as type 29,
 * keeping the key code in EventTblX and the typed character in EventTblY.
 */
package lanlezo;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/* キー入力記録クラス */
class KeyPressRecorder extends KeyAdapter
{
    FormControl ref_FormControl;	/* 親クラスの参照 */

    /* コンストラクタ */
    KeyPressRecorder(FormControl ref1)
    {
        super();

        ref_FormControl = ref1;
    }

    /* キーが押された時の処理 */
    public void keyPressed(final KeyEvent a)
    {
        int i = ref_FormControl.owner.applet.EventEPos;
        ref_FormControl.owner.applet.EventType[i] = 29;
        ref_FormControl.owner.applet.EventTblTControlObjData[i] = ref_FormControl;
        ref_FormControl.owner.applet.EventSource[i] = a.getSource();
        ref_FormControl.owner.applet.EventTblX[i] = a.getKeyCode();
        ref_FormControl.owner.applet.EventTblY[i] = a.getKeyChar();
        ref_FormControl.owner.applet.EventEPos++;
        // Wraps the write position back to 0 once it reaches EventCountMax.
        if (ref_FormControl.owner.applet.EventEPos >= ref_FormControl.owner.applet.EventCountMax) {
            ref_FormControl.owner.applet.EventEPos = 0;
        }
    }
}
