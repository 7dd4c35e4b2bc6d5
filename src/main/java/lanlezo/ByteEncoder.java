package lanlezo;

class ByteEncoder
{
    int[] byteCounts = new int[256];

    /* エンコード */
    String encode(String s)
    {
        int i2, i3;
        int i, j, k;
        int c1, c2, c3, c4, c5;
        int[] a1 = new int[16];
        int[] a2 = new int[16];
        int[] a3 = new int[16];
        int[] a4 = new int[16];
        int k1, k2, k3, k4, k5;
        int n1;
        int a, b;
        int b1;
        byte aa[] = null;
        String s2 = "";
        byte buf[];

        try {
            aa = s.getBytes("UTF8");
        } catch (Exception e1) {
        }
        for (i=0; i<256; i++) {
            byteCounts[i] = 0;
        }
        for (i=0; i<s.length(); i++) {
            byteCounts[aa[i] & 0xff] ++;
        }
        /* 出現頻度の高い16バイトを選ぶ */
        for (i=0; i<16; i++) {
            c1 = -1;
            c2 = -1;
            for (j=0; j<256; j++) {
                if (byteCounts[j] > c1) {
                    c1 = byteCounts[j];
                    c2 = j;
                }
            }
            byteCounts[c2] = 0;
            a1[i] = c1;
            a2[i] = c2;
        }
        /* 符号の割り当て（1,2,3,4ビット長） */
        c1 = 0;
        k = s.length();
        k2 = 2;
        if (a1[c1] > k / 2) {
            a3[c1] = 16;
            a4[c1] = a2[c1];
            c1++;
        } else {
            k2 += 2;
        }
        k3 = 4 - k2;
        n1 = k2 - 1;
        k2 = 2;
        for (i=0; i<n1; i++) {
            if (a1[c1] > k / 4) {
                a3[c1] = 32 + reverseBits(k3+i, 2);
                a4[c1] = a2[c1];
                c1++;
            } else {
                k2 += 2;
            }
        }
        k4 = 8 - k2;
        n1 = k2 - 1;
        k2 = 2;
        for (i=0; i<n1; i++) {
            if (a1[c1] > k / 8) {
                a3[c1] = 48 + reverseBits(k4+i, 3);
                a4[c1] = a2[c1];
                c1++;
            } else {
                k2 += 2;
            }
        }
        k5 = 16 - k2;
        n1 = k2 - 1;
        for (i=0; i<n1; i++) {
            a3[c1] = 64 + reverseBits(k5+i, 4);
            a4[c1] = a2[c1];
            c1++;
        }
        c2 = c1;
        c3 = 0;
        c5 = 0;
        a = 0;
        b = 0;
        b1 = 0;
        k1 = 0;
        j = 0;
        buf = new byte[aa.length * 2 + 32];
        buf[k1] = (byte)c2;
        k1++;
        /* 符号表の出力 */
        for (i=0; i<c2; i++) {
            c3 = a3[i] / 16;
            buf[k1] = (byte)(c3 * 4 + (a4[i] >> 6 & 3));
            k1++;
            buf[k1] = (byte)(a4[i] & 63);
            k1++;
        }
        /* 本体を6ビット単位に詰める */
        for(i=0; i<aa.length; i++)
        {
            c4 = aa[i] & 0xff;
            for (j=0; j<c2; j++) {
                if (c4 == a4[j]) {
                    c3 = a3[j] / 16;
                    c5 = a3[j] & 15;
                    break;
                }
            }
            if (j >= c2) {
                c3 = 12;
                c5 = 15 | (c4 << 4);
            }
            a |= (c5 << b) & 63;
            b1 = (c5 << b) / 64;
            b += c3;
            if (b >= 6) {
                buf[k1] = (byte)a;
                k1++;
                a = b1 & 63;
                b1 = b1 / 64;
                b -= 6;
                if (b >= 6) {
                    buf[k1] = (byte)a;
                    k1++;
                    a = b1 & 63;
                    b1 = b1 / 64;
                    b -= 6;
                }
            }
        }
        if (b != 0) {
            buf[k1] = (byte)((a | (63 << b)) & 63);
            k1++;
        }
        i2 = k1;
        /* チェックサム */
        i3 = 0;
        for (i=0; i<i2; i++) {
            i3 = i3 * 801 + buf[i];
        }
        buf[i2] = (byte)(i3 & 63);
        buf[i2+1] = (byte)(i3 >> 6 & 63);
        i2 += 2;
        /* 6ビット値を文字に変換 */
        for (i=0; i<i2; i++) {
            b1 = buf[i];
            if (b1 >= 0 && b1 < 10) {
                buf[i] = (byte)(b1 + 48);
            } else if (b1 >= 10 && b1 < 34) {
                buf[i] = (byte)(b1 - 10 + 97);
            } else if (b1 >= 34 && b1 < 58) {
                buf[i] = (byte)(b1 - 10 - 24 + 65);
            } else if (b1 == 58) {
                buf[i] = 43;
            } else if (b1 == 59) {
                buf[i] = 45;
            } else if (b1 == 60) {
                buf[i] = 40;
            } else if (b1 == 61) {
                buf[i] = 41;
            } else if (b1 == 62) {
                buf[i] = 91;
            } else if (b1 == 63) {
                buf[i] = 93;
            }
        }
        buf[i2] = 0;
        try {
            s2 = new String(buf,
                            0,i2,
                            "UTF8"
                            );
            } catch (Exception e) {
        }
        return s2;
    }

