package lanlezo;

class ChartRenderer {

	/* chart data */
	int rowCount;				// row count
	int columnCount;			// column count
	String[] cells;				// cell contents, indexed row * columnCount + column
	SpriteData[] items;			// group contents
	int[] cellKinds;
	int[] columnMap;

	SimObject owner;

	double lastRate = -1.0;
	int markers[] = null;				// column indices in display order
	int visibleCount = 0;				// number of used entries in markers
	int cachedVoid = 0;
	int cachedC = 0;
	int cachedF = 0;
	int cachedLineWidth = 0;

	/* data */
	SettingsRecord style;				// settings
	int flagCount, bottomMarginPct;
	double maxValue;
	int focusRow = -1, selectedIndex = -1;
	SpriteData activeSeries;

	/* attributes */
	boolean changed;
	boolean dirty = false;				// currently under editing
	String editBuffer = "";			// editing value buffer

	/* Sets the number of rows and columns. */
	void setSize(int rows, int columns) {
		flushEdit(true);

		// range checking
		if (rows <= 0)
			rows = 1;
		else if (rows > 100)
			rows = 100;
		if (columns <= 0)
			columns = 1;
		else if (columns > 999)
			columns = 999;
		if (rows == rowCount && columns == columnCount)		// return if unchanged
			return;

		if (rows != rowCount) {
			int[] newDisabledDay = new int[rows];
			int i;
			for (i = 0; i < rowCount && i < rows; ++i)
				newDisabledDay[i] = cellKinds[i];
			for (; i < rows; ++i)
				newDisabledDay[i] = cellKinds[rowCount - 1];
			cellKinds = null;
			cellKinds = newDisabledDay;
			rowCount = rows;
		}
		if (columns != columnCount) {
			int[] newDisabledSeries = new int[columns];
			int i;
			for (i = 0; i < columnCount && i < columns; ++i)
				newDisabledSeries[i] = columnMap[i];
			for (; i < columns; ++i)
				newDisabledSeries[i] = columnMap[columnCount - 1];
			columnMap = null;
			columnMap = newDisabledSeries;
			columnCount = columns;
		}

		cells = null;
		cells = new String[columnCount * rowCount];
		for (int i = 0; i < cells.length; ++i)
			cells[i] = "";
		owner.fireEvent(14);
		owner.behavior.needsRedraw = true;

		copyDefaults();
		owner.markDirty(115);
	}

	/* Requests a redraw when a group's scaled span differs from the one at the last rate. */
	void checkRefresh() {
		for (int i = 0; i < items.length; ++i) {
			SpriteData item = items[i];

			int startCol = item.nullValue - 1;
			if (startCol < 0 || startCol >= columnCount)
				startCol = columnCount - 1;
			if (startCol - item.byteValue < columnCount - 1) {
				int span = startCol - item.byteValue + 1;
				if ((int)(owner.frameTime * span + 0.5) != (int)(lastRate * span + 0.5)) {
					owner.behavior.needsRedraw = true;
					owner.markDirty(115);
					return;
				}
			}
		}
	}

	/* Gets the selected item. */
	int getSelected(boolean focus) {
		if (!changed) {
			hitTest(owner.host.SimMainF.getOffset(owner, 0),
					-owner.host.SimMainF.getOffset(owner, 1), true);
			changed = false;
		}

		if (activeSeries == null)
			return -1;
		return focus ? focusRow : selectedIndex;
	}

	/* Checks whether a name exists in the group. */
	boolean hasName(String name) {
		// check the title
		if (style.styleCode > 5 && name.equalsIgnoreCase(style.title))
			return true;

		// check the names of each group
		for (int i = 0; i < items.length; ++i) {
			SpriteData item = items[i];
			if (item.kindK > 5 && name.equalsIgnoreCase(item.nameZ))
				return true;
			if (item.tryMode >= 2 && name.equalsIgnoreCase(item.labelJ))
				return true;
		}

		return false;
	}

