/*
 * Holds one recorded change and converts it to and from a compact ':'-separated text record. Every
 * constructor fills in a kind (type), a target index and the value fields that kind uses, then
 * appends the new entry to the applet's LoadSaveDiffDataList, so that list keeps entries in
 * creation order. encodeDiff writes a header of type and index, shortened against the previous
 * entry, and then a payload chosen by type and subType. decodeDiff reverses this, moving a
 * position through the string field by field with readInt, readDouble and readString; each reader
 * leaves its result in intValue, doubleValue or stringValue and returns the position just after
 * the field. Strings carry a length prefix, so they may contain ':' themselves.
 */
package lanlezo;

class DiffEntry
{
    /**
     * Record kind that both switches branch on; kinds with no case in them carry only the type and
     * index header.
     */
    int type;
	/**
	 * Target index; most constructors take it from simObject.loadId.
	 */
	int index;
	/**
	 * frameIndex and slotIndex are written and read only for kind 7.
	 */
	int frameIndex;
	int slotIndex;
	/**
	 * Picks which value field a kind 3, 4 or 7 record carries; kinds 5, 6 and 8 carry it as a
	 * plain number.
	 */
	int subType;
	/**
	 * Used by kind 8: the low four bits pick the element kind and bit 64 says a second value set
	 * follows.
	 */
	int flags;
    /**
     * The scalar value fields double as scratch output for readInt, readDouble and readString, so
     * after decoding they hold whatever field was read last.
     */
    double doubleValue;
    int intValue;
    boolean boolValue;
    String stringValue;
    /**
     * Current element values for kinds 2, 8, 10 and 11; kind 8 fills only the array that flags &
     * 15 selects.
     */
    double[] doubleValues = null;
    int[] intValues = null;
    String[] stringValues = null;
    /**
     * Set by decodeDiff when a kind 8 record arrives as (index, value) pairs: changedIndices[i] is
     * the position that the i-th decoded value belongs to.
     */
    int[] changedIndices = null;
    /**
     * Reference arrays that encodeDiff compares element by element with the current values to find
     * what changed in kind 8.
     */
    double[] baseDoubleValues = null;
    int[] baseIntValues = null;
    String[] baseStringValues = null;
    /**
     * Second value set for kind 8, written only when flags has bit 64; newChangedIndices plays the
     * same role as changedIndices.
     */
    double[] newDoubleValues = null;
    int[] newIntValues = null;
    String[] newStringValues = null;
    int[] newChangedIndices = null;
    /**
     * Reference arrays for the second value set, compared only at positions where useNewValues is
     * true.
     */
    double[] newBaseDoubleValues = null;
    int[] newBaseIntValues = null;
    String[] newBaseStringValues = null;
    boolean[] hasFlags = null;
    /**
     * Per-element choice in the arranged second set: true takes the new* arrays at that position,
     * false takes the first set.
     */
    boolean[] useNewValues = null;
    
    /**
     * Creates an entry with only the index set, so type stays 0 and encodeDiff writes nothing
     * after the header.
     */
    DiffEntry( SimObject simObject )
    {
        index = simObject.loadId;
        simObject.applet.LoadSaveDiffDataList.add( this );
    }
    
    /**
     * The next four constructors differ only in which scalar value field they fill; the caller has
     * to pass a subType that encodeDiff reads from that same field.
     */
    DiffEntry( int changeType, SimObject simObject, int sType, double dValue )
    {
    	type = changeType;
        index = simObject.loadId;
    	subType = sType;
        doubleValue = dValue;
        simObject.applet.LoadSaveDiffDataList.add( this );
    }
    
    DiffEntry( int changeType, SimObject simObject, int sType, int iValue )
    {
    	type = changeType;
        index = simObject.loadId;
    	subType = sType;
        intValue = iValue;
        simObject.applet.LoadSaveDiffDataList.add( this );
    }
    
    DiffEntry( int changeType, SimObject simObject, int sType, boolean bValue )
    {
    	type = changeType;
        index = simObject.loadId;
    	subType = sType;
        boolValue = bValue;
        simObject.applet.LoadSaveDiffDataList.add( this );
    }
    
    DiffEntry( int changeType, SimObject simObject, int sType, String sValue )
    {
    	type = changeType;
        index = simObject.loadId;
    	subType = sType;
        stringValue = sValue;
        simObject.applet.LoadSaveDiffDataList.add( this );
    }
    
