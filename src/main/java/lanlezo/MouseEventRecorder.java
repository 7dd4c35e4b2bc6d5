/*
 * Records mouse moves and drags on a page dialog into the applet's circular event table, as type 3
 * for a move and type 4 for a drag, with position, timestamp and click count.
 */
package lanlezo;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

/* マウス移動・ドラッグ記録クラス */
class MouseEventRecorder extends MouseMotionAdapter
{
    PageDialog ref_PageDialog;	/* 親クラスの参照 */

    /* コンストラクタ */
    MouseEventRecorder(PageDialog ref1)
    {
        super();

        ref_PageDialog = ref1;
    }

    /* マウスが移動した時の処理 */
    public void mouseMoved(final MouseEvent a)
    {
        int i = ref_PageDialog.applet.EventEPos;
        // Drops the event with a message when advancing the write position would make it meet
        // EventSPos, so one slot always stays empty; e.g. with EventCountMax 8, EPos 7 and SPos 0
        // the queue counts as full.
        if (ref_PageDialog.applet.EventSPos == (i + 1) % ref_PageDialog.applet.EventCountMax) {
            System.err.println("Event Que is full.");
            return;
        }
        ref_PageDialog.applet.EventType[i] = 3;
        ref_PageDialog.applet.EventRunTimeF[i] = ref_PageDialog;
        ref_PageDialog.applet.EventTblX[i] = a.getX();
        ref_PageDialog.applet.EventTblY[i] = a.getY();
        ref_PageDialog.applet.EventTblWhen[i] = a.getWhen();
        ref_PageDialog.applet.EventTblCount[i] = a.getClickCount();
        ref_PageDialog.applet.EventEPos++;
        // Wraps the write position back to 0 at EventCountMax, keeping it a valid index.
        if (ref_PageDialog.applet.EventEPos >= ref_PageDialog.applet.EventCountMax) {
            ref_PageDialog.applet.EventEPos = 0;
        }
    }

    /* マウスがドラッグされた時の処理 */
    public void mouseDragged(final MouseEvent a)
    {
        int i = ref_PageDialog.applet.EventEPos;
        // Same full-queue rule as for moves, so a drag is dropped under the same conditions.
        if (ref_PageDialog.applet.EventSPos == (i + 1) % ref_PageDialog.applet.EventCountMax) {
            System.err.println("Event Que is full.");
            return;
        }
        ref_PageDialog.applet.EventType[i] = 4;
        ref_PageDialog.applet.EventRunTimeF[i] = ref_PageDialog;
        ref_PageDialog.applet.EventTblX[i] = a.getX();
        ref_PageDialog.applet.EventTblY[i] = a.getY();
        ref_PageDialog.applet.EventTblWhen[i] = a.getWhen();
        ref_PageDialog.applet.EventTblCount[i] = a.getClickCount();
        ref_PageDialog.applet.EventEPos++;
        if (ref_PageDialog.applet.EventEPos >= ref_PageDialog.applet.EventCountMax) {
            ref_PageDialog.applet.EventEPos = 0;
        }
    }
}
