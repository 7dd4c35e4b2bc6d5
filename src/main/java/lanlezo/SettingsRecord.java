package lanlezo;

/**
*  lanlezo.SettingsRecord - settings of a component, read field by field from a resource archive
*/
class SettingsRecord
{
  int width;
  String name;
  int byteCount;
  int tryCount;
  boolean enabledFlag;
  boolean hiddenFlag;
  int voidCount;
  int colorIndex;
  int fontSize;
  int lineWidth;
  byte styleCode;
  int gotoCount;
  int elseCount;
  String title;
  byte iconCode;
  byte qualityCode;
  byte doCount;
  byte caseCode;
  byte intCode;
  int alpha;
  int depth;
  int newCount;
  int longCount;
  int ifCount;
  byte opacityCode;
  byte blendCode;
  byte forCount;
  byte charCode;
  byte paletteCode;
  byte nullCount;
  byte levelCode;


	SettingsRecord(ResourceArchive archive, int componentOffs)
	{
		width = archive.readInt(componentOffs);
		archive.readUTF(componentOffs); // read but not kept
		byteCount = archive.readInt(componentOffs);
		tryCount = archive.readInt(componentOffs);
		if (tryCount == 0)
			tryCount = 12;
		enabledFlag = archive.readBoolean(componentOffs);
		hiddenFlag = archive.readBoolean(componentOffs);
		voidCount  = archive.readInt(componentOffs);
		colorIndex = archive.readInt(componentOffs);
		fontSize = archive.readInt(componentOffs);
	    lineWidth = archive.readInt(componentOffs);
		styleCode = archive.readByte(componentOffs);
		gotoCount  = archive.readInt(componentOffs);
		elseCount  = archive.readInt(componentOffs);

		title = archive.readUTF(componentOffs);
		iconCode = archive.readByte(componentOffs);
		qualityCode = archive.readByte(componentOffs);
		doCount = archive.readByte(componentOffs);
		caseCode = archive.readByte(componentOffs);
		intCode = archive.readByte(componentOffs);
		alpha = archive.readInt(componentOffs);
		depth = archive.readInt(componentOffs);
		newCount  = archive.readInt(componentOffs);
		longCount = archive.readInt(componentOffs);
		ifCount = archive.readInt(componentOffs);
		opacityCode = archive.readByte(componentOffs);
		blendCode = archive.readByte(componentOffs);
		forCount = archive.readByte(componentOffs);
		charCode = archive.readByte(componentOffs);
		paletteCode = archive.readByte(componentOffs);
		nullCount = archive.readByte(componentOffs);
		levelCode = archive.readByte(componentOffs);
	}

	SettingsRecord(SettingsRecord s)
	{
		width = s.width;
		byteCount = s.byteCount;
		tryCount = s.tryCount;
		enabledFlag = s.enabledFlag;
		hiddenFlag = s.hiddenFlag;
		voidCount  = s.voidCount;
		colorIndex = s.colorIndex;
		fontSize = s.fontSize;
	    lineWidth = s.lineWidth;
		styleCode = s.styleCode;
		gotoCount  = s.gotoCount;
		elseCount  = s.elseCount;

		title = s.title;
		iconCode = s.iconCode;
		qualityCode = s.qualityCode;
		doCount = s.doCount;
		caseCode = s.caseCode;
		intCode = s.intCode;
		alpha = s.alpha;
		depth = s.depth;
		newCount  = s.newCount;
		longCount = s.longCount;
		ifCount = s.ifCount;
		opacityCode = s.opacityCode;
		blendCode = s.blendCode;
		forCount = s.forCount;
		charCode = s.charCode;
		paletteCode = s.paletteCode;
		nullCount = s.nullCount;
		levelCode = s.levelCode;
	}

}
