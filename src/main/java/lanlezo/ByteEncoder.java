/*
 * Packs a string into a compact ASCII text and back. encode counts byte frequencies in the UTF-8
 * form and gives up to fifteen frequent bytes prefix codes of 1 to 4 bits. Every other byte goes
 * out as a 12-bit escape. The bit stream is packed into 6-bit values, a two-value checksum is
 * appended and each value is mapped to one of 64 characters. decode undoes each stage in reverse
 * and rebuilds the code table with the same level-by-level walk, so both methods must keep that
 * walk identical. byteCounts is scratch space shared by calls and cleared at the start of each
 * encode.
 */
package lanlezo;

class ByteEncoder
{
    /**
     * Occurrences per byte value 0 to 255; the entry of each byte picked as a top byte is zeroed
     * during selection.
     */
    int[] byteCounts = new int[256];

    /* エンコード */
    String encode(String s)
    {
        int outLength, checksum;
        int i, j, textLength;
        int count, c2, codeLength, value, codeBits;
        int[] topCounts = new int[16];
        int[] topBytes = new int[16];
        int[] codes = new int[16];
        int[] codeBytes = new int[16];
        int outPos, spare, firstCode2, firstCode3, firstCode4;
        int available;
        int acc, accBits;
        int bits;
        byte bytes[] = null;
        String result = "";
        byte buf[];

        try {
            bytes = s.getBytes("UTF8");
        } catch (Exception e1) {
        }
        for (i=0; i<256; i++) {
            byteCounts[i] = 0;
        }
        // Counts over the first s.length() bytes of the UTF-8 form, which for pure ASCII text is
        // every byte.
        for (i=0; i<s.length(); i++) {
            byteCounts[bytes[i] & 0xff] ++;
        }
        /* 出現頻度の高い16バイトを選ぶ */
        for (i=0; i<16; i++) {
            // Each pass takes the largest remaining count, and the strict > keeps the lowest byte
            // value on ties. Zeroing the winner lets the next pass find the runner-up. When fewer
            // than 16 byte values occur, the leftover passes pick byte 0 with a count of 0.
            count = -1;
            c2 = -1;
            for (j=0; j<256; j++) {
                if (byteCounts[j] > count) {
                    count = byteCounts[j];
                    c2 = j;
                }
            }
            byteCounts[c2] = 0;
            topCounts[i] = count;
            topBytes[i] = c2;
        }
        /* 符号の割り当て（1,2,3,4ビット長） */
        count = 0;
        textLength = s.length();
        spare = 2;
        // The 1-bit code 0 goes to the top byte only if it fills more than half the text; e.g. for
        // aaab the length is 4 and the count of a is 3, which is more than 2.
        if (topCounts[count] > textLength / 2) {
            codes[count] = 16;
            codeBytes[count] = topBytes[count];
            count++;
        } else {
            spare += 2;
        }
        // With the 1-bit code taken, firstCode2 is 2 (binary 10) and one 2-bit code is offered,
        // with 11 kept as the prefix; without it, 00, 01 and 10 are offered.
        firstCode2 = 4 - spare;
        available = spare - 1;
        spare = 2;
        for (i=0; i<available; i++) {
            if (topCounts[count] > textLength / 4) {
                // A codes entry holds length*16 plus the code bits reversed, because the packer
                // emits bits from the low end; e.g. code 10 is stored as 32 + 1 = 33.
                codes[count] = 32 + reverseBits(firstCode2+i, 2);
                codeBytes[count] = topBytes[count];
                count++;
            } else {
                spare += 2;
            }
        }
        firstCode3 = 8 - spare;
        available = spare - 1;
        spare = 2;
        for (i=0; i<available; i++) {
            if (topCounts[count] > textLength / 8) {
                codes[count] = 48 + reverseBits(firstCode3+i, 3);
                codeBytes[count] = topBytes[count];
                count++;
            } else {
                spare += 2;
            }
        }
        // The 4-bit level fills every offered code without a frequency test, so if no shorter code
        // is assigned the result is 15 codes 0000 to 1110. 1111 is always left as the escape
        // prefix, so the table never exceeds 15 entries.
        firstCode4 = 16 - spare;
        available = spare - 1;
        for (i=0; i<available; i++) {
            codes[count] = 64 + reverseBits(firstCode4+i, 4);
            codeBytes[count] = topBytes[count];
            count++;
        }
        c2 = count;
        codeLength = 0;
        codeBits = 0;
        acc = 0;
        accBits = 0;
        bits = 0;
        outPos = 0;
        j = 0;
        // Sized at two 6-bit values per input byte, which is what a 12-bit escape costs, plus 32
        // more.
        buf = new byte[bytes.length * 2 + 32];
        // Header order, read back in this order by decode: the table size, then two values per
        // entry.
        buf[outPos] = (byte)c2;
        outPos++;
        /* 符号表の出力 */
        for (i=0; i<c2; i++) {
            codeLength = codes[i] / 16;
            // The first value holds the code length in bits 2 to 4 and the byte's top two bits in
            // bits 0 and 1, and the second holds its low six bits, so both stay below 64; e.g.
            // length 2 for byte 0x61 gives 9 and 33.
            buf[outPos] = (byte)(codeLength * 4 + (codeBytes[i] >> 6 & 3));
            outPos++;
            buf[outPos] = (byte)(codeBytes[i] & 63);
            outPos++;
        }
        /* 本体を6ビット単位に詰める */
        for(i=0; i<bytes.length; i++)
        {
            value = bytes[i] & 0xff;
            for (j=0; j<c2; j++) {
                if (value == codeBytes[j]) {
                    codeLength = codes[j] / 16;
                    codeBits = codes[j] & 15;
                    break;
                }
            }
            // A byte without a table code takes 12 bits, the 1111 prefix followed by its 8-bit
            // value; e.g. 0x41 gives 15 | 0x410 = 0x41F.
            if (j >= c2) {
                codeLength = 12;
                codeBits = 15 | (value << 4);
            }
            // acc is the pending 6-bit value with accBits already filled; the low bits of the
            // shifted code merge into it, and anything above spills into bits. At most 5 bits are
            // pending before a symbol and a symbol has at most 12 bits, so two flushes always
            // suffice; e.g. 5 plus an escape makes 17, which flushes twice and leaves 5.
            acc |= (codeBits << accBits) & 63;
            bits = (codeBits << accBits) / 64;
            accBits += codeLength;
            if (accBits >= 6) {
                buf[outPos] = (byte)acc;
                outPos++;
                acc = bits & 63;
                bits = bits / 64;
                accBits -= 6;
                if (accBits >= 6) {
                    buf[outPos] = (byte)acc;
                    outPos++;
                    acc = bits & 63;
                    bits = bits / 64;
                    accBits -= 6;
                }
            }
        }
        // A partial last value gets ones above its used bits. No table code is all ones, so decode
        // reads this filler as the start of an escape that runs past the end, and then drops it.
        if (accBits != 0) {
            buf[outPos] = (byte)((acc | (63 << accBits)) & 63);
            outPos++;
        }
        outLength = outPos;
        /* チェックサム */
        checksum = 0;
        for (i=0; i<outLength; i++) {
            // Rolling hash over the 6-bit values with multiplier 801, wrapping on int overflow;
            // its low 12 bits are appended as two values, low six first.
            checksum = checksum * 801 + buf[i];
        }
        buf[outLength] = (byte)(checksum & 63);
        buf[outLength+1] = (byte)(checksum >> 6 & 63);
        outLength += 2;
        /* 6ビット値を文字に変換 */
        for (i=0; i<outLength; i++) {
            // Maps 0 to 9 to the digits, 10 to 33 to a to x, 34 to 57 to A to X, and 58 to 63 to +
            // - ( ) [ ].
            bits = buf[i];
            if (bits >= 0 && bits < 10) {
                buf[i] = (byte)(bits + 48);
            } else if (bits >= 10 && bits < 34) {
                buf[i] = (byte)(bits - 10 + 97);
            } else if (bits >= 34 && bits < 58) {
                buf[i] = (byte)(bits - 10 - 24 + 65);
            } else if (bits == 58) {
                buf[i] = 43;
            } else if (bits == 59) {
                buf[i] = 45;
            } else if (bits == 60) {
                buf[i] = 40;
            } else if (bits == 61) {
                buf[i] = 41;
            } else if (bits == 62) {
                buf[i] = 91;
            } else if (bits == 63) {
                buf[i] = 93;
            }
        }
        // The trailing zero is not part of the returned string, which is outLength characters
        // long.
        buf[outLength] = 0;
        try {
            result = new String(buf,
                            0,outLength,
                            "UTF8"
                            );
            } catch (Exception e) {
        }
        return result;
    }