    /**
     * Adds frame and slot positions; encodeDiff writes these only for kind 7.
     */
    DiffEntry( int changeType, SimObject simObject, int frame, int slot, int sType, double dValue )
    {
    	type = changeType;
        index = simObject.loadId;
        frameIndex = frame;
        slotIndex = slot;
    	subType = sType;
        doubleValue = dValue;
        simObject.applet.LoadSaveDiffDataList.add( this );
    }
    
    DiffEntry( int changeType, SimObject simObject, int frame, int slot, int sType, int iValue )
    {
    	type = changeType;
        index = simObject.loadId;
        frameIndex = frame;
        slotIndex = slot;
    	subType = sType;
        intValue = iValue;
        simObject.applet.LoadSaveDiffDataList.add( this );
    }

    /**
     * Takes the index from idx rather than from simObject.loadId; simObject is used only to reach
     * the diff list.
     */
    DiffEntry( int changeType, SimObject simObject, int idx, int[] iValues )
    {
    	type = changeType;
        index = idx;
    	intValues = iValues;
        simObject.applet.LoadSaveDiffDataList.add( this );
    }

    // Encodes this entry as ':'-separated fields; type and index are left out when equal to those of baseEntry
    String encodeDiff(DiffEntry baseEntry)
    {
    	int i;
    	StringBuffer codedString = new StringBuffer();
    	String delimiter = ":";
    	
    	// With no previous entry the header always spells out both the type code and the index.
    	if( baseEntry != null )
    	{
	    	// Same type and same index shrink to "::".
	    	if( type == baseEntry.type && index == baseEntry.index )
	    	{
	    		codedString.append(delimiter + delimiter);
	    	}
	    	else if( type == baseEntry.type )
	    	{
	    		// Same type, new index: the leading ':' tells decodeDiff to reuse the type, and
	    		// the non-':' character after it starts the index.
	    		codedString.append(delimiter + index + delimiter);
	    	}
	    	else if( index == baseEntry.index )
	    	{
	    		// New type, same index: the type code followed straight by ':' tells decodeDiff to
	    		// reuse the index.
	    		codedString.append(ValueUtil.encodeType(type) + delimiter);
	    	}
	    	else
	    	{
	    		codedString.append("" + ValueUtil.encodeType(type) + index + delimiter);
	    	}
    	}
    	else
    	{
    		// Full header, so decodeDiff never needs to look at a base entry to read it.
    		codedString.append("" + ValueUtil.encodeType(type) + index + delimiter);
    	}
        switch ( type )
        {
            // Kind 2: the element count, then each int followed by ':'.
            case 2:
                codedString.append(intValues.length + delimiter);
                for( i = 0; i < intValues.length; i++ )
                	codedString.append(intValues[i] + delimiter);
            	break;

            case 3:
                // subType is written first because decodeDiff has to read it before it knows which
                // value field comes next; subTypes not listed here write nothing more.
                codedString.append(subType + delimiter);
                switch ( subType )
                {
                    case 1:
                    case 2:
                    case 3:
                    case 5:
                    case 6:
                    case 8:
                        codedString.append(ValueUtil.toNumString(doubleValue) + delimiter);
                        break;
                    case 4:
                        codedString.append(intValue + delimiter);
                        break;
                    case 10:
                    	// A non-empty string goes out as length, ':' and the raw characters with
                    	// no closing delimiter, so "ab" becomes "2:ab"; an empty string is a lone
                    	// ':'.
                    	if( stringValue.length() != 0 )
                    		codedString.append(stringValue.length() + delimiter + stringValue);
                    	else
                    		codedString.append(delimiter);
                        break;
                }
            	break;

            case 4:
                codedString.append(subType + delimiter);
                switch ( subType )
                {
                    case 0:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 20:
                        codedString.append(intValue + delimiter);
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 10:
                        // true becomes "1:" and false becomes ":", which readInt reads back as 0,
                        // so decodeDiff gets false.
                        codedString.append((boolValue ? "1" : "") + delimiter);
                        break;
                    case 19:
                        codedString.append(ValueUtil.toNumString(doubleValue) + delimiter);
                        break;
                }
            	break;

            // Kinds 5 and 6 share one layout: subType, then intValue.
            case 5:
                codedString.append(subType + delimiter);
                codedString.append(intValue + delimiter);
            	break;

            case 6:
                codedString.append(subType + delimiter);
                codedString.append(intValue + delimiter);
            	break;

            case 7:
                // Field order frame, subType, slot must match the order of reads in decodeDiff.
                codedString.append(frameIndex + delimiter);
                codedString.append(subType + delimiter);
                codedString.append(slotIndex + delimiter);
                
                switch (subType)
                {
                    case 0:
                        codedString.append(intValue + delimiter);
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        codedString.append(ValueUtil.toNumString(doubleValue) + delimiter);
                        break;
                }
            	break;

            case 8:
            {
            	// flags & 15 selects the value kind (0 double, 1 int, 2 string); flags & 64 adds a second value set
	        	boolean isArranged = false;
	        	
                codedString.append(subType + delimiter);
                codedString.append(flags + delimiter);
        		
        		switch (flags & 15)
        		{
        			// Only arrays with more than one element and the same length as their base are
        			// eligible for the changed-pairs form; other arrays are always written in
        			// full.
        			case 0: if( doubleValues.length > 1 && doubleValues.length == baseDoubleValues.length ) isArranged = true; break;
        			case 1: if( intValues.length > 1 && intValues.length == baseIntValues.length ) isArranged = true; break;
        			case 2: if( stringValues.length > 1 && stringValues.length == baseStringValues.length ) isArranged = true; break;
        		}
        		
        		if( !isArranged )
        		{
	                switch (flags & 15)
	                {
	                    case 0:
	                    	// Full form: a positive element count followed by every value.
	                    	codedString.append(doubleValues.length + delimiter);
	                    	for( i = 0; i < doubleValues.length; i++ )
	                        	codedString.append(ValueUtil.toNumString(doubleValues[i]) + delimiter);
	                        break;
	                    case 1:
	                    	codedString.append(intValues.length + delimiter);
	                    	for( i = 0; i < intValues.length; i++ )
	                        	codedString.append(intValues[i] + delimiter);
	                        break;
	                    case 2:
	                    	codedString.append(stringValues.length + delimiter);
	                    	for( i = 0; i < stringValues.length; i++ )
	                    	{
	                    		if( stringValues[i].length() != 0 )
	                        		codedString.append(stringValues[i].length() + delimiter + stringValues[i]);
	                    		else
	                        		codedString.append(delimiter);
	                    	}
	                        break;
	                }
        		}
        		else
        		{
        			// Writes either all values or only the changed (index, value) pairs, whichever is shorter
        			StringBuffer fullValuesString = new StringBuffer();
        			StringBuffer partialValuesString = new StringBuffer();
        			int numChanges = 0, arrangedArraySize = 0;
        			
	                switch (flags & 15)
	                {
	                    case 0:
	                    	for( i = 0; i < doubleValues.length; i++ )
	                    	{
                        		fullValuesString.append(ValueUtil.toNumString(doubleValues[i]) + delimiter);
                        		arrangedArraySize++;

                    			// Both forms are built in a single pass, and positions that equal
                    			// their base add nothing to the partial form.
                    			if( doubleValues[i] != baseDoubleValues[i] )
                    			{
                    	        	partialValuesString.append(ValueUtil.intToString(i) + delimiter);
                    	        	partialValuesString.append(ValueUtil.toNumString(doubleValues[i]) + delimiter);
                        			numChanges++;
                    			}
	                    	}
	                        break;
	                    case 1:
	                    	for( i = 0; i < intValues.length; i++ )
	                    	{
                        		fullValuesString.append(intValues[i] + delimiter);
                        		arrangedArraySize++;
                        		
                    			if( intValues[i] != baseIntValues[i] )
                    			{
                    	        	partialValuesString.append(ValueUtil.intToString(i) + delimiter);
                    	        	partialValuesString.append(intValues[i] + delimiter);
                        			numChanges++;
                    			}
	                    	}
	                        break;
	                    case 2:
	                    	for( i = 0; i < stringValues.length; i++ )
	                    	{
	                    		if( stringValues[i].length() != 0 )
	                        		fullValuesString.append(stringValues[i].length() + delimiter + stringValues[i]);
	                    		else
	                        		fullValuesString.append(delimiter);
                        		arrangedArraySize++;
                        		
                    			// Strings are compared with equals, so a position counts as
                    			// changed only when its text differs; the changed entry still uses
                    			// the length-prefixed form.
                    			if( ! stringValues[i].equals( baseStringValues[i] ) )
                    			{
                    	        	partialValuesString.append(ValueUtil.intToString(i) + delimiter);
	                    	        if( stringValues[i].length() != 0 )
	                    	        	partialValuesString.append(stringValues[i].length() + delimiter + stringValues[i]);
	                    	        else
	                    	        	partialValuesString.append(delimiter);
                        			numChanges++;
                    			}
	                    	}
	                        break;
	                }
        			
        			// The shorter text wins and a tie goes to the full form. With no changes the
        			// partial text is empty while the full text holds at least two ':'-terminated
        			// values, so "0:" with no pairs is written.
        			if( fullValuesString.length() <= partialValuesString.length() )
        			{
        	        	codedString.append(ValueUtil.intToString(arrangedArraySize) + delimiter );
        	        	codedString.append(fullValuesString.toString());
        			}
        			else
        			{
        	        	// The count is negated to mark the pair form. For ints [4,7,9] against
        	        	// base [4,8,9] the full text "4:7:9:" competes with a single index 1
        	        	// followed by "7:".
        	        	codedString.append(ValueUtil.intToString(-numChanges) + delimiter );
        	        	codedString.append(partialValuesString.toString());
        			}
        		}
                
                if( (flags & 64) != 0 )
                {
	        		// Whether the second set may use the pair form is taken from the first set's
	        		// test; its lengths are not checked separately.
	        		if( !isArranged )
	        		{
		                switch (flags & 15)
		                {
		                    case 0:
		                    	codedString.append(newDoubleValues.length + delimiter);
		                    	for( i = 0; i < newDoubleValues.length; i++ )
		                        	codedString.append(ValueUtil.toNumString(newDoubleValues[i]) + delimiter);
		                        break;
		                    case 1:
		                    	codedString.append(newIntValues.length + delimiter);
		                    	for( i = 0; i < newIntValues.length; i++ )
		                        	codedString.append(newIntValues[i] + delimiter);
		                        break;
		                    case 2:
		                    	codedString.append(newStringValues.length + delimiter);
		                    	for( i = 0; i < newStringValues.length; i++ )
		                    	{
		                    		if( newStringValues[i].length() != 0 )
		                        		codedString.append(newStringValues[i].length() + delimiter + newStringValues[i]);
		                    		else
		                        		codedString.append(delimiter);
		                    	}
		                        break;
		                }
	        		}
	        		else
	        		{
	        			// Arranged second set: one merged array as long as the first set, each
	        			// position taken from the new or the current values, so useNewValues and
	        			// the new* and newBase* arrays must be at least that long.
	        			StringBuffer fullValuesString = new StringBuffer();
	        			StringBuffer partialValuesString = new StringBuffer();
	        			int numChanges = 0, arrangedArraySize = 0;
	        			
		                switch (flags & 15)
		                {
		                    case 0:
		                    	for( i = 0; i < doubleValues.length; i++ )
		                    	{
		                    		if( useNewValues[i] )
		                    			fullValuesString.append(ValueUtil.toNumString(newDoubleValues[i]) + delimiter);
		                    		else
		                    			fullValuesString.append(ValueUtil.toNumString(doubleValues[i]) + delimiter);
	                            	arrangedArraySize++;
		                    	}
		                        break;
		                    case 1:
		                    	for( i = 0; i < intValues.length; i++ )
		                    	{
		                    		if( useNewValues[i] )
		                    			fullValuesString.append(newIntValues[i] + delimiter);
		                    		else
		                    			fullValuesString.append(intValues[i] + delimiter);
	                            	arrangedArraySize++;
		                    	}
		                        break;
		                    case 2:
		                    	for( i = 0; i < stringValues.length; i++ )
		                    	{
		                    		if( useNewValues[i] )
		                    		{
		                    			if( newStringValues[i].length() != 0 )
		                    				fullValuesString.append(newStringValues[i].length() + delimiter + newStringValues[i]);
		                    			else
		                    				fullValuesString.append(delimiter);
		                    		}
		                    		else
		                    		{
			                    		if( stringValues[i].length() != 0 )
			                    			fullValuesString.append(stringValues[i].length() + delimiter + stringValues[i]);
			                    		else
			                    			fullValuesString.append(delimiter);
		                    		}
	                            	arrangedArraySize++;
		                    	}
		                        break;
		                }
	        			
		                // Second pass: each position is compared with the base that matches its
		                // source, newBase* for new values and base* for current ones, and only
		                // differences become pairs.
		                switch (flags & 15)
		                {
		                    case 0:
		                    	for( i = 0; i < doubleValues.length; i++ )
		                    	{
		                    		if( useNewValues[i] )
		                    		{
		                    			if( newDoubleValues[i] != newBaseDoubleValues[i] )
		                    			{
		                    	        	partialValuesString.append(ValueUtil.intToString(i) + delimiter);
		                    	        	partialValuesString.append(ValueUtil.toNumString(newDoubleValues[i]) + delimiter);
		                        			numChanges++;
		                    			}
		                    		}
		                    		else
		                    		{
		                    			if( doubleValues[i] != baseDoubleValues[i] )
		                    			{
		                    	        	partialValuesString.append(ValueUtil.intToString(i) + delimiter);
		                    	        	partialValuesString.append(ValueUtil.toNumString(doubleValues[i]) + delimiter);
		                        			numChanges++;
		                    			}
		                    		}
		                    	}
		                        break;
		                    case 1:
		                    	for( i = 0; i < intValues.length; i++ )
		                    	{
		                    		if( useNewValues[i] )
		                    		{
		                    			if( newIntValues[i] != newBaseIntValues[i] )
		                    			{
		                    	        	partialValuesString.append(ValueUtil.intToString(i) + delimiter);
		                    	        	partialValuesString.append(newIntValues[i] + delimiter);
		                        			numChanges++;
		                    			}
		                    		}
		                    		else
		                    		{
		                    			if( intValues[i] != baseIntValues[i] )
		                    			{
		                    	        	partialValuesString.append(ValueUtil.intToString(i) + delimiter);
		                    	        	partialValuesString.append(intValues[i] + delimiter);
		                        			numChanges++;
		                    			}
		                    		}
		                    	}
		                        break;
		                    case 2:
		                    	for( i = 0; i < stringValues.length; i++ )
		                    	{
		                    		if( useNewValues[i] )
		                    		{
		                    			if( ! newStringValues[i].equals( newBaseStringValues[i] ) )
		                    			{
		                    	        	partialValuesString.append(ValueUtil.intToString(i) + delimiter);
		                	        		if( newStringValues[i].length() != 0 )
		                	        			partialValuesString.append(newStringValues[i].length() + delimiter + newStringValues[i]);
		                	        		else
		                	        			partialValuesString.append(delimiter);
		                        			numChanges++;
		                    			}
		                    		}
		                    		else
		                    		{
		                    			if( ! stringValues[i].equals( baseStringValues[i] ) )
		                    			{
		                    	        	partialValuesString.append(ValueUtil.intToString(i) + delimiter);
		                	        		if( stringValues[i].length() != 0 )
		                	        			partialValuesString.append(stringValues[i].length() + delimiter + stringValues[i]);
		                	        		else
		                	        			partialValuesString.append(delimiter);
		                        			numChanges++;
		                    			}
		                    		}
		                    	}
		                        break;
		                }
		                
	                	// Same choice as for the first set, with the shorter text written and the
	                	// full form taking ties.
	                	if( fullValuesString.length() <= partialValuesString.length() )
	                	{
	                        codedString.append(ValueUtil.intToString(arrangedArraySize) + delimiter );
	                        codedString.append(fullValuesString.toString());
	                	}
	                	else 
	                	{
	                        codedString.append(ValueUtil.intToString(-numChanges) + delimiter );
	                        codedString.append(partialValuesString.toString());
	                    }
	        		}
                }
            	break;
            }
            case 9:
                // Kind 9 carries only intValue.
                codedString.append(intValue + delimiter);
            	break;
            	
            case 10:
            case 11:
            	// A null array is written as count "0:", which decodeDiff turns back into null; an
            	// empty array is written the same way and also decodes to null.
            	if( intValues == null )
            		codedString.append("0" + delimiter);
            	else
            	{
		            codedString.append(intValues.length + delimiter);
		            for( i = 0; i < intValues.length; i++ )
		            	codedString.append(intValues[i] + delimiter);
            	}
            	break;
        }
        
        return codedString.toString();
    }
    
