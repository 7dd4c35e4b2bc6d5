/*
 * Binds one text reference such as "x", "@mousedown" or "name@var" to either a shared data
 * variable or a property of a simulation object, and offers number, string and array read/write
 * methods over it. The constructor resolves the reference once, sets either data or kind, and
 * pushes the binding onto the head of the matching listener chain, linked through next; detach
 * takes it off again. Writes compare old and new values and set dirty only on change; for data
 * variables they then call notifyChanged, while chart cells flag the renderer and the object
 * instead. setWatch records applets that dispatchEvent later sends ActionEvents to, walking the
 * same chain by kind.
 */
package lanlezo;

import java.applet.Applet;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Calendar;

public class SimBinding {
  /**
   * Keeps the reference exactly as passed, including any object prefix before '@'; the parsing
   * itself works on a lowercased copy.
   */
  String  text;         // Bind箇所の文字列

  /**
   * Stays null when the named child can't be found or the target is not recognised, and detach
   * treats null as never registered.
   */
  SimObject device = null; // Bind対象(=SimObject)
  /**
   * Non-null only when the target matched a user variable of the object; in that case every
   * accessor uses data and ignores kind.
   */
  ValueData data;       // Bind対象のデータ
  /**
   * Code for an object property or event, 0 meaning none; the switch in getNumber labels each code
   * with the token that selects it, e.g. "x" gives 2 and "mouseclick" gives 17.
   */
  byte    kind = 0;  // Bind対象の種類
  /**
   * Set by a write when at least one element changed. On the data-variable paths it is cleared
   * when notifyChanged is called, so with setNumberAt and setStringAt a change can stay pending
   * across calls until the last index is written.
   */
  boolean dirty = false;   // データの更新があったか
  /**
   * Link to the next binding in the same listener chain; the head of the chain is held in
   * data.listener or device.listener.
   */
  SimBinding next = null;    // 次のBind対象

  // setWatch()用
  ObjectList watcher = null;
  /**
   * Parallel to watcher: entry i is the event id sent to applet i, and the two lists are added to,
   * removed from and dropped together.
   */
  IntList watchEvents = null;

