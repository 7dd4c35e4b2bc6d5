/*
 * Static helpers for the rest of the program: a lookup of lowercase attribute names, line and
 * blank handling for text, a lenient number parser, number formatters, conversion between packed
 * RGB and packed hue/saturation/value colours, and the geometry for a smooth polyline. Two tables
 * are shared state. attrNames is filled the first time findAttrIndex is called. sqrtTable must be
 * built by initSqrtTable before fastSqrt reads it. Several calls chain together: parseInt goes
 * through parseNumber and toIntBits, and toNumString and an empty pattern in formatWithPattern
 * hand off to formatWithDigits, which writes its digits with formatFixed. mergeHsl checks its
 * input against hslToRgb, and computeSmoothControl collects three points for computeControlPoint.
 */
package lanlezo;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Holds only static methods and static tables, so all callers share the same lookup state.
 */
class ValueUtil {
   /**
    * Square roots in fixed point, scaled by 32768, for the integers 0 to 32767; it stays null
    * until initSqrtTable runs.
    */
   static int sqrtTable[] = null;
   /**
    * Set before the table is filled, so the names are built only on the first lookup.
    */
   static boolean attrsInitialized = false;
   /**
    * Has 128 slots for the 83 names listed in initAttrNames; the padding after them keeps the
    * length a power of two for the halving search.
    */
   static String[] attrNames = new String[128];

   static void initAttrNames() {
      int idx = 0;
      // The names must stay in ascending String.compareTo order, because findAttrIndex does a
      // binary search over them. A new name has to be inserted at its sorted place.
      attrNames[idx++] = "axislinecolor";
      attrNames[idx++] = "axislinetype";
      attrNames[idx++] = "axislinewidth";
      attrNames[idx++] = "backcolor1";
      attrNames[idx++] = "backcolor2";
      attrNames[idx++] = "backname";
      attrNames[idx++] = "backtype";
      attrNames[idx++] = "bold";
      attrNames[idx++] = "bottomoff";
      attrNames[idx++] = "changecolor1";
      attrNames[idx++] = "changecolor2";
      attrNames[idx++] = "colcount";
      attrNames[idx++] = "cole";
      attrNames[idx++] = "colname";
      attrNames[idx++] = "cols";
      attrNames[idx++] = "disptype";
      attrNames[idx++] = "fontcolor";
      attrNames[idx++] = "fontsize";
      attrNames[idx++] = "framelinecolor";
      attrNames[idx++] = "framelinetype";
      attrNames[idx++] = "framelinewidth";
      attrNames[idx++] = "hlinecolor";
      attrNames[idx++] = "hlinetype";
      attrNames[idx++] = "hlinewidth";
      attrNames[idx++] = "horzdisp";
      attrNames[idx++] = "hsublinecount";
      attrNames[idx++] = "imgcolore";
      attrNames[idx++] = "imgcolors";
      attrNames[idx++] = "imgname";
      attrNames[idx++] = "imgsize";
      attrNames[idx++] = "imgtype";
      attrNames[idx++] = "inputenablemode";
      attrNames[idx++] = "italic";
      attrNames[idx++] = "leftoff";
      attrNames[idx++] = "linecolore";
      attrNames[idx++] = "linecolors";
      attrNames[idx++] = "linetype";
      attrNames[idx++] = "linewidth";
      attrNames[idx++] = "loadfilename";
      attrNames[idx++] = "rightoff";
      attrNames[idx++] = "rowcount";
      attrNames[idx++] = "rowe";
      attrNames[idx++] = "rows";
      attrNames[idx++] = "selectcol";
      attrNames[idx++] = "stack";
      attrNames[idx++] = "sublinecolor";
      attrNames[idx++] = "sublinetype";
      attrNames[idx++] = "sublinewidth";
      attrNames[idx++] = "topoff";
      attrNames[idx++] = "vlinecolor";
      attrNames[idx++] = "vlinetype";
      attrNames[idx++] = "vlinewidth";
      attrNames[idx++] = "vsublinecount";
      attrNames[idx++] = "wallcolor1";
      attrNames[idx++] = "wallcolor2";
      attrNames[idx++] = "wallname";
      attrNames[idx++] = "walltype";
      attrNames[idx++] = "xdispaxispos";
      attrNames[idx++] = "xdispepos";
      attrNames[idx++] = "xdispspos";
      attrNames[idx++] = "xhidelattice";
      attrNames[idx++] = "xhidescale";
      attrNames[idx++] = "xinc";
      attrNames[idx++] = "xinnerscale";
      attrNames[idx++] = "xmax";
      attrNames[idx++] = "xmin";
      attrNames[idx++] = "xscalealign";
      attrNames[idx++] = "xscalefmt";
      attrNames[idx++] = "xtitle";
      attrNames[idx++] = "xtitlesize";
      attrNames[idx++] = "ydispaxispos";
      attrNames[idx++] = "ydispepos";
      attrNames[idx++] = "ydispspos";
      attrNames[idx++] = "yhidelattice";
      attrNames[idx++] = "yhidescale";
      attrNames[idx++] = "yinc";
      attrNames[idx++] = "yinnerscale";
      attrNames[idx++] = "ymax";
      attrNames[idx++] = "ymin";
      attrNames[idx++] = "yscalealign";
      attrNames[idx++] = "yscalefmt";
      attrNames[idx++] = "ytitle";
      attrNames[idx++] = "ytitlesize";
      // Each slot after the last name gets "z", which sorts after every listed name, so the whole
      // array stays ascending.
      for (; idx < attrNames.length; idx++) {
         attrNames[idx] = "z";
      }
   }

