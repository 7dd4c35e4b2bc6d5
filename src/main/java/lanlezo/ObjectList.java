/*
 * Growable array of object references: add and insert allocate growStep slots when size is zero
 * and extend by growStep when full; remove and removeAt shift later items left; indexOf compares
 * by reference.
 */
package lanlezo;

public class ObjectList
{
	public Object items[] = null;
	public int size       = 0;
	int         capacity  = 0;
	int         growStep  = 16;

	public int add(Object o)
	{
		if (size == 0)
		{
			items       = new Object[growStep];
			capacity    = growStep;
		}
		else if (size >= capacity)
		{
			capacity += growStep;
			Object[] grown = new Object[capacity];
			// Copies the previous capacity's items; e.g. capacity 16 grows to 32 and all 16 old
			// items are copied.
			System.arraycopy(items, 0, grown, 0, capacity - growStep);
			items    = grown;
		}

		items[size++]  = o;
		return (size-1);
	}

	public void insert(final int index, Object o)
	{
		if (size == 0)
		{
			items       = new Object[growStep];
			capacity    = growStep;
		}
		else if (size >= capacity)
		{
			capacity += growStep;
			Object[] grown = new Object[capacity];
			System.arraycopy(items, 0, grown, 0, capacity - growStep);
			items        = grown;
		}

		if (index < size)
		{
			// Shifts items from index up by one; the growth above guarantees room for the extra
			// slot.
			System.arraycopy(items, index, items, index+1, size-index);
			items[index]  = o;
			size++;
		}
		else
			items[size++]  = o;
	}

	void remove(Object o)
	{
		int i = 0;

		while (i < size)
		{
			if (items[i] == o)
			{
				for (int j=i;j<size-1;j++)
					items[j] = items[j+1];
				size--;
				return;
			}
			i++;
		}
	}

	void removeAt(int i)
	{
		for (int j=i;j<size-1;j++)
			items[j] = items[j+1];
		size--;
	}

	int indexOf(Object o)
	{
		int i = 0;
		while (i < size)
			if (items[i++] == o) return i-1;

		return -1;
	}
}
