/*
 * Holds one user variable, either a scalar or an array of doubles, ints or strings, plus pending
 * arrays for values to apply later. load fills it from a VALUE record, and setCount and
 * setValueType resize or convert the arrays while keeping the values. clear, copyFrom and
 * applyPending write values and call notifyChanged once, only if something actually changed.
 * notifyChanged calls refresh, which marks the owner, dispatches to each binding and pushes to the
 * connector, and then solves at most one dependent equation.
 */
package lanlezo;

import java.io.DataInputStream;
import java.io.IOException;

// ユーザー変数（スカラー／配列）のデータ
public class ValueData {
  SimObject owner;            // 変数を持つオブジェクト
  byte    valueType = 0;      // 0:double 1:int 2:String
  byte    flags = 0;          // bit0:方程式で決まる bit1:値の供給元 0x80:計算中マーク
  int     count = 0;          // 要素数
  int     dimCount = 0;       // 次元数（0=単純変数）
  int     dims[] = new int[0]; // 各次元の大きさ（最後の次元はcountから決まる）
  /**
   * Only the array matching valueType is allocated; the other two stay null.
   */
  double  doubleValues[] = null;
  int     intValues[] = null;
  String  stringValues[] = null;
  boolean countSettable = false;  // パラメータで要素数を設定できる
  int     sizeLimit = 65536;  // 最大要素数
  SimBinding listener = null; // Bindのリスト
  int     equationIndices[] = null; // この変数を使う方程式（owner.equationsの番号）
  int     connectorIndex = -1;     // 接続点（owner.connectorsの番号）、-1はなし
  int     slot;               // 方程式計算用
  int     linkIds[] = null;

  // 次のフレームで反映する値
  boolean hasNewValues = false;
  int     queueIndex = 65536;
  /**
   * changed[i] marks a pending value for element i in the matching new... array. setCount
   * reallocates both, so any pending values are dropped.
   */
  boolean changed[] = null;
  double  newDoubleValues[] = null;
  int     newIntValues[] = null;
  String  newStringValues[] = null;

  public ValueData(SimObject owner) {
    this.owner = owner;
  }

  // 複製
  public ValueData(SimObject owner, ValueData src) {
    this.owner = owner;
    valueType = src.valueType;
    flags = src.flags;
    dimCount = src.dimCount;
    // dims is cloned because setCount rewrites its last entry, while equationIndices and linkIds
    // stay shared with src.
    dims = src.dims.clone();
    countSettable = src.countSettable;
    sizeLimit = src.sizeLimit;
    equationIndices = src.equationIndices;
    connectorIndex = src.connectorIndex;
    linkIds = src.linkIds;
    // setCount allocates fresh arrays of the copied type before the values are copied in.
    setCount(src.count);
    switch (valueType) {
      case 0:
        System.arraycopy(src.doubleValues, 0, doubleValues, 0, count);
        break;
      case 1:
        System.arraycopy(src.intValues, 0, intValues, 0, count);
        break;
      case 2:
        System.arraycopy(src.stringValues, 0, stringValues, 0, count);
        break;
    }
  }

  // VALUEレコードの読み込み
  void load(DataInputStream in) throws IOException {
    try {
      valueType = in.readByte();
      flags = in.readByte();
      // The 0x04 bit is moved into countSettable and cleared, so flags keeps only the other bits.
      countSettable = (flags & 4) != 0;
      flags = (byte)(flags & ~4);
      int n = in.readInt();
      dimCount = in.readInt();
      dims = new int[dimCount];
      for (int i = 0; i < dimCount; i++) {
        dims[i] = in.readInt();
      }
      // count can end up below n when n exceeds sizeLimit. The loop still reads all n values,
      // which keeps the stream aligned, but it stores only the first count.
      setCount(n);
      for (int i = 0; i < n; i++) {
        switch (valueType) {
          case 0:
            double d = in.readDouble();
            if (i < count) {
              doubleValues[i] = d;
            }
            break;
          case 1:
            int v = in.readInt();
            if (i < count) {
              intValues[i] = v;
            }
            break;
          case 2:
            String s = in.readUTF();
            if (i < count) {
              stringValues[i] = s;
            }
            break;
        }
      }
      equationIndices = new int[in.readInt()];
      for (int i = 0; i < equationIndices.length; i++) {
        equationIndices[i] = in.readInt();
      }
      connectorIndex = in.readInt();
    }
    catch (IOException e) {
      e.printStackTrace();
      throw e;
    }
  }

  // 型の変更（値は変換して残す）
  void setValueType(byte type) {
    if (type == valueType) {
      return;
    }
    // Each element is kept both as a double and as a string, so any target type can be filled. For
    // example, a double 2.7 becomes the int 2 through the cast.
    double d[] = new double[count];
    String s[] = new String[count];
    for (int i = 0; i < count; i++) {
      switch (valueType) {
        case 0:
          d[i] = doubleValues[i];
          s[i] = ValueUtil.toNumString(d[i]);
          break;
        case 1:
          d[i] = intValues[i];
          s[i] = ValueUtil.intToString(intValues[i]);
          break;
        case 2:
          s[i] = stringValues[i];
          d[i] = ValueUtil.parseNumber(s[i]);
          break;
      }
    }
    valueType = type;
    // Nulling all three arrays stops setCount from copying a leftover array of the new type, so it
    // allocates zeroed arrays of count elements.
    doubleValues = null;
    intValues = null;
    stringValues = null;
    setCount(count);
    for (int i = 0; i < count; i++) {
      switch (valueType) {
        case 0:
          doubleValues[i] = d[i];
          break;
        case 1:
          intValues[i] = (int)d[i];
          break;
        case 2:
          stringValues[i] = s[i];
          break;
      }
    }
  }