   static int findAttrIndex(String str) {
      if (!attrsInitialized) {
         attrsInitialized = true;
         initAttrNames();
      }
      // The search starts at index 63 with a step of 64, and the step is halved before each move.
      // There are at most seven comparisons, and the result is -1 when none of them matches.
      int maxIdx = attrNames.length - 1;
      int idx = maxIdx / 2;
      int range = (maxIdx + 1) / 2;
      // Lowercasing makes the lookup ignore case, so "XMin" finds "xmin". A null argument throws
      // NullPointerException here.
      str = str.toLowerCase();
      while (range != 0) {
         int comp = str.compareTo(attrNames[idx]);
         if (comp == 0) {
            return idx;
         }
         range /= 2;
         if (comp > 0) {
            idx += range;
         } else {
            idx -= range;
         }
      }
      return -1;
   }

   static void initSqrtTable() {
      if (sqrtTable == null) {
         int i;
         // The largest entry is about 181.02 * 32768, which is roughly 5.93 million, so it fits
         // easily in an int.
         sqrtTable = new int[32768];
         for (i = 0; i < sqrtTable.length; i++) {
            sqrtTable[i] = (int)(Math.sqrt((double)i) * 32768.0);
         }
      }
   }

   static double fastSqrt(double x) {
      double retVal;
      // The fraction of x is dropped before the lookup, so 2.9 gives the table value for 2, about
      // 1.41421. Values of 32768 and above use Math.sqrt. x must not be negative, and
      // initSqrtTable must already have run, or the array access fails.
      if (x < 32768.0) {
         retVal = (double)sqrtTable[(int)x] / 32768.0;
      } else {
         retVal = Math.sqrt(x);
      }
      return retVal;
   }

   static void logWithTime(String str) {
      // The printed time is epoch milliseconds, so comparing two of these lines gives the elapsed
      // time.
      System.out.println(str + " " + System.currentTimeMillis());
   }

   static void logLine(String str) {
      System.out.println(str);
   }

   static void showMessage(Applet1 applet, String title, String message, String detail) {
      String rootName;
      // The text is printed to the console first, so it is kept even if building the dialog fails.
      System.out.println(title + " " + message + " " + detail);
      rootName = "";
      // When there is no root object, the name stays empty and the dialog title ends in " - ".
      if (applet.rootObj != null) {
         rootName = applet.rootObj.name;
      }
      new MessageDialog(applet.getFrame(), title + " - " + rootName, true).showMessage(message, detail);
   }

   static boolean isNonBlank(String str) {
      int i;

      if (str == null) {
         return false;
      }
      // Only the first line is checked. The result is true as soon as a character other than space
      // or tab appears before any CR or LF. So "  \n x" gives false, and null or "" gives false.
      for (i = 0; i < str.length(); i++) {
         char ch = str.charAt(i);
         if ((ch == '\r') || (ch == '\n')) {
            return false;
         }
         if ((ch != ' ') && (ch != '\t'))
            return true;
      }
      return false;
   }

   static String getLineAt(String str, int lineNo) {
      char ch;
      char nextCh;
      int startPos;
      int endPos;
      endPos = 0;
      startPos = 0;
      // Line numbers start at 0. A CR followed by LF, or LF followed by CR, counts as one break,
      // but "\n\n" counts as two. For "ab\r\ncd", lineNo 0 gives "ab " and lineNo 1 gives "cd".
      while (endPos < str.length()) {
         ch = str.charAt(endPos);
         if ((ch == '\n') || (ch == '\r')) {
            if (endPos < str.length() - 1) {
               nextCh = str.charAt(endPos + 1);
            } else {
               nextCh = 0;
            }
            if (lineNo == 0)
               return str.substring(startPos, endPos) + " ";
            lineNo--;
            // This skips the second character of a CR/LF or LF/CR pair so it does not start an
            // empty line.
            if ((ch != nextCh) && ((nextCh == '\n') || (nextCh == '\r'))) {
               endPos++;
            }
            startPos = endPos + 1;
         }
         endPos++;
      }
      if (lineNo == 0) {
         return str.substring(startPos, endPos);
      }
      // A lineNo past the last line, or a negative one, gives "".
      return "";
   }

