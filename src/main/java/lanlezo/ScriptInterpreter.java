/*
 * Runs one line of an object's script per call. execute reads the whole script text from the
 * archive under a lock, picks line infoPointer, and sends it to assignment, solve, copy/delete or
 * an error report. value, termEnd and term evaluate the right-hand sides and arguments into either
 * a Double or a String. number and text convert between those two types as each operation needs.
 */
package lanlezo;

// オブジェクトのスクリプトの実行（スレッドごとに1つ、再入可）
//   スクリプト: 00.datの "<getPath()>!S" 項目（UTF文字列）、1行1文、infoPointerが行番号(0～)
//   名前 = 値          SimBindingで解決できる名前（変数、"機器@変数"、x,y等の属性）に代入
//   solve 値, 値, ...  評価中の方程式（index == 行番号）に係数を渡す（Equation.solveWith）
//   copy 子の名前      その子の実行時の複製を要求（SceneEngine.pendingAdds）
//   delete 子の名前    その子の削除を要求
//   値: 数値、"文字列"、Bind名、またはそれらを + - * / で結んだもの（演算子は1つまで）
public class ScriptInterpreter {
  Applet1 applet;

  void execute(SimObject owner, int infoPointer) {
    int idx = owner.loader.indexOf(owner.getPath() + "!S");
    if (idx == -1) {
      applet.PrintErr(owner, "スクリプトがありません。");
      return;
    }
    // 項目の先頭のUTF文字列（読み取り位置は他のスレッドと共有なので読む間はロック）
    String text;
    synchronized (owner.loader) {
      owner.loader.setPosition(idx, 0);
      text = owner.loader.readUTF(idx);
    }
    String line = ValueUtil.getLineAt(text, infoPointer).trim();
    if (line.length() == 0) {
      return;
    }

    int pos = line.indexOf('=');
    // An '=' anywhere past the first character makes the line an assignment, and this test runs
    // before the solve, copy and delete tests.
    if (pos > 0) {
      // 代入
      String name = line.substring(0, pos).trim();
      SimBinding bind = new SimBinding(owner, name);
      if (bind.device == null) {
        applet.PrintErr(owner, name + " が見つかりません。");
        return;
      }
      Object val = value(owner, line.substring(pos + 1));
      // The result type picks the setter: a String result uses setString, and any other result is
      // a Double passed to setNumber.
      if (val instanceof String) {
        bind.setString((String)val);
      }
      else {
        bind.setNumber(((Double)val).doubleValue());
      }
      bind.detach();
      return;
    }

    if (line.regionMatches(true, 0, "solve ", 0, 6)) {
      // 方程式の係数
      for (int i = 0; owner.equations != null && i < owner.equations.length; i++) {
        Equation eq = owner.equations[i];
        // The equation is found by matching its index to this line number, so a solve line only
        // works on a line that has an equation registered for it.
        if (eq.index == infoPointer) {
          String items[] = line.substring(6).split(",", -1);
          // The array is at least coefCount long, so missing trailing coefficients stay 0:
          // coefCount 3 and "solve 1, 2" give {1, 2, 0}. The split keeps empty items, and each of
          // them is still evaluated.
          double coeffs[] = new double[Math.max(items.length, eq.coefCount)];
          for (int j = 0; j < items.length; j++) {
            coeffs[j] = number(value(owner, items[j]));
          }
          eq.solveWith(coeffs, null);
          return;
        }
      }
      applet.PrintErr(owner, "方程式がありません。 " + line);
      return;
    }

    boolean copy = line.regionMatches(true, 0, "copy ", 0, 5);
    if (copy || line.regionMatches(true, 0, "delete ", 0, 7)) {
      // 実行時の複製（対象, 対象）・削除（対象, null）をSceneEngineに要求
      String name = line.substring(copy ? 5 : 7).trim();
      SimObject target = owner.findChild(name);
      if (target == null) {
        applet.PrintErr(owner, name + " が見つかりません。");
        return;
      }
      SceneEngine engine = applet.SimMainF;
      if (engine.pendingAdds == null) {
        engine.pendingAdds = new ObjectList();
      }
      // 同じ要求が待っていれば追加しない（クリックの行は1回のクリックで2回実行される）
      for (int i = 0; i < engine.pendingAdds.size; i += 2) {
        if (engine.pendingAdds.items[i] == target && (engine.pendingAdds.items[i + 1] != null) == copy) {
          return;
        }
      }
      // pendingAdds holds pairs: the target, then the target again for a copy or null for a
      // delete. The check above compares both the target and the kind of request.
      engine.pendingAdds.add(target);
      engine.pendingAdds.add(copy ? target : null);
      return;
    }
    applet.PrintErr(owner, "スクリプトエラー " + line);
  }