  /**
   * Trace: "ball@X" takes the child named "ball", lowercases "X" to "x" and, if ball has no user
   * variable "x", sets kind 2. Without '@' the whole string names a target on devnow, and a
   * leading '@' also means devnow. An unknown child returns early with device null; an empty
   * target such as "ball@" returns with device set but kind 0.
   */
  public SimBinding(SimObject devnow, String txtlink) {
    String devname;
    int devpos = txtlink.indexOf('@');

    // Bind対象の解析
    text = txtlink;
    if (devpos == -1) {
      // 現在の機器
      device = devnow;
    }
    else if (devpos == 0) {
      // 現在の機器
      device = devnow;
      txtlink = txtlink.substring(devpos + 1);
    }
    else {
      // 外部の機器
      devname = txtlink.substring(0, devpos);
      txtlink = txtlink.substring(devpos + 1);
      device = devnow.findChild(devname);
      if (device == null) {
        return;
      }
    }

    // Bind先の解析
    if (txtlink.length() == 0) {
      // Returns before registering, so this binding sits in no chain and its accessors fall
      // through to their defaults of 0 or "".
      return;
    }
    data = null;

    // 小文字に変換
    txtlink = txtlink.toLowerCase();

    // Bind先がユーザー変数かチェック
    if (device.varNames != null) {
      // varNames and varRefs are walked in steps of two; only entries whose varRefs bits under
      // mask 0xf00000 equal 0x100000 count, and varRefs[i + 1] then indexes the applet's
      // ValDataTbl. The first match wins. Because the token switch runs only when data is still
      // null, a user variable named "x" binds to the variable instead of the position.
      for (int i = 0; i < device.varNames.length; i += 2) {
        if ((device.varRefs[i] & 0xf00000) == 0x100000 &&
            txtlink.equalsIgnoreCase(device.varNames[i])) {
          data = device.applet.ValDataTbl[device.varRefs[i + 1]];
          break;
        }
      }
    }

    // Bind先がデータ変数の場合
    // Bind先の機器のイベントの場合
    if (data == null) {
      // Single-letter tokens must be exactly one character, so "xy" or "px" leave kind at 0;
      // longer names must match in full, and the earlier lowercasing lets "MouseDown" match as
      // well.
      switch (txtlink.charAt(0)) {
        case 'p':
          if (txtlink.length() == 1) {
            kind = 1;
          }
          break;
        case 'x':
          if (txtlink.length() == 1) {
            kind = 2;
          }
          break;
        case 'y':
          if (txtlink.length() == 1) {
            kind = 3;
          }
          break;
        case 'r':
          if (txtlink.length() == 1) {
            kind = 4;
          }
          break;
        case 'a':
          if (txtlink.length() == 1) {
            kind = 5;
          }
          break;
        case 'm':
          if (txtlink.equals("mx")) {
            kind = 6;
          }
          else if (txtlink.equals("my")) {
            kind = 8;
          }
          else if (txtlink.equals("mouseover")) {
            kind = 23;
          }
          else if (txtlink.equals("mousedown")) {
            kind = 16;
          }
          else if (txtlink.equals("mousedrag")) {
            kind = 19;
          }
          else if (txtlink.equals("mouseselect")) {
            kind = 18;
          }
          else if (txtlink.equals("mouseclick")) {
            kind = 17;
          }
          else if (txtlink.equals("mousex")) {
            kind = 24;
          }
          else if (txtlink.equals("mousey")) {
            kind = 25;
          }
          break;
        case 'w':
          if (txtlink.length() == 1) {
            kind = 7;
          }
          break;
        case 'h':
          if (txtlink.length() == 1) {
            kind = 9;
          }
          break;
        case 't':
          if (txtlink.length() == 1) {
            kind = 10;
          }
          break;
        case 'c':
          if (txtlink.length() == 1) {
            kind = 11;
          }
          break;
        case 'd':
          if (txtlink.length() == 1) {
            kind = 14;
          }
          break;
        case 'k':
          // Two separate tests rather than else-if; at most one of them can match, so the result
          // is the same.
          if (txtlink.equals("keydown")) {
            kind = 20;
          }
          if (txtlink.equals("keyup")) {
            kind = 22;
          }
          break;
        case 's':
          if (txtlink.length() == 1) {
            kind = 15;
          }
          else if (txtlink.equals("simtime")) {
            kind = 27;
          }
          else if (txtlink.equals("simstart")) {
            kind = 26;
          }
          break;
        case 'n':
          if (txtlink.length() == 1) {
            kind = 13;
          }
          else if (txtlink.equals("nowtime")) {
            kind = 28;
          }
          else if (txtlink.equals("nowdate")) {
            kind = 29;
          }
          break;
      }
    }

    // リストに登録
    if (data != null) {
      // New bindings are pushed at the head, so each chain lists its bindings newest first; data
      // variables and objects keep separate chains.
      next = data.listener;
      data.listener = this;
    }
    else if (kind != 0) {
      next = device.listener;
      device.listener = this;
    }
    else {
      // Clearing device marks an unresolved reference, which makes detach do nothing.
      device = null;
    }
  }

  // リストから削除
  void detach() {
    // Edits only the chain the constructor pushed onto, chosen by the same data-then-kind order.
    if (device == null) {
      return;
    }
    else if (data != null) {
      // Assigning the returned head covers the case where this binding is first in the chain.
      data.listener = remove(data.listener);
    }
    else if (kind != 0) {
      device.listener = remove(device.listener);
    }
  }

  // リストからこのBindを除き、先頭を返す（先頭以外にあっても外す）
  SimBinding remove(SimBinding b) {
    if (b == this) {
      return next;
    }
    if (b != null) {
      b.next = remove(b.next);
    }
    return b;
  }

  /**
   * Fills the whole caller array. Source values are taken in order and, once they run out, the
   * last value repeats: source {1, 2} into length 4 gives {1, 2, 2, 2}, and an empty source gives
   * zeros. Without a data variable every slot gets getNumber().
   */
  void readDoubles(double val[]) {
    int n;
    double value;
    if (data == null) {
      // 固定値で埋める
      value = getNumber();
      for (int i = 0; i < val.length; i++) {
        val[i] = value;
      }
    }
    else if (data.valueType == 0) {
      // doublesにデータ
      n = 0;
      value = 0;
      double[] dat = data.doubleValues;
      for (int i = 0; i < val.length; i++) {
        if (n < dat.length) {
          value = dat[n++];
        }
        val[i] = value;
      }
    }
    else if (data.valueType == 1) {
      // intsにデータ
      n = 0;
      value = 0;
      int[] dat = data.intValues;
      for (int i = 0; i < val.length; i++) {
        if (n < dat.length) {
          value = dat[n++];
        }
        val[i] = value;
      }
    }
    else if (data.valueType == 2) {
      // stringsにデータ
      n = 0;
      value = 0;
      String[] dat = data.stringValues;
      for (int i = 0; i < val.length; i++) {
        if (i < dat.length) {
          value = ValueUtil.parseNumber(dat[n++]);
        }
        val[i] = value;
      }
    }
  }