   static String trimTrailing(String str) {
      int i;

      for (i = str.length() - 1; i >= 0; i--) {
         // Every character at or below ' ' counts as trailing blank, which includes tabs and all
         // control characters. A string made only of such characters gives "".
         if (str.charAt(i) > ' ') {
            return str.substring(0, i + 1);
         }
      }
      return "";
   }

   static String stripAfterControl(String str) {
      int i;

      for (i = 0; i < str.length(); i++) {
         // The string is cut at the first control character, such as tab, CR or LF. If there is
         // none, the same String object is returned.
         if (str.charAt(i) < ' ') {
            return str.substring(0, i);
         }
      }
      return str;
   }

   static double maxOf(double[] vals) {
      double max;
      int i;

      // The array must have at least one element, or indexing [0] throws
      // ArrayIndexOutOfBoundsException. The same holds for minOf. A NaN element is never chosen
      // unless it is vals[0].
      max = vals[0];
      for (i = 1; i < vals.length; i++) {
         if (vals[i] > max) {
            max = vals[i];
         }
      }
      return max;
   }

   static double minOf(double[] vals) {
      double min;
      int i;

      min = vals[0];
      for (i = 1; i < vals.length; i++) {
         if (vals[i] < min) {
            min = vals[i];
         }
      }
      return min;
   }

   static int indexOfMax(double[] vals) {
      double max;
      int i, maxIdx;

      max = vals[0];
      maxIdx = 0;
      // The comparison is strictly greater, so when values tie the first index wins. For {3, 7,
      // 7}, the result is 1.
      for (i = 0; i < vals.length; i++) {
         if (vals[i] > max) {
            max = vals[i];
            maxIdx = i;
         }
      }
      return maxIdx;
   }

   static int indexOfMaxFrom(double[] vals, int startPos) {
      double max;
      int i, maxIdx;

      // startPos must be a valid index. The search covers only startPos to the end, and the
      // returned index is absolute, not relative to startPos.
      maxIdx = startPos;
      max = vals[maxIdx];
      for (i = startPos + 1; i < vals.length; i++) {
         if (vals[i] > max) {
            max = vals[i];
            maxIdx = i;
         }
      }
      return maxIdx;
   }

   static int indexOfMaxAbsFrom(double[] vals, int startPos)
   {
      double max;
      int i, maxIdx;

      maxIdx = startPos;
      // Entries are compared by magnitude, so for {2, -9, 5} from 0 the result is 1.
      max = Math.abs(vals[maxIdx]);
      for (i = startPos + 1; i < vals.length; i++) {
         if (Math.abs(vals[i]) > max) {
            max = Math.abs(vals[i]);
            maxIdx = i;
         }
      }
      return maxIdx;
   }

   static int packByte(int val) {
      // The low byte is copied into all four bytes. For example, 0x1AB gives 0xABABABAB, which is
      // a negative int.
      val = (val & 0xFF) | ((val & 0xFF) << 8) | ((val & 0xFF) << 16) | ((val & 0xFF) << 24);
      return val;
   }

   static double floorMod(double a, double b) {
      // The result has the sign of b, unlike the % operator. floorMod(-1, 3) is -1 - (-1 * 3) = 2,
      // and floorMod(7.5, 2) is 1.5.
      return (a - Math.floor(a / b) * b);
   }

   static int toIntBits(double d) {
      int retVal;
      long val;

      // The cast truncates toward zero, so -2.7 becomes -2. NaN becomes 0, and values outside the
      // long range are clamped to its limits.
      val = (long)d;
      // Both branches keep the low 32 bits of the long. So 3000000000.0 becomes -1294967296, and
      // 4294967295.0 becomes -1.
      if ((val & 0xFFFFFFFF80000000L) == 0) {
         retVal = (int)(val & 0x7FFFFFFFL);
      } else {
         retVal = (int)(val & 0xFFFFFFFFFFFFFFFFL);
      }
      return retVal;
   }

   static boolean isNumeric(String str) {
      // A null argument throws NullPointerException here. A string of only blanks reaches
      // Double.valueOf and fails there.
      if (str.length() == 0) {
         return false;
      }
      try {
         // Double.valueOf ignores surrounding whitespace and accepts "NaN", "Infinity", a trailing
         // d or f, and hex floats with a p exponent. A plain "0x1F" is rejected, even though
         // parseNumber accepts it.
         Double d = Double.valueOf(str);
         d.doubleValue();
      } catch (NumberFormatException ex) {
         return false;
      }
      return true;
   }

