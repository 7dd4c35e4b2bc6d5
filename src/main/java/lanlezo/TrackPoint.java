package lanlezo;

class TrackPoint
{
	int     typeCode;
	boolean closedFlag;
	byte       kindCode;
	double   lengthValue;
	double    offsetValue;
	double         xValue;
	double         yValue;
	double  angleValue;
	double headingValue;
	double  tailValue;
	double   baseValue;
	double  widthValue;
}
