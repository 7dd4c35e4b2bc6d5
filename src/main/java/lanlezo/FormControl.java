/*
 * Wraps one AWT control for a kind-5 object. The control is set up either by copying another
 * wrapper's settings or by reading type, label, value, range and items from the archive entry
 * '<path>!0'. render places the control on the applet or on a runtime dialog, using the object's
 * transform and that target's zoom, and moves it to a new host when the target changes. When the
 * owner's behavior is flagged dirty (SimObject.refreshText and resetTo set that flag), render
 * pushes value or text into the control through refresh. The on* handlers take an event-queue slot
 * index and store new values through changed, which marks the owner dirty and fires event 14.
 */
package lanlezo;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.List;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.TextArea;
import java.awt.TextComponent;
import java.awt.TextField;

/**
 * 種別5 のオブジェクト(フォーム部品)。'<path>!0' の種類の AWT 部品を
 * オブジェクトの位置・大きさでアプレットまたは実行時ウィンドウに置く
 */
public class FormControl {
	SimObject owner;
	int value = 0;// 部品の値('d')
	boolean mouseOver = false;// マウスが部品上にある間は値を部品に反映しない

	int type = 0;// 0:Button 1:Checkbox 2:Choice 3:List 4:Scrollbar 5:TextField 6:TextArea
	String label = "";
	String[] items = new String[0];
	int min = 0;
	int max = 0;
	Component control;
	Container host = null;// 部品を置いた先(Applet1 / PageDialog)

	/**
	 * @param owner
	 *            対象オブジェクト
	 * @param src
	 *            複写元(null なら '<path>!0' から読む)
	 */
	FormControl(SimObject owner, FormControl src) {
		this.owner = owner;
		if (src != null) {
			this.type = src.type;
			this.label = src.label;
			this.items = src.items;
			this.min = src.min;
			this.max = src.max;
			this.value = src.value;
		} else {
			// The reads must follow the record layout: a byte type, a UTF label, then int value,
			// min and max, an int item count, and that many UTF items. If the entry is missing,
			// every field keeps its default, so a Button with an empty label is built.
			int idx = owner.loader.indexOf(owner.getPath() + "!0");
			if (idx >= 0) {
				owner.loader.setPosition(idx, 0);
				this.type = owner.loader.readByte(idx);
				this.label = owner.loader.readUTF(idx);
				this.value = owner.loader.readInt(idx);
				this.min = owner.loader.readInt(idx);
				this.max = owner.loader.readInt(idx);
				this.items = new String[owner.loader.readInt(idx)];
				for (int i = 0; i < this.items.length; ++i) {
					this.items[i] = owner.loader.readUTF(idx);
				}
			}
		}
		// Any type outside 1 to 6, including the default 0, gives a Button with an action
		// listener.
		switch (this.type) {
		case 1:
			this.control = new Checkbox(this.label, this.value != 0);
			((Checkbox) this.control).addItemListener(new ItemEventLogger(this));
			break;
		case 2:
			this.control = new Choice();
			for (int i = 0; i < this.items.length; ++i) {
				((Choice) this.control).add(this.items[i]);
			}
			((Choice) this.control).addItemListener(new ItemEventLogger(this));
			break;
		case 3:
			this.control = new List();
			for (int i = 0; i < this.items.length; ++i) {
				((List) this.control).add(this.items[i]);
			}
			((List) this.control).addItemListener(new ItemEventLogger(this));
			break;
		case 4:
			// The shape picks the orientation, so a 100x20 object gets a horizontal bar. The bar
			// is given maximum max+1 with a visible amount of 1, so the thumb can reach max
			// itself: min 0 and max 10 allow the values 0 to 10.
			this.control = new Scrollbar(owner.width >= owner.height ? Scrollbar.HORIZONTAL
					: Scrollbar.VERTICAL, this.value, 1, this.min, this.max + 1);
			((Scrollbar) this.control).addAdjustmentListener(new ScrollListener(this));
			break;
		case 5:
			this.control = new TextField(owner.text);
			((TextField) this.control).addTextListener(new TextEventForwarder(this));
			break;
		case 6:
			this.control = new TextArea(owner.text);
			((TextArea) this.control).addTextListener(new TextEventForwarder(this));
			break;
		default:
			this.control = new Button(this.label);
			((Button) this.control).addActionListener(new ActionEventRecorder(this));
			break;
		}
		// Brings the new control in line with value, or with the object's text, before it is
		// placed anywhere.
		this.refresh();
		this.control.setBackground(owner.applet.ControlColor);
		this.control.addMouseListener(new MouseEventLogger(this));
		this.control.addKeyListener(new KeyPressRecorder(this));
		this.control.addFocusListener(new FocusEventForwarder(this));
	}