   static double parseNumber(String str) {
      int len, i;
      int expSign;
      double n, k, exponent;
      char ch, nextch;
      int sign;

      i=0;
      sign = 1;
      // parseNumber never throws on text. Null or empty gives 0, and parsing stops at the first
      // character it does not expect, returning what it has read so far. So "12abc" gives 12 and
      // "1.2.3" gives 1.2.
      if ((str == null) || (str.length()==0))
         return 0.;
      len = str.length();

      // Skip whitespace
      n = 0.;
      ch = str.charAt(i);
      // Leading characters at or below ' ' are skipped, and then one '+' or '-' is read. Text made
      // only of blanks gives 0.
      while (i < len) {
         if (ch <= ' ') {
            i++;
            if (i < len) {
               ch = str.charAt(i);
            }
         } else if (ch == '+') {
            i++;
            break;
         } else if (ch == '-') {
            sign = -1;
            i++;
            break;
         } else
            break;
      }
      if (i < len) {
         ch = str.charAt(i);
      }
      if (i+1 < len) {
         nextch = str.charAt(i+1);
      } else {
         nextch = 0;
      }

      // After "0x", hex digits in either case are added until a non-hex character appears. For
      // example, "-0x1F" gives -31. A hex number has no fraction or exponent.
      if ((ch == '0') && ((nextch == 'x') || (nextch == 'X'))) {
         // hex number
         i += 2;
         while (i < len) {
            ch = str.charAt(i++);
            if ((ch >= '0') && (ch <= '9')) {
               n = (n * 16.0) + ch - '0';
               continue;
            }
            if ((ch >= 'a') && (ch <= 'f')) {
               n = (n * 16.0) + ch - 'a' + 10;
               continue;
            }
            if ((ch >= 'A') && (ch <= 'F')) {
               n = (n * 16.0) + ch - 'A' + 10;
               continue;
            }
            return n *sign;
         }
         return n * sign;
      }


      while (i < len)
      {
         ch = str.charAt(i++);
         if ((ch >= '0') && (ch <= '9')) {
            n = (n * 10.0) + ch - '0';
            continue;
         }
         // Each fraction digit is added with a weight ten times smaller than the last. A '.' with
         // no digits before it also works, so ".5" gives 0.5.
         if (ch == '.') {
            k = .1;
            while (i < len) {
               ch = str.charAt(i++);
               if ((ch >= '0') && (ch <= '9')) {
                  n += k * (ch - '0');
                  k *= 0.1;
               } else
                  break;
            }
         }
         // After the fraction, or on any other non-digit character, the only thing that continues
         // parsing is 'e' or 'E'.
         if (!((ch == 'e') || (ch == 'E'))) { 
            return n * sign;
         }    

         ch = ' ';
         if (i < len) { 
            ch = str.charAt(i++); 
         }
         exponent =0.;
         expSign = 1;
         if (ch == '+')
         {
            if (i < len) { 
               ch = str.charAt(i++); 
            } else {
               ch = ' ';
            }
         }
         else
         {
            if (ch == '-')
            {
               expSign = -1;
               if (i < len) { 
                  ch = str.charAt(i++); 
               } else {
                  ch = ' ';
               }
            }
         }

         // The exponent is read the same way. A missing exponent, as in "5e", counts as 0. For
         // example, "-3.5e2" gives 3.5 * 10^2 with the sign applied at the end, which is -350.
         while ((i <= len) && (ch >= '0') && (ch <= '9'))
         {
            exponent = (exponent * 10.) + (ch - '0');
            if (i < len) { 
               ch = str.charAt(i++); 
            } else {
               ch = ' ';
            }
         }
         // Only large positive exponents are limited. The exponent loses its last digit while it
         // is 350 or more, and again while n * 10^exponent would go past about 1.797693E308.
         // Comparing against 10^(exponent - 100) keeps Math.pow inside the double range during the
         // check. "1e250" passes through unchanged.
         if ((expSign * exponent) > 200.)
         {
            while (exponent >= 350.)
            {
               exponent = Math.floor(exponent / 10.);
            }
            while ((n * (Math.pow(10., exponent - 100.))) > 1.797693E208)
            {
               exponent = Math.floor(exponent / 10.);
            }
         }
         n *= Math.pow(10., (double)expSign * exponent);
         break;
      }
      return n * sign;
   }

   static int parseInt(String str) {
      // The value is truncated and then wrapped into the int range, so "12.9" gives 12 and
      // "0xFFFFFFFF" gives -1.
      return toIntBits(parseNumber(str));
   }

   static String toNumString(double n) {
      int i;
      String str;
      // An integer value within the int range is printed without a decimal point, so 3.0 gives
      // "3". NaN fails both tests and prints as "NaN".
      if ((Math.abs(n) <= Integer.MAX_VALUE) && (n == (i = (int)n))) {
         return String.valueOf(i);
      }
      str = Double.toString(n);
      // A Double.toString result longer than 15 characters, such as 0.30000000000000004, is redone
      // by formatWithDigits so that it fits in 15 characters.
      if (str.length() > 15) {
         str = formatWithDigits(n, 15);
      }
      return str;
   }

