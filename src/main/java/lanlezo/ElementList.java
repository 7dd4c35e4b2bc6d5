/*
 * Keeps a Placement array whose length always equals count: the constructor fills every slot,
 * resize copies the old slots and adds fresh ones, and remove rebuilds the array without one
 * entry.
 */
package lanlezo;

/**
*  lanlezo.ElementList - list of child links that can grow and drop entries
*/
class ElementList
{
	int count = 0;
	Placement[] slots;

	ElementList(int size)
	{
		count = size;
		slots = new Placement[count];
		for(int i=0;i<count;i++)
			slots[i] = new Placement();
	}

	void remove(SimObject s)
	{
		int index;
		// The scan stops at the first slot whose child matches by reference, so a later duplicate
		// stays.
		for (index=0;index<count && slots[index].child != s;index++);
		if (index >= count) return; // not in the list
		final Placement[] newSlots = new Placement[count-1];
		if (index>0)
		System.arraycopy(slots, 0, newSlots, 0, index);
		for (;index<count-1;index++) {newSlots[index] = slots[index+1]; }
		slots = newSlots;
		count--;
	}

	void resize(int newCount)
	{
		Placement[] newSlots = new Placement[newCount];
		// Copies count entries, so newCount must be at least count or arraycopy throws.
		System.arraycopy(slots, 0, newSlots, 0, count);
		for(int i=count;i<newCount;i++)
			newSlots[i] = new Placement();
		slots = newSlots;
		count = newCount;
	}
}