    // Reads one entry starting at start and returns the position after it
    int decodeDiff(String diffString, int start, DiffEntry baseDiff )
    {
    	int startIndex = start;
        // The first character is either ':' (reuse the base type) or the type code.
        char readChar = diffString.charAt(startIndex++);
    	
    	if( readChar == ':' )
    	{
            // baseDiff must not be null when the header leaves out the type or the index, or this
            // throws NullPointerException.
            type = baseDiff.type;
            if( diffString.charAt(startIndex++) == ':' )
            	index = baseDiff.index;
            else
            {
            	// Steps back one character because the character just checked is the first digit
            	// of the index.
            	startIndex = readInt( diffString, startIndex - 1 );
            	// readInt returns its number in intValue, so the index is copied out before the
            	// next read overwrites it.
            	index = intValue;
            }
    	}
    	else
    	{
	        // The type is read as one character: '0' to '9' give 0 to 9, and 'a' upward gives 10
	        // upward, so 'b' decodes to 11.
	        type = readChar - '0';
	        if( readChar >= 'a' ) type = readChar - 'a' + 10;
            if( diffString.charAt(startIndex++) == ':' )
            	index = baseDiff.index;
            else
            {
            	startIndex = readInt( diffString, startIndex - 1 );
            	index = intValue;
            }
    	}
        switch ( type )
        {
            case 2:
                // Reads the count, then checkedCount limits the allocation to what the rest of the
                // string could hold.
                startIndex = readInt( diffString, startIndex );
                intValues = new int[checkedCount( diffString, startIndex, intValue )];
                for( int i = 0; i < intValues.length; i++ )
                {
                    startIndex = readInt( diffString, startIndex );
                    intValues[i] = intValue;
                }
            	break;
            case 3:
                // After subType the value is left by its reader in doubleValue, intValue or
                // stringValue, so the matching field ends up holding it.
                startIndex = readInt( diffString, startIndex );
                subType = intValue;
                switch ( subType )
                {
                    case 1:
                    case 2:
                    case 3:
                    case 5:
                    case 6:
                    case 8:
                        startIndex = readDouble( diffString, startIndex );
                        break;
                    case 4:
                        // No copy is needed because this read is the last one and its result stays
                        // in intValue.
                        startIndex = readInt( diffString, startIndex );
                        break;
                    case 10:
                        startIndex = readString( diffString, startIndex );
                        break;
                }
            	break;
            case 4:
                startIndex = readInt( diffString, startIndex );
                subType = intValue;
                switch ( subType )
                {
                    case 0:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 20:
                        startIndex = readInt( diffString, startIndex );
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 10:
                        startIndex = readInt( diffString, startIndex );
                        // Reverses the "1:" and ":" encoding: any non-zero number reads as true.
                        boolValue = (intValue != 0);
                        break;
                    case 19:
                        startIndex = readDouble( diffString, startIndex );
                        break;
                }
            	break;
            // Kinds 5 and 6 read subType first, then leave the value in intValue.
            case 5:
            case 6:
                startIndex = readInt( diffString, startIndex );
                subType = intValue;
                startIndex = readInt( diffString, startIndex );
            	break;
            case 7:
                // Reads frame, subType and slot in the order encodeDiff writes them.
                startIndex = readInt( diffString, startIndex );
                frameIndex = intValue;
                startIndex = readInt( diffString, startIndex );
                subType = intValue;
                startIndex = readInt( diffString, startIndex );
                slotIndex = intValue;
                
                switch (subType)
                {
                    case 0:
                        startIndex = readInt( diffString, startIndex );
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        startIndex = readDouble( diffString, startIndex );
                        break;
                }
            	break;
            case 8:
                startIndex = readInt( diffString, startIndex );
                subType = intValue;
                startIndex = readInt( diffString, startIndex );
                flags = intValue;
                // A count of zero or below means a list of (index, value) changes follows
                switch (flags & 15)
                {
                    case 0:
	                    startIndex = readInt( diffString, startIndex );
	                    // For example "-2:0:5:3:7:" under int flags gives changedIndices [0,3] and
	                    // intValues [5,7], while a count of 0 gives two empty arrays.
	                    if( intValue <= 0 )
	                    {
	                    	int count = checkedCount( diffString, startIndex, -intValue );
		                    changedIndices = new int[ count ];
		                    doubleValues = new double[ count ];
	                    	for( int i = 0; i < count; i++ )
	                    	{
	                            startIndex = readInt( diffString, startIndex );
	                            changedIndices[i] = intValue;
	                            startIndex = readDouble( diffString, startIndex );
	                            doubleValues[i] = doubleValue;
	                    	}
	                    }
	                    else
	                    {
		                    // Positive count: the full form, one value per element.
		                    doubleValues = new double[ checkedCount( diffString, startIndex, intValue ) ];
	                    	for( int i = 0; i < doubleValues.length; i++ )
	                    	{
	                            startIndex = readDouble( diffString, startIndex );
	                            doubleValues[i] = doubleValue;
	                    	}
	                    }
                        break;
                    case 1:
	                    startIndex = readInt( diffString, startIndex );
	                    if( intValue <= 0 )
	                    {
	                    	int count = checkedCount( diffString, startIndex, -intValue );
		                    changedIndices = new int[ count ];
	                    	intValues = new int[ count ];
	                    	for( int i = 0; i < count; i++ )
	                    	{
	                            startIndex = readInt( diffString, startIndex );
	                            changedIndices[i] = intValue;
	                            startIndex = readInt( diffString, startIndex );
	                            intValues[i] = intValue;
	                    	}
	                    }
	                    else
	                    {
	                    	// The full int form clears any changedIndices left from earlier, so
	                    	// callers can test it for null.
	                    	changedIndices = null;
	                    	intValues = new int[ checkedCount( diffString, startIndex, intValue ) ];
	                    	for( int i = 0; i < intValues.length; i++ )
	                    	{
	                            startIndex = readInt( diffString, startIndex );
	                            intValues[i] = intValue;
	                    	}
	                    }
                        break;
                    case 2:
	                    startIndex = readInt( diffString, startIndex );
	                    if( intValue <= 0 )
	                    {
	                    	int count = checkedCount( diffString, startIndex, -intValue );
		                    changedIndices = new int[ count ];
	                    	stringValues = new String[ count ];
	                    	for( int i = 0; i < count; i++ )
	                    	{
	                            startIndex = readInt( diffString, startIndex );
	                            changedIndices[i] = intValue;
	                            startIndex = readString( diffString, startIndex );
	                            stringValues[i] = stringValue;
	                    	}
	                    }
	                    else
	                    {
	                    	stringValues = new String[ checkedCount( diffString, startIndex, intValue ) ];
	                    	for( int i = 0; i < stringValues.length; i++ )
	                    	{
	                            startIndex = readString( diffString, startIndex );
	                            stringValues[i] = stringValue;
	                    	}
	                    }
                        break;
                }
                // The second set is read only when bit 64 is set, using the same sign rule for its
                // count and filling the new* arrays.
                if( (flags & 64) != 0 )
                {
	                switch (flags & 15)
	                {
	                    case 0:
		                    startIndex = readInt( diffString, startIndex );
		                    if( intValue <= 0 )
		                    {
		                    	int count = checkedCount( diffString, startIndex, -intValue );
			                    newChangedIndices = new int[ count ];
			                    newDoubleValues = new double[ count ];
		                    	for( int i = 0; i < count; i++ )
		                    	{
		                            startIndex = readInt( diffString, startIndex );
		                            newChangedIndices[i] = intValue;
		                            startIndex = readDouble( diffString, startIndex );
		                            newDoubleValues[i] = doubleValue;
		                    	}
		                    }
		                    else
		                    {
			                    newDoubleValues = new double[ checkedCount( diffString, startIndex, intValue ) ];
		                    	for( int i = 0; i < newDoubleValues.length; i++ )
		                    	{
		                            startIndex = readDouble( diffString, startIndex );
		                            newDoubleValues[i] = doubleValue;
		                    	}
		                    }
	                        break;
	                    case 1:
		                    startIndex = readInt( diffString, startIndex );
		                    if( intValue <= 0 )
		                    {
		                    	int count = checkedCount( diffString, startIndex, -intValue );
			                    newChangedIndices = new int[ count ];
		                    	newIntValues = new int[ count ];
		                    	for( int i = 0; i < count; i++ )
		                    	{
		                            startIndex = readInt( diffString, startIndex );
		                            newChangedIndices[i] = intValue;
		                            startIndex = readInt( diffString, startIndex );
		                            newIntValues[i] = intValue;
		                    	}
		                    }
		                    else
		                    {
		                    	newChangedIndices = null;
		                    	newIntValues = new int[ checkedCount( diffString, startIndex, intValue ) ];
		                    	for( int i = 0; i < newIntValues.length; i++ )
		                    	{
		                            startIndex = readInt( diffString, startIndex );
		                            newIntValues[i] = intValue;
		                    	}
		                    }
	                        break;
	                    case 2:
		                    startIndex = readInt( diffString, startIndex );
		                    if( intValue <= 0 )
		                    {
		                    	int count = checkedCount( diffString, startIndex, -intValue );
			                    newChangedIndices = new int[ count ];
		                    	newStringValues = new String[ count ];
		                    	for( int i = 0; i < count; i++ )
		                    	{
		                            startIndex = readInt( diffString, startIndex );
		                            newChangedIndices[i] = intValue;
		                            startIndex = readString( diffString, startIndex );
		                            newStringValues[i] = stringValue;
		                    	}
		                    }
		                    else
		                    {
		                    	newStringValues = new String[ checkedCount( diffString, startIndex, intValue ) ];
		                    	for( int i = 0; i < newStringValues.length; i++ )
		                    	{
		                            startIndex = readString( diffString, startIndex );
		                            newStringValues[i] = stringValue;
		                    	}
		                    }
	                        break;
	                }
                }
            	break;
            case 9:
                // The value stays in intValue.
                startIndex = readInt( diffString, startIndex );
            	break;
            case 10:
            case 11:
                startIndex = readInt( diffString, startIndex );
            	// Count 0 gives a null array, matching how encodeDiff writes a null array.
            	if( intValue == 0 )
            	{
            		intValues = null;
            	}
            	else
            	{
	            	intValues = new int[checkedCount( diffString, startIndex, intValue )];
	            	for( int i = 0; i < intValues.length; i++ )
	            	{
	                    startIndex = readInt( diffString, startIndex );
	                    intValues[i] = intValue;
	            	}
            	}
                break;
        }
    	// The returned position is where the next entry begins, so a caller can decode a whole
    	// string by passing it back in as start.
    	return startIndex;
    }
    
