package lanlezo;

class SegmentInfo
{
	byte flagCode;
	double startAngle,endAngle;
}
