package lanlezo;

public class IntList
{
    int[] list = null;
    int count = 0;
    int sizeMax = 0;
    int sizeSt = 16;

    /* 追加 */
    int add(final int a)
    {
        if (count == 0) {
            list = new int[sizeSt];
            sizeMax = sizeSt;
        } else if (count >= sizeMax) {
            sizeMax += sizeSt;
            final int list2[] = new int[sizeMax];
            System.arraycopy(list, 0, list2, 0, sizeMax - sizeSt);
            list = list2;
        }
        list[count] = a;
        count++;
        return count - 1;
    }

    /* 削除 */
    void removeValue(final int a)
    {
        for (int i=0; i<count; i++) {
            if (list[i] == a) {
                for (int j=i; j<count-1; j++) {
                    list[j] = list[j+1];
                }
                count--;
                break;
            }
        }
    }

    /* 削除 */
    void removeAt(final int a)
    {
        for (int i=a; i<count-1; i++) {
            list[i] = list[i+1];
        }
        count--;
    }

    /* 位置を探す */
    int indexOf(final int a)
    {
        int a1 = -1;
        for (int i=0; i<count; i++) {
            if (list[i] == a) {
                a1 = i;
                break;
            }
        }
        return a1;
    }

    /* サイズを調整する */
    void resize(final int a1)
    {
        count = a1;
        sizeMax = sizeSt * ((count + sizeSt - 1) / sizeSt);
        list = new int[sizeMax];
    }
}
