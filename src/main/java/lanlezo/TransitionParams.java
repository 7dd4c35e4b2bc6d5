package lanlezo;

/**
 * An entry of a display list (Applet1.DispDataList and that of a PageDialog): the object
 * shown, its bounds (x, y, w, h) and its matrix (calcBounds / getBounds).
 */
class TransitionParams {
  boolean enabled = true;
  int[] slots = new int[4];
  double[] weights = new double[12];
  SimObject mask;
  int size;
}
