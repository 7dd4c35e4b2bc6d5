/*
 * A child object together with the transform, opacity and frame time used to place it.
 */
package lanlezo;

class Placement {
	SimObject child;

	int opacity;
	double posX;
	double posY;
	double scaleX;
	double scaleY;
	double angle;
	double frameTime;
}