  /**
   * Same fill rule as readDoubles; doubles are narrowed by an int cast that truncates toward zero,
   * so 2.7 gives 2 and -2.7 gives -2, and strings go through ValueUtil.parseInt.
   */
  void readInts(int val[]) {
    int n;
    int value;
    if (data == null) {
      // 固定値で埋める
      value = (int)getNumber();
      for (int i = 0; i < val.length; i++) {
        val[i] = value;
      }
    }
    else if (data.valueType == 0) {
      // doublesにデータ
      n = 0;
      value = 0;
      double[] dat = data.doubleValues;
      for (int i = 0; i < val.length; i++) {
        if (n < dat.length) {
          value = (int)dat[n++];
        }
        val[i] = value;
      }
    }
    else if (data.valueType == 1) {
      // intsにデータ
      n = 0;
      value = 0;
      int[] dat = data.intValues;
      for (int i = 0; i < val.length; i++) {
        if (n < dat.length) {
          value = dat[n++];
        }
        val[i] = value;
      }
    }
    else if (data.valueType == 2) {
      // stringsにデータ
      n = 0;
      value = 0;
      String[] dat = data.stringValues;
      for (int i = 0; i < val.length; i++) {
        if (n < dat.length) {
          value = ValueUtil.parseInt(dat[n++]);
        }
        val[i] = value;
      }
    }
  }

  /**
   * Same fill rule with strings; numbers are formatted with ValueUtil.toNumString or intToString,
   * and slots stay null only when the source is empty.
   */
  void readStrings(String val[]) {
    int n;
    String value;
    if (data == null) {
      // 固定値で埋める
      value = getString();
      for (int i = 0; i < val.length; i++) {
        val[i] = value;
      }
    }
    else if (data.valueType == 0) {
      // doublesにデータ
      n = 0;
      value = null;
      double[] dat = data.doubleValues;
      for (int i = 0; i < val.length; i++) {
        if (n < dat.length) {
          value = ValueUtil.toNumString(dat[n++]);
        }
        val[i] = value;
      }
    }
    else if (data.valueType == 1) {
      // intsにデータ
      n = 0;
      value = null;
      int[] dat = data.intValues;
      for (int i = 0; i < val.length; i++) {
        if (n < dat.length) {
          value = ValueUtil.intToString(dat[n++]);
        }
        val[i] = value;
      }
    }
    else if (data.valueType == 2) {
      // stringsにデータ
      n = 0;
      value = null;
      String[] dat = data.stringValues;
      for (int i = 0; i < val.length; i++) {
        if (n < dat.length) {
          value = dat[n++];
        }
        val[i] = value;
      }
    }
  }

