package com.miremex.engine;

/**
 * Fast approximate computation of Math.atan2 using a pre-calculated table.
 */
class Atan2Lookup {

  private final static int TABLE_SIZE = 10_000;
  /**
   * One extra slot, because a ratio of exactly 1 maps to index TABLE_SIZE.
   */
  private final static int TABLE_LENGTH = TABLE_SIZE + 1;

  private final static float FLOAT_PI = (float)Math.PI;
  private final static float FLOAT_HALF_PI = (float)(Math.PI / 2.0);

  private final static float[] atanTable = new float[TABLE_LENGTH];
  /**
   * PI minus atan table value.
   */
  private final static float[] piMinusAtanTable = new float[TABLE_LENGTH];
  /**
   * Negated atan table value.
   */
  private final static float[] negAtanTable = new float[TABLE_LENGTH];
  /**
   * Negated PI plus atan table value.
   */
  private final static float[] negPiPlusAtanTable = new float[TABLE_LENGTH];
  /**
   * Half of PI minus atan table value.
   */
  private final static float[] halfPiMinusAtanTable = new float[TABLE_LENGTH];
  /**
   * Half of PI plus atan table value.
   */
  private final static float[] halfPiPlusAtanTable = new float[TABLE_LENGTH];
  /**
   * Negated half of PI plus atan table value.
   */
  private final static float[] negHalfPiPlusAtanTable = new float[TABLE_LENGTH];
  /**
   * Negated half of PI minus atan table value.
   */
  private final static float[] negHalfPiMinusAtanTable = new float[TABLE_LENGTH];

  static {
    for (int i = 0; i <= TABLE_SIZE; i++) {
      float atan;
      // Entry i holds atan(i / TABLE_SIZE), covering ratios 0 to 1, i.e. angles 0 to PI/4.
      atanTable[i] = atan = (float)Math.atan2(1.0 * i / TABLE_SIZE, 1);

      piMinusAtanTable[i] = FLOAT_PI - atan;
      negAtanTable[i] = -atan;
      negPiPlusAtanTable[i] = -FLOAT_PI + atan;
      halfPiMinusAtanTable[i] = FLOAT_HALF_PI - atan;
      halfPiPlusAtanTable[i] = FLOAT_HALF_PI + atan;
      negHalfPiPlusAtanTable[i] = -FLOAT_HALF_PI + atan;
      negHalfPiMinusAtanTable[i] = -FLOAT_HALF_PI - atan;
    }
  }

  /**
   * The smaller of |x| and |y| is always divided by the larger, so the index stays between 0 and
   * TABLE_SIZE. Example: y = 1, x = 2 gives index 5000, about 0.4636. For x = y = 0, 0/0 is NaN,
   * which casts to index 0, so the result is 0.
   */
  public static final float atan2(float y, float x) {
    if (y < 0) {
      if (x < 0) {
        // Both are negative here, so y < x means |y| > |x| and x / y is a positive ratio at most
        // 1.
        if (y < x)
          return negHalfPiMinusAtanTable[(int)(x / y * TABLE_SIZE)];
        else
          return negPiPlusAtanTable[(int)(y / x * TABLE_SIZE)];
      } else { // x >= 0
        float ny = -y;

        if (ny > x)
          return negHalfPiPlusAtanTable[(int)(x / ny * TABLE_SIZE)];
        else
          return negAtanTable[(int)(ny / x * TABLE_SIZE)];
      }
    } else { // y >= 0
      if (x < 0) {
        float nx = -x;

        if (y > nx)
          return halfPiPlusAtanTable[(int)(nx / y * TABLE_SIZE)];
        else
          return piMinusAtanTable[(int)(y / nx * TABLE_SIZE)];
      } else { // x >= 0
        if (y > x)
          return halfPiMinusAtanTable[(int)(x / y * TABLE_SIZE)];
        else
          return atanTable[(int)(y / x * TABLE_SIZE)];
      }
    }
  }
}
