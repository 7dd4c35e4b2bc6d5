/*
 * Plain holder pairing a byte flag with an x and y coordinate.
 */
package lanlezo;

class SegmentInfo
{
	byte flagCode;
	double x,y;
}