  /**
   * A data variable yields only its first element. An object binding reads the live property for
   * its kind, so the result can change between calls without any write through this binding. Kinds
   * with no case here, and bindings with neither data nor kind, return 0.
   */
  double getNumber() {
    if (data != null) {
      switch (data.valueType) {
        case 0:
          return data.doubleValues[0];
        case 1:
          return data.intValues[0];
        case 2:
          return ValueUtil.parseNumber(data.stringValues[0]);
      }
    }
    else if (kind != 0) {
      switch (kind) {
        case  1:   // p
          return device.frameTime;
        case  2:   // x
          return device.posX;
        case  3:   // y
          return device.posY;
        case  4:   // r
          return device.opacity;
        case  5:   // a
          return device.angle;
        case  7:   // w
          return device.width;
        case  9:   // h
          return device.height;
        case  10:  // t
          return ValueUtil.parseNumber(device.text);
        case  11:  // c
          return device.frameNames.length;
        case  14:  // d
          // The d kind depends on the object's own kind: 12 reads the first chart cell, 5 reads
          // the form control value, and any other object gives 0.
          if (device.kind == 12) {
            return ValueUtil.parseNumber(((ChartRenderer)device.behavior.renderer).cells[0]);
          }
          else if (device.kind == 5) {
            return ((FormControl)device.behavior.renderer).value;
          }
          return 0;
        case  15:  // s
          // Parses the name of the current frame, so a frame named "3" reads as 3.
          return ValueUtil.parseNumber(device.frameNames[device.frameIndex]);
        case  6:   // mx
          return device.scaleX;
        case  8:   // my
          return device.scaleY;
        case  16:  // mousedown
          // Mouse and key kinds report a state only while the matching main-frame field points at
          // this object; for any other object they read 0.
          return (device.applet.SimMainF.cursorTarget == device ? device.applet.SimMainF.mouseDownState : 0);
        case  17:  // mouseclick
          return (device.applet.SimMainF.cursorTarget == device ? device.applet.SimMainF.mouseClickState : 0);
        case  24:  // mousex
          return device.applet.SimMainF.pointCoord(device, 0);
        case  25:  // mousey
          return device.applet.SimMainF.pointCoord(device, 1);
        case  18:  // mouseselect
          return (device.applet.SimMainF.focusObj == device ? 1 : 0);
        case  19:  // mousedrag
          return (device.applet.SimMainF.draggedObj == device ? 1 : 0);
        case  23:  // mouseover
          // Bit 0x40 of the object's flags drives mouseover.
          return ((device.flags & 0x40) != 0 ? 1 : 0);
        case  20:  // keydown
          return (device.applet.SimMainF.keyDownObj == device ? ValueUtil.parseNumber(device.applet.SimMainF.keyDownName) : 0);
        case  21:
          return (device.applet.SimMainF.keyTarget == device ? ValueUtil.parseNumber(device.applet.SimMainF.charKey) : 0);
        case  22:  // keyup
          return (device.applet.SimMainF.keyUpObj == device ? ValueUtil.parseNumber(device.applet.SimMainF.keyUpName) : 0);
        case  26:  // simstart
          // simstart reads 1 while the applet's g_RunF flag is set.
          return (device.applet.g_RunF ? 1 : 0);
        case  27:  // simtime
          return device.applet.SimMainF.tickCount;
        case  13:  // n
          return 0;
        case  28:  // nowtime
          Calendar cal = Calendar.getInstance();
          // Packs the local time as HHMMSS in one number: 14:05:09 becomes 14*10000 + 5*100 + 9 =
          // 140509.
          return cal.get(Calendar.HOUR_OF_DAY) * 10000 + cal.get(Calendar.MINUTE) * 100 + cal.get(Calendar.SECOND);
        case  29:  // nowdate
          cal = Calendar.getInstance();
          // Packs the date as YYYYMMDD; Calendar months start at 0, hence the + 1.
          return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
      }
    }
    return 0;
  }

  /**
   * Indexed read with clamping: for a data variable with count 3, n = -1 reads element 0 and n = 5
   * reads element 2. Chart cells clamp the same way against cells.length, while other object kinds
   * ignore n and return getNumber().
   */
  double getNumberAt(int n) {
    if (data != null) {
      if (n < 0) {
        n = 0;
      }
      if (n >= data.count) {
        n = data.count - 1;
      }
      switch (data.valueType) {
        case 0:
          return data.doubleValues[n];
        case 1:
          return data.intValues[n];
        case 2:
          return ValueUtil.parseNumber(data.stringValues[n]);
        default:
          return 0;
      }
    }
    else if (kind == 14 && device.kind == 12) {
      if (n < 0) {
        n = 0;
      }
      int m = ((ChartRenderer)device.behavior.renderer).cells.length;
      if (n >= m) {
        n = m - 1;
      }
      return ValueUtil.parseNumber(((ChartRenderer)device.behavior.renderer).cells[n]);
    }
    else {
      return getNumber();
    }
  }

  /**
   * The t kind returns the raw text and chart d the first raw cell, with no numeric conversion;
   * other kinds format getNumber() with ValueUtil.toNumString. Returns "" when nothing is bound.
   */
  String getString() {
    if (data != null) {
      switch (data.valueType) {
        case 0:
          return ValueUtil.toNumString(data.doubleValues[0]);
        case 1:
          return ValueUtil.intToString(data.intValues[0]);
        case 2:
          return data.stringValues[0];
      }
    }
    else if (kind != 0) {
      if (kind == 10) {
        return device.text;
      }
      else if (kind == 14 && device.kind == 12) {
        return ((ChartRenderer)device.behavior.renderer).cells[0];
      }
      else {
        return ValueUtil.toNumString(getNumber());
      }
    }
    return "";
  }

  /**
   * String counterpart of getNumberAt with the same clamping; the t kind ignores n and always
   * returns the whole text.
   */
  String getStringAt(int n) {
    if (data != null) {
      if (n < 0) {
        n = 0;
      }
      if (n >= data.count) {
        n = data.count - 1;
      }
      switch (data.valueType) {
        case 0:
          return ValueUtil.toNumString(data.doubleValues[n]);
        case 1:
          return ValueUtil.intToString(data.intValues[n]);
        case 2:
          return data.stringValues[n];
      }
    }
    else if (kind != 0) {
      if (kind == 10) {
        return device.text;
      }
      else if (kind == 14 && device.kind == 12) {
        if (n < 0) {
          n = 0;
        }
        int m = ((ChartRenderer)device.behavior.renderer).cells.length;
        if (n >= m) {
          n = m - 1;
        }
        return ((ChartRenderer)device.behavior.renderer).cells[n];
      }
      else {
        return ValueUtil.toNumString(getNumber());
      }
    }
    return "";
  }

