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
		int inx;
		for (inx=0;inx<count && slots[inx].reader != s;inx++);
		if (inx >= count) return; // not in the list
		final EffectParams[] slots2 = new EffectParams[count-1];
		if (inx>0)
		System.arraycopy(slots, 0, slots2, 0, inx);
		for (;inx<count-1;inx++) {slots2[inx] = slots[inx+1]; }
		slots = slots2;
		count--;
	}

	void resize(int newCount)
	{
		EffectParams[] slots2 = new EffectParams[newCount];
		System.arraycopy(slots, 0, slots2, 0, count);
		for(int i=count;i<newCount;i++)
			slots2[i] = new EffectParams();
		slots = slots2;
		count = newCount;
	}
}
