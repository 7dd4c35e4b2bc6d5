package lanlezo;

/**
 * An entry of a display list (Applet1.DispDataList and that of a PageDialog): the object
 * shown, its bounds (x, y, w, h) and its matrix (calcBounds / getBounds).
 */
class DispData {
  boolean displayed = true;
  int[] bounds = new int[4];
  /**
   * Twelve entries: 0..5 map base to local coordinates and 6..11 map local to base, as filled by
   * SimObject.setMatrix.
   */
  double[] matrix = new double[12];
  SimObject dispObj;
  int size;
}