  /**
   * Array write. For chart cells and numeric data arrays the source values are used in order and
   * the last one repeats to fill the target: four cells written with {1, 2} end as the formatted
   * strings of 1, 2, 2, 2. Other object kinds take only val[0] through setNumber. Each element is
   * compared first, so rewriting equal values leaves dirty unset and sends no notification.
   */
  void writeDoubles(double val[]) {
    int n, m;
    double value;
    String str, dat[];
    if (data == null) {
      // 機器の状態値の場合
      if (kind == 14 && device.kind == 12) {
        n = 0;
        value = 0;
        str = "";

        m = ((ChartRenderer)device.behavior.renderer).cells.length;
        for (int i = 0; i < m; i++) {
          if (n < val.length) {
            value = val[n++];
            str = ValueUtil.toNumString(value);
          }
          if (!((ChartRenderer)device.behavior.renderer).cells[i].equals(str)) {
            ((ChartRenderer)device.behavior.renderer).cells[i] = str;
            dirty = true;
          }
        }
        // The chart path flags the renderer's behaviour and calls markDirty(115) on the object,
        // instead of notifying a data variable.
        if (dirty) {
          device.behavior.dirty = true;
          device.markDirty(115);
        }
      }
      else {
        setNumber(val[0]);
      }
    }
    else {
      // データ変数の場合
      switch (data.valueType) {
        case 0:
          n = 0;
          value = 0;
          double[] doubles = data.doubleValues;
          for (int i = 0; i < doubles.length; i++) {
            if (n < val.length) {
              value = val[n++];
            }
            if (doubles[i] != value) {
              doubles[i] = value;
              dirty = true;
            }
          }
          break;
        case 1:
          n = 0;
          value = 0;
          int[] ints = data.intValues;
          for (int i = 0; i < ints.length; i++) {
            if (n < val.length) {
              // The cast truncates before comparing, so after writing 2.9 into an int array
              // (stored as 2), a later write of 2.1 counts as unchanged.
              value = (int)val[n++];
            }
            if (ints[i] != value) {
              ints[i] = (int)value;
              dirty = true;
            }
          }
          break;
        case 2:
          n = 0;
          value = 0;
          str = "";
          dat = data.stringValues;
          for (int i = 0; i < dat.length; i++) {
            // 値の範囲外の要素はそのまま
            if (i < val.length) {
              str = ValueUtil.toNumString(val[n++]);
              if (!dat[i].equals(str)) {
                dat[i] = str;
                dirty = true;
              }
            }
          }
          break;
      }
      // データ更新時の通知
      if (dirty) {
        dirty = false;
        data.notifyChanged();
      }
    }
  }

  /**
   * Same as writeDoubles with int input, except that the string data array is padded too: every
   * element beyond val takes the last formatted value.
   */
  void writeInts(int val[]) {
    int n, m, value;
    String str, dat[];
    if (data == null) {
      // 機器の状態値の場合
      if (kind == 14 && device.kind == 12) {
        n = 0;
        value = 0;
        str = "";
        m = ((ChartRenderer)device.behavior.renderer).cells.length;
        for (int i = 0; i < m; i++) {
          if (n < val.length) {
            value = val[n++];
            str = ValueUtil.intToString(value);
          }
          if (!((ChartRenderer)device.behavior.renderer).cells[i].equals(str)) {
            ((ChartRenderer)device.behavior.renderer).cells[i] = str;
            dirty = true;
          }
        }
        if (dirty) {
          device.behavior.dirty = true;
          device.markDirty(115);
        }
      }
      else {
        setNumber((double)val[0]);
      }
    }
    else {
      switch (data.valueType) {
        case 0:
          // doublesにデータ
          n = 0;
          value = 0;
          double[] doubles = data.doubleValues;
          for (int i = 0; i < doubles.length; i++) {
            if (n < val.length) {
              value = val[n++];
            }
            if (doubles[i] != value) {
              doubles[i] = value;
              dirty = true;
            }
          }
          break;
        case 1:
          // intsにデータ
          n = 0;
          value = 0;
          int[] ints = data.intValues;
          for (int i = 0; i < ints.length; i++) {
            if (n < val.length) {
              value = val[n++];
            }
            if (ints[i] != value) {
              ints[i] = value;
              dirty = true;
            }
          }
          break;
        case 2:
          // stringsにデータ
          n = 0;
          value = 0;
          str = "";
          dat = data.stringValues;
          for (int i = 0; i < dat.length; i++) {
            if (n < val.length) {
              str = ValueUtil.toNumString(val[n++]);
            }
            if (!dat[i].equals(str)) {
              dat[i] = str;
              dirty = true;
            }
          }
          break;
      }
      // データ更新時の通知
      if (dirty) {
        dirty = false;
        data.notifyChanged();
      }
    }
  }

