/*
 * Holds display settings read from one archive entry in a fixed order: width, font, offsets,
 * background, then type, color and width for five line kinds, and two sub-line counts. The archive
 * constructor must read fields in exactly this sequence, since each read consumes the next value
 * of the entry and any change shifts every later field. The second constructor duplicates an
 * existing record field by field.
 */
package lanlezo;

/**
*  lanlezo.SettingsRecord - settings of a component, read field by field from a resource archive
*/
class SettingsRecord
{
  int width;
  String name;
  int fontColor;
  int fontSize;
  boolean bold;
  boolean italic;
  int leftOffset;
  int rightOffset;
  int topOffset;
  int bottomOffset;
  byte backType;
  int backColor1;
  int backColor2;
  String backName;
  byte frameLineType;
  byte axisLineType;
  byte hLineType;
  byte vLineType;
  byte subLineType;
  int frameLineColor;
  int axisLineColor;
  int hLineColor;
  int vLineColor;
  int subLineColor;
  byte frameLineWidth;
  byte axisLineWidth;
  byte hLineWidth;
  byte vLineWidth;
  byte subLineWidth;
  byte hSubLineCount;
  byte vSubLineCount;


	SettingsRecord(ResourceArchive archive, int entry)
	{
		width = archive.readInt(entry);
		// The value is still consumed so the reads that follow stay aligned with the entry's
		// layout.
		archive.readUTF(entry); // read but not kept
		fontColor = archive.readInt(entry);
		fontSize = archive.readInt(entry);
		// A stored zero is replaced by 12, so fontSize is never zero after reading.
		if (fontSize == 0)
			fontSize = 12;
		bold = archive.readBoolean(entry);
		italic = archive.readBoolean(entry);
		leftOffset  = archive.readInt(entry);
		rightOffset = archive.readInt(entry);
		topOffset = archive.readInt(entry);
	    bottomOffset = archive.readInt(entry);
		backType = archive.readByte(entry);
		backColor1  = archive.readInt(entry);
		backColor2  = archive.readInt(entry);

		// This string sits between the background colors and the line-type bytes, so its position
		// in the sequence matters.
		backName = archive.readUTF(entry);
		frameLineType = archive.readByte(entry);
		axisLineType = archive.readByte(entry);
		hLineType = archive.readByte(entry);
		vLineType = archive.readByte(entry);
		subLineType = archive.readByte(entry);
		frameLineColor = archive.readInt(entry);
		axisLineColor = archive.readInt(entry);
		hLineColor  = archive.readInt(entry);
		vLineColor = archive.readInt(entry);
		subLineColor = archive.readInt(entry);
		// Widths and sub-line counts are read as single bytes, limiting each to -128..127.
		frameLineWidth = archive.readByte(entry);
		axisLineWidth = archive.readByte(entry);
		hLineWidth = archive.readByte(entry);
		vLineWidth = archive.readByte(entry);
		subLineWidth = archive.readByte(entry);
		hSubLineCount = archive.readByte(entry);
		vSubLineCount = archive.readByte(entry);
	}

	/**
	 * Copies the settings field by field; backName shares the same immutable String rather than a
	 * new one.
	 */
	SettingsRecord(SettingsRecord s)
	{
		width = s.width;
		fontColor = s.fontColor;
		fontSize = s.fontSize;
		bold = s.bold;
		italic = s.italic;
		leftOffset  = s.leftOffset;
		rightOffset = s.rightOffset;
		topOffset = s.topOffset;
	    bottomOffset = s.bottomOffset;
		backType = s.backType;
		backColor1  = s.backColor1;
		backColor2  = s.backColor2;

		backName = s.backName;
		frameLineType = s.frameLineType;
		axisLineType = s.axisLineType;
		hLineType = s.hLineType;
		vLineType = s.vLineType;
		subLineType = s.subLineType;
		frameLineColor = s.frameLineColor;
		axisLineColor = s.axisLineColor;
		hLineColor  = s.hLineColor;
		vLineColor = s.vLineColor;
		subLineColor = s.subLineColor;
		frameLineWidth = s.frameLineWidth;
		axisLineWidth = s.axisLineWidth;
		hLineWidth = s.hLineWidth;
		vLineWidth = s.vLineWidth;
		subLineWidth = s.subLineWidth;
		hSubLineCount = s.hSubLineCount;
		vSubLineCount = s.vSubLineCount;
	}

}
