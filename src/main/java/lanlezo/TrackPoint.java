/*
 * Path point record; LineRasterizer draws typeCode 1 as a straight segment and 2 as an arc.
 */
package lanlezo;

class TrackPoint
{
	int     typeCode;
	boolean reversed;
	byte       side;
	double   pathX;
	double    pathY;
	double         xValue;
	double         yValue;
	double  startOffset;
	double headingValue;
	double  tailValue;
	double   baseValue;
	double  length;
}