  /**
   * String input: numeric targets parse each string with ValueUtil.parseNumber or parseInt, and
   * the last parsed value repeats across the remaining elements. Other object kinds take only
   * val[0] through setString.
   */
  void writeStrings(String val[]) {
    int n, m;
    double value;
    String str, dat[];
    if (data == null) {
      // 機器の状態値の場合
      if (kind == 14 && device.kind == 12) {
        n = 0;
        str = "";
        m = ((ChartRenderer)device.behavior.renderer).cells.length;
        for (int i = 0; i < m; i++) {
          if (n < val.length) {
            str = val[n++];
          }
          if (!((ChartRenderer)device.behavior.renderer).cells[i].equals(str)) {
            ((ChartRenderer)device.behavior.renderer).cells[i] = str;
            dirty = true;
          }
        }
        if (dirty) {
          device.behavior.dirty = true;
          device.markDirty(115);
        }
      }
      else {
        setString(val[0]);
      }
    }
    else {
      switch (data.valueType) {
        case 0:
          // doublesにデータ
          n = 0;
          value = 0;
          double[] doubles = data.doubleValues;
          for (int i = 0; i < doubles.length; i++) {
            if (n < val.length) {
              value = ValueUtil.parseNumber(val[n++]);
            }
            if (doubles[i] != value) {
              doubles[i] = value;
              dirty = true;
            }
          }
          break;
        case 1:
          // intsにデータ
          n = 0;
          value = 0;
          int[] ints = data.intValues;
          for (int i = 0; i < ints.length; i++) {
            if (n < val.length) {
              value = ValueUtil.parseInt(val[n++]);
            }
            if (ints[i] != value) {
              ints[i] = (int)value;
              dirty = true;
            }
          }
          break;
        case 2:
          // stringsにデータ
          n = 0;
          str = "";
          dat = data.stringValues;
          for (int i = 0; i < dat.length; i++) {
            if (n < val.length) {
              str = val[n++];
            }
            if (!dat[i].equals(str)) {
              dat[i] = str;
              dirty = true;
            }
          }
          break;
      }
      // データ更新時の通知
      if (dirty) {
        dirty = false;
        data.notifyChanged();
      }
    }
  }

  /**
   * Broadcast write: all data.count elements get the same value, e.g. setNumber(5) on a
   * three-element array gives {5, 5, 5}, with one notification if any changed. For object bindings
   * only the kinds listed below are writable; others such as w, h, c or the mouse and key kinds
   * are ignored.
   */
  void setNumber(double value) {
    int m;
    String str;
    if (data != null) {
      // データ変数の場合
      switch (data.valueType) {
        case 0:
          for (int i = 0; i < data.count; i++) {
            if (data.doubleValues[i] != value) {
              data.doubleValues[i] = value;
              dirty = true;
            }
          }
          break;
        case 1:
          for (int i = 0; i < data.count; i++) {
            if (data.intValues[i] != (int)value) {
              data.intValues[i] = (int)value;
              dirty = true;
            }
          }
          break;
        case 2:
          str = ValueUtil.toNumString(value);
          for (int i = 0; i < data.count; i++) {
            if (!data.stringValues[i].equals(str)) {
              data.stringValues[i] = str;
              dirty = true;
            }
          }
          break;
      }
      // データ更新時の通知
      if (dirty) {
        dirty = false;
        data.notifyChanged();
      }
    }
    else if (kind != 0) {
      // 機器の状態値の場合
      switch (kind) {
        case  1:   // p
          device.setFrameTime(value);
          break;
        case  2:   // x
          device.setPosX(value);
          break;
        case  3:   // y
          device.setPosY(value);
          break;
        case  4:   // r
          device.setOpacity((int)value);
          break;
        case  5:   // a
          device.setAngle(value);
          break;
        case  6:   // mx
          device.setScaleX(value);
          break;
        case  8:   // my
          device.setScaleY(value);
          break;
        case  14:  // d
          if (device.kind == 12) {
            str = "";
            str = ValueUtil.toNumString(value);
            m = ((ChartRenderer)device.behavior.renderer).cells.length;
            for (int i = 0; i < m; i++) {
              if (!((ChartRenderer)device.behavior.renderer).cells[i].equals(str)) {
                ((ChartRenderer)device.behavior.renderer).cells[i] = str;
                dirty = true;
              }
            }
          }
          else if (device.kind == 5) {
            if (((FormControl)device.behavior.renderer).value != (int)value) {
              ((FormControl)device.behavior.renderer).value = (int)value;
              dirty = true;
            }
          }
          if (dirty) {
            device.behavior.dirty = true;
            device.markDirty(115);
          }
          break;
        case  15:  // s
          str = ValueUtil.toNumString(value);
          // Frame names are compared case-insensitively with the formatted number, and the first
          // match wins; when no name matches, nothing changes.
          for (int i = 0; i < device.frameNames.length; i++) {
            if (device.frameNames[i].equalsIgnoreCase(str)) {
              // 現在と異なるフレームの場合だけ処理
              if (device.frameTime != i) {
                // 時間のセット
                device.setFrameTimeQuiet(i);
                device.lastTime = i;
                device.refreshFrameTime();
                // フレームの即時反映
                device.applyFrame(0);
              }
              break;
            }
          }
          break;
        case  10:  // t
          device.setText(ValueUtil.toNumString(value));
          break;
      }
    }
  }

