/*
 * Growable list of ints backed by an array that grows in steps of growStep; size counts the used
 * slots and capacity is the array length.
 */
package lanlezo;

public class IntList
{
    int[] items = null;
    int size = 0;
    int capacity = 0;
    int growStep = 16;

    /* 追加 */
    int add(final int value)
    {
        // An empty list gets a fresh array of growStep slots, even when an older array exists.
        if (size == 0) {
            items = new int[growStep];
            capacity = growStep;
        } else if (size >= capacity) {
            capacity += growStep;
            final int grown[] = new int[capacity];
            // Copies capacity minus growStep elements, which is all of them, since growth happens
            // only once size reaches the old capacity.
            System.arraycopy(items, 0, grown, 0, capacity - growStep);
            items = grown;
        }
        items[size] = value;
        size++;
        return size - 1;
    }

    /* 削除 */
    void removeValue(final int value)
    {
        for (int i=0; i<size; i++) {
            if (items[i] == value) {
                // Only the first match is removed, and later elements shift left by one.
                for (int j=i; j<size-1; j++) {
                    items[j] = items[j+1];
                }
                size--;
                break;
            }
        }
    }

    /* 削除 */
    void removeAt(final int index)
    {
        for (int i=index; i<size-1; i++) {
            items[i] = items[i+1];
        }
        size--;
    }

    /* 位置を探す */
    int indexOf(final int value)
    {
        int found = -1;
        for (int i=0; i<size; i++) {
            if (items[i] == value) {
                found = i;
                break;
            }
        }
        return found;
    }

    /* サイズを調整する */
    void resize(final int newSize)
    {
        size = newSize;
        // Discards the contents and rounds capacity up to a multiple of growStep; e.g. 17 gives
        // 32, and 0 gives an empty array.
        capacity = growStep * ((size + growStep - 1) / growStep);
        items = new int[capacity];
    }
}