    /* デコード */
    String decode(String s)
    {
        int i, j, k, l;

        byte aa[] = null;
        byte b1;

        int k1, k2, k3, k4, k5;
        int n1;
        int c1, c2, c3;
        int[] c4a;
        int[] c4a2;
        int[] c5a;
        int[] c5a2;
        int i2, i3;
        int d1;
        byte buf[];

        String s2 = "";

        try {
            aa = s.getBytes();
        } catch (Exception e1) {
        }
        i2 = aa.length;
        /* 文字を6ビット値に戻す */
        for (i=0; i<i2; i++) {
            b1 = aa[i];
            if (b1 >= 48 && b1 <= 57) {
                aa[i] = (byte)(b1 - 48);
            } else if (b1 >= 97 && b1 <= 122) {
                aa[i] = (byte)(b1 - 97 + 10);
            } else if (b1 >= 65 && b1 <= 90) {
                aa[i] = (byte)(b1 - 65 + 10 + 24);
            } else if (b1 == 43) {
                aa[i] = 58;
            } else if (b1 == 45) {
                aa[i] = 59;
            } else if (b1 == 40) {
                aa[i] = 60;
            } else if (b1 == 41) {
                aa[i] = 61;
            } else if (b1 == 91) {
                aa[i] = 62;
            } else if (b1 == 93) {
                aa[i] = 63;
            }
        }
        /* チェックサム確認（末尾2文字を除いた長さで処理する） */
        i3 = 0;
        i2 -= 2;
        for (i=0; i<i2; i++) {
            i3 = i3 * 801 + aa[i];
        }
        if (aa[i2] != (byte)(i3 & 63)
         || aa[i2+1] != (byte)(i3 >> 6 & 63)) {
            return "*";
        }
        aa[i2] = (byte)-1;
        aa[i2+1] = (byte)-1;
        k1 = 0;
        c1 = aa[k1];
        if (c1 >= 0 && c1 <= 64) {
            c2 = c1;
        } else {
            return "";
        }
        k1++;
        /* 符号表の読み込み */
        c4a = new int[c2];
        c5a = new int[c2];
        c4a2 = new int[c2];
        c5a2 = new int[c2];
        for (i=0; i<c2; i++) {
            c4a[i] = (aa[k1] & 28) / 4;
            c4a2[i] = (aa[k1] & 3) << 6;
            k1++;
            c4a2[i] |= (aa[k1] & 63);
            k1++;
            c5a2[i] = (255 >> (8 - c4a[i]));
        }
        /* 符号の再構成 */
        j = 0;
        k2 = 2;
        if (c4a[j] == 1) {
            c5a[j] = 0;
            j++;
        } else {
            k2 += 2;
        }
        k4 = 4 - k2;
        n1 = k2 - 1;
        k2 = 2;
        for (i=0; i<n1; i++) {
            if (c4a[j] == 2) {
                c5a[j] = reverseBits(k4+i, 2);
                j++;
            } else {
                k2 += 2;
            }
        }
        k5 = 8 - k2;
        n1 = k2 - 1;
        k2 = 2;
        for (i=0; i<n1; i++) {
            if (c4a[j] == 3) {
                c5a[j] = reverseBits(k5+i, 3);
                j++;
            } else {
                k2 += 2;
            }
        }
        k3 = 16 - k2;
        n1 = k2 - 1;
        for (i=0; i<n1; i++) {
            if (c4a[j] == 4) {
                c5a[j] = reverseBits(k3+i, 4);
                j++;
            }
        }
        if (j != c2) {
            return "";
        }
        buf = new byte[i2 * 8];
        d1 = 0;
        c3 = 0;
        j = k1;
        while (j < i2) {
            i = aa[j];
            if (j < i2 - 1) {
                i |= (aa[j+1] << 6);
            } else {
                i |= (63 << 6);
            }
            if (j < i2 - 2) {
                i |= (aa[j+2] << 12);
            } else {
                i |= (63 << 12);
            }
            if (j < i2 - 3) {
                i |= (aa[j+3] << 18);
            } else {
                i |= (63 << 18);
            }
            for (k=0; k<6; k++) {
                for (l=0; l<c2; l++) {
                    if (((i >> c3) & c5a2[l]) == c5a[l]) {
                        break;
                    }
                }
                if (l < c2) {
                    buf[d1] = (byte)c4a2[l];
                    d1++;
                    c3 += c4a[l];
                } else {
                    buf[d1] = (byte)((i >> (c3+4)) & 255);
                    d1++;
                    c3 += 12;
                }
                if (c3 >= 6) {
                    break;
                }
            }
            j += c3 / 6;
            c3 = c3 % 6;
            if (j >= i2 && (j > i2 || c3 != 0)) {
                d1--;
                break;
            }
        }
        try {
            s2 = new String(buf,
                            0,d1,
                            "UTF8"
                            );
            } catch (Exception e) {
        }
        return s2;
    }

    /* ビット列の逆転 */
    int reverseBits(final int aa, final int bb)
    {
        int cc = 0;
        for (int i=0; i<bb; i++) {
            if ((aa & 1 << (bb - 1 - i)) != 0) {
                cc |= 1 << i;
            }
        }
        return cc;
    }
}
