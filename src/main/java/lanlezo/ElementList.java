package lanlezo;

/**
*  lanlezo.ElementList - list of child links that can grow and drop entries
*/
class ElementList
{
	int count = 0;
	ChildLink[] slots;

	ElementList(int size)
	{
		count = size;
		slots = new ChildLink[count];
		for(int i=0;i<count;i++)
			slots[i] = new ChildLink();
	}

	void remove(AppHost s)
	{
		int inx;
		for (inx=0;inx<count && slots[inx].reader != s;inx++);
		if (inx >= count) return; // not in the list
		final ChildLink[] slots2 = new ChildLink[count-1];
		if (inx>0)
		System.arraycopy(slots, 0, slots2, 0, inx);
		for (;inx<count-1;inx++) {slots2[inx] = slots[inx+1]; }
		slots = slots2;
		count--;
	}

	void resize(int newCount)
	{
		ChildLink[] slots2 = new ChildLink[newCount];
		System.arraycopy(slots, 0, slots2, 0, count);
		for(int i=count;i<newCount;i++)
			slots2[i] = new ChildLink();
		slots = slots2;
		count = newCount;
	}
}