	/* Interpolates the value of a data cell. */
	double interpolate(int col, int group) {
		int group2 = markers[group];
		String val = cells[col * columnCount + group2];
		if (val == "") {
			// interpolation
			int prevGroup = -1, nextGroup = -1;
			double prevVal = 0.0, nextVal = 0.0;
			for (int i = group - 1; i >= 0; --i) {
				int group3 = markers[i];
				String val2 = cells[col * columnCount + group3];
				if (val2 != "") {
					prevGroup = i;
					prevVal = ValueUtil.parseNumber(val2);
					break;
				}
			}
			for (int i = group + 1; i < visibleCount; ++i) {
				int group3 = markers[i];
				String val2 = cells[col * columnCount + group3];
				if (val2 != "") {
					nextGroup = i;
					nextVal = ValueUtil.parseNumber(val2);
					break;
				}
			}
			if (prevGroup != -1 && nextGroup != -1) {
				return (group - prevGroup) * (nextVal - prevVal) /
					(nextGroup - prevGroup) + prevVal;
			} else if (prevGroup != -1) {
				return prevVal;
			} else if (nextGroup != -1) {
				return nextVal;
			} else {
				return 0.0;
			}
		} else {
			return ValueUtil.parseNumber(val);
		}
	}

	/* Changes the selection state. */
	void setSelection(int col, int group) {
		if (focusRow == col && selectedIndex == group)
			return;

		// finish editing
		flushEdit(true);

		// change selection
		focusRow = col;
		selectedIndex = group;

		// redraw if any group is of kind 0
		for (int i = 0; i < items.length; ++i) {
			if (items[i].charCode == 0) {
				owner.behavior.needsRedraw = true;
				owner.markDirty(115);
				break;
			}
		}
	}

	/* Starts editing the selected cell with an empty value. */
	void clearEdit() {
		// check editing state
		if (dirty)
			return;

		// return if no cell
		if (selectedIndex == -1 || focusRow == -1)
			return;

		// start editing by clearing the editing value
		editBuffer = "";
		dirty = true;
	}

	/* Handles the edit line. */
	void flushEdit(boolean flag) {
		// return if no editing state
		if (!dirty)
			return;

		// return if no editing cell
		if (selectedIndex == -1 || focusRow == -1)
			return;

		// finish editing
		dirty = false;

		// set contents
		if (flag) {
			boolean changed = false;
			if (!cells[selectedIndex * columnCount + focusRow].equals(editBuffer)) {
				cells[selectedIndex * columnCount + focusRow] = editBuffer;
				changed = true;
			}
			editBuffer = "";

			// notify data change
			if (changed) {
				owner.fireEvent(14);

				// refresh graphic
				owner.behavior.needsRedraw = true;
				owner.markDirty(115);
			}
		}
	}

	/* Sets up a group kind. */
	void setCellType(SpriteData group, int kind) {
		// finish editing
		flushEdit(true);

		group.charCode = kind;
		if (kind == 0) {
			group.gotoMode = 0;
			group.widthJ = 0;
			group.caseMode = 0;
			group.offsetB = 1;
			group.tryMode = 0;
			group.baseB = 4;
			group.enabledQ = false;
			group.longFlag = false;
		} else if (kind == 1) {
			group.gotoMode = 1;
			group.widthJ = 0;
			group.caseMode = 255;
			group.offsetB = 2;
			group.tryMode = 1;
			group.baseB = (columnCount == 1 ? 15 : 5);
			group.enabledQ = false;
			group.longFlag = true;
			if (rowCount == 1) {
				group.enabledQ = true;
				group.widthJ = 0;
				group.caseMode = 0;
			}
		} else if (kind == 2) {
			group.gotoMode = 1;
			group.widthJ = 0;
			group.caseMode = 0;
			group.offsetB = 1;
			group.tryMode = 1;
			group.baseB = 2;
			group.enabledQ = false;
			group.longFlag = true;
			if (rowCount == 1)
				group.enabledQ = true;
		} else if (kind == 3) {
			group.gotoMode = 1;
			group.widthJ = 0;
			group.caseMode = 0;
			group.offsetB = 1;
			group.tryMode = 1;
			group.baseB = 2;
			group.enabledQ = false;
			group.longFlag = true;
			if (rowCount == 1)
				group.enabledQ = true;
		} else if (kind == 4) {
			group.gotoMode = 1;
			group.widthJ = 0;
			group.caseMode = 0;
			group.offsetB = 1;
			group.tryMode = 1;
			group.baseB = 2;
			group.enabledQ = true;
			group.longFlag = false;
		} else if (kind == 5) {
			group.gotoMode = 1;
			group.widthJ = 0;
			group.caseMode = 0;
			group.offsetB = 2;
			group.tryMode = 1;
			group.baseB = 1;
			group.enabledQ = true;
			group.longFlag = false;
		} else if (kind == 6) {
			group.gotoMode = 1;
			group.widthJ = 0;
			group.caseMode = 0;
			group.offsetB = 2;
			group.tryMode = 0;
			group.baseB = 4;
			group.enabledQ = false;
			group.longFlag = false;
		}
		if (group.pressedP)
			group.ifFlag = kind == 3;
		else
			group.rotateR = kind == 3;
	}