   static String formatFixed(double n, int digits)
   {
      String str;
      NumberFormat nf;

      // The pattern "0" rounds to a whole number with DecimalFormat's default half-even rounding,
      // so 2.5 gives "2".
      if (digits <= 0) {
         nf = new DecimalFormat("0");
         try {
            str = nf.format(n);
         } catch (Exception e) {
            str = "?";
         }
         return str;
      }
      // The pattern is "0." followed by digits '#' characters, so trailing zeros are dropped:
      // formatFixed(2.5, 3) gives "2.5". digits must be at most 30, the number of '#' in this
      // template, or substring throws before the try. DecimalFormat uses the default locale's
      // decimal separator.
      str = new String(".##############################");
      nf = new DecimalFormat("0" + str.substring(0, digits+1));
      try {
         str = nf.format(n);
      } catch (Exception e) {
         str = "?";
      }
      return str;
   }

   static String formatWithPattern(String format, double n)
   {
      int decimals, exponent, ePos;
      String mantissaFmt, expFmt, str;
      double mantissa;
      NumberFormat nf;
      BigDecimal bd;

      if (format.length() == 0) {
         // An empty pattern falls back to an 8-character general format.
         return formatWithDigits(n, 8);
      }
      decimals = 0;
      ePos = format.indexOf(".");

      if (ePos != -1) {
         // have decimal point, get decimal digits
         for (int i = ePos + 1; i < format.length(); i++) {
            if ((format.charAt(i) == '0') || (format.charAt(i) == '#')) {
               decimals++;
            } else {
               break;
            }
         }
         // change leading #'s to 0's
         boolean in_decimals = false;
         // Going right to left, every '#' to the left of a '0' in the fraction becomes '0'. So
         // "0.#0#" becomes "0.00#".
         for (int i = ePos + decimals; i > ePos; i--) {
            if (format.charAt(i) == '0') {
               in_decimals = true;
            }
            if (in_decimals && (format.charAt(i) == '#')) {
               format = format.substring(0, i) + "0" + format.substring(i+1);
            }
         }
         // have integer part, change first # to 0 (otherwise 0 becomes empty)
         int i;
         // The nearest '#' before the point becomes '0', so zero prints as "0" rather than empty:
         // "#,###.##" becomes "#,##0.##". The scan stops early at an existing '0'.
         for (i = ePos - 1; i >= 0; i--) {
            if (format.charAt(i) == '0') {
               break;
            }
            if (format.charAt(i) == '#') {
               if (i == 0)
                  format = "0" + format.substring(i+1);
               else {
                  format = format.substring(0, i) + "0" + format.substring(i+1);
               }
               break;
            }
         }
         // The loop reaches -1 only if it finds neither '0' nor '#' before the point, so ".##"
         // becomes "0.##".
         if (i == -1) {
            // no digits before dec point, add 1
            format = "0" + format;
         }
      } else {
         // A pattern with no point and no '0' gets its last '#' turned into '0', so "#,###"
         // becomes "#,##0". If it has no digit character at all, "0" is put in front.
         if (format.indexOf("0") == -1) {
            // no dec point, no digits, make the last # a 0 or add a 0
            ePos = format.lastIndexOf("#");
            if (ePos != -1) {
               format = format.substring(0, ePos) + "0" + format.substring(ePos + 1);
            } else
               format = "0" + format;
         }
      }
      // An "E0" or "e0" in the pattern switches to scientific output. The part before it formats
      // the mantissa, and the part after it formats the exponent.
      ePos = format.indexOf("E0");
      if (ePos == -1) {
         ePos = format.indexOf("e0");
      }

      if (ePos != -1)
      {
         // Scientific format
         if (ePos == 0) {
            mantissaFmt = "";
         } else {
            mantissaFmt = format.substring(0, ePos);
         }
         expFmt = format.substring(ePos + 1);
         if (n == 0.)
            exponent = 0;
         else
            exponent = (int)Math.floor(Math.log(Math.abs(n)) / 2.302585092994046);
         // Example: n = 12345 with "0.00E0" gives exponent 4 and mantissa 1.2345. That rounds to
         // 1.23 and prints as "1.23E4". The E keeps the case used in the pattern.
         mantissa = n / Math.pow(10., (double)exponent);
         try {
            // The decimal string of the double is rounded rather than its exact binary value, so
            // 1.005 is seen as 1.005.
            bd = new BigDecimal(Double.toString(mantissa));
         } catch (NumberFormatException ex) {
            bd = new BigDecimal(mantissa);
         }
         // HALF_UP for positive numbers and HALF_DOWN for negative ones both move ties toward
         // positive infinity. So 2.5 becomes 3 and -2.5 becomes -2.
         if (mantissa >= 0) {
            bd = bd.setScale(decimals, BigDecimal.ROUND_HALF_UP);
         } else {
            bd = bd.setScale(decimals, BigDecimal.ROUND_HALF_DOWN);
         }
         mantissa = bd.doubleValue();
         // Rounding can carry the mantissa up to 10, for example 9.96 at 1 decimal becomes 10.0.
         // This rescales it to 1.0 and adds one to the exponent.
         if (Math.abs(mantissa) >= 10.)
         {
            mantissa = mantissa / 10.;
            exponent++;
         }
         NumberFormat mantissaFormat;
         try {
            mantissaFormat = new DecimalFormat(mantissaFmt);
            mantissaFmt = mantissaFormat.format(mantissa);
         } catch (Exception ex) {
            mantissaFmt = "?";
         }
         str = mantissaFmt + format.charAt(ePos);
         try {
            nf = new DecimalFormat(expFmt);
            str = str + nf.format(exponent);
         } catch (Exception ex2) {
            str = str + "?";
         }
      } else {
         // The value is rounded here with the same tie rule before DecimalFormat sees it, so
         // DecimalFormat's half-even rounding never decides a tie. With "0", 2.5 prints as "3".
         if (decimals > 0) {
            try {
               bd = new BigDecimal(Double.toString(n));
            } catch (NumberFormatException ex) {
               bd = new BigDecimal(n);
            }
            if (n >= 0) {
               bd = bd.setScale(decimals, BigDecimal.ROUND_HALF_UP);
            } else {
               bd = bd.setScale(decimals, BigDecimal.ROUND_HALF_DOWN);
            }
            n = bd.doubleValue();
         } else {
            try {
               bd = new BigDecimal(Double.toString(n));
            } catch (NumberFormatException ex) {
               bd = new BigDecimal(n);
            }
            if (n >= 0) {
               bd = bd.setScale(0, BigDecimal.ROUND_HALF_UP);
            } else {
               bd = bd.setScale(0, BigDecimal.ROUND_HALF_DOWN);
            }
            n = bd.doubleValue();
         }
         try {
            nf = new DecimalFormat(format);
            str = nf.format(n);
         } catch (Exception ex) {
            str = "?";
         }
      }
      return str;
   }