  /**
   * Indexed write: a change sets dirty, and notifyChanged fires only when the last index count - 1
   * is written or when an out-of-range index is passed, which flushes any pending change. Writing
   * indices 0, 1, 2 of a three-element array therefore notifies once, at index 2. Chart cells
   * clamp n instead; other object kinds fall back to setNumber and ignore n.
   */
  void setNumberAt(int n, double value) {
    if (data != null) {
      // データ変数の場合
      if (n < 0 || n >= data.count) {
        if (dirty) {
          dirty = false;
          data.notifyChanged();
        }
        return;
      }
      switch (data.valueType) {
        case 0:
          if (data.doubleValues[n] != value) {
            data.doubleValues[n] = value;
            dirty = true;
          }
          break;
        case 1:
          if (data.intValues[n] != (int)value) {
            data.intValues[n] = (int)value;
            dirty = true;
          }
          break;
        case 2:
          if (!data.stringValues[n].equals(ValueUtil.toNumString(value))) {
            data.stringValues[n] = ValueUtil.toNumString(value);
            dirty = true;
          }
          break;
      }
      // 最後の要素の更新時に通知
      if (n == data.count - 1 && dirty) {
        dirty = false;
        data.notifyChanged();
      }
    }
    else if (kind == 14 && device.kind == 12) {
      String str = ValueUtil.toNumString(value);
      if (n < 0) {
        n = 0;
      }
      int l = ((ChartRenderer)device.behavior.renderer).cells.length;
      if (n >= l) {
        n = l - 1;
      }
      if (!((ChartRenderer)device.behavior.renderer).cells[n].equals(str)) {
        ((ChartRenderer)device.behavior.renderer).cells[n] = str;
        dirty = true;
      }
      if (dirty) {
        device.behavior.dirty = true;
        device.markDirty(115);
      }
    }
    else if (kind != 0) {
      setNumber(value);
    }
  }

  /**
   * String broadcast: numeric arrays store the parsed value in every element, string arrays the
   * string itself. For objects, t sets the text, chart d fills every cell with str, and any other
   * kind parses str and goes through setNumber.
   */
  void setString(String str) {
    String dat[];
    if (data != null) {
      // データ変数の場合
      switch (data.valueType) {
        case 0:
          for (int i = 0; i < data.count; i++) {
            if (data.doubleValues[i] != ValueUtil.parseNumber(str)) {
              data.doubleValues[i] = ValueUtil.parseNumber(str);
              dirty = true;
            }
          }
          break;
        case 1:
          for (int i = 0; i < data.count; i++) {
            if (data.intValues[i] != ValueUtil.parseInt(str)) {
              data.intValues[i] = ValueUtil.parseInt(str);
              dirty = true;
            }
          }
          break;
        case 2:
          for (int i = 0; i < data.count; i++) {
            if (!data.stringValues[i].equals(str)) {
              data.stringValues[i] = str;
              dirty = true;
            }
          }
          break;
      }
      // データ更新時の通知
      if (dirty) {
        dirty = false;
        data.notifyChanged();
      }
    }
    else if (kind != 0) {
      // 機器の状態値の場合
      if (kind == 10) {
        device.setText(str);
      }
      else if (kind == 14 && device.kind == 12) {
        dat = ((ChartRenderer)device.behavior.renderer).cells;
        for (int i = 0; i < dat.length; i++) {
          if (!dat[i].equals(str)) {
            dat[i] = str;
            dirty = true;
          }
        }
        if (dirty) {
          device.behavior.dirty = true;
          device.markDirty(115);
        }
      }
      else {
        setNumber(ValueUtil.parseNumber(str));
      }
    }
  }

