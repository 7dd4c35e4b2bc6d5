package lanlezo;

class EffectParams {
	SimObject reader;

	int opacity;
	double posX;
	double posY;
	double scaleX;
	double scaleY;
	double angle;
	double alpha;
}
