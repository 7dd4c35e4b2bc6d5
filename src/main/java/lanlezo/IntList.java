package lanlezo;

public class IntList
{
    int[] items = null;
    int size = 0;
    int sizeMax = 0;
    int sizeSt = 16;

    /* 追加 */
    int add(final int a)
    {
        if (size == 0) {
            items = new int[sizeSt];
            sizeMax = sizeSt;
        } else if (size >= sizeMax) {
            sizeMax += sizeSt;
            final int list2[] = new int[sizeMax];
            System.arraycopy(items, 0, list2, 0, sizeMax - sizeSt);
            items = list2;
        }
        items[size] = a;
        size++;
        return size - 1;
    }

    /* 削除 */
    void removeValue(final int a)
    {
        for (int i=0; i<size; i++) {
            if (items[i] == a) {
                for (int j=i; j<size-1; j++) {
                    items[j] = items[j+1];
                }
                size--;
                break;
            }
        }
    }

    /* 削除 */
    void removeAt(final int a)
    {
        for (int i=a; i<size-1; i++) {
            items[i] = items[i+1];
        }
        size--;
    }

    /* 位置を探す */
    int indexOf(final int a)
    {
        int a1 = -1;
        for (int i=0; i<size; i++) {
            if (items[i] == a) {
                a1 = i;
                break;
            }
        }
        return a1;
    }

    /* サイズを調整する */
    void resize(final int a1)
    {
        size = a1;
        sizeMax = sizeSt * ((size + sizeSt - 1) / sizeSt);
        items = new int[sizeMax];
    }
}
