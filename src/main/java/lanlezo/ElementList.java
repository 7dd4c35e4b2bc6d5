package lanlezo;

/**
*  lanlezo.ElementList - list of child links that can grow and drop entries
*/
class ElementList
{
	int count = 0;
	EffectParams[] slots;

	ElementList(int size)
	{
		count = size;
		slots = new EffectParams[count];
		for(int i=0;i<count;i++)
			slots[i] = new EffectParams();
	}

	void remove(SimObject s)
	{
		int index;
		for (index=0;index<count && slots[index].reader != s;index++);
		if (index >= count) return; // not in the list
		final EffectParams[] newSlots = new EffectParams[count-1];
		if (index>0)
		System.arraycopy(slots, 0, newSlots, 0, index);
		for (;index<count-1;index++) {newSlots[index] = slots[index+1]; }
		slots = newSlots;
		count--;
	}

	void resize(int newCount)
	{
		EffectParams[] newSlots = new EffectParams[newCount];
		System.arraycopy(slots, 0, newSlots, 0, count);
		for(int i=count;i<newCount;i++)
			newSlots[i] = new EffectParams();
		slots = newSlots;
		count = newCount;
	}
}