   static String formatWithDigits(double n, int digits) {
      int exponent;
      String exponentStr, mantissaStr, str;
      int decimals;

      // A negative digits means the same width with the result right-justified. The width is
      // limited to 32 either way, and 0 gives "?".
      if (digits > 32) {
         digits = 32;
      }
      if (digits < -32) {
         digits = -32;
      }
      if (digits == 0)
         return "?";

      str = "";
      decimals = Math.abs(digits);
      if (n < 0) {
         // A minus sign takes one of the available characters.
         decimals--;
      }

      if (n != 0.) {
         // For |n| >= 1, exponent is the count of integer digits: 123 gives ceil(log10(123.55)) =
         // 3. The 0.55 makes exactly 1 give 1 instead of 0. For |n| < 1, it is floor(log10|n|), so
         // 0.5 gives -1.
         if (Math.log(Math.abs(n)) / 2.302585092994046 >= 0.) {
            exponent = (int)Math.ceil(Math.log(Math.abs(n) + .55) / 2.302585092994046);
         } else exponent = (int)Math.floor(Math.log(Math.abs(n)) / 2.302585092994046);
      } else
         exponent = 0;

      // Scientific notation is used when the integer digits do not fit, or when a small number
      // would need too many leading zeros. "0." takes two characters, hence decimals - 2.
      if ((exponent > decimals) || (exponent < -(decimals - 2)))
      {
         if (exponent > 0) exponent--; // give at least 1 digit
         exponentStr = "E" + intToString(exponent);
         // If the exponent text alone fills the width, a large number becomes "?". A small number
         // is left with an empty str and falls through to fixed formatting below.
         if (decimals - exponentStr.length() < 1)
         {
            if (exponent > 0)
            {
               str = "?";  // no room for the exponent
            }
         } else
         {
            decimals = decimals - exponentStr.length();
            // Example: 123456789 with 8 digits gives exponent 8 and "E8", which leaves 6
            // characters. The mantissa 1.23456789 then gets 4 decimals, and the result is
            // "1.2346E8".
            n = n / Math.pow(10., exponent);
            exponent = (int)Math.ceil(Math.log(Math.abs(n)) / 2.302585092994046);
            // One more place is counted for the decimal point, and the fraction gets whatever is
            // left.
            if (exponent - decimals < 0) exponent++;

            decimals = -(exponent - decimals);
            if (decimals > 0)
            {
               BigDecimal bd;
               try {
                  bd = new BigDecimal(Double.toString(n));
               } catch (NumberFormatException ex) {
                  bd = new BigDecimal(n);
               }
               if (n >= 0) {
                  bd = bd.setScale(decimals, BigDecimal.ROUND_HALF_UP);
               } else {
                  bd = bd.setScale(decimals, BigDecimal.ROUND_HALF_DOWN);
               }
               n = bd.doubleValue();
            }
            // Rounding can push the mantissa to 10, or it can start below 1. Either way it is
            // brought back into [1, 10), and the decimal count is adjusted to match.
            if (Math.abs(n) >= 10.)
            {
               n = n / 10.;
               decimals++;
            } else if (Math.abs(n) < 1.)
            {
               n = n * 10.;
               decimals--;
            }
            mantissaStr = formatFixed(n, decimals);
            str = str + mantissaStr + exponentStr;
         }
      }
      if (str.length() == 0)
      {
         // For |n| < 1, two characters are kept for "0.". For larger values, one is kept for the
         // point. For example, 123.456 in 8 characters gets 4 decimals and prints "123.456", and
         // 0.5 in 8 characters prints "0.5".
         if (exponent <= 0)
            decimals = - (-decimals + 2);
         else
         {
            if (exponent - decimals < 0) exponent++;
            decimals = -(exponent - decimals);
         }
         if (decimals > 0)
         {
            BigDecimal bd;
            try {
               bd = new BigDecimal(Double.toString(n));
            } catch (NumberFormatException ex) {
               bd = new BigDecimal(n);
            }
            if (n >= 0) {
               bd = bd.setScale(decimals, BigDecimal.ROUND_HALF_UP);
            } else {
               bd = bd.setScale(decimals, BigDecimal.ROUND_HALF_DOWN);
            }
            n = bd.doubleValue();
         }
         str = str + formatFixed(n, decimals);
      }
      // Spaces are added 16 at a time, and then only the rightmost -digits characters are kept.
      // With -10, "1.5" gets 7 leading spaces. A longer result loses characters on its left.
      if (digits < 0)
      {
         // right justify
         while (str.length() < -digits)
         {
            str = "                " + str;
         }
         str = str.substring(str.length() + digits, str.length());
      }
      return str;
   }