	/* Sets parameters from the name attribute; group -1 applies to all groups. */
	int setProperty(String name, int group, String value) {
		int count;
		int begin, end;
		if (group == -1) {
			begin = 0;
			end = items.length;
			count = items.length;
		} else {
			begin = group;
			end = group + 1;
			count = 1;
		}
		int num = ValueUtil.parseInt(value);

		switch (ValueUtil.findAttrIndex(name)) {
			case 0:
				count = 1;
				style.depth = num;
				break;
			case 1:
				count = 1;
				style.qualityCode = (byte)num;
				break;
			case 2:
				count = 1;
				style.blendCode = (byte)num;
				break;
			case 3:
				count = 1;
				style.gotoCount = num;
				break;
			case 4:
				count = 1;
				style.elseCount = num;
				break;
			case 5:
				count = 1;
				style.title = value;
				break;
			case 6:
				count = 1;
				style.styleCode = (byte)num;
				break;
			case 7:
				count = 1;
				style.enabledFlag = (num != 0);
				break;
			case 8:
				count = 1;
				style.lineWidth = num;
				break;
			case 9:
				for (int i = begin; i < end; ++i)
					items[i].enabledQ = (num != 0);
				break;
			case 10:
				for (int i = begin; i < end; ++i)
					items[i].longFlag = (num != 0);
				break;
			case 11:
				count = 1;
				setSize(num, columnCount);
				break;
			case 12:
				num += 1;
				if (num < 0)
					num = 0;
				for (int i = begin; i < end; ++i)
					items[i].posX = num;
				break;
			case 13:
				num += 1;
				for (int i = begin; i < end; ++i)
					items[i].flagsA = num;
				break;
			case 14:
				if (num < 0)
					num = 0;
				for (int i = begin; i < end; ++i)
					items[i].sizeS = num;
				break;
			case 15:
				if (num < 0)
					num = 0;
				if (num > 6)
					num = 6;
				for (int i = begin; i < end; ++i)
					setCellType(items[i], num);
				break;
			case 16:
				count = 1;
				style.byteCount = num;
				break;
			case 17:
				count = 1;
				style.tryCount = num;
				break;
			case 18:
				count = 1;
				style.alpha = num;
				break;
			case 19:
				count = 1;
				style.iconCode = (byte)num;
				break;
			case 20:
				count = 1;
				style.opacityCode = (byte)num;
				break;
			case 21:
				count = 1;
				style.newCount = num;
				break;
			case 22:
				count = 1;
				style.doCount = (byte)num;
				break;
			case 23:
				count = 1;
				style.forCount = (byte)num;
				break;
			case 24:
				for (int i = begin; i < end; ++i)
					items[i].pressedP = (num != 0);
				break;
			case 25:
				count = 1;
				style.nullCount = (byte)num;
				break;
			case 26:
				for (int i = begin; i < end; ++i)
					items[i].weightW = num;
				break;
			case 27:
				for (int i = begin; i < end; ++i)
					items[i].countN = num;
				break;
			case 28:
				for (int i = begin; i < end; ++i)
					items[i].labelJ = value;
				break;
			case 29:
				for (int i = begin; i < end; ++i)
					items[i].baseB = num;
				break;
			case 30:
				for (int i = begin; i < end; ++i)
					items[i].tryMode = (byte)num;
				break;
			case 31:
				for (int i = begin; i < end; ++i)
					items[i].voidMode = (byte)num;
				break;
			case 32:
				count = 1;
				style.hiddenFlag = (num != 0);
				break;
			case 33:
				count = 1;
				style.voidCount = num;
				break;
			case 34:
				for (int i = begin; i < end; ++i)
					items[i].caseMode = num;
				break;
			case 35:
				for (int i = begin; i < end; ++i)
					items[i].widthJ = num;
				break;
			case 36:
				for (int i = begin; i < end; ++i)
					items[i].gotoMode = (byte)num;
				break;
			case 37:
				for (int i = begin; i < end; ++i)
					items[i].offsetB = num;
				break;
			case 38:
				// ignored
				break;
			case 39:
				count = 1;
				style.colorIndex = num;
				break;
			case 40:
				count = 1;
				setSize(rowCount, num);
				break;
			case 41:
				num += 1;
				if (num < 0)
					num = 0;
				for (int i = begin; i < end; ++i)
					items[i].nullValue = num;
				break;
			case 42:
				if (num < 0)
					num = 0;
				for (int i = begin; i < end; ++i)
					items[i].byteValue = num;
				break;
			case 43:
				num += 1;
				for (int i = begin; i < end; ++i)
					items[i].intValue = num;
				break;
			case 44:
				for (int i = begin; i < end; ++i)
					items[i].visibleD = (num != 0);
				break;
			case 45:
				count = 1;
				style.ifCount = num;
				break;
			case 46:
				count = 1;
				style.intCode = (byte)num;
				break;
			case 47:
				count = 1;
				style.paletteCode = (byte)num;
				break;
			case 48:
				count = 1;
				style.fontSize = num;
				break;
			case 49:
				count = 1;
				style.longCount = num;
				break;
			case 50:
				count = 1;
				style.caseCode = (byte)num;
				break;
			case 51:
				count = 1;
				style.charCode = (byte)num;
				break;
			case 52:
				count = 1;
				style.levelCode = (byte)num;
				break;
			case 53:
				for (int i = begin; i < end; ++i)
					items[i].heightH = num;
				break;
			case 54:
				for (int i = begin; i < end; ++i)
					items[i].frameF = num;
				break;
			case 55:
				for (int i = begin; i < end; ++i)
					items[i].nameZ = value;
				break;
			case 56:
				for (int i = begin; i < end; ++i)
					items[i].kindK = (byte)num;
				break;
			case 57:
				for (int i = begin; i < end; ++i)
					items[i].timeT = (byte)num;
				break;
			case 58:
				for (int i = begin; i < end; ++i)
					items[i].levelL = (byte)num;
				break;
			case 59:
				for (int i = begin; i < end; ++i)
					items[i].elseMode = (byte)num;
				break;
			case 60:
				for (int i = begin; i < end; ++i)
					items[i].gateG = (num != 0);
				break;
			case 61:
				for (int i = begin; i < end; ++i)
					items[i].usedU = (num != 0);
				break;
			case 62:
				for (int i = begin; i < end; ++i)
					items[i].hintH = value;
				break;
			case 63:
				for (int i = begin; i < end; ++i)
					items[i].rotateR = (num != 0);
				break;
			case 64:
				for (int i = begin; i < end; ++i)
					items[i].newName = value;
				break;
			case 65:
				for (int i = begin; i < end; ++i)
					items[i].infoI = value;
				break;
			case 66:
				for (int i = begin; i < end; ++i)
					items[i].mMode = (byte)num;
				break;
			case 67:
				for (int i = begin; i < end; ++i)
					items[i].codeC = value;
				break;
			case 68:
				for (int i = begin; i < end; ++i)
					items[i].textC = value;
				break;
			case 69:
				for (int i = begin; i < end; ++i)
					items[i].yMode = (byte)num;
				break;
			case 70:
				for (int i = begin; i < end; ++i)
					items[i].forMode = (byte)num;
				break;
			case 71:
				for (int i = begin; i < end; ++i)
					items[i].edgeE = (byte)num;
				break;
			case 72:
				for (int i = begin; i < end; ++i)
					items[i].valueV = (byte)num;
				break;
			case 73:
				for (int i = begin; i < end; ++i)
					items[i].doFlag = (num != 0);
				break;
			case 74:
				for (int i = begin; i < end; ++i)
					items[i].keyK = (num != 0);
				break;
			case 75:
				for (int i = begin; i < end; ++i)
					items[i].itemI = value;
				break;
			case 76:
				for (int i = begin; i < end; ++i)
					items[i].ifFlag = (num != 0);
				break;
			case 77:
				for (int i = begin; i < end; ++i)
					items[i].outputO = value;
				break;
			case 78:
				for (int i = begin; i < end; ++i)
					items[i].extraE = value;
				break;
			case 79:
				for (int i = begin; i < end; ++i)
					items[i].fillF = (byte)num;
				break;
			case 80:
				for (int i = begin; i < end; ++i)
					items[i].altA = value;
				break;
			case 81:
				for (int i = begin; i < end; ++i)
					items[i].dataD = value;
				break;
			case 82:
				for (int i = begin; i < end; ++i)
					items[i].groupG = (byte)num;
				break;
			default:
				return 0;				// unmatched
		}

		// force graphic refresh
		owner.behavior.needsRedraw = true;

		// copy back information
		copyDefaults();
		return count;
	}

	/* Caches frequently used style values. */
	void copyDefaults() {
		cachedVoid = style.voidCount;
		cachedC = style.colorIndex;
		cachedF = style.fontSize;
		cachedLineWidth = style.lineWidth;
	}
}