    // Every element takes at least one character of the remaining string
    private int checkedCount( String diffString, int start, int count )
    {
        // Rejects negative counts and counts larger than the characters left after start, because
        // every element uses at least its ':' or a length field. With 5 characters left, a count
        // of 6 throws IllegalArgumentException before any array is allocated.
        if( count < 0 || count > diffString.length() - start )
            throw new IllegalArgumentException( "Invalid element count: " + count );
        return count;
    }

    /**
     * Reads decimal digits up to the next ':' or the end of the string, leaves the number in
     * intValue and returns the position just after the ':'.
     */
    int readInt( String diffString, int start )
    {
        int value = 0;
        int sign = 1;
        int index = start;
    	
        while( index < diffString.length() )
        {
	        char readChar = diffString.charAt(index++);
	        // The ':' is consumed here, so the returned position already points at the next field.
	        if( readChar == ':' ) break;
	        // A '-' anywhere in the field makes the result negative: "-12:" gives -12 and returns
	        // start + 4. An empty field gives 0.
	        if( readChar == '-' )
	        {
	        	sign = -1;
	        	continue;
	        }
	        
	        // Each character counts as its offset from '0', which builds the value digit by digit.
	        value *= 10;
	        value += readChar - '0';
        }
        intValue = value * sign;
        return index;
    }
    