   // 差分データの種別を1文字に変換（DiffEntry.decodeDiffの逆）
   static String encodeType(int t) {
      // Values 0 to 9 map to '0' to '9', and values from 10 map to 'a' onward, so 12 gives "c".
      if (t < 10) {
         return String.valueOf((char)('0' + t));
      }
      return String.valueOf((char)('a' + (t - 10)));
   }

   static String intToString(int val) {
      return String.valueOf(val);
   }

   static String toHex(int val) {
      return Integer.toHexString(val);
   }

   static int mergeHsl(int rgb, int hsl) {
      int r, g, b;
      int h, s, v;
      int oldhsl;

      // The packed form holds hue in bits 16 and up, in units of 600 per 60-degree sector (0 to
      // 3599). Saturation is in bits 8 to 15, and the largest RGB channel is in the low byte.
      if (hsl == 0) {
         oldhsl = 0;
      } else {
         oldhsl = hslToRgb(hsl);
      }
      // If the RGB value still matches what the old packed value converts to, the old value is
      // returned. This keeps a hue and saturation that grey or black alone could not recover.
      if (rgb == oldhsl) {
         // The rgb value has not been changed, return the hsl value
         return hsl;
      }
      b = rgb & 0xFF;
      g = (rgb >> 8) & 0xFF;
      r = (rgb >> 16) & 0xFF;
      v = Math.max(Math.max(r, g), b);
      h = Math.min(Math.min(r, g), b);
      // Black has no saturation of its own, and grey (maximum equals minimum) has no hue of its
      // own. In those cases the old saturation or old hue is carried over.
      if (v == 0) {
         s = (hsl >> 8) & 0xFF;
      } else {
         s = 255 * (v - h) / v;
      }
      if (v <= h) {
         h = hsl >> 16;
      } else if (g == v) {
         h = 1200 + (600 * (b - r) / (v - h));
      } else if (b == v) {
         h = 2400 + (600 * (r - g) / (v - h));
      } else {
         // When red is the largest and green is below blue, the hue would be negative, so 3600 is
         // added to keep it in range.
         if (g < b) {
            h = 3600 + (600 * (g - b) / (v - h));
         } else {
            h = 600 * (g - b) / (v - h);
         }
      }
      return h * 65536 + s * 256 + v;
   }