  // 値の評価（結果はDoubleかString）
  Object value(SimObject owner, String str) {
    // The text is split at the end of the first term, and the rest starts with the operator. For
    // example, "2 * 3" gives term "2", operator '*' and term "3", so the result is 6.0.
    str = str.trim();
    int pos = termEnd(str);
    Object a = term(owner, str.substring(0, pos));
    String rest = str.substring(pos).trim();
    if (rest.length() == 0) {
      return a;
    }
    char op = rest.charAt(0);
    Object b = term(owner, rest.substring(1));
    // '+' joins text when either side is a String, and turns a number into text through
    // toNumString.
    if (op == '+' && (a instanceof String || b instanceof String)) {
      return text(a) + text(b);
    }
    switch (op) {
      case '+':
        return number(a) + number(b);
      case '-':
        return number(a) - number(b);
      case '*':
        return number(a) * number(b);
      case '/':
        return number(a) / number(b);
    }
    // Any other operator character returns the first term unchanged.
    return a;
  }

  // 最初の項の終わり
  int termEnd(String str) {
    // A quoted term ends just after its closing quote, or at the end of the text if the quote is
    // never closed.
    if (str.startsWith("\"")) {
      int i = str.indexOf('"', 1);
      return (i == -1 ? str.length() : i + 1);
    }
    // Scanning starts at index 1, so a leading sign belongs to the term. num keeps an exponent
    // sign inside a number: in "1e-5*2" the '-' after 'e' is passed over, and the term ends at the
    // '*', index 4.
    boolean num = str.length() > 0 && "0123456789.+-".indexOf(str.charAt(0)) != -1;
    for (int i = 1; i < str.length(); i++) {
      char ch = str.charAt(i);
      if (ch == '*' || ch == '/') {
        return i;
      }
      // 1e-5 の符号は数値の一部
      if ((ch == '+' || ch == '-') && !(num && (str.charAt(i - 1) == 'e' || str.charAt(i - 1) == 'E'))) {
        return i;
      }
    }
    return str.length();
  }

  // 項の値: 数値、"文字列"、Bind名
  Object term(SimObject owner, String str) {
    str = str.trim();
    if (str.startsWith("\"")) {
      int i = str.indexOf('"', 1);
      return str.substring(1, (i == -1 ? str.length() : i));
    }
    // An empty text, or one starting with a digit, '.', '+' or '-', is parsed as a number.
    // Anything else is taken as a binding name.
    if (str.length() == 0 || "0123456789.+-".indexOf(str.charAt(0)) != -1) {
      return ValueUtil.parseNumber(str);
    }
    SimBinding bind = new SimBinding(owner, str);
    if (bind.device == null) {
      applet.PrintErr(owner, str + " が見つかりません。");
      // An unknown name is reported and then counts as 0.0, so evaluation goes on.
      return 0.0;
    }
    Object val;
    // A binding with value data is a string when its valueType is 2. A binding without value data
    // is a string only when its kind is 10.
    if (bind.data != null ? bind.data.valueType == 2 : bind.kind == 10) {
      val = bind.getString();
    }
    else {
      val = bind.getNumber();
    }
    bind.detach();
    return val;
  }

  /**
   * number parses a String and unboxes a Double, and text does the reverse. Together they let
   * value mix both kinds of operand.
   */
  double number(Object val) {
    if (val instanceof String) {
      return ValueUtil.parseNumber((String)val);
    }
    return ((Double)val).doubleValue();
  }

  String text(Object val) {
    if (val instanceof String) {
      return (String)val;
    }
    return ValueUtil.toNumString(((Double)val).doubleValue());
  }
}