    /**
     * Gathers the characters up to the next ':' and parses them with ValueUtil.parseNumber into
     * doubleValue.
     */
    int readDouble( String diffString, int start )
    {
        String doubleString = "";
        int index = start;
    	
        while( index < diffString.length() )
        {
	        char readChar = diffString.charAt(index++);
	        if( readChar == ':' ) break;
	        doubleString += readChar;
        }
        doubleValue = ValueUtil.parseNumber( doubleString );
        return index;
    }

    // Reads a length field followed by that many characters
    int readString( String diffString, int start )
    {
        String strLenString = "";
        int index = start;
    	
        while( index < diffString.length() )
        {
	        char readChar = diffString.charAt(index++);
	        if( readChar == ':' ) break;
	        strLenString += readChar;
        }

        // An empty length field, as written for an empty string, gives "" and consumes only the
        // ':'.
        if( strLenString.length() == 0 )
        {
        	stringValue = "";
        }
        else
        {
	        // The length says exactly how many characters to take, so a ':' inside the text is not
	        // treated as a delimiter.
	        int len = ValueUtil.parseInt( strLenString );
	        // If the length runs past the end of diffString, substring throws
	        // StringIndexOutOfBoundsException.
	        stringValue = diffString.substring( index, index + len );
	        // No closing delimiter follows the text, so the next field starts right after the last
	        // character taken.
	        index += len;
        }
        return index;
    }
}