   static int hslToRgb(int hsl) {
      int r, g, b;
      int t1, t2, t3;
      int val;
      int h, l, s;

      h = hsl >> 16;
      s = (hsl >> 8) & 0xFF;
      l = hsl & 0xFF;
      if (s == 0) {
         b = l;
         g = l;
         r = l;
      } else {
         val = l;
         // t3 is the spread between the largest and smallest channel, and t1 is the smallest
         // channel.
         t3 = l * s / 255;
         t1 = l - t3;
         if (h < 1200) {
            if (h < 600) {
               r = val;
               // Within each sector, the middle channel rises or falls linearly. The added 300
               // rounds the division by 600. Example: hue 600, saturation 255, low byte 255 gives
               // t3 = 255, t1 = 0, and t2 = (255 * 600 + 300) / 600 = 255. That is yellow,
               // 0xFFFF00.
               t2 = t1 + ((t3 * h + 300) / 600);
               g = t2;
               b = t1;
            } else {
               t2 = t1 + ((t3 * (1200 - h) + 300) / 600);
               r = t2;
               g = val;
               b = t1;
            }
         } else if (h < 2400) {
            h -= 1200;
            if (h < 600) {
               r = t1;
               g = val;
               t2 = t1 + ((t3 * h + 300) / 600);
               b = t2;
            } else {
               t2 = t1 + ((t3 * (1200 - h) + 300) / 600);
               r = t1;
               g = t2;
               b = val;
            }
         } else {
            h -= 2400;
            if (h < 600) {
               t2 = t1 + ((t3 * h + 300) / 600);
               r = t2;
               g = t1;
               b = val;
            } else {
               t2 = t1 + ((t3 * (1200 - h) + 300) / 600);
               r = val;
               g = t1;
               b = t2;
            }
         }     
      }
      return r * 65536 + g * 256 + b;
   }

   // Compute a control point for a smooth-curve polyline from the
   //  three consecutive points around segment segno.
   // Return true if the midpoint of x1,y1 to x2,y2 lies on the
   //  positive side of the direction from x0,y0 to x1,y1.
   static boolean computeSmoothControl(ObjectList polylineList, int segno, double[] ret)
   {
      double x0, y0, x1, y1, x2, y2;
      SegmentInfo segInfo;

      // segno needs a point before it and a point after it, so it must be between 1 and the item
      // count minus 2. Each item must be a SegmentInfo.
      segInfo = (SegmentInfo)polylineList.items[segno - 1];
      x0 = segInfo.x;
      y0 = segInfo.y;
      segInfo = (SegmentInfo)polylineList.items[segno];
      x1 = segInfo.x;
      y1 = segInfo.y;
      segInfo = (SegmentInfo)polylineList.items[segno + 1];
      x2 = segInfo.x;
      y2 = segInfo.y;
      return computeControlPoint(x0, y0, x1, y1, x2, y2, ret);
   }

   static boolean computeControlPoint(double x0, double y0, double x1, double y1,
         double x2, double y2, double[] ret) {
      double mx01, my01, mx12, my12, dx, dy;
      double ux2, xIntersect, xinc, yinc, theta;
      double hx, hy, sintheta, costheta;

      mx01 = (x0 + x1) / 2.;
      my01 = (y0 + y1) / 2.;
      mx12 = (x2 + x1) / 2.;
      my12 = (y2 + y1) / 2.;

      dy = my01 - y0;
      dx = mx01 - x0;
      // If the first two points are the same, the direction is undefined, so the midpoint of the
      // second segment is returned instead.
      if ((dx == 0.) && (dy == 0.)) {
         ret[0] = mx12;
         ret[1] = my12;
         return false;
      }
      // rotate so that 0 angle is draw line
      theta = Math.atan2(dy, dx);

      if ((x2 == x1) && (y2 == y1)) {
         // last two points are the same,
         //  just use the first midpoint as control point
         ret[0] = mx01;
         ret[1] = my01;
         return false;
      }

      sintheta = Math.sin(theta); 
      costheta = Math.cos(theta); 

      // Rotate everything so the input line has an angle of 0
      ux2 = costheta * (mx01 - x1) + sintheta * (my01 - y1);
      dx = mx12 - x1;
      dy = my12 - y1;
      xinc = costheta * dx + sintheta * dy;
      yinc = -sintheta * dx + costheta * dy;

      // Find the intersection in the rotated coordinates
      if (Math.abs(yinc) <= 1e-10) {
         xIntersect = 0;
      } else {   
         xIntersect = yinc + (((xinc - ux2) * xinc) / yinc);
      }

      // Convert everything back to the origional coords
      theta = -theta;
      sintheta = Math.sin(theta); 
      costheta = Math.cos(theta); 
      hx = costheta * ux2 + sintheta * xIntersect + x1;
      hy = -sintheta * ux2 + costheta * xIntersect + y1;

      ret[0] = hx;
      ret[1] = hy;
      // ret needs at least two slots. The result is true when the second midpoint has a positive
      // rotated y, meaning the path turns counterclockwise in axes where y points up.
      return (yinc > 0.);
   }

}