  // 要素数の変更（残る要素の値はそのまま、増えた要素は0か""）
  void setCount(int n) {
    // Requests above sizeLimit are clamped without notice, so callers must read count afterwards.
    if (n > sizeLimit) {
      n = sizeLimit;
    }
    switch (valueType) {
      case 0:
        double d[] = new double[n];
        if (doubleValues != null) {
          System.arraycopy(doubleValues, 0, d, 0, Math.min(doubleValues.length, n));
        }
        doubleValues = d;
        newDoubleValues = new double[n];
        break;
      case 1:
        int v[] = new int[n];
        if (intValues != null) {
          System.arraycopy(intValues, 0, v, 0, Math.min(intValues.length, n));
        }
        intValues = v;
        newIntValues = new int[n];
        break;
      case 2:
        String s[] = new String[n];
        int m = 0;
        if (stringValues != null) {
          m = Math.min(stringValues.length, n);
          System.arraycopy(stringValues, 0, s, 0, m);
        }
        // New string slots get "" instead of null, which clear, copyFrom and applyPending rely on
        // when they call equals.
        for (int i = m; i < n; i++) {
          s[i] = "";
        }
        stringValues = s;
        newStringValues = new String[n];
        break;
    }
    changed = new boolean[n];
    count = n;
    // The last dimension takes up the element count. With dims {3, x} and n = 7, stride is 3 and
    // the last dimension becomes 7 / 3 = 2.
    if (dimCount != 0) {
      int stride = 1;
      for (int k = 0; k < dimCount - 1; k++) {
        stride *= dims[k];
      }
      dims[dimCount - 1] = n / stride;
    }
  }

  // 値の変更を通知し、この変数を使う方程式を解く
  void notifyChanged() {
    refresh();
    // Equations are tried in the order of equationIndices, and only the first whose evaluate
    // returns true is solved.
    if (equationIndices != null) {
      for (int i = 0; i < equationIndices.length; i++) {
        Equation eq = owner.equations[equationIndices[i]];
        if (eq.evaluate()) {
          eq.solveWith(null, null);
          break;
        }
      }
    }
  }

  // 値の変更を通知（表示・Bind先・接続先）、方程式は解かない
  void refresh() {
    owner.markDirty(115);
    for (SimBinding b = listener; b != null; b = b.next) {
      b.dispatchEvent(0);
    }
    if (connectorIndex != -1) {
      // Each push to the connector gets a new empty ObjectList.
      owner.connectors[connectorIndex].applyValue(this, new ObjectList());
    }
  }

  // 値を0か""に戻す
  void clear() {
    boolean dirty = false;
    for (int i = 0; i < count; i++) {
      switch (valueType) {
        case 0:
          if (doubleValues[i] != 0) {
            doubleValues[i] = 0;
            dirty = true;
          }
          break;
        case 1:
          if (intValues[i] != 0) {
            intValues[i] = 0;
            dirty = true;
          }
          break;
        case 2:
          if (!stringValues[i].equals("")) {
            stringValues[i] = "";
            dirty = true;
          }
          break;
      }
    }
    // Listeners and equations run only if at least one element was non-zero or non-empty.
    if (dirty) {
      notifyChanged();
    }
  }

  // 接続先の値（型・要素数・値）を取り込む
  void copyFrom(ValueData src) {
    boolean dirty = false;
    // Type is converted first and count adjusted next, so the element loop compares arrays of the
    // same kind and length. One notifyChanged covers all three kinds of change.
    if (valueType != src.valueType) {
      setValueType(src.valueType);
      dirty = true;
    }
    if (count != src.count) {
      setCount(src.count);
      dirty = true;
    }
    for (int i = 0; i < count; i++) {
      switch (valueType) {
        case 0:
          if (doubleValues[i] != src.doubleValues[i]) {
            doubleValues[i] = src.doubleValues[i];
            dirty = true;
          }
          break;
        case 1:
          if (intValues[i] != src.intValues[i]) {
            intValues[i] = src.intValues[i];
            dirty = true;
          }
          break;
        case 2:
          if (!stringValues[i].equals(src.stringValues[i])) {
            stringValues[i] = src.stringValues[i];
            dirty = true;
          }
          break;
      }
    }
    if (dirty) {
      notifyChanged();
    }
  }

  // 持ち主が削除されていなければ有効
  boolean isActive() {
    // The variable becomes inactive once its owner or any ancestor on the parent chain is removed.
    for (SimObject obj = owner; obj != null; obj = obj.parent) {
      if (obj.removed) {
        return false;
      }
    }
    return true;
  }

  // 予約された値の反映
  void applyPending() {
    boolean dirty = false;
    for (int i = 0; i < count; i++) {
      if (changed[i]) {
        // The flag is cleared even when the pending value equals the current one, so each pending
        // value is applied at most once.
        changed[i] = false;
        switch (valueType) {
          case 0:
            if (doubleValues[i] != newDoubleValues[i]) {
              doubleValues[i] = newDoubleValues[i];
              dirty = true;
            }
            break;
          case 1:
            if (intValues[i] != newIntValues[i]) {
              intValues[i] = newIntValues[i];
              dirty = true;
            }
            break;
          case 2:
            if (!stringValues[i].equals(newStringValues[i])) {
              stringValues[i] = newStringValues[i];
              dirty = true;
            }
            break;
        }
      }
    }
    if (dirty) {
      notifyChanged();
    }
  }
}
