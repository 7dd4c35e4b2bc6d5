package lanlezo;

/**
 * Holds transition parameters.
 */
class TransitionParams {
  boolean enabled = true;
  int[] slots = new int[4];
  double[] weights = new double[12];
  SimObject mask;
  int size;
}
