package lanlezo;

class EffectParams {
	SimObject reader;

	int count;
	double scaleX;
	double offsetX;
	double scaleY;
	double offsetY;
	double rotation;
	double alpha;
}