    /* デコード */
    String decode(String s)
    {
        int i, j, k, l;

        byte bytes[] = null;
        byte ch;

        int pos, spare, firstCode4, firstCode2, firstCode3;
        int available;
        int count, tableSize, bitPos;
        int[] codeLengths;
        int[] codeBytes;
        int[] codes;
        int[] masks;
        int length, checksum;
        int outPos;
        byte buf[];

        String result = "";

        try {
            bytes = s.getBytes();
        } catch (Exception e1) {
        }
        length = bytes.length;
        /* 文字を6ビット値に戻す */
        for (i=0; i<length; i++) {
            // Reverses the character mapping of encode; any character outside that alphabet keeps
            // its raw byte value.
            ch = bytes[i];
            if (ch >= 48 && ch <= 57) {
                bytes[i] = (byte)(ch - 48);
            } else if (ch >= 97 && ch <= 122) {
                bytes[i] = (byte)(ch - 97 + 10);
            } else if (ch >= 65 && ch <= 90) {
                bytes[i] = (byte)(ch - 65 + 10 + 24);
            } else if (ch == 43) {
                bytes[i] = 58;
            } else if (ch == 45) {
                bytes[i] = 59;
            } else if (ch == 40) {
                bytes[i] = 60;
            } else if (ch == 41) {
                bytes[i] = 61;
            } else if (ch == 91) {
                bytes[i] = 62;
            } else if (ch == 93) {
                bytes[i] = 63;
            }
        }
        /* チェックサム確認（末尾2文字を除いた長さで処理する） */
        checksum = 0;
        // The last two values are the checksum, so the hash runs over everything before them,
        // exactly as in encode; a mismatch returns a single asterisk.
        length -= 2;
        for (i=0; i<length; i++) {
            checksum = checksum * 801 + bytes[i];
        }
        if (bytes[length] != (byte)(checksum & 63)
         || bytes[length+1] != (byte)(checksum >> 6 & 63)) {
            return "*";
        }
        bytes[length] = (byte)-1;
        bytes[length+1] = (byte)-1;
        pos = 0;
        // The table size must lie in 0 to 64, or an empty string is returned; encode writes at
        // most 15.
        count = bytes[pos];
        if (count >= 0 && count <= 64) {
            tableSize = count;
        } else {
            return "";
        }
        pos++;
        /* 符号表の読み込み */
        codeLengths = new int[tableSize];
        codes = new int[tableSize];
        codeBytes = new int[tableSize];
        masks = new int[tableSize];
        for (i=0; i<tableSize; i++) {
            // The length comes from bits 2 to 4. The byte is the top two bits shifted up plus the
            // next value's six bits. masks keeps the low length bits; e.g. length 3 gives 255 >> 5
            // = 7.
            codeLengths[i] = (bytes[pos] & 28) / 4;
            codeBytes[i] = (bytes[pos] & 3) << 6;
            pos++;
            codeBytes[i] |= (bytes[pos] & 63);
            pos++;
            masks[i] = (255 >> (8 - codeLengths[i]));
        }
        /* 符号の再構成 */
        j = 0;
        spare = 2;
        // Rebuilds the codes with the same walk as encode, using the stored lengths in place of
        // frequency tests, which works because encode lists the entries shortest code first. Codes
        // here carry no length*16 tag.
        if (codeLengths[j] == 1) {
            codes[j] = 0;
            j++;
        } else {
            spare += 2;
        }
        firstCode2 = 4 - spare;
        available = spare - 1;
        spare = 2;
        for (i=0; i<available; i++) {
            if (codeLengths[j] == 2) {
                codes[j] = reverseBits(firstCode2+i, 2);
                j++;
            } else {
                spare += 2;
            }
        }
        firstCode3 = 8 - spare;
        available = spare - 1;
        spare = 2;
        for (i=0; i<available; i++) {
            if (codeLengths[j] == 3) {
                codes[j] = reverseBits(firstCode3+i, 3);
                j++;
            } else {
                spare += 2;
            }
        }
        firstCode4 = 16 - spare;
        available = spare - 1;
        for (i=0; i<available; i++) {
            if (codeLengths[j] == 4) {
                codes[j] = reverseBits(firstCode4+i, 4);
                j++;
            }
        }
        // If the walk did not use up every entry, the lengths do not match encode's layout, and an
        // empty string is returned.
        if (j != tableSize) {
            return "";
        }
        buf = new byte[length * 8];
        outPos = 0;
        bitPos = 0;
        j = pos;
        while (j < length) {
            // i gathers 24 bits starting at value j, least significant first, with ones past the
            // end; 24 bits cover a 12-bit escape that starts at bitPos 5.
            i = bytes[j];
            if (j < length - 1) {
                i |= (bytes[j+1] << 6);
            } else {
                i |= (63 << 6);
            }
            if (j < length - 2) {
                i |= (bytes[j+2] << 12);
            } else {
                i |= (63 << 12);
            }
            if (j < length - 3) {
                i |= (bytes[j+3] << 18);
            } else {
                i |= (63 << 18);
            }
            for (k=0; k<6; k++) {
                for (l=0; l<tableSize; l++) {
                    // Each table code is tried against the low bits at bitPos, and the prefix
                    // property lets at most one match. Symbols are read until bitPos leaves the
                    // current value.
                    if (((i >> bitPos) & masks[l]) == codes[l]) {
                        break;
                    }
                }
                if (l < tableSize) {
                    buf[outPos] = (byte)codeBytes[l];
                    outPos++;
                    bitPos += codeLengths[l];
                } else {
                    // With no match, the 1111 prefix is assumed, and the byte is the eight bits
                    // after it.
                    buf[outPos] = (byte)((i >> (bitPos+4)) & 255);
                    outPos++;
                    bitPos += 12;
                }
                if (bitPos >= 6) {
                    break;
                }
            }
            // Moves past the whole values used and keeps the remainder; e.g. bitPos 17 moves j by
            // 2 and leaves 5.
            j += bitPos / 6;
            bitPos = bitPos % 6;
            // A symbol whose last bit lies beyond the data can only come from the ones filler, so
            // it is removed and decoding stops. A symbol ending exactly at the end leaves j equal
            // to length with bitPos 0 and ends the loop normally.
            if (j >= length && (j > length || bitPos != 0)) {
                outPos--;
                break;
            }
        }
        try {
            result = new String(buf,
                            0,outPos,
                            "UTF8"
                            );
            } catch (Exception e) {
        }
        return result;
    }

    /* ビット列の逆転 */
    int reverseBits(final int value, final int width)
    {
        // Mirrors the low width bits, turning bit width-1-i into bit i; e.g. reverseBits(6, 3)
        // turns 110 into 011, which is 3.
        int result = 0;
        for (int i=0; i<width; i++) {
            if ((value & 1 << (width - 1 - i)) != 0) {
                result |= 1 << i;
            }
        }
        return result;
    }
}