  /**
   * String counterpart of setNumberAt with the same deferred notification and clamping; other
   * object kinds fall back to setString and ignore n.
   */
  void setStringAt(int n, String str) {
    if (data != null) {
      // データ変数の場合
      if (n < 0 || n >= data.count) {
        if (dirty) {
          dirty = false;
          data.notifyChanged();
        }
        return;
      }
      switch (data.valueType) {
        case 0:
          if (data.doubleValues[n] != ValueUtil.parseNumber(str)) {
            data.doubleValues[n] = ValueUtil.parseNumber(str);
            dirty = true;
          }
          break;
        case 1:
          if (data.intValues[n] != ValueUtil.parseInt(str)) {
            data.intValues[n] = ValueUtil.parseInt(str);
            dirty = true;
          }
          break;
        case 2:
          if (!data.stringValues[n].equals(str)) {
            data.stringValues[n] = str;
            dirty = true;
          }
          break;
      }
      // 最後の要素の更新時に通知
      if (n == data.count - 1 && dirty) {
        dirty = false;
        data.notifyChanged();
      }
    }
    else if (kind == 14 && device.kind == 12) {
      String dat[] = ((ChartRenderer)device.behavior.renderer).cells;
      if (n < 0) {
        n = 0;
      }
      int l = dat.length;
      if (n >= l) {
        n = l - 1;
      }
      if (!dat[n].equals(str)) {
        dat[n] = str;
        dirty = true;
      }
      if (dirty) {
        device.behavior.dirty = true;
        device.markDirty(115);
      }
    }
    else if (kind != 0) {
      setString(str);
    }
  }

  /**
   * Reports an element count only for a data variable whose dimCount is nonzero; other data
   * variables and all object bindings report 0.
   */
  int getCount() {
    if (data != null && data.dimCount != 0) {
      return data.count;
    }
    return 0;
  }

  // イベント発生時に通知するAppletを設定
  void setWatch(Applet applet, int id) {
    // A nonzero id registers the applet with that id; an applet already registered keeps its first
    // id, since the duplicate check looks at the applet only. An id of 0 unregisters it, and both
    // lists are dropped after the last removal, so watcher being null means nobody is watching.
    if (id != 0) {
      // Setting
      if (watcher == null) {
        watcher = new ObjectList();
        watchEvents = new IntList();
      }
      if (watcher.indexOf(applet) == -1) {
        watcher.add(applet);       // setWatch照会Appletを登録
        watchEvents.add(id);  // イベント種別を登録
      }
    }
    else {
      // Releasing
      if (watcher == null) {
        // Releasing with nothing registered only prints a message to standard output and returns.
        System.out.println("CommToV: Watchは、すでに解除されています。");
        return;
      }
      int pos = watcher.indexOf(applet);
      if (pos != -1) {
        watcher.removeAt(pos);       // setWatch照会Appletを削除
        watchEvents.removeAt(pos);  // イベント種別を削除
        if (watcher.size == 0) {
          watcher = null;
          watchEvents = null;
        }
      }
    }
  }

  // イベントの種別からBindのAppletクラスに通知
  public void dispatchEvent(int eid) {
    // With a nonzero eid the walk starts at this binding and stops at the first one whose kind
    // equals eid, so calling it on the chain head reaches every match; bindings before this one
    // are never visited. Each watching applet receives an ActionEvent whose id is the id it
    // registered, not eid, with itself as source and a null command. The recursion then continues
    // after the match, so later bindings of that kind are notified too. An eid of 0 notifies only
    // this binding's watchers.
    SimBinding b = this;
    // イベント種別が対応したビンディングを探す
    if (eid != 0) {
      while (b != null && b.kind != eid) {
        b = b.next;
      }
      if (b == null) {
        return;
      }
    }
    // Appletクラスに通知
    if (b.watcher != null) {
      for (int i = 0; i < b.watcher.size; i++) {
        // Items are stored as plain objects and cast back to Applet, which setWatch takes as its
        // parameter type.
        Component comp = (Applet)b.watcher.items[i];  // 通知対象Applet
        int cmid = b.watchEvents.items[i];         // 通知イベント種別
        comp.dispatchEvent(new ActionEvent(comp, cmid, null));
      }
    }
    // 同じ種別の後続のBindにも通知
    if (eid != 0 && b.next != null) {
      b.next.dispatchEvent(eid);
    }
  }
}