	/**
	 * 部品をオブジェクトの位置・拡大率で表示先に置く(画素は描かない)
	 */
	void render(PixelCanvas target, Rectangle bounds, double[] matrix,
			int alpha, PageDialog dialog) {
		// By default the control goes on the applet, with the zoom from ZoomW/ZoomH and the origin
		// at half the edit area. A dialog supplies its own scale, page origin and pixel offset
		// instead.
		Container dest = owner.applet;
		double zx = owner.applet.ZoomW;
		double zy = owner.applet.ZoomH;
		double x0 = owner.applet.EditObjWidth / 2;
		double y0 = owner.applet.EditObjHeight / 2;
		int ox = 0;
		int oy = 0;
		if (dialog != null) {
			dest = dialog;
			zx = dialog.scaleX;
			zy = dialog.scaleY;
			x0 = -dialog.pageBounds.x;
			y0 = -dialog.pageBounds.y;
			ox = dialog.offsetX;
			oy = dialog.offsetY;
		}
		// The control is moved only when the destination changes, so a normal render does not
		// remove and re-add it.
		if (this.host != dest) {
			this.setHost(dest);
		}
		// matrix[6..11] はオブジェクト座標→画面座標
		double w = owner.width * Math.sqrt(matrix[6] * matrix[6] + matrix[9] * matrix[9]);
		double hh = owner.height * Math.sqrt(matrix[7] * matrix[7] + matrix[10] * matrix[10]);
		// matrix[8] and matrix[11] are the object's centre in base coordinates. Subtracting half
		// the size gives the top-left corner, which is then zoomed and offset.
		this.control.setBounds(ox + (int) ((matrix[8] - w / 2 + x0) * zx),
				oy + (int) ((matrix[11] - hh / 2 + y0) * zy), (int) (w * zx), (int) (hh * zy));
		// The dirty flag is used up only while the pointer is off the control, so a pending
		// refresh waits instead of overwriting the control while the user works it.
		if (owner.behavior.dirty && !this.mouseOver) {
			owner.behavior.dirty = false;
			this.refresh();
		}
	}

	/**
	 * 部品を表示先 h に付け替える(null: アプレットから外す)
	 */
	void setHost(Container dest) {
		// A null destination detaches the control only when it sits on the applet; while the
		// control is on a dialog, this call does nothing.
		if (dest == null && this.host != owner.applet) {
			return;
		}
		if (this.host != null) {
			this.host.remove(this.control);
		}
		this.host = dest;
		// mouseOver is reset so that a value left over from the old host cannot hold back refresh
		// in render.
		this.mouseOver = false;
		if (this.host != null) {
			this.host.add(this.control);
		}
	}

	/**
	 * 実行時ウィンドウから外す
	 */
	void removeDialog(PageDialog dialog) {
		// The control is detached only when this dialog is the current host; otherwise it stays
		// where it is.
		if (this.host == dialog) {
			dialog.remove(this.control);
			this.host = null;
		}
	}

	/**
	 * 値(文字部品はオブジェクトの文字列)を部品に反映する
	 */
	void refresh() {
		switch (this.type) {
		case 1:
			((Checkbox) this.control).setState(this.value != 0);
			break;
		case 2:
			// An out-of-range value, such as -1, leaves the current selection as it is.
			if (this.value >= 0 && this.value < this.items.length) {
				((Choice) this.control).select(this.value);
			}
			break;
		case 3:
			if (this.value >= 0 && this.value < this.items.length) {
				((List) this.control).select(this.value);
			}
			break;
		case 4:
			((Scrollbar) this.control).setValue(this.value);
			break;
		case 5:
		case 6:
			// The text is written only when it differs, so identical text is never set again.
			if (!((TextComponent) this.control).getText().equals(owner.text)) {
				((TextComponent) this.control).setText(owner.text);
			}
			break;
		}
	}

	// 部品の操作で値が変わった
	void changed(int v) {
		// Every user change goes through here: the value is stored, the owner is marked with mask
		// 115, and its event-table entries and binding receive code 14.
		this.value = v;
		owner.markDirty(115);
		owner.fireEvent(14);
	}

	// 29 キー押下(キーは Applet1.this_keyPressed が処理する)
	void onPanelKeyDown(int idx) {
	}

	// 30 スクロールバーの値変更
	void onPanelScrolled(int idx) {
		// For a scroll event, the new value sits in the X column of the event queue at slot idx.
		this.changed(owner.applet.EventTblX[idx]);
	}

	// 31 ボタン押下: 押した回数を値にする
	void onPanelPress(int idx) {
		// Each press adds one, so three presses starting from 0 leave value 3.
		this.changed(this.value + 1);
	}

	// 32 文字の変更
	void onPanelTextChanged(int idx) {
		// The typed text becomes the object's text, and its parsed integer becomes the value, so
		// "42" sets value 42.
		String s = ((TextComponent) this.control).getText();
		owner.setText(s);
		this.changed(ValueUtil.parseInt(s));
	}

	// 33 フォーカス取得(部品自身が処理する)
	void onPanelFocusGained(int idx) {
	}

	// 34 フォーカス喪失(部品自身が処理する)
	void onPanelFocusLost(int idx) {
	}

	// 35 項目の選択・チェックの変更
	void onPanelItemChanged(int idx) {
		// A ticked checkbox stores 1 and an unticked one 0. Choice and List store the selected
		// index, which is -1 for a List with nothing selected.
		switch (this.type) {
		case 1:
			this.changed(((Checkbox) this.control).getState() ? 1 : 0);
			break;
		case 2:
			this.changed(((Choice) this.control).getSelectedIndex());
			break;
		case 3:
			this.changed(((List) this.control).getSelectedIndex());
			break;
		}
	}

	// 36 (発生元なし)
	void onPanelEnter(int idx) {
	}

	// 37 部品上でマウスを離した: オブジェクトのクリック
	void onPanelMouseRelease(int idx) {
		// Releasing the mouse over the control counts as a click on the owning object, with -1
		// passed as the second argument.
		owner.applet.SimMainF.handleClick(owner, -1);
	}
}
